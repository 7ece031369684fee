/*
 * Runs the mahjong table on a full-screen Canvas and holds its match state. setup copies the
 * stake, gold, talisman counts and skills into fields and statics and opens the deal screen 44.
 * The show* callbacks then keep the discard rivers, claim-menu flags, cursor tile and per-seat
 * gains current. keyPressed turns raw key codes into 1/0 flags for another thread to act on, and
 * paint draws whichever screen number is current, clearing stale flags when the screen changes or
 * a key is released. leave stops the match and hands gold and talismans back to the story game.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mahjong table's screen. GameThread steps its screens and deal stages and reads its key
 * flags; Mi calls its show* methods. Its statics carry the match state the story game hands in
 * through setup, and back through GameScreen.restoreState when the player leaves.
 */
public class Config extends Canvas
{
	/**
	 * True from setup until leave ends the match.
	 */
	public static boolean running;
	public static boolean repaintPending;
	/**
	 * While true at deal stage 4, drawDeal shows the "used talisman" note; it clears itself once
	 * noteTicks passes 10.
	 */
	public static boolean busy;
	public static boolean computerMode;
	/**
	 * One flag per talisman, indexed as ITEM_NAMES; entry 7 changes how showRoundEnd pays out, and
	 * the info screen marks active ones with "*".
	 */
	public static boolean[] itemActive = new boolean[8];
	/**
	 * setup stores the caller's array itself, so count changes made here are seen by the story
	 * game, and leave passes the same array back.
	 */
	public static int[] itemCounts = new int[8];
	/**
	 * A level of 999 means the skill is not learned; drawItemBar greys that talisman out.
	 */
	public static int[] skillLevels = new int[8];
	/**
	 * Set per talisman; drawItemBar shows the "not learned" note only while its timer is below 20,
	 * and this note takes priority over outOfStock.
	 */
	public static boolean[] notLearned = new boolean[8];
	public static boolean[] outOfStock = new boolean[8];
	public static boolean itemAdded;
	/**
	 * Column 0..3 in the talisman bar; the deal bar shows talismans itemCursor, the table bar
	 * talismans itemCursor + 4.
	 */
	public static int itemCursor;
	/**
	 * 0..2 for 上家/对家/下家, so the seat index used with SEAT_NAMES and engine players is targetCursor
	 * + 1.
	 */
	public static int targetCursor;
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
	/**
	 * Opponent levels double as portrait indices into playerImages; setup recomputes all three for
	 * each match.
	 */
	public static int seat2Level = 1;
	public static int seat3Level = 2;
	public static int seat4Level = 3;
	public static int levelIndex = 2;
	/**
	 * In computer mode setup seats the first three levels of this table.
	 */
	public static int[] levelTable = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
	public static Image[] playerImages = new Image[13];
	/**
	 * Wrapped to the screen width minus 24 and drawn on screen 50.
	 */
	public static String helpText = "操作：左右键选牌，确定键（5）打出。\n有人打出你能用的牌时出现选项：上键胡，下键杠，右键碰，左键吃，确定键过。吃、杠有几种时左右键选，确定键定。\n#键：符纸，*键：牌局信息，0键：帮助。\n左软键：暂停菜单，右软键：商店。\n胡牌：四组顺子或刻子加一对将。自摸三家都付，点炮只由放炮者付。";
	public static String[] messages = new String[] {
		"购买金币：得10000金币和一张随机符纸。\n按左软键购买，右软键返回。",
		"你的金币输光了！\n购买复活：得10000金币和一张随机符纸，继续牌局。\n按左软键购买，右软键离开牌局。",
		"购买一色符一张：起手牌多为同一花色。\n按左软键购买，右软键返回。",
		"购买三元符一张：起手牌带中发白。\n按左软键购买，右软键返回。",
		"购买四喜符一张：起手牌带东南西北。\n按左软键购买，右软键返回。",
		"购买碰碰符两张：起手牌多对子。\n按左软键购买，右软键返回。",
		"购买迷魂符两张：迷惑一位对手。\n按左软键购买，右软键返回。",
		"购买混神符一张：对手乱打牌。\n按左软键购买，右软键返回。",
		"购买透视符五张：看一位对手的手牌。\n按左软键购买，右软键返回。",
		"购买霸道符一张：本局谁胡都由你收钱。\n按左软键购买，右软键返回。" };
	/**
	 * Lines of the current purchase offer; drawDialog draws them in state 0, shifted by scrollY
	 * and clipped to the text area.
	 */
	public static String[] textLines = new String[0];
	public static int introScrollY;
	public static boolean scrollUp;
	public static boolean scrollDown;
	public static boolean allOut;
	public static int clockTicks;
	public static boolean roundOver;
	public static boolean playerWon;
	public static boolean challengeWon;
	public static int winnerGain;
	public static int ownGain;
	public static int winnerShare;
	public static int loserShare;
	public static boolean fanScoring;
	public static boolean extraDouble;
	public static boolean bonusDouble;
	public static boolean multiplierActive;
	/**
	 * Shown on the info screen as "N倍" only while multiplierActive is set.
	 */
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

	/**
	 * Talismans 0..3 fill the deal-time bar (screen 55), 4..7 the table bar (screen 51).
	 */
	private static final String[] ITEM_NAMES = { "一色符", "三元符", "四喜符", "碰碰符", "迷魂符", "混神符", "透视符", "霸道符" };
	/**
	 * Indexed by seat - 1; seat 1 is the human player at the bottom.
	 */
	private static final String[] SEAT_NAMES = { "我", "上家", "对家", "下家" };
	/**
	 * drawTile and tileName pick one character with substring(rank - 1, rank) or substring(suit -
	 * 1, suit).
	 */
	private static final String NUMERALS = "一二三四五六七八九";
	private static final String SUITS = "万条饼";
	/**
	 * Honour suits start at 4, so suit 5 gives substring(1, 2) = "南".
	 */
	private static final String HONOURS = "东南西北中发白";
	/**
	 * Indexed by actionCode; drawTable draws a call only when actionCode is above 0.
	 */
	private static final String[] CALLS = { "胡", "杠", "碰", "吃" };

