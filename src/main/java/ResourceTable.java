/*
 * Reads a text through BaseScreen.readText, splits it on newlines and keeps each line holding an
 * '=' after its first character as a key and value in a Hashtable. Each accessor then reads one
 * fixed key or one indexed key, so lookups work only once the constructor returns.
 */
import java.util.Hashtable;

/**
 * A data table read from a jar file when built: plain UTF-8, one key=value a line.
 * The key argument is taken and ignored.
 */
public final class ResourceTable {

    private Hashtable entries = new Hashtable();

    public ResourceTable(String path, String key) {
        String[] lines = BaseScreen.split(BaseScreen.readText(path), '\n');
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // An eq of 0 or -1 skips lines with an empty key or no '='; splitting at the first '='
            // leaves any later '=' in the value, and a repeated key keeps its last line.
            if (eq > 0) {
                entries.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
            }
        }
    }

    private String get(String name) {
        String v = (String) entries.get(name);
        // A missing key reads as an empty string, never null.
        return v == null ? "" : v;
    }

    private int getInt(String name) {
        String v = get(name);
        // "step=3" gives 3 and a missing key gives 0; any other text makes parseInt throw
        // NumberFormatException.
        return v.length() == 0 ? 0 : Integer.parseInt(v);
    }

    /**
     * The key is the prefix and the index, so frameAt(2) reads "frame.2".
     */
    public String frameAt(int i) {
        return get("frame." + i);
    }

    public String spriteTable() {
        return get("spriteTable");
    }

    public String soundTable() {
        return get("soundTable");
    }

    public String stringAt(int i) {
        return get("string." + i);
    }

    public String textAt(int i) {
        return get("number." + i);
    }

    public String getText(int i) {
        return get("text." + i);
    }

    /** Messages one purchase round sends in all. */
    public int getTotal() {
        return getInt("total");
    }

    /** Messages per round. */
    public int getStep() {
        return getInt("step");
    }

    public int getCount(int i) {
        return getInt("count." + i);
    }

    public String variantA() {
        return get("variantA");
    }

    public String variantB() {
        return get("variantB");
    }

    public String variantC() {
        return get("variantC");
    }

    public String variantD() {
        return get("variantD");
    }

    public String variantE() {
        return get("variantE");
    }
}
