/** Frame tables of an animation; the flipped pair is used for mirrored actors. */
public final class Animation {
    /**
     * BaseScreen.loadAnimation fills only frameCounts; it leaves these four tables untouched.
     */
    byte[][] frames;
    byte[][] frameData;
    byte[][] flippedFrames;
    byte[][] flippedFrameData;
    /** Steps per action. */
    int[] frameCounts;
}