	/**
	 * Picks what paint draws; 100 is idle, setup sets 44 (deal) and leave sets 100 again.
	 */
	public int screen = 100;
	/**
	 * Deal step shown by drawDeal: 1..3 the hand number and dealer, 4 the talisman note while
	 * busy, 4..8 the dice, anything else "发牌".
	 */
	public int stage;
	public boolean loading;
	/**
	 * Set to 1 when screen 120 has been shown for 8 frames or when confirm is pressed on the intro
	 * screen 119.
	 */
	public int transitionDone;
	public int speed;
	/**
	 * In story mode seat 1 starts with the player's gold and the others at 0, accumulating their
	 * shown gains; in computer mode every seat starts at 800000.
	 */
	public int[] scores = new int[4];
	public boolean hasWinner;
	public int pendingSelect = -1;
	public boolean menuVisible;
	public int cursorPos;
	public int noteTicks;
	/**
	 * Counts up one per frame to 20 on screen 51; while below 20 the bar shows why the chosen
	 * talisman cannot be used.
	 */
	public int tableItemTimer = 20;
	/**
	 * The same countdown for the deal-time bar on screen 55.
	 */
	public int dealItemTimer = 20;
	public Object selectedAux;
	public int popupY;
	public int screenWidth;
	public int screenHeight;
	public Font font;
	public String[] lines = new String[0];
	public int listY;
	public int scrollY;
	/**
	 * 0 no menu, 1 claim menu, 2 chow chooser, 3 gang chooser; drawTable labels the bottom bar
	 * accordingly.
	 */
	public int claimMode;
	public Tile selectedTile;
	/**
	 * Claim entries indexed like CALLS: 0 hu, 1 gang, 2 peng, 3 chi.
	 */
	public boolean[] enabled = new boolean[4];
	/**
	 * Up to three candidate chows; a null slot is a chow that cannot be made.
	 */
	public Tile[][] options = new Tile[3][];
	public int chowCount;
	public int optionCursor;
	public int optionIndex;
	public Vector gangOptions = new Vector();
	public boolean hintShown;
	public boolean hintShownAlt;
	public boolean hasDiscarded;
	public boolean needsRefresh;
	public int statIndex;
	public int claimValue;
	public boolean blocked;

	// Key flags GameThread reads (1 = pressed); it clears the edge ones as it handles them.
	public int confirmKey, selectKey, cancelKey, menuKey, helpKey, pageKey;
	/**
	 * Number keys and arrows both set prevKey/nextKey, so menus can use either without checking
	 * which.
	 */
	public int prevKey, nextKey, leftPress, rightPress, upPress, downPress;
	/**
	 * Held direction flags; paint clears them after a release, and on the table left/right also
	 * after each frame.
	 */
	public int upKey, num2Key, downKey, num8Key, leftKey, rightKey;

	private Mi midlet;
	private Display display;
	/**
	 * Per-point payment; setup multiplies it by the table size when that is above 1.
	 */
	private int stake = 1;
	private int gold;
	/**
	 * Arrays handed in by setup and passed back element by element in leave: four counts, three
	 * limits.
	 */
	private int[] handCounts;
	private int[] handLimits;
	/**
	 * One discard river per seat, indexed by seat - 1.
	 */
	private Vector[] discards = new Vector[4];
	/**
	 * Seat whose discard can still be claimed, 0 when none; a draw, a meld or a new deal resets
	 * it.
	 */
	private int lastDiscardSeat;
	/**
	 * Tiles left in the wall, shown as "余"; showHand sets it to 83 and each showDraw takes one
	 * off.
	 */
	private int wallLeft;
	private int actionSeat;
	private int actionCode = -1;
	/**
	 * Time until which the last call bubble is drawn, 900 ms after showAction.
	 */
	private long actionUntil;
	private int winner;
	private boolean selfDrawn;
	private int handScore;
	private int[] shownGains = new int[4];
	private int handsPlayed;
	/**
	 * Frames since the screen last changed; paint resets it to 0 on a change.
	 */
	private int screenTicks;
	private int lastScreen;
	/**
	 * Screen current at the last key press; paint keeps key flags across a screen change when the
	 * key was pressed on the new screen.
	 */
	private int keyScreen;
	private boolean released;
	private int[] dice = new int[2];

