/** Values read from /qy at start-up. */
public final class GameData {
    /**
     * Empty until start-up fills it, so earlier reads find no frames.
     */
    static String[] frames = new String[0];
    /** Folder of the images by id. */
    static String spriteTable;
    /** Folder of the music tracks. */
    static String soundTable;
}
