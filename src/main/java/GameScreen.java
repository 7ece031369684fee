/*
 * Drives the game's one canvas as a frame-by-frame state machine. The constructor loads the shared
 * images and two resource tables, registers script constants under mostly Chinese names, reads the
 * saved record and starts the menu. After that, render switches on the inherited state value: each
 * case draws its screen and reacts to actionCode, which keyPressed sets, by moving cursors or by
 * calling goTo or changeScreen to pick the next state. Static fields carry cutscene, dice and
 * snail-race progress across frames, so each screen's counters persist until a case resets them.
 * handleCommand does per-command setup, such as starting the mahjong table, restoring the saved
 * snapshot or starting a new game, while hideNotify parks the game in pause state 98.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main game screen: loads the shared resources, registers the script
 * constants and draws the screen transitions.
 */
public final class GameScreen extends BaseScreen {

    /**
     * Splash image shown during the first 29 frames of state 0; it is an instance field, so every
     * new screen object loads it again, and state 0 sets it to null once the splash ends.
     */
    private Image  logoImage;
    /**
     * Second splash image, shown from frame 30 to frame 44 of state 0 and released together with
     * logoImage.
     */
    private Image  logoImageAlt;
    /**
     * Set to the second text entry of the RPG_SMS table; every record-sending state copies it into
     * accountKeyField before calling sendRecord.
     */
    public static String   accountKey;
    /**
     * Receives the same baseKey string as the other tags in the constructor; states 100, 117, 118
     * and 121 send it as serverKeyField.
     */
    private static String  buildTag;
    /**
     * Assigned the same baseKey value as buildTag in the constructor's chained assignment.
     */
    public static String   idTag;
    /**
     * Server field used by states 108 and 109; it holds the same baseKey value as the other tags.
     */
    private static String  sessionTag;
    /**
     * Server field used by the talisman purchase in state 115.
     */
    public static String   cheatKey;
    /**
     * Server field used by states 104 and 114.
     */
    public static String   hintText;
    /**
     * Server field used by the money purchase in state 102.
     */
    private static String  alternateCode;
    /**
     * Assigned baseKey along with the other tags.
     */
    public static String   serverKey;
    /**
     * Minimap image. Because the field is static, the constructor loads it only the first time,
     * and later screens reuse it.
     */
    private static Image mapImage;
    /**
     * Four posters loaded on first entry to state 33 and set back to null when that screen returns
     * to the title.
     */
    private static Image[] posterImages;
    /**
     * Step counter of the opening cutscene in state 39. Values 0 to 15 each select an intro line,
     * values from 16 run the figure blink and spin, and 20 to 22 cover the closing lines after the
     * spin.
     */
    private static int   cgStep;
    /**
     * Set by spinOutFigure once the figure has spun away. While it is true, cgStep stops advancing
     * on its own and only confirm presses move it.
     */
    private static boolean figureSpunOut;
    /**
     * Set by spinOutImage when the final spin ends; state 39 then switches to the map and releases
     * the cutscene images.
     */
    private static boolean cgDone;
    /**
     * Three background frames that state 39 cycles every five ticks; loaded by state 45 and set to
     * null when the cutscene ends.
     */
    private static Image[] backImages;
    /**
     * Two dengImages that the cutscene finale alternates every five frames, each drawn with a
     * mirrored copy beside it.
     */
    private static Image[] dengImages;
    /**
     * Four cutscene figures. Index 0 is the one that blinks and spins, and its size positions
     * spinOutImage.
     */
    private static Image[] figureImages;
    /**
     * Bubble and dot images that drawBubbles uses for the animated speech indicator.
     */
    private static Image[] bubbleImages;
    /**
     * Table read from /RPG_SMS. It supplies the base key and tag, the prompt texts, and the
     * getTotal/getStep pair that sets how many records state 100 needs.
     */
    private ResourceTable imageSheet;

    // -----------------------------------------------------------------
    // Transition effect parameters
    // -----------------------------------------------------------------

    private static int   figureSpin = 50;
    /**
     * Remaining spin of spinOutImage, counting down from 50 by one per call; the title menu resets
     * it to 50 together with figureSpin.
     */
    private static int   imageSpin  = 50;
    /**
     * Number of entries in the sine table, one per whole degree.
     */
    private static int   fullTurnDegrees  = 360;
    /**
     * Half of fullTurnDegrees, computed in initSineTable.
     */
    private static int   halfTurnDegrees;
    /**
     * Sine values scaled by 1024, so 1024 stands for 1.0, indexed by degree 0 to 359. It stays
     * null until the constructor calls initSineTable, and drawSpinImage depends on it.
     */
    private static short[] sineTable = null;
    /**
     * Frame counter shared by every drawBubbles call. It runs up to 12 and then restarts, choosing
     * how many dots appear.
     */
    private static int bubbleFrame;

