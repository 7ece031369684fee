/** The world's x origin that actor positions are relative to. */
public final class GameCanvas {
    /**
     * Static, so one origin is shared by every actor.
     */
    static int originX;
}
