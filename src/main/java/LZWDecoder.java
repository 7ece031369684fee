import java.util.Vector;

/** A list of text lines. */
public final class LZWDecoder extends Vector {
    /**
     * a must hold at least size() elements, or copyInto throws.
     */
    void copyTo(String[] a) {
        copyInto(a);
    }
}