    /**
     * The constructor's order matters: both resource tables must be read before the keys derived
     * from them are assigned, and initSineTable must run before any transition drawing reads
     * sineTable.
     */
    public GameScreen() {
        // Takes over the whole display; the layout used throughout render assumes a fixed 240 by
        // 320 area.
        setFullScreenMode(true);
        // The static minimap survives across screen objects, so it is loaded only when still null.
        if (mapImage == null) {
            mapImage = loadImage("map.png");
        }
        // logoImage and logoImageAlt are instance fields, so on a freshly built screen these
        // checks always load them.
        if (logoImage == null) {
            logoImage = loadImage("/net.png");
        }
        if (logoImageAlt == null) {
            logoImageAlt = loadImage("/sp.png");
        }
        // The /qy table supplies animation frames, the sprite table and the sound table, all
        // shared through GameData. Frames are copied one index at a time up to the length
        // GameData.frames already has.
        ResourceTable sprite = new ResourceTable("/qy", "n73");
        int i = 0;
        // The loop bound comes from GameData.frames, so the table must provide at least that many
        // frames.
        for (; i < GameData.frames.length; i++) {
            GameData.frames[i] = sprite.frameAt(i);
        }
        // The sprite and sound tables are taken once from the same table object, after the frames.
        GameData.spriteTable = sprite.spriteTable();
        GameData.soundTable = sprite.soundTable();
        // The second table supplies the base key, the account tag and five variants.
        imageSheet = new ResourceTable("/RPG_SMS", "n73");
        // The key is the table's second string with a fixed "14" suffix appended.
        baseKey = imageSheet.stringAt(1) + "14";
        baseTag = imageSheet.textAt(1);
        // The return value of stringAt(0) is discarded; only the call itself happens.
        imageSheet.stringAt(0);
        variantA = imageSheet.variantA();
        variantB = imageSheet.variantB();
        variantC = imageSheet.variantC();
        variantD = imageSheet.variantD();
        variantE = imageSheet.variantE();
        // All seven tag fields are set to the same baseKey string in one chained assignment.
        // Whichever tag a purchase state picks, it sends the same value.
        String gfx = baseKey;
        buildTag = idTag = sessionTag = cheatKey = hintText = alternateCode = serverKey = gfx;
        // accountKey holds the table's text entry rather than the key.
        accountKey = baseTag;
        // Both icons come from the shared image cache by index and are fetched only while their
        // fields are still null.
        if (iconA == null) {
            iconA = getImage(55);
        }
        if (iconB == null) {
            iconB = getImage(139);
        }
        // initState runs before the sine table and the text table, which is loaded from
        // /res/l_ch.txt with a column count of 2.
        initState();
        initSineTable();
        textTable = loadTextTable("/res/l_ch.txt", 2);
        // Script constants. Each name maps to a numeric string that scripts read back through
        // getVar: save and end commands, quest accept and reward, story and game state, mahjong
        // switching, and the two join directions.
        putValue("GAME_SAVE", String.valueOf(20));
        putValue("GAME_END", String.valueOf(19));
        putValue("接受任务", String.valueOf(30));
        putValue("得到奖励", String.valueOf(31));
        putValue("故事状态", String.valueOf(9));
        putValue("游戏状态", String.valueOf(3));
        putValue("切换麻将", String.valueOf(32));
        putValue("joinL", String.valueOf(2312));
        putValue("joinR", String.valueOf(2313));
        // Trigger kinds 0 to 6: automatic, coordinate, row and column, time, sprite, head count,
        // and coordinate plus key. The tile trigger added later reuses 7, the same value as ROLL.
        putValue("自动触发", String.valueOf(0));
        putValue("坐标触发", String.valueOf(1));
        putValue("行列触发", String.valueOf(2));
        putValue("时间触发", String.valueOf(3));
        putValue("精灵触发", String.valueOf(4));
        putValue("人数触发", String.valueOf(5));
        putValue("坐标按键触发", String.valueOf(6));
        // Actor states for the scripts; STAND is 0 and ROLL is 7.
        putValue("ROLL", String.valueOf(7));
        putValue("DEAD", String.valueOf(3840));
        putValue("STAND", String.valueOf(0));
        // Character and prop names map to actor or sprite ids. Values can repeat across keys, for
        // example 3 for the game state and a character, because each key is looked up on its own.
        putValue("杨乐乐", String.valueOf(4));
        putValue("惜君", String.valueOf(5));
        putValue("乞丐", String.valueOf(50));
        putValue("1号树", String.valueOf(51));
        putValue("2号树", String.valueOf(52));
        putValue("当铺老板", String.valueOf(49));
        putValue("食客1", String.valueOf(45));
        putValue("食客2", String.valueOf(46));
        putValue("食客3", String.valueOf(47));
        putValue("食客4", String.valueOf(48));
        putValue("店小二", String.valueOf(44));
        putValue("大兵", String.valueOf(6));
        putValue("掌柜的", String.valueOf(53));
        putValue("何炅", String.valueOf(7));
        // Task and mahjong-progress variables start at 0. State 3 reads 当前执行任务 every frame to
        // decide when to open its prompt screens.
        putValue("任务牌局", String.valueOf(0));
        putValue("当前执行任务", String.valueOf(0));
        putValue("牌局ID", String.valueOf(0));
        putValue("马可", String.valueOf(8));
        putValue("绵羊音", String.valueOf(9));
        putValue("春哥", String.valueOf(10));
        putValue("麻将切出", String.valueOf(0));
        putValue("海涛", String.valueOf(2));
        putValue("谢娜", String.valueOf(3));
        putValue("维嘉", String.valueOf(11));
        putValue("欧弟", String.valueOf(12));
        putValue("吴昕", String.valueOf(13));
        putValue("男路人1", String.valueOf(14));
        putValue("男路人2", String.valueOf(15));
        putValue("女路人1", String.valueOf(16));
        putValue("妇女", String.valueOf(17));
        putValue("女路人2", String.valueOf(18));
        putValue("商店", String.valueOf(35));
        putValue("宝箱", String.valueOf(19));
        putValue("游戏通关", String.valueOf(41));
        putValue("物理图块触发", String.valueOf(7));
        // Opens the rmsRPGCG store without creating it, because the second argument is false, and
        // reads record 1. A missing store or record raises RecordStoreException; the empty catch
        // swallows it, so a first run keeps the default state.
        RecordStore rs = null;
        try {
            readSave((rs = RecordStore.openRecordStore("rmsRPGCG", false)).getRecord(1));
        } catch (RecordStoreException e) {
        } finally {
            // The store is closed whenever it was opened, even if reading the record failed; an
            // error on close is ignored too.
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        // readPending runs after the save has been read, so it sees any restored values.
        readPending();
        // actor is the portrait that state 22 draws and whose image ids it passes to resetSkill
        // when leaving.
        actor = new Actor();
        actor.imageIds = new int[]{140, 141};
        // Level data is loaded before startMenu, which is the last step of construction.
        loadLevel();
        startMenu();
    }

    // -----------------------------------------------------------------
    // Transition helpers
    // -----------------------------------------------------------------

    private void drawPanel(Graphics g, int x, int y, int cols, int rows) {
        // Draws a bordered box: a solid fill, top and bottom edge tiles every 10 px, left and
        // right edges row by row, then the four corners. The size is cols*10+40 wide and
        // 40+(rows-1)*10 high. For example, cols 20 and rows 3 give 240 by 60, which is how the
        // cutscene panel at y 250 fills the screen width.
        g.setColor(4007191);
        g.fillRect(x, y, cols * 10 + 40, 40 + (rows - 1) * 10);

        // The top edge uses panelImages[0] as is, starting 20 px in from the left corner.
        for(int i = 0; i < cols; ++i) {
            g.drawImage(panelImages[0], x + 20 + i * 10, y, 0);
        }

        // The bottom edge reuses the same tile through drawTurned, placed at y+25+rows*10.
        for(int i = 0; i < cols; ++i) {
            drawTurned(g, panelImages[0], x + 20 + i * 10, y + 25 + rows * 10, 0);
        }

        // Left edge: panelImages[2] mirrored, one tile per row starting 10 px below the top.
        for(int i = 0; i < rows; ++i) {
            drawMirrored(g, panelImages[2], x, y + 10 + i * 10, 0);
        }

        // Right edge position uses the top tile's real width times cols plus 36, while the tiles
        // above step by a fixed 10 px.
        for(int i = 0; i < rows; ++i) {
            g.drawImage(panelImages[2], x + 20 + cols * panelImages[0].getWidth() + 16, y + 10 + i * 10, 0);
        }

        // The four corners use panelImages[1]: mirrored top-left, turned bottom-left, plain
        // top-right and flipped bottom-right.
        drawMirrored(g, panelImages[1], x, y, 0);
        drawTurned(g, panelImages[1], x, y + 20 + (rows - 1) * 10, 0);
        g.drawImage(panelImages[1], x + 20 + cols * panelImages[0].getWidth(), y, 0);
        drawFlipped(g, panelImages[1], x + 20 + cols * panelImages[0].getWidth(), y + 20 + (rows - 1) * 10, 0);
    }

    /**
     * Opening transition: spins the first figure image away; returns true once finished.
     */
    private static boolean spinOutFigure(Graphics g, int tick) {
        // Each call lowers figureSpin by one; starting from 50, the spin takes 50 calls. At zero
        // it clamps, sets figureSpunOut and moves cgStep to 20, which starts the two closing
        // dialogue lines in state 39.
        if ((figureSpin -= 1) <= 0) {
            figureSpin = 0;
            figureSpunOut = true;
            cgStep = 20;
        }
        // Draws the first figure at its fixed cutscene position (98, 194), squeezed according to
        // the spin still remaining.
        drawSpinImage(g, figureSpin, 50, 0, figureImages[0], 98, 194, 4);
        // Reports completion through the return value, but state 39 reads the figureSpunOut flag
        // instead.
        return figureSpin <= 0;
    }

    /**
     * Spins the given image away at the bottom centre; returns true once finished.
     */
    private static boolean spinOutImage(Graphics g, int tick, Image image) {
        // Same countdown on imageSpin. Finishing sets cgDone instead, which makes state 39 switch
        // to the map and free the cutscene images.
        if ((imageSpin -= 1) <= 0) {
            imageSpin = 0;
            cgDone = true;
        }
        // Centres the image on x 120 with its bottom at y 240, using figureImages[0]'s width and
        // height for the placement whatever image is passed.
        drawSpinImage(g, imageSpin, 50, 0, image, 120 - figureImages[0].getWidth() / 2, 240 - figureImages[0].getHeight(), 4);
        return imageSpin <= 0;
    }

    /**
     * Draws the image one row at a time, narrowed by the count (out of 50)
     * and shifted sideways along a sine wave.
     */
    private static void drawSpinImage(Graphics g, int count, int max, int startX, Image image, int x, int y, int anchor) {
        // Fakes a spin. Each image row is drawn through a one-pixel-high clip whose width shrinks
        // in proportion to count, and each row is pushed sideways by a sine offset that grows as
        // count falls. The divisor 50 is fixed inside the method.
        int width = image.getWidth();
        int height = image.getHeight();
        int halfWidth = width / 2;
        int rows = height;
        // The visible width is proportional to count: a 40 px image at count 25 shows a 20 px
        // slice, and at count 0 nothing is shown.
        int sliceWidth = width * count / 50;
        // The wave amplitude grows from 0 at count 50 to width/4 at count 0. For example, width 40
        // at count 10 gives 40*40/200 = 8 px.
        int amplitude = width * (50 - count) / 200;
        // The starting phase is tied to the count, so the wave moves from frame to frame; count 25
        // starts at 180 degrees.
        int angle = count * 360 / 50;
        // Steps 1440/rows degrees per row, so the wave makes four full turns over the image
        // height; a 48-row image steps 30 degrees. The image height must be non-zero because it is
        // the divisor.
        int angleStep = 1440 / rows;
        // Walks the rows top to bottom, carrying the phase forward from row to row.
        for (int row = 0; row < rows; row++) {
            // angle keeps growing, so it is wrapped into 0 to 359 before indexing; it is never
            // negative because count and the step are both non-negative.
            int wrapped = angle % 360;
            // Table values carry a factor of 1024, so shifting right by 10 converts the product
            // back to pixels; amplitude 8 at 90 degrees gives 8*1024>>10 = 8.
            int offset = amplitude * sineTable[wrapped] >> 10;
            // The clip keeps only this row, centred on the image's middle and shifted by the
            // offset. When the method returns, the last row's clip is still set.
            g.setClip(x + halfWidth - sliceWidth / 2 + offset, y + row, sliceWidth, 1);
            // The whole image is drawn with anchor 20 (TOP|LEFT), and only the clipped row appears
            // on screen.
            g.drawImage(image, x + offset, y, 20);
            angle += angleStep;
        }
    }

    // -----------------------------------------------------------------
    // Sine table / dots / minimap
    // -----------------------------------------------------------------

    /**
     * Builds a one-entry-per-degree sine table scaled by 1024, stepping it
     * incrementally instead of calling a math library.
     */
    private static void initSineTable() {
        // Builds the table with an integer rotation recurrence instead of Math.sin. Scaled sine
        // and cosine values nudge each other by 1/degreesPerRadian per step, tracing a circle of
        // radius about 1024.
        halfTurnDegrees = fullTurnDegrees >> 1;
        // One short per degree; the size comes from fullTurnDegrees.
        sineTable = new short[fullTurnDegrees];
        // Integer arithmetic gives 360*10000/2/31415 = 1800000/31415 = 57, roughly the number of
        // degrees in a radian.
        int degreesPerRadian = fullTurnDegrees * 10000 / 2 / 31415;
        // The starting cosine is 57*1024 = 58368, so dividing the running sine by 57 keeps the
        // entries within about ±1024.
        int cosine = degreesPerRadian * 1024;
        int sine = 0;
        // Every degree stores the current sine first and then advances the pair.
        for (int degree = 0; degree < fullTurnDegrees; degree++) {
            // Entry 0 is 0 because sine starts at 0.
            int value = sine / degreesPerRadian;
            sineTable[degree] = (short) value;
            // Subtracts sine from cosine, then adds the new cosine over 57 to sine: the one-degree
            // discrete form of sin' = cos and cos' = -sin.
            cosine -= value;
            sine += cosine / degreesPerRadian;
        }
        // Forces exact values at 180 and 270 degrees, overwriting the recurrence's drift at those
        // points.
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    /**
     * Draws the bubble icon followed by one to three animated dots.
     */
    private static void drawBubbles(Graphics g, int x, int y) {
        // The counter advances on every call. Frames 1 to 3 show one dot, 4 to 7 show two, 8 to 11
        // show three, and on frame 12 the counter resets with no dots.
        bubbleFrame += 1;
        // The bubble is drawn at a fixed y of 184 and the dots at 188, whatever y the caller
        // passes; only x follows the argument.
        g.drawImage(bubbleImages[0], x + 0, 184, 0);

        // Each branch redraws the earlier dots, spaced 4 px apart starting 2 px into the bubble.
        if (bubbleFrame < 4) {
            g.drawImage(bubbleImages[1], x + 2, 188, 0);
        } else if (bubbleFrame < 8) {
            g.drawImage(bubbleImages[1], x + 2, 188, 0);
            g.drawImage(bubbleImages[1], x + 6, 188, 0);
        } else if (bubbleFrame < 12) {
            g.drawImage(bubbleImages[1], x + 2, 188, 0);
            g.drawImage(bubbleImages[1], x + 6, 188, 0);
            g.drawImage(bubbleImages[1], x + 10, 188, 0);
        } else {
            // The reset frame draws only the bubble, which gives a short blank before the cycle
            // starts again.
            bubbleFrame = 0;
        }
    }

    /**
     * Draws the map in the top-right corner with a green dot at the pointer's position.
     */
    private void drawMinimap(Graphics g) {
        // Clips to the map's rectangle in the top-right corner so the map and its dot cannot spill
        // out; the full-screen clip is restored at the end.
        g.setClip(240 - mapImage.getWidth(), 0, mapImage.getWidth(), mapImage.getHeight());
        g.drawImage(mapImage, 240 - mapImage.getWidth(), 0, 0);
        g.setColor(65280);
        // The pointer is clamped before its coordinates are scaled.
        clampPointer(pointer.pointerX, pointer.pointerY);
        // World positions scale by 16/320, that is 1/20. A pointer at (200, 100) maps to (10, 5),
        // which is drawn 7 and 6 px inside the map's corner.
        int mapX = 16 * pointer.pointerX / 320;
        int mapY = 16 * pointer.pointerY / 320;
        // A 1 by 1 fillRect draws a single pixel as the position marker.
        g.fillRect(240 - mapImage.getWidth() + 7 + mapX, mapY + 6, 1, 1);
        // Restores the full 240 by 320 clip so later HUD drawing is not cut off.
        g.setClip(0, 0, 240, 320);
    }


    /**
     * Scroll offset of the ending text in state 41. It drops by one each frame from 0, moving the
     * text up from y 320, and resets to 0 when the credits end.
     */
    private static int winScrollY;
    /**
     * Ending picture loaded lazily by state 41.
     */
    private static Image winImage;
    /**
     * Background of the cutscene prompt in state 45. The title menu's first entry loads it, and
     * either answer in state 45 releases it.
     */
    private static Image backgroundImage;
    /**
     * Finale counter of the cutscene. It rises by itself to 30, then waits for a confirm that
     * pushes it to 31 and starts the final spin.
     */
    private static int cgEndStep;
    /**
     * Set when cgStep reaches 22, switching state 39 from dialogue to the flashing finale.
     */
    private static boolean cgEnding;
    /**
     * Ticks through 0 to 14 and resets, picking one of three background frames every five ticks.
     */
    private static int cutsceneTick;
    /**
     * Index into backImages chosen from cutsceneTick.
     */
    private static int cutsceneFrame;
    /**
     * Six portraits drawn beside the cutscene dialogue lines; loaded by state 45.
     */
    private static Image[] roleImages;
    /**
     * Frames spent on the splash screen: the logos switch at 30 and the screen moves on at 45.
     */
    private int splashTimer;
    /**
     * Vertical position of the scrolling text in states 7 and 8.
     */
    private int textScrollY;

    /**
     * Draws and updates the screen for the current state in one pass. Each case both paints and
     * reads actionCode, so input is handled whenever render runs, and any state it sets only takes
     * effect on the next call.
     */
    public final void render(Graphics g) {
        // Every call starts from the shared font and the full 240 by 320 clip, undoing clips that
        // helpers such as drawSpinImage leave behind.
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case -120:
                // short pause before returning to the state that was left
                this.stateTimer++;
                drawWaiting(g);
                // After 21 calls, the game returns to previousState, which the prompt states store
                // before switching to -120.
                if (this.stateTimer > 20) {
                    state = previousState;
                }
                break;
            // Splash: a white screen with the first logo for frames 1 to 29, the second logo for
            // frames 30 to 44, and on frame 45 a switch to screen 1.
            case 0:
                this.splashTimer++;
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (this.splashTimer < 30) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    // Anchor 17 is HCENTER|TOP, so x 120 centres the logo and the y value centres
                    // it vertically.
                    g.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight()) >> 1, 17);
                } else if (this.splashTimer < 45) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    g.drawImage(this.logoImageAlt, 120, (320 - this.logoImageAlt.getHeight()) >> 1, 17);
                } else {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    // Both logo images are only needed here, so they are released once the screen
                    // changes.
                    changeScreen(1, false);
                    this.logoImage = null;
                    this.logoImageAlt = null;
                }
                break;
            // Startup sound prompt. Confirm turns sound on and starts track 0; back turns it off.
            // Either way the game goes to screen 11, the blinking continue prompt.
            case 1:
                drawBackground(g, 0);
                g.drawImage(getImage(2), 120, 160 - getImage(2).getHeight(), 17);
                g.setColor(16777215);
                g.drawString("是否开启声音", 120, 165, 17);
                drawHud(g);
                // turnDialogPage receives the same action code before the confirm and back checks
                // read it.
                turnDialogPage(this.actionCode);
                if (isConfirm(this.actionCode) || hasPendingAction()) {
                    soundOn = 1;
                    Config.soundEnabled = true;
                    musicTrack = 0;
                    // musicTrack has just been set to 0, so the second argument here is always -1.
                    playMusic(0, musicTrack == 0 ? -1 : 1);
                    applySound();
                    changeScreen(11, false);
                    break;
                } else if (isBack(this.actionCode) || hasPendingCancel()) {
                    soundOn = 0;
                    Config.soundEnabled = false;
                    changeScreen(11, false);
                    break;
                }
                break;
            // Title screen; drawTitleMenu handles navigation and the choices.
            case 2:
                drawBackground(g, 0);
                drawTitleMenu(g);
                break;
            // Main map frame. It refreshes and sorts actors, collects the visible ones, draws
            // ground, effects, depth-sorted actors and overlays, then the HUD and minimap, and
            // finally checks whether a scripted task should open a prompt screen.
            case 3: {
                // beginFrame and endFrame bracket the layer rebuild; actors are added between
                // them.
                beginFrame();
                resetLayers();
                updateActors();
                sortActors();
                // The player is always added and is entry 0 of visibleActors, which the depth-key
                // tweak below relies on.
                addActor(player);
                // count only tracks actors whose kind passes isActive; those are capped at
                // maxVisible, while all other actors are always added.
                int count = 0;
                ObjectList visibleActors = new ObjectList();
                visibleActors.add(player);
                // Starts at index 1, so actor 0 of the actor list is skipped in this loop.
                for (int i = 1; i < actorCount(); i++) {
                    Actor actor = getActor(i);
                    if (isActive(actor.kind)) {
                        if (count < this.maxVisible) {
                            addActor(actor);
                            visibleActors.add(actor);
                            count++;
                        }
                    } else {
                        addActor(actor);
                        visibleActors.add(actor);
                    }
                }
                endFrame();
                drawGround(g);
                // bobOffset rises on four frames and falls on four (frameCount mod 8 at 4 or
                // above), so it oscillates.
                this.frameCount++;
                if (this.frameCount % 8 >= 4) {
                    this.bobOffset++;
                } else {
                    this.bobOffset--;
                }
                // Each effect entry is an int[3] passed unchanged to drawEffect; only the first
                // effectCount entries are drawn.
                for (int i = 0; i < this.effectCount; i++) {
                    drawEffect(g, ((int[]) this.effects.get(i))[0], ((int[]) this.effects.get(i))[1], ((int[]) this.effects.get(i))[2]);
                }
                // Two parallel arrays: order holds the depth keys and idx the positions in
                // visibleActors.
                int visibleCount = visibleActors.size();
                int[] order = new int[visibleCount];
                int[] idx = new int[visibleCount];
                for (int i = 0; i < visibleCount; i++) {
                    Actor actor = (Actor) visibleActors.get(i);
                    // The depth key is centerZ shifted left by layer, so each layer doubles it;
                    // centerZ 100 on layer 1 sorts as 200.
                    order[i] = actor.centerZ << actor.layer;
                    idx[i] = i;
                }
                // Adds one to the player's key so it never ties with another actor that has the
                // same key.
                order[0] = order[0] + 1;
                // sortOrder reorders the keys together with idx, and idx is then read as the
                // drawing order.
                sortOrder(order, idx);
                for (int i = 0; i < visibleCount; i++) {
                    Actor actor = (Actor) visibleActors.get(idx[i]);
                    // Kind 0 goes through the flicker check first; other kinds are drawn unless
                    // the entry is null.
                    switch (actor.kind) {
                        case 0:
                            // An invisible actor only changes the current colour; it is still
                            // drawn afterwards.
                            if (!actor.visible) {
                                g.setColor(3026478);
                            }
                            // while flickering, every third frame is skipped
                            if (this.flickering && this.flickTimer-- % 3 == 0) {
                                // Once the flicker countdown has run out and isBlink is false,
                                // flickering is switched off and the timer cleared. The skipped
                                // frame still is not drawn.
                                if (!isBlink() && this.flickTimer <= 0) {
                                    this.flickering = !this.flickering;
                                    this.flickTimer = 0;
                                }
                                break;
                            }
                            // Screen position is the world centre minus the camera, with half of
                            // delay added to y; bit 0 of the actor's mode is passed as the sixth
                            // flag.
                            drawActor(g, actor, actor.centerX - cameraX, actor.centerY + (actor.delay >> 1) - cameraY, false, (actor.getMode() & 1) != 0, false);
                            break;
                        default:
                            if (actor != null) {
                                if (!actor.visible) {
                                    g.setColor(3026478);
                                }
                                drawActor(g, actor, actor.centerX - cameraX, actor.centerY + (actor.delay >> 1) - cameraY, false, (actor.getMode() & 1) != 0, false);
                                break;
                            }
                            break;
                    }
                }
                // Overlays are drawn after all actors, so they appear on top; each entry is an
                // int[3].
                for (int i = 0; i < this.overlayCount; i++) {
                    drawOverlay(g, ((int[]) this.overlays.get(i))[0], ((int[]) this.overlays.get(i))[1], ((int[]) this.overlays.get(i))[2]);
                }
                // A tooltip stays for 31 frames and is then cleared.
                if (this.tooltip != null) {
                    if (this.tooltipTimer++ > 30) {
                        this.tooltip = null;
                        this.tooltipTimer = 0;
                    }
                }
                g.setColor(65280);
                // Anchor 0 at y 320 minus the image height pins the left image to the bottom-left
                // corner; anchor 24 (TOP|RIGHT) at x 240 pins the right image.
                g.drawImage(bottomLeftImage, 0, 320 - bottomLeftImage.getHeight(), 0);
                g.drawImage(bottomRightImage, 240, 320 - bottomRightImage.getHeight(), 24);
                drawStatusBar(g);
                drawTopBar(g);
                drawCornerHint(g, 5, 275);
                drawShopLabel(g);
                // The minimap comes after the HUD bars and before the dialog page.
                drawMinimap(g);
                if (this.dialogShown) {
                    drawDialogPage(g, 120, 160);
                }
                // When task 5 is running and no result is ready yet, the game state is saved and a
                // prompt built from text 0, wrapped at 210 px, before switching to state 117.
                if (taskRunning && !resultReady && getVar("当前执行任务") == 5) {
                    saveState();
                    promptLines = wrapText(imageSheet.getText(0), 210, Font.getFont(64, 0, 8), 'n');
                    applyPending();
                    goTo(117);
                }
                // Task 12 on map 21 opens state 118 with text 1, but only until endingSeen is set
                // by a successful send in that state.
                if (!endingSeen && getVar("当前执行任务") == 12 && getVar("地图ID") == 21) {
                    saveState();
                    promptLines = wrapText(imageSheet.getText(1), 210, Font.getFont(64, 0, 8), 'n');
                    goTo(118);
                }
                // cheatMode resets money to 9999000 on every frame.
                if (cheatMode) {
                    player.money = 9999000;
                    break;
                }
                break;
            }
            // Sound settings opened from the menus. Confirm toggles soundOn between 0 and 1 and
            // restarts the current track when sound comes on; back returns to the system menu (26)
            // or the title (2) according to returnState.
            case 5:
                drawBackground(g, 0);
                g.drawImage(getImage(2), 120, 160 - getImage(2).getHeight(), 17);
                g.setColor(16777215);
                g.drawString("是否开启声音", 120, 165, 17);
                drawHud(g);
                turnDialogPage(this.actionCode);
                // A pending action from hasPendingAction counts as a confirm here, just as in
                // state 1.
                if (isConfirm(this.actionCode) || hasPendingAction()) {
                    soundOn = 1 - soundOn;
                    if (soundOn == 1) {
                        Config.soundEnabled = true;
                        playMusic(musicTrack, -1);
                    } else {
                        Config.soundEnabled = false;
                    }
                    System.err.println("sound_isOn:" + soundOn);
                    applySound();
                    break;
                } else if (isBack(this.actionCode) || hasPendingCancel()) {
                    // returnState 26 is set by the system menu before it opens this screen, so
                    // back returns there.
                    if (returnState == 26) {
                        goTo(26);
                        break;
                    } else {
                        goTo(2);
                        break;
                    }
                }
                break;
            // Help pages. Key 6 swaps between the two texts, key 7 leaves, and while up or down is
            // held the text scrolls 3 px per frame and wraps around.
            case 7:
                g.setFont(font);
                g.setColor(0);
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                if (pageIndex == 0) {
                    // Text is rewrapped every frame; lines stays in a field because the scroll
                    // limits below use its length.
                    this.lines = wrapText(this.helpTexts[0], 230, font, '\n');
                    for (int i = 0; i < this.lines.length; i++) {
                        g.drawString(this.lines[i], 120, this.textScrollY + (i * (lineHeight + 2)), 17);
                    }
                } else {
                    this.lines = wrapText(this.helpTexts[1], 230, font, '\n');
                    for (int i = 0; i < this.lines.length; i++) {
                        g.drawString(this.lines[i], 120, this.textScrollY + (i * (lineHeight + 2)), 17);
                    }
                }
                // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the two soft-key labels in
                // the bottom corners.
                g.drawString("翻页", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                // Raw action codes 6 and 7 are compared directly, matching the values keyPressed
                // folds codes 21 and 22 into.
                switch (this.actionCode) {
                    case 6:
                        // Turning the page also puts the scroll back at 10 px from the top.
                        pageIndex = 1 - pageIndex;
                        this.textScrollY = 10;
                        break;
                    case 7:
                        if (returnState == 26) {
                            goTo(26);
                            break;
                        } else {
                            goTo(2);
                            break;
                        }
                }
                // scrollDown and scrollUp are set by keyPressed and cleared by keyReleased, so the
                // text moves for as long as the key is held. Passing y 320 sends the text back
                // above the top, at minus its total height.
                if (this.scrollDown) {
                    this.textScrollY += 3;
                    if (this.textScrollY > 320) {
                        this.textScrollY = -(lineHeight * this.lines.length);
                    }
                }
                // Once the whole text has scrolled above the top, it restarts from y 320.
                if (this.scrollUp) {
                    this.textScrollY -= 3;
                    if ((this.textScrollY + (lineHeight * this.lines.length)) < 0) {
                        this.textScrollY = 320;
                        break;
                    }
                }
                break;
            // Single text screen with the same held-key scrolling as state 7; key 7 returns to the
            // title and resets the scroll.
            case 8:
                g.setFont(font);
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                this.lines = wrapText(helpText, 230, font, '\n');
                for (int i = 0; i < this.lines.length; i++) {
                    g.drawString(this.lines[i], 120, this.textScrollY + (i * (lineHeight + 2)), 17);
                }
                g.drawString("返回", 240, 320, 40);
                switch (this.actionCode) {
                    case 7:
                        goTo(2);
                        this.textScrollY = 10;
                        break;
                }
                if (this.scrollDown) {
                    this.textScrollY += 3;
                    if (this.textScrollY > 320) {
                        this.textScrollY = -(lineHeight * this.lines.length);
                    }
                }
                if (this.scrollUp) {
                    this.textScrollY -= 3;
                    if ((this.textScrollY + (lineHeight * this.lines.length)) < 0) {
                        this.textScrollY = 320;
                        break;
                    }
                }
                break;
            // In-game menu with five entries. Entry 0 opens the mini-game chooser (42); entries 1
            // to 3 switch directly to items (23), skills (24) and the task hint (25); entry 4
            // opens the system menu (26).
            case 10:
                drawInGameMenu(g);
                // The menu transition is updated every frame; the sub-screens pass false and draw
                // only when it returns true.
                updateTransition(true);
                // Confirm acts on subCursor, which up and down move around 0 to 4 with
                // wrap-around.
                if (isConfirm(this.actionCode)) {
                    switch (this.subCursor) {
                        case 0:
                            resetSelection();
                            loadMiniGameImages();
                            resetMiniGames();
                            goTo(42);
                            break;
                        case 1:
                            state = 23;
                            break;
                        case 2:
                            state = 24;
                            break;
                        case 3:
                            state = 25;
                            break;
                        case 4:
                            goTo(26);
                            this.subIndex = 0;
                            this.subCursor = 0;
                            break;
                    }
                    // actionCode is cleared so the state chosen here does not read the same press
                    // again on the next frame.
                    this.actionCode = 0;
                } else if (isUp(this.actionCode)) {
                    if (this.subCursor <= 0) {
                        this.subCursor = 4;
                        break;
                    } else {
                        this.subCursor--;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    if (this.subCursor >= 4) {
                        this.subCursor = 0;
                        break;
                    } else {
                        this.subCursor++;
                        break;
                    }
                } else if (isBack(this.actionCode)) {
                    goTo(3);
                    resetSelection();
                    break;
                }
                break;
            // Blinking continue prompt; any key leads to the title.
            case 11:
                drawContinuePrompt(g);
                break;
            // Any key leads to the title.
            case 18:
                drawBackground(g, 0);
                if (this.actionCode != 0) {
                    changeScreen(2, false);
                    break;
                }
                break;
            // The menu key and every other key both lead to screen 6.
            case 19:
                drawBackground(g, 0);
                if (isMenuKey(this.actionCode)) {
                    changeScreen(6, true);
                    break;
                } else if (this.actionCode != 0) {
                    changeScreen(6, true);
                    break;
                }
                break;
            // Save: copies money, skill levels and counts, the three task variables, item slots,
            // mode flags, hand counts, scores, hand limits and item data into the saved* fields,
            // then calls writeSave. handleCommand command 4 copies this same snapshot back.
            case 20:
                this.savedCoins = player.money;
                for (int i = 0; i < this.savedSkillLevels.length; i++) {
                    this.savedSkillLevels[i] = skillLevels[i];
                }
                for (int i = 0; i < this.savedSkillCounts.length; i++) {
                    this.savedSkillCounts[i] = skillCounts[i];
                }
                this.savedRound = getVar("当前执行任务");
                this.savedBoard = getVar("牌局ID");
                this.savedTask = getVar("任务牌局");
                for (int i = 0; i < this.savedSlots.length; i++) {
                    this.savedSlots[i] = slotItems[i];
                }
                this.savedHardMode = hardMode;
                this.savedReversed = reversed;
                for (int i = 0; i < this.savedHandCounts.length; i++) {
                    this.savedHandCounts[i] = handCounts[i];
                }
                for (int i = 0; i < this.savedScores.length; i++) {
                    this.savedScores[i] = scores[i];
                }
                for (int i = 0; i < this.savedHandLimits.length; i++) {
                    this.savedHandLimits[i] = handLimits[i];
                }
                this.savedTaskText = this.taskText;
                this.savedItemPage = this.itemPage;
                this.savedItemCount = this.itemCount;
                for (int i = 0; i < this.savedItemCounts.length; i++) {
                    this.savedItemCounts[i] = itemCounts[i];
                }
                // After writeSave, the saving banner is drawn and the game goes straight to 38,
                // the save-done banner.
                writeSave();
                drawBanner(g, 0, 140, 240, 40);
                g.setColor(16777215);
                g.drawString("保存中...", 120, 150, 17);
                goTo(38);
                break;
            case 21:
                // the loader is not yet stored while its constructor draws
                if (this.loader != null && this.loader.worker == null) {
                    this.loader.start();
                }
                // The loading screen is drawn every frame until the loading flag drops.
                drawLoading(g);
                // When loading ends, the game switches to pendingScreen and, unless that is the
                // cutscene (39), chooses music by map id; maps outside both lists keep the current
                // music.
                if (!this.loading) {
                    goTo(this.pendingScreen);
                    if (state != 39) {
                        switch (getVar("地图ID")) {
                            // For these maps, the track from altMusicTrack becomes the background
                            // music and track 0 plays in front of it; the second group swaps the
                            // two roles.
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 15:
                            case 17:
                            case 20:
                                musicTrack = altMusicTrack;
                                setBackgroundMusic(musicTrack);
                                musicTrack = 0;
                                playMusic(0, -1);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 16:
                            case 18:
                            case 19:
                            case 21:
                                musicTrack = 0;
                                setBackgroundMusic(0);
                                musicTrack = altMusicTrack;
                                playMusic(musicTrack, -1);
                                break;
                        }
                    }
                    // The finished loader is dropped, so the next load has to create a new one.
                    this.loader = null;
                    break;
                }
                break;
            // Character page: draws actor at (140, 140) beside a fixed name once the transition
            // allows.
            case 22:
                drawInGameMenu(g);
                // Everything is drawn and input is read only when updateTransition(false) reports
                // that the page is ready.
                if (updateTransition(false)) {
                    drawActor(g, actor, 140, 140, false, (actor.getMode() & 1) != 0, false);
                    g.setColor(16768512);
                    g.drawString("姓名：", 170, 90, 0);
                    g.setColor(16777215);
                    g.drawString("红雷", 170, 90 + lineHeight + 5, 0);
                    if (isBack(this.actionCode)) {
                        state = 10;
                        // Leaving calls resetSkill for each of actor's image ids, drops pageImage
                        // and asks for garbage collection.
                        for (int i = 0; i < actor.imageIds.length; i++) {
                            resetSkill(actor.imageIds[i]);
                        }
                        this.pageImage = null;
                        System.gc();
                        break;
                    }
                }
                break;
            // Item grid four columns wide, with three rows visible. cursorCell is the position
            // inside the visible grid, cursorIndex the slot in slotItems, and itemOffset and
            // scrollPage scroll the grid 30 px per row.
            case 23:
                int cellX = 0;
                int cellY = 0;
                drawInGameMenu(g);
                if (updateTransition(false)) {
                    // The clip limits drawing to the visible grid, so rows moved out by itemOffset
                    // are hidden.
                    g.setClip(99, 99, gridW * 30, gridH * 30);
                    for (int col = 0; col < gridW; col++) {
                        for (int row = 0; row < gridH; row++) {
                            g.setColor(1641218);
                            // Cells are 30 px apart: a 24 by 24 filled box inside a 25 by 25
                            // border.
                            cellX = 100 + (col * 30);
                            cellY = 100 + (row * 30);
                            g.fillRect(cellX, cellY, 24, 24);
                            g.setColor(10437900);
                            g.drawRect(cellX - 1, cellY - 1, 25, 25);
                        }
                    }
                    // Only the first itemCount slots are visited; the clip is set again for each
                    // one.
                    for (int slot = 0; slot < this.itemCount; slot++) {
                        g.setClip(99, 99, gridW * 30, gridH * 30);
                        // 999 marks an empty slot.
                        if (slotItems[slot] != 999) {
                            // The column x is slot*30 minus (slot/4)*120, which equals (slot mod
                            // 4)*30; slot 6 gives 100+180-120 = 160.
                            int itemX = 100 + slot * 30 - (slot / 4 * 30 << 2);
                            // The row y follows slot/4, shifted by itemOffset when the list has
                            // scrolled.
                            int itemY = 100 + this.itemOffset + ((slot / 4) * 30);
                            drawItem(slotItems[slot], g, itemX, itemY);
                            // Counts are drawn only for the twelve slots on the visible rows, from
                            // 4*scrollPage up to 12 past that.
                            if (slot >= 4 * scrollPage && slot < 12 + (4 * scrollPage)) {
                                drawNumber(getImage(3), Integer.toString(itemCounts[slot]), itemX + 24, itemY + 23, 40, g, 7, 7, 2, 1);
                            }
                        }
                    }
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16762624);
                    // The name of the item under the cursor is drawn above the grid, unless the
                    // slot is empty.
                    if (slotItems[cursorIndex] != 999) {
                        g.drawString(this.itemNames[slotItems[cursorIndex]], 160, 100 - lineHeight - 10, 17);
                    }
                    drawGold(g, player.money, 100, 100 + (gridH * 30));
                    // The cursor uses the same column formula, moved 4 px out so it surrounds the
                    // cell.
                    drawCursorBox(g, 96 + cursorCell * 30 - (cursorCell / 4 * 30 << 2), 96 + ((cursorCell / 4) * 30), 30, 30);
                    if (isBack(this.actionCode)) {
                        state = 10;
                        break;
                    } else if (isUp(this.actionCode)) {
                        // Up moves within the view when both positions allow it; otherwise the
                        // list scrolls one row (itemOffset +30) and the cursor keeps its cell.
                        if (cursorCell - 4 >= 0 && cursorIndex - 4 >= 0) {
                            cursorCell -= 4;
                            cursorIndex -= 4;
                            break;
                        } else if (cursorIndex - 4 > 0) {
                            cursorIndex -= 4;
                            this.itemOffset += 30;
                            scrollPage--;
                            break;
                        } else if (cursorIndex - 4 == 0) {
                            cursorIndex -= 4;
                            this.itemOffset = 0;
                            scrollPage = 0;
                            break;
                        }
                    } else if (isDown(this.actionCode)) {
                        // Down mirrors up, bounded by lastCell inside the view and by the last
                        // item overall.
                        if (cursorCell + 4 < lastCell && cursorIndex + 4 <= this.itemCount - 1) {
                            cursorCell += 4;
                            cursorIndex += 4;
                            break;
                        } else if (cursorIndex + 4 < this.itemCount - 1) {
                            cursorIndex += 4;
                            this.itemOffset -= 30;
                            scrollPage++;
                            break;
                        } else if (cursorIndex + 4 == this.itemCount - 1) {
                            cursorIndex += 4;
                            // For example, itemCount 13 gives a last index of 12; (12/4)-2 = 1, so
                            // itemOffset becomes -30 and scrollPage 1.
                            this.itemOffset = -(30 * (((this.itemCount - 1) / 4) - 2));
                            scrollPage = (this.itemCount - 1) / 4;
                            scrollPage -= 2;
                            break;
                        }
                    } else if (isLeft(this.actionCode)) {
                        // Left steps back one slot; at the first visible cell it moves to column 3
                        // and scrolls up a row.
                        if (cursorIndex > 0 && cursorCell > 0) {
                            cursorIndex--;
                            cursorCell--;
                            break;
                        } else if (cursorCell == 0 && cursorIndex > 0) {
                            cursorIndex--;
                            cursorCell = 3;
                            this.itemOffset += 30;
                            scrollPage--;
                            break;
                        }
                    } else if (isRight(this.actionCode)) {
                        // Right steps forward; past lastCell it scrolls down a row.
                        if (cursorCell < lastCell && cursorIndex < this.itemCount - 1) {
                            cursorCell++;
                            cursorIndex++;
                            break;
                        } else if (cursorIndex < this.itemCount - 1) {
                            cursorIndex++;
                            // cursorCell 8 is column 0 of the third visible row.
                            cursorCell = 8;
                            this.itemOffset -= 30;
                            scrollPage++;
                            break;
                        }
                    } else if (isConfirm(this.actionCode) && itemCounts[cursorIndex] != 0) {
                        state = 27;
                        break;
                    }
                }
                break;
            // Skill list of eight rows shown four at a time. scrollPxY shifts the list 30 px per
            // row inside a 120 px clip, cursorRow stays within 0 to 3, and skillIndex tracks the
            // absolute row 0 to 7.
            case 24:
                int boxX = 0;
                int boxY = 0;
                g.setClip(0, 0, 240, 320);
                drawInGameMenu(g);
                if (updateTransition(false)) {
                    int row = 0;
                    while (row < 8) {
                        // The clip covers the box column and six glyphs of text, four rows high.
                        g.setClip(99, 99, 30 + (6 * glyphWidth), 120);
                        g.setColor(1641218);
                        boxX = 100;
                        boxY = 100 + (row * 30);
                        g.fillRect(boxX, boxY, 24, 24);
                        g.setColor(10437900);
                        g.drawRect(boxX - 1, boxY - 1, 25, 25);
                        g.setColor(6908265);
                        // Each name is drawn once in one colour and drawn again in a second colour
                        // on top when the skill's level is not 999.
                        g.drawString(this.abilityNames[row], 140, 102 + (row * 30) + this.scrollPxY, 0);
                        if (skillLevels[row] != 999) {
                            g.setColor(16762624);
                            g.drawString(this.abilityNames[row], 140, 102 + (row * 30) + this.scrollPxY, 0);
                        }
                        // Image 37 marks each skill with a non-zero count.
                        if (skillCounts[row] != 0) {
                            g.drawImage(getImage(37), 100, 100 + (row * 30) + this.scrollPxY, 0);
                        }
                        row++;
                    }
                    g.setClip(0, 0, 240, 320);
                    int skill = 0;
                    while (skill < 8) {
                        // Counts are drawn only for rows scrollRow to scrollRow+3, the rows inside
                        // the clip.
                        if (skillCounts[skill] != 0 && skill >= scrollRow && skill < 4 + scrollRow) {
                            drawNumber(getImage(3), Integer.toString(skillCounts[skill]), 100 + 24, 100 + (skill * 30) + 23 + this.scrollPxY, 40, g, 7, 7, 2, 1);
                        }
                        skill++;
                    }
                    // The cursor box spans the icon and the name column.
                    drawCursorBox(g, 96, 96 + (cursorRow * 30), 30 + (6 * glyphWidth), 30);
                }
                if (isBack(this.actionCode)) {
                    state = 10;
                    break;
                } else if (isUp(this.actionCode)) {
                    // Up moves the cursor, or scrolls when the cursor is already on the top row
                    // and the list is scrolled.
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else if (this.scrollPxY < 0) {
                        scrollRow--;
                        this.scrollPxY += 30;
                    }
                    // skillIndex moves on its own bounds, independent of whether the cursor or the
                    // list moved.
                    if (skillIndex > 0) {
                        skillIndex--;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    // Down mirrors up.
                    if (cursorRow < 3) {
                        cursorRow++;
                    } else if (this.scrollPxY > -120) {
                        this.scrollPxY -= 30;
                        scrollRow++;
                    }
                    if (skillIndex < 7) {
                        skillIndex++;
                        break;
                    }
                }
                break;
            // Task hint page: a heading and taskText wrapped at 130 px with '^' as the line break.
            case 25:
                // The text column is offset two glyph widths right of the screen centre.
                int centerX = 120 + (2 * glyphWidth);
                drawInGameMenu(g);
                if (updateTransition(false)) {
                    g.setColor(16768512);
                    g.drawString("任务提示", centerX, 70, 17);
                    // A null taskText leaves only the heading.
                    if (this.taskText != null) {
                        drawWrapped(this.taskText, centerX - (glyphWidth << 2), 70 + lineHeight + 2, 0, g, 16777215, 130, '^');
                    }
                }
                if (isBack(this.actionCode)) {
                    state = 10;
                    break;
                }
                break;
            // Before a game is loaded, the main menu is drawn instead of the system menu.
            case 26:
                // System menu entries: 0 resume, 1 save (20), 2 sound (5), 3 help (7), 4 title.
                // Setting returnState to 26 brings the sound and help screens back here.
                if (!isLoaded()) {
                    drawMainMenu(g);
                    break;
                } else {
                    drawSystemMenu(g);
                    // As in state 10, actionCode is cleared after a confirm so the new state does
                    // not react to the same press.
                    if (isConfirm(this.actionCode)) {
                        switch (this.subCursor) {
                            case 0:
                                goTo(3);
                                resetSelection();
                                break;
                            case 1:
                                state = 20;
                                break;
                            case 2:
                                state = 5;
                                returnState = 26;
                                break;
                            case 3:
                                changeScreen(7, true);
                                returnState = 26;
                                break;
                            case 4:
                                changeScreen(2, false);
                                break;
                        }
                        this.actionCode = 0;
                    } else if (isUp(this.actionCode)) {
                        if (this.subCursor <= 0) {
                            this.subCursor = 4;
                            break;
                        } else {
                            this.subCursor--;
                            break;
                        }
                    } else if (isDown(this.actionCode)) {
                        if (this.subCursor >= 4) {
                            this.subCursor = 0;
                            break;
                        } else {
                            this.subCursor++;
                            break;
                        }
                    } else if (isBack(this.actionCode)) {
                        goTo(3);
                        resetSelection();
                        break;
                    }
                }
                break;
            // Item action popup: use (29), view (28) or cancel. menuCursor wraps over 0 to 2 and
            // is reset on every choice.
            case 27:
                drawBanner(g, 130, 130, 50, 70);
                drawText(g, "使用", 130 + 12, 130 + 5, 0, 0, 16777215);
                drawText(g, "查看", 130 + 12, 130 + 5 + lineHeight + 2, 0, 0, 16777215);
                drawText(g, "取消", 130 + 12, 130 + 5 + (lineHeight << 1) + 2, 0, 0, 16777215);
                // The selected entry is drawn again in a highlight colour over its white text.
                switch (menuCursor) {
                    case 0:
                        drawText(g, "使用", 130 + 12, 130 + 5, 0, 0, 16619776);
                        break;
                    case 1:
                        drawText(g, "查看", 130 + 12, 130 + 5 + lineHeight + 2, 0, 0, 16619776);
                        break;
                    case 2:
                        drawText(g, "取消", 130 + 12, 130 + 5 + (lineHeight << 1) + 2, 0, 0, 16619776);
                        break;
                }
                // Back returns to the grid without resetting menuCursor.
                if (isBack(this.actionCode)) {
                    state = 23;
                    break;
                } else if (isUp(this.actionCode)) {
                    if (menuCursor > 0) {
                        menuCursor--;
                        break;
                    } else {
                        menuCursor = 2;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    if (menuCursor < 2) {
                        menuCursor++;
                        break;
                    } else {
                        menuCursor = 0;
                        break;
                    }
                } else if (isConfirm(this.actionCode)) {
                    switch (menuCursor) {
                        case 0:
                            state = 29;
                            menuCursor = 0;
                            break;
                        case 1:
                            state = 28;
                            menuCursor = 0;
                            break;
                        case 2:
                            state = 23;
                            menuCursor = 0;
                            break;
                    }
                }
                break;
            // Shows the description of the item under the cursor, indexed by the item's id rather
            // than its slot.
            case 28:
                drawBanner(g, 100, 100, 120, 150);
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                // Wrapped at 110 px with '^' as the line break.
                drawWrapped(itemDescriptions[slotItems[cursorIndex]], 110, 100 + 5, 0, g, 16777215, 110, '^');
                if (isBack(this.actionCode)) {
                    state = 23;
                    break;
                }
                break;
            // Using an item: ids 0 to 7 show a cannot-use message; ids 8 to 15 teach skill id-8.
            // Each message stays 11 frames. Any other id matches no case, so the state does not
            // change.
            case 29:
                switch (slotItems[cursorIndex]) {
                    // Ids 0 to 7 return to the grid without using anything.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        messageTimer++;
                        drawBanner(g, 0, 140, 240, 40);
                        g.setColor(16777215);
                        g.drawString("无法使用", 120, 150, 17);
                        if (messageTimer > 10) {
                            state = 23;
                            messageTimer = 0;
                            break;
                        }
                        break;
                    // The learning takes effect only after the message has shown for 11 frames.
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        messageTimer++;
                        drawBanner(g, 0, 140, 240, 40);
                        g.setColor(16777215);
                        // The skill name is indexed by id-8; item 10, for example, names skill 2.
                        g.drawString("学会技能《" + this.abilityNames[slotItems[cursorIndex] - 8] + "》", 120, 150, 17);
                        if (messageTimer > 10) {
                            // Stores the item's own id as that skill's level, so it is no longer
                            // 999, then uses up one of the item.
                            skillLevels[slotItems[cursorIndex] - 8] = slotItems[cursorIndex];
                            useItem((byte) slotItems[cursorIndex], 1);
                            state = 23;
                            messageTimer = 0;
                            break;
                        }
                        break;
                }
                break;
            // Scrollable page moving 5 px per up or down press.
            case 30:
                drawScroll(g);
                if (isUp(this.actionCode)) {
                    this.scrollOffset -= 5;
                } else if (isDown(this.actionCode)) {
                    this.scrollOffset += 5;
                }
                // Back resets detailIndex and returns to the map.
                if (isBack(this.actionCode)) {
                    detailIndex = 0;
                    goTo(3);
                }
                break;
            // Reward screen, drawn entirely by drawReward.
            case 31:
                drawReward(g);
                break;
            // Poster viewer. Four posters are loaded on first entry; left and right (codes 3 and
            // 4) cycle through them with wrap-around.
            case 33:
                // posterImages is null again after leaving, so each visit reloads the posters.
                if (posterImages == null) {
                    posterImages = new Image[4];
                    for (int i = 0; i < posterImages.length; i++) {
                        posterImages[i] = loadImage("haibao/" + i + ".png");
                    }
                }
                g.setFont(font);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawImage(posterImages[haibaoIndex], 120, 50, 17);
                g.drawString("左右选择", 120, 270, 17);
                g.drawString("查看", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                // Each case ends with a break inside its branches, so no case falls through.
                switch (this.actionCode) {
                    case 3:
                        if (haibaoIndex > 0) {
                            haibaoIndex--;
                            break;
                        } else {
                            haibaoIndex = 3;
                            break;
                        }
                    case 4:
                        if (haibaoIndex < 3) {
                            haibaoIndex++;
                            break;
                        } else {
                            haibaoIndex = 0;
                            break;
                        }
                    // Key 6 asks the MIDlet to open platformUrl; a ConnectionNotFoundException is
                    // ignored and the viewer stays open.
                    case 6:
                        try {
                            Mi.instance.platformRequest(platformUrl);
                            break;
                        } catch (ConnectionNotFoundException ex) {
                            break;
                        }
                    case 7:
                        goTo(2);
                        posterImages = null;
                        break;
                }
                break;
            // Talisman shop: seven slots drawn as a row of four and a row of three. Left and right
            // move shopIndex within shopNames, and confirm opens the buy popup (36).
            case 35:
                drawBackdrop(g, 0, 0, 240, 320);
                // Image 37 is the same slot frame the skill list uses.
                for (int i = 0; i < 4; i++) {
                    g.drawImage(getImage(37), (i * 30) + 60, 100, 0);
                }
                for (int i = 0; i < 3; i++) {
                    g.drawImage(getImage(37), (i * 30) + 60, 130, 0);
                }
                drawText(g, this.shopNames[this.shopIndex], 120, 70, 17, 0, 16762624);
                // The cursor uses the item grid's column formula, 56 px from the left.
                drawCursorBox(g, 56 + this.shopIndex * 30 - (this.shopIndex / 4 * 30 << 2), 96 + ((this.shopIndex / 4) * 30), 30, 30);
                // Prices are shown in gold per sheet; the purchase multiplies by 1000 because
                // money is kept in silver units.
                drawText(g, this.prices[this.shopIndex] + "金" + "/张", 120, 170, 17, 0, 16762624);
                if (isBack(this.actionCode)) {
                    state = 3;
                } else if (isConfirm(this.actionCode)) {
                    // Confirm opens the buy popup without checking whether the player can pay;
                    // state 37 does that.
                    state = 36;
                } else if (isLeft(this.actionCode)) {
                    if (this.shopIndex > 0) {
                        this.shopIndex--;
                    }
                } else if (isRight(this.actionCode) && this.shopIndex < this.shopNames.length - 1) {
                    this.shopIndex++;
                }
                drawHud(g);
                break;
            // Buy popup with two entries; confirm on 0 goes to the purchase check (37), and back
            // or cancel returns to the shop.
            case 36:
                drawBanner(g, 90, 140, 50, 50);
                drawText(g, "购买", 90 + 12, 140 + 5, 0, 0, 16777215);
                drawText(g, "取消", 90 + 12, 140 + 5 + lineHeight + 2, 0, 0, 16777215);
                switch (menuCursor) {
                    case 0:
                        drawText(g, "购买", 90 + 12, 140 + 5, 0, 0, 16619776);
                        break;
                    case 1:
                        drawText(g, "取消", 90 + 12, 140 + 5 + lineHeight + 2, 0, 0, 16619776);
                        break;
                }
                if (isBack(this.actionCode)) {
                    state = 35;
                    menuCursor = 0;
                } else if (isUp(this.actionCode)) {
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = 1;
                    }
                } else if (isDown(this.actionCode)) {
                    if (menuCursor < 1) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                } else if (isConfirm(this.actionCode)) {
                    switch (menuCursor) {
                        case 0:
                            state = 37;
                            break;
                        case 1:
                            state = 35;
                            break;
                    }
                    menuCursor = 0;
                }
                break;
            // Purchase check. Both outcomes show their banner for 11 frames before returning to
            // the shop.
            case 37:
                // money is in silver, so a price of 3 gold needs 3000.
                if (player.money < 1000 * this.prices[this.shopIndex]) {
                    messageTimer++;
                    drawBanner(g, 0, 140, 240, 40);
                    g.setColor(16777215);
                    g.drawString("金钱不足", 120, 150, 17);
                    if (messageTimer > 10) {
                        state = 35;
                        messageTimer = 0;
                        break;
                    }
                } else {
                    messageTimer++;
                    drawBanner(g, 0, 140, 240, 40);
                    g.setColor(16777215);
                    g.drawString("购买成功", 120, 150, 17);
                    // Money is deducted and one talisman added only when the success banner ends.
                    if (messageTimer > 10) {
                        state = 35;
                        player.money -= 1000 * this.prices[this.shopIndex];
                        addTalisman(this.shopIndex, 1);
                        messageTimer = 0;
                        break;
                    }
                }
                break;
            // Save-done banner; confirm returns to the map.
            case 38:
                drawBanner(g, 0, 140, 240, 40);
                g.setColor(16777215);
                g.drawString("保存成功", 120, 150, 17);
                if (isConfirm(this.actionCode)) {
                    goTo(3);
                    break;
                }
                break;
            // Opening cutscene in three phases. First, dialogue at cgStep 0 to 15, one line per
            // confirm. Second, from 16 the step advances by itself while the main figure blinks
            // and then spins away. Third, the closing lines at 20 and 21, after which cgEnding
            // starts the flashing finale.
            case 39:
                // The dialogue phases run only until cgEnding is set.
                if (!cgEnding) {
                    cutsceneTick++;
                    // The background frame changes every five ticks, cycling 0, 1, 2.
                    if (cutsceneTick < 5) {
                        cutsceneFrame = 0;
                    } else if (cutsceneTick < 10) {
                        cutsceneFrame = 1;
                    } else if (cutsceneTick < 15) {
                        cutsceneFrame = 2;
                    } else {
                        cutsceneTick = 0;
                        cutsceneFrame = 0;
                    }
                    // The background and the three side figures are drawn every frame; the main
                    // figure is drawn by the branches below.
                    g.drawImage(backImages[cutsceneFrame], 0, 0, 0);
                    g.drawImage(figureImages[3], 71, 194, 0);
                    g.drawImage(figureImages[1], 126, 194, 0);
                    g.drawImage(figureImages[2], 154, 194, 0);
                    g.setColor(16444556);
                    // Below step 16: the dialogue panel at y 250 and the main figure, with the
                    // speech bubble moved to whoever speaks in each group of steps.
                    if (cgStep < 16) {
                        drawPanel(g, 0, 250, 20, 3);
                        g.drawImage(figureImages[0], 98, 194, 0);
                        // The bubble position follows cgStep in groups: 0 to 2, 3 to 7, 8 to 11,
                        // 12 to 14, then 15.
                        if (cgStep < 3) {
                            drawBubbles(g, 112, 184);
                        } else if (cgStep < 8) {
                            drawBubbles(g, 164, 184);
                        } else if (cgStep < 12) {
                            drawBubbles(g, 141, 184);
                        } else if (cgStep < 15) {
                            drawBubbles(g, 83, 184);
                        } else if (cgStep < 16) {
                            drawBubbles(g, 112, 184);
                        }
                        g.setColor(16444556);
                        if (cgStep == 0) {
                            g.drawImage(roleImages[0], 5, 204, 0);
                            this.lines = wrapText(this.introLines[0], 190, font, '\n');
                        } else if (cgStep == 1) {
                            g.drawImage(roleImages[0], 5, 204, 0);
                            this.lines = wrapText(this.introLines[1], 190, font, '\n');
                        } else if (cgStep == 2) {
                            g.drawImage(roleImages[0], 5, 204, 0);
                            this.lines = wrapText(this.introLines[2], 190, font, '\n');
                        } else if (cgStep == 3) {
                            g.drawImage(roleImages[2], 5, 204, 0);
                            this.lines = wrapText(this.introLines[3], 190, font, '\n');
                        } else if (cgStep == 4) {
                            g.drawImage(roleImages[2], 5, 204, 0);
                            this.lines = wrapText(this.introLines[4], 190, font, '\n');
                        } else if (cgStep == 5) {
                            g.drawImage(roleImages[2], 5, 204, 0);
                            this.lines = wrapText(this.introLines[5], 190, font, '\n');
                        } else if (cgStep == 6) {
                            g.drawImage(roleImages[2], 5, 204, 0);
                            this.lines = wrapText(this.introLines[6], 190, font, '\n');
                        } else if (cgStep == 7) {
                            g.drawImage(roleImages[2], 5, 204, 0);
                            this.lines = wrapText(this.introLines[7], 190, font, '\n');
                        } else if (cgStep == 8) {
                            g.drawImage(roleImages[1], 5, 204, 0);
                            this.lines = wrapText(this.introLines[8], 190, font, '\n');
                        } else if (cgStep == 9) {
                            g.drawImage(roleImages[1], 5, 204, 0);
                            this.lines = wrapText(this.introLines[9], 190, font, '\n');
                        } else if (cgStep == 10) {
                            g.drawImage(roleImages[1], 5, 204, 0);
                            this.lines = wrapText(this.introLines[10], 190, font, '\n');
                        } else if (cgStep == 11) {
                            g.drawImage(roleImages[1], 5, 204, 0);
                            this.lines = wrapText(this.introLines[11], 190, font, '\n');
                        } else if (cgStep == 12) {
                            g.drawImage(roleImages[3], 5, 204, 0);
                            this.lines = wrapText(this.introLines[12], 190, font, '\n');
                        } else if (cgStep == 13) {
                            g.drawImage(roleImages[3], 5, 204, 0);
                            this.lines = wrapText(this.introLines[13], 190, font, '\n');
                        } else if (cgStep == 14) {
                            g.drawImage(roleImages[3], 5, 204, 0);
                            this.lines = wrapText(this.introLines[14], 190, font, '\n');
                        } else if (cgStep == 15) {
                            g.drawImage(roleImages[0], 5, 204, 0);
                            this.lines = wrapText(this.introLines[15], 190, font, '\n');
                        }
                        // Lines are centred at x 125, the right part of the 240 px panel, with
                        // lineHeight+2 between them.
                        for (int i = 0; i < this.lines.length; i++) {
                            g.drawString(this.lines[i], 125, 250 + 8 + (i * (lineHeight + 2)), 17);
                        }
                    } else {
                        // cgStep grows by one each frame until spinOutFigure sets figureSpunOut
                        // and moves cgStep to 20.
                        if (!figureSpunOut) {
                            cgStep++;
                        }
                        // The gaps between these ranges leave the figure undrawn, so it blinks.
                        // Runs are three frames on and three off up to step 40, then two on and
                        // two off up to step 59.
                        if (cgStep < 20) {
                            g.drawImage(figureImages[0], 98, 194, 0);
                        } else if (cgStep >= 23) {
                            if (cgStep < 26) {
                                g.drawImage(figureImages[0], 98, 194, 0);
                            } else if (cgStep >= 29) {
                                if (cgStep < 32) {
                                    g.drawImage(figureImages[0], 98, 194, 0);
                                } else if (cgStep >= 35) {
                                    if (cgStep < 38) {
                                        g.drawImage(figureImages[0], 98, 194, 0);
                                    } else if (cgStep >= 41) {
                                        if (cgStep < 44) {
                                            g.drawImage(figureImages[0], 98, 194, 0);
                                        } else if (cgStep >= 46) {
                                            if (cgStep < 48) {
                                                g.drawImage(figureImages[0], 98, 194, 0);
                                            } else if (cgStep >= 50) {
                                                if (cgStep < 52) {
                                                    g.drawImage(figureImages[0], 98, 194, 0);
                                                } else if (cgStep >= 54) {
                                                    if (cgStep < 56) {
                                                        g.drawImage(figureImages[0], 98, 194, 0);
                                                    } else if (cgStep >= 58) {
                                                        if (cgStep < 60) {
                                                            g.drawImage(figureImages[0], 98, 194, 0);
                                                        } else if (cgStep < 120) {
                                                            spinOutFigure(g, 1);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (figureSpunOut) {
                            if (cgStep == 20) {
                                drawPanel(g, 0, 250, 20, 3);
                                g.setColor(16444556);
                                g.drawImage(roleImages[4], 5, 250 - roleImages[4].getHeight(), 0);
                                this.lines = wrapText(this.introLines[16], 190, font, '\n');
                                for (int i = 0; i < this.lines.length; i++) {
                                    g.drawString(this.lines[i], 125, 250 + 8 + (i * (lineHeight + 2)), 17);
                                }
                            } else if (cgStep == 21) {
                                drawPanel(g, 0, 250, 20, 3);
                                g.setColor(16444556);
                                g.drawImage(roleImages[5], 5, 250 - roleImages[5].getHeight(), 0);
                                this.lines = wrapText(this.introLines[17], 190, font, '\n');
                                for (int i = 0; i < this.lines.length; i++) {
                                    g.drawString(this.lines[i], 125, 250 + 8 + (i * (lineHeight + 2)), 17);
                                }
                            } else if (cgStep == 22) {
                                // Step 22 starts the finale and resets cgStep and the spin flag so
                                // the dialogue branches are skipped from now on.
                                cgEnding = true;
                                cgStep = 0;
                                figureSpunOut = false;
                            }
                        }
                    }
                }
                // The finale runs on cgEndStep: it counts up to 30 by itself and alternates the
                // two dengImages every five frames.
                if (cgEnding) {
                    // The counter stops at 30 by itself; only the confirm handling below pushes it
                    // further.
                    if (cgEndStep < 30) {
                        cgEndStep++;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    // Each frame draws the image and a mirrored copy to its right; the left copy's
                    // x is always computed from dengImages[1]'s width.
                    if (cgEndStep < 5) {
                        g.drawImage(dengImages[1], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        // The mirrored copy is anchored at the centre plus half the width, so the
                        // pair forms a symmetric image.
                        drawMirrored(g, dengImages[1], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                    } else if (cgEndStep < 10) {
                        g.drawImage(dengImages[0], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[0], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                    } else if (cgEndStep < 15) {
                        g.drawImage(dengImages[1], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[1], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                    } else if (cgEndStep < 20) {
                        g.drawImage(dengImages[0], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[0], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                    } else if (cgEndStep < 25) {
                        g.drawImage(dengImages[1], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[1], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                    } else if (cgEndStep < 30) {
                        g.drawImage(dengImages[0], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[0], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[0].getHeight()) / 2, 17);
                    } else if (cgEndStep == 30) {
                        g.drawImage(dengImages[1], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[1], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        drawPanel(g, 0, 250, 20, 3);
                        g.setColor(16444556);
                        g.drawImage(roleImages[0], 5, 204, 0);
                        // Only step 30 rewraps the text; earlier finale frames redraw whatever
                        // this.lines still holds from the last closing line.
                        this.lines = wrapText(this.introLines[18], 190, font, '\n');
                    }
                    // Up to 30, the figure stands centred above the panel with the text; from 31,
                    // spinOutImage spins it away and sets cgDone.
                    if (cgEndStep < 31) {
                        g.drawImage(figureImages[0], 120, 240 - figureImages[0].getHeight(), 17);
                        for (int i = 0; i < this.lines.length; i++) {
                            g.drawString(this.lines[i], 115 + 10, 250 + 8 + (i * (lineHeight + 2)), 17);
                        }
                    } else {
                        g.drawImage(dengImages[1], (240 - dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        drawMirrored(g, dengImages[1], (240 + dengImages[1].getWidth()) / 2, (320 - dengImages[1].getHeight()) / 2, 17);
                        // The spin starts once a confirm has pushed cgEndStep past 30.
                        spinOutImage(g, 1, figureImages[0]);
                    }
                }
                // On completion the game restores the game music, switches to the map and drops
                // every cutscene image set; state 45 loads them again if the cutscene is replayed.
                if (cgDone) {
                    setBackgroundMusic(cgMusicTrack);
                    changeScreen(3, false);
                    dengImages = null;
                    backImages = null;
                    roleImages = null;
                    figureImages = null;
                    talkImages = null;
                    bubbleImages = null;
                }
                // One confirm can advance several counters: the dialogue step while it is below
                // 16, the closing step after the spin, and the finale wait at 30.
                if (isConfirm(this.actionCode) || hasPendingAction()) {
                    if (cgStep < 16) {
                        cgStep++;
                    }
                    if (figureSpunOut) {
                        cgStep++;
                    }
                    // The break here only skips the rest of the confirm handling; the case ends
                    // right after anyway.
                    if (cgEnding && cgEndStep == 30) {
                        cgEndStep++;
                        break;
                    }
                }
                break;
            // Panel page; confirm advances panelStep.
            case 40:
                drawPanelAt(g, this.panelIndex);
                if (isConfirm(this.actionCode)) {
                    this.panelStep++;
                    break;
                }
                break;
            // Ending credits: the story text scrolls up one pixel per frame inside the lower half
            // of the screen, over the ending picture.
            case 41:
                if (winImage == null) {
                    winImage = loadImage("win.png");
                }
                // The text is rewrapped every frame at 220 px.
                this.lines = wrapText(endingStory, 220, font, '\n');
                // The scroll moves before drawing, so the first frame already starts at 319.
                winScrollY--;
                drawBackdrop(g, 0, 0, 240, 320);
                g.drawImage(winImage, 0, 0, 0);
                g.setColor(16444556);
                // The clip keeps the text inside the lower 160 px.
                g.setClip(0, 160, 240, 160);
                for (int i = 0; i < this.lines.length; i++) {
                    g.drawString(this.lines[i], 120, 320 + winScrollY + (i * lineHeight), 17);
                    if ((320 + winImage.getHeight() + winScrollY + (i * lineHeight)) < 0) {
                        introActive = false;
                        handCounts[3] = 2;
                        winScrollY = 0;
                        changeScreen(2, false);
                    }
                }
                break;
            // Mini-game chooser. Row 0 starts the big/small dice game and row 1 the dice duel,
            // both in state 43 with vsMode telling them apart; row 2 starts the snail race (44)
            // with its odds calculation pending.
            case 42:
                g.setColor(4007191);
                g.fillRect(0, 0, 240, 320);
                drawFrame(g, 50, 5, 10);
                g.setColor(16444556);
                g.drawString("选择游戏", 120, 18, 17);
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                for (int i = 0; i < 3; i++) {
                    drawFrame(g, 60, 100 + (i * 50), 8);
                    g.setColor(16444556);
                    g.drawString(choiceLabels[i], 120, 100 + (i * 50) + 8, 17);
                }
                // The bobbing cursor sits right of the frame of the current row, 50 px per row.
                drawBobbing(g, cursorImage, 200, 100 + (50 * menuRow) + 10, 17);
                if (isUp(this.actionCode)) {
                    if (menuRow > 0) {
                        menuRow--;
                        break;
                    } else {
                        menuRow = 2;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    if (menuRow < 2) {
                        menuRow++;
                        break;
                    } else {
                        menuRow = 0;
                        break;
                    }
                } else if (isConfirm(this.actionCode)) {
                    // Single mode starts at stage 0, choosing big or small; the duel skips
                    // straight to betting (stage 1).
                    if (menuRow == 0) {
                        goTo(43);
                        stage = 0;
                        menuRow = 0;
                        bigSmallChoice = 0;
                        vsMode = false;
                        break;
                    } else if (menuRow == 1) {
                        goTo(43);
                        vsMode = true;
                        menuRow = 0;
                        stage = 1;
                        break;
                    } else {
                        goTo(44);
                        this.raceState = 0;
                        this.calculating = true;
                        break;
                    }
                } else if (isBack(this.actionCode)) {
                    goTo(3);
                    break;
                }
                break;
            // Dice games in stages: 0 picks big or small, 1 sets the bet, 2 shakes and reveals. In
            // vsMode the left cup (the computer, per the result labels) rolls first into cupDie*,
            // then the player into duelDie*.
            case 43:
                g.drawImage(menuBackground, 0, 0, 0);
                g.drawImage(confirmButton, 0, 320, 36);
                drawMirrored(g, confirmButton, 240, 320, 40);
                g.setColor(16444556);
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                // Each stage block ends with a break, so only one stage is handled per frame.
                if (stage == 0) {
                    drawFrame(g, 60, 5, 8);
                    g.setColor(16444556);
                    if (!vsMode) {
                        g.drawString("选择大小", 120, 18, 17);
                    }
                    // Money is kept in silver: money/1000 is shown as gold and the remainder as
                    // silver, so 12345 shows 12 gold 345 silver.
                    g.drawString("剩余金钱：" + player.money / 1000 + "金" + (player.money - ((player.money / 1000) * 1000)) + "银", 120, 50, 17);
                    g.drawImage(coinImage, confirmButton.getWidth() - 1, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10, 24);
                    drawMirrored(g, coinImage, 121, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10, 0);
                    g.drawImage(leftArrow, 104, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10 + 8, 24);
                    g.drawImage(rightArrow, 136, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10 + 8, 0);
                    // The cursor x is 80 + choice*80, putting it under the left or right option.
                    g.drawImage(cursorImage, 80 + ((bigSmallChoice * 240) / 3), 320 - cursorImage.getHeight() - 20, 17);
                    if (isConfirm(this.actionCode)) {
                        stage = 1;
                    } else if (isBack(this.actionCode)) {
                        bigSmallChoice = 0;
                        goTo(42);
                    } else if (isLeft(this.actionCode)) {
                        if (bigSmallChoice > 0) {
                            bigSmallChoice--;
                        }
                    } else if (isRight(this.actionCode) && bigSmallChoice < 1) {
                        bigSmallChoice++;
                    }
                    break;
                }
                // Betting stage, shared by both dice modes.
                if (stage == 1) {
                    drawFrame(g, 70, 5, 6);
                    g.setColor(16444556);
                    g.drawString("请下注", 120, 18, 17);
                    g.drawString("剩余金钱：" + player.money / 1000 + "金" + (player.money - ((player.money / 1000) * 1000)) + "银", 120, 50, 17);
                    g.drawImage(goldImage, 80, 320 - confirmButton.getHeight() + 40, 17);
                    g.drawImage(silverImage, 80, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10, 17);
                    g.drawImage(slotFrame, 160, 320 - confirmButton.getHeight() + 40, 17);
                    g.drawImage(slotFrame, 160, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10, 17);
                    g.drawImage(arrowLeft, 160 - (slotFrame.getWidth() / 2) - 15, 320 - confirmButton.getHeight() + 40 + (menuRow * (goldImage.getHeight() + 10)), 17);
                    g.drawImage(arrowRight, 160 + (slotFrame.getWidth() / 2) + 15, 320 - confirmButton.getHeight() + 40 + (menuRow * (goldImage.getHeight() + 10)), 17);
                    // The two slots show the gold and silver bet.
                    g.drawString("" + betGold, 160, 320 - confirmButton.getHeight() + 40 + 3, 17);
                    g.drawString("" + betSilver, 160, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10 + 3, 17);
                    // The zero-bet warning stays 11 frames and then hides itself.
                    if (betWarning) {
                        warnTimer++;
                        drawFrame(g, 50, 160, 10);
                        g.setColor(16444556);
                        g.drawString("下注不能为零", 120, 168, 17);
                        if (warnTimer > 10) {
                            warnTimer = 0;
                            betWarning = false;
                        }
                    }
                    if (isConfirm(this.actionCode)) {
                        // A zero bet is refused: only the warning is set, and the stage stays 1.
                        if (betGold == 0 && betSilver == 0) {
                            betWarning = true;
                        } else {
                            betWarning = false;
                            stage = 2;
                        }
                        // In the duel, confirm always gives the first roll to the left cup, even
                        // when the bet was refused.
                        if (vsMode) {
                            leftTurn = true;
                        }
                    } else if (isBack(this.actionCode)) {
                        menuRow = 0;
                        betGold = 0;
                        betSilver = 0;
                        goTo(42);
                    } else if (isUp(this.actionCode)) {
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = 1;
                        }
                    } else if (isDown(this.actionCode)) {
                        if (menuRow < 1) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                    } else if (isLeft(this.actionCode)) {
                        // Left lowers the bet on the current row; gold stops at 0.
                        if (menuRow == 0) {
                            if (betGold > 0) {
                                betGold--;
                            }
                        } else if (menuRow == 1 && betSilver > 0) {
                            // Silver moves in steps of 50.
                            betSilver -= 50;
                        }
                    } else if (isRight(this.actionCode)) {
                        if (menuRow == 0) {
                            // Gold rises to at most 10, and only while money covers the new total.
                            // With 3500 silver and no silver bet, gold stops at 3 because 4000
                            // exceeds 3500.
                            if (betGold < 10 && player.money >= ((betGold + 1) * 1000) + betSilver) {
                                betGold++;
                            }
                            // At 10 gold the silver bet is cleared, so the largest bet is exactly
                            // 10 gold.
                            if (betGold == 10) {
                                betSilver = 0;
                            }
                        } else if (menuRow == 1) {
                            // Silver rises to 950 in steps of 50 while affordable.
                            if (betSilver < 950 && player.money >= (betGold * 1000) + betSilver + 50) {
                                betSilver += 50;
                            }
                            // If gold is at 10, a right press on silver lowers gold to 9 and adds
                            // 50 silver on top of any 50 just added.
                            if (betGold == 10) {
                                betGold = 9;
                                betSilver += 50;
                            }
                        }
                    }
                    break;
                }
                // Shake and reveal stage.
                if (stage == 2) {
                    drawFrame(g, 60, 5, 8);
                    g.setColor(16444556);
                    // In this stage betWarning doubles as the result-ready flag, which switches
                    // the heading to the result title.
                    if (betWarning) {
                        g.drawString("牌局结果", 120, 18, 17);
                    } else {
                        g.drawString("牌局开始", 120, 18, 17);
                    }
                    g.drawImage(coinImage, confirmButton.getWidth() - 1, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10, 24);
                    drawMirrored(g, coinImage, 121, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10, 0);
                    if (!vsMode) {
                        g.drawImage(leftArrow, 104, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10 + 8, 24);
                        g.drawImage(rightArrow, 136, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - coinImage.getHeight() / 2 - 10 + 8, 0);
                        // In single mode, the plate and cup sit over the chosen side, 80 px apart.
                        g.drawImage(plateImage, 80 + (bigSmallChoice * 80), 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - 20, 17);
                        // menuRow is reused as the cup's sideways shake offset, -4 or 4, and is
                        // set back to 0 once the shaking ends.
                        g.drawImage(cupImage, 80 + menuRow + (bigSmallChoice * 80), 320 - confirmButton.getHeight() + 20 + cupLiftA, 17);
                    } else {
                        g.drawImage(plateImage, 80, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - 20, 17);
                        g.drawImage(cupImage, 80 + menuRow, 320 - confirmButton.getHeight() + 20 + cupLiftA, 17);
                        g.drawImage(plateImage, 160, 320 - confirmButton.getHeight() + confirmButton.getHeight() / 2 - 20, 17);
                        // In the duel, the right cup shakes by cupShakeB and lifts by cupLiftB
                        // independently of the left one.
                        g.drawImage(cupImage, 80 + cupShakeB + 80, 320 - confirmButton.getHeight() + 20 + cupLiftB, 17);
                        g.drawImage(plateBottomImage, 160, 320 - confirmButton.getHeight() - cupImage.getHeight() + 10 + cupLiftB, 17);
                        // The left cup's dice appear as soon as that cup is fully lifted.
                        if (cupLiftA == -20) {
                            drawCupDice(g, 80 - (diceImage.getWidth() / 2), 320 - confirmButton.getHeight() - 40, 0);
                        }
                    }
                    // roundTimer drives the round: frames 1 to 29 shake, frame 30 rolls die A,
                    // frames 31 and 32 die B, frame 33 die C, and after that the cup lifts.
                    roundTimer++;
                    if (roundTimer < 30) {
                        // shake the cup from side to side
                        if (!vsMode) {
                            // Once a swing flag is set, the offset flips between -4 and 4 on every
                            // frame.
                            if (menuRow == -4) {
                                this.swingLeft = true;
                                this.swingRight = false;
                            }
                            if (menuRow == 4) {
                                this.swingRight = true;
                                this.swingLeft = false;
                            }
                            if (this.swingLeft) {
                                menuRow = 4;
                            }
                            if (this.swingRight) {
                                menuRow = -4;
                            }
                        } else if (leftTurn) {
                            if (menuRow == -4) {
                                this.swingLeft = true;
                                this.swingRight = false;
                            }
                            if (menuRow == 4) {
                                this.swingRight = true;
                                this.swingLeft = false;
                            }
                            if (this.swingLeft) {
                                menuRow = 4;
                            }
                            if (this.swingRight) {
                                menuRow = -4;
                            }
                        } else {
                            if (cupShakeB == -4) {
                                this.swingLeft = true;
                                this.swingRight = false;
                            }
                            if (cupShakeB == 4) {
                                this.swingRight = true;
                                this.swingLeft = false;
                            }
                            if (this.swingLeft) {
                                cupShakeB = 4;
                            }
                            if (this.swingRight) {
                                cupShakeB = -4;
                            }
                        }
                    } else if (roundTimer < 31) {
                        if (!vsMode) {
                            if (!this.rolledDieA) {
                                // Math.abs(nextInt()) % 6 + 1 gives 1 to 6. The rolled flag keeps
                                // each die from being rolled twice in a round.
                                this.cupDieA = Math.abs(new Random().nextInt()) % 6 + 1;
                                this.rolledDieA = true;
                            }
                        } else if (!this.rolledDieA) {
                            if (leftTurn) {
                                this.cupDieA = Math.abs(new Random().nextInt()) % 6 + 1;
                            } else {
                                this.duelDieA = Math.abs(new Random().nextInt()) % 6 + 1;
                            }
                            this.rolledDieA = true;
                        }
                        menuRow = 0;
                        cupShakeB = 0;
                    } else if (roundTimer < 33) {
                        if (!vsMode) {
                            if (!this.rolledDieB) {
                                this.cupDieB = Math.abs(new Random().nextInt()) % 6 + 1;
                                this.rolledDieB = true;
                            }
                        } else if (!this.rolledDieB) {
                            if (leftTurn) {
                                this.cupDieB = Math.abs(new Random().nextInt()) % 6 + 1;
                            } else {
                                this.duelDieB = Math.abs(new Random().nextInt()) % 6 + 1;
                            }
                            this.rolledDieB = true;
                        }
                    } else if (roundTimer < 34) {
                        if (!vsMode) {
                            if (!this.rolledDieC) {
                                this.cupDieC = Math.abs(new Random().nextInt()) % 6 + 1;
                                this.rolledDieC = true;
                            }
                        } else if (!this.rolledDieC) {
                            if (leftTurn) {
                                this.cupDieC = Math.abs(new Random().nextInt()) % 6 + 1;
                            } else {
                                this.duelDieC = Math.abs(new Random().nextInt()) % 6 + 1;
                            }
                            this.rolledDieC = true;
                        }
                    } else if (!vsMode) {
                        if (cupLiftA > -20) {
                            cupLiftA -= 2;
                        } else {
                            // With the cup up, the dice show for 29 frames, then betWarning marks
                            // the result as ready.
                            resultTimer++;
                            if (resultTimer < 30) {
                                drawCupDice(g, (80 - (diceImage.getWidth() / 2)) + (bigSmallChoice * 80), 320 - confirmButton.getHeight() - 40, 0);
                            } else {
                                betWarning = true;
                            }
                        }
                    } else {
                        if (cupLiftB > -20 && !leftTurn) {
                            cupLiftB -= 2;
                        }
                        if (cupLiftA > -20 && leftTurn) {
                            cupLiftA -= 2;
                        }
                        // This test passes whenever the left cup has reached -20.
                        if ((cupLiftA == -20 && cupLiftB == -20) || cupLiftA == -20) {
                            drawCupDice(g, 80 - (diceImage.getWidth() / 2), 320 - confirmButton.getHeight() - 40, 0);
                            // The computer's turn ends 31 frames after its reveal; the round
                            // counters and rolled flags reset so the same phases replay for the
                            // player.
                            if (leftTurn) {
                                resultTimer++;
                                if (resultTimer > 30) {
                                    leftTurn = false;
                                    roundTimer = 0;
                                    resultTimer = 0;
                                    this.rolledDieA = false;
                                    this.rolledDieB = false;
                                    this.rolledDieC = false;
                                }
                            } else {
                                drawDuelDice(g, (80 - (diceImage.getWidth() / 2)) + 80, 320 - confirmButton.getHeight() - 40, 0);
                                resultTimer++;
                                if (resultTimer > 30) {
                                    roundTimer = 0;
                                    resultTimer = 0;
                                    betWarning = true;
                                }
                            }
                        }
                    }
                    // Result display; single mode and the duel have separate layouts.
                    if (betWarning) {
                        if (!vsMode) {
                            // Choice 0 wins on resultBig and choice 1 on resultSmall.
                            if (bigSmallChoice == 0 && this.resultBig || bigSmallChoice == 1 && this.resultSmall) {
                                this.playerWon = true;
                            } else {
                                this.playerWon = false;
                            }
                            drawPanel(g, 20, 60, 16, 20);
                            drawCupDice(g, 120 - diceImage.getWidth() / 2, 80, 0);
                            // The clip shows one 52 by 52 half of bigSmallImage; the small result
                            // shifts the image left by half its width to show the other half.
                            g.setClip(120 - bigSmallImage.getWidth() / 4, 80 + diceImage.getHeight() + 10, 52, 52);
                            if (this.resultBig) {
                                g.drawImage(bigSmallImage, 120 - bigSmallImage.getWidth() / 4, 80 + diceImage.getHeight() + 10, 0);
                            }
                            // Both halves are checked separately, so if both flags were set, the
                            // later draw would overwrite the earlier one inside the clip.
                            if (this.resultSmall) {
                                g.drawImage(bigSmallImage, 120 - bigSmallImage.getWidth() / 4 - bigSmallImage.getWidth() / 2, 80 + diceImage.getHeight() + 10, 0);
                            }
                            g.setClip(0, 0, 240, 320);
                            g.setColor(16444556);
                            g.drawString("下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 20 + bigSmallImage.getHeight(), 17);
                            if (this.playerWon) {
                                g.setColor(4575525);
                                g.drawString("恭喜获胜！", 120, 80 + diceImage.getHeight() + 60 + bigSmallImage.getHeight(), 17);
                                g.drawString("获得：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 85 + bigSmallImage.getHeight(), 17);
                            } else {
                                g.setColor(15606306);
                                g.drawString("很遗憾！", 120, 80 + diceImage.getHeight() + 60 + bigSmallImage.getHeight(), 17);
                                g.drawString("失去：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 85 + bigSmallImage.getHeight(), 17);
                            }
                            g.setColor(16444556);
                            g.drawString("确定", 0, 320, 36);
                            // Money changes only on confirm: a win adds the bet (gold*1000 +
                            // silver) and a loss subtracts it.
                            if (isConfirm(this.actionCode)) {
                                if (this.playerWon) {
                                    player.money = player.money + betGold * 1000 + betSilver;
                                } else {
                                    player.money = player.money - (betGold * 1000 + betSilver);
                                }
                                // Everything is reset to stage 0, including the big/small flags,
                                // ready for the next round.
                                this.playerWon = false;
                                stage = 0;
                                bigSmallChoice = 0;
                                betWarning = false;
                                resultTimer = 0;
                                cupLiftA = 0;
                                roundTimer = 0;
                                this.rolledDieA = false;
                                this.rolledDieB = false;
                                this.rolledDieC = false;
                                betGold = 0;
                                betSilver = 0;
                                this.resultBig = false;
                                this.resultSmall = false;
                            }
                            break;
                        }
                        // Duel result: the computer's dice above, the player's below; duelWon
                        // decides the payout.
                        drawPanel(g, 20, 60, 16, 20);
                        g.setColor(16444556);
                        g.drawString("电脑：", 120 - diceImage.getWidth() / 2, 65, 17);
                        drawCupDice(g, 120 - diceImage.getWidth() / 2, 90, 0);
                        g.setColor(16444556);
                        g.drawString("玩家：", 120 - diceImage.getWidth() / 2, 130, 17);
                        drawDuelDice(g, 120 - diceImage.getWidth() / 2, 155, 0);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(16444556);
                        g.drawString("下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 30 + bigSmallImage.getHeight(), 17);
                        // The win and loss texts repeat the stake because the payout equals the
                        // bet.
                        if (this.duelWon) {
                            g.setColor(4575525);
                            g.drawString("恭喜获胜！", 120, 80 + diceImage.getHeight() + 60 + bigSmallImage.getHeight(), 17);
                            g.drawString("获得：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 85 + bigSmallImage.getHeight(), 17);
                        } else {
                            g.setColor(15606306);
                            g.drawString("很遗憾！", 120, 80 + diceImage.getHeight() + 60 + bigSmallImage.getHeight(), 17);
                            g.drawString("失去：" + betGold + " 金  " + betSilver + " 银", 120, 80 + diceImage.getHeight() + 85 + bigSmallImage.getHeight(), 17);
                        }
                        g.setColor(16444556);
                        g.drawString("确定", 0, 320, 36);
                        if (isConfirm(this.actionCode)) {
                            if (this.duelWon) {
                                player.money = player.money + betGold * 1000 + betSilver;
                            } else {
                                player.money = player.money - (betGold * 1000 + betSilver);
                            }
                            this.duelWon = false;
                            // The duel goes back to the betting stage (1) because it has no
                            // big/small choice; cupLiftB is reset as well.
                            stage = 1;
                            bigSmallChoice = 0;
                            betWarning = false;
                            resultTimer = 0;
                            cupLiftA = 0;
                            cupLiftB = 0;
                            roundTimer = 0;
                            this.rolledDieA = false;
                            this.rolledDieB = false;
                            this.rolledDieC = false;
                            betGold = 0;
                            betSilver = 0;
                        }
                    }
                }
                break;
            // Snail race in raceState steps: 0 computes odds and picks a lane, 1 bets, 2 plays the
            // start animation, 3 runs, 4 blinks the finish line, 5 shows the results. The four
            // lanes are animated and moved in every step except 5.
            case 44: {
                // trackTop is derived from the track image's height, and all lane y positions are
                // offsets from it.
                int trackTop = 320 - trackImage.getHeight() - 11;
                g.drawImage(menuBackground, 0, 0, 0);
                g.drawImage(trackImage, 0, 320, 36);
                drawFrame(g, 60, 5, 8);
                g.setColor(16444556);
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                // Step 4 is drawn before the shared heading so the blinking line and bet summary
                // sit under it.
                if (this.raceState == 4) {
                    g.setColor(16444556);
                    g.drawString("触线瞬间", 120, 18, 17);
                    g.drawString("已选择 " + (this.raceChoice + 1) + "号跑道蜗牛", 120, 50, 17);
                    g.drawString("下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 75, 17);
                    this.raceTick++;
                    // the finish line blinks
                    if (this.raceTick % 2 == 0) {
                        g.setColor(16711680);
                        g.drawLine(216, trackTop + 11 + 3, 216, 320 - 7);
                    } else {
                        g.setColor(16777215);
                        g.drawLine(216, trackTop + 11 + 3, 216, 320 - 7);
                    }
                    // After 51 blink frames the winner is compared with the chosen lane and the
                    // results step begins.
                    if (this.raceTick > 50) {
                        this.raceTick = 0;
                        if (this.raceChoice == this.raceWinner) {
                            this.raceWon = true;
                        } else {
                            this.raceWon = false;
                        }
                        this.raceState = 5;
                    }
                }
                g.setColor(16444556);
                // Choosing step: the bobbing cursor marks the chosen lane, 37 px per lane.
                if (this.raceState == 0) {
                    g.drawString("选择蜗牛", 120, 18, 17);
                    g.drawString("剩余金钱：" + player.money / 1000 + "金" + (player.money - ((player.money / 1000) * 1000)) + "银", 120, 50, 17);
                    drawBobbing(g, cursorImage, 30 + cursorImage.getWidth(), 176 + (this.raceChoice * 37), 0);
                    // Odds are drawn in rotation, one lane per frame (calcTick mod 4), each lane
                    // once thanks to its ready flag. Each value is an index from 0 to 9 into
                    // oddsValues.
                    if (this.calculating) {
                        drawFrame(g, 45, 160, 11);
                        g.setColor(16444556);
                        g.drawString("开始计算赔率...", 120, 168, 17);
                        // After 26 frames the calculation ends and the odds are shown.
                        this.calcTick++;
                        if (this.calcTick % 4 == 0) {
                            if (!this.readyA) {
                                this.oddsA = Math.abs(new Random().nextInt()) % 10;
                                this.readyA = true;
                            }
                        } else if (this.calcTick % 4 == 1) {
                            if (!this.readyB) {
                                this.oddsB = Math.abs(new Random().nextInt()) % 10;
                                this.readyB = true;
                            }
                        } else if (this.calcTick % 4 == 2) {
                            if (!this.readyC) {
                                this.oddsC = Math.abs(new Random().nextInt()) % 10;
                                this.readyC = true;
                            }
                        } else if (this.calcTick % 4 == 3 && !this.readyD) {
                            this.oddsD = Math.abs(new Random().nextInt()) % 10;
                            this.readyD = true;
                        }
                        // By frame 26 every lane has had several turns, so all four ready flags
                        // are set.
                        if (this.calcTick > 25) {
                            this.calculating = false;
                        }
                    } else {
                        // Each lane's odds are shown as 1 to oddsValues[index], beside its lane.
                        g.drawString("赔率： 1：" + this.oddsValues[this.oddsA], 140, 175, 17);
                        g.drawString("赔率： 1：" + this.oddsValues[this.oddsB], 140, 210, 17);
                        g.drawString("赔率： 1：" + this.oddsValues[this.oddsC], 140, 245, 17);
                        g.drawString("赔率： 1：" + this.oddsValues[this.oddsD], 140, 245 + 40, 17);
                    }
                    // Input is ignored while odds are still being calculated.
                    if (!this.calculating) {
                        if (isConfirm(this.actionCode)) {
                            this.raceState = 1;
                            menuRow = 0;
                            betWarning = false;
                        } else if (isBack(this.actionCode)) {
                            // Leaving clears the ready flags so the next race draws new odds.
                            goTo(42);
                            this.readyD = false;
                            this.readyC = false;
                            this.readyB = false;
                            this.readyA = false;
                            this.calculating = false;
                            this.calcTick = 0;
                        } else if (isUp(this.actionCode)) {
                            if (this.raceChoice > 0) {
                                this.raceChoice--;
                            } else {
                                this.raceChoice = 3;
                            }
                        } else if (isDown(this.actionCode)) {
                            if (this.raceChoice < 3) {
                                this.raceChoice++;
                            } else {
                                this.raceChoice = 0;
                            }
                        }
                    }
                } else if (this.raceState == 1) {
                    // Betting step, with the same gold and silver rules as the dice games.
                    g.drawString("请下注", 120, 18, 17);
                    g.drawImage(goldImage, 80, 320 - confirmButton.getHeight() + 40, 17);
                    g.drawImage(silverImage, 80, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10, 17);
                    g.drawImage(slotFrame, 160, 320 - confirmButton.getHeight() + 40, 17);
                    g.drawImage(slotFrame, 160, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10, 17);
                    g.drawImage(arrowLeft, 160 - (slotFrame.getWidth() / 2) - 15, 320 - confirmButton.getHeight() + 40 + (menuRow * (goldImage.getHeight() + 10)), 17);
                    g.drawImage(arrowRight, 160 + (slotFrame.getWidth() / 2) + 15, 320 - confirmButton.getHeight() + 40 + (menuRow * (goldImage.getHeight() + 10)), 17);
                    g.drawString("" + betGold, 160, 320 - confirmButton.getHeight() + 40 + 3, 17);
                    g.drawString("" + betSilver, 160, 320 - confirmButton.getHeight() + 40 + goldImage.getHeight() + 10 + 3, 17);
                    g.drawString("剩余金钱：" + player.money / 1000 + "金" + (player.money - ((player.money / 1000) * 1000)) + "银", 120, 50, 17);
                    g.drawString("已选择 " + (this.raceChoice + 1) + "号跑道蜗牛", 120, 75, 17);
                    if (betWarning) {
                        warnTimer++;
                        drawFrame(g, 50, 160, 10);
                        g.setColor(16444556);
                        g.drawString("下注不能为零", 120, 168, 17);
                        if (warnTimer > 10) {
                            warnTimer = 0;
                            betWarning = false;
                        }
                    }
                    // A zero bet shows the warning and stays in this step.
                    if (isConfirm(this.actionCode)) {
                        if (betGold == 0 && betSilver == 0) {
                            betWarning = true;
                        } else {
                            betWarning = false;
                            this.raceState = 2;
                        }
                    } else if (isBack(this.actionCode)) {
                        menuRow = 0;
                        betGold = 0;
                        betSilver = 0;
                        this.raceState = 0;
                    } else if (isUp(this.actionCode)) {
                        if (menuRow > 0) {
                            menuRow--;
                        } else {
                            menuRow = 1;
                        }
                    } else if (isDown(this.actionCode)) {
                        if (menuRow < 1) {
                            menuRow++;
                        } else {
                            menuRow = 0;
                        }
                    } else if (isLeft(this.actionCode)) {
                        if (menuRow == 0) {
                            if (betGold > 0) {
                                betGold--;
                            }
                        } else if (menuRow == 1 && betSilver > 0) {
                            betSilver -= 50;
                        }
                    } else if (isRight(this.actionCode)) {
                        if (menuRow == 0) {
                            if (betGold < 10 && player.money >= ((betGold + 1) * 1000) + betSilver) {
                                betGold++;
                            }
                            if (betGold == 10) {
                                betSilver = 0;
                            }
                        } else if (menuRow == 1) {
                            if (betSilver < 950 && player.money >= (betGold * 1000) + betSilver + 50) {
                                betSilver += 50;
                            }
                            if (betGold == 10) {
                                betGold = 9;
                                betSilver += 50;
                            }
                        }
                    }
                } else if (this.raceState == 2) {
                    // Start step: plays action 0 of the race animation before the snails move.
                    g.drawString("比赛开始", 120, 18, 17);
                    g.drawString("已选择 " + (this.raceChoice + 1) + "号跑道蜗牛", 120, 50, 17);
                    g.drawString("下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 75, 17);
                    // The animation is fetched by id every frame.
                    Animation snailAnim = loadAnimation(this.raceAnimId);
                    this.raceFrame++;
                    // raceCount advances every second frame.
                    if (this.raceFrame >= 2) {
                        this.raceFrame = 0;
                        this.raceCount++;
                    }
                    // Past the animation's last frame, raceCount stays on that frame and the race
                    // starts.
                    if (this.raceCount > snailAnim.frameCounts[0] - 1) {
                        this.raceState = 3;
                        this.raceCount = snailAnim.frameCounts[0] - 1;
                        this.raceRunning = true;
                    }
                    // The frame to draw is looked up from action 0 at raceCount.
                    this.raceAnimFrame = getAnimFrame(snailAnim, 0, this.raceCount);
                    drawAnimation(this.raceAnimId, g, 120, 160, this.raceAnimFrame, false, false);
                } else if (this.raceState == 3) {
                    // Running step: only the heading and bet summary are drawn here; the movement
                    // happens below.
                    g.drawString("比赛开始", 120, 18, 17);
                    g.drawString("已选择 " + (this.raceChoice + 1) + "号跑道蜗牛", 120, 50, 17);
                    g.drawString("下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 75, 17);
                }
                // Lane animation and movement, shared by all steps except the results.
                if (this.raceState != 5) {
                    Animation laneAnimA = loadAnimation(this.snailAnimA);
                    Animation laneAnimB = loadAnimation(this.snailAnimB);
                    Animation laneAnimC = loadAnimation(this.snailAnimC);
                    Animation laneAnimD = loadAnimation(this.snailAnimD);
                    // Ticks stop while the finish line blinks, which freezes the snails'
                    // animation.
                    if (this.raceState != 4) {
                        this.tickA++;
                    }
                    // A lane steps its animation when its tick reaches its delay, which is random
                    // from 1 to 3 during the race, and wraps at the current action's frame count.
                    if (this.tickA >= this.stepDelayA) {
                        this.tickA = 0;
                        this.stepIndexA++;
                    }
                    // The wrap uses frameCounts of snailAction, so changing the action also
                    // changes the wrap point.
                    if (this.stepIndexA > laneAnimA.frameCounts[this.snailAction] - 1) {
                        this.stepIndexA = 0;
                    }
                    this.frameA = getAnimFrame(laneAnimA, this.snailAction, this.stepIndexA);
                    if (this.raceState != 4) {
                        this.tickB++;
                    }
                    if (this.tickB >= this.stepDelayB) {
                        this.tickB = 0;
                        this.stepIndexB++;
                    }
                    if (this.stepIndexB > laneAnimB.frameCounts[this.snailAction] - 1) {
                        this.stepIndexB = 0;
                    }
                    this.frameB = getAnimFrame(laneAnimB, this.snailAction, this.stepIndexB);
                    if (this.raceState != 4) {
                        this.tickC++;
                    }
                    if (this.tickC >= this.stepDelayC) {
                        this.tickC = 0;
                        this.stepIndexC++;
                    }
                    if (this.stepIndexC > laneAnimC.frameCounts[this.snailAction] - 1) {
                        this.stepIndexC = 0;
                    }
                    this.frameC = getAnimFrame(laneAnimC, this.snailAction, this.stepIndexC);
                    if (this.raceState != 4) {
                        this.tickD++;
                    }
                    if (this.tickD >= this.stepDelayD) {
                        this.tickD = 0;
                        this.stepIndexD++;
                    }
                    if (this.stepIndexD > laneAnimD.frameCounts[this.snailAction] - 1) {
                        this.stepIndexD = 0;
                    }
                    this.frameD = getAnimFrame(laneAnimD, this.snailAction, this.stepIndexD);
                    // Lanes sit 36 px apart below trackTop, each offset right by its own distance.
                    drawAnimation(this.snailAnimA, g, 30 + this.snailX0, trackTop + 36, this.frameA, false, false);
                    drawAnimation(this.snailAnimB, g, 30 + this.snailX1, trackTop + 72, this.frameB, false, false);
                    drawAnimation(this.snailAnimC, g, 30 + this.snailX2, trackTop + 108, this.frameC, false, false);
                    drawAnimation(this.snailAnimD, g, 30 + this.snailX3, trackTop + 144, this.frameD, false, false);
                    // Movement only happens once the start animation has finished.
                    if (this.raceRunning) {
                        this.laneTurn++;
                        this.stepTick++;
                        // While running, every lane uses action 1.
                        this.snailAction = 1;
                        // the chosen snail runs slower the higher its odds
                        if (this.laneTurn % 4 == 0) {
                            // One lane moves per frame in rotation. A lane that was not chosen
                            // moves 0 to 4 px. The chosen lane moves 0 to 4 px only while stepTick
                            // mod 100 is below 100-(odds*5-5), and 0 to 3 px otherwise.
                            if (this.raceChoice != 0) {
                                this.snailX0 += Math.abs(new Random().nextInt()) % 5;
                            } else if (this.stepTick % 100 < (100 - ((this.oddsValues[this.oddsA] * 5) - 5))) {
                                this.snailX0 += Math.abs(new Random().nextInt()) % 5;
                            } else {
                                this.snailX0 += Math.abs(new Random().nextInt()) % 4;
                            }
                            // Each move also draws a new animation delay of 1 to 3.
                            this.stepDelayA = (Math.abs(new Random().nextInt()) % 3) + 1;
                        } else if (this.laneTurn % 4 == 1) {
                            if (this.raceChoice != 1) {
                                this.snailX1 += Math.abs(new Random().nextInt()) % 5;
                            } else if (this.stepTick % 100 < (100 - ((this.oddsValues[this.oddsB] * 5) - 5))) {
                                this.snailX1 += Math.abs(new Random().nextInt()) % 5;
                            } else {
                                this.snailX1 += Math.abs(new Random().nextInt()) % 4;
                            }
                            this.stepDelayB = (Math.abs(new Random().nextInt()) % 3) + 1;
                        } else if (this.laneTurn % 4 == 2) {
                            if (this.raceChoice != 2) {
                                this.snailX2 += Math.abs(new Random().nextInt()) % 5;
                            } else if (this.stepTick % 100 < (100 - ((this.oddsValues[this.oddsC] * 5) - 5))) {
                                this.snailX2 += Math.abs(new Random().nextInt()) % 5;
                            } else {
                                this.snailX2 += Math.abs(new Random().nextInt()) % 4;
                            }
                            this.stepDelayC = (Math.abs(new Random().nextInt()) % 3) + 1;
                        } else if (this.laneTurn % 4 == 3) {
                            if (this.raceChoice != 3) {
                                this.snailX3 += Math.abs(new Random().nextInt()) % 5;
                            } else if (this.stepTick % 100 < (100 - ((this.oddsValues[this.oddsD] * 5) - 5))) {
                                this.snailX3 += Math.abs(new Random().nextInt()) % 5;
                            } else {
                                this.snailX3 += Math.abs(new Random().nextInt()) % 4;
                            }
                            this.stepDelayD = (Math.abs(new Random().nextInt()) % 3) + 1;
                        }
                    }
                    // A lane finishes when its x plus the stepTable entry for its current
                    // animation frame reaches 218. Later checks overwrite earlier ones, so if
                    // several lanes cross in the same frame, the highest lane number wins.
                    if (this.snailX0 + this.stepTable[this.stepIndexA] >= 218) {
                        this.raceWinner = 0;
                        this.laneTurn = 0;
                        this.raceRunning = false;
                        this.raceState = 4;
                    }
                    if (this.snailX1 + this.stepTable[this.stepIndexB] >= 218) {
                        this.raceWinner = 1;
                        this.laneTurn = 0;
                        this.raceRunning = false;
                        this.raceState = 4;
                    }
                    if (this.snailX2 + this.stepTable[this.stepIndexC] >= 218) {
                        this.raceWinner = 2;
                        this.laneTurn = 0;
                        this.raceRunning = false;
                        this.raceState = 4;
                    }
                    if (this.snailX3 + this.stepTable[this.stepIndexD] >= 218) {
                        this.raceWinner = 3;
                        this.laneTurn = 0;
                        this.raceRunning = false;
                        this.raceState = 4;
                    }
                }
                // Results step: winner, chosen lane, its odds and the payout.
                if (this.raceState == 5) {
                    drawFrame(g, 60, 5, 8);
                    g.setColor(16444556);
                    g.drawString("比赛结果", 120, 18, 17);
                    drawPanel(g, 20, 60, 16, 20);
                    g.setColor(16768768);
                    g.drawString("第一名：", 120, 65, 17);
                    g.setColor(16444556);
                    g.drawString("" + (this.raceWinner + 1) + "号跑道蜗牛！", 120, 65 + 25, 17);
                    g.setColor(16768768);
                    g.drawString("您下注的是：", 120, 65 + 50, 17);
                    g.setColor(16444556);
                    g.drawString("" + (this.raceChoice + 1) + "号跑道蜗牛！", 120, 65 + 75, 17);
                    // The odds shown are those of the lane the player chose.
                    if (this.raceChoice == 0) {
                        g.drawString("赔率为:" + this.oddsValues[this.oddsA], 120, 65 + 100, 17);
                    } else if (this.raceChoice == 1) {
                        g.drawString("赔率为:" + this.oddsValues[this.oddsB], 120, 65 + 100, 17);
                    } else if (this.raceChoice == 2) {
                        g.drawString("赔率为:" + this.oddsValues[this.oddsC], 120, 65 + 100, 17);
                    } else if (this.raceChoice == 3) {
                        g.drawString("赔率为:" + this.oddsValues[this.oddsD], 120, 65 + 100, 17);
                    }
                    g.drawString("确定", 0, 320, 36);
                    // Winnings use the chosen lane's odds for both gold and silver.
                    if (this.raceWon) {
                        g.setColor(4575525);
                        g.drawString("恭喜您获胜！", 120, 65 + 125, 17);
                        g.setColor(16444556);
                        if (this.raceChoice == 0) {
                            // Winnings are the bet times the odds, with silver overflow carried
                            // into gold. For example, 2 gold 600 silver at odds 3 gives 6 gold
                            // plus 1800 silver, which carries 1 gold, for 7 gold 800 silver.
                            winGold = betGold * this.oddsValues[this.oddsA];
                            // The test is strictly greater, so exactly 1000 silver stays as
                            // silver.
                            if ((betSilver * this.oddsValues[this.oddsA]) > 1000) {
                                winGold += (betSilver * this.oddsValues[this.oddsA]) / 1000;
                                winSilver = (betSilver * this.oddsValues[this.oddsA]) - (((betSilver * this.oddsValues[this.oddsA]) / 1000) * 1000);
                            } else {
                                winSilver = betSilver * this.oddsValues[this.oddsA];
                            }
                        } else if (this.raceChoice == 1) {
                            winGold = betGold * this.oddsValues[this.oddsB];
                            if ((betSilver * this.oddsValues[this.oddsB]) > 1000) {
                                winGold += (betSilver * this.oddsValues[this.oddsB]) / 1000;
                                winSilver = (betSilver * this.oddsValues[this.oddsB]) - (((betSilver * this.oddsValues[this.oddsB]) / 1000) * 1000);
                            } else {
                                winSilver = betSilver * this.oddsValues[this.oddsB];
                            }
                        } else if (this.raceChoice == 2) {
                            winGold = betGold * this.oddsValues[this.oddsC];
                            if ((betSilver * this.oddsValues[this.oddsC]) > 1000) {
                                winGold += (betSilver * this.oddsValues[this.oddsC]) / 1000;
                                winSilver = (betSilver * this.oddsValues[this.oddsC]) - (((betSilver * this.oddsValues[this.oddsC]) / 1000) * 1000);
                            } else {
                                winSilver = betSilver * this.oddsValues[this.oddsC];
                            }
                        } else if (this.raceChoice == 3) {
                            winGold = betGold * this.oddsValues[this.oddsD];
                            if ((betSilver * this.oddsValues[this.oddsD]) > 1000) {
                                winGold += (betSilver * this.oddsValues[this.oddsD]) / 1000;
                                winSilver = (betSilver * this.oddsValues[this.oddsD]) - (((betSilver * this.oddsValues[this.oddsD]) / 1000) * 1000);
                            } else {
                                winSilver = betSilver * this.oddsValues[this.oddsD];
                            }
                        }
                        g.drawString("您下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 65 + 150, 17);
                        g.drawString("您获得：" + winGold + " 金  " + winSilver + " 银", 120, 240, 17);
                    } else {
                        g.setColor(15606306);
                        g.drawString("很遗憾！", 120, 65 + 125, 17);
                        g.setColor(16444556);
                        g.drawString("您下注金额：" + betGold + " 金  " + betSilver + " 银", 120, 65 + 150, 17);
                        g.drawString("您失去：" + betGold + " 金  " + betSilver + " 银", 120, 240, 17);
                    }
                    // Confirm pays winGold*1000+winSilver or deducts the bet, then resets the race
                    // positions and the choice.
                    if (isConfirm(this.actionCode)) {
                        if (this.raceWon) {
                            player.money = player.money + ((winGold * 1000) + winSilver);
                        } else {
                            player.money = player.money - ((betGold * 1000) + betSilver);
                        }
                        // The odds ready flags are not cleared here, so the next race keeps the
                        // same odds until the player leaves with back.
                        this.raceState = 0;
                        this.raceCount = 0;
                        betGold = 0;
                        betSilver = 0;
                        this.snailAction = 0;
                        this.raceChoice = 0;
                        this.snailX0 = 0;
                        this.snailX1 = 0;
                        this.snailX2 = 0;
                        this.snailX3 = 0;
                    }
                }
                // Only the choosing and betting steps fall through to redraw the money line at the
                // end.
                if (this.raceState != 0 && this.raceState != 1) {
                    break;
                }
                g.setColor(16444556);
                g.drawString("剩余金钱：" + player.money / 1000 + "金" + (player.money - ((player.money / 1000) * 1000)) + "银", 120, 50, 17);
                break;
            }
            // Asks whether to watch the cutscene. Yes loads any missing cutscene image sets,
            // switches to 39 and starts the cutscene music; no goes to the map.
            case 45:
                g.setColor(4007191);
                g.drawImage(backgroundImage, 0, 0, 0);
                g.setColor(16777215);
                drawText(g, "是否观精彩看CG？", 120, 168, 17, 0, 16777215);
                drawText(g, "是", 0, 320, 36, 0, 16777215);
                drawText(g, "否", 240, 320, 40, 0, 16777215);
                // Each image set is loaded only if still null, so sets kept from an earlier visit
                // are reused.
                if (isConfirm(this.actionCode)) {
                    if (dengImages == null) {
                        dengImages = new Image[2];
                        for (int i = 0; i < dengImages.length; i++) {
                            dengImages[i] = loadImage("CG/cg_deng" + i + ".png");
                        }
                    }
                    if (backImages == null) {
                        backImages = new Image[3];
                        for (int i = 0; i < backImages.length; i++) {
                            backImages[i] = loadImage("CG/cg_back" + i + ".png");
                        }
                    }
                    if (roleImages == null) {
                        roleImages = new Image[6];
                        for (int i = 0; i < roleImages.length; i++) {
                            roleImages[i] = loadImage("CG/t_role" + i + ".png");
                        }
                    }
                    if (figureImages == null) {
                        figureImages = new Image[4];
                        for (int i = 0; i < figureImages.length; i++) {
                            figureImages[i] = loadImage("CG/z_role" + i + ".png");
                        }
                    }
                    if (talkImages == null) {
                        talkImages = new Image[3];
                        for (int i = 0; i < talkImages.length; i++) {
                            talkImages[i] = loadImage("CG/ts" + i + ".png");
                        }
                    }
                    if (bubbleImages == null) {
                        bubbleImages = new Image[2];
                        for (int i = 0; i < bubbleImages.length; i++) {
                            bubbleImages[i] = loadImage("CG/talk" + i + ".png");
                        }
                    }
                    // The state changes before the music call, and the background music is cleared
                    // to 0 first.
                    changeScreen(39, false);
                    setBackgroundMusic(0);
                    playMusic(cgMusicTrack, -1);
                    // Either answer drops the prompt background and asks for garbage collection.
                    backgroundImage = null;
                    System.gc();
                    break;
                } else if (isBack(this.actionCode)) {
                    changeScreen(3, false);
                    backgroundImage = null;
                    System.gc();
                    break;
                }
                break;
            // Failure screen reached from the title's record prompt; back returns to the title.
            case 46:
                clearTransition();
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[破解失败]", 120, 160 - lineHeight, 17);
                g.drawString("返回", 240, 320, 40);
                if (isBack(this.actionCode)) {
                    changeScreen(2, false);
                    break;
                }
                break;
            // Success screen. Confirm goes to the cutscene prompt when adResult shows the request
            // came from state 100, and to the map otherwise.
            case 47:
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[破解成功]", 120, 160 - lineHeight, 17);
                g.drawString("确定", 0, 320, 36);
                if (isConfirm(this.actionCode)) {
                    // State 117 also leads here but stores 117 in adResult, so it returns to the
                    // map.
                    if (adResult == 100) {
                        goTo(45);
                        break;
                    } else {
                        goTo(3);
                        break;
                    }
                }
                break;
            // Skill purchase list of eight entries.
            case 97:
                drawBackdrop(g, 0, 0, 240, 320);
                // The list names the eight skills in the same order as skillLevels.
                String[] actions = {"清之一色", "三元开泰", "四喜临门", "多碰多福", "迷魂幻视", "混神乱魔", "天眼透视", "雀王霸道"};
                // The highlight bar sits behind the current row. The list is centred vertically,
                // with its top at (320 - rows*lineHeight)/2.
                drawBanner(g, 0, ((320 - (actions.length * lineHeight)) >> 1) + (skillCursor * lineHeight), 240, lineHeight);
                g.setColor(16777215);
                for (int i = 0; i < actions.length; i++) {
                    g.drawString(actions[i], 120, ((320 - (actions.length * lineHeight)) >> 1) + (i * lineHeight), 17);
                }
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                if (isUp(this.actionCode)) {
                    if (skillCursor > 0) {
                        skillCursor--;
                        break;
                    } else {
                        skillCursor = actions.length - 1;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    if (skillCursor < actions.length - 1) {
                        skillCursor++;
                        break;
                    } else {
                        skillCursor = 0;
                        break;
                    }
                } else if (isConfirm(this.actionCode)) {
                    // skillCursor selects both the level checked and the description used.
                    if (skillLevels[skillCursor] == 999) {
                        promptLines = wrapText(new StringBuffer().append("购买").append(skillDescriptions[skillCursor]).append(imageSheet.getText(11)).toString(), 210, Font.getFont(64, 0, 8), 'n');
                        goTo(114);
                        break;
                    } else {
                        goTo(120);
                        break;
                    }
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Pause screen that hideNotify enters.
            case 98:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[游戏暂停]", 120, 160, 17);
                g.drawString("返回", 240, 320 - lineHeight, 24);
                // Back restarts the current track when sound is on, then returns to the state
                // hideNotify saved.
                if (isBack(this.actionCode)) {
                    if (soundOn == 1) {
                        playMusic(musicTrack, -1);
                    }
                    state = pauseState;
                    break;
                }
                break;
            // Record-sending prompt. Once stateTimer reaches 20, it sends getTotal()/getStep()
            // records in a loop, counting each success in pendingCount; any failure switches to
            // 46.
            case 100:
            case 117:
                // adResult records whether 100 or 117 started this, which state 47 checks.
                adResult = state;
                serverKeyField = buildTag;
                accountKeyField = accountKey;
                // The timer resets before sending, so the next attempt waits another 20 ticks.
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    // With getTotal 6 and getStep 2, for example, three records are sent in one
                    // pass.
                    for (int i54 = 0; i54 < imageSheet.getTotal() / imageSheet.getStep(); i54++) {
                        // Each success also sets resultReady, which stops state 3 from reopening
                        // state 117.
                        if (sendRecord(accountKeyField, serverKeyField)) {
                            pendingCount++;
                            resultReady = true;
                            applyPending();
                        } else {
                            changeScreen(46, false);
                        }
                    }
                }
                // The menu key pauses through state -120, which returns here after 21 frames, but
                // only when confirmReady is set.
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    changeScreen(2, false);
                }
                // When enough records have succeeded, the game moves to the success screen.
                if (pendingCount >= imageSheet.getTotal() / imageSheet.getStep()) {
                    goTo(47);
                }
                // The prompt text is drawn and scrolled every frame while this state waits.
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Money purchase: success adds 10000 silver (10 gold) and shows 112; failure shows
            // 113.
            case 102:
                serverKeyField = alternateCode;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        // The 10000 is in silver units, shown later as 10 gold.
                        player.money += 10000;
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                Image[] panel = this.promptImages;
                String[] promptText = promptLines;
                // This is the only prompt state that sets the slot count, taken from table count
                // 3, before drawing.
                setSlotCount(imageSheet.getCount(3));
                drawPromptPanel(g, panel, 240, 320, promptText);
                updateScroll(this.actionCode, 320);
                break;
            // Purchase prompt: success calls applyPending and shows 112; failure shows 113.
            case 104:
                serverKeyField = hintText;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        applyPending();
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Talisman purchase list of eight sheets; confirm builds the prompt from the sheet's
            // name and text 11 and goes to 115.
            case 105:
                drawBackdrop(g, 0, 0, 240, 320);
                String[] slots = {"一色符", "三元符", "四喜符", "碰碰符", "迷魂符", "混神符", "透视符", "霸道符"};
                drawBanner(g, 0, ((320 - (slots.length * lineHeight)) >> 1) + (cheatCursor * lineHeight), 240, lineHeight);
                g.setColor(16777215);
                for (int i = 0; i < slots.length; i++) {
                    g.drawString(slots[i], 120, ((320 - (slots.length * lineHeight)) >> 1) + (i * lineHeight), 17);
                }
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                if (isUp(this.actionCode)) {
                    if (cheatCursor > 0) {
                        cheatCursor--;
                        break;
                    } else {
                        cheatCursor = slots.length - 1;
                        break;
                    }
                } else if (isDown(this.actionCode)) {
                    if (cheatCursor < slots.length - 1) {
                        cheatCursor++;
                        break;
                    } else {
                        cheatCursor = 0;
                        break;
                    }
                } else if (isConfirm(this.actionCode)) {
                    // The talisman names are read from skillNames at cheatCursor.
                    promptLines = wrapText(new StringBuffer().append("购买").append(this.skillNames[cheatCursor]).append(imageSheet.getText(11)).toString(), 210, Font.getFont(64, 0, 8), 'n');
                    goTo(115);
                    break;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Score doubler purchase: success increments multiplier.
            case 108:
                serverKeyField = sessionTag;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        // The increment happens before applyPending and the switch to the success
                        // screen.
                        multiplier++;
                        applyPending();
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Table-size doubler purchase: success increments tableSize.
            case 109:
                serverKeyField = sessionTag;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        // The increment happens before applyPending and the switch to the success
                        // screen.
                        tableSize++;
                        applyPending();
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Purchase menu with five entries: money (102), skills (97), talismans (105) and the
            // two doublers.
            case 111:
                drawBackdrop(g, 0, 0, 240, 320);
                String[] shops = {"购买金钱", "购买技能", "购买符纸", "蕃数加倍", "牌局大小加倍"};
                drawBanner(g, 0, ((320 - (shops.length * lineHeight)) >> 1) + (shopCursor * lineHeight), 240, lineHeight);
                g.setColor(16777215);
                for (int i = 0; i < shops.length; i++) {
                    g.drawString(shops[i], 120, ((320 - (shops.length * lineHeight)) >> 1) + (i * lineHeight), 17);
                }
                if (isUp(this.actionCode)) {
                    if (shopCursor > 0) {
                        shopCursor--;
                    } else {
                        shopCursor = shops.length - 1;
                    }
                } else if (isDown(this.actionCode)) {
                    if (shopCursor < shops.length - 1) {
                        shopCursor++;
                    } else {
                        shopCursor = 0;
                    }
                } else if (isConfirm(this.actionCode)) {
                    // saveState runs before every choice, including those that only open a
                    // sub-list.
                    saveState();
                    switch (shopCursor) {
                        case 0:
                            promptLines = wrapText(imageSheet.getText(2), 210, Font.getFont(64, 0, 8), 'n');
                            goTo(102);
                            break;
                        case 1:
                            goTo(97);
                            break;
                        case 2:
                            goTo(105);
                            break;
                        case 3:
                            // The prompt shows multiplier minus one, so a value of 1 shows as 0.
                            promptLines = wrapText(new StringBuffer().append(imageSheet.getText(8)).append("n当前蕃数为：").append(multiplier - 1).append("倍，最大蕃数为：1倍").toString(), 210, Font.getFont(64, 0, 8), 'n');
                            // The doubler can be bought only while multiplier is at most 1;
                            // otherwise state 116 reports the maximum.
                            if (multiplier <= 1) {
                                dialogKind = 108;
                                goTo(108);
                                break;
                            } else {
                                goTo(116);
                                break;
                            }
                        case 4:
                            promptLines = wrapText(new StringBuffer().append(imageSheet.getText(9)).append("n当前牌局大小为：").append(tableSize - 1).append("倍，最大牌局大小为：1倍").toString(), 210, Font.getFont(64, 0, 8), 'n');
                            if (tableSize <= 1) {
                                dialogKind = 109;
                                goTo(109);
                                break;
                            } else {
                                goTo(116);
                                break;
                            }
                    }
                } else if (isBack(this.actionCode)) {
                    goTo(3);
                }
                g.drawString("确定", 0, 320, 36);
                g.drawString("返回", 240, 320, 40);
                break;
            // Success screen. The extra lines depend on dialogKind, which the purchase menu sets
            // to 108 or 109 for the two doublers.
            case 112:
                clearTransition();
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[破解成功]", 120, 160 - lineHeight, 17);
                // For the doublers, the current value is shown minus one, matching the purchase
                // prompt.
                if (dialogKind == 108) {
                    g.drawString(new StringBuffer().append("当前蕃数为：").append(multiplier - 1).append("倍").toString(), 120, 160, 17);
                    g.drawString("最大蕃数为：1倍", 120, 160 + lineHeight, 17);
                    g.drawString("建议您立刻保存", 120, 160 + (2 * lineHeight), 17);
                    g.drawString("以防数据丢失", 120, 160 + (3 * lineHeight), 17);
                } else if (dialogKind == 109) {
                    g.drawString(new StringBuffer().append("当前牌局大小为：").append(tableSize - 1).append("倍").toString(), 120, 160, 17);
                    g.drawString("最大牌局大小为：1倍", 120, 160 + lineHeight, 17);
                    g.drawString("建议您立刻保存", 120, 160 + (2 * lineHeight), 17);
                    g.drawString("以防数据丢失", 120, 160 + (3 * lineHeight), 17);
                } else {
                    g.drawString("建议您立刻保存", 120, 160 + lineHeight, 17);
                    g.drawString("以防数据丢失", 120, 160 + (2 * lineHeight), 17);
                }
                g.drawString("确定", 0, 320, 36);
                // Confirm resets dialogKind to 999 and returns to the purchase menu.
                if (isConfirm(this.actionCode)) {
                    dialogKind = 999;
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Failure screen for the purchase prompts; back returns to the purchase menu.
            case 113:
                clearTransition();
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[破解失败]", 120, 160 - lineHeight, 17);
                g.drawString("返回", 240, 320, 40);
                if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Skill purchase through the record prompt.
            case 114:
                serverKeyField = hintText;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        // Each case stores the cursor's own index, so skillLevels[i] becomes i for
                        // i from 0 to 7, which marks that skill as learned (no longer 999).
                        switch (skillCursor) {
                            case 0:
                                skillLevels[skillCursor] = 0;
                                break;
                            case 1:
                                skillLevels[skillCursor] = 1;
                                break;
                            case 2:
                                skillLevels[skillCursor] = 2;
                                break;
                            case 3:
                                skillLevels[skillCursor] = 3;
                                break;
                            case 4:
                                skillLevels[skillCursor] = 4;
                                break;
                            case 5:
                                skillLevels[skillCursor] = 5;
                                break;
                            case 6:
                                skillLevels[skillCursor] = 6;
                                break;
                            case 7:
                                skillLevels[skillCursor] = 7;
                                break;
                        }
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Talisman purchase through the record prompt.
            case 115:
                serverKeyField = cheatKey;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        // On success, talisman 6 gains 5, talismans 3 and 4 gain 2, and any other
                        // gains 1.
                        if (cheatCursor == 6) {
                            skillCounts[cheatCursor] = skillCounts[cheatCursor] + 5;
                        } else if (cheatCursor == 3 || cheatCursor == 4) {
                            skillCounts[cheatCursor] = skillCounts[cheatCursor] + 2;
                        } else {
                            skillCounts[cheatCursor] = skillCounts[cheatCursor] + 1;
                        }
                        goTo(112);
                    } else {
                        goTo(113);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Shown when a doubler has already been bought; back returns to the purchase menu.
            case 116:
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[已经为最大倍数]", 120, 160 - lineHeight, 17);
                g.drawString("返回", 240, 320, 40);
                if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Ending prompt. Success sets endingSeen, so state 3 stops opening this screen, and
            // goes to 47.
            case 118:
                adResult = 118;
                serverKeyField = buildTag;
                accountKeyField = accountKey;
                if (this.stateTimer >= 20) {
                    this.stateTimer = 0;
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        endingSeen = true;
                        applyPending();
                        goTo(47);
                    } else {
                        // On failure with saveRequested set, the same snapshot as state 20 is
                        // written, except savedItemCounts, before showing 46.
                        if (saveRequested) {
                            this.savedCoins = player.money;
                            for (int i = 0; i < this.savedSkillLevels.length; i++) {
                                this.savedSkillLevels[i] = skillLevels[i];
                            }
                            for (int i = 0; i < this.savedSkillCounts.length; i++) {
                                this.savedSkillCounts[i] = skillCounts[i];
                            }
                            this.savedRound = getVar("当前执行任务");
                            this.savedBoard = getVar("牌局ID");
                            this.savedTask = getVar("任务牌局");
                            for (int i = 0; i < this.savedSlots.length; i++) {
                                this.savedSlots[i] = slotItems[i];
                            }
                            this.savedHardMode = hardMode;
                            this.savedReversed = reversed;
                            for (int i = 0; i < this.savedHandCounts.length; i++) {
                                this.savedHandCounts[i] = handCounts[i];
                            }
                            for (int i = 0; i < this.savedScores.length; i++) {
                                this.savedScores[i] = scores[i];
                            }
                            for (int i = 0; i < this.savedHandLimits.length; i++) {
                                this.savedHandLimits[i] = handLimits[i];
                            }
                            this.savedTaskText = this.taskText;
                            this.savedItemPage = this.itemPage;
                            this.savedItemCount = this.itemCount;
                            writeSave();
                        }
                        // The failure screen is shown whether or not a save was written.
                        changeScreen(46, false);
                    }
                }
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    previousState = state;
                    state = -120;
                    this.stateTimer = 0;
                } else if (isBack(this.actionCode)) {
                    changeScreen(2, false);
                }
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                updateScroll(this.actionCode, 320);
                break;
            // Exit prompt. Confirm asks the platform to open platformUrl and then shuts down; back
            // shuts down directly.
            case 119:
                drawBackground(g, 0);
                g.setColor(16777215);
                drawLines(g, promptLines, 240, 320);
                if (isConfirm(this.actionCode)) {
                    // A ConnectionNotFoundException is ignored, so the app still exits.
                    try {
                        Mi.instance.platformRequest(platformUrl);
                    } catch (ConnectionNotFoundException ex2) {
                    }
                    shutdownApp();
                    Mi.instance.shutdown();
                    break;
                } else if (isBack(this.actionCode)) {
                    shutdownApp();
                    Mi.instance.shutdown();
                    break;
                }
                break;
            // Shown when the chosen skill is already learned; back returns to the purchase menu.
            case 120:
                drawBackdrop(g, 0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("[此技能已学会]", 120, 160 - lineHeight, 17);
                g.drawString("返回", 240, 320, 40);
                if (isBack(this.actionCode)) {
                    goTo(111);
                    dialogKind = 999;
                    break;
                }
                break;
            // Like 118, but the record is sent only when the menu key is pressed while
            // confirmReady is set, with no 20-tick timer. Success sets adShown and returns to the
            // map.
            case 121:
                serverKeyField = buildTag;
                accountKeyField = accountKey;
                drawPromptPanel(g, this.promptImages, 240, 320, promptLines);
                // On failure, the same snapshot without item counts is written when saveRequested
                // is set, and 46 is shown.
                if (isMenuKey(this.actionCode) && this.confirmReady) {
                    if (sendRecord(accountKeyField, serverKeyField)) {
                        adShown = true;
                        applyPending();
                        goTo(3);
                    } else {
                        if (saveRequested) {
                            this.savedCoins = player.money;
                            for (int i = 0; i < this.savedSkillLevels.length; i++) {
                                this.savedSkillLevels[i] = skillLevels[i];
                            }
                            for (int i = 0; i < this.savedSkillCounts.length; i++) {
                                this.savedSkillCounts[i] = skillCounts[i];
                            }
                            this.savedRound = getVar("当前执行任务");
                            this.savedBoard = getVar("牌局ID");
                            this.savedTask = getVar("任务牌局");
                            for (int i = 0; i < this.savedSlots.length; i++) {
                                this.savedSlots[i] = slotItems[i];
                            }
                            this.savedHardMode = hardMode;
                            this.savedReversed = reversed;
                            for (int i = 0; i < this.savedHandCounts.length; i++) {
                                this.savedHandCounts[i] = handCounts[i];
                            }
                            for (int i = 0; i < this.savedScores.length; i++) {
                                this.savedScores[i] = scores[i];
                            }
                            for (int i = 0; i < this.savedHandLimits.length; i++) {
                                this.savedHandLimits[i] = handLimits[i];
                            }
                            this.savedTaskText = this.taskText;
                            this.savedItemPage = this.itemPage;
                            this.savedItemCount = this.itemCount;
                            writeSave();
                        }
                        changeScreen(46, false);
                    }
                } else if (isBack(this.actionCode)) {
                    changeScreen(2, false);
                }
                updateScroll(this.actionCode, 320);
                break;
            default:
                break;
        }
        // Every call ends with the current colour set to red.
        g.setColor(16711680);
    }

	public static String sceneTitle;

	private static String sceneText;

	private static String sceneHint;

	private static String sceneCaption;

	public static String endDesc;

	/**
	 * Help pages filled by handleCommand command 7 from string table entry 25 and shown in state
	 * 7.
	 */
	private String[] helpTexts;

	/**
	 * Lines filled by handleCommand command 8 from string table entry 26.
	 */
	private String[] extraLines;

	/**
	 * Frame counter that makes the continue prompt blink.
	 */
	private int blinkTicks;

	/**
	 * Platform callback when the canvas is hidden. Unless the game is already paused or in state
	 * 98, it stops the current track, saves the state and parks the game in state 98.
	 */
	protected final void hideNotify() {
		// The check keeps a second hide from overwriting pauseState with 98 itself.
		if (!BaseScreen.paused && BaseScreen.state != 98) {
			// The track is stopped only when a music player exists.
			if (BaseScreen.musicPlayer != null) BaseScreen.stopSound(BaseScreen.currentTrack);
			// pauseState is the state that back in state 98 returns to.
			BaseScreen.pauseState = BaseScreen.state;
			BaseScreen.state = 98;
		}
	}

	/**
	 * Only clears the paused flag; the game stays in state 98 until the player presses back there.
	 */
	protected final void showNotify() {
		BaseScreen.paused = false;
	}

	/**
	 * Clears the held key. Releasing while the player walks (action 1 or 2) on the map sets it
	 * back to action 0, and releasing up or down stops the text scrolling.
	 */
	public final void keyReleased(int key) {
		this.keyCode = 0;
		// Keys still counted as pressed are released first.
		if (this.pressTicks != 0) this.releaseKeys();
		// Only the map state reacts to the release of movement keys.
		switch (BaseScreen.state) {
		case 3:
			if (BaseScreen.player != null && (BaseScreen.player.action == 1 || BaseScreen.player.action == 2)) {
				this.applyActor(BaseScreen.player, (short)0);
			}
			break;
		}
		// getGameAction throws IllegalArgumentException for key codes that are not valid; such
		// errors are ignored here.
		try {
			switch (this.getGameAction(key)) {
			case Canvas.DOWN:
				this.scrollDown = false;
				break;
			case Canvas.UP:
				this.scrollUp = false;
				break;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Blinking continue prompt over background image 22, with the menu actor on row 0.
	 */
	private void drawContinuePrompt(Graphics g) {
		// The counter rises every frame; only its value mod 20 is used.
		blinkTicks++;
		g.drawImage(BaseScreen.getImage(22), 0, 0, 0);
		this.drawActor(g, this.menu, 120, 255, false, false, false);
		this.setActorRow(this.menu, 0, this.menu.size, true);
		// The text shows for 10 of every 20 frames.
		if (blinkTicks % 20 < 10) BaseScreen.drawText(g, "按任意键继续", 120, 320 - BaseScreen.lineHeight - 4, 17, 0, 16777215);
		// Any key still held (keyCode not 0) leads to the title.
		if (this.keyCode != 0) this.changeScreen(2, false);
	}

	/**
	 * Title menu with positions 0 to 6, shown through row menuIndex+1 of the menu actor.
	 */
	private void drawTitleMenu(Graphics g) {
		g.drawImage(BaseScreen.getImage(22), 0, 0, 0);
		this.drawActor(g, this.menu, 120, 255, false, false, false);
		// The row is set every frame, so the actor always shows the current entry.
		this.setActorRow(this.menu, this.menuIndex + 1, this.menu.size, true);
		// entry 5 is skipped when moving through the menu
		if (BaseScreen.isUp(this.actionCode)) {
			this.menuIndex--;
			if (this.menuIndex < 0) this.menuIndex = 6;
			if (this.menuIndex == 5) this.menuIndex = 4;
		} else if (BaseScreen.isDown(this.actionCode)) {
			this.menuIndex++;
			if (this.menuIndex > 6) this.menuIndex = 0;
			if (this.menuIndex == 5) this.menuIndex = 6;
		} else if (BaseScreen.isLeft(this.actionCode)) {
			this.menuIndex--;
			if (this.menuIndex < 0) this.menuIndex = 6;
			if (this.menuIndex == 5) this.menuIndex = 4;
		} else if (BaseScreen.isRight(this.actionCode)) {
			this.menuIndex++;
			if (this.menuIndex > 6) this.menuIndex = 0;
			if (this.menuIndex == 5) this.menuIndex = 6;
		}
		// Confirm acts on menuIndex and then resets it to 0.
		if (BaseScreen.isConfirm(this.actionCode)) {
			// Entry 0 prepares the cutscene: it loads the talk images and the prompt background
			// and resets every cutscene counter and both spins to 50.
			switch (this.menuIndex) {
			case 0:
				if (BaseScreen.talkImages == null) {
					BaseScreen.talkImages = new Image[3];
					for (int index = 0; index < BaseScreen.talkImages.length; index++) {
						BaseScreen.talkImages[index] = BaseScreen.loadImage("CG/ts" + index + ".png");
					}
				}
				// The background is loaded only if still null, since state 45 drops it after an
				// answer.
				if (backgroundImage == null) backgroundImage = BaseScreen.loadImage("CG/cg_back0.png");
				cutsceneFrame = 0;
				cutsceneTick = 0;
				cgDone = false;
				figureSpunOut = false;
				cgEnding = false;
				cgStep = 0;
				cgEndStep = 0;
				// Both spins restart at 50 so a replayed cutscene takes the full 50 frames again.
				figureSpin = imageSpin = 50;
				// If introEnabled is set without introPending, the game goes straight to the
				// cutscene prompt. Otherwise it goes to 100 while fewer than getTotal()/getStep()
				// records are pending, and to 45 once enough are.
				if (BaseScreen.introEnabled) {
					if (BaseScreen.introPending) {
						if (BaseScreen.pendingCount < imageSheet.getTotal() / imageSheet.getStep()) {
							BaseScreen.promptLines = BaseScreen.wrapText(imageSheet.getText(0), 210, Font.getFont(64, 0, 8), 'n');
							((BaseScreen) this).resetDialog();
							((BaseScreen) this).changeScreen(100, false);
							break;
						}
						((BaseScreen) this).goTo(45);
						break;
					}
					((BaseScreen) this).goTo(45);
					break;
				}
				// Same record check as the pending branch above, used when introEnabled is not
				// set.
				if (BaseScreen.pendingCount < imageSheet.getTotal() / imageSheet.getStep()) {
					BaseScreen.promptLines = BaseScreen.wrapText(imageSheet.getText(0), 210, Font.getFont(64, 0, 8), 'n');
					((BaseScreen) this).resetDialog();
					((BaseScreen) this).changeScreen(100, false);
					break;
				}
				((BaseScreen) this).goTo(45);
				break;
			case 1:
				// Continue opens screen 4 only when a save exists.
				if (this.saveCount != 0) this.changeScreen(4, false);
				break;
			case 2:
				this.changeScreen(5, true);
				break;
			case 3:
				this.changeScreen(7, true);
				break;
			case 4:
				this.changeScreen(8, true);
				break;
			// Entry 5 opens the exit prompt, but navigation skips index 5, so only a confirm with
			// menuIndex already at 5 reaches it.
			case 5:
				BaseScreen.promptLines = BaseScreen.wrapText(BaseScreen.helpText, 210, Font.getFont(64, 0, 8), '\n');
				this.goTo(119);
				break;
			case 6:
				// Exit shows the prompt when confirmExit is set, and otherwise shuts down straight
				// away.
				if (BaseScreen.confirmExit) {
					BaseScreen.promptLines = BaseScreen.wrapText(BaseScreen.helpText, 210, Font.getFont(64, 0, 8), '\n');
					this.goTo(119);
					break;
				}
				this.shutdownApp();
				Mi.instance.shutdown();
				break;
			default:
				break;
			}
			this.menuIndex = 0;
		}
	}

	/**
	 * Turns device keys into the game's action codes. Directions become 1 up, 2 down, 3 left and 4
	 * right; codes 20, 21 and 22 fold into 5, 6 and 7.
	 */
	public final void keyPressed(int key) {
		// Math.abs turns negative key codes into positive ones before any mapping.
		this.keyCode = Math.abs(key);
		int rawKey = this.keyCode;
		try {
			// Up and down also start the held-key text scrolling that keyReleased stops.
			switch (this.getGameAction(key)) {
			case Canvas.DOWN:
				this.keyCode = 2;
				this.scrollDown = true;
				break;
			case Canvas.UP:
				this.keyCode = 1;
				this.scrollUp = true;
				break;
			case Canvas.RIGHT:
				this.keyCode = 4;
				break;
			case Canvas.LEFT:
				this.keyCode = 3;
				break;
			}
		} catch (Exception ex) {}
		// Raw codes 20 to 22 share meanings with 5 to 7, so later checks only need to test 5, 6
		// and 7.
		switch (this.keyCode) {
		case 20:
		case 5:
			this.keyCode = 5;
			break;
		case 21:
		case 6:
			this.keyCode = 6;
			break;
		case 7:
		case 22:
			this.keyCode = 7;
			break;
		}
		// While input is locked or busy the press is dropped entirely, before actionCode is set.
		if (this.lockedInput || this.busy) {
			this.keyCode = 0;
			return;
		}
		// This runs after the direction mapping, so these four number keys end up with their raw
		// codes (50, 52, 54, 56), while scrollUp and scrollDown may already be set.
		switch(rawKey){
			// the number keys 2, 4, 6 and 8 keep their raw key codes
			case Canvas.KEY_NUM2:
				this.keyCode = Canvas.KEY_NUM2;
				break;
			case Canvas.KEY_NUM6:
				this.keyCode = Canvas.KEY_NUM6;
				break;
			case Canvas.KEY_NUM8:
				this.keyCode = Canvas.KEY_NUM8;
				break;
			case Canvas.KEY_NUM4:
				this.keyCode = Canvas.KEY_NUM4;
				break;
		}
		// actionCode is what render reads on its next call.
		this.actionCode = this.keyCode;
		// On the map, key handling happens here rather than in render.
		if (BaseScreen.state == 3) {
			this.handleKeyDown(this.keyCode);
			this.actionCode = this.keyCode;
			// A pending selection consumes a matching key before anything else.
			if (this.hasSelection) {
				this.selectionHit = this.matchKey(this.actionCode);
				// A matching key on a selected card sets the item's health to 0 and its mode to
				// its mask, then clears the selection.
				if (this.selectionHit && this.selectedCard != 0) {
					Actor item = this.getItem(this.selectedCard);
					item.health = 0;
					item.setMode((byte)item.mask);
					this.selectedCard = 0;
					return;
				}
			} else {
				// An open dialog turns its page and takes the key.
				if (this.activeDialog != null) {
					this.turnDialogPage(this.actionCode);
					return;
				}
				// Otherwise the menu key opens the in-game menu and back opens the purchase menu,
				// saving 3 as the pause state; movement is then handled unless ignoreInput is set.
				if (BaseScreen.player != null) {
					if (BaseScreen.isMenuKey(this.actionCode)) {
						this.goTo(10);
					} else if (BaseScreen.isBack(this.actionCode)) {
						this.goTo(111);
						BaseScreen.dialogKind = 999;
						BaseScreen.pauseState = 3;
					}
					// Map movement still runs after a menu switch on the same press.
					if (!this.ignoreInput) this.handleMapKey(this.actionCode);
				}
			}
		}
	}

	/**
	 * Writes the given values back into the shared game state: money, four hand counts and three
	 * hand limits.
	 */
	public static void restoreState(int money, int[] talismanCounts, int count0, int count1, int count2, int count3, int limit0, int limit1, int limit2) {
		BaseScreen.player.money = money;
		// The talisman array is stored by reference, so later changes through skillCounts affect
		// the caller's array.
		BaseScreen.skillCounts = talismanCounts;
		BaseScreen.handCounts[0] = count0;
		BaseScreen.handCounts[1] = count1;
		BaseScreen.handCounts[2] = count2;
		BaseScreen.handCounts[3] = count3;
		BaseScreen.handLimits[0] = limit0;
		BaseScreen.handLimits[1] = limit1;
		BaseScreen.handLimits[2] = limit2;
	}

	/**
	 * Performs the work for a numbered command. Some commands do heavy setup and return; 1 and 19
	 * only reset state; 5, 14, 15, 16 and the listed others do nothing.
	 */
	public final void handleCommand(int command) {
		// The empty group for 5 and 14 to 16 is kept apart from the default cases.
		switch (command) {
		case 14:
		case 15:
		case 16:
		case 5:
			break;
		// Starts a mahjong table. It resets state, creates the table screen once, picks stage,
		// tier and stake from the current map id, passes everything to setup, replaces any running
		// engine with a new GameThread and shows the table screen.
		case 32:
			BaseScreen.resetState();
			// The table screen is created only once and then reused.
			if (Mi.screen == null) Mi.screen = new Config(Mi.instance, Mi.display);
			this.pendingMusic = null;
			BaseScreen.cachedSound = null;
			System.gc();
			// Stakes grow tenfold per map: map 14 uses 1 unit, 16 uses 10, 18 uses 100, 19 uses
			// 1000, and 21 uses 10000 with hard mode. Any other map keeps the previous stage
			// values.
			if (this.getVar("地图ID") == 14) {
				BaseScreen.stageIndex = 0;
				BaseScreen.stageTier = 0;
				BaseScreen.stake = 1 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (this.getVar("地图ID") == 16) {
				BaseScreen.stageIndex = 1;
				BaseScreen.stageTier = 1;
				BaseScreen.stake = 10 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (this.getVar("地图ID") == 18) {
				BaseScreen.stageIndex = 2;
				BaseScreen.stageTier = 2;
				BaseScreen.stake = 100 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (this.getVar("地图ID") == 19) {
				BaseScreen.stageIndex = 3;
				BaseScreen.stageTier = 3;
				BaseScreen.stake = 1000 * BaseScreen.unitValue;
				BaseScreen.hardMode = false;
			} else if (this.getVar("地图ID") == 21) {
				BaseScreen.stageIndex = 4;
				BaseScreen.hardMode = true;
				BaseScreen.stake = 10000 * BaseScreen.unitValue;
			}
			// difficulty 1 switches the table screen to full screen.
			if (BaseScreen.difficulty == 1) {
				Config.fullScreen = true;
			} else {
				Config.fullScreen = false;
			}
			// The shared arrays are handed to setup as they are.
			Mi.screen.setup(BaseScreen.stageIndex, BaseScreen.multiplier, BaseScreen.stageTier, BaseScreen.stake, BaseScreen.tableSize, BaseScreen.player.money, BaseScreen.skillCounts, BaseScreen.skillLevels, BaseScreen.hardMode, BaseScreen.handCounts, BaseScreen.reversed, BaseScreen.handLimits);
			if (Mi.sounds == null) Mi.sounds = new SoundPlayer();
			// An existing engine is disposed and its four pending scores cleared before the
			// replacement starts.
			if (Mi.instance.engine != null) {
				Mi.instance.engine.dispose();
				for (int index = 0; index < 4; index++) Mi.instance.pendingScores[index] = 0;
			}
			// The engine is created after the speed is set and started only after the board
			// exists.
			Mi.screen.speed = 10;
			Config.needsSave = true;
			// needsSave is set around each step of the engine swap.
			Mi.instance.engine = new GameThread(Mi.instance, Mi.screen);
			Config.needsSave = true;
			Mi.instance.board = new Mahjong();
			// The table screen becomes current after the engine has started.
			Mi.instance.engine.start();
			Mi.display.setCurrent(Mi.screen);
			Config.needsSave = true;
			return;
		// Loads the saved game. It runs the kezhan script, steps the scene until sceneState
		// reaches 5, then copies every saved* field back, which reverses state 20, and goes to the
		// map.
		case 4:
			// clearScene runs before the script is read, so the old scene is gone first.
			this.clearScene();
			this.runScript(this.readScript("s/kezhan.s"));
			this.prepareScene();
			while (BaseScreen.sceneState != 5) this.updateScene();
			// The snapshot is restored after the scene has finished, so it overwrites any values
			// the script set.
			BaseScreen.player.money = this.savedCoins;
			for (int index = 0; index < this.savedSkillLevels.length; index++) BaseScreen.skillLevels[index] = this.savedSkillLevels[index];
			for (int index = 0; index < this.savedSkillCounts.length; index++) BaseScreen.skillCounts[index] = this.savedSkillCounts[index];
			// Task variables are restored as strings through putValue, the same way the
			// constructor registers them.
			this.putValue("当前执行任务", "" + this.savedRound);
			this.putValue("牌局ID", "" + this.savedBoard);
			this.putValue("任务牌局", "" + this.savedTask);
			for (int index = 0; index < this.savedSlots.length; index++) BaseScreen.slotItems[index] = this.savedSlots[index];
			BaseScreen.hardMode = this.savedHardMode;
			BaseScreen.reversed = this.savedReversed;
			for (int index = 0; index < this.savedHandCounts.length; index++) BaseScreen.handCounts[index] = this.savedHandCounts[index];
			for (int index = 0; index < this.savedScores.length; index++) BaseScreen.scores[index] = this.savedScores[index];
			for (int index = 0; index < this.savedHandLimits.length; index++) BaseScreen.handLimits[index] = this.savedHandLimits[index];
			this.taskText = this.savedTaskText;
			this.itemPage = this.savedItemPage;
			this.itemCount = this.savedItemCount;
			for (int index = 0; index < this.savedItemCounts.length; index++) BaseScreen.itemCounts[index] = this.savedItemCounts[index];
			// loaded set to true makes the system menu (26) show its full entries instead of the
			// main menu.
			this.loaded = true;
			this.goTo(3);
			return;
		// New game. It empties every item slot (id 999, count 0), marks every skill unlearned with
		// a count of 1 and zeroes the scores.
		case 3:
			BaseScreen.resetState();
			// slotItems and itemCounts share one loop, so they must be the same length.
			for (int index = 0; index < BaseScreen.slotItems.length; index++) {
				BaseScreen.slotItems[index] = 999;
				BaseScreen.itemCounts[index] = 0;
			}
			// The same applies to skillLevels and skillCounts.
			for (int index = 0; index < BaseScreen.skillLevels.length; index++) {
				BaseScreen.skillLevels[index] = 999;
				BaseScreen.skillCounts[index] = 1;
			}
			for (int index = 0; index < BaseScreen.scores.length; index++) BaseScreen.scores[index] = 0;
			this.loaded = true;
			this.itemCount = 0;
			BaseScreen.stageIndex = 0;
			BaseScreen.stageTier = 0;
			// The stake starts at 5, while command 32 later sets it from the map.
			BaseScreen.stake = 5;
			Mi.instance.canvas.putValue("地图ID", "0");
			Mi.instance.canvas.putValue("牌局ID", "0");
			Mi.instance.canvas.putValue("任务牌局", "0");
			Mi.instance.canvas.putValue("当前执行任务", "0");
			// The watch variable is set to 1 after the map and task variables are reset to 0.
			this.setVar("手表", 1);
			this.redraw = true;
			this.sceneBg = 0;
			// The xinan script is stepped until sceneState reaches 5, as for loading.
			this.runScript(this.readScript("s/xinan.s"));
			this.prepareScene();
			while (BaseScreen.sceneState != 5) this.updateScene();
			return;
		// Title setup. initialize runs before and after the menu actor is rebuilt; the player and
		// level data are dropped, and images 20, 21 and 22 are preloaded for the title.
		case 2:
		case 11:
			// initialize is called here and again after the menu actor is rebuilt.
			this.initialize();
			BaseScreen.returnState = 0;
			this.redraw = true;
			// Clearing the player makes keyPressed skip the map's menu and movement handling until
			// a game starts.
			BaseScreen.player = null;
			this.levelData = null;
			BaseScreen.resetState();
			BaseScreen.clearBoard();
			BaseScreen.preloadImage(22);
			BaseScreen.preloadImage(20);
			BaseScreen.preloadImage(21);
			// The menu actor uses images 20 and 21, drawn over background 22 by the title screens.
			this.menu = new Actor();
			this.menu.imageIds = new int[] {20, 21};
			this.initialize();
			this.menuIndex = 0;
			return;
		// Preloads the images used by the following screen.
		case 10:
			BaseScreen.resetState();
			BaseScreen.preloadImage(44);
			BaseScreen.preloadImage(45);
			BaseScreen.preloadImage(46);
			BaseScreen.preloadImage(47);
			BaseScreen.preloadImage(48);
			BaseScreen.preloadImage(49);
			BaseScreen.preloadImage(43);
			BaseScreen.preloadImage(42);
			BaseScreen.preloadImage(40);
			BaseScreen.preloadImage(26);
			BaseScreen.preloadImage(27);
			BaseScreen.preloadImage(28);
			BaseScreen.preloadImage(29);
			BaseScreen.preloadImage(4);
			return;
		// Fills extraLines from string table entry 26, passing width 235 and separator '^'.
		case 8: {
			LZWDecoder wrapped = BaseScreen.loadList(BaseScreen.stringIds[26], BaseScreen.dataBuffer, 235, '^');
			this.extraLines = new String[wrapped.size()];
			wrapped.copyTo(this.extraLines);
			return;
		}
		// Fills helpTexts the same way from entry 25; state 7 shows its first two entries as the
		// help pages.
		case 7: {
			LZWDecoder wrapped = BaseScreen.loadList(BaseScreen.stringIds[25], BaseScreen.dataBuffer, 235, '^');
			this.helpTexts = new String[wrapped.size()];
			wrapped.copyTo(this.helpTexts);
			return;
		}
		// Calls initialize on both sides of rebuild.
		case 6:
			this.initialize();
			this.rebuild();
			this.initialize();
			return;
		case 12:
		case 13:
		case 17:
		case 18:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		default:
			break;
		// Commands 19 and 1 only reset the shared state.
		case 19:
			BaseScreen.resetState();
			break;
		case 1:
			BaseScreen.resetState();
			break;
		}
	}

}
