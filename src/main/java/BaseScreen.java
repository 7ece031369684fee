import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The story game's engine: GameScreen draws its screens on it. Grouped by area:
 * frame loop, states and loading; keys; text and drawing; images; sound; script
 * and named values; map and actors; save snapshot; menus and items; mini-games;
 * SMS purchases; CG and ending; mahjong bridge.
 */
public abstract class BaseScreen extends Canvas implements Runnable {

    // -----------------------------------------------------------------
    // Frame loop, states and the loader hand-off
    // -----------------------------------------------------------------

    static int state;
    static int pauseState;
    static int previousState;
    static int returnState;
    static int dialogKind;
    static boolean paused;
    int stateTimer;
    PageLoader loader;
    boolean loading;
    int pendingScreen;
    boolean loadFlag;
    int loadTimer;
    String pageName;
    private boolean running;

    public abstract void render(Graphics g);

    public abstract void handleCommand(int command);

    protected void paint(Graphics g) {
        render(g);
        // a key press acts in one frame only
        actionCode = 0;
    }

    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = 60 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Plain state change, no init. */
    void goTo(int s) {
        state = s;
        actionCode = 0;
    }

    /** State change through the loader: screen 21, then handleCommand(s) on the worker, then s. */
    void changeScreen(int s, boolean flag) {
        loading = true;
        pendingScreen = s;
        loader = new PageLoader(this, s, s, flag);
    }

    /** Asks for a frame; it does not wait, as it is also called from inside paint. */
    void drawNow() {
        repaint();
    }

    void drawLoading(Graphics g) {
        if (loadTimer < 120) {
            loadTimer++;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("载入中...", 120, 150, 17);
        g.drawRect(40, 180, 160, 6);
        g.fillRect(40, 180, 160 * loadTimer / 120, 6);
    }

    void drawWaiting(Graphics g) {
        drawBanner(g, 0, 140, 240, 40);
        g.setColor(16777215);
        g.drawString("请稍候...", 120, 150, 17);
    }

    void startMenu() {
        goTo(0);
    }

    void shutdownApp() {
        running = false;
        if (musicPlayer != null) {
            stopSound(playerSlot);
        }
    }

    /** Drops the images and caches of the screen being left. */
    static void resetState() {
        images.clear();
    }

    void initState() {
        font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight();
        glyphWidth = font.charWidth('中');
    }

    // minimal until the story world (#5)
    void initialize() {
    }

    // minimal until the story world (#5)
    void rebuild() {
    }

    // minimal until the story world (#5)
    void loadLevel() {
    }

    // -----------------------------------------------------------------
    // Keys (codes as GameScreen.keyPressed maps them)
    // -----------------------------------------------------------------

    int actionCode;
    int keyCode;
    int pressTicks;
    boolean scrollDown;
    boolean scrollUp;
    boolean lockedInput;
    boolean busy;
    boolean hasSelection;
    boolean selectionHit;
    int selectedCard;
    Object activeDialog;
    boolean ignoreInput;

    static boolean isUp(int k) {
        return k == 1 || k == 50;
    }

    static boolean isDown(int k) {
        return k == 2 || k == 56;
    }

    static boolean isLeft(int k) {
        return k == 3 || k == 52;
    }

    static boolean isRight(int k) {
        return k == 4 || k == 54;
    }

    /** Select: fire, the left soft key or the 5 key. */
    static boolean isConfirm(int k) {
        return k == 5 || k == 6 || k == 53;
    }

    /** Left soft key. */
    static boolean isMenuKey(int k) {
        return k == 6;
    }

    /** Right soft key. */
    static boolean isBack(int k) {
        return k == 7;
    }

    void releaseKeys() {
        pressTicks = 0;
    }

    // minimal until the story world (#5): touch on the soft-key labels
    boolean hasPendingAction() {
        return false;
    }

    // minimal until the story world (#5)
    boolean hasPendingCancel() {
        return false;
    }

    // minimal until the story world (#5): the key for the open dialog
    void handleKey(int k) {
    }

    // minimal until the story world (#5)
    void handleKeyDown(int k) {
    }

    // minimal until the story world (#5)
    void handleKeyHit(int k) {
    }

    // minimal until the story world (#5)
    boolean matchKey(int k) {
        return false;
    }

    // -----------------------------------------------------------------
    // Text and drawing helpers
    // -----------------------------------------------------------------

    static Font font;
    static int lineHeight;
    static int glyphWidth;
    static String[] promptLines;
    String[] lines;
    static String helpText;
    static String[] textTable;
    static int[] stringIds;
    static byte[] dataBuffer;
    static int pageIndex;
    static Image[] panelImages;

    /** Splits text at sep and wherever a line would be wider than width. */
    static String[] wrapText(String text, int width, Font f, char sep) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == sep) {
                out.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (f.stringWidth(line.toString() + c) > width) {
                out.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        out.addElement(line.toString());
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Splits text at sep. */
    static String[] split(String text, char sep) {
        Vector out = new Vector();
        int from = 0;
        for (int i = text.indexOf(sep); i >= 0; i = text.indexOf(sep, from)) {
            out.addElement(text.substring(from, i));
            from = i + 1;
        }
        out.addElement(text.substring(from));
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Text with a one-pixel outline. */
    static void drawText(Graphics g, String s, int x, int y, int anchor, int outline, int color) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    void drawBackground(Graphics g, int id) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        g.setColor(2105440);
        g.fillRect(x, y, w, h);
    }

    void drawBanner(Graphics g, int x, int y, int w, int h) {
        g.setColor(4007191);
        g.fillRect(x, y, w, h);
        g.setColor(16768512);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Soft-key labels. */
    void drawHud(Graphics g) {
        g.setColor(16777215);
        g.drawString("确定", 0, 320, 36);
        g.drawString("返回", 240, 320, 40);
    }

    /** Image mirrored left to right. */
    static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 2, x, y, anchor);
    }

    /** Image turned half round. */
    static void drawCornerBottom(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 3, x, y, anchor);
    }

