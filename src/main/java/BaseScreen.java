import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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

    /**
     * One repaint per pass, aimed at a 60 ms period.
     */
    public void run() {
        running = true;
        while (running) {
            long start = System.currentTimeMillis();
            drawNow();
            // serviceRepaints blocks until the requested paint has run, so the time measured below
            // includes the drawing.
            serviceRepaints();
            // Sleeps only what is left of the 60 ms: a 25 ms frame waits 35 ms, and a frame slower
            // than 60 ms is followed at once by the next.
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
    void goTo(int next) {
        state = next;
        // Clearing the key here keeps the key that caused the change from acting again in the new
        // state.
        actionCode = 0;
    }

    /** State change through the loader: screen 21, then handleCommand(next) on the worker, then next. */
    void changeScreen(int next, boolean flag) {
        loading = true;
        pendingScreen = next;
        loader = new PageLoader(this, next, next, flag);
    }

    /**
     * Asks for a frame; it does not wait, as it is also called from inside paint. The host's
     * request can fail in a race of its own; a later frame is asked for anyway, so the caller goes on.
     */
    void drawNow() {
        try {
            repaint();
        } catch (RuntimeException e) {
        }
    }

    void drawLoading(Graphics g) {
        // The bar fills over 120 frames, about 7 s at the 60 ms period, then stays full.
        if (loadTimer < 120) {
            loadTimer++;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        // Anchor 17 is HCENTER | TOP, so the text is centred on x = 120.
        g.drawString("载入中...", 120, 150, 17);
        g.drawRect(40, 180, 160, 6);
        // Bar width is 160 * loadTimer / 120 pixels; at loadTimer 60 it is 80.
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
        // The frame loop stops after the pass in progress, and the music player is closed at once.
        running = false;
        if (musicPlayer != null) {
            stopSound(currentTrack);
        }
    }

    /** Drops the images and caches of the screen being left. */
    static void resetState() {
        // Only the image cache is dropped; the next getImage call reloads the image from the jar.
        images.clear();
    }

    void initState() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        // The width of a CJK glyph serves as the width of one character cell.
        glyphWidth = font.charWidth('中');
        loadTables();
    }

    // The title's init (handleCommand 2) sets up all it needs
    void initialize() {
    }

    /** Command 6, after GAME_END (state 19): the title again. */
    void rebuild() {
        handleCommand(2);
        // handleCommand(2) sets up the title first; only then does the state switch to it.
        goTo(2);
    }

    /** Start-up: the map's HUD corners, the cut-scene's panel and lines, the ending's story. */
    void loadLevel() {
        bottomLeftImage = bottomRightImage = getImage(143);
        panelImages = new Image[] {getImage(144), getImage(145), getImage(146)};
        introLines = new String[19];
        // textTable must already be loaded with at least 20 entries: entries 0-18 become the
        // cut-scene lines and entry 19 the ending, where '^' marks a line break.
        System.arraycopy(textTable, 0, introLines, 0, 19);
        endingStory = textTable[19].replace('^', '\n');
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
        return k == 1 || k == KEY_NUM2;
    }

    static boolean isDown(int k) {
        return k == 2 || k == KEY_NUM8;
    }

    static boolean isLeft(int k) {
        return k == 3 || k == KEY_NUM4;
    }

    static boolean isRight(int k) {
        return k == 4 || k == KEY_NUM6;
    }

    /** Select: fire, the left soft key or the 5 key. */
    static boolean isConfirm(int k) {
        return k == 5 || k == 6 || k == KEY_NUM5;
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

    // No touch screen, so no touch on the soft-key labels
    boolean hasPendingAction() {
        return false;
    }

    // No touch screen
    boolean hasPendingCancel() {
        return false;
    }

    /** Any key turns the open dialog's page; after the last page it closes. */
    void turnDialogPage(int k) {
        String[] text = (String[]) activeDialog;
        // k 0 means no key this frame, so the page stays.
        if (text == null || k == 0) {
            return;
        }
        dialogPage++;
        // Closes once the next page would start past the last line: with 7 lines, pages 0-2 are
        // shown and the third turn closes it (3 * 3 = 9 >= 7).
        if (dialogPage * 3 >= text.length) {
            activeDialog = null;
            dialogShown = false;
        }
    }

    // The map keys need no rewriting
    void handleKeyDown(int k) {
    }

    /** On the map: the direction keys walk, fire talks to a character near by. */
    void handleMapKey(int k) {
        // Keys act on the map only while no script is running (sceneState 5).
        if (state != 3 || sceneState != 5) {
            return;
        }
        if (k == 5 || k == KEY_NUM5) {
            // Index 0 is the player, so the search starts at 1; it stops at the first character
            // within 30 x 30 whose talk trigger fires.
            for (int i = 1; i < actorCount(); i++) {
                if (player.isNear(getActor(i), 30, 30) && fire(4, getActor(i).index)) {
                    return;
                }
            }
        } else if (isUp(k) || isDown(k) || isLeft(k) || isRight(k)) {
            // Each press sets both axes, so a vertical key stops horizontal movement and a
            // horizontal key stops vertical movement.
            walkX = isLeft(k) ? -1 : isRight(k) ? 1 : 0;
            walkY = isUp(k) ? -1 : isDown(k) ? 1 : 0;
            // Facing changes only on a horizontal key: mode 1 going left, 0 going right.
            if (walkX != 0) {
                player.setMode(walkX < 0 ? 1 : 0);
            }
            // The walk goes on in updateActors every frame while the action stays 1.
            applyActor(player, (short) 1);
        }
    }

    // No card selection on the map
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
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A separator always ends the line, even an empty one, so "a^^b" gives "a", "", "b".
            if (c == sep) {
                out.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            lineWidth += f.charWidth(c);
            // A character wider than width still gets a line of its own, since a line is broken
            // only once it holds something.
            if (lineWidth > width && line.length() > 0) {
                out.addElement(line.toString());
                line.setLength(0);
                // The character that overflowed starts the new line, so the new line's width is
                // that character's width.
                lineWidth = f.charWidth(c);
            }
            line.append(c);
        }
        // The last line is always added, so empty text gives one empty line and a trailing
        // separator gives an empty last line.
        out.addElement(line.toString());
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /** Splits text at sep. */
    static String[] split(String text, char sep) {
        Vector out = new Vector();
        int from = 0;
        // Each separator yields one part: "a||b" gives "a", "", "b", and text without sep comes
        // back whole.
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
        // The outline is drawn first at the four one-pixel offsets; the main colour goes last so
        // it stays on top.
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
        // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, so the labels sit in the bottom
        // corners.
        g.drawString("确定", 0, 320, 36);
        g.drawString("返回", 240, 320, 40);
    }

    /** Image mirrored left to right. */
    static void drawMirrored(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /** Image turned half round. */
    static void drawTurned(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
    }

    /** Image mirrored top to bottom. */
    static void drawFlipped(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    }

    /** Reads the text table: one entry a line, after skip header lines; '^' breaks inside an entry. */
    static String[] loadTextTable(String path, int skip) {
        String[] all = split(readText(path), '\n');
        // The file must have more than skip + 26 lines, because entry 26 is read below.
        String[] table = new String[all.length - skip];
        System.arraycopy(all, skip, table, 0, table.length);
        stringIds = new int[table.length];
        for (int i = 0; i < table.length; i++) {
            // Ids map one to one onto the entries.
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
                // Carriage returns are dropped, so CRLF files split cleanly on '\n' alone.
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            r.close();
            return sb.toString();
        } catch (Exception e) {
            // Any failure, a missing resource included, gives null.
            return null;
        }
    }

    /** Text wrapped at width and sep, a line apart. */
    void drawWrapped(String text, int x, int y, int anchor, Graphics g, int color, int width, char sep) {
        String[] rows = wrapText(text, width, font, sep);
        g.setColor(color);
        for (int i = 0; i < rows.length; i++) {
            // Rows are lineHeight + 2 apart.
            g.drawString(rows[i], x, y + i * (lineHeight + 2), anchor);
        }
    }

    /** Lines centred in w x h. */
    void drawLines(Graphics g, String[] text, int w, int h) {
        for (int i = 0; i < text.length; i++) {
            // The block is centred vertically: 3 lines of 16 px in h 320 start at (320 - 48) / 2 =
            // 136.
            g.drawString(text[i], w / 2, (h - text.length * lineHeight) / 2 + i * lineHeight, 17);
        }
    }

    /** Caption frame: a banner 40 + 10n wide, 30 high. */
    void drawFrame(Graphics g, int x, int y, int n) {
        drawBanner(g, x, y, 40 + n * 10, 30);
    }

    void drawCursorBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(16762624);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /** Digits cut from a strip of ten w x h glyphs, gap apart. */
    void drawNumber(Image digits, String text, int x, int y, int anchor, Graphics g, int w, int h, int gap, int mode) {
        // Total width is n glyphs plus the gaps between them; "42" with w 10 and gap 2 is 22.
        int width = text.length() * (w + gap) - gap;
        // The anchor bits move x to the left edge, where drawing starts: RIGHT shifts it by the
        // full width, HCENTER by half.
        x -= (anchor & Graphics.RIGHT) != 0 ? width : (anchor & Graphics.HCENTER) != 0 ? width / 2 : 0;
        y -= (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        // The caller's clip is kept here and put back after each digit.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        for (int i = 0; i < text.length(); i++, x += w + gap) {
            g.clipRect(x, y, w, h);
            // text must hold only digits: the strip is shifted left by digit * w, so for '4' the
            // part of the strip from 40 px on lands in the clip.
            g.drawImage(digits, x - (text.charAt(i) - '0') * w, y, 0);
            g.setClip(cx, cy, cw, ch);
        }
    }

    /** The money in gold and silver. */
    void drawGold(Graphics g, int money, int x, int y) {
        g.setColor(16762624);
        g.drawString("金钱：" + moneyText(money), x, y + 2, 20);
    }

    /** 1 gold is 1000 silver. */
    static String moneyText(int money) {
        // An integer split of the amount: 2500 shows as 2 gold and 500 silver.
        return money / 1000 + "金" + money % 1000 + "银";
    }

    /** A cursor picture, bobbing sideways. */
    void drawBobbing(Graphics g, Image img, int x, int y, int anchor) {
        // The offset is 0 or 2 px and switches every 200 ms of wall time, whatever the frame rate.
        g.drawImage(img, x + (int) (System.currentTimeMillis() / 200 % 2) * 2, y, anchor);
    }

    // State 40, its only caller, has no way in
    void drawPanelAt(Graphics g, int id) {
    }

    int menuTicks;
    int pageTicks;

    /** The in-game menu (10): its entries slide in on the left; under 23-25 the page's panel opens on the right. */
    void drawInGameMenu(Graphics g) {
        String[] entries = {"小游戏", "物品", "技能", "任务提示", "系统"};
        drawBackdrop(g, 0, 0, 240, 320);
        // The panel slides in 18 px steps over five ticks, from x = -90 (hidden, since it is 90
        // wide) to 0.
        int x = menuTicks * 18 - 90;
        drawBanner(g, x, 60, 90, 200);
        for (int i = 0; i < entries.length; i++) {
            g.drawImage(getImage(44 + i), x + 5, 70 + i * 38, 0);
            drawText(g, entries[i], x + 32, 74 + i * 38, 20, 0, i == subCursor ? 16619776 : 16777215);
        }
        if (state != 10) {
            // The page panel grows 40 px a tick and reaches 200 px at pageTicks 5.
            drawBanner(g, 92, 60, 146, 200 * pageTicks / 5);
        }
        drawHud(g);
    }

    /** Steps the menu's opening (menu) or its page's; true once open. */
    boolean updateTransition(boolean menu) {
        if (menu) {
            // Opening the menu resets the page, so the page opens afresh afterwards.
            pageTicks = 0;
            // Ticks stop at 5, so later calls keep returning true.
            menuTicks = Math.min(5, menuTicks + 1);
            return menuTicks == 5;
        }
        pageTicks = Math.min(5, pageTicks + 1);
        return pageTicks == 5;
    }

    void clearTransition() {
        menuTicks = 0;
        pageTicks = 0;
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
    static Image goldImage;
    static Image silverImage;
    static Image slotFrame;
    static Image arrowLeft;
    static Image arrowRight;
    static Image plateImage;
    static Image cupImage;
    static Image plateBottomImage;
    static Image diceImage;
    static Image bigSmallImage;
    static Image trackImage;

    /** Loads a jar image; a path without '/' is taken from the jar root. Null if missing. */
    static Image loadImage(String path) {
        try {
            // Image.createImage needs an absolute path inside the jar.
            return Image.createImage(path.charAt(0) == '/' ? path : "/" + path);
        } catch (Exception e) {
            return null;
        }
    }

    static Image getImage(int id) {
        Image img = (Image) images.get(new Integer(id));
        if (img == null) {
            // Hashtable keys must be objects, so each id is wrapped in an Integer.
            img = loadImage(GameData.spriteTable + id + ".png");
            // Only loaded images are cached; a missing id is retried on every call and returns
            // null.
            if (img != null) {
                images.put(new Integer(id), img);
            }
        }
        return img;
    }

    static void preloadImage(int id) {
        getImage(id);
    }

    // State 22, its only caller, has no way in
    void resetSkill(int id) {
    }

    private Hashtable animations = new Hashtable();

    /** Animation id: its steps per action, from the menu table "anim.<id>". */
    Animation loadAnimation(int id) {
        // There is one Animation per id, built on first use and then kept.
        Animation a = (Animation) animations.get(new Integer(id));
        if (a == null) {
            a = new Animation();
            // A missing "anim.<id>" entry makes numbers throw.
            a.frameCounts = numbers("anim." + id);
            animations.put(new Integer(id), a);
        }
        return a;
    }

    /** Frame of a step of an action: the actions' frames follow each other. */
    int getAnimFrame(Animation a, int action, int step) {
        // Frames of earlier actions come first: with counts {4, 6, 3}, step 1 of action 2 is frame
        // 4 + 6 + 1 = 11.
        for (int i = 0; i < action; i++) {
            step += a.frameCounts[i];
        }
        return step;
    }

    /** Frame of image id, a strip of square frames; bottom centre at (x, y). */
    void drawAnimation(int id, Graphics g, int x, int y, int frame, boolean flipH, boolean flipV) {
        Image strip = getImage(id);
        // Frames are square, with the strip's height as their side; frame n starts at n * size.
        int size = strip.getHeight();
        // Anchor 33 is HCENTER | BOTTOM.
        g.drawRegion(strip, frame * size, 0, size, size, (flipH ? Sprite.TRANS_MIRROR : 0) | (flipV ? Sprite.TRANS_MIRROR_ROT180 : 0), x, y, 33);
    }

    // -----------------------------------------------------------------
    // Sound
    // -----------------------------------------------------------------

    static int soundOn;
    static int musicTrack;
    static int altMusicTrack;
    static int cgMusicTrack;
    static Player musicPlayer;
    static int currentTrack;
    Object pendingMusic;
    static Object cachedSound;

    /** Plays music track (GameData.soundTable + track + ".mid"), loops -1 = forever; silent while sound is off. */
    void playMusic(int track, int loops) {
        // With sound off nothing starts, and any music already playing is left as it is.
        if (soundOn == 0) {
            return;
        }
        // Only one player exists at a time: the old one is stopped and closed first.
        if (musicPlayer != null) {
            stopSound(currentTrack);
        }
        try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(GameData.soundTable + track + ".mid"), "audio/midi");
            currentTrack = track;
            // setLoopCount must come before start, because a started player rejects it.
            musicPlayer.setLoopCount(loops);
            musicPlayer.start();
        } catch (Throwable e) {
            // Any failure, whether a missing file or no MIDI support, leaves no player, and the
            // game runs silent.
            musicPlayer = null;
        }
    }

    static void stopSound(int slot) {
        try {
            // Errors on stop or close are ignored; the reference is cleared in every case.
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception e) {
        }
        musicPlayer = null;
    }

    /** Stops the music when sound has been turned off. */
    void applySound() {
        // Turning sound on does not start music here.
        if (soundOn == 0 && musicPlayer != null) {
            stopSound(currentTrack);
        }
    }

    // One music track ships, so no second track to set
    void setBackgroundMusic(int track) {
    }

    // -----------------------------------------------------------------
    // Script interpreter and named values (story world)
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
        // A missing name reads as 0; a stored value that is not a number throws.
        return v == null ? 0 : Integer.parseInt(v);
    }

    void setVar(String name, int value) {
        putValue(name, String.valueOf(value));
    }

    String readScript(String name) {
        // Script names work with or without the leading '/'.
        return readText(name.charAt(0) == '/' ? name : "/" + name);
    }

    /*
     * Script format (s/*.s): one command a line, words split on blanks, '#' starts a comment;
     * a word that is a registered name stands for its value.
     *   map ID W H NAME | player X Y | actor ID X Y [DIR] | set NAME VALUE | gold N
     *   say ID TEXT ('^' breaks) | task TEXT | state N | load PAGE
     *   on KIND ARGS [if NAME == V] ... end   (精灵触发 ID: talk; 坐标触发 X Y: step on)
     * The top level runs when the page loads; a trigger's body runs one command a frame.
     */
    private Vector triggers = new Vector();
    private Vector script = new Vector();
    private int scriptPos;
    private Vector actors = new Vector();
    int mapWidth = 240;
    int mapHeight = 320;
    String placeName = "";
    String speaker;
    int dialogPage;
    int walkX;
    int walkY;

    /** Parses a page: its top level becomes the script to run, its triggers are registered. */
    void runScript(String text) {
        // The previous page's characters and triggers are dropped first; the player object itself
        // is kept.
        clearScene();
        script = new Vector();
        scriptPos = 0;
        Vector body = script;
        String[] rows = split(text, '\n');
        for (int i = 0; i < rows.length; i++) {
            String[] words = words(rows[i]);
            // A line is a comment only when its first word starts with '#'.
            if (words.length == 0 || words[0].charAt(0) == '#') {
                continue;
            }
            if (words[0].equals("on")) {
                // An "on" line opens a trigger whose first element is its own head; its body
                // follows until "end".
                body = new Vector();
                body.addElement(words);
                triggers.addElement(body);
            } else if (words[0].equals("end")) {
                // After "end", commands go back to the top-level script.
                body = script;
            } else {
                body.addElement(words);
            }
        }
    }

    private static String[] words(String row) {
        Vector out = new Vector();
        String[] parts = split(row.trim(), ' ');
        for (int i = 0; i < parts.length; i++) {
            // Runs of blanks leave empty parts, which are dropped.
            if (parts[i].length() > 0) {
                out.addElement(parts[i]);
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private String value(String word) {
        String v = (String) values.get(word);
        // A word that is not a registered name stands for itself.
        return v == null ? word : v;
    }

    private int number(String word) {
        // Throws NumberFormatException when neither the name's value nor the word itself is a
        // number.
        return Integer.parseInt(value(word));
    }

    void prepareScene() {
        sceneState = 3;
    }

    /** Runs the next command; waits while a dialog is open; 5 once the last has run. */
    void updateScene() {
        // A command runs only once the open dialog is closed, so a "say" holds the script until
        // all its pages are read.
        if (activeDialog != null) {
            return;
        }
        if (scriptPos >= script.size()) {
            sceneState = 5;
            return;
        }
        String[] words = (String[]) script.elementAt(scriptPos++);
        String cmd = words[0];
        StringBuffer rest = new StringBuffer();
        // Free text starts at word 1 for task and at word 2 for other commands: "say 3 hello
        // there" gives "hello there", with runs of blanks reduced to one.
        for (int i = cmd.equals("task") ? 1 : 2; i < words.length; i++) {
            rest.append(rest.length() > 0 ? " " : "").append(words[i]);
        }
        if (cmd.equals("set")) {
            putValue(words[1], value(words[2]));
        } else if (cmd.equals("map")) {
            putValue("地图ID", words[1]);
            mapWidth = number(words[2]);
            mapHeight = number(words[3]);
            placeName = words[4];
        } else if (cmd.equals("player")) {
            // The player is made once and kept across pages, money included; its images come from
            // actor, which must already be set.
            if (player == null) {
                player = new Actor();
                player.imageIds = actor.imageIds;
                player.visible = true;
            }
            player.centerX = number(words[1]);
            player.centerY = player.centerZ = number(words[2]);
            applyActor(player, (short) 0);
            // The player always goes to index 0, which the talk and hint loops skip.
            actors.insertElementAt(player, 0);
        } else if (cmd.equals("actor")) {
            Actor a = new Actor();
            a.index = number(words[1]);
            a.title = words[1];
            a.imageIds = new int[] {142, 142};
            a.kind = 1;
            a.visible = true;
            a.centerX = number(words[2]);
            a.centerY = a.centerZ = number(words[3]);
            // An optional fourth word sets the facing; it is 0 when absent.
            a.setMode(words.length > 4 ? number(words[4]) : 0);
            addActor(a);
        } else if (cmd.equals("say")) {
            speaker = words[1];
            dialogPage = 0;
            activeDialog = wrapText(rest.toString(), 220, font, '^');
            dialogShown = true;
        } else if (cmd.equals("task")) {
            taskText = rest.toString();
            taskRunning = true;
        } else if (cmd.equals("state")) {
            // State 32 goes through the loader; any other number is a plain change with no init.
            if (number(words[1]) == 32) {
                changeScreen(32, false);
            } else {
                goTo(number(words[1]));
            }
        } else if (cmd.equals("load")) {
            loader = new PageLoader(this, words[1], 3, false);
        } else if (cmd.equals("gold")) {
            reward = number(words[1]);
            // The player must already exist when a gold command runs.
            player.money += reward;
        } else if (cmd.equals("item")) {
            giveItem(number(words[1]), number(words[2]));
        }
        // This is checked again after the command, so the scene reads as done in the same frame as
        // its last command, and step-on triggers can fire that frame.
        if (scriptPos >= script.size()) {
            sceneState = 5;
        }
    }

    /** Starts the first trigger of this kind whose arguments and condition hold. */
    private boolean fire(int kind, int id) {
        for (int i = 0; i < triggers.size(); i++) {
            Vector trigger = (Vector) triggers.elementAt(i);
            String[] head = (String[]) trigger.elementAt(0);
            // Finding the condition: in "on 4 7 if met == 1" (6 words) "if" is word 2, so cond =
            // 2, the name is word 3 and the value is word 5; without "if", cond is the length and
            // no condition applies.
            int cond = head.length > 3 && head[head.length - 4].equals("if") ? head.length - 4 : head.length;
            // The kind is looked up as a value too, so a registered name can stand for its number.
            // Talk triggers (4) match the character's index; step-on triggers (1) match when the
            // player contains the point.
            if (number(head[1]) != kind
                    || kind == 4 && number(head[2]) != id
                    || kind == 1 && !player.containsPoint(number(head[2]), number(head[3]))
                    || cond < head.length && getVar(head[cond + 1]) != number(head[cond + 3])) {
                continue;
            }
            // The trigger's list becomes the script; position 1 skips its head.
            script = trigger;
            scriptPos = 1;
            // While the body runs (sceneState 3), keys and further triggers wait.
            sceneState = 3;
            // Only the first matching trigger runs.
            return true;
        }
        return false;
    }

    /** Drops the page's characters and triggers; the player stays. */
    void clearScene() {
        // This also takes the player out of the list; a "player" command puts it back at index 0.
        actors.removeAllElements();
        triggers.removeAllElements();
        activeDialog = null;
        dialogShown = false;
    }

    // -----------------------------------------------------------------
    // Map and actors (state 3)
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
    boolean dialogShown;

    /** Draws the actor's first image at (x, y), bottom centre, and over it row indexes[0] of its second image. */
    void drawActor(Graphics g, Actor a, int x, int y, boolean fixed, boolean mirror, boolean flip) {
        Image body = getImage(a.imageIds[0]);
        g.drawRegion(body, 0, 0, body.getWidth(), body.getHeight(), mirror ? Sprite.TRANS_MIRROR : 0, x, y, 33);
        Image rows = getImage(a.imageIds[1]);
        int h = body.getHeight();
        // The row is drawn only when the second image is tall enough to hold row indexes[0] at the
        // body's height.
        if ((a.indexes[0] + 1) * h <= rows.getHeight()) {
            g.drawRegion(rows, 0, a.indexes[0] * h, rows.getWidth(), h, mirror ? Sprite.TRANS_MIRROR : 0, x, y, 33);
        }
    }

    /** Selects the row drawActor shows. */
    void setActorRow(Actor a, int from, int to, boolean loop) {
        // Only from is used.
        a.indexes[0] = from;
    }

    /** Sets the actor's action: 0 stands, 1 walks. */
    void applyActor(Actor a, short action) {
        a.action = action;
    }

    /** The script of a running trigger goes on, one command a frame. */
    void beginFrame() {
        if (sceneState != 5) {
            updateScene();
        }
    }

    // No display layers
    void resetLayers() {
    }

    /** Walks the player, follows it with the camera, and fires the place it stands on. */
    void updateActors() {
        // The player moves 4 px a frame while the action is 1.
        if (player.action == 1) {
            // x stays within [10, mapWidth - 10] and y within [30, mapHeight].
            player.centerX = Math.max(10, Math.min(mapWidth - 10, player.centerX + walkX * 4));
            player.centerY = player.centerZ = Math.max(30, Math.min(mapHeight, player.centerY + walkY * 4));
        }
        // The camera centres the player on the 240 x 320 screen but stays inside the map: mapWidth
        // 480 and x 400 give min(240, 280) = 240. A map narrower than the screen gives 0, because
        // max is applied last.
        cameraX = Math.max(0, Math.min(mapWidth - 240, player.centerX - 120));
        cameraY = Math.max(0, Math.min(mapHeight - 320, player.centerY - 160));
        pointer.pointerX = player.centerX;
        pointer.pointerY = player.centerY;
        // Step-on triggers are checked every frame in which no script or dialog is running, so a
        // trigger whose point and condition still hold fires again.
        if (sceneState == 5 && activeDialog == null) {
            fire(1, 0);
        }
    }

    // Render sorts the visible actors itself
    void sortActors() {
    }

    // No display layers
    void endFrame() {
    }

    void addActor(Actor a) {
        // An actor already in the list is not added twice.
        if (!actors.contains(a)) {
            actors.addElement(a);
        }
    }

    int actorCount() {
        return actors.size();
    }

    Actor getActor(int i) {
        return (Actor) actors.elementAt(i);
    }

    // No card selection on the map
    Actor getItem(int id) {
        return null;
    }

    // No kind is limited by maxVisible
    boolean isActive(int kind) {
        return false;
    }

    /** The ground: a plain field with a grid that moves with the camera. */
    void drawGround(Graphics g) {
        g.setColor(getVar("地图ID") == 0 ? 5275480 : 7355442);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        // In Java, -cameraX % 40 is 0 or negative, so the first line sits at or left of the edge:
        // cameraX 50 starts it at -10.
        for (int x = -cameraX % 40; x < 240; x += 40) {
            g.drawLine(x, 0, x, 320);
        }
        for (int y = -cameraY % 40; y < 320; y += 40) {
            g.drawLine(0, y, 240, y);
        }
    }

    // No effects
    void drawEffect(Graphics g, int kind, int x, int y) {
    }

    // No overlays
    void drawOverlay(Graphics g, int kind, int x, int y) {
    }

    /** Sorts keys by order, smallest first (the painter's order). */
    void sortOrder(int[] order, int[] keys) {
        for (int i = 1; i < order.length; i++) {
            // A stable insertion sort that moves the keys alongside: order {3, 1, 2} with keys {a,
            // b, c} gives {1, 2, 3} and {b, c, a}.
            for (int j = i; j > 0 && order[j - 1] > order[j]; j--) {
                int o = order[j];
                order[j] = order[j - 1];
                order[j - 1] = o;
                int k = keys[j];
                keys[j] = keys[j - 1];
                keys[j - 1] = k;
            }
        }
    }

    // No blink
    boolean isBlink() {
        return false;
    }

    void clampPointer(int x, int y) {
        // Keeps the pointer on the map, from 0 to mapWidth - 1 and from 0 to mapHeight - 1.
        pointer.pointerX = Math.max(0, Math.min(mapWidth - 1, x));
        pointer.pointerY = Math.max(0, Math.min(mapHeight - 1, y));
    }

    // No board on the title
    static void clearBoard() {
    }

    /** Money, at the foot between the corners. */
    void drawStatusBar(Graphics g) {
        // Anchor 17 puts the text's top at 318 - lineHeight, so its foot is 2 px above the bottom
        // of the screen.
        drawText(g, "金钱 " + moneyText(player.money), 120, 318 - lineHeight, 17, 0, 16768512);
    }

    /** The place and the task, along the top. */
    void drawTopBar(Graphics g) {
        g.setColor(4007191);
        g.fillRect(0, 0, 240, lineHeight + 4);
        g.setColor(16777215);
        // Only the task's part before the first '^' is shown in the bar.
        g.drawString(placeName + (taskText == null ? "" : "  " + split(taskText, '^')[0]), 2, 2, 20);
    }

    /** The left soft key's label, and the talk key's when a character is near. */
    void drawCornerHint(Graphics g, int x, int y) {
        drawText(g, "菜单", x, 318, 36, 0, 16777215);
        // Index 0 is the player, so only characters are checked.
        for (int i = 1; i < actorCount(); i++) {
            if (player.isNear(getActor(i), 30, 30)) {
                drawText(g, "5键交谈", x, y, 36, 0, 16777215);
                break;
            }
        }
    }

    /** The right soft key's label. */
    void drawShopLabel(Graphics g) {
        drawText(g, "商城", 235, 318, 40, 0, 16777215);
    }

    /** The open dialog's page: speaker and three lines. */
    void drawDialogPage(Graphics g, int x, int y) {
        String[] text = (String[]) activeDialog;
        if (text == null) {
            return;
        }
        drawBanner(g, 0, 200, 240, 4 * lineHeight + 12);
        g.setColor(16768512);
        g.drawString(speaker, 6, 204, 20);
        g.setColor(16777215);
        // i % 3 is the row within the page; the speaker's name takes the row above the first line.
        for (int i = dialogPage * 3; i < text.length && i < dialogPage * 3 + 3; i++) {
            g.drawString(text[i], 10, 206 + (i % 3 + 1) * lineHeight, 20);
        }
    }

    // -----------------------------------------------------------------
    // Save snapshot and continue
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

    /** Writes the snapshot (the saved* fields) to record 1 of "rmsRPGCG". */
    void writeSave() {
        try {
            // The field order must match readSave exactly; arrays are written at their fixed
            // lengths, so resizing one makes older saves read wrongly.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(savedCoins);
            writeInts(out, savedSkillLevels);
            writeInts(out, savedSkillCounts);
            out.writeInt(savedRound);
            out.writeInt(savedBoard);
            out.writeInt(savedTask);
            writeInts(out, savedSlots);
            out.writeBoolean(savedHardMode);
            out.writeBoolean(savedReversed);
            writeInts(out, savedHandCounts);
            writeInts(out, savedScores);
            writeInts(out, savedHandLimits);
            // writeUTF cannot take null, so no task is stored as "" and reads back as "", not
            // null.
            out.writeUTF(savedTaskText == null ? "" : savedTaskText);
            out.writeInt(savedItemPage);
            out.writeInt(savedItemCount);
            writeInts(out, savedItemCounts);
            writeRecord("rmsRPGCG", bytes.toByteArray());
            // saveCount is set only when every write succeeded; a failure is dropped silently.
            saveCount = 1;
        } catch (Exception e) {
        }
    }

    /** Record 1 of the named store, made or replaced. */
    private static void writeRecord(String name, byte[] b) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // An empty store gets its first record, which RMS numbers 1; after that, record 1 is
        // replaced.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
        } else {
            rs.setRecord(1, b, 0, b.length);
        }
        rs.closeRecordStore();
    }

    /** Reads a snapshot writeSave wrote; then continue is offered. */
    void readSave(byte[] b) {
        try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
            // A short or damaged record stops partway with EOFException: the fields read so far
            // are already replaced, and saveCount stays as it was.
            savedCoins = in.readInt();
            readInts(in, savedSkillLevels);
            readInts(in, savedSkillCounts);
            savedRound = in.readInt();
            savedBoard = in.readInt();
            savedTask = in.readInt();
            readInts(in, savedSlots);
            savedHardMode = in.readBoolean();
            savedReversed = in.readBoolean();
            readInts(in, savedHandCounts);
            readInts(in, savedScores);
            readInts(in, savedHandLimits);
            savedTaskText = in.readUTF();
            savedItemPage = in.readInt();
            savedItemCount = in.readInt();
            readInts(in, savedItemCounts);
            saveCount = 1;
        } catch (java.io.IOException e) {
        }
    }

    private static void writeInts(java.io.DataOutputStream out, int[] a) throws java.io.IOException {
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static void readInts(java.io.DataInputStream in, int[] a) throws java.io.IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
    }

    /** Before a purchase prompt: its keys are live, and a failure saves the game. */
    void saveState() {
        saveRequested = true;
        confirmReady = true;
    }

    boolean isLoaded() {
        return loaded;
    }

    // -----------------------------------------------------------------
    // Menus, items, skills, card shop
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
    String[] shopNames;
    int[] prices;
    int shopIndex;
    int itemOffset;
    static int scrollPage;
    static int cursorIndex;
    static int cursorCell;
    static int lastCell;
    static int gridW;
    static int gridH;
    String[] itemNames;
    static String[] itemDescriptions;
    String[] abilityNames;
    int scrollPxY;
    static int scrollRow;
    static int cursorRow;
    static int skillIndex;

    private Hashtable tables = new Hashtable();

    /** Reads the menus' tables from /res/menu.txt, a "name=a|b|c" line each. */
    void loadTables() {
        String[] rows = split(readText("/res/menu.txt"), '\n');
        for (int i = 0; i < rows.length; i++) {
            int eq = rows[i].indexOf('=');
            // eq > 0 skips lines without '=' and lines whose name would be empty.
            if (eq > 0) {
                tables.put(rows[i].substring(0, eq), split(rows[i].substring(eq + 1), '|'));
            }
        }
        itemNames = (String[]) tables.get("items");
        itemDescriptions = (String[]) tables.get("itemTexts");
        abilityNames = skillDescriptions = (String[]) tables.get("skills");
        skillNames = (String[]) tables.get("talismans");
        shopNames = (String[]) tables.get("shop");
        // numbers throws when a table is missing or holds something that is not a number.
        prices = numbers("prices");
        choiceLabels = (String[]) tables.get("games");
        oddsValues = numbers("odds");
        stepTable = numbers("steps");
        // Only the first entry of "url" is used.
        platformUrl = ((String[]) tables.get("url"))[0];
        gridW = 4;
        gridH = 3;
        // The last cell index of the 4 x 3 grid: 4 * 3 - 1 = 11.
        lastCell = 11;
    }

    int[] numbers(String name) {
        String[] text = (String[]) tables.get(name);
        // Every entry must parse as an int.
        int[] n = new int[text.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = Integer.parseInt(text[i]);
        }
        return n;
    }

    /** Leaving the in-game menu: it opens afresh next time. */
    void resetSelection() {
        clearTransition();
        subCursor = 0;
    }

    /** The mini-games' pictures and animations. */
    void loadMiniGameImages() {
        // Loaded once, with menuBackground standing for the whole set; the arrows share leftArrow
        // and rightArrow, and plateBottomImage shares plateImage.
        if (menuBackground == null) {
            menuBackground = loadImage("mg/back.png");
            confirmButton = loadImage("mg/button.png");
            coinImage = loadImage("mg/coin.png");
            leftArrow = loadImage("mg/left.png");
            rightArrow = loadImage("mg/right.png");
            cursorImage = loadImage("mg/cursor.png");
            goldImage = loadImage("mg/gold.png");
            silverImage = loadImage("mg/silver.png");
            slotFrame = loadImage("mg/slot.png");
            arrowLeft = leftArrow;
            arrowRight = rightArrow;
            plateImage = loadImage("mg/plate.png");
            cupImage = loadImage("mg/cup.png");
            plateBottomImage = plateImage;
            diceImage = loadImage("mg/dice.png");
            bigSmallImage = loadImage("mg/bigsmall.png");
            trackImage = loadImage("mg/track.png");
        }
        raceAnimId = 54;
        snailAnimA = 50;
        snailAnimB = 51;
        snailAnimC = 52;
        snailAnimD = 53;
    }

    /** The mini-games start from their first step. */
    void resetMiniGames() {
        menuRow = 0;
        stage = 0;
        betGold = 0;
        betSilver = 0;
        betWarning = false;
        raceState = 0;
        raceCount = 0;
        snailAction = 0;
        snailX0 = snailX1 = snailX2 = snailX3 = 0;
        stepDelayA = stepDelayB = stepDelayC = stepDelayD = 2;
        readyA = readyB = readyC = readyD = false;
        calcTick = 0;
    }

    /** Adds count of talisman id: the stock the skills page shows and the table takes. */
    void addTalisman(int id, int count) {
        // id must be 0-7, the size of skillCounts.
        skillCounts[id] += count;
    }

    /** Puts count of item id into the inventory: into its slot, or a new one. */
    private void giveItem(int id, int count) {
        int i = 0;
        // An id already held adds to its slot; a new id takes the next free slot.
        while (i < itemCount && slotItems[i] != id) {
            i++;
        }
        if (i == itemCount) {
            slotItems[itemCount++] = id;
        }
        itemCounts[i] += count;
    }

    /** Uses up count of item id (a skill book once read); an emptied slot is removed. */
    void useItem(byte id, int count) {
        int i = 0;
        // id must be in the inventory, because the search stops only on a match.
        while (slotItems[i] != id) {
            i++;
        }
        itemCounts[i] -= count;
        // An emptied slot closes the gap: later slots move down one place, and the freed last slot
        // gets 999 with count 0.
        if (itemCounts[i] == 0) {
            for (; i < itemCount - 1; i++) {
                slotItems[i] = slotItems[i + 1];
                itemCounts[i] = itemCounts[i + 1];
            }
            itemCount--;
            slotItems[itemCount] = 999;
            itemCounts[itemCount] = 0;
        }
    }

    /** An item in its 24x24 cell: the icon and its name's first character. */
    void drawItem(int id, Graphics g, int x, int y) {
        g.drawImage(getImage(37), x, y, 0);
        // Only the first character of the name fits the 24 px cell; anchor 17 centres it.
        drawText(g, itemNames[id].substring(0, 1), x + 12, y + 4, 17, 0, 16777215);
    }

    /** The system menu without a game to go back to: shown, no entry works. */
    void drawMainMenu(Graphics g) {
        drawSystemMenu(g);
    }

    /** The system menu (26). */
    void drawSystemMenu(Graphics g) {
        String[] entries = {"返回游戏", "保存游戏", "声音设置", "游戏帮助", "返回标题"};
        drawBackdrop(g, 0, 0, 240, 320);
        drawFrame(g, 70, 50, 6);
        drawText(g, "系统", 120, 57, 17, 0, 16444556);
        for (int i = 0; i < entries.length; i++) {
            drawText(g, entries[i], 120, 110 + i * 30, 17, 0, i == subCursor ? 16619776 : 16777215);
        }
        drawHud(g);
    }

    /** Screen 30: the task just accepted; up/down scroll it. */
    void drawScroll(Graphics g) {
        drawBackdrop(g, 0, 0, 240, 320);
        drawBanner(g, 20, 40, 200, 240);
        g.setColor(16768512);
        g.drawString("接受任务", 120, 50, 17);
        // The text is clipped below the title line, and the full-screen clip is put back before
        // the key label.
        g.setClip(20, 50 + lineHeight, 200, 220 - lineHeight);
        drawWrapped(taskText == null ? "" : taskText, 30, 56 + lineHeight - scrollOffset, 0, g, 16777215, 180, '^');
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("返回", 240, 320, 40);
    }

    /** The money the script's last gold command gave, shown by screen 31. */
    static int reward;

    /** Screen 31: the reward; any key goes back to the map. */
    void drawReward(Graphics g) {
        drawBackdrop(g, 0, 0, 240, 320);
        drawBanner(g, 20, 120, 200, 60);
        g.setColor(16768512);
        g.drawString("得到奖励", 120, 126, 17);
        g.setColor(16777215);
        g.drawString("金钱 " + moneyText(reward), 120, 130 + lineHeight, 17);
        g.drawString("确定", 0, 320, 36);
        // Drawing also reads the key: any key in this frame returns to the map.
        if (actionCode != 0) {
            goTo(3);
        }
    }

    // -----------------------------------------------------------------
    // Mini-games: chooser 42, dice 43, snail race 44
    // -----------------------------------------------------------------

    static String[] choiceLabels;
    static int menuRow;
    static int stage;
    static int bigSmallChoice;
    static boolean vsMode;
    static int betGold;
    static int betSilver;
    static boolean betWarning;
    static int warnTimer;
    static int resultTimer;
    static int roundTimer;
    static int cupLiftA;
    static int cupLiftB;
    static int cupShakeB;
    static boolean leftTurn;
    static int winGold;
    static int winSilver;
    boolean swingLeft;
    boolean swingRight;
    boolean rolledDieA;
    boolean rolledDieB;
    boolean rolledDieC;
    int cupDieA;
    int cupDieB;
    int cupDieC;
    int duelDieA;
    int duelDieB;
    int duelDieC;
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
    int laneTurn;
    int stepTick;
    int snailAction;
    int snailAnimA;
    int snailAnimB;
    int snailAnimC;
    int snailAnimD;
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
    int snailX0;
    int snailX1;
    int snailX2;
    int snailX3;
    int[] oddsValues;
    int[] stepTable;

    /** Pips of a die face 0-6, bit i at column i % 3, row i / 3. */
    private static final int[] PIPS = {0, 16, 68, 84, 325, 341, 365};

    private void drawDice(Graphics g, int x, int y, int a, int b, int c) {
        g.drawImage(diceImage, x, y, 0);
        int[] dice = {a, b, c};
        for (int d = 0; d < 3; d++) {
            // Each die takes a third of the dice image's width.
            int dx = x + d * diceImage.getWidth() / 3 + 1;
            g.setColor(16777215);
            g.fillRect(dx, y + 1, 17, 17);
            // Faces 1 and 4 get their own colour; all other faces are drawn in black.
            g.setColor(dice[d] == 1 || dice[d] == 4 ? 13369344 : 0);
            for (int i = 0; i < 9; i++) {
                // Die values index PIPS directly, so only 0-6 can be drawn; a set bit i puts a 3 x
                // 3 pip at column i % 3, row i / 3, 5 px apart.
                if ((PIPS[dice[d]] >> i & 1) != 0) {
                    g.fillRect(dx + 2 + i % 3 * 5, y + 3 + i / 3 * 5, 3, 3);
                }
            }
        }
    }

    /** The first cup's dice (big/small: the player's; duel: the computer's); big is 11 or more. */
    void drawCupDice(Graphics g, int x, int y, int anchor) {
        drawDice(g, x, y, cupDieA, cupDieB, cupDieC);
        // The result is worked out while drawing, so resultBig is current only after a draw. Three
        // dice of 1-6 total 3-18: big is 11-18 and small is 3-10.
        resultBig = cupDieA + cupDieB + cupDieC >= 11;
        resultSmall = !resultBig;
    }

    /** The player's dice in the duel; the higher total wins. */
    void drawDuelDice(Graphics g, int x, int y, int anchor) {
        drawDice(g, x, y, duelDieA, duelDieB, duelDieC);
        // A tie goes to the cup's dice, because the player's total must be strictly higher.
        duelWon = duelDieA + duelDieB + duelDieC > cupDieA + cupDieB + cupDieC;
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
    /** Bought fan and table-size multipliers (1 = none), passed to Config.setup. */
    static int multiplier = 1;
    static int tableSize = 1;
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

    /** Keeps what the paid purchases unlocked that the save does not hold, for later starts. */
    void applyPending() {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(pendingCount);
            out.writeBoolean(resultReady);
            out.writeInt(multiplier);
            out.writeInt(tableSize);
            out.writeBoolean(endingSeen);
            out.writeBoolean(adShown);
            // Written in the same order readPending reads.
            writeRecord("rmsRPGSMS", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** At the start: what applyPending kept, if anything was ever bought. */
    void readPending() {
        try {
            // Without the store, openRecordStore with false throws and the defaults stay.
            RecordStore rs = RecordStore.openRecordStore("rmsRPGSMS", false);
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            pendingCount = in.readInt();
            resultReady = in.readBoolean();
            multiplier = in.readInt();
            tableSize = in.readInt();
            endingSeen = in.readBoolean();
            adShown = in.readBoolean();
        } catch (Exception e) {
        }
    }

    /** A new prompt: its keys are live. */
    void resetDialog() {
        confirmReady = true;
    }

    int promptScroll;

    /** A purchase prompt: its text, scrolled, and the send and back labels. */
    void drawPromptPanel(Graphics g, Image[] panel, int w, int h, String[] text) {
        drawBackdrop(g, 0, 0, w, h);
        drawBanner(g, 10, 20, w - 20, h - 60);
        // The text is clipped 5 px inside the banner; the full clip is restored before the labels.
        g.setClip(15, 25, w - 30, h - 70);
        g.setColor(16777215);
        for (int i = 0; i < text.length; i++) {
            g.drawString(text[i], w / 2, 30 + i * lineHeight - promptScroll, 17);
        }
        g.setClip(0, 0, w, h);
        g.drawString("发送", 0, h, 36);
        g.drawString("返回", w, h, 40);
    }

    /** Up and down scroll the prompt's text when it is taller than the panel. */
    void updateScroll(int k, int h) {
        promptScroll += isUp(k) ? -lineHeight : isDown(k) ? lineHeight : 0;
        // The scroll stays between 0 and lines * lineHeight - h + 80, and max applies last, so
        // text that fits stays at 0: 10 lines of 16 px with h 320 give a limit of -80, so the
        // scroll is 0.
        promptScroll = Math.max(0, Math.min(promptLines.length * lineHeight - h + 80, promptScroll));
    }

    // The prompt panel reads no slot count
    void setSlotCount(int count) {
    }

    // -----------------------------------------------------------------
    // CG, intro and ending
    // -----------------------------------------------------------------

    String[] introLines;
    static String endingStory;
    static boolean introActive;

    // -----------------------------------------------------------------
    // Mahjong bridge (handleCommand 32, GameThread)
    // -----------------------------------------------------------------

    static int stageIndex;
    static int stageTier;
    static int stake;
    /** The stake of the first hall, in silver a point; the later halls and the challenge multiply it. */
    static int unitValue = 1;
    static int difficulty;
    static boolean hardMode;
    static boolean active;
    static int menuMode;
    static int menuItem;

    // MenuMode is never 1, so GameThread's cancel never calls it
    static void setMenuItem(int item, int value) {
    }
}
