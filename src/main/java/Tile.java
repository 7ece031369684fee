/**
 * One of the 136 tiles, numbered 1..136: four copies of each of 34 faces, the copies of a face
 * being four consecutive numbers. Faces 0..26 are three numbered suits of 1..9, 27..30 the winds,
 * 31..33 the dragons. There are no flowers.
 */
public class Tile {
	public int number;
	// the face, 0..33
	public int value;
	// groupBySuit's group: 1..3 numbered suits, 4..10 one group per honour face
	public int suit;
	// 1..9 in a numbered suit; 1..4 winds, 1..3 dragons
	public int rank;
	// 1..3 numbered suits, 4 winds, 5 dragons: with rank it names the face
	public int kind;
	public boolean hidden;
	public boolean highlighted;

	public Tile(int number) {
		this.number = number;
		// Numbers 1..4 give face 0 and 133..136 give face 33.
		this.value = (number - 1) / 4;
		if (this.value < 27) {
			this.suit = this.kind = this.value / 9 + 1;
			this.rank = this.value % 9 + 1;
		} else {
			// Face 27 is group 4 and face 33 is group 10, so each honour face gets a group of its
			// own.
			this.suit = this.value - 23;
			this.kind = this.value < 31 ? 4 : 5;
			this.rank = this.value < 31 ? this.value - 26 : this.value - 30;
		}
	}

	public boolean matches(Object other) {
		// Any two copies of a face match, whatever their numbers.
		return other instanceof Tile && ((Tile) other).value == this.value;
	}

	public boolean isFlower() {
		return false;
	}
}
