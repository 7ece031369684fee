/**
 * Holds one game object's stats, position and animation state as mostly public fields that other
 * code reads and writes directly. setMode copies the normal or flipped frame tables from the
 * attached animation. getFrameValue and getFrameDataValue then read the row picked by indexes[0],
 * so setMode must have run with a non-null animation before they are used. Positions are center
 * coordinates: setCenterX adds the canvas origin, and containsPoint and isNear test against those
 * centers.
 */
public final class Actor {

	public short mask;

	public int score;

	public String label;

	public int strength;

	public int lives;

	public int power;

	public int energy;

	public int maxHealth;

	public int centerX;

	public int centerY;

	public int centerZ;

	public int speed;

	int multiplier = 1;

	public int delay = 5;

	public int timer;

	public int size;

	public int width;

	public int height;

	public short action;

	public int[] imageIds;

	byte[][] frames;

	byte[][] frameData;

	public int[] indexes = new int[4];

	public int selectedIndex = -1;

	public final void setCenterX(int x) {
		// Stored relative to the canvas origin: with originX 40, setCenterX(10) gives centerX 50.
		this.centerX = GameCanvas.originX + x;
	}

	/**
	 * Bit 0 of the mode selects the flipped frame tables. If animation is null, only the mode is
	 * stored and frames are left unchanged.
	 */
	public final void setMode(int modeValue) {
		this.mode = modeValue;
		if (this.animation != null) {
			if ((modeValue & 1) != 0) {
				this.frames = this.animation.flippedFrames;
				this.frameData = this.animation.flippedFrameData;
			} else {
				this.frames = this.animation.frames;
				this.frameData = this.animation.frameData;
			}
		}
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getSecondIndex() {
		return this.indexes[1];
	}

	// Reads a value from the frame row selected by the first index.
	public final int getFrameValue(int column) {
		return this.frames[this.indexes[0]][column];
	}

	public final int getFrameDataValue(int column) {
		return this.frameData[this.indexes[0]][column];
	}

	/**
	 * Fixed 16 by 12 box, inclusive on every edge, from centerX+2 to centerX+18 and from
	 * centerY-10 to centerY+2; with center (50, 100), the point (60, 95) is inside.
	 */
	public final boolean containsPoint(int x, int y) {
		return x >= this.centerX + 2 && y >= this.centerY - 10
				&& x <= this.centerX + 2 + 16 && y <= this.centerY - 10 + 12;
	}

	/**
	 * Compares X and Z distances only, with inclusive ranges, so Y plays no part.
	 */
	public final boolean isNear(Actor other, int rangeX, int rangeZ) {
		boolean result = false;
		final int distX = Math.abs(other.centerX - this.centerX);
		final int distZ = Math.abs(other.centerZ - this.centerZ);
		if (distZ <= rangeZ && distX <= rangeX) {
			result = true;
		}
		return result;
	}

	public int layer = 1;

	public int index;

	public boolean visible;

	public int count = 1;

	public Animation animation;

	public boolean alive;

	public int bonus = 1;

	public int total;

	public int weight;

	public int money;

	public int health;

	public boolean locked;

	public int kind;

	public String title;

	/**
	 * Taken once at construction, when indexes[0] is still 0, so it does not follow later changes
	 * to indexes.
	 */
	public int selected = this.indexes[0];

	public int lastTarget = -1;

	public boolean dirty;

	public boolean active;

	public Actor partner;

	private int mode = 2;

}
