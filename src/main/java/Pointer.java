/** A position on the map, shown on the minimap. */
public final class Pointer {
    /**
     * Both coordinates are 0 until set.
     */
    int pointerX;
    int pointerY;
}