	/**
	 * Uses the small system font for all drawing and starts four empty rivers.
	 */
	public Config(Mi midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < 4; i++) this.discards[i] = new Vector();
	}

	/**
	 * Takes the story game's state: the hall (stageIndex), fan and table doublings bought in the
	 * shop, the stake, the gold, the talisman counts and the learned skills (999 = not learned).
	 */
	public final void setup(int stageIndex, int fanMultiplier, int stageTier, int stake, int tableSize, int gold, int[] counts, int[] skills, boolean hardMode, int[] handCounts, boolean reversed, int[] handLimits) {
		this.setFullScreenMode(true);
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// Example: stake 100 at table size 3 gives 300 per point; a size of 0 or 1 leaves the
		// stake as is.
		this.stake = stake * (tableSize > 1 ? tableSize : 1);
		this.gold = gold;
		this.handCounts = handCounts;
		this.handLimits = handLimits;
		// Arrays are shared rather than copied, as plain Java assignment.
		itemCounts = counts;
		skillLevels = skills;
		computerMode = hardMode;
		fanScoring = true;
		multiplier = fanMultiplier;
		// A multiplier of 1 counts as normal scoring, so the info screen then shows "普通".
		multiplierActive = fanMultiplier > 1;
		for (int i = 0; i < 8; i++) {
			itemActive[i] = false;
			notLearned[i] = false;
			outOfStock[i] = false;
		}
		busy = false;
		allOut = false;
		roundOver = false;
		playerWon = false;
		challengeWon = false;
		clockTicks = 0;
		levelIndex = 2;
		// Computer mode seats opponents from levelTable with large equal bankrolls; story mode
		// seats them by hall and starts them at zero.
		if (computerMode) {
			for (int i = 0; i < 4; i++) this.scores[i] = 800000;
			seat2Level = levelTable[0];
			seat3Level = levelTable[1];
			seat4Level = levelTable[2];
		} else {
			this.scores[0] = gold;
			for (int i = 1; i < 4; i++) this.scores[i] = 0;
			// Each hall moves all three opponents up two levels, e.g. stageIndex 2 gives levels 5,
			// 6 and 7.
			seat2Level = 1 + stageIndex * 2;
			seat3Level = 2 + stageIndex * 2;
			seat4Level = 3 + stageIndex * 2;
		}
		this.loadPortrait(seat2Level);
		this.loadPortrait(seat3Level);
		this.loadPortrait(seat4Level);
		this.handsPlayed = 0;
		this.claimMode = 0;
		this.selectedTile = null;
		this.transitionDone = 0;
		running = true;
		// loading stays true until showHand, so drawTable draws only the felt during the deal.
		this.screen = 44;
		this.stage = 0;
		this.loading = true;
	}

	public static Image loadImage(String path) {
		return BaseScreen.loadImage(path);
	}

	/** Breaks text into lines no wider than width, and at every newline character. */
	public static String[] wrapText(String text, int width, Font font, char newline) {
		return BaseScreen.wrapText(text, width, font, newline);
	}

	/** Sends one billed message through the carrier; answers whether it was paid. */
	public static boolean verify(String number, String text) {
		return SmsBilling.send(number, text);
	}

	/** Loads the portrait of an opponent of that level. */
	public final void loadPortrait(int level) {
		playerImages[level] = loadImage("/images/player/r" + level + ".png");
	}

	/** Hides the claim menu; on the human's own turn the tile cursor stays usable. */
	public final void clearSelection() {
		// Closing the menu also drops any confirm or up/down press that opened or answered it.
		for (int i = 0; i < 4; i++) this.enabled[i] = false;
		this.claimMode = 0;
		this.confirmKey = 0;
		this.upPress = 0;
		this.downPress = 0;
		// On the human's turn the cursor is put back on a tile in the hand; otherwise no tile
		// stays highlighted.
		if (GameThread.currentSeat == 1) {
			this.selectTile(this.selectedTile);
		} else if (this.selectedTile != null) {
			this.selectedTile.highlighted = false;
			this.selectedTile = null;
		}
	}

	/** The human's turn starts: the cursor is put on a tile of the hand. */
	public final void refresh() {
		this.needsRefresh = false;
		if (GameThread.currentSeat == 1) this.selectTile(this.selectedTile);
	}

	// Highlights tile if it is in the hand, else the drawn tile, else the last tile. A press
	// left over on the table must not discard it at once.
	private void selectTile(Tile tile) {
		if (this.screen == 1) {
			this.confirmKey = 0;
			this.upPress = 0;
			this.downPress = 0;
		}
		TileList hand = this.midlet.board.hand;
		// With an empty hand selectedTile keeps its previous value and nothing is highlighted.
		if (hand.size() == 0) return;
		for (int i = 0; i < hand.size(); i++) ((Tile) hand.elementAt(i)).highlighted = false;
		// Fallback order: the given tile, then the board's lastTile, then the hand's last tile,
		// each used only if it is in the hand.
		if (tile == null || !hand.contains(tile)) tile = this.midlet.board.lastTile;
		if (tile == null || !hand.contains(tile)) tile = (Tile) hand.lastElement();
		this.selectedTile = tile;
		tile.highlighted = true;
	}

	/** Leaves the table from the pause menu: back to the story game's map. */
	public final void leaveTable() {
		this.leave();
	}

	// Ends GameThread and hands money and talismans back to the story game.
	private void leave() {
		running = false;
		this.midlet.engine = null;
		// Computer mode returns the gold received in setup unchanged; story mode returns seat 1's
		// current score.
		GameScreen.restoreState(computerMode ? this.gold : this.scores[0], itemCounts, this.handCounts[0], this.handCounts[1], this.handCounts[2], this.handCounts[3], this.handLimits[0], this.handLimits[1], this.handLimits[2]);
		// The flag is stored only when at least one hand was finished in this match.
		if (this.handsPlayed > 0) this.midlet.canvas.putValue("牌局ID", "1");
		needsSave = false;
		this.screen = 100;
		// Control returns to the story game's canvas at its screen 3, while screen 100 idles this
		// one.
		this.display.setCurrent(this.midlet.canvas);
		this.midlet.canvas.goTo(3);
	}

	/** A meld was made: 1 gang, 2 peng, 3 chi. A claimed discard leaves its seat's river. */
	public final void showAction(int seat, int code) {
		// Example: seat 3 discards and seat 1 pengs, so seat 3's river loses its last tile; a meld
		// by the discarding seat itself removes nothing.
		if (this.lastDiscardSeat != 0 && this.lastDiscardSeat != seat) {
			Vector river = this.discards[this.lastDiscardSeat - 1];
			if (river.size() > 0) river.removeElementAt(river.size() - 1);
		}
		// Cleared so a later meld cannot take another tile from the same river.
		this.lastDiscardSeat = 0;
		this.actionSeat = seat;
		this.actionCode = code;
		this.actionUntil = System.currentTimeMillis() + 900;
	}

	/** Opens the claim menu with entry 0 (hu) or 2 (peng). */
	public final void showPrompt(int entry) {
		this.enabled[entry] = true;
		// blocked is set only when the human is on turn when the prompt opens.
		this.blocked = GameThread.currentSeat == 1;
		this.claimMode = 1;
	}

	/** Opens the claim menu with gang; cards are the tiles that can be ganged. */
	public final void showOptions(TileList cards) {
		this.gangOptions = cards;
		this.enabled[1] = true;
		this.blocked = GameThread.currentSeat == 1;
		this.claimMode = 1;
	}

	/** Opens the claim menu with chi; chows[i] is null where that chow is impossible. */
	public final void showChows(Tile[][] chows) {
		this.options = chows;
		this.chowCount = 0;
		// Counting down from 2 leaves optionCursor on the lowest possible chow; e.g. {null, A, B}
		// gives chowCount 2 and optionCursor 1. With all three null the cursor is not moved.
		for (int i = 2; i >= 0; i--) {
			if (chows[i] != null) {
				this.chowCount++;
				this.optionCursor = i;
			}
		}
		this.enabled[3] = true;
		this.blocked = GameThread.currentSeat == 1;
		this.claimMode = 1;
	}

	public final void showDiscard(int seat, Tile tile) {
		// A highlighted tile from the hand would otherwise show raised in the river.
		tile.highlighted = false;
		this.discards[seat - 1].addElement(tile);
		this.lastDiscardSeat = seat;
		// hasDiscarded hides the "请出牌" prompt and the drawn-tile marker until the next showHand.
		if (seat == 1) this.hasDiscarded = true;
		turnCount++;
	}

	/** The deal is done: the hand is sorted and the table shown. */
	public final void showHand(Mahjong board) {
		// Called once the deal is done; it resets every per-hand field and opens the table screen
		// 1.
		GameBase.sortTiles(board.hand);
		for (int i = 0; i < 4; i++) this.discards[i].removeAllElements();
		for (int i = 0; i < 4; i++) this.enabled[i] = false;
		this.lastDiscardSeat = 0;
		this.wallLeft = 136 - 53;
		this.actionCode = -1;
		this.claimMode = 0;
		this.selectedTile = null;
		this.winner = 0;
		this.loading = false;
		this.screen = 1;
	}

	/** End of a hand: the result screen with each seat's gain or loss. */
	public final void showRoundEnd(int winner, boolean selfDrawn, TileList result) {
		// Raw per-seat point changes for the hand, indexed by seat - 1, each multiplied by stake
		// below.
		int[] deltas = this.midlet.pendingScores;
		this.winner = winner;
		this.selfDrawn = selfDrawn;
		// The first result entry's "score" is the fan count shown; an empty result shows 0.
		this.handScore = result.size() > 0 ? ((Integer) ((Hashtable) result.elementAt(0)).get("score")).intValue() : 0;
		this.hasWinner = winner != 0;
		// What GameThread adds on screen 2: ownGain is seat 1's own change; with item 7 seat 1 takes
		// the winner's gain (winnerGain) and the winner seat 1's change. In computer mode the winner (or
		// seat 1 with item 7) gets winnerShare and every other seat loserShare.
		winnerGain = winner != 0 ? deltas[winner - 1] * this.stake : 0;
		ownGain = deltas[0] * this.stake;
		winnerShare = winnerGain;
		// Integer division truncates, e.g. winnerShare 1000 gives loserShare -333 for each other
		// seat.
		loserShare = -winnerShare / 3;
		for (int i = 0; i < 4; i++) {
			// With talisman 7 the winning seat's shown gain becomes seat 1's change, e.g. winner
			// seat 3 shows deltas[0] * stake.
			this.shownGains[i] = deltas[itemActive[7] && i == winner - 1 ? 0 : i] * this.stake;
			// In computer mode shown gains replace the deltas: the paying rule is one winnerShare
			// and three loserShares.
			if (computerMode) this.shownGains[i] = (itemActive[7] ? i == 0 : Mi.winnerSeat == i + 1) ? winnerShare : loserShare;
			// A drawn hand shows zero for every seat.
			if (!this.hasWinner) this.shownGains[i] = 0;
			// Only opponents' scores change here; seat 1's own score is not updated in this
			// method.
			if (!computerMode && i > 0) this.scores[i] += this.shownGains[i];
		}
		// Seat 1 is then shown as taking the winner's gain.
		if (!computerMode && itemActive[7]) this.shownGains[0] = winnerGain;
		for (int i = 0; i < 4; i++) this.enabled[i] = false;
		this.claimMode = 0;
		this.selectedTile = null;
		this.handsPlayed++;
		this.popupY = 0;
		// popupY restarts at 0 so later popups slide in from the top.
		this.screen = 2;
	}

	/** A seat drew a tile; for the human the drawn tile takes the cursor. */
	public final void showDraw(int seat) {
		this.wallLeft--;
		// A discard that reached a draw can no longer be claimed.
		this.lastDiscardSeat = 0;
		if (seat == 1) {
			this.selectTile(this.midlet.board.lastTile);
		}
	}

	protected void keyPressed(int key) {
		// getGameAction may throw on codes it does not know; action then stays 0 and only the raw
		// code is matched.
		int action = 0;
		try {
			action = this.getGameAction(key);
		} catch (Exception e) {
		}
		// Recorded so paint keeps this press if the screen has just changed to the one it was
		// meant for.
		this.keyScreen = this.screen;
		// -6/-21 set selectKey and -7/-22 cancelKey; drawTable labels the left corner 菜单 and the
		// right 商店.
		if (key == -6 || key == -21) {
			this.selectKey = 1;
		} else if (key == -7 || key == -22) {
			this.cancelKey = 1;
		} else if (key == KEY_POUND) {
			this.pageKey = 1;
		} else if (key == KEY_STAR) {
			this.menuKey = 1;
		} else if (key == KEY_NUM0) {
			this.helpKey = 1;
		} else if (key == KEY_NUM2 || action == UP) {
			if (key == KEY_NUM2) this.num2Key = 1; else this.upKey = 1;
			this.prevKey = 1;
			this.upPress = 1;
		} else if (key == KEY_NUM8 || action == DOWN) {
			if (key == KEY_NUM8) this.num8Key = 1; else this.downKey = 1;
			this.nextKey = 1;
			this.downPress = 1;
		} else if (key == KEY_NUM4 || action == LEFT) {
			this.leftKey = 1;
			this.leftPress = 1;
		} else if (key == KEY_NUM6 || action == RIGHT) {
			this.rightKey = 1;
			this.rightPress = 1;
		} else if (key == KEY_NUM5 || action == FIRE) {
			this.confirmKey = 1;
			// The result screen takes the soft key only; fire does the same there.
			if (this.screen == 2) this.selectKey = 1;
		}
		// No cursor tile: GameThread leaves a confirm set, so the table drops it here.
		if (this.screen == 1 && this.claimMode == 0 && this.selectedTile == null) {
			this.confirmKey = 0;
		}
		// Confirm on the intro screen starts the challenge through the transition flag.
		if (this.screen == 119 && (this.confirmKey == 1 || this.selectKey == 1)) {
			BaseScreen.active = true;
			this.transitionDone = 1;
		}
		// Confirm on the victory screen 10 leaves the table at once from the key handler.
		if (this.screen == 10 && (this.confirmKey == 1 || this.selectKey == 1)) {
			this.leave();
		}
	}

	protected void keyReleased(int key) {
		// Held flags are cleared after the next frame, so a short tap still acts once.
		this.released = true;
	}

	protected void paint(Graphics g) {
		// the size is only right once the screen is shown
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		int w = this.screenWidth;
		int h = this.screenHeight;
		int fh = this.font.getHeight();
		g.setFont(this.font);
		// Pending flags are wiped only when the screen changed and the last press belongs to an
		// earlier screen.
		if (this.screen != this.lastScreen && this.keyScreen != this.screen) {
			// A key left unhandled on the last screen must not act on this one.
			this.confirmKey = this.selectKey = this.cancelKey = this.menuKey = this.helpKey = this.pageKey = 0;
			this.prevKey = this.nextKey = this.leftPress = this.rightPress = this.upPress = this.downPress = 0;
		}
		if (this.screen != this.lastScreen) {
			this.lastScreen = this.screen;
			this.screenTicks = 0;
		}
		this.screenTicks++;
		// Each case draws from lists the game thread may change meanwhile; a failed frame is just
		// skipped.
		try {
			switch (this.screen) {
			case 44:
				this.drawDeal(g, w, h, fh);
				break;
			case 119:
				g.setColor(0x101830);
				g.fillRect(0, 0, w, h);
				g.setColor(0xffffff);
				String[] intro = wrapText("挑战模式：你要和十二位高手轮番对局。每八局为一轮，金币最少的对手换成更强的高手；你的金币输光就结束。打败所有高手，就是雀王！\n\n按确定键开始", w - 20, this.font, '\n');
				for (int i = 0; i < intro.length; i++) g.drawString(intro[i], 10, 40 + introScrollY + i * fh, 20);
				break;
			case 120:
				this.drawTable(g, w, h, fh);
				this.drawPanel(g, 40, h / 2 - 20, w - 80, 40);
				g.drawString("牌局开始", w / 2, h / 2 - fh / 2, 17);
				// Shows "牌局开始" for 8 frames before signalling the transition.
				if (this.screenTicks >= 8) this.transitionDone = 1;
				break;
			case 54:
				this.drawTable(g, w, h, fh);
				this.drawPanel(g, 20, h / 2 - 30, w - 40, 60);
				g.drawString("开局前使用符纸吗？", w / 2, h / 2 - 22, 17);
				g.drawString("确定：使用   返回：不用", w / 2, h / 2 + 2, 17);
				break;
			case 55:
				this.drawTable(g, w, h, fh);
				this.drawItemBar(g, w, h, fh, 0, this.dealItemTimer);
				if (this.dealItemTimer < 20) this.dealItemTimer++;
				break;
			case 1:
				this.drawTable(g, w, h, fh);
				if (itemAdded) {
					this.drawPanel(g, 40, h / 2 - 20, w - 80, 40);
					// The table bar lists talismans 4..7, hence itemCursor + 4.
					g.drawString("使用了" + ITEM_NAMES[itemCursor + 4], w / 2, h / 2 - fh / 2, 17);
					// The note stays about ten frames, counted by noteTicks.
					if (++this.noteTicks > 10) itemAdded = false;
				}
				break;
			case 2:
				this.drawTable(g, w, h, fh);
				this.drawResult(g, w, h, fh);
				break;
			case 56:
				this.drawTable(g, w, h, fh);
				if (roundOver) {
					// The game-over popup slides down 20 pixels per frame until its bottom edge
					// reaches h/2 + 30.
					if (this.popupY < h / 2 + 30) this.popupY = Math.min(this.popupY + 20, h / 2 + 30);
					this.drawPanel(g, 20, this.popupY - 60, w - 40, 60);
					g.drawString("你的金币输光了", w / 2, this.popupY - 52, 17);
					g.drawString("确定：继续", w / 2, this.popupY - 28, 17);
				} else {
					this.drawPanel(g, 20, h / 2 - 30, w - 40, 60);
					g.drawString(challengeWon ? "挑战成功！" : "本局结束", w / 2, h / 2 - 22, 17);
					g.drawString("确定：下一局", w / 2, h / 2 + 2, 17);
				}
				break;
			case 57:
				this.drawDialog(g, w, h, fh, dialogState, "复活");
				break;
			case 62:
				this.drawDialog(g, w, h, fh, payState, "购买金币");
				break;
			case 64:
				this.drawDialog(g, w, h, fh, payStateB, ITEM_NAMES[detailIndex]);
				break;
			case 4:
				this.drawTable(g, w, h, fh);
				this.drawPanel(g, 10, 30, w - 20, 7 * fh + 16);
				int y = 38;
				g.drawString("底注：" + this.stake + "  番数：" + (multiplierActive ? multiplier + "倍" : "普通"), 16, y, 20);
				y += fh;
				g.drawString("庄家：" + SEAT_NAMES[Mi.dealerSeat - 1] + "  已打" + this.handsPlayed + "局", 16, y, 20);
				y += fh;
				g.drawString("对手等级：" + seat2Level + " / " + seat3Level + " / " + seat4Level, 16, y, 20);
				y += fh;
				for (int i = 0; i < 8; i++) {
					// Two rows of four, 52 pixels apart; e.g. talisman 5 sits in row 1, column 1.
					g.drawString(ITEM_NAMES[i] + itemCounts[i] + (itemActive[i] ? "*" : ""), 16 + (i % 4) * 52, y + (i / 4) * fh, 20);
				}
				g.drawString("*键或返回：回到牌桌", 16, y + 3 * fh, 20);
				break;
			case 50:
				this.drawTable(g, w, h, fh);
				this.drawPanel(g, 6, 20, w - 12, h - 40);
				String[] help = wrapText(helpText, w - 24, this.font, '\n');
				for (int i = 0; i < help.length; i++) g.drawString(help[i], 12, 26 + i * fh, 20);
				break;
			case 51:
				this.drawTable(g, w, h, fh);
				this.drawItemBar(g, w, h, fh, 4, this.tableItemTimer);
				if (this.tableItemTimer < 20) this.tableItemTimer++;
				break;
			case 52:
				this.drawTable(g, w, h, fh);
				this.drawMenu(g, w, h, fh, "对谁使用" + ITEM_NAMES[itemCursor + 4] + "？", new String[] { "上家", "对家", "下家" }, targetCursor);
				break;
			case 53:
				this.drawTable(g, w, h, fh);
				this.drawPanel(g, 4, h / 2 - 30, w - 8, 60);
				g.drawString(SEAT_NAMES[targetCursor + 1] + "的手牌（返回键关闭）", w / 2, h / 2 - 26, 17);
				// The chosen opponent's hand is drawn with its own tiles, so only tiles marked
				// hidden stay face down.
				TileList seen = this.midlet.engine.players[targetCursor + 1].hand;
				for (int i = 0; i < seen.size(); i++) this.drawTile(g, (Tile) seen.elementAt(i), 8 + i * 16, h / 2 - 8, 16, 30, true);
				break;
			case 58:
				g.setColor(0x102010);
				g.fillRect(0, 0, w, h);
				g.setColor(0xffffff);
				// A text list drawn from lines and scrolled by listY.
				for (int i = 0; i < this.lines.length; i++) g.drawString(this.lines[i], 50, this.listY + i * fh, 20);
				break;
			case 60:
				this.drawTable(g, w, h, fh);
				this.drawMenu(g, w, h, fh, "暂停", new String[] { "继续游戏", "游戏帮助", "离开牌局" }, pauseMenuIndex);
				break;
			case 61:
				this.drawTable(g, w, h, fh);
				this.drawMenu(g, w, h, fh, "商店", new String[] { "购买金币", "购买符纸" }, subIndex);
				break;
			case 63:
				this.drawTable(g, w, h, fh);
				this.drawMenu(g, w, h, fh, "符纸（现有）", new String[] { ITEM_NAMES[0] + " " + itemCounts[0], ITEM_NAMES[1] + " " + itemCounts[1], ITEM_NAMES[2] + " " + itemCounts[2], ITEM_NAMES[3] + " " + itemCounts[3], ITEM_NAMES[4] + " " + itemCounts[4], ITEM_NAMES[5] + " " + itemCounts[5], ITEM_NAMES[6] + " " + itemCounts[6], ITEM_NAMES[7] + " " + itemCounts[7] }, detailIndex);
				break;
			case 10:
			case 110:
				g.setColor(0x302010);
				g.fillRect(0, 0, w, h);
				g.setColor(0xffd040);
				// Screen 10 is the challenge-won screen; 110 is a plain "返回" screen.
				g.drawString(this.screen == 10 ? "挑战成功！你是雀王！" : "返回", w / 2, h / 2 - fh, 17);
				g.drawString(this.screen == 10 ? "确定：回到地图" : "按返回键继续", w / 2, h / 2 + 4, 17);
				break;
			default:
				break;
			}
		} catch (RuntimeException e) {
			// The round's lists change on the game thread; the next frame draws them again.
		}
		// Paint follows each frame: on the table a left/right press moves the cursor once.
		if (this.screen == 1 && this.claimMode != 1) {
			this.leftKey = 0;
			this.rightKey = 0;
		}
		// Releases are applied after drawing, so a tap shorter than one frame still gets its
		// frame.
		if (this.released) {
			this.released = false;
			this.upKey = this.num2Key = this.downKey = this.num8Key = this.leftKey = this.rightKey = 0;
		}
	}

	/**
	 * Draws the deal sequence for the current stage over an empty table.
	 */
	private void drawDeal(Graphics g, int w, int h, int fh) {
		this.drawTable(g, w, h, fh);
		this.drawPanel(g, 40, h / 2 - 30, w - 80, 60);
		if (this.stage >= 1 && this.stage <= 3) {
			g.drawString("第" + (this.handsPlayed + 1) + "局", w / 2, h / 2 - 20, 17);
			g.drawString("庄家：" + SEAT_NAMES[Mi.dealerSeat - 1], w / 2, h / 2, 17);
		} else if (this.stage == 4 && busy) {
			g.drawString("使用了" + ITEM_NAMES[itemCursor], w / 2, h / 2 - fh / 2, 17);
			if (++this.noteTicks > 10) busy = false;
		} else if (this.stage >= 4 && this.stage <= 8) {
			if (this.stage == 5) {
				// A new roll is made on each frame at stage 5, so the dice flicker there and keep
				// the last roll at stages 6..8.
				Random rng = new Random();
				this.dice[0] = Math.abs(rng.nextInt()) % 6 + 1;
				this.dice[1] = Math.abs(rng.nextInt()) % 6 + 1;
			}
			g.drawString("掷骰子", w / 2, h / 2 - 26, 17);
			for (int d = 0; d < 2; d++) {
				int x = w / 2 - 30 + d * 34;
				g.setColor(0xffffff);
				g.fillRect(x, h / 2 - 6, 26, 26);
				// Faces 1 and 4 are drawn red, the others black.
				g.setColor(this.dice[d] == 1 || this.dice[d] == 4 ? 0xd00000 : 0);
				g.drawString("" + this.dice[d], x + 13, h / 2, 17);
			}
		} else {
			g.drawString("发牌", w / 2, h / 2 - fh / 2, 17);
		}
	}

	private void drawTable(Graphics g, int w, int h, int fh) {
		g.setColor(0x0a5a2a);
		g.fillRect(0, 0, w, h);
		// Before the first deal no tiles exist, so only the felt is drawn.
		if (this.loading || Mahjong.meldGroups == null) return;
		int turn = GameThread.currentSeat;
		// Status line and the opponents: seat 2 left, 3 top, 4 right.
		g.setColor(0xffffff);
		g.drawString("余" + this.wallLeft, w / 2, 1, 17);
		this.drawLabel(g, 2, 2, 1, 20, turn);
		this.drawLabel(g, w - 2, 2, 3, 24, turn);
		this.drawLabel(g, 2, 2 + fh, 2, 20, turn);
		GameThread engine = this.midlet.engine;
		// Opponent tiles start below the two label lines.
		int top = 4 + 2 * fh;
		for (int seat = 2; seat <= 4; seat++) {
			TileList hand = engine.players[seat - 1].hand;
			Vector melds = Mahjong.meldGroups[seat - 1];
			int n = hand.size();
			// n counts melds and hand together so seat 3's row is centred; e.g. 13 tiles start at
			// (w - 156) / 2.
			for (int m = 0; m < melds.size(); m++) n += ((Vector) melds.elementAt(m)).size();
			int i = 0;
			for (int m = 0; m < melds.size(); m++) {
				Vector meld = (Vector) melds.elementAt(m);
				for (int k = 0; k < meld.size(); k++) this.drawSmall(g, (Tile) meld.elementAt(k), seat, i++, n, w, top);
			}
			// Opponent hand tiles are passed as null and so are drawn face down.
			for (int k = 0; k < hand.size(); k++) this.drawSmall(g, null, seat, i++, n, w, top);
		}
		// Rivers around the centre, then whose turn it is.
		int cy = top + 18;
		// Rivers: seat 3 above the centre, 2 left, 4 right, 1 below, each showing its latest tiles
		// only.
		this.drawRiver(g, 3, w / 2 - 60, cy, 10);
		this.drawRiver(g, 2, 18, cy + 40, 6);
		this.drawRiver(g, 4, w - 18 - 72, cy + 40, 6);
		this.drawRiver(g, 1, w / 2 - 60, cy + 106, 10);
		g.setColor(0xffff80);
		g.drawString(turn == 1 ? "↓" : turn == 2 ? "←" : turn == 3 ? "↑" : "→", w / 2, cy + 62, 17);
		// The human: melds, then the hand with the cursor tile raised and the drawn tile marked.
		int handY = h - 34 - fh;
		this.drawLabel(g, 2, handY - 17 - fh, 0, 20, turn);
		Vector melds = Mahjong.meldGroups[0];
		int x = 2;
		for (int m = 0; m < melds.size(); m++) {
			Vector meld = (Vector) melds.elementAt(m);
			for (int k = 0; k < meld.size(); k++) {
				this.drawTile(g, (Tile) meld.elementAt(k), x, handY - 17, 12, 15, false);
				x += 12;
			}
			x += 3;
		}
		TileList hand = this.midlet.board.hand;
		// Centres the hand: 14 tiles on a 240-pixel screen start at x = 8.
		x = (w - hand.size() * 16) / 2;
		for (int i = 0; i < hand.size(); i++) {
			Tile t = (Tile) hand.elementAt(i);
			// The cursor tile is raised 5 pixels.
			this.drawTile(g, t, x + i * 16, t.highlighted ? handY - 5 : handY, 16, 30, true);
			// A yellow bar marks the freshly drawn tile until the human discards.
			if (t == this.midlet.board.lastTile && turn == 1 && !this.hasDiscarded) {
				g.setColor(0xffff00);
				g.fillRect(x + i * 16 + 5, handY + 31, 6, 3);
			}
		}
		// The last call, shown for a moment at the caller's seat.
		if (this.actionCode > 0 && System.currentTimeMillis() < this.actionUntil) {
			// Places the call bubble near the calling seat: sides at x 50 or w - 50, seat 3 above
			// the centre, seat 1 above the hand.
			int ax = this.actionSeat == 2 ? 50 : this.actionSeat == 4 ? w - 50 : w / 2;
			int ay = this.actionSeat == 3 ? cy + 10 : this.actionSeat == 1 ? handY - 50 : cy + 50;
			g.setColor(0xffe000);
			g.fillArc(ax - 18, ay - 18, 36, 36, 0, 360);
			g.setColor(0xc00000);
			g.drawString(CALLS[this.actionCode], ax, ay - fh / 2, 17);
		}
		// Soft keys, or the claim menu and the choosers.
		int by = h - fh - 1;
		g.setColor(0x000000);
		g.fillRect(0, by, w, fh + 1);
		g.setColor(0xffffff);
		// The claim menu lists only enabled entries, always ending with "5过".
		if (this.claimMode == 1) {
			StringBuffer menu = new StringBuffer();
			String[] keys = { "↑胡 ", "↓杠 ", "→碰 ", "←吃 " };
			for (int i = 0; i < 4; i++) if (this.enabled[i]) menu.append(keys[i]);
			g.setColor(0xffff00);
			g.drawString(menu.append("5过").toString(), w / 2, by, 17);
		} else if (this.claimMode == 2) {
			g.drawString("←→选吃法  5确定", w / 2, by, 17);
		} else if (this.claimMode == 3) {
			Tile t = (Tile) this.gangOptions.elementAt(this.optionIndex);
			g.drawString("←→选杠  " + this.tileName(t) + "  5确定", w / 2, by, 17);
		} else {
			g.drawString("菜单", 2, by, 20);
			g.drawString(turn == 1 && !this.hasDiscarded ? "请出牌" : "", w / 2, by, 17);
			g.drawString("商店", w - 2, by, 24);
		}
	}

	// A seat's name and score; the dealer is marked 庄, the seat on turn drawn yellow.
	private void drawLabel(Graphics g, int x, int y, int index, int anchor, int turn) {
		// The seat on turn is yellow; index is seat - 1 while turn is a seat number.
		g.setColor(turn == index + 1 ? 0xffff00 : 0xffffff);
		g.drawString(SEAT_NAMES[index] + (Mi.dealerSeat == index + 1 ? "(庄)" : "") + " " + this.scores[index], x, y, anchor);
	}

	// One opponent tile: top row for seat 3, columns at the edges for seats 2 and 4.
	private void drawSmall(Graphics g, Tile t, int seat, int i, int n, int w, int top) {
		// Seat 3's tiles step 12 pixels across; side seats step 13 pixels down a column at the
		// screen edge.
		if (seat == 3) {
			this.drawTile(g, t, (w - n * 12) / 2 + i * 12, top, 12, 15, false);
		} else {
			this.drawTile(g, t, seat == 2 ? 2 : w - 14, top + 18 + i * 13, 12, 13, false);
		}
	}

	private void drawRiver(Graphics g, int seat, int x, int y, int perRow) {
		Vector river = this.discards[seat - 1];
		int rows = seat == 1 || seat == 3 ? 2 : 4;
		// Only the last rows * perRow tiles are shown; e.g. 23 tiles in seat 1's river (20 fit)
		// start at tile 3.
		int first = Math.max(0, river.size() - rows * perRow);
		for (int i = first; i < river.size(); i++) {
			int k = i - first;
			this.drawTile(g, (Tile) river.elementAt(i), x + k % perRow * 12, y + k / perRow * 15, 12, 15, false);
		}
	}

	// A tile: face down when t is null or hidden; else its name (big: numeral over suit).
	private void drawTile(Graphics g, Tile t, int x, int y, int w, int h, boolean big) {
		// Null or hidden tiles are drawn as a plain blue back.
		if (t == null || t.hidden) {
			g.setColor(0x2060a0);
			g.fillRect(x, y, w - 1, h - 1);
			g.setColor(0x000000);
			g.drawRect(x, y, w - 1, h - 1);
			return;
		}
		g.setColor(0xfff8e8);
		g.fillRect(x, y, w - 1, h - 1);
		g.setColor(0x404040);
		g.drawRect(x, y, w - 1, h - 1);
		// Colour follows suit: 1 and 8 red, 2 and 9 green, 3 and 10 blue, others black.
		g.setColor(t.suit == 1 || t.suit == 8 ? 0xc00000 : t.suit == 2 || t.suit == 9 ? 0x008000 : t.suit == 3 || t.suit == 10 ? 0x0030c0 : 0x000000);
		// Suits above 3 are honours drawn with a single character, suit - 4 into HONOURS.
		if (t.suit > 3) {
			g.drawString(HONOURS.substring(t.suit - 4, t.suit - 3), x + w / 2, y + (h - this.font.getHeight()) / 2, 17);
		} else if (big) {
			// Big tiles show a Chinese numeral over the suit; small ones only the digit.
			g.drawString(NUMERALS.substring(t.rank - 1, t.rank), x + w / 2, y + 1, 17);
			g.drawString(SUITS.substring(t.suit - 1, t.suit), x + w / 2, y + h / 2, 17);
		} else {
			g.drawString("" + t.rank, x + w / 2, y + (h - this.font.getHeight()) / 2, 17);
		}
	}

	private String tileName(Tile t) {
		// Example: suit 2 rank 5 gives "五条"; honours ignore rank.
		return t.suit > 3 ? HONOURS.substring(t.suit - 4, t.suit - 3) : NUMERALS.substring(t.rank - 1, t.rank) + SUITS.substring(t.suit - 1, t.suit);
	}

	// Hand result: who won and how, the winning hand, each seat's gain or loss.
	private void drawResult(Graphics g, int w, int h, int fh) {
		// Panel height fits the title, two tile rows, four score lines and the prompt.
		this.drawPanel(g, 4, 30, w - 8, 7 * fh + 66);
		int y = 36;
		if (this.winner == 0) {
			g.drawString("流局", w / 2, y, 17);
		} else {
			g.setColor(0xffe000);
			g.drawString(SEAT_NAMES[this.winner - 1] + (this.selfDrawn ? " 自摸 胡！" : " 胡！") + "  " + this.handScore + "番", w / 2, y, 17);
			// Seat 1's hand comes from the board, the others from the engine's players.
			TileList hand = this.winner == 1 ? this.midlet.board.hand : this.midlet.engine.players[this.winner - 1].hand;
			Vector melds = Mahjong.meldGroups[this.winner - 1];
			int x = 8;
			for (int m = 0; m < melds.size(); m++) {
				Vector meld = (Vector) melds.elementAt(m);
				for (int k = 0; k < meld.size(); k++) {
					this.drawTile(g, (Tile) meld.elementAt(k), x, y + fh + 4, 12, 15, false);
					x += 12;
				}
				x += 3;
			}
			for (int i = 0; i < hand.size(); i++) {
				this.drawTile(g, (Tile) hand.elementAt(i), 8 + i * 16, y + fh + 22, 16, 30, true);
			}
			// Won on a discard: that tile is still in the discarder's river.
			if (hand.size() % 3 == 1 && this.lastDiscardSeat != 0) {
				this.drawTile(g, (Tile) this.discards[this.lastDiscardSeat - 1].lastElement(), 12 + hand.size() * 16, y + fh + 22, 16, 30, true);
			}
		}
		// The score table starts below the tile rows.
		y += fh + 58;
		g.setColor(0xffffff);
		for (int i = 0; i < 4; i++) {
			int gain = this.shownGains[i];
			g.drawString(SEAT_NAMES[i], 30, y + i * fh, 20);
			g.setColor(gain > 0 ? 0xffe000 : gain < 0 ? 0xff8080 : 0xffffff);
			g.drawString((gain > 0 ? "+" : "") + gain, w - 30, y + i * fh, 24);
			g.setColor(0xffffff);
		}
		g.drawString("确定：继续", w / 2, y + 4 * fh, 17);
	}

	// Talisman bar: items first..first+3, the counts, and why an item cannot be used.
	private void drawItemBar(Graphics g, int w, int h, int fh, int first, int timer) {
		int y = h - 4 * fh - 30;
		this.drawPanel(g, 4, y, w - 8, 3 * fh + 16);
		for (int i = 0; i < 4; i++) {
			// The bar is split into four equal columns; the cursor box outlines column itemCursor.
			int x = 8 + i * ((w - 16) / 4);
			if (i == itemCursor) {
				g.setColor(0xffe000);
				g.drawRect(x, y + 4, (w - 16) / 4 - 4, 2 * fh);
			}
			g.setColor(skillLevels[first + i] == 999 ? 0x808080 : 0xffffff);
			g.drawString(ITEM_NAMES[first + i], x + (w - 16) / 8 - 2, y + 6, 17);
			g.drawString("x" + itemCounts[first + i], x + (w - 16) / 8 - 2, y + 6 + fh, 17);
		}
		g.setColor(0xffffff);
		String note = "←→选择  确定使用  返回";
		// Only one reason is shown; not learned is checked before out of stock.
		if (timer < 20 && notLearned[first + itemCursor]) note = "还没学会这个技能";
		else if (timer < 20 && outOfStock[first + itemCursor]) note = "没有这种符纸了";
		g.drawString(note, w / 2, y + 8 + 2 * fh, 17);
	}

	private void drawMenu(Graphics g, int w, int h, int fh, String title, String[] items, int index) {
		// One row for the title plus one per item, each fh + 4 high; e.g. 3 items with fh 12 give
		// 76.
		int ph = (items.length + 1) * (fh + 4) + 12;
		int y = (h - ph) / 2;
		this.drawPanel(g, 30, y, w - 60, ph);
		g.drawString(title, w / 2, y + 6, 17);
		for (int i = 0; i < items.length; i++) {
			int iy = y + 6 + (i + 1) * (fh + 4);
			// The chosen row gets a dark gold band behind its text.
			if (i == index) {
				g.setColor(0x806000);
				g.fillRect(36, iy - 2, w - 72, fh + 4);
			}
			g.setColor(0xffffff);
			g.drawString(items[i], w / 2, iy, 17);
		}
	}

	// Purchase dialogs 57, 62, 64: state 0 offer, 1 paid, 2 failed.
	private void drawDialog(Graphics g, int w, int h, int fh, int state, String title) {
		this.drawTable(g, w, h, fh);
		this.drawPanel(g, 6, 30, w - 12, h - 60);
		g.drawString(title, w / 2, 36, 17);
		if (state == 0) {
			// Clips the offer text so scrolled lines cannot overlap the title or the soft-key
			// labels; the full clip is restored right after.
			g.setClip(8, 40 + fh, w - 16, h - 100 - fh);
			for (int i = 0; i < textLines.length; i++) g.drawString(textLines[i], 12, 42 + fh + this.scrollY + i * fh, 20);
			g.setClip(0, 0, w, h);
			g.drawString("购买", 12, h - 34 - fh, 20);
			g.drawString("返回", w - 12, h - 34 - fh, 24);
		} else {
			// States 1 and 2 replace the text with a result line, gold for paid and red for
			// failed.
			g.setColor(state == 1 ? 0xffe000 : 0xff8080);
			g.drawString(state == 1 ? "购买成功！" : "购买失败，未扣费", w / 2, h / 2 - fh, 17);
			g.setColor(0xffffff);
			g.drawString("左软键：确定", w / 2, h / 2 + 4, 17);
		}
	}

	/**
	 * Leaves the colour white, so callers draw text right after without setting it.
	 */
	private void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(0xd0b060);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xffffff);
	}
}
