import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main game screen: loads the shared resources, registers the script
 * constants and draws the screen transitions.
 */
public final class GameScreen extends BaseScreen {

    private Image  logoImage;
    private Image  versionImage;
    public static String   accountKey;
    private static String  buildTag;
    public static String   idTag;
    private static String  sessionTag;
    private static String  cheatKey;
    public static String   hintText;
    private static String  alternateCode;
    public static String   serverKey;
    private static Image cachedImage;
    private static Image[] frameImages;
    private static int   cursorX;
    private static boolean cancelled;
    private static boolean dirty;
    private static Image[] backImages;
    private static Image[] dengImages;
    private static Image[] spinnerImages;
    private static Image[] bubbleImages;
    private ResourceTable imageSheet;

    // -----------------------------------------------------------------
    // Transition effect parameters
    // -----------------------------------------------------------------

    private static int   fadeOutCounter = 50;
    private static int   fadeInCounter  = 50;
    private static int   fullTurnDegrees  = 360;
    private static int   halfTurnDegrees;
    private static short[] sineTable = null;
    private static int bubbleFrame;

    public GameScreen() {
        setFullScreenMode(true);
        if (cachedImage == null) {
            cachedImage = loadSharedImage("map.png");
        }
        if (logoImage == null) {
            logoImage = loadImage("/net.png");
        }
        if (versionImage == null) {
            versionImage = loadImage("/sp.png");
        }
        ResourceTable sprite = new ResourceTable("/qy", "n73");
        int sl = 0;
        for (; sl < GameData.frames.length; sl++) {
            GameData.frames[sl] = sprite.frameAt(sl);
        }
        GameData.spriteTable = sprite.spriteTable();
        GameData.soundTable = sprite.soundTable();
        imageSheet = new ResourceTable("/RPG_SMS", "n73");
        baseKey = imageSheet.stringAt(1) + "14";
        baseTag = imageSheet.textAt(1);
        imageSheet.stringAt(0);
        variantA = imageSheet.variantA();
        variantB = imageSheet.variantB();
        variantC = imageSheet.variantC();
        variantD = imageSheet.variantD();
        variantE = imageSheet.variantE();
        String gfx = baseKey;
        buildTag = idTag = sessionTag = cheatKey = hintText = alternateCode = serverKey = gfx;
        accountKey = baseTag;
        if (iconA == null) {
            iconA = loadIcon(55);
        }
        if (iconB == null) {
            iconB = loadIcon(139);
        }
        initState();
        initSineTable();
        textTable = loadTextTable("/res/l_ch.txt", 2);
        putValue("GAME_SAVE", String.valueOf(20));
        putValue("GAME_END", String.valueOf(19));
        putValue("接受任务", String.valueOf(30));
        putValue("得到奖励", String.valueOf(31));
        putValue("故事状态", String.valueOf(9));
        putValue("游戏状态", String.valueOf(3));
        putValue("切换麻将", String.valueOf(32));
        putValue("joinL", String.valueOf(2312));
        putValue("joinR", String.valueOf(2313));
        putValue("自动触发", String.valueOf(0));
        putValue("坐标触发", String.valueOf(1));
        putValue("行列触发", String.valueOf(2));
        putValue("时间触发", String.valueOf(3));
        putValue("精灵触发", String.valueOf(4));
        putValue("人数触发", String.valueOf(5));
        putValue("坐标按键触发", String.valueOf(6));
        putValue("ROLL", String.valueOf(7));
        putValue("DEAD", String.valueOf(3840));
        putValue("STAND", String.valueOf(0));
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
        try {
            RecordStore rs;
            (rs = RecordStore.openRecordStore("rmsRPGCG", false)).getRecord(1);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        actor = new Actor();
        actor.keys = new int[]{140, 141};
        loadLevel();
        startMenu();
    }

    // -----------------------------------------------------------------
    // Transition helpers
    // -----------------------------------------------------------------

    private void drawPanel(Graphics g, int x, int y, int cols, int rows) {
        g.setColor(4007191);
        g.fillRect(x, y, cols * 10 + 40, 40 + (rows - 1) * 10);

        for(int i = 0; i < cols; ++i) {
            g.drawImage(panelImages[0], x + 20 + i * 10, y, 0);
        }

        for(int i = 0; i < cols; ++i) {
            drawCornerBottom(g, panelImages[0], x + 20 + i * 10, y + 25 + rows * 10, 0);
        }

        for(int i = 0; i < rows; ++i) {
            drawEdgeLeft(g, panelImages[2], x, y + 10 + i * 10, 0);
        }

        for(int i = 0; i < rows; ++i) {
            g.drawImage(panelImages[2], x + 20 + cols * panelImages[0].getWidth() + 16, y + 10 + i * 10, 0);
        }

        drawCornerTop(g, panelImages[1], x, y, 0);
        drawCornerBottom(g, panelImages[1], x, y + 20 + (rows - 1) * 10, 0);
        g.drawImage(panelImages[1], x + 20 + cols * panelImages[0].getWidth(), y, 0);
        drawCornerBottomRight(g, panelImages[1], x + 20 + cols * panelImages[0].getWidth(), y + 20 + (rows - 1) * 10, 0);
    }

    /**
     * Opening transition: spins the first spinner image away; returns true once finished.
     */
    private static boolean updateOpenTransition(Graphics g, int tick) {
        if ((fadeOutCounter -= 1) <= 0) {
            fadeOutCounter = 0;
            cancelled = true;
            cursorX = 20;
        }
        drawSpinImage(g, fadeOutCounter, 50, 0, spinnerImages[0], 98, 194, 4);
        return fadeOutCounter <= 0;
    }

    /**
     * Spins the given image away at the bottom centre; returns true once finished.
     */
    private static boolean drawFadeIn(Graphics g, int tick, Image image) {
        if ((fadeInCounter -= 1) <= 0) {
            fadeInCounter = 0;
            dirty = true;
        }
        drawSpinImage(g, fadeInCounter, 50, 0, image, 120 - spinnerImages[0].getWidth() / 2, 240 - spinnerImages[0].getHeight(), 4);
        return fadeInCounter <= 0;
    }

    /**
     * Draws the image one row at a time, narrowed by the count (out of 50)
     * and shifted sideways along a sine wave.
     */
    private static void drawSpinImage(Graphics g, int pCount, int pMax, int pStartX, Image pImage, int pX, int pY, int pAnchor) {
        int width = pImage.getWidth();
        int height = pImage.getHeight();
        int halfWidth = width / 2;
        int rows = height;
        int sliceWidth = width * pCount / 50;
        int amplitude = width * (50 - pCount) / 200;
        int angle = pCount * 360 / 50;
        int angleStep = 1440 / rows;
        for (int row = 0; row < rows; row++) {
            int wrapped = angle % 360;
            int offset = amplitude * sineTable[wrapped] >> 10;
            g.setClip(pX + halfWidth - sliceWidth / 2 + offset, pY + row, sliceWidth, 1);
            g.drawImage(pImage, pX + offset, pY, 20);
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
        halfTurnDegrees = fullTurnDegrees >> 1;
        sineTable = new short[fullTurnDegrees];
        int degreesPerRadian = fullTurnDegrees * 10000 / 2 / 31415;
        int cosine = degreesPerRadian * 1024;
        int sine = 0;
        for (int degree = 0; degree < fullTurnDegrees; degree++) {
            int value = sine / degreesPerRadian;
            sineTable[degree] = (short) value;
            cosine -= value;
            sine += cosine / degreesPerRadian;
        }
        sineTable[180] = 0;
        sineTable[270] = -1024;
    }

    /**
     * Draws the bubble icon followed by one to three animated dots.
     */
    private static void drawBubbles(Graphics g, int x, int y) {
        bubbleFrame += 1;
        g.drawImage(bubbleImages[0], x + 0, 184, 0);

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
            bubbleFrame = 0;
        }
    }

    /**
     * Draws the map in the top-right corner with a green dot at the pointer's position.
     */
    private void drawMinimap(Graphics g) {
        g.setClip(240 - cachedImage.getWidth(), 0, cachedImage.getWidth(), cachedImage.getHeight());
        g.drawImage(cachedImage, 240 - cachedImage.getWidth(), 0, 0);
        g.setColor('\uff00');
        clampPointer(pointer.pointerX, pointer.pointerY);
        int mapX = 16 * pointer.pointerX / 320;
        int mapY = 16 * pointer.pointerY / 320;
        g.fillRect(240 - cachedImage.getWidth() + 7 + mapX, mapY + 6, 1, 1);
        g.setClip(0, 0, 240, 320);
    }

}