    /** Image mirrored top to bottom. */
    static void drawCornerBottomRight(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 1, x, y, anchor);
    }

    /** Reads the text table: one entry a line, after skip header lines; '^' breaks inside an entry. */
    static String[] loadTextTable(String path, int skip) {
        String[] all = split(readText(path), '\n');
        String[] table = new String[all.length - skip];
        System.arraycopy(all, skip, table, 0, table.length);
        stringIds = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            stringIds[i] = i;
        }
        // entry 26 is the about text, also shown by the exit screen
        helpText = table[26].replace('^', '\n');
        return table;
    }

    /** Entry id of the text table, split at sep. */
    static LZWDecoder loadList(int id, byte[] buffer, int width, char sep) {
        LZWDecoder list = new LZWDecoder();
        String[] parts = split(textTable[id], sep);
        for (int i = 0; i < parts.length; i++) {
            list.addElement(parts[i]);
        }
        return list;
    }

    static String readText(String path) {
        try {
            InputStream in = BaseScreen.class.getResourceAsStream(path);
            StringBuffer sb = new StringBuffer();
            java.io.InputStreamReader r = new java.io.InputStreamReader(in, "UTF-8");
            int c;
            while ((c = r.read()) != -1) {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            r.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // minimal until the story world (#5)
    void drawWrapped(String text, int x, int y, int anchor, Graphics g, int color, int width, char sep) {
    }

    // minimal until the story menus (#6)
    void drawLines(Graphics g, String[] text, int w, int h) {
    }

    // minimal until the story menus (#6)
    void drawFrame(Graphics g, int x, int y, int n) {
    }

    // minimal until the story menus (#6)
    void drawCursorBox(Graphics g, int x, int y, int w, int h) {
    }

    // minimal until the story menus (#6)
    void drawNumber(Image digits, String text, int x, int y, int anchor, Graphics g, int w, int h, int gap, int mode) {
    }

    // minimal until the story menus (#6)
    void drawGold(Graphics g, int x, int y, int anchor) {
    }

    // minimal until the story menus (#6)
    void drawSprite(Graphics g, Image img, int x, int y, int anchor) {
    }

    // minimal until the story menus (#6)
    void drawPanelAt(Graphics g, int id) {
    }

    // minimal until the story menus (#6)
    void drawLayers(Graphics g) {
    }

    // minimal until the story menus (#6)
    boolean updateTransition(boolean menu) {
        return true;
    }

    // minimal until the story menus (#6)
    void clearTransition() {
    }

    // -----------------------------------------------------------------
    // Images
    // -----------------------------------------------------------------

    /** Images by id, loaded on first use from GameData.spriteTable + id + ".png". */
    private static Hashtable images = new Hashtable();
    static Image[] talkImages;
    static Image iconA;
    static Image iconB;
    Image pageImage;
    static Image bottomLeftImage;
    static Image bottomRightImage;
    static Image cursorImage;
    static Image menuBackground;
    static Image confirmButton;
    static Image coinImage;
    static Image leftArrow;
    static Image rightArrow;
    static Image betUp;
    static Image betDown;
    static Image slotFrame;
    static Image arrowLeft;
    static Image arrowRight;
    static Image cardBack;
    static Image cardFront;
    static Image cardBottom;
    static Image cardFace;
    static Image diceSheet;
    static Image trackImage;

    /** Loads a jar image; a path without '/' is taken from the jar root. Null if missing. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path.charAt(0) == '/' ? path : "/" + path);
        } catch (Exception e) {
            return null;
        }
    }

    static Image getImage(int id) {
        Image img = (Image) images.get(new Integer(id));
        if (img == null) {
            img = loadImage(GameData.spriteTable + id + ".png");
            if (img != null) {
                images.put(new Integer(id), img);
            }
        }
        return img;
    }

    static void addEntry(int id) {
        getImage(id);
    }

    static Image loadIcon(int id) {
        return getImage(id);
    }

    // minimal until the story menus (#6)
    void resetSkill(int id) {
    }

    // minimal until the story menus (#6)
    Animation loadAnimation(int id) {
        return null;
    }

    // minimal until the story menus (#6)
    int getAnimFrame(Animation a, int action, int step) {
        return 0;
    }

    // minimal until the story menus (#6)
    void drawAnimation(int id, Graphics g, int x, int y, int frame, boolean flipH, boolean flipV) {
    }

    // -----------------------------------------------------------------
    // Sound
    // -----------------------------------------------------------------

    static int soundOn;
    static int musicTrack;
    static int altMusicTrack;
    static int cgMusicTrack;
    static Player musicPlayer;
    static int playerSlot;
    Object pendingMusic;
    static Object cachedSound;

    /** Plays music track (GameData.soundTable + track + ".mid"), loops -1 = forever; silent while sound is off. */
    void playMusic(int track, int loops) {
        if (soundOn == 0) {
            return;
        }
        if (musicPlayer != null) {
            stopSound(playerSlot);
        }
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(GameData.soundTable + track + ".mid"), "audio/midi");
            playerSlot = track;
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Throwable e) {
            musicPlayer = null;
        }
    }

    static void stopSound(int slot) {
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception e) {
        }
        musicPlayer = null;
    }

    /** Stops the music when sound has been turned off. */
    void applySound() {
        if (soundOn == 0 && musicPlayer != null) {
            stopSound(playerSlot);
        }
    }

    // minimal until the story world (#5)
    void setBackgroundMusic(int track) {
    }

    // -----------------------------------------------------------------
    // Script interpreter and named values (story world, #5)
    // -----------------------------------------------------------------

    static int sceneState = 5;
    private Hashtable values = new Hashtable();
    Object levelData;
    boolean redraw;
    int sceneBg;
    boolean loaded;

    void putValue(String name, String value) {
        values.put(name, value);
    }

    int getVar(String name) {
        String v = (String) values.get(name);
        return v == null ? 0 : Integer.parseInt(v);
    }

    void setSlot(String name, int value) {
        putValue(name, String.valueOf(value));
    }

    String readScript(String name) {
        return readText(name.charAt(0) == '/' ? name : "/" + name);
    }

    // minimal until the story world (#5)
    void runScript(String text) {
    }

    // minimal until the story world (#5)
    void prepareScene() {
    }

    // minimal until the story world (#5)
    void updateScene() {
        sceneState = 5;
    }

    // minimal until the story world (#5)
    void clearScene() {
    }

    // -----------------------------------------------------------------
    // Map and actors (state 3, #5)
    // -----------------------------------------------------------------

    static Actor player;
    static Actor actor;
    Actor menu;
    int menuIndex;
    static Pointer pointer = new Pointer();
    static int cameraX;
    static int cameraY;
    int maxVisible;
    int frameCount;
    int bobOffset;
    int effectCount;
    ObjectList effects = new ObjectList();
    int overlayCount;
    ObjectList overlays = new ObjectList();
    boolean flickering;
    int flickTimer;
    Object tooltip;
    int tooltipTimer;
    boolean showTooltip;

    /** Draws the actor's first image at (x, y), bottom centre, and over it row indexes[0] of its second image. */
    void drawActor(Graphics g, Actor a, int x, int y, boolean fixed, boolean mirror, boolean flip) {
        Image body = getImage(a.keys[0]);
        g.drawRegion(body, 0, 0, body.getWidth(), body.getHeight(), mirror ? 2 : 0, x, y, 33);
        Image rows = getImage(a.keys[1]);
        int h = body.getHeight();
        if ((a.indexes[0] + 1) * h <= rows.getHeight()) {
            g.drawRegion(rows, 0, a.indexes[0] * h, rows.getWidth(), h, mirror ? 2 : 0, x, y, 33);
        }
    }

    /** Selects the row drawActor shows. */
    void drawMenuItems(Actor a, int from, int to, boolean loop) {
        a.indexes[0] = from;
    }

    // minimal until the story world (#5)
    void applyActor(Actor a, short action) {
    }

    // minimal until the story world (#5)
    void beginFrame() {
    }

    // minimal until the story world (#5)
    void resetLayers() {
    }

    // minimal until the story world (#5)
    void updateActors() {
    }

    // minimal until the story world (#5)
    void sortActors() {
    }

    // minimal until the story world (#5)
    void endFrame() {
    }

    // minimal until the story world (#5)
    void addActor(Actor a) {
    }

    // minimal until the story world (#5)
    int actorCount() {
        return 0;
    }

    // minimal until the story world (#5)
    Actor getActor(int i) {
        return null;
    }

    // minimal until the story world (#5)
    Actor getItem(int id) {
        return null;
    }

    // minimal until the story world (#5)
    boolean isActive(int kind) {
        return false;
    }

    // minimal until the story world (#5)
    void drawActors(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawEffect(Graphics g, int kind, int x, int y) {
    }

    // minimal until the story world (#5)
    void drawOverlay(Graphics g, int kind, int x, int y) {
    }

    // minimal until the story world (#5)
    void sortOrder(int[] order, int[] keys) {
    }

    // minimal until the story world (#5)
    boolean isBlink() {
        return false;
    }

    // minimal until the story world (#5)
    void clampPointer(int x, int y) {
    }

    // minimal until the story world (#5)
    static void clearBoard() {
    }

    // minimal until the story world (#5)
    void drawStatusBar(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawTopBar(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawCornerHint(Graphics g, int x, int y) {
    }

    // minimal until the story world (#5)
    void drawSideMenu(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawTooltip(Graphics g, int x, int y) {
    }

    // -----------------------------------------------------------------
    // Save snapshot and continue (#5)
    // -----------------------------------------------------------------

    static int[] skillLevels = new int[8];
    static int[] skillCounts = new int[8];
    static int[] slotItems = new int[16];
    static int[] itemCounts = new int[16];
    static int[] handCounts = new int[4];
    static int[] scores = new int[4];
    static int[] handLimits = new int[3];
    static boolean reversed;
    String taskText;
    int itemPage;
    int itemCount;
    int saveCount;
    static boolean saveRequested;
    int savedCoins;
    int[] savedSkillLevels = new int[8];
    int[] savedSkillCounts = new int[8];
    int savedRound;
    int savedBoard;
    int savedTask;
    int[] savedSlots = new int[16];
    boolean savedHardMode;
    boolean savedReversed;
    int[] savedHandCounts = new int[4];
    int[] savedScores = new int[4];
    int[] savedHandLimits = new int[3];
    String savedTaskText;
    int savedItemPage;
    int savedItemCount;
    int[] savedItemCounts = new int[16];

    // minimal until the story world (#5)
    void pushState() {
    }

    // minimal until the story world (#5)
    void saveState() {
    }

    boolean isLoaded() {
        return loaded;
    }

    // -----------------------------------------------------------------
    // Menus, items, skills, card shop (#6)
    // -----------------------------------------------------------------

    int subCursor;
    int subIndex;
    static int menuCursor;
    static int messageTimer;
    int scrollOffset;
    static int detailIndex;
    int panelIndex;
    int panelStep;
    static int haibaoIndex;
    String[] priceLabels;
    int[] prices;
    int shopIndex;
    int itemOffset;
    static int scrollPage;
    static int cursorIndex;
    static int cursorCol;
    static int cursorColMax;
    static int gridW;
    static int gridH;
    String[] itemNames;
    static String[] itemDescriptions;
    String[] abilityNames;
    int scrollPxY;
    static int scrollRow;
    static int rowOffset;
    static int colCursor;

    // minimal until the story menus (#6)
    void resetSelection() {
    }

    // minimal until the story menus (#6)
    void prepareGame() {
    }

    // minimal until the story menus (#6)
    void resetBoard() {
    }

    // minimal until the story menus (#6)
    void addItem(int id, int count) {
    }

    // minimal until the story menus (#6)
    void learnSkill(byte id, int count) {
    }

    // minimal until the story menus (#6)
    void drawItem(int id, Graphics g, int x, int y) {
    }

    // minimal until the story menus (#6)
    void drawMainMenu(Graphics g) {
    }

    // minimal until the story menus (#6)
    void drawGameMenu(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawScroll(Graphics g) {
    }

    // minimal until the story world (#5)
    void drawDetail(Graphics g) {
    }

    // -----------------------------------------------------------------
    // Mini-games: chooser 42, dice 43, snail race 44 (#6)
    // -----------------------------------------------------------------

    static String[] choiceLabels;
    static int menuRow;
    static int stage;
    static int betIndex;
    static boolean vsMode;
    static int betGold;
    static int betSilver;
    static boolean betWarning;
    static int warnTimer;
    static int resultTimer;
    static int roundTimer;
    static int offsetA;
    static int offsetB;
    static int rowB;
    static boolean leftTurn;
    static int winGold;
    static int winSilver;
    boolean swingLeft;
    boolean swingRight;
    boolean rolledX;
    boolean rolledY;
    boolean rolledZ;
    int diceX0;
    int diceY0;
    int diceZ0;
    int diceX1;
    int diceY1;
    int diceZ1;
    boolean resultBig;
    boolean resultSmall;
    boolean playerWon;
    boolean duelWon;
    int raceState;
    boolean calculating;
    boolean readyA;
    boolean readyB;
    boolean readyC;
    boolean readyD;
    boolean raceRunning;
    boolean raceWon;
    int calcTick;
    int raceChoice;
    int raceTick;
    int raceWinner;
    int oddsA;
    int oddsB;
    int oddsC;
    int oddsD;
    int raceAnimId;
    int raceFrame;
    int raceCount;
    int raceAnimFrame;
    int raceCount2;
    int raceTick2;
    int reelLevel;
    int reelAnimA;
    int reelAnimB;
    int reelAnimC;
    int reelAnimD;
    int tickA;
    int tickB;
    int tickC;
    int tickD;
    int stepDelayA;
    int stepDelayB;
    int stepDelayC;
    int stepDelayD;
    int stepIndexA;
    int stepIndexB;
    int stepIndexC;
    int stepIndexD;
    int frameA;
    int frameB;
    int frameC;
    int frameD;
    int reelX0;
    int reelX1;
    int reelX2;
    int reelX3;
    int[] oddsLabels;
    int[] stepTable;

    // minimal until the story menus (#6)
    void drawIcon(Graphics g, int x, int y, int anchor) {
    }

    // minimal until the story menus (#6)
    void drawIconAlt(Graphics g, int x, int y, int anchor) {
    }

    // -----------------------------------------------------------------
    // SMS purchases and unlocks (states 97-121)
    // -----------------------------------------------------------------

    static String baseKey;
    static String baseTag;
    static String variantA;
    static String variantB;
    static String variantC;
    static String variantD;
    static String variantE;
    static String serverKeyField;
    static String accountKeyField;
    static String platformUrl;
    static int pendingCount;
    static int adResult;
    static boolean adShown;
    static boolean endingSeen;
    static boolean taskRunning;
    static boolean resultReady;
    static boolean introEnabled;
    static boolean introPending;
    static boolean confirmExit;
    static boolean cheatMode;
    static int multiplier;
    static int tableSize;
    static int shopCursor;
    static int skillCursor;
    static int cheatCursor;
    static String[] skillDescriptions;
    String[] skillNames;
    boolean confirmReady;
    Image[] promptImages;

    /** One billed message through the carrier; true when paid. */
    boolean sendRecord(String number, String text) {
        return SmsBilling.send(number, text);
    }

    // minimal until the story menus (#6)
    void applyPending() {
    }

    // minimal until the story world (#5)
    void resetDialog() {
    }

    // minimal until the story menus (#6)
    void drawPromptPanel(Graphics g, Image[] panel, int w, int h, String[] text) {
    }

    // minimal until the story menus (#6)
    void updateScroll(int k, int h) {
    }

    // minimal until the story menus (#6)
    void setSlotCount(int count) {
    }

    // -----------------------------------------------------------------
    // CG, intro and ending (#5)
    // -----------------------------------------------------------------

    String[] introLines;
    static String endingStory;
    static boolean introActive;

    // -----------------------------------------------------------------
    // Mahjong bridge (handleCommand 32, GameThread)
    // -----------------------------------------------------------------

    static int stageIndex;
    static int stageTier;
    static int timeLimit;
    static int unitValue;
    static int difficulty;
    static int params;
    static int maxCards;
    static boolean hardMode;
    static boolean active;
    static int menuMode;
    static int menuItem;

    // minimal until the story world (#5)
    static void setMenuItem(int item, int value) {
    }
}
