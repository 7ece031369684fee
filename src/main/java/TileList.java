import java.util.Vector;

/**
 * A list of tiles (GameThread also keeps the numbers of a preset hand in one).
 */
public class TileList extends Vector {
	/**
	 * Shallow: the copy holds the same Tile objects as this list.
	 */
	public TileList copy() {
		TileList list = new TileList();
		for (int i = 0; i < this.size(); ++i) {
			list.addElement(this.elementAt(i));
		}
		return list;
	}

	/**
	 * Removes one equal element per entry of other, in place, and returns this list.
	 */
	public TileList subtract(Vector other) {
		for (int i = 0; i < other.size(); ++i) {
			this.removeElement(other.elementAt(i));
		}
		return this;
	}
}
