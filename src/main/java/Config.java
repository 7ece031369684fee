import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mahjong table's screen. GameThread steps its screens and reads its key flags; Mi calls its
 * show* methods. Its statics carry the match state the story game hands in through setup.
 */
public class Config extends Canvas
{
	public static boolean running;
	public static boolean repaintPending;
	public static boolean busy;
	public static boolean computerMode;
	public static boolean[] specialDeal = new boolean[8];
	public static boolean[] ruleFlags = specialDeal;
	public static int[] itemCounts = new int[8];
	public static int[] itemHealth = new int[8];
	public static boolean[] itemSold = new boolean[8];
	public static boolean[] itemLocked = new boolean[8];
	public static boolean itemAdded;
	public static int cursorX;
	public static int cursorY;
	public static Object pendingItem;
	public static int rangeStart;
	public static int rangeEnd = 13;
	public static int altRangeStart;
	public static int altRangeEnd = 13;
	public static boolean showHints;
	public static boolean showScores;
	public static boolean showBonus;
	public static boolean showDiscards;
	public static int turnCount;
	public static boolean dealerReady;
	public static boolean roundStarted;
	public static int seat2Level = 1;
	public static int seat3Level = 2;
	public static int seat4Level = 3;
	public static int levelIndex = 2;
	public static int[] levelTable = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	public static Image[] playerImages = new Image[13];
	public static String helpText = "";
	public static String[] messages = new String[10];
	public static String[] textLines = new String[0];
	public static int introScrollY;
	public static boolean scrollUp;
	public static boolean scrollDown;
	public static boolean allOut;
	public static int clockTicks;
	public static boolean roundOver;
	public static boolean playerWon;
	public static boolean dealerWon;
	public static int gainA;
	public static int gainB;
	public static int gainC;
	public static int gainD;
	public static boolean fanScoring;
	public static boolean extraDouble;
	public static boolean bonusDouble;
	public static boolean multiplierActive;
	public static int multiplier = 1;
	public static boolean limitHandWin;
	public static boolean limitHandClaim;
	public static boolean limitHandApplied;
	public static boolean soundEnabled = true;
	public static int pauseMenuIndex;
	public static int subIndex;
	public static int detailIndex;
	public static int dialogState;
	public static int payState;
	public static int payStateB;
	public static boolean verified = true;
	public static int tryCount = 1;
	public static String inputBuffer;
	public static String keyBuffer;
	public static int menuScreen = 1;
	public static boolean returnToMenu;
	public static boolean menuReset;
	public static boolean fullScreen;
	public static boolean needsSave;

	public int screen = 100;
	public int stage;
	public boolean loading;
	public int transitionDone;
	public int speed;
	public int[] scores = new int[4];
	public boolean keepPlaying;
	public int pendingSelect = -1;
	public boolean menuVisible;
	public int cursorPos;
	public int lastCursor;
	public int itemTimer = 20;
	public int itemTimer2 = 20;
	public Object selectedAux;
	public int popupY;
	public int screenWidth;
	public int screenHeight;
	public Font font;
	public String[] lines = new String[0];
	public int listY;
	public int scrollY;
	public int subMode;
	public Tile selectedTile;
	public boolean[] enabled = new boolean[4];
	public Tile[][] options = new Tile[3][];
	public int hasOption;
	public int optionCursor;
	public int optionIndex;
	public Vector itemsVector = new Vector();
	public boolean hintShown;
	public boolean hintShownAlt;
	public boolean turnPending;
	public boolean needsRefresh;
	public int statIndex;
	public int claimValue;
	public boolean blocked;

	public int confirmKey, selectKey, cancelKey, menuKey, helpKey, pageKey;
	public int prevKey, nextKey, prevKey3, nextKey3, prevKey4, nextKey4;
	public int upKey, upKey2, downKey, downKey2, leftKey, rightKey;

	private Mi midlet;
	private Display display;

	public Config(Mi midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public final void setup(int stageIndex, int params, int stageTier, int stake, int maxCards, int gold, int[] counts, int[] skills, boolean hardMode, int[] handCounts, boolean reversed, int[] handLimits) {
		running = true;
		this.screen = 44;
		this.stage = 0;
		this.loading = true;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static String[] wrapText(String text, int width, Font font, char newline) {
		return new String[] { text };
	}

	public static boolean verify(String number, String text) {
		return SmsBilling.send(number, text);
	}

	public final void setSeatLevel(int level) {
	}

	public final void clearSelection() {
		this.subMode = 0;
	}

	public final void refresh() {
		this.needsRefresh = false;
	}

	public final void resetMenu() {
		running = false;
	}

	public final void showAction(int seat, int code) {
	}

	public final void showPrompt(int entry) {
		this.enabled[entry] = true;
		this.subMode = 1;
	}

	public final void showOptions(TileList cards) {
		this.itemsVector = cards;
		this.enabled[1] = true;
		this.subMode = 1;
	}

	public final void showChows(Tile[][] chows) {
		this.options = chows;
		this.enabled[3] = true;
		this.subMode = 1;
	}

	public final void showDiscard(int seat, Tile tile) {
	}

	public final void showHand(Mahjong board) {
	}

	public final void showRoundEnd(int winner, boolean selfDrawn, TileList result) {
		this.screen = 2;
	}

	public final void updateSeat(int seat) {
	}

	protected void paint(Graphics g) {
	}

	protected void keyPressed(int key) {
	}

	protected void keyReleased(int key) {
	}
}
