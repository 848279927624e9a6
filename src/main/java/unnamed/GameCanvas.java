package unnamed;

import com.fenroto.client.DoMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, GameListener{

    private GameCanvas parentCanvas;
    private Thread gameThread;
    public static Font font = Keys.defaultFont;
    /**
     * Static initialisers run top to bottom, so font must stay declared above this line. Otherwise
     * getHeight() would be called on a null font.
     */
    private static int fontHeight = font.getHeight();
    private byte state;
    private byte nextState;

    private Image logoImage;
    private Image buttonBarImage;
    private Image boxImage;
    private Image splashImage;
    private static int logoTicks;

    private String downloadUrl = "http://portal.example/gamecms/go/jpgd";
    private String aboutText = "游戏名称：\n倚天屠龙之江湖神器\n游戏版本：V1.0.0\n内容提供商：\nAcme Games\n示例开发组\n客服电话：000-00000000\n客服邮箱：support@games.example";
    private String helpText = " \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 游戏菜单及取消：右软键\n攻击：数字键5及确定键\n物品：*、#\n技能：1、3、7、9\n开启小地图：0";
    private TextPager activeWidget;
    private byte introPhase;

    private byte[] introLastFrames;
    private byte[] introFrames;
    private Animation[] introAnims;
    private Image backgroundImage;
    private Image bottomBarImage;
    private TextPager storyPager;
    private int introCurtain;
    ArgReader scriptRunner;
    private String pendingScript;
    private String currentScript;
    private byte mode;
    private byte selIndex;
    private byte selectedRole;

    /**
     * archiveTitles, archiveInfos, saveFlags and modeNames are parallel two-slot arrays indexed by
     * the same slot number, so they must keep the same length.
     */
    private String[] archiveTitles = new String[] { "自动存档", "玩家存档" };
    private String[] archiveInfos = new String[] { "", "" };
    /**
     * Each slot starts at -1 until a value is stored in it.
     */
    private byte[] saveFlags = new byte[] { -1, -1 };
    private Image archiveIcon;
    String[] modeNames = new String[] { "Auto", "player" };

    private byte messageBoxKind;

    private TextPager messageBox;

    private Vector messageBoxes = new Vector();
    private Vector messageKinds = new Vector();

    private byte panMode;

    private int camStepX;
    private int camStepY;
    private boolean cameraLocked;
    private int camTargetX;
    private int camTargetY;

    private int savedCameraX;
    private int savedCameraY;
    private int panStep;
    private int panSteps;
    private int waitTicks;
    private int waitLength;
    private Actor[] actors;
    private int[] actorDirections;

    private int[] actorSpeeds;
    private int[] actorDistances;
    private int[] actorTravelled;
    private boolean followHero;
    public GameEngine map;
    public int cameraX;
    public int cameraY;
    private int[] minimapPixels;
    private int[][] minimapMarkers;
    private int minimapWidth;
    private int minimapHeight;
    static ItemDef[] npcDefs;
    static MonsterDef[] monsterDefs;
    static ItemInfo[] equipDefs;
    static Animation2[] consumableDefs;
    static GemType[] stoneDefs;
    static ActionDef[] petDefs;
    /**
     * Vector(initialCapacity, increment): storage starts at 100 elements and grows by 20 at a
     * time. The other Vectors here use the same two-argument form.
     */
    private Vector actors2 = new Vector(100, 20);
    private Vector visibleActors = new Vector(20, 10);
    public Vector collidables = new Vector(20, 10);
    public Vector roamingActors = new Vector(5, 1);
    public Vector propActors = new Vector(5, 1);
    public Vector debris = new Vector(10, 1);
    public Vector projectiles = new Vector(20, 5);
    public Vector areaEffects = new Vector(10, 2);
    private String[] tipTexts = {"\u9b54\u5bfc\u5e08\u7684\u4e3b\u52a8\u6280\u80fd\u5f88\u591a\uff0c\u53ef\u968f\u60c5\u51b5\u4e0d\u540c\u8fdb\u884c\u5207\u6362\u4f7f\u7528",
            "\u201c0\u201d\u952e\u53ef\u4ee5\u5f00\u542f\u6216\u5173\u95ed\u573a\u666f\u7f29\u7565\u5730\u56fe",
            "\u5728\u89d2\u8272\u72b6\u6001\u680f\u548c\u7269\u54c1\u680f\u4e2d\u90fd\u53ef\u4ee5\u8fdb\u884c\u88c5\u5907\u64cd\u4f5c",
            "\u6280\u80fd\u5feb\u6377\u952e\u4f4d\u7f6e\u53ef\u5728\u6280\u80fd\u83dc\u5355\u4e2d\u81ea\u884c\u66f4\u6539",
            "\u6e38\u620f\u8bbe\u7f6e\u91cc\u53ef\u4ee5\u8bbe\u7f6e\u662f\u5426\u81ea\u52a8\u8fdb\u98df\u4ee5\u6062\u590d\u4f53\u529b\u53ca\u7075\u529b",
            "\u4e0d\u540c\u7684\u5730\u4e0b\u57ce\u4e2d\uff0c\u8fdb\u5165\u4e0b\u4e00\u5c42\u5165\u53e3\u7684\u6761\u4ef6\u53ef\u80fd\u4f1a\u4e0d\u540c",
            "\u4e16\u754c\u5730\u56fe\u5728\u7cfb\u7edf\u83dc\u5355\u4e2d\u53ef\u4ee5\u627e\u5230",
            "\u6682\u65f6\u4e0d\u7528\u7684\u88c5\u5907\u53ef\u653e\u5165\u57ce\u9547\u4e2d\u7684\u88c5\u5907\u5e93\u4fdd\u5b58",
            "\u4e3b\u89d2\u7a7f\u88c5\u5907\u4e0d\u4f1a\u53d7\u5230\u7b49\u7ea7\u7684\u9650\u5236\uff0c\u4f46\u4f1a\u53d7\u5230\u804c\u4e1a\u7684\u9650\u5236",
            "\u65b0\u89d2\u8272\u4e5f\u53ef\u4ee5\u63d0\u53d6\u8001\u89d2\u8272\u5b58\u5728\u88c5\u5907\u5e93\u4e2d\u7684\u88c5\u5907",
            "\u4f7f\u7528\u6c34\u6ef4\u53ef\u4ee5\u4f7f\u975e\u7ed1\u5b9a\u88c5\u5907\u7684\u5c5e\u6027\u63d0\u5347\uff0c\u4f46\u4ec5\u80fd\u63d0\u5347\u4e24\u6b21",
            "\u529b\u91cf\u9a91\u58eb\u7684\u7684\u4f24\u5bb3\u80fd\u529b\u5f88\u4f9d\u8d56\u597d\u7684\u6b66\u5668",
            "\u6cd5\u7403\u4f24\u5bb3\u7684\u7c7b\u578b\u4e0e\u6b66\u5668\u4f24\u5bb3\u7684\u7c7b\u578b\u76f8\u540c",
            "\u5df2\u4e0e\u4f60\u5f53\u524d\u89d2\u8272\u7ed1\u5b9a\u7684\u88c5\u5907\u4e0d\u80fd\u5b58\u5165\u88c5\u5907\u5e93",
            "\u6bcf\u4e2a\u4e3b\u52a8\u6280\u80fd\u90fd\u4f1a\u968f\u89d2\u8272\u7b49\u7ea7\u4e0a\u5347\u800c\u5347\u7ea7\uff0c\u6700\u9ad8\u4e3a\u56db\u7ea7",
            "\u88ab\u52a8\u6280\u80fd\u4e0d\u9700\u8981\u73a9\u5bb6\u64cd\u4f5c\uff0c\u5373\u53ef\u53d1\u6325\u6548\u7528",
            "\u5f53\u573a\u666f\u5185\u6709BOSS\u51fa\u73b0\u65f6\uff0c\u53f3\u4e0a\u89d2\u4f1a\u51fa\u73b0BOSS\u7684\u8840\u6761",
            "\u5f53\u88c5\u5907\u88ab\u5b58\u5165\u88c5\u5907\u5e93\u4e2d\uff0c\u8fd9\u65f6\u9000\u51fa\u6e38\u620f\uff0c\u88c5\u5907\u4f9d\u7136\u5b58\u5728",
            "\u6ce8\u610f\uff1a\u5728\u5730\u4e0b\u57ce\u4e2d\u4e0d\u80fd\u4fdd\u5b58\u6e38\u620f\u8bb0\u5f55",
            "\u9b54\u5bfc\u5e08\u5728\u65bd\u653e\u6280\u80fd\u7684\u65f6\u5019\uff0c\u53ef\u88ab\u602a\u7269\u7684\u653b\u51fb\u6253\u65ad",
            "\u5bd2\u51b0\u62a4\u4f53\u5b58\u5728\u7684\u65f6\u5019\uff0c\u4e3b\u89d2\u65bd\u653e\u6280\u80fd\u53ef\u4ee5\u4e0d\u88ab\u6253\u65ad",
            "\u6cd5\u672f\u4f24\u5bb3\u5c5e\u6027\u53ef\u4ee5\u4f7f\u9b54\u5bfc\u5e08\u7684\u6280\u80fd\u66f4\u6709\u5a01\u529b",
            "\u5b8c\u6210\u4efb\u52a1\u540e\uff0c\u4f1a\u5f97\u5230\u4e30\u539a\u7684\u5956\u52b1",
            "\u5730\u4e0b\u57ce\u4e2d\u7684BOSS\u4f1a\u968f\u673a\u6389\u843d\u51fa\u4e0d\u4e00\u6837\u7684\u6781\u54c1\u88c5\u5907",
            "\u4e0e\u57ce\u9547\u4e2d\u7684\u7279\u6b8aNPC\u5bf9\u8bdd\uff0c\u624d\u80fd\u4f7f\u5730\u4e0b\u57ce\u4e2d\u7684BOSS\u518d\u6b21\u5237\u65b0",
            "\u7070\u8272\u53f9\u53f7\u4ee3\u8868\u4e3b\u89d2\u7b49\u7ea7\u7ee7\u7eed\u63d0\u5347\u540e\u53ef\u4ee5\u63a5\u7684\u4efb\u52a1"};
    private int loadingTicks;
    boolean sceneReady;
    private boolean letterboxOn;
    private int letterboxHeight;
    public boolean bossBarShown;
    public String bossName;
    public int bossMaxHp;
    public int bossHp;
    /**
     * The bar starts one text line below the top, so it clears a line of text drawn at y = 0.
     */
    public int bossBarY = font.getHeight();
    public int bossBarX = 182;
    public int bossBarCountdown;
    public boolean minimapShown;
    private byte bannerPhase;
    private final int bannerWidth = 146;
    /**
     * One line of text plus 10 pixels of vertical padding. With a 16-pixel font this is 26.
     */
    private final int bannerHeight = font.getHeight() + 10;
    private int bannerSlide;
    private int bannerTextOffset;
    private String bannerText;
    private Vector bannerQueue = new Vector(10);
    private Vector tickerMessages = new Vector(10);
    private boolean tickerShown;
    private Image[] backgrounds;
    private Image menuSpriteSheet;
    private Animation cursorAnimation;
    private Animation bg2Sprite;
    /**
     * Both entries start at x = 240, the right edge of the 240-pixel-wide screen.
     */
    private int[][] clouds = {{240, 140}, {240, 220}};
    private byte menuCursor;
    private byte optionPage;
    private byte menuFlashFrame;
    private byte menuFlashTicks;
    private boolean menuStarted;
    private boolean menuFlashing;
    private Image musicIcon;
    private Image musicBgImage;
    private Image backImage;
    static MidiPlayer bgMusic;
    /**
     * Static, so the selected track is kept across instances of this canvas.
     */
    static String currentMusic = "/fight2.mid";
    static byte volumeLevel;
    /**
     * Music volumes (percent) for volume levels 0–4; level 0 means off.
     */
    static final byte[] volumeSteps = {0, 25, 50, 75, 100};
    private boolean autoRestoreHp;
    private boolean autoRestoreMp;
    /**
     * Filled once in the static block and shared by every instance.
     */
    static TextPager[] optionPagers = new TextPager[3];
    static final String[] optionLabels = {"\u97f3\u91cf\u8bbe\u7f6e",
            "\u5f53\u4e3b\u89d2\u4f53\u529b\u5c11\u4e8e{fc=s5,bc=0}25%{default}\u65f6\uff0c\u662f\u5426\u81ea\u52a8\u6062\u590d\uff1f",
            "\u5f53\u4e3b\u89d2\u7075\u529b\u5c11\u4e8e{fc=s2,bc=0}25%{default}\u65f6\uff0c\u662f\u5426\u81ea\u52a8\u6062\u590d\uff1f"};
    private byte currentPage;
    private byte optionsCursor;
    private short cursorIndex;
    private byte commandIndex;
    int tipX = 0;
    int tipY = 0;
    int cursorRow;
    int rowCount;
    Image selectionStrip;
    private Image[] counterImages;
    private Image[] arrowImages;
    private Image hunjingImage;
    private Image imgItemIcons;
    private Image digitSprites;
    private Image slashGlyphs;
    private Image comboImage;
    private Image[] buttonImages;
    public Image frameTiles;
    public Image[] cornerSprites;
    private Image cursorImage;
    private Image arrowImage;
    private Image buttonPressedImage;
    private Animation menuAnim;
    private boolean choosingEquip;
    private String tipTitle;
    private TextPager tipPager;
    private Vector taskTitles;
    private Vector taskDetails;
    private byte slotCursor;
    public static int[] quickSlots;
    private int[] itemSlotCounts = new int[2];
    Vector activeItems;
    private Vector mapScripts = new Vector(5);
    private int lastTileX;
    private int lastTileY;
    RecordStore2 recordStore;
    private SpriteHolder pendingTask;
    private static final String[] menuLabels = new String[] { "接受", "拒绝" };
    private TextPager taskOfferBox;
    private boolean acceptChosen;
    private Actor focusActor;
    private int offerY = 106;
    private int offerWidth = 220;
    private int offerLines = 4;
    long waitTime;
    long waitElapsed;
    public boolean killCountActive;
    public int killCount;
    public int killTarget;
    public String killScript;
    public static int climbRow;
    public static int[] climbRowX;
    public static int[] climbRowY;
    public static Actor cursorSprite;
    public static Actor companionActor;
    public static int jumpPhase;
    public static int[] laneXs;
    public static byte chosenLane;
    public static byte[] rowLanes;
    public static boolean falling;

    public static byte chancesLeft;
    public static int fallSpeed;
    public static int gravity;
    public static int fallPhase;

    TextPager choicePrompt;
    Dialog choiceList;

    int choiceIndex;

    boolean choiceCancelable;

    TextPager speechPager;

    String speakerName;

    Image imgTitleEdge;
    private Image portraitImage;
    AnimatedSprite textStyle;
    private String caption;
    private int captionWidth;
    private int captionHoldTicks;
    private int heroIdleTicks;
    private int captionShift;
    private int mapId;
    private byte slideOffset;
    public Companion player;
    Player2 ally;
    public boolean isLoaded;
    boolean heroWalking;
    public boolean heroLocked;
    private boolean fireHeld;
    private boolean talkStarted;
    private int panelX;
    private int panelY;

    private int panelWidth;
    private int panelHeight;
    private int commandWidth;
    private Vector equipCandidates;
    private Vector weaponCandidates;
    private Vector stoneCandidates;
    private Vector foodList;
    private boolean equipMode;
    private boolean commandMenuOpen;
    private boolean bindingSlot;
    private boolean slotBarHidden;
    private String[] commandLabels;
    byte selectedKind;
    private TextItem selectedItem;
    private ColorText selectedSoul;
    private int tradeCount;
    private int totalPrice;
    private boolean selling;
    private Vector shopItems;
    static int stripeOffsetA;
    static int stripeOffsetB;
    boolean gameOver;
    boolean enhancing;
    boolean foodMode;
    byte enhanceStep;
    ColorText selectedGem;

    public static String dataPath = "/pic/";
    public static String spritePath = "/action/";
    public static Image healDigits;
    public static Image damageDigits;
    public static Image critDigits;
    public static Animation attackAnim;
    public static Animation elementEffectAnim;
    public static Animation skillSprite;
    public static Animation bingdongAnim;
    public static Animation iconSprite;
    private Animation gameOverAnim;
    private boolean introPending;
    private int gameOverFrame;
    private int gameOverLastFrame;
    private int gameOverAction;
    private boolean dropsEnabled;
    public boolean keysBlocked;
    Image bgImageA = null;
    Image bgImageB = null;
    Image logoBackground = null;
    Image[] logoSprites;

    /**
     * Static and read while frameTable is built, so a change affects only tables built after it.
     */
    public static int defaultDuration = 40;
    int[] xOffsets = new int[] { 35, 88, 140 };
    /**
     * Read only through frameTable by index 0..6. Changing the length or order shifts every row
     * that references it.
     */
    int[] stepOffsets = new int[] { 16, 14, 5, 1, -3, -2, 2 };
    int[] jumpOffsets = new int[] { 16, 12, 2, -8, -12 };
    /**
     * frameTable uses indices 0..3 of this array, so it must keep at least four entries.
     */
    int[] stateOffsets = new int[] { 18, 15, -2,

            0

    };
    int rangeLimit = 72;
    /**
     * Each row holds three (index, offset) pairs followed by a duration. A few rows carry an
     * eighth value. The offsets are read from stepOffsets and stateOffsets when the instance is
     * built. Those arrays are declared above, so instance-initialiser order guarantees they are
     * filled. Moving this table above them would throw NullPointerException in the constructor.
     * The first row lasts 100 * 5 = 500, the second 700, the last 1000, and the rest use
     * defaultDuration (40).
     */
    int[][] frameTable = new int[][] {
            { 2, stepOffsets[6], 0, stepOffsets[6], 1, stepOffsets[6], 100 * 5 },

            { 2, stepOffsets[2], 0, stepOffsets[2], 1, stepOffsets[2], 700 },
            { 2, stepOffsets[1], 0, stepOffsets[1], 1, stepOffsets[1], defaultDuration },
            { 2, stepOffsets[0], 0, stepOffsets[0], 1, stepOffsets[0], defaultDuration, 2 },
            { -1, stateOffsets[0], -1, stateOffsets[0], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[0], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[1], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[2], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[3], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[0], -1, stateOffsets[0], defaultDuration },
            { -1, stateOffsets[0], 5, stateOffsets[1], 5, stateOffsets[0], defaultDuration, 1 },
            { -1, stateOffsets[0], 5, stateOffsets[2], 5, stateOffsets[1], defaultDuration },
            { 5, stateOffsets[0], 5, stateOffsets[3], 5, stateOffsets[2], defaultDuration },
            { 5, stateOffsets[1], 5, stateOffsets[0], 5, stateOffsets[3], defaultDuration },
            { 5, stateOffsets[2], 5, stateOffsets[1], 5, stateOffsets[0], defaultDuration },
            { 5, stateOffsets[3], 5, stateOffsets[2], 5, stateOffsets[1], defaultDuration },
            { 5, stateOffsets[0], 5, stateOffsets[3], 5, stateOffsets[2], defaultDuration },
            { 5, stateOffsets[1], 5, stateOffsets[0], 5, stateOffsets[3], defaultDuration },
            { 5, stateOffsets[2], 2, stepOffsets[0], 5, stateOffsets[0], defaultDuration },
            { 5, stateOffsets[3], 2, stepOffsets[1], 5, stateOffsets[1], defaultDuration },
            { 5, stateOffsets[0], 2, stepOffsets[2], 5, stateOffsets[2], defaultDuration },
            { 5, stateOffsets[1], 2, stepOffsets[3], 5, stateOffsets[3], defaultDuration },
            { 5, stateOffsets[2], 2, stepOffsets[4], 5, stateOffsets[0], defaultDuration },
            { 5, stateOffsets[3], 2, stepOffsets[5], 5, stateOffsets[1], defaultDuration },
            { 3, stepOffsets[0], 2, stepOffsets[6], 5, stateOffsets[2], defaultDuration },
            { 3, stepOffsets[1], 2, stepOffsets[6], 5, stateOffsets[3], defaultDuration },
            { 3, stepOffsets[2], 2, stepOffsets[6], 5, stateOffsets[0], defaultDuration },
            { 3, stepOffsets[3], 2, stepOffsets[6], 5, stateOffsets[1], defaultDuration },
            { 3, stepOffsets[4], 2, stepOffsets[6], 5, stateOffsets[2], defaultDuration },
            { 3, stepOffsets[5], 2, stepOffsets[6], 5, stateOffsets[3], defaultDuration },
            { 4, stepOffsets[0], 2, stepOffsets[6], 3, stepOffsets[6], defaultDuration },
            { 4, stepOffsets[1], 2, stepOffsets[6], 3, stepOffsets[6], defaultDuration },
            { 4, stepOffsets[2], 2, stepOffsets[6], 3, stepOffsets[6], defaultDuration },
            { 4, stepOffsets[6], 2, stepOffsets[6], 3, stepOffsets[6], 1000 * 1 },
    };
    int idleTicks = 0;
    public static int logoFrameIndex;
    public static int frameDelay;
    private static final int[] neighbourWeights;
    public static final int[][][][] sideOffsets;
    public byte prevState;
    Vector weaponBagIndices;
    static int hashSeedA;
    static int hashSeedB;
    static int hashSeedC;
    public Image[] petalImages;
    public byte[] petalKinds;
    public int[] petalX;
    public int[] petalY;
    public byte[] petalSpeedX;
    public byte[] petalSpeedY;
    public int[] petalTicks;
    public byte[] petalFrameDelay;
    private int storyScroll;
    public static String pendingUrl;

    /**
     * attackOffsets and attackSizes are parallel, four entries each, matched by index. Each offset
     * is a {dx, dy} and each size is a {width, height}.
     */
    int[][] attackOffsets = new int[][] {
            { -28, -55 }, { -41, -35 }, { -28, 0 }, { 6, -35 }
    };
    int[][] attackSizes = new int[][] {
            { 64, 48 }, { 47, 60 }, { 64, 48 }, { 50, 64 }
    };

    public int screenWidth = 240;
    /**
     * Row spacing is the font height plus 6 pixels (22 for a 16-pixel font).
     */
    public int lineHeight = fontHeight + 6;
    int[] screenBuffer;

    static {
        // The loop bound of 3 must match both the length of optionPagers and the length of
        // optionLabels. Adding a label without growing optionPagers, or the reverse, throws
        // ArrayIndexOutOfBoundsException when the class initialises.
        for (int i1 = 0; i1 < 3; i1++) {
            // The height argument parses as (font.getHeight() + 2) << 1, because + binds tighter
            // than <<. That is room for two lines of text plus padding. With a 16-pixel font it is
            // (16 + 2) * 2 = 36.
            optionPagers[i1] = new TextPager(optionLabels[i1], 200, font.getHeight() + 2 << 1, 2, font.getHeight(), font);
        }
        // Six quick slots (0–3 skills, 4–5 items), all unset (-1).
        quickSlots = new int[]{-1, -1, -1, -1, -1, -1};
        chancesLeft = 6;
        fallSpeed = 8;
        gravity = 4;
        stripeOffsetA = 0;
        stripeOffsetB = 0;
        logoFrameIndex = 0;
        frameDelay = 50;
        // The weights are distinct powers of two. Summing any subset of them gives a unique value
        // from 0 to 15 (for example, 8 + 2 = 10).
        neighbourWeights = new int[]{8, 4, 2, 1};
        // The shape is [4][2][4][2]. There are four groups, each with two opposite sides, and each
        // side has four {dx, dy} pairs. In the first two groups the second side is the first with
        // dx negated. In the last two groups dy is negated instead. Edits must keep each pair of
        // sides mirrored this way.
        sideOffsets = new int[][][][]{{{{-1, 0}, {-1, -1}, {-2, 0}, {-2, -1}}, {{1, 0}, {1, -1}, {2, 0}, {2, -1}}},
                {{{-1, 0}, {-1, 1}, {-2, 0}, {-2, 1}}, {{1, 0}, {1, 1}, {2, 0}, {2, 1}}},
                {{{0, -1}, {-1, -1}, {0, -2}, {-1, -2}}, {{0, 1}, {-1, 1}, {0, 2}, {-1, 2}}},
                {{{0, -1}, {1, -1}, {0, -2}, {1, -2}}, {{0, 1}, {1, 1}, {0, 2}, {1, 2}}}};
        hashSeedA = -1996496005;
        hashSeedB = -2013265920;
        hashSeedC = -1996496004;
        pendingUrl = null;
    }

    /**
     * Full-screen mode is requested before any layout work. initLayout then sets the panel
     * geometry, and the screen buffer and images are prepared after that. state is set to 0 only
     * once everything has loaded.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        // The canvas keeps a reference to itself.
        parentCanvas = this;
        // These 240x320 bounds must agree with the constants hard-coded in initLayout, screenWidth
        // and the clouds start position. Changing the screen size means updating all of them
        // together.
        Keys.setScreenArea(0, 0, 240, 320);
        Keys.touch = hasPointerEvents();
        initLayout();

        initScreenBuffer();

        loadImages();
        state = 0;
    }

    // Centres the panel on the 240x320 screen.
    void initLayout() {
        panelWidth = 176;
        panelHeight = 204;
        // >> binds looser than -, so this is (240 - 176) >> 1 = 32. The panel therefore sits 32
        // pixels from each side. The same rule gives panelY = (320 - 204) >> 1 = 58.
        panelX = 240 - panelWidth >> 1;
        panelY = 320 - panelHeight >> 1;
    }

    void loadImages() {
        logoImage = ImageUtil.loadImage("/logo/biaoti.p");
        buttonBarImage = ImageUtil.loadImage("/logo/last.p");
        boxImage = ImageUtil.loadImage("/logo/soundask.p");
        splashImage = ImageUtil.loadImage("/logo/logo13.p");
        logoBackground = ImageUtil.loadImage("/logo/bg.p");
        // Six numbered sheet images are loaded, logo0 through logo5. logo6 and logo7 are loaded
        // separately into bgImageA and bgImageB. Raising the count to 7 would load the same file
        // twice.
        logoSprites = new Image[6];
        for (int i1 = 0; i1 < 6; i1++) {
            logoSprites[i1] = ImageUtil.loadImage("/logo/logo" + i1 + ".p");
        }
        bgImageA = ImageUtil.loadImage("/logo/logo6.p");
        bgImageB = ImageUtil.loadImage("/logo/logo7.p");
    }


    public void drawLogoAnimation(Graphics g, int canvasW, int canvasH) {
        // 遍历三个格子
        // 遍历每个格子，如果格子里有人，则显示
        g.setColor(0);
        g.fillRect(0, 0, canvasW, canvasH);
        // The scene is a fixed 176x208 area centred on the canvas. For example, on a 240x320
        // canvas the origin is (32, 56). Every position below is relative to that origin.
        g.drawImage(logoBackground, (canvasW - 176) >> 1, (canvasH - 208) >> 1, 0);
        for (int i = 0; i < 3; i++) {
            // Each row of frameTable holds three pairs, (sprite index, y offset), one per slot; a
            // sprite index of -1 leaves the slot empty. Slot i reads entries i*2 and i*2+1.
            if (frameTable[logoFrameIndex][i * 2] == -1) {
                continue;
            }
            int x = xOffsets[i];
            // Sprite indices 3 and 4 are pinned to the left and right columns whatever slot they
            // appear in.
            if (frameTable[logoFrameIndex][i * 2] == 3) {
                x = xOffsets[0];
            } else if (frameTable[logoFrameIndex][i * 2] == 4) {
                x = xOffsets[2];
            }
            // For sprite 5 the second value of the pair selects one of three images by matching it
            // against stateOffsets[0..2]. Any other value draws nothing for that slot.
            if (frameTable[logoFrameIndex][i * 2] == 5) {
                // 特殊
                int[] offset = new int[]{0, -1, -1};
                if (frameTable[logoFrameIndex][i * 2 + 1] == stateOffsets[0]) {
                    g.drawImage(bgImageA, ((canvasW - 176) >> 1) + x + offset[i], ((canvasH - 208) >> 1) + 73, Graphics.HCENTER | Graphics.TOP);
                }
                else if (frameTable[logoFrameIndex][i * 2 + 1] == stateOffsets[1]) {
                    g.drawImage(logoSprites[frameTable[logoFrameIndex][i * 2]], ((canvasW - 176) >> 1) + x, ((canvasH - 208) >> 1) + 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (frameTable[logoFrameIndex][i * 2 + 1] == stateOffsets[2]) {
                    g.drawImage(bgImageB, ((canvasW - 176) >> 1) + x + offset[i], ((canvasH - 208) >> 1) + 72, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // The y offset from frameTable is added to a base line of 100 and the sprite is
                // centred on that point.
                g.drawImage(logoSprites[frameTable[logoFrameIndex][i * 2]], ((canvasW - 176) >> 1) + x, ((canvasH - 208) >> 1) + frameTable[logoFrameIndex][i * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    void releaseImages() {
        logoImage = null;
        buttonBarImage = null;
        logoTicks = 0;
        logoBackground = null;
        logoSprites = null;
        bgImageA = null;
        bgImageB = null;
    }

    /**
     * The settings record holds volumeLevel, autoRestoreHp and autoRestoreMp in that order, and saveSettings
     * writes the same order. Any change must update both methods together, or old records will be
     * read with shifted fields.
     */
    void loadSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GameSet", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                volumeLevel = dis.readByte();
                autoRestoreHp = dis.readBoolean();
                autoRestoreMp = dis.readBoolean();
                dis = null;
            } else {
                // With no record yet, music starts at level 2, which is 50 in volumeSteps.
                // autoRestoreHp and autoRestoreMp keep their current values.
                volumeLevel = 2;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            ImageUtil.printError(e);
        }
    }

    void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(volumeLevel);
            dos.writeBoolean(autoRestoreHp);
            dos.writeBoolean(autoRestoreMp);
            byte[] data = baos.toByteArray();
            // Record 1 is the only record: it is overwritten if present and otherwise added, and
            // addRecord on an empty store returns id 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
            baos.close();
            dos.close();
        } catch (Exception e) {
            ImageUtil.printError(e);
        }
    }

    private void loadStartAssets() {
        introFrames = new byte[2];
        introLastFrames = new byte[2];
        introAnims = new Animation[5];
        Image[] tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "bg_1.p");
        introAnims[0] = Animation.load(spritePath + "bg.n", tmp);
        tmp = new Image[2];
        tmp[0] = ImageUtil.loadImage(spritePath + "zwj_cg.p");
        tmp[1] = ImageUtil.loadImage(spritePath + "zwj_sc.p");
        introAnims[1] = Animation.load(spritePath + "zwj_cg.n", tmp);
        tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "m_mjst.p");
        introAnims[2] = Animation.load(spritePath + "m_mjst.n", tmp);
        tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "m_huolong.p");
        introAnims[3] = Animation.load(spritePath + "m_huolong.n", tmp);
        tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "m_huoyu.p");
        introAnims[4] = Animation.load(spritePath + "m_huoyu.n", tmp);
        backgroundImage = ImageUtil.loadImage(dataPath + "bg_0.p");
        // The pager height is three quarters of the space left below the background in a
        // 320-pixel-high screen, minus 20. For example, a 120-pixel image gives (200*3>>2)-20 =
        // 130.
        storyPager = new TextPager("    武林至尊，宝刀屠龙！倚天不出，谁与争锋！\n    这十六个字中埋藏着天下间最大的秘密。相传，谁能同时拥有倚天剑与屠龙刀这两把神兵，谁，就能拥有整个天下！！一百年间，倚天剑与屠龙刀辗转无数人的手中，江湖中，血流万里！但谁都没能同时拥有这两把神兵，解开这十六个字的秘密。但就在今天，这两把刀剑被同时握在了一个人手中...", 220, ((320 - backgroundImage.getHeight()) * 3 >> 2) - 20, fontHeight / 10, 260, font);
        bottomBarImage = ImageUtil.loadImage(dataPath + "ui_14.p");
        // Loading finishes by switching the state machine; the caller relies on this to enter
        // state 12.
        state = 12;
    }

    private void unloadStartAssets() {
        backgroundImage = null;
        // This assumes all five entries were filled by loadStartAssets; calling it twice throws a
        // NullPointerException on the first null entry.
        for (int i = 0; i < 5; i++) {
            introAnims[i].images = null;
            introAnims[i] = null;
        }
        introLastFrames = null;
        introFrames = null;
        bottomBarImage = null;
        introPhase = 0;
        introCurtain = 0;
    }

    private void playLogoMusic() {
        // Playback restarts only when no player exists or a different track is playing, so calling
        // this again keeps the current song running.
        if (bgMusic == null) {
            currentMusic = "/logosound.mid";
            playMusic();
        } else {
            if (!currentMusic.equals("/logosound.mid")) {
                currentMusic = "/logosound.mid";
                playMusic();
            }
        }
    }

    private void loadMainMenuAssets() {

        if (bgMusic == null) {
            currentMusic = "/fight2.mid";
            playMusic();
        } else {
            if (!currentMusic.equals("/fight2.mid")) {
                currentMusic = "/fight2.mid";
                playMusic();
            }
        }

        backgrounds = new Image[1];
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = ImageUtil.loadImage(dataPath + "cover_" + i + ".p");
        }
        menuSpriteSheet = ImageUtil.loadImage(dataPath + "option.p");
        Image[] tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "mainhudie.p");
        cursorAnimation = Animation.load(spritePath + "m_hudie.n", tmp);
        tmp = new Image[1];
        tmp[0] = ImageUtil.loadImage(spritePath + "bg_2.p");
        bg2Sprite = Animation.load(spritePath + "bg_2.n", tmp);
        tmp = new Image[1];

        // The null checks keep images that are shared with other screens from being reloaded each
        // time the menu opens.
        if (frameTiles == null) {
            frameTiles = ImageUtil.loadImage(dataPath + "ui_9.p");
        }
        if (backImage == null) {
            backImage = ImageUtil.loadImage(dataPath + "back.p");
        }
        if (musicIcon == null) {
            musicIcon = ImageUtil.loadImage(dataPath + "menu_music.p");
            musicBgImage = ImageUtil.loadImage(dataPath + "menu_music_bg.p");
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = ImageUtil.loadImage(dataPath + "arrow_" + i + ".p");
            }
        }
        if (archiveIcon == null) {
            archiveIcon = ImageUtil.loadImage(dataPath + "zwj.p");
        }
        initFlowers();
        menuCursor = 0;
        state = 10;
    }

    private void unloadMainMenuAssets() {
        backgrounds = null;
        menuSpriteSheet = null;
        if (bg2Sprite != null) {
            bg2Sprite.images = null;
            bg2Sprite = null;
        }
        menuFlashFrame = 0;
        menuFlashTicks = 0;
        if (cursorAnimation != null) {
            cursorAnimation.images = null;
            cursorAnimation = null;
        }
        menuFlashing = false;

        petalImages = null;
        petalKinds = null;
        petalX = null;
        petalY = null;
        petalSpeedX = null;
        petalSpeedY = null;
        petalTicks = null;
        petalFrameDelay = null;
    }

    private void loadBattleUiAssets() {
        if (counterImages == null) {
            // Only slots 0 and 1 are loaded here; slot 2 stays null.
            counterImages = new Image[3];
            counterImages[0] = ImageUtil.loadImage(dataPath + "ui_1.p");
            counterImages[1] = ImageUtil.loadImage(dataPath + "lianji.p");
        }
        if (buttonImages == null) {
            buttonImages = new Image[5];
            buttonImages[0] = ImageUtil.loadImage(dataPath + "ui_2.p");
            buttonImages[1] = ImageUtil.loadImage(dataPath + "ui_4.p");
            buttonImages[2] = ImageUtil.loadImage(dataPath + "ui_6.p");
            buttonImages[3] = ImageUtil.loadImage(dataPath + "ui_7.p");
            buttonImages[4] = ImageUtil.loadImage(dataPath + "ui_10.p");
        }

        if (digitSprites == null) {
            digitSprites = ImageUtil.loadImage(dataPath + "ui_5.p");
        }
        if (slashGlyphs == null) {
            slashGlyphs = ImageUtil.loadImage(dataPath + "menu_nu_2.p");
        }
        if (imgItemIcons == null) {
            imgItemIcons = ImageUtil.loadImage(dataPath + "zhuangbei.p");
        }
        if (hunjingImage == null) {
            hunjingImage = ImageUtil.loadImage(dataPath + "hunjing.p");
        }

        if (buttonPressedImage == null) {
            buttonPressedImage = ImageUtil.loadImage(dataPath + "ui_3.p");
        }
        if (iconSprite == null) {
            Image[] t = new Image[1];
            t[0] = ImageUtil.loadImage(spritePath + "icon_bq.p");
            iconSprite = Animation.load(spritePath + "icon_bq.n", t);
        }
        cursorImage = ImageUtil.loadImage(dataPath + "ui_8.p");
        arrowImage = ImageUtil.loadImage(dataPath + "ui_11.p");
        if (cornerSprites == null) {
            cornerSprites = new Image[3];
            for (int i = 0; i < cornerSprites.length; i++) {
                cornerSprites[i] = ImageUtil.loadImage(dataPath + "skilleffect" + i + ".p");
            }
        }

        imgTitleEdge = ImageUtil.loadImage(dataPath + "ui_13.p");
    }

    private void unloadBattleUiAssets() {
        // This assumes player and map are set; map is released and then cleared, so a second call
        // would throw.
        player.uiImage = null;
        player.skillSheet = null;
        player.itemSheet = null;
        imgItemIcons = null;
        cursorImage = null;
        arrowImage = null;
        digitSprites = null;
        slashGlyphs = null;
        counterImages = null;

        // These animations are released again further down, and the null checks make the second
        // release a no-op.
        if (skillSprite != null) {
            skillSprite.images = null;
            skillSprite = null;
        }
        if (bingdongAnim != null) {
            bingdongAnim.images = null;
            bingdongAnim = null;
        }
        if (iconSprite != null) {
            iconSprite.images = null;
            iconSprite = null;
        }
        mapScripts.removeAllElements();
        visibleActors.removeAllElements();
        collidables.removeAllElements();
        roamingActors.removeAllElements();
        projectiles.removeAllElements();
        areaEffects.removeAllElements();
        map.releaseCache();
        map = null;
        healDigits = null;
        damageDigits = null;
        critDigits = null;
        comboImage = null;
        if (attackAnim != null) {
            attackAnim.images = null;
            attackAnim = null;
        }
        if (elementEffectAnim != null) {
            elementEffectAnim.images = null;
            elementEffectAnim = null;
        }
        if (skillSprite != null) {
            skillSprite.images = null;
            skillSprite = null;
        }
        if (bingdongAnim != null) {
            bingdongAnim.images = null;
            bingdongAnim = null;
        }
        if (gameOverAnim != null) {
            gameOverAnim.images = null;
            gameOverAnim = null;
        }
        for (int i = 0; i < actors2.size(); i++) {
            Actor a = (Actor) actors2.elementAt(i);
            if (a != null) {
                a.release();
            }
        }
        actors2.removeAllElements();
        Keys.cache.clear();
    }

    void loadMenuSprite() {
        if (menuAnim == null) {
            Image[] menu = new Image[1];
            menu[0] = Keys.getImage(spritePath + "ui_menu.p");
            menuAnim = Animation.load(spritePath + "ui_menu.n", menu);
        }
    }

    void unloadMenuSprite() {
        if (menuAnim != null) {
            menuAnim.images = null;
            // The sheet is dropped from Keys.cache as well, because loadMenuSprite loads it
            // through that cache and would otherwise get the cached copy back.
            Keys.cache.remove(spritePath + "ui_menu.p");
            menuAnim = null;
        }
    }

    void reloadHudImages() {
        loadMenuSprite();
        cursorImage = ImageUtil.loadImage(dataPath + "ui_8.p");
        arrowImage = ImageUtil.loadImage(dataPath + "ui_11.p");
    }

    void releaseHudImages() {
        // Releasing the HUD always moves the state machine to 30.
        state = 30;
        unloadMenuSprite();
        cursorImage = null;
        arrowImage = null;
    }

    void resetMenuFlags() {
        equipMode = false;
        commandMenuOpen = false;
        foodMode = false;
        bindingSlot = false;
        releaseHudImages();
    }

    void enterMenuMode() {
        reloadHudImages();
        currentPage = 0;
        cursorIndex = 0;
        buildEquipTip();
        state = 80;
    }

    void openOptionsMenu() {
        selectionStrip = ImageUtil.loadImage(dataPath + "ui_12.p");
        optionsCursor = 0;
        state = 81;
    }

    void playMusic() {
        // A volumeLevel of 0 or less plays nothing and leaves any player already running untouched.
        // volumeLevel indexes volumeSteps, so it must stay within 0..4.
        if (volumeLevel <= 0) {
            return;
        }
        if (bgMusic != null) {
            bgMusic.close();
            bgMusic = null;
        }
        // The previous player is closed before a new one is made, so at most one MidiPlayer is
        // held at a time. The -1 is passed straight to MidiPlayer.
        bgMusic = new MidiPlayer(currentMusic, -1);
        bgMusic.setVolume(volumeSteps[volumeLevel]);
        bgMusic.start();
    }


    public void run() {
        // 游戏主循环
        long cur = System.currentTimeMillis();
        while (DoMidlet.instance.running) {
            // While the canvas is hidden the loop looks again every frameDelay, until the display
            // returns or running turns false.
            if (!isShown()) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                }
                continue;
            }

            // Mode 3 is reset to 0 before the script check, so a script queued during mode 3 can
            // start on this same pass.
            if (mode == 3) {
                setScriptMode((byte) 0);
            }
            // A queued script runs only in mode 0 and replaces the frame. pendingScript is cleared before
            // execute, so each script name is run once, and the continue skips updating and
            // painting for that pass.
            if (mode == 0 && pendingScript != null) {
                System.out.println("Run Script: " + pendingScript);
                // The ArgReader is created lazily and reused for all later scripts. It is bound to
                // parentCanvas, which the constructor sets to this canvas.
                if (scriptRunner == null) {
                    scriptRunner = new ArgReader(parentCanvas);
                }
                currentScript = pendingScript;
                pendingScript = null;
                scriptRunner.execute("/script/" + currentScript);
                continue;
            }

            try {
                cur = System.currentTimeMillis();
                handleKeyPresses();
                handleKeyRelease();
                ImageUtil.tick();
                tick();
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The sleep is what is left of frameDelay after the frame's own work, clamped to at
                // least 5 ms.
                long time = frameDelay - (System.currentTimeMillis() - cur);
                if (time < 5) {
                    time = 5;
                }
                try {
                    // In debug mode the frame wait is cut to 1 ms regardless of frameDelay.
                    if (BattleUnit.debugMode) {
                        Thread.sleep(1);
                    } else {
                        Thread.sleep(time);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
        // exit is reached only after running turns false; the loop itself never breaks out.
        DoMidlet.instance.exit();
    }

    //游戏主线程
    public void startGameLoop() {
        // The guard keeps repeated calls from starting a second loop thread on the same canvas.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    private void initResources() {
        loadNpcDefs("/npc.tbd");
        loadMonsterDefs("/enemy.tbd");
        loadEquipDefs("/equip.tbd");
        loadConsumableDefs("/item.tbd");
        loadPetDefs("/pet.tbd");
        loadStoneDefs("/spriteStone.tbd");

        // The order matters: the menu assets are dropped before the battle UI is loaded, so both
        // sets are never held in memory at once.
        resetLists();
        unloadMainMenuAssets();
        loadBattleUiAssets();
        loadSaveNames("yitian_recordTitle");
        recordStore = new RecordStore2();
    }

    void resetLists() {
        isLoaded = false;
        heroLocked = false;
        bossBarShown = false;
        dropsEnabled = true;
        activeItems = new Vector();
        shopItems = new Vector(20);
        taskTitles = new Vector();
        taskDetails = new Vector();
        // The shop list (shopItems) holds one TextItem per consumableDefs entry, each with count 1.
        for (int i = 0; i < consumableDefs.length; i++) {
            shopItems.addElement(new TextItem(consumableDefs[i], 1));
        }

        ally = null;
    }

    private void createHero(int comradeAction) {
        // 开始战斗
        player = null;
        // 重置玩家
        player = new Companion(comradeAction);
        player.loadStats();
        // A new Companion always starts with equipDefs[0] in equipment slot 0.
        player.equip((byte) 0, new Equipment(equipDefs[0]));

        if (BattleUnit.debugMode) {
            player.bag.gold = 9999;
        }
    }

    private void addAlly(int index) {
        ally = new Player2(index);
        ally.loadStats();
        // The ally spawns on the player's position and joins actors2 so that it is updated with
        // the other actors. removeAlly removes it again.
        ally.x = player.x;
        ally.y = player.y;
        actors2.addElement(ally);
    }

    void removeAlly() {
        actors2.removeElement(ally);
        ally = null;
    }

    
    private void loadMinimap(final String s) {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/stage/" + s);
            // The whole resource is read and decompressed into memory before any field is parsed,
            // so every readInt below works on the inflated bytes and not on the raw stream.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Decompressor.decompress(ImageUtil.readAllBytes(resourceAsStream)));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // The stage file stores the height first and then the width, and the minimap pixel
            // array is sized from their product. A zero in either gives an empty map, and the
            // marker count is read straight after it.
            this.minimapHeight = dataInputStream.readInt();
            this.minimapWidth = dataInputStream.readInt();
            this.minimapPixels = new int[this.minimapHeight * this.minimapWidth];
            for (int i = 0; i < this.minimapPixels.length; ++i) {
                this.minimapPixels[i] = dataInputStream.readInt();
                // Each int is a minimap pixel: keep its RGB (the low 24 bits) and force alpha 0x90,
                // so the minimap is drawn translucent.
                // For example, 0x12345678 becomes 0x00345678 and then 0x90345678.
                this.minimapPixels[i] &= 0xFFFFFF;
                this.minimapPixels[i] |= 0x90000000;
            }
            this.minimapMarkers = new int[dataInputStream.readInt()][2];
            for (int j = 0; j < this.minimapMarkers.length; ++j) {
                // Each marker is read as two ints with the second stored value going into slot 0,
                // so slot 1 holds the first value in the file and slot 0 the second.
                this.minimapMarkers[j][1] = dataInputStream.readInt();
                this.minimapMarkers[j][0] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            ImageUtil.printError(ex);
        }
        finally {
            // Both streams are closed again here because the close calls in the try block are
            // skipped when an exception is thrown there.
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * Only the first banner starts straight away. While a banner is showing, a different text is
     * queued, and the same text as the one on screen is dropped instead of being queued twice.
     */
    void showBanner(final String bannerText) {
        if (this.bannerText == null) {
            this.startBanner(bannerText);
        }
        else if (!this.bannerText.equals(bannerText)) {
            this.bannerQueue.addElement(bannerText);
        }
    }
    
    /**
     * The banner starts with its timer at 1 and with the slide and text offsets at zero, so every
     * banner plays from the beginning.
     */
    private void startBanner(final String s) {
        this.bannerPhase = 1;
        this.bannerSlide = 0;
        this.bannerTextOffset = 0;
        this.bannerText = new String(s);
    }

    public void setScriptMode(final byte mode) {
        this.mode = mode;
    }

    public byte getScriptMode() {
        return this.mode;
    }
    
    /**
     * Advances one frame of whichever screen state is active. The message, caption-slide and
     * ticker updates at the end run on every call whatever the state.
     */
    public void tick() {
        switch (this.state) {
            case 0: {
                // Counts 30 ticks on the static frame counter, then moves to state 6 and resets
                // the counter so it can be used again.
                if (GameCanvas.logoTicks < 30) {
                    ++GameCanvas.logoTicks;
                    break;
                }
                this.state = 6;
                GameCanvas.logoTicks = 0;
                break;
            }
            case 1:
            case 2: {
                if (this.activeWidget != null) {
                    this.activeWidget.autoScroll();
                    break;
                }
                break;
            }
            case 3: {
                GameCanvas.optionPagers[this.optionPage].autoScroll();
                break;
            }
            case 7: {
                try {
                    // Each step sleeps for column 6 of the current timing row. When the index runs
                    // past the last row, the music is closed and the main menu assets are loaded
                    // before the images are released.
                    Thread.sleep(frameTable[GameCanvas.logoFrameIndex][6]);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (++GameCanvas.logoFrameIndex >= frameTable.length) {
                    if (GameCanvas.bgMusic != null) {
                        GameCanvas.bgMusic.close();
                        GameCanvas.bgMusic = null;
                    }
                    this.loadMainMenuAssets();
                    this.releaseImages();
                    break;
                }
                break;
            }
            case 10: {
                // Each cloud drifts 4 pixels left and 1 pixel up per tick. Once it passes x = -50
                // it wraps to x = 240, and cloud 0 comes back at y = 160 while the other comes
                // back at y = 220.
                for (int k = 0; k < 2; ++k) {
                    if (this.clouds[k][0] > -50) {
                        this.clouds[k][0] -= 4;
                        --this.clouds[k][1];
                    }
                    else {
                        this.clouds[k][0] = 240;
                        if (k != 0) {
                            this.clouds[k][1] = 220;
                        }
                        else {
                            this.clouds[k][1] = 160;
                        }
                    }
                }
                this.spawnFlower();
                // The flash is started only once per visit: it shows frame 1 for 8 ticks and then
                // clears to frame 0.
                if (!this.menuStarted) {
                    this.menuFlashTicks = 0;
                    this.menuFlashFrame = 1;
                    this.menuStarted = true;
                    this.menuFlashing = true;
                }
                if (this.menuFlashing) {
                    if (this.menuFlashTicks < 8) {
                        ++this.menuFlashTicks;
                        break;
                    }
                    this.menuFlashTicks = 0;
                    this.menuFlashFrame = 0;
                    this.menuFlashing = false;
                }
                break;
            }
            case 12: {
                //开场动画
                switch (this.introPhase) {
                    case 0: {
                        // Phase 0 grows the offset by 2 until it reaches half the background
                        // height. For a 100 pixel image it stops at 50 after 25 ticks.
                        if (this.introCurtain <= (this.backgroundImage.getHeight() >> 1) - 2) {
                            this.introCurtain += 2;
                            break;
                        }
                        this.introCurtain = this.backgroundImage.getHeight() >> 1;
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        // From here on, introLastFrames[n] holds the last frame index of the sequence that
                        // introFrames[n] is playing, so a phase ends when the counter reaches that
                        // value.
                        this.introLastFrames[0] = (byte)(this.introAnims[0].frameSets[this.introPhase].frameCount - 1);
                        break;
                    }
                    case 1: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                            break;
                        }
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        this.introLastFrames[0] = (byte)(this.introAnims[0].frameSets[this.introPhase].frameCount - 1);
                        break;
                    }
                    case 2: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                            break;
                        }
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        this.introLastFrames[0] = (byte)(this.introAnims[2].frameSets[0].frameCount - 1);
                        break;
                    }
                    case 3: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                            break;
                        }
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        this.introLastFrames[0] = (byte)(this.introAnims[0].frameSets[3].frameCount - 1);
                        this.introFrames[1] = 0;
                        this.introLastFrames[1] = (byte)(this.introAnims[1].frameSets[0].frameCount - 1);
                        break;
                    }
                    case 4: {
                        // Track 1 plays all the way through before track 0 advances. The phase
                        // ends only when both tracks are on their last frame.
                        if (this.introFrames[1] < this.introLastFrames[1]) {
                            ++this.introFrames[1];
                        }
                        else if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                        }
                        if (this.introFrames[0] == this.introLastFrames[0] && this.introFrames[1] == this.introLastFrames[1]) {
                            ++this.introPhase;
                            this.introFrames[0] = 0;
                            this.introLastFrames[0] = (byte)(this.introAnims[3].frameSets[0].frameCount - 1);
                            this.introFrames[1] = 0;
                            this.introLastFrames[1] = (byte)(this.introAnims[1].frameSets[1].frameCount - 1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                            break;
                        }
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        this.introLastFrames[0] = (byte)(this.introAnims[4].frameSets[0].frameCount - 1);
                        break;
                    }
                    case 6: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                            break;
                        }
                        ++this.introPhase;
                        this.introFrames[0] = 0;
                        this.introLastFrames[0] = (byte)(this.introAnims[4].frameSets[1].frameCount - 1);
                        break;
                    }
                    case 7: {
                        if (this.introFrames[0] < this.introLastFrames[0]) {
                            ++this.introFrames[0];
                        }
                        else {
                            // This sequence loops until the dialog finishes scrolling. The dialog,
                            // not the animation, decides when the phase moves on.
                            this.introFrames[0] = 0;
                        }
                        if (this.storyPager.scrollDone) {
                            ++this.introPhase;
                            this.introFrames[0] = 0;
                            this.introLastFrames[0] = 0;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Phase 8 runs phase 0 backwards, shrinking the offset by 2 per tick to 0,
                        // and then unloads the intro and enters state 21.
                        if (this.introCurtain >= 2) {
                            this.introCurtain -= 2;
                            break;
                        }
                        this.introCurtain = 0;
                        this.unloadStartAssets();
                        this.state = 21;
                        break;
                    }
                }
                // The intro dialog keeps scrolling alongside every phase, and phase 7 waits on it.
                if (!this.storyPager.scrollDone) {
                    this.storyPager.autoScroll();
                    break;
                }
                break;
            }
            case 20: {
                if (!this.sceneReady && this.mode == 2) {
                    this.scriptRunner.resume();
                }
                if (this.messageBox != null) {
                    this.messageBox.autoScroll();
                    // The caption stays up for 20 ticks before the completion step runs. The
                    // counter and the caption are cleared only when the level is complete.
                    if (this.loadingTicks < 20) {
                        ++this.loadingTicks;
                        break;
                    }
                    if (this.sceneReady) {
                        this.startIfSmallMode();
                        this.loadingTicks = 0;
                        this.messageBox = null;
                        // These two enemies are created off-screen at -100 with a random facing,
                        // and no reference to them is kept here.
                        new Enemy(-100, GameCanvas.npcDefs[54], -100, -100, (byte) 0, (byte) 0, 0, ImageUtil.randomInt(0, 2) == 1, this.player, null);
                        new Enemy(-100, GameCanvas.npcDefs[25], -100, -100, (byte) 0, (byte) 0, 0, ImageUtil.randomInt(0, 2) == 1, this.player, null);
                        // When introPending is set (after New Game), the intro (state 12) plays with
                        // both auto-restore options switched on instead of going on to state 21.
                        if (this.introPending) {
                            this.autoRestoreHp = true;
                            this.autoRestoreMp = true;
                            this.loadStartAssets();
                            this.state = 12;
                            this.introPending = false;
                            break;
                        }
                        else {
                            this.state = 21;
                            break;
                        }
                    }
                }
                break;
            }
            case 21: {
                this.centerCameraOnHero();
                this.refreshVisibleActors();
                this.scrollStripes();
                break;
            }
            case 25: {
                if (this.choicePrompt != null) {
                    this.choicePrompt.autoScroll();
                    break;
                }
                break;
            }
            case 30: {
                this.updateWorld2();
                this.autoUseItems();
                this.updateNpcs();
                break;
            }
            case 40: {
                this.updateCamera();
                this.rebuildActorLists();
                this.updateNpcs();
                break;
            }
            case 50: {
                this.rebuildActorLists();
                this.refreshVisibleActors();
                this.updateNpcs();
                break;
            }
            case 51: {
                if (this.tipPager != null) {
                    this.tipPager.autoScroll();
                    break;
                }
                break;
            }
            case 60: {
                this.refreshVisibleActors();
                if (this.waitTime > 0L) {
                    // Each tick takes twice the frame delay off the timer. The next state is
                    // entered only once the timer has reached zero or gone below it.
                    this.waitTime -= GameCanvas.frameDelay << 1;
                    break;
                }
                this.state = this.nextState;
                if (this.scriptRunner != null) {
                    this.scriptRunner.resume();
                }
                Keys.clearKeys();
                break;
            }
            case 70: {
                if (this.messageBox != null) {
                    this.messageBox.autoScroll();
                }
                if (this.waitTime > 0L) {
                    // In this state the elapsed time counts up toward waitTime at twice the
                    // frame delay per tick. Reaching it drops the caption and applies nextState.
                    this.waitElapsed += GameCanvas.frameDelay << 1;
                    if (this.waitElapsed >= this.waitTime) {
                        this.messageBox = null;
                        this.waitTime = 0L;
                        this.state = this.nextState;
                        if (this.scriptRunner != null) {
                            this.scriptRunner.resume();
                            break;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 80: {
                // The dialog is scrolled only in equip mode, when a dialog is open, or on page 1.
                if (!this.equipMode && !this.choosingEquip && this.currentPage != 1) {
                    break;
                }
                if (this.tipPager != null) {
                    this.tipPager.autoScroll();
                    break;
                }
                break;
            }
            case 90: {
                this.updateWait();
                break;
            }
            case 100: {
                this.updateActors();
                break;
            }
            case 126: {
                if (this.gameOver && this.gameOverAction == 0) {
                    // While the game-over animation plays, action 0 runs to its last frame
                    // (gameOverLastFrame) and then switches to action 1 from frame 0.
                    if (this.gameOverFrame < this.gameOverLastFrame) {
                        ++this.gameOverFrame;
                        break;
                    }
                    this.gameOverAction = 1;
                    this.gameOverFrame = 0;
                    break;
                }
                break;
            }
            case 127: {
                // storyScroll counts down to minus the gap between 320 and the background height. A
                // 200 pixel image stops at -120, and then the menu state 10 is entered.
                if (this.storyScroll > -(320 - this.backgroundImage.getHeight())) {
                    --this.storyScroll;
                    break;
                }
                this.backgroundImage = null;
                this.storyPager = null;
                this.unloadBattleUiAssets();
                this.loadMainMenuAssets();
                this.state = 10;
                break;
            }
        }
        this.updateMessage();
        this.updateCaptionSlide();
        this.updateTicker();
    }

    void updateTicker() {
        for (int i = 0; i < this.tickerMessages.size(); ++i) {
            final TextPager textPager = (TextPager)this.tickerMessages.elementAt(i);
            // A pager starts scrolling once the pager before it has its right edge plus a 10 pixel
            // gap left of x = 240. Pagers therefore enter one after another and never overlap.
            if (i != 0 && ((TextPager)this.tickerMessages.elementAt(i - 1)).tickerX + ((TextPager)this.tickerMessages.elementAt(i - 1)).width + 10 < 240) {
                textPager.moving = true;
            }
            if (!textPager.moving) {
                continue;
            }
            textPager.tickerX -= 8;
        }
        // The ticker ends only when the last pager has fully left the screen on the left, and then
        // all of them are dropped together.
        if (!this.tickerMessages.isEmpty() && ((TextPager)this.tickerMessages.elementAt(this.tickerMessages.size() - 1)).tickerX + ((TextPager)this.tickerMessages.elementAt(this.tickerMessages.size() - 1)).width <= 0) {
            this.tickerShown = false;
            this.tickerMessages.removeAllElements();
        }
    }

 
    /**
     * Moves the map-name caption, drawn with its left edge at x = 240 + captionShift. After the
     * first 20 ticks captionShift grows by 2 per tick up to 2, which slides the caption off the
     * right edge. Once the hero has stood still for more than 10 ticks it also drops by 10 per tick,
     * down to -captionWidth - 3, which shows the whole caption 3 pixels from the right edge.
     */
    void updateCaptionSlide() {
        if (this.captionHoldTicks < 20) {
            ++this.captionHoldTicks;
        }
        else {
            this.captionShift += 2;
            if (this.captionShift > 2) {
                this.captionShift = 2;
            }
        }
        if (this.heroWalking) {
            this.heroIdleTicks = 0;
        }
        else {
            ++this.heroIdleTicks;
            if (this.heroIdleTicks > 10) {
                this.heroIdleTicks = 10;
                this.captionShift -= 10;
                if (this.captionShift < -this.captionWidth - 3) {
                    this.captionShift = -this.captionWidth - 3;
                }
            }
        }
    }
    void updateWorld2() {
        // In debug mode the player's life is pinned at 9999 and the hero's template is made
        // non-solid on every tick.
        if (BattleUnit.debugMode) {
            this.player.hp = 9999;
            this.player.template.solid = false;
        }
        if (this.bossBarShown) {
            // The boss bar countdown drops 4 per tick and stops at zero. Starting at 56, it lasts 14
            // ticks.
            this.bossBarCountdown -= 4;
            if (this.bossBarCountdown <= 0) {
                this.bossBarCountdown = 0;
            }
        }
        this.updatePlayerState();
        this.rebuildActorLists();
        this.updateWorld();
        this.updateItemBuffs();
    }
    
    /**
     * All per-frame lists are rebuilt from actors2 on every call, so anything kept from a list is
     * only good until the next call. Removed actors are dropped from actors2 here, and i is not
     * advanced when that happens so that no actor is skipped.
     */
    void rebuildActorLists() {
        this.visibleActors.removeAllElements();
        this.collidables.removeAllElements();
        this.roamingActors.removeAllElements();
        this.propActors.removeAllElements();
        this.debris.removeAllElements();
        this.projectiles.removeAllElements();
        int i = 0;
        while (i < this.actors2.size()) {
            final Actor actor = (Actor)this.actors2.elementAt(i);
            if (actor != null) {
                if (actor.expired) {
                    this.actors2.removeElementAt(i);
                }
                else {
                    if (actor.stage != 0) {
                        actor.update();
                    }
                    // Only actors that overlap the 240x320 view at the camera are sorted into the
                    // lists. Actors with moveRange above zero go to roamingActors and never into the
                    // stage-based lists.
                    if (actor.collidesWith(this.cameraX, this.cameraY, 240, 320)) {
                        this.visibleActors.addElement(actor);
                        if (actor.moveRange > 0) {
                            this.roamingActors.addElement(actor);
                        }
                        else {
                            switch (actor.stage) {
                                case 4: {
                                    this.propActors.addElement(actor);
                                    break;
                                }
                                case 5: {
                                    this.collidables.addElement(actor);
                                    break;
                                }
                                case 6: {
                                    this.collidables.addElement(actor);
                                    this.bossMaxHp = ((BattleUnit)actor).maxHp;
                                    this.bossHp = ((BattleUnit)actor).hp;
                                    // The first live stage-6 unit in view sets bossName and starts
                                    // the countdown. Later stage-6 units only update bossHp and
                                    // bossMaxHp until bossBarShown is cleared.
                                    if (this.bossHp > 0 && !this.bossBarShown) {
                                        this.bossName = ((BattleUnit)actor).template.name;
                                        this.bossBarShown = true;
                                        this.bossBarCountdown = 56;
                                        break;
                                    }
                                    break;
                                }
                                case 7: {
                                    this.projectiles.addElement(actor);
                                    break;
                                }
                                case 12: {
                                    this.debris.addElement(actor);
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Actors outside the view still react: stage 4 is un-busied, stage 5
                        // respawns, and stage 7 is marked removed and is dropped on the next pass.
                        switch (actor.stage) {
                            case 4: {
                                ((Enemy)actor).done = false;
                                break;
                            }
                            case 5: {
                                ((BattleUnit)actor).updateRespawn();
                                break;
                            }
                            case 7: {
                                actor.expired = true;
                                break;
                            }
                        }
                    }
                    ++i;
                }
            }
            else {
                ++i;
            }
        }
        i = 0;
        // Removed projectiles are taken out in place, and the index advances only when an element
        // is kept.
        while (i < this.areaEffects.size()) {
            final Enemy2 enemy2 = (Enemy2)this.areaEffects.elementAt(i);
            if (enemy2.expired) {
                this.areaEffects.removeElement(enemy2);
            }
            else {
                ++i;
            }
        }
    }
    
    /**
     * Unlike rebuildActorLists, collidables and projectiles are not rebuilt here.
     */
    private void refreshVisibleActors() {
        this.visibleActors.removeAllElements();
        this.roamingActors.removeAllElements();
        this.propActors.removeAllElements();
        this.debris.removeAllElements();
        for (int i = 0; i < this.actors2.size(); ++i) {
            final Actor actor = (Actor)this.actors2.elementAt(i);
            if (actor != null) {
                actor.update();
                if (!actor.done) {
                    // A moving enemy, or one that cannot enter its next cell, gets its velocity
                    // applied directly instead of a normal step.
                    if (actor.moveRange > 0 && actor instanceof Enemy && (actor.isMoving() || !this.canMoveActor(actor))) {
                        actor.moveBy(actor.velX, actor.velY);
                    }
                    if (actor.collidesWith(this.cameraX, this.cameraY, 240, 320)) {
                        this.visibleActors.addElement(actor);
                        if (actor.moveRange > 0) {
                            this.roamingActors.addElement(actor);
                        }
                        else if (actor.stage == 4) {
                            this.propActors.addElement(actor);
                        }
                        else if (actor.stage == 12) {
                            this.debris.addElement(actor);
                        }
                    }
                }
            }
        }
        this.tickActors();
    }
    
    public boolean isOffScreen(final Actor actor) {
        return !actor.collidesWith(this.cameraX, this.cameraY, 240, 320);
    }
    private void handleWalkerTouch(final BattleUnit battleUnit) {
        if (this.player.hits(battleUnit)) {
            this.player.strike(battleUnit);
        }
        if (!battleUnit.isDead()) {
            if (battleUnit.hits(this.player) && !BattleUnit.debugMode) {
                battleUnit.strike(this.player);
            }
            if (this.ally != null && !this.ally.isDead() && battleUnit.hits(this.ally)) {
                battleUnit.strike(this.ally);
            }
        }
    }
    /**
     * A projectile whose owner is at stage 0 or 9 searches the collidables. Any other owner's
     * projectile can only hit the player. The first hit ends the search, and a non-piercing
     * projectile is marked removed.
     */
    private boolean hitWithProjectile(final Enemy2 enemy2) {
        if (enemy2.owner.stage != 0 && enemy2.owner.stage != 9) {
            if (enemy2.hits(this.player)) {
                enemy2.attack(this.player);
                if (!enemy2.piercing) {
                    enemy2.expired = true;
                }
                return true;
            }
        }
        else {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (enemy2.hits(battleUnit)) {
                    enemy2.attack(battleUnit);
                    if (!enemy2.piercing) {
                        enemy2.expired = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean hitWithAreaEffect(final Enemy2 enemy2) {
        if (enemy2.owner.stage != 0 && enemy2.owner.stage != 9) {
            if (enemy2.hits(this.player)) {
                enemy2.attack(this.player);
                if (!enemy2.piercing) {
                    enemy2.expired = true;
                }
                return true;
            }
        }
        else {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (enemy2.hits(battleUnit)) {
                    enemy2.attack(battleUnit);
                    if (!enemy2.piercing) {
                        enemy2.expired = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    private void steerTowardPlayer(final BattleUnit battleUnit) {
        // The aim point is the player's centre, for example x 100 and width 20 give 110. Dying
        // units, hidden players, disabled AI and units under a condition timer do nothing.
        if (battleUnit.isDead() || this.player.done) {
            return;
        }
        final int heroX = this.player.x + (this.player.width >> 1);
        final int heroY = this.player.y + (this.player.height >> 1);
        if (!battleUnit.alerted) {
            return;
        }
        if (battleUnit.statusDuration != 0) {
            return;
        }
        final int unitX = battleUnit.x + (battleUnit.width >> 1);
        final int unitY = battleUnit.y + (battleUnit.height >> 1);
        final int dx = Math.abs(unitX - heroX);
        final int dy = Math.abs(unitY - heroY);
        if (battleUnit.shouldAttack && !this.player.expired && !battleUnit.hold) {
            for (int i = 0; i < battleUnit.template.actionRanges.length; ++i) {
                // Each sight range is checked as a square on both axes in order. The first range
                // that passes its attack roll and whose action 4+i is usable fires that skill and
                // ends the turn.
                if (dx < battleUnit.template.actionRanges[i] && dy < battleUnit.template.actionRanges[i]) {
                    // Move type 0 faces along the larger axis distance. Other move types pick one
                    // of four facings from the diagonal quadrant the player is in.
                    if (battleUnit.template.facingRule == 0) {
                        if (dx >= dy) {
                            if (unitX < heroX) {
                                battleUnit.setDirection((byte)3);
                            }
                            else {
                                battleUnit.setDirection((byte)2);
                            }
                        }
                        else if (unitY < heroY) {
                            battleUnit.setDirection((byte)1);
                        }
                        else {
                            battleUnit.setDirection((byte)0);
                        }
                    }
                    else if (heroX >= unitX) {
                        if (heroY > unitY) {
                            battleUnit.setDirection((byte)3);
                        }
                        else {
                            battleUnit.setDirection((byte)0);
                        }
                    }
                    else if (heroY > unitY) {
                        battleUnit.setDirection((byte)1);
                    }
                    else {
                        battleUnit.setDirection((byte)2);
                    }
                    if (ImageUtil.randomInt(0, 100) < battleUnit.template.actionChances[i] && battleUnit.canUseAction((byte)(4 + i))) {
                        battleUnit.shouldAttack = false;
                        battleUnit.energy = 0;
                        battleUnit.setAction((byte)(4 + i));
                        battleUnit.prepareSkill(i);
                        return;
                    }
                }
            }
        }
        if ((battleUnit.stage == 5 || battleUnit.stage == 6) && !battleUnit.hold) {
            battleUnit.walkToward(heroX, heroY);
        }
    }
    private void handleIdleWalker(final BattleUnit battleUnit) {
        if (battleUnit.isDead() || this.player.done || battleUnit.effectTicks[1] > 0) {
            return;
        }
        // Large pending moves, over 12 on x or over 6 on y, are handed to moveActor in steps of 12
        // by 6. Smaller ones move directly, and at half distance while effect 2 is active.
        if (battleUnit.velX > 12 || battleUnit.velY > 6) {
            this.moveActor(battleUnit, 12, 6);
            return;
        }
        if (this.canMoveActor(battleUnit)) {
            if (battleUnit.effectTicks[2] > 0) {
                battleUnit.moveBy(battleUnit.velX >> 1, battleUnit.velY >> 1);
            }
            else {
                battleUnit.moveByVelocity();
            }
        }
    }

    public void updatePursuit() {
        // An action other than standing or walking (the attack, the level-up) runs to its end.
        if (this.ally.statusDuration != 0 || this.ally.actionCount != 0) {
            return;
        }
        final int heroX = this.player.x + (this.player.width >> 1);
        final int heroY = this.player.y + (this.player.height >> 1);
        final int allyX = this.ally.x + (this.ally.width >> 1);
        final int allyY = this.ally.y + (this.ally.height >> 1);
        // An ally farther than def.teleportRange from the player on either axis is teleported to the
        // player's centre instead of walking.
        if (Math.abs(heroX - allyX) > this.ally.def.teleportRange || Math.abs(heroY - allyY) > this.ally.def.teleportRange) {
            this.ally.x = heroX;
            this.ally.y = heroY;
            return;
        }
        if (!this.ally.isDead() && this.mode == 0) {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (!battleUnit.isDead() && (battleUnit.stage == 6 || battleUnit.stage == 5)) {
                    final int targetX = battleUnit.x + (battleUnit.width >> 1);
                    final int targetY = battleUnit.y + (battleUnit.height >> 1);
                    // The ally attacks the first live stage 5 or 6 unit inside attackRange on both
                    // axes, and only in mode 0 when shouldAttack is set. shouldAttack and energy are cleared
                    // so the next attack waits.
                    if (Math.abs(targetX - allyX) < this.ally.def.attackRange && Math.abs(targetY - allyY) < this.ally.def.attackRange) {
                        final int dx = Math.abs(allyX - targetX);
                        final int dy = Math.abs(allyY - targetY);
                        if (this.ally.shouldAttack) {
                            this.ally.shouldAttack = false;
                            this.ally.energy = 0;
                            if (dx >= dy) {
                                if (allyX < targetX) {
                                    this.ally.setDirection((byte)3);
                                }
                                else {
                                    this.ally.setDirection((byte)2);
                                }
                            }
                            else if (allyY < targetY) {
                                this.ally.setDirection((byte)1);
                            }
                            else {
                                this.ally.setDirection((byte)0);
                            }
                            this.ally.target = battleUnit;
                            this.ally.setAction((byte)4);
                            return;
                        }
                    }
                }
            }
        }
        this.ally.chooseDirection(heroX, heroY);
    }

    private void updatePlayerState() {
        this.player.update();
        // The hero's attack step runs only in mode 0, while fire is held and that press did not start a talk.
        // The update itself runs every tick.
        if (this.mode == 0 && !this.talkStarted && this.fireHeld) {
            this.player.onAttackKey();
        }
    }
    void updateNpcs() {
        for (int i = 0; i < this.roamingActors.size(); ++i) {
            final Enemy enemy = (Enemy)this.roamingActors.elementAt(i);
            // Outside mode 0, an enemy whose script name matches the current script is left
            // standing.
            if (enemy.scriptName != null && enemy.scriptName.equals(this.currentScript) && this.mode != 0) {
                continue;
            }
            if (this.canMoveActor(enemy)) {
                enemy.moveByVelocity();
            }
            else if (ImageUtil.randomInt(0, 100) < 80) {
                enemy.setDirection(BattleUnit.oppositeDirection(enemy.dir));
            }
            else {
                if (ImageUtil.randomInt(0, 100) < 80) {
                    enemy.setAction((byte)1);
                }
                else {
                    enemy.setAction((byte)0);
                }
                enemy.setDirection((byte)ImageUtil.randomInt(0, 4));
            }
        }
        for (int j = 0; j < this.propActors.size(); ++j) {
            final Enemy prop = (Enemy)this.propActors.elementAt(j);
            // Only stage-4 enemies facing direction 1 are checked. Touching the enlarged player
            // box switches them to direction 2 and resets their move timer.
            if (prop.dir != 1) {
                continue;
            }
            final int propX = prop.x + prop.frame.boxC.x;
            final int propY = prop.y + prop.frame.boxC.y;
            final int w = prop.frame.boxC.w;
            final int h = prop.frame.boxC.h;
            // Player hit box grown by 10 pixels on every side against the prop's box
            if (ImageUtil.rectsOverlap(this.player.x + this.player.frame.boxC.x - 10, this.player.y + this.player.frame.boxC.y - 10, this.player.frame.boxC.w + 20, this.player.frame.boxC.h + 20, propX, propY, w, h)) {
                prop.setDirection((byte)2);
                prop.frameIndex = 0;
            }
        }
    }


    /**
     * 主角进入新的格子时执行该格子的地图脚本
     */
    void updateTileInfo() {
        if (mode == 0) {
            int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
            int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
            if (tileX != lastTileX || tileY != lastTileY) {
                lastTileX = tileX;
                lastTileY = tileY;
                String script = getMapScript(tileX, tileY);
                if (script != null) {
                    setHint(script);
                }
            }
        }
    }

    /**
     * 更新主角、同伴与敌人
     */
    private void updateWorld() {
        // When the hero is walking and blocked head-on, it is nudged 6 pixels sideways toward the
        // more open side, so it slides around corners. Facing 0/1 shifts along x and facing 2/3
        // along y.
        if (!moveActor(player, 12, 6) && heroWalking && player.action == 1) {
            int stepX = 6;
            if (!canOccupy(player, player.velX, player.velY)) {
                int sideStep = findStepDirection();
                switch (player.dir) {
                    case 0:
                    case 1:
                        if (isPathClear(player, stepX * sideStep, 0)) {
                            player.moveBy(stepX * sideStep, 0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (isPathClear(player, 0, stepX * sideStep)) {
                            player.moveBy(0, stepX * sideStep);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (ArgReader.get("SMALL").getValue() == 1) {
            boolean heroVisible = player.collidesWith(cameraX, cameraY, 240, 320);

            // In the SMALL layout the camera climbs 4 pixels per frame, clamped so the
            // 320-pixel-high view never passes the map bottom; once the player drops out of view,
            // falling starts and accelerates by gravity each frame.
            if (!falling) {
                // 画面随主角上移
                cameraY += 4;
                if (cameraY > map.pixelHeight - 320) {
                    cameraY = map.pixelHeight - 320;
                }
                map.setPosition(cameraX, cameraY);
                if (!heroVisible) {
                    fallSpeed += gravity;
                    player.y += fallSpeed;
                    falling = true;
                }
                // jumpPhase counts down 2, 1, 0 as the cursor animation plays: at 2 the player is
                // hidden and snapped to the stage's y, at 1 the cursor finishes, and at 0 the
                // player is shown again.
                if (jumpPhase == 2) {
                    player.done = true;
                    cursorSprite.done = false;

                    if (cursorSprite.frameEnded) {
                        cursorSprite.done = true;
                        jumpPhase = 1;
                        cursorSprite.x = player.x;
                        cursorSprite.y = climbRowY[climbRow];
                        player.y = climbRowY[climbRow];
                        // Stage 17 has no next stage, so climbRowX and climbRowY at climbRow + 1 are
                        // only read below it.
                        if (climbRow != 17) {
                            switch (rowLanes[climbRow + 1]) {
                                case 0:
                                    companionActor.setDirection((byte) 0);
                                    break;
                                case 1:
                                    companionActor.setDirection((byte) 1);
                                    break;
                                case 2:
                                    companionActor.setDirection((byte) 2);
                                    break;
                                default:
                                    break;
                            }
                            // 伙伴移到下一关的位置
                            companionActor.x = climbRowX[climbRow + 1] - 10;
                            companionActor.y = climbRowY[climbRow + 1] + 10;
                        }
                    }
                } else if (jumpPhase == 1) {
                    cursorSprite.done = false;

                    if (cursorSprite.frameEnded) {
                        cursorSprite.done = true;
                        jumpPhase = 0;
                        player.done = false;
                    }
                } else if (jumpPhase == 0) {
                    // When jumpPhase is 0, climbing is blocked until chosenLane matches the current
                    // row's lane (rowLanes[climbRow]); on the last stage the companion is hidden and
                    // the end script runs.
                    if (chosenLane != rowLanes[climbRow]) {
                        falling = true;
                    } else if (climbRow == rowLanes.length - 1) {
                        companionActor.done = true;
                        falling = false;
                        setHint("5051.s");
                    }
                }
            } else {
                // 主角下落
                fallSpeed += gravity;
                player.y += fallSpeed;
                if (!heroVisible) {
                    if (fallPhase == 0) {
                        falling = false;
                        // Shows the fall message once with the remaining chances; the next time
                        // the player is off screen, fallPhase 1 either ends the run (no chances
                        // left) or reruns the retry script, then resets to 0.
                        showBox("失足跌落山崖!\n还有" + chancesLeft + "次机会", 0, (byte) 1);
                        fallPhase = 1;
                    } else if (fallPhase == 1) {
                        if (chancesLeft <= 0) {
                            setHint("5051.s");
                            falling = false;
                        } else {
                            falling = false;
                            mapScripts.removeAllElements();
                            setHint("5050.s");
                            player.done = false;
                        }
                        fallPhase = 0;
                    }
                }
            }
        } else {
            centerCameraOnHero();
        }

        if (player != null && mode == 0) {
            // slotBarHidden is set when the hero's feet are more than 292 pixels below the camera top,
            // which is within 28 pixels of the 320-pixel bottom edge.
            if (player.y + player.actionSet.height - cameraY > 292) {
                slotBarHidden = true;
            } else {
                slotBarHidden = false;
            }
        }

        if (ally != null && !ally.done) {
            updatePursuit();

            if (canMoveActor(ally)) {
                ally.moveByVelocity();
            }
        }

        for (int i = 0; i < collidables.size(); i++) {
            BattleUnit unit = (BattleUnit) collidables.elementAt(i);
            if (!unit.expired) {
                if (!unit.alerted) {
                    unit.checkAlert(player.x + (player.width >> 1), player.y + (player.height >> 1));
                }
                if (ImageUtil.hasTicked()) {
                    handleWalkerTouch(unit);
                    steerTowardPlayer(unit);
                }
                handleIdleWalker(unit);
            }
        }
        // Projectiles with stopsWhenBlocked keep moving until moveActor returns false, and are
        // then marked expired.
        for (int i = 0; i < projectiles.size(); i++) {
            Enemy2 enemy = (Enemy2) projectiles.elementAt(i);
            if (!hitWithProjectile(enemy)) {
                if (enemy.stopsWhenBlocked) {
                    if (!moveActor(enemy, 12, 6)) {
                        enemy.expired = true;
                    }
                } else {
                    enemy.moveByVelocity();
                }
            }
        }

        tickActors();

        for (int i = 0; i < areaEffects.size(); i++) {
            Enemy2 enemy = (Enemy2) areaEffects.elementAt(i);
            if (!hitWithAreaEffect(enemy)) {
                enemy.moveBy(enemy.offsetX, enemy.offsetY);
                enemy.update();
                enemy.nextFrame();
            }
        }
    }

    /**
     * 推进所有角色的动画帧
     */
    public void tickActors() {
        for (int i = 0; i < visibleActors.size(); i++) {
            ((Actor) visibleActors.elementAt(i)).nextFrame();
        }
    }

    /**
     * 根据两侧可通行格子的权重决定侧移方向
     */
    private int findStepDirection() {
        int tileX = (player.x + player.width / 2) / map.tileWidth;
        int tileY = (player.y + player.height / 2) / map.tileHeight;
        int openA = 0;
        int openB = 0;

        // Side A uses sideOffsets[dir][0] and side B uses sideOffsets[dir][1]. The k-th offset on
        // each side is weighted by neighbourWeights[k], so both offset lists must be no longer
        // than the weights array.
        for (int k = 0; k < sideOffsets[player.dir][0].length; k++) {
            int nx = tileX + sideOffsets[player.dir][0][k][0];
            int ny = tileY + sideOffsets[player.dir][0][k][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                openA += neighbourWeights[k];
            }
        }

        for (int k = 0; k < sideOffsets[player.dir][1].length; k++) {
            int nx = tileX + sideOffsets[player.dir][1][k][0];
            int ny = tileY + sideOffsets[player.dir][1][k][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isPassable(nx, ny)) {
                openB += neighbourWeights[k];
            }
        }

        // Each side needs a walkable weight of at least 11 to count; if neither reaches it, the
        // result is 0 and the sidestep in updateWorld becomes a zero move. Ties go to side A (-1).
        if (openA < 11 && openB < 11) {
            return 0;
        }
        if (openA >= openB) {
            return -1;
        }
        return 1;
    }

    // 使用道具
    void applyItemEffect(TextItem item, BattleUnit target) {
        item.target = target;
        item.secondsLeft = item.owner.duration;
        item.timestamp = System.currentTimeMillis();
        TextItem prev = null;
        if (activeItems.size() > 0) {
            prev = (TextItem) activeItems.lastElement();
        }
        if (target.stage == 0) {
            for (int i = 0; i < player.itemCharge.length; i++) {
                if (quickSlots[4 + i] == item.owner.type) {
                    byte iconIndex = item.owner.iconIndex;
                    player.buildSlotIcon(player.itemSheet, player.itemSlots, i, iconIndex, player.itemW, player.itemH);
                    player.resetItemSlot(i);
                    break;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (target.stage == 9) {
            buffer.append("小昭");
        }

        switch (item.owner.category) {
            case 0:
                buffer.append("吃下了" + item.owner.name);
                int heal = item.owner.healPercent * player.totalMaxHp / 100;

                if (target.stage == 0) {
                    player.hp += heal;
                    if (player.hp > player.totalMaxHp) {
                        // When healing overflows the cap, heal is reduced to the amount actually
                        // gained. For example, with max 100, hp 90 and heal 30: hp becomes 120,
                        // heal becomes 100 - 90 = 10, and hp is set to 100.
                        heal = (short) (player.totalMaxHp - (player.hp - heal));
                        player.hp = player.totalMaxHp;
                    }
                } else if (target.stage == 9) {
                    ally.hp += heal;
                    if (ally.hp > ally.maxHp) {
                        heal = (short) (ally.maxHp - (ally.hp - heal));
                        ally.hp = ally.maxHp;
                    }
                }
                if (heal > 0) {
                    buffer.append("，体力恢复了" + heal);
                }
                if (item.owner.attackBonus > 0) {
                    // The attack buff applies when no item is active, or when the previous active
                    // item hit the same target and had a smaller bonus. It grants attackBonus
                    // percent of base attack, with a minimum of 1.
                    if (prev == null || prev.target.stage == target.stage && item.owner.attackBonus > prev.owner.attackBonus) {
                        if (target.stage == 0) {
                            player.itemBonus[2] = item.owner.attackBonus * player.attack / 100 > 0 ? item.owner.attackBonus * player.attack / 100 : 1;
                            player.totalAttack = player.attack + player.itemBonus[2] + player.skillBonus[2] + player.equipBonus[2];
                            buffer.append("，臂力提升" + player.itemBonus[2]);
                        } else if (target.stage == 9) {
                            ally.attackBonus = item.owner.attackBonus * ally.attack / 100 > 0 ? item.owner.attackBonus * ally.attack / 100 : 1;
                            buffer.append("，臂力提升" + ally.attackBonus);
                        }
                    }
                }
                break;
            case 2:
                player.restoreAll();
                buffer.append("在生死关头使用了" + item.owner.name + ",体力和灵力全额恢复！");
                break;
            case 1:
                buffer.append("使用了" + item.owner.name);
                int restore = item.owner.mpPercent * player.totalMaxMp / 100;

                player.mp += restore;
                if (player.mp > player.totalMaxMp) {
                    restore = (short) (player.totalMaxMp - (player.mp - restore));
                    player.mp = player.totalMaxMp;
                }
                if (restore > 0) {
                    buffer.append("，灵力恢复了" + restore);
                }
                // Unlike attack, the defense buff also applies when no item is active. It grants
                // defenseBonus percent of base defense, with a minimum of 1, and recomputes
                // defenseTotal.
                if (item.owner.defenseBonus > 0 && (prev == null || item.owner.defenseBonus > prev.owner.defenseBonus)) {
                    player.itemBonus[3] = item.owner.defenseBonus * player.defense / 100 > 0 ? item.owner.defenseBonus * player.defense / 100 : 1;
                    player.totalDefense = player.defense + player.itemBonus[3] + player.skillBonus[3] + player.equipBonus[3];
                    buffer.append("，根骨提升" + player.itemBonus[3]);
                }
                break;
            default:
                break;
        }
        showBanner(buffer.toString());
        activeItems.addElement(item);
        // In state 80 the item was used from the equipment screen, so that mode is left and its
        // HUD images are released.
        if (state == 80) {
            equipMode = false;
            releaseHudImages();
        }
    }

    // 使用快捷栏中的道具
    void useQuickSlot(int slot) {
        // Slots 4 and 5 are the two item quick slots, and itemSlotCounts[slot - 4] holds their counts.
        // A slot is usable only when it holds an item id and its skill point gauge is at least 10.
        if (quickSlots[slot] > -1) {
            if (player.itemCharge[slot - 4] < 10) {
                return;
            }
            byte kind = -1;
            for (int i = 0; i < player.bag.items.size(); i++) {
                Object obj = player.bag.items.elementAt(i);
                if (!(obj instanceof TextItem)) {
                    continue;
                }
                TextItem item = (TextItem) obj;
                if (item.owner.type == quickSlots[slot]) {
                    applyItemEffect(item, player);
                    player.bag.reduceStack(item, 1);
                    itemSlotCounts[slot - 4]--;
                    if (itemSlotCounts[slot - 4] == 0) {
                        kind = item.owner.category;
                        clearSlot(quickSlots[slot], false);
                    }
                    break;
                }
            }
            // Only when the slot has just emptied is it refilled with the first inventory item of
            // the same effect kind. The count is then summed over every inventory entry with that
            // item id, each entry's index holding its stack size.
            if (kind >= 0) {
                // 用同类道具补充快捷栏
                byte itemId = -1;
                int inventoryIndex = -1;
                int j = 0;
                while (j < player.bag.items.size()) {
                    Object obj = player.bag.items.elementAt(j);
                    if (!(obj instanceof TextItem) || ((TextItem) obj).owner.category != kind) {
                        j++;
                    } else {
                        itemId = ((TextItem) obj).owner.type;
                        inventoryIndex = j;
                        quickSlots[slot] = itemId;
                        itemSlotCounts[slot - 4] = ((TextItem) obj).count;
                        player.buildSlotIcon(player.itemSheet, player.itemSlots,
                                slot - 4, ((TextItem) obj).owner.iconIndex, player.itemW, player.itemH);
                        break;
                    }
                }
                if (itemId >= 0) {
                    for (int i = 0; i < player.bag.items.size(); i++) {
                        Object obj = player.bag.items.elementAt(i);
                        if (obj instanceof TextItem && ((TextItem) obj).owner.type == itemId && i != inventoryIndex) {
                            itemSlotCounts[slot - 4] += ((TextItem) obj).count;
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    // 从快捷栏中移除指定物品
    void clearSlot(int id, boolean skillSlots) {
        for (int i = 0; i < quickSlots.length; i++) {
            if (skillSlots) {
                // With skillSlots true, only slots 0 to 3 are cleared; otherwise only item slots 4
                // and 5 are cleared and their counts reset.
                if (i <= 3 && quickSlots[i] == id) {
                    quickSlots[i] = -1;
                }
            } else if (i >= 4 && quickSlots[i] == id) {
                quickSlots[i] = -1;
                itemSlotCounts[i - 4] = 0;
            }
        }
    }

    // 更新快捷栏中的道具数量
    void adjustSlotCount(Animation2 def, int delta, boolean added) {
        for (int i = 0; i < itemSlotCounts.length; i++) {
            if (quickSlots[4 + i] == def.type) {
                // When added is true, delta is added to the slot count; otherwise delta is
                // subtracted, and at zero or below the slot is cleared and refilled from the
                // inventory in the same way as useQuickSlot.
                if (added) {
                    itemSlotCounts[i] += delta;
                } else {
                    itemSlotCounts[i] -= delta;
                    if (itemSlotCounts[i] <= 0) {
                        itemSlotCounts[i] = 0;
                        clearSlot(quickSlots[4 + i], false);
                        byte itemId = -1;
                        int inventoryIndex = -1;
                        int j = 0;
                        while (j < player.bag.items.size()) {
                            Object obj = player.bag.items.elementAt(j);
                            if (!(obj instanceof TextItem) || ((TextItem) obj).owner.category != def.category) {
                                j++;
                            } else {
                                itemId = ((TextItem) obj).owner.type;
                                inventoryIndex = j;
                                quickSlots[4 + i] = itemId;
                                itemSlotCounts[i] = ((TextItem) obj).count;
                                player.buildSlotIcon(player.itemSheet, player.itemSlots, i, ((TextItem) obj).owner.iconIndex, player.itemW, player.itemH);
                                break;
                            }
                        }
                        if (itemId >= 0) {
                            for (j = 0; j < player.bag.items.size(); j++) {
                                Object obj = player.bag.items.elementAt(j);
                                if (obj instanceof TextItem && ((TextItem) obj).owner.type == itemId && j != inventoryIndex) {
                                    itemSlotCounts[i] += ((TextItem) obj).count;
                                }
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    // 自动使用道具
    private void autoUseItems() {
        if ((quickSlots[4] > -1 || quickSlots[5] > -1) && !player.isDead()) {
            // Item ids below 4 are treated as health items and ids 4 to 7 as energy items. Each
            // one fires automatically below 25% of max, with slot 4 tried before slot 5.
            if (autoRestoreHp && player.hp < 25 * player.maxHp / 100) {
                if (quickSlots[4] > -1 && quickSlots[4] < 4) {
                    useQuickSlot(4);
                } else if (quickSlots[5] < 4) {
                    useQuickSlot(5);
                }
            }
            if (autoRestoreMp && player.mp < 25 * player.baseMaxMp / 100) {
                if (quickSlots[4] >= 4 && quickSlots[4] < 8) {
                    useQuickSlot(4);
                } else if (quickSlots[5] >= 4 && quickSlots[5] < 8) {
                    useQuickSlot(5);
                }
            }
        }
    }

    // 每秒减少生效中道具的剩余时间，到期后取消加成
    void updateItemBuffs() {
        if (activeItems.size() > 0) {
            for (int i = 0; i < activeItems.size(); i++) {
                TextItem item = (TextItem) activeItems.elementAt(i);
                // Each active item loses one of its secondsLeft per elapsed second. When it reaches
                // zero, the buff it granted to the player or ally is cleared and the item is
                // removed.
                if (item.secondsLeft > 0 && System.currentTimeMillis() - item.timestamp >= 1000L) {
                    item.timestamp = System.currentTimeMillis();
                    item.secondsLeft--;
                    if (item.secondsLeft <= 0) {
                        if (item.target.stage == 0) {
                            if (item.owner.category == 0) {
                                player.itemBonus[2] = 0;
                                player.totalAttack = player.attack + player.itemBonus[2] + player.skillBonus[2] + player.equipBonus[2];
                            } else {
                                player.itemBonus[3] = 0;
                                player.totalDefense = player.defense + player.itemBonus[3] + player.skillBonus[3] + player.equipBonus[3];
                            }
                        } else {
                            ally.attackBonus = 0;
                        }
                        // Removing the item while iterating by index shifts later items down, so
                        // the item right after it is not checked until the next call.
                        activeItems.removeElement(item);
                        if (activeItems.size() < 1) {
                            return;
                        }
                    }
                }
            }
        }
    }

    // 画面跟随主角
    private void centerCameraOnHero() {
        if (map != null) {
            if (!cameraLocked) {
                // Centers the 240x320 view on the player and clamps it to the map edges. The
                // camera is left unchanged once cameraLocked is true.
                cameraX = player.x - 120;
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > map.pixelWidth - 240) {
                    cameraX = map.pixelWidth - 240;
                }
                cameraY = player.y - 160;
                if (cameraY < 0) {
                    cameraY = 0;
                } else if (cameraY > map.pixelHeight - 320) {
                    cameraY = map.pixelHeight - 320;
                }
                map.setPosition(cameraX, cameraY);
                return;
            }
        }
    }

    private boolean canOccupy(Actor actor, int deltaX, int deltaY) {
        // A zero move counts as not occupiable, so isPathClear also rejects it.
        if (deltaX == 0 && deltaY == 0) {
            return false;
        }
        int newMapX = actor.x + deltaX;
        int newMapY = actor.y + deltaY;

        // The top bound keeps 18 pixels of margin above newMapY. Edges that touch the map border
        // are rejected.
        if (newMapX <= 0
                || newMapY - 18 <= 0
                || newMapX + actor.width >= map.pixelWidth
                || newMapY + actor.height >= map.pixelHeight) {
            return false;
        }
        if (actor.collidable) {
            // Every tile under the actor's box, edges included, must be walkable; non-collidable
            // actors skip the tile check.
            int fromCol = newMapX / map.tileWidth;
            int fromRow = newMapY / map.tileHeight;
            int toCol = (newMapX + actor.width) / map.tileWidth;
            int toRow = (newMapY + actor.height) / map.tileHeight;
            for (int col = fromCol; col <= toCol; col++) {
                for (int row = fromRow; row <= toRow; row++) {
                    if (!map.isPassable(col, row)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean canMoveActor(Actor actor) {
        return isPathClear(actor, actor.velX, actor.velY);
    }

    public boolean isPathClear(Actor actor, int deltaX, int deltaY) {
        if (!canOccupy(actor, deltaX, deltaY)) {
            return false;
        }
        int checkX = actor.x + deltaX;
        int checkY = actor.y + deltaY;

        for (int i = 0; i < visibleActors.size(); i++) {
            Actor other = (Actor) visibleActors.elementAt(i);
            if (other != actor && !other.done) {
                // Which other actor stages block movement depends on the moving actor's stage. The
                // hero ignores most non-solid stages, and solid flags decide for stages 5 and 6.
                if (actor.stage == 0) {
                    // 主角
                    switch (other.stage) {
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                            continue;
                        case 5:
                        case 6:
                            if (!((BattleUnit) other).template.solid) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    if (ImageUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                            other.x, other.y, other.width, other.height)) {
                        return false;
                    }
                    // pendingFlag is cleared on each actor the hero checks without overlapping.
                    other.pendingFlag = false;
                } else if (actor.stage != 5 && actor.stage != 6) {
                    if (actor.stage == 7) {
                        // 按碰撞框检测
                        switch (other.stage) {
                            case 0:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                            case 14:
                                break;
                            default:
                                // Stage 7 tests its hitbox, offset from the target position,
                                // rather than its full size.
                                if (ImageUtil.rectsOverlap(checkX + actor.frame.boxC.x, checkY + actor.frame.boxC.y,
                                        actor.frame.boxC.w, actor.frame.boxC.h,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    } else if (actor.stage == 9) {
                        // 同伴
                        switch (other.stage) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                break;
                            default:
                                if (ImageUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    } else if (actor.moveRange > 0) {
                        switch (other.stage) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                break;
                            default:
                                if (ImageUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    }
                } else {
                    switch (other.stage) {
                        case 0:
                            // Stages 5 and 6 pass through the hero only when their sortId is 203
                            // and they are in action 5.
                            if (actor.sortId == 203 && actor.action == 5) {
                                continue;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                            continue;
                        default:
                            break;
                    }
                    if (ImageUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                            other.x, other.y, other.width, other.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


  // Moves the actor by its pending offset, split into steps no larger than (stepX, stepY) along its direction.
  boolean moveActor(Actor actor, int stepX, int stepY)
  {
    int dx = actor.velX;
    int dy = actor.velY;
    if (actor.stage == 0) {
      // The hero (stage 0) gets its speed bonus added away from zero on each axis, so a bonus of 2
      // turns velX -6 into -8 and velX 6 into 8.
      if (dx < 0) dx -= ((Companion)actor).moveSpeedBonus;
      else if (dx > 0) dx += ((Companion)actor).moveSpeedBonus;
      if (dy < 0) dy -= ((Companion)actor).moveSpeedBonus;
      else if (dy > 0) dy += ((Companion)actor).moveSpeedBonus;
    }
    // Small enough to finish in one move; the whole pending offset is applied at once, and a
    // blocked target cell fails the move without moving.
    if ((Math.abs(dx) <= Math.abs(stepX)) && (Math.abs(dy) <= Math.abs(stepY))) {
      if (canMoveActor(actor)) {
        actor.moveBy(dx, dy);
        if (actor.stage == 0) updateTileInfo();
        return true;
      }
      return false;
    }
    int unitX = 0;
    int unitY = 0;
    int restX = 0;
    int restY = 0;
    int steps = 0;
    // Directions 0-3 are the four straight axes; 11, 12, 21 and 22 step a full stepY vertically
    // with half of it sideways, and 31-42 step a full stepX horizontally with half of it
    // vertically. Any other direction leaves steps and the remainders at zero, so the move returns
    // true without moving.
    switch (actor.dir) {
    case 0:
      unitX = 0;
      unitY = -stepY;
      // The pending offset and the unit step share a sign here, so steps is positive. For example,
      // dy -20 with stepY 8 gives unitY -8, steps 2 and restY -4.
      steps = dy / unitY;
      restX = 0;
      restY = dy % stepY; break;
    case 1:
      unitX = 0;
      unitY = stepY;
      steps = dy / unitY;
      restX = 0;
      restY = dy % stepY; break;
    case 2:
      unitX = -stepX;
      unitY = 0;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = 0; break;
    case 3:
      unitX = stepX;
      unitY = 0;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = 0; break;
    case 11:
      // The shift binds after the unary minus, so this is (-stepY) >> 1. For an odd stepY such as
      // 7 that gives -4, while the remainder below divides by 3.
      unitX = -stepY >> 1;
      unitY = -stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 12:
      unitX = stepY >> 1;
      unitY = -stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 21:
      unitX = -stepY >> 1;
      unitY = stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 22:
      unitX = stepY >> 1;
      unitY = stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 31:
      unitX = -stepX;
      unitY = -stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 32:
      unitX = -stepX;
      unitY = stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 41:
      unitX = stepX;
      unitY = -stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 42:
      unitX = stepX;
      unitY = stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    default:
      break;
    }

    // Each unit step is checked before it is applied, so a blocked step stops the actor partway
    // and leaves the steps already taken in place.
    for (int i = 0; i < steps; i++) {
      if (!isPathClear(actor, unitX, unitY)) return false;
      actor.moveBy(unitX, unitY);
      if (actor.stage == 0) updateTileInfo();
    }

    // The leftover smaller than one unit is applied last, as a single step.
    if ((restY != 0) || (restX != 0)) {
      if (!isPathClear(actor, restX, restY)) return false;
      actor.moveBy(restX, restY);
      if (actor.stage == 0) updateTileInfo();
    }
    return true;
  }

  private void updateMessage()
  {
    switch (bannerPhase) {
    case 0:
      if (bannerQueue.size() > 0) {
        startBanner((String) bannerQueue.elementAt(0));
        bannerQueue.removeElementAt(0);
      }
      break;
    case 1:
      // Slide-in phase: the banner moves 10 per tick until it passes 63, then snaps to 73 and
      // starts scrolling its text.
      if (bannerSlide < 63) {
        bannerSlide += 10;
        break;
      }
      bannerSlide = 73;
      bannerPhase = 2;
      break;
    case 2:
      bannerTextOffset += 6;
      // Scrolling ends once the whole text plus the 146 - 8 banner margin has scrolled past.
      // Clearing bannerPhase to 0 lets the next queued message start on a later tick.
      if (bannerTextOffset > font.stringWidth(bannerText) + 146 - 8) {
        bannerTextOffset = font.stringWidth(bannerText) + 146 - 8;
        bannerPhase = 0;
        bannerText = null;
      }
      break;
    default:
      break;
    }
  }

  void updateCamera()
  {
    boolean done = false;
    // Mode 0 eases each axis toward its target by a fixed step, clamping so it never overshoots.
    // Mode 1 instead adds the step exactly panSteps times, whatever the target.
    if (panMode == 0) {
      if (cameraX < camTargetX) {
        cameraX += camStepX;
        if (cameraX > camTargetX) {
          cameraX = camTargetX;
        }
      }
      else if (cameraX > camTargetX) {
        cameraX -= camStepX;
        if (cameraX < camTargetX) {
          cameraX = camTargetX;
        }
      }
      if (cameraY < camTargetY) {
        cameraY += camStepY;
        if (cameraY > camTargetY) {
          cameraY = camTargetY;
        }
      }
      else if (cameraY > camTargetY) {
        cameraY -= camStepY;
        if (cameraY < camTargetY) {
          cameraY = camTargetY;
        }
      }
      if ((cameraX == camTargetX) && (cameraY == camTargetY)) done = true;
    }
    else if (panMode == 1) {
      if (panStep < panSteps) {
        panStep += 1;
        cameraX += camStepX;
        cameraY += camStepY;
      }
      else {
        done = true;
      }
    }
    map.setPosition(cameraX, cameraY);
    refreshVisibleActors();
    // When the camera move ends, input is cleared and control goes back to state 30 with the
    // script resumed.
    if (done) {
      Keys.clearKeys();
      state = 30;
      scriptRunner.resume();
    }
  }

  void updateWait()
  {
    waitTicks += 1;
    refreshVisibleActors();
    // waitTicks counts up once per tick. The wait ends once it passes waitLength.
    if (waitTicks > waitLength) {
      state = 30;
      if (mode == 2) scriptRunner.resume();
      Keys.clearKeys();
    }
  }

  void updateActors()
  {
    refreshVisibleActors();
    boolean finished = true;
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] == null) continue;
      if (actorSpeeds[i] != 0) {
        // A per-tick speed actorSpeeds moves the actor until the distance travelled, actorTravelled,
        // reaches actorDistances. The last step is clamped to land exactly on actorDistances; the tick after it
        // puts the actor back to action 0.
        int step = Math.min(actorSpeeds[i], actorDistances[i] - actorTravelled[i]);
        actorTravelled[i] += step;
        if (step <= 0) {
          actors[i].setAction((byte) 0);
        }
        else {
          actors[i].setAction((byte) 1);
          switch (actorDirections[i]) {
          case 0:
            actors[i].moveBy(0, -step);
            break;
          case 1:
            actors[i].moveBy(0, step);
            break;
          case 2:
            actors[i].moveBy(-step, 0);
            break;
          case 3:
            actors[i].moveBy(step, 0);
            break;
          default:
            break;
          }

          if (actors[i] == player) {
            if (followHero) centerCameraOnHero();
            else {
              // The view is not moved: the saved camera position (savedCameraX/savedCameraY) that
              // restoreCamera returns to is set centred on the player in a 240x320 screen and
              // clamped to the map edges. For example, player.x 100 gives 0, and player.x 500 on a
              // 600-wide map gives 360.
              savedCameraX = (player.x - 120);
              if (savedCameraX < 0) savedCameraX = 0;
              else if (savedCameraX > map.pixelWidth - 240) savedCameraX = (map.pixelWidth - 240);
              savedCameraY = (player.y - 160);
              if (savedCameraY < 0) savedCameraY = 0;
              else if (savedCameraY > map.pixelHeight - 320) savedCameraY = (map.pixelHeight - 320);
            }
          }

          finished = false;
        }
      }
      else if (actorTravelled[i] > 0) {
        actorTravelled[i] -= 1;
        actors[i].nextFrame();
        actors[i].setAction((byte) 1);
        finished = false;
      } else {
        actors[i].setAction((byte) 0);
      }
    }
    // The per-actor arrays are dropped only after every actor is done, so a new batch can be set
    // up from scratch.
    if (finished) {
      actors = null;
      actorDirections = null;
      actorSpeeds = null;
      actorDistances = null;
      actorTravelled = null;
      state = 30;
      if (mode == 2) scriptRunner.resume();
      Keys.clearKeys();
    }
  }

  public void hideNotify() {
    // Repeated hide calls must not overwrite prevState with 19, or the resume in state 19 would
    // return to the pause screen itself.
    if (state == 19) return;
    // Music is closed only if it is enabled (volumeLevel, the volume level, is nonzero) and open.
    // showNotify and the resume in state 19 reopen it.
    if (volumeLevel != 0 && bgMusic != null) {
      bgMusic.close();
      bgMusic = null;
    }
    prevState = state;
    state = 19;
  }

  protected void showNotify() {
    if ((bgMusic == null) && (state != 19))
      playMusic();
  }

  protected void keyPressed(int keyCode)
  {
    if (keysBlocked) {
      return;
    }
    Keys.pressKey(keyCode);
    Keys.onPressed();
  }

  protected void keyReleased(int keyCode)
  {
    if (keysBlocked) {
      return;
    }
    Keys.releaseKey(keyCode);
    Keys.onReleased();
  }

  public void pointerPressed(int x, int y) {
    if (buttonImages != null) {
      if (buttonImages[0] == null) return;
      for (int i = 0; i < 6; i++) {
        // Six 22-pixel touch buttons start at x 60 along the bottom edge, with their height taken
        // from the first button image. Each maps to a key code.
        if (overlaps(x, y, 1, 1, 60 + i * 22, 320 - buttonImages[0].getHeight(), 22, 22)) {
          if (i == 0) Keys.simulateKey(12);
          if (i == 1) Keys.simulateKey(14);
          if (i == 2) Keys.simulateKey(18);
          if (i == 3) Keys.simulateKey(20);
          if (i == 4) Keys.simulateKey(22);
          if (i == 5) Keys.simulateKey(21);
        }
      }
      if ((x > 0) && (x < 120) && (y > 0) && (y < 40)) {
        Keys.simulateKey(11);
      }
    }

    // The bottom corners of the 240x320 screen act as the left (9) and right (10) soft keys.
    if ((x > 0) && (x < 50) && (y > 270) && (y < 320)) {
      Keys.simulateKey(9);
    }
    else if ((x > 190) && (x < 240) && (y > 270) && (y < 320))
      Keys.simulateKey(10);
  }

  public void pointerReleased(int x, int y)
  {
  }

  // True when the rectangle (x1, y1, w1, h1) intersects the rectangle (x2, y2, w2, h2).
  public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Edges that only touch still count as overlapping, because each comparison is strict.
    return ((y2 + h2 < y1 ? 1 : 0) | (y2 > y1 + h1 ? 1 : 0) | (x2 + w2 < x1 ? 1 : 0) | (x2 > x1 + w1 ? 1 : 0)) == 0;
  }

  public void handleKeyRelease()
  {
    // Releasing any key stops the hero walking and clears all key state, so a move lasts only
    // while a key is held.
    if (Keys.anyReleased()) {
      if (state == 30) {
        if (heroWalking) {
          heroWalking = false;
          if (player.action == 1) player.setAction((byte) 0);
        }
      } else if (
        (state == 50) || 
        (state == 81) || 
        (state == 80))
      {
        if (player.action == 1) {
          player.setAction((byte) 0);
          heroWalking = false;
        }
      }
      fireHeld = false;
      Keys.clearKeys();
    }
  }

  public void handleKeyPresses()
  {
    if (!Keys.anyPressed()) return;
    switch (state) {
    case 30:
      // With SMALL set to 1, left, right and fire pick one of three lanes (0, 2, 1) through
      // laneXs. This works only while jumpPhase is 0 and climbRow is below 17, and each
      // choice advances climbRow by one.
      if (ArgReader.get("SMALL").getValue() == 1) {
        if (Keys.isLeft()) {
          if ((jumpPhase == 0) && (climbRow < 17))
          {
            if (!falling) {
              if (jumpPhase <= 0) jumpPhase = 2;
              climbRow += 1;
              chosenLane = 0;
              player.x = laneXs[0];
            }
          }
        } else if (Keys.isRight() && !falling) {
          if ((jumpPhase == 0) && (climbRow < 17))
          {
            if (jumpPhase <= 0) jumpPhase = 2;
            climbRow += 1;
            chosenLane = 2;
            player.x = laneXs[2];
          }
        }
        else if ((Keys.isFirePressed(true)) && 
          (!falling) && 
          (jumpPhase == 0) && (climbRow < 17))
        {
          if (jumpPhase <= 0) jumpPhase = 2;
          climbRow += 1;
          chosenLane = 1;
          player.x = laneXs[1];
        }
      }
      else updatePlayerInput();
      break;
    case 3:
      if (Keys.isUp()) {
        if (optionPage > 0) {
          // The scroll of the page being left is reset, so returning to it starts at the top.
          optionPagers[optionPage].scrollOffset = 0;
          optionPage = (byte)(optionPage - 1);
        }
      }
      else if (Keys.isDown()) {
        if (optionPage < 2) {
          optionPagers[optionPage].scrollOffset = 0;
          optionPage = (byte)(optionPage + 1);
        }
      }
      else if (Keys.isPressed(2, true)) {
        switch (optionPage) {
        case 0:
          // Volume level 0 means music off, so stepping down to 0 closes the player and stepping
          // up from 0 opens a new one. Levels 1-4 map to volumes 25-100 in volumeSteps.
          if (volumeLevel > 0) {
            volumeLevel = (byte)(volumeLevel - 1);
            if (volumeLevel == 0) {
              bgMusic.close();
              bgMusic = null;
            } else {
              bgMusic.stop();
              bgMusic.setVolume(volumeSteps[volumeLevel]);
              bgMusic.start();
            }
          }
          break;
        case 1:
          autoRestoreHp = (!autoRestoreHp);
          break;
        case 2:
          autoRestoreMp = (!autoRestoreMp);
          break;
        default:
          break;
        }
      }
      else if (Keys.isPressed(3, true)) {
        switch (optionPage) {
        case 0:
          if (volumeLevel < volumeSteps.length - 1) {
            volumeLevel = (byte)(volumeLevel + 1);
            if (volumeLevel == 1) {
              playMusic();
            } else {
              bgMusic.stop();
              bgMusic.setVolume(volumeSteps[volumeLevel]);
              bgMusic.start();
            }
          }
          break;
        case 1:
          autoRestoreHp = (!autoRestoreHp);
          break;
        case 2:
          autoRestoreMp = (!autoRestoreMp);
          break;
        default:
          break;
        }
      }
      else if (Keys.isPressed(10, true)) {
        // Leaving the settings screen saves them.
        state = nextState;
        saveSettings();
      }
      break;
    case 2:
      if (Keys.isPressed(10, true)) {
        activeWidget = null;
        state = nextState;
      }
      break;
    case 1:
      if (Keys.isPressed(10, true)) {
        activeWidget = null;
        state = nextState;
      }
      break;
    case 6:
      loadSettings();
      if (Keys.isPressed(10, true)) {
        volumeLevel = 0;
        saveSettings();
        state = 7;
      } else if ((Keys.isFirePressed(true)) || 
        (Keys.isPressed(9, true)))
      {
        // Starting with music when it was off picks volume level 2, that is 50.
        if (volumeLevel == 0) volumeLevel = 2;
        saveSettings();
        state = 7;
        playLogoMusic();
      }
      break;
    case 8:
      if ((Keys.isPressed(9, true)) || 
        (Keys.isFirePressed(true))) {
        DoMidlet.instance.gotoURL(downloadUrl);
        DoMidlet.instance.exit();
      } else if (Keys.isPressed(10, true))
        state = 10;
      break;
    case 9:
      if ((Keys.isPressed(9, true)) || 
        (Keys.isFirePressed(true))) {
        state = nextState;
      } else if (Keys.isPressed(10, true)) {
        // nextState takes on the current state here, which is 9.
        nextState = state;
        state = 11;
      }
      break;
    case 11:
      if ((Keys.isPressed(9, true)) || 
        (Keys.isFirePressed(true))) {
        DoMidlet.instance.gotoURL(downloadUrl);
        DoMidlet.instance.exit();
      } else if (Keys.isPressed(10, true)) {
        DoMidlet.instance.exit();
      }
      break;
    case 10:
      if (menuStarted) {
        if (Keys.isLeft()) {
          menuCursor = (byte)(menuCursor - 1);
          // The main menu has seven entries, 0-6, and wraps in both directions.
          if (menuCursor < 0) menuCursor = 6;
          menuFlashing = true;
          menuFlashTicks = 0;
          menuFlashFrame = 1;
        } else if (Keys.isRight()) {
          menuCursor = (byte)(menuCursor + 1);
          if (menuCursor > 6) menuCursor = 0;
          menuFlashing = true;
          menuFlashTicks = 0;
          menuFlashFrame = 1;
        }
        if (Keys.isFirePressed(true))
        {
          switch (menuCursor) {
          case 0:
            introPending = true;
            setHint("start.s");
            initResources();
            createHero(0);
            // A new game begins with every skill slot unset. -1 is what triggers the "set a skill"
            // message in updatePlayerInput.
            for (int i = 0; i < quickSlots.length; i++) {
              quickSlots[i] = -1;
            }
            player.bag.items.addElement(new TextItem(consumableDefs[8], 2));
            state = 20;
            break;
          case 1:
            introPending = false;
            loadSaveNames("yitian_recordTitle");
            nextState = 10;
            state = 13;
            break;
          case 2:
            activeWidget = new TextPager(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
            nextState = state;
            state = 1;
            break;
          case 3:
            optionPage = 0;
            nextState = state;
            state = 8;
            break;
          case 4:
            optionPage = 0;
            nextState = state;
            state = 3;
            break;
          case 5:
            activeWidget = new TextPager(aboutText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
            nextState = state;
            state = 2;
            break;
          case 6:
            nextState = state;
            state = 9;
            break;
          default:
            break;
          }
        }
      }
      break;
    case 12:
      if (Keys.isPressed(10, true)) {
        state = 21;
        unloadStartAssets();
        introPending = false;
      }
      break;
    case 13:
      if (Keys.isUp()) {
        selIndex = (byte)(selIndex - 1);
        // Archive selection wraps around both ends of archiveTitles.
        if (selIndex < 0) selIndex = (byte)(archiveTitles.length - 1);
      }
      else if (Keys.isDown()) {
        selIndex = (byte)(selIndex + 1);
        if (selIndex >= archiveTitles.length) selIndex = 0;
      }
      else if ((Keys.isPressed(9, true)) || 
        (Keys.isFirePressed(true))) {
        // A slot whose saveFlags entry is -1 is empty and can't be loaded.
        if (saveFlags[selIndex] != -1) {
          selectedRole = selIndex;
          initResources();
          loadGame(new StringBuffer().append("yitian").append(modeNames[selIndex]).toString());
          mapId = ArgReader.get("MAP").getValue();
          // MAP 0 means the save is at the start. The start script runs with the role type taken
          // from the slot; otherwise the script named "<mapId>.s" runs.
          if (mapId == 0) {
            setHint("start.s");
            ArgReader.put("roleType", new Command(saveFlags[selIndex]));
          }
          else
          {
            setHint(new StringBuffer().append(mapId).append(".s").toString());
          }
        }
      } else if (Keys.isPressed(10, true))
        state = nextState;
      break;
    case 125:
      updateMinimap();
      break;
    case 126:
      updateGameOver();
      break;
    case 18:
      if ((Keys.isPressed(9, true)) || 
        (Keys.isFirePressed(true))) {
        unloadBattleUiAssets();
        loadMainMenuAssets();
        // The break skips the state-81 check below, so a single press can't act on both keys.
        break;
      }
      if (Keys.isPressed(10, true))
        state = 81;
      break;
    case 22:
      handleConfirm();
      break;
    case 19:
      if (Keys.isPressed(10, true)) {
        playMusic();
        state = prevState;
      }
      break;
    case 50:
      updateDialog();
      break;
    case 80:
      handleGameMenuInput();
      break;
    case 51:
      handleShopInput();
      break;
    case 25:
      updateChoice();
      break;
    case 70:
      updatePopup();
      break;
    case 81:
      handleOptions();
      break;
    default:
      break;
    }
  }

  void moveHeroX(int amount) {
    player.moveBy(amount, 0);
  }

  void moveHeroY(int amount) {
    player.moveBy(0, amount);
  }

  void useSkill(int skillIndex) {
    player.scriptedCast = true;
    player.castSkill(skillIndex);
    scriptRunner.suspend();
  }

  // The action code packs the action (code / 4) and the facing direction (code % 4).
  void setActorState(int eid, int actionCode, boolean holdLastFrame) {
    Actor actor = findEntityById(eid);
    // For example, code 9 gives action index 2 and direction 1.
    int actionIndex = actionCode / 4;
    actor.dir = (byte)(actionCode % 4);
    actor.setAction((byte)actionIndex);
    actor.scriptWaiting = true;
    actor.holdLastFrame = holdLastFrame;
    scriptRunner.suspend();
  }

  void releaseActorHold(int eid) {
    findEntityById(eid).holdLastFrame = false;
  }

  void killActor(int eid) {
    findEntityById(eid).setAction((byte)3);
  }

  void setActorActive(int eid, boolean active) {
    Actor actor = findEntityById(eid);
    actor.active = active;
    if (active) actor.reset();
  }

  private void updatePlayerInput()
  {
    heroWalking = false;
    if ((heroLocked) || (player.busy)) return;
    if (player.actionCount == 0) {
      if (Keys.isUp()) {
        player.setDirection((byte) 0);
        heroWalking = true;
      } else if (Keys.isDown()) {
        player.setDirection((byte) 1);
        heroWalking = true;
      } else if (Keys.isLeft()) {
        player.setDirection((byte) 2);
        heroWalking = true;
      } else if (Keys.isRight()) {
        player.setDirection((byte) 3);
        heroWalking = true;
      }
      if (heroWalking) {
        // While the hero walks, a focused enemy is turned back to its own moving direction.
        if ((focusActor != null) && (focusActor instanceof Enemy)) focusActor.setDirection(((Enemy)focusActor).moveDir);
        player.setAction((byte) 1);
      }
      if (isLoaded) {
        if (Keys.isPressed(12, true)) {
          // Each skill key is ignored, with a message, until its quick slot has a skill set.
          if (quickSlots[0] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(0);
        } else if (Keys.isPressed(14, true)) {
          if (quickSlots[1] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(1);
        } else if (Keys.isPressed(18, true)) {
          if (quickSlots[2] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(2);
        } else if (Keys.isPressed(20, true)) {
          if (quickSlots[3] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(3);
        }
      }
    }
    if (Keys.isFirePressed(true)) {
      fireHeld = true;
      talkStarted = false;
      if (player.actionCount == 0)
      {
        // Talking turns the facing actor toward the hero and runs its script. talkStarted records that a
        // talk has started.
        focusActor = findTalkTarget();
        if ((focusActor != null) && (focusActor.scriptName != null)) {
          Keys.clearKeys();
          // The talked-to actor turns to face the hero.
          switch (player.dir) {
          case 0:
            focusActor.setDirection((byte) 1);
            break;
          case 1:
            focusActor.setDirection((byte) 0);
            break;
          case 2:
            focusActor.setDirection((byte) 3);
            break;
          case 3:
            focusActor.setDirection((byte) 2);
            break;
          default:
            break;
          }

          // A roaming actor (moveRange above 0) is stopped so it stays put during the talk.
          if (focusActor.moveRange > 0) focusActor.setAction((byte) 0);
          talkStarted = true;
          setHint(focusActor.scriptName);
        }
      }
    }
    if (Keys.isPressed(11, true)) {
      minimapShown = (!minimapShown);
    }
    else if (Keys.isPressed(9, true)) {
      openOptionsMenu();
    }
    else if (!Keys.rightSoftKeyOpensMenu()) {
      if (Keys.isPressed(9, true))
        enterMenuMode();
    }
    else if (Keys.isPressed(10, true)) {
      enterMenuMode();
    }
    if (Keys.isPressed(22, true))
      useQuickSlot(4);
    else if (Keys.isPressed(21, true))
      useQuickSlot(5);
  }



    /**
     * Menu input runs in two modes. With equipMode false, left and right switch between the five
     * pages and confirm opens the current one. With it true, keys act inside the page. The nested
     * flags commandMenuOpen, bindingSlot, choosingEquip, enhancing and foodMode pick which list and which
     * action a key refers to. Back clears them one at a time, innermost first.
     */
    void handleGameMenuInput() {
        if (!equipMode) {
            if (Keys.isLeft()) {
                currentPage--;
                // Page switching wraps around the range 0 to 4.
                if (currentPage < 0) {
                    currentPage = 4;
                }
                switch (currentPage) {
                    case 0:
                        buildEquipTip();
                        break;
                    case 1:
                        // This is the page count rounded up: 17 items give 17/8 = 2 pages plus 1
                        // for the remainder, so 3.
                        rowCount = player.bag.items.size() / 8;
                        if (player.bag.items.size() % 8 != 0) {
                            rowCount++;
                        }
                        // cursorIndex is kept when switching pages, so the item page reopens on the page
                        // that holds the old cursor.
                        cursorRow = cursorIndex / 8;
                        tipTitle = null;
                        tipPager = null;
                        break;
                    case 2:
                        buildSkillTip();
                        break;
                    case 4:
                        buildTaskTip();
                        break;
                    default:
                        tipTitle = null;
                        tipPager = null;
                        break;
                }
            } else if (Keys.isRight()) {
                currentPage++;
                if (currentPage > 4) {
                    currentPage = 0;
                }
                switch (currentPage) {
                    case 0:
                        buildEquipTip();
                        break;
                    case 1:
                        rowCount = player.bag.items.size() / 8;
                        if (player.bag.items.size() % 8 != 0) {
                            rowCount++;
                        }
                        cursorRow = cursorIndex / 8;
                        tipTitle = null;
                        tipPager = null;
                        break;
                    case 2:
                        buildSkillTip();
                        break;
                    case 4:
                        buildTaskTip();
                        break;
                    default:
                        tipTitle = null;
                        tipPager = null;
                        break;
                }
            } else if (Keys.isPressed(9, true) || Keys.isFirePressed(true)) {
                switch (currentPage) {
                    case 0:
                        equipMode = true;
                        buildEquipTip();
                        break;
                    case 1:
                        if (player.bag.items.size() > 0) {
                            equipMode = true;
                        } else {
                            showBox("\u6682\u65e0\u7269\u54c1\uff01", 0, (byte) 1);
                        }
                        // The tip is rebuilt even when the bag is empty and the list stays closed.
                        showTip(player.bag.items);
                        break;
                    case 2:
                        if (Companion.learnedSkills.size() > 0) {
                            equipMode = true;
                        } else {
                            showBox("\u6682\u65e0\u6280\u80fd\uff01", 0, (byte) 1);
                        }
                        buildSkillTip();
                        break;
                    case 3:
                        if (ally != null) {
                            equipMode = true;
                        } else {
                            showBox("\u5c1a\u65e0\u5e7b\u517d\uff01", 0, (byte) 1);
                        }
                        break;
                    case 4:
                        if (taskDetails.size() > 0) {
                            equipMode = true;
                        } else {
                            showBox("\u6682\u65e0\u4efb\u52a1\uff01", 0, (byte) 1);
                        }
                        buildTaskTip();
                        break;
                    default:
                        break;
                }
            } else if (Keys.isPressed(10, true)) {
                resetMenuFlags();
                state = 30;
            }
        } else {
            if (Keys.isUp()) {
                if (commandMenuOpen) {
                    // In the action list the cursor wraps over the entries of commandLabels, which must
                    // be non-null while commandMenuOpen is set.
                    commandIndex--;
                    if (commandIndex < 0) {
                        commandIndex = (byte) (commandLabels.length - 1);
                    }
                } else {
                    switch (currentPage) {
                        case 0:
                            // The equipment page is a two-by-two grid of slots 0 to 3. Moving up
                            // or down steps by 2 and never wraps, while left and right wrap
                            // through all four slots.
                            if (cursorIndex > 1) {
                                cursorIndex -= 2;
                                buildEquipTip();
                            }
                            break;
                        case 1:
                            // The item list shows 8 entries per row, so up moves back one row.
                            // While a shortcut is being chosen, the item cursor stays locked.
                            if (!bindingSlot && cursorIndex > 7) {
                                cursorIndex -= 8;
                                if (choosingEquip) {
                                    showTip(equipCandidates);
                                } else if (enhancing) {
                                    if (enhanceStep == 0) {
                                        showTip(stoneCandidates);
                                    } else {
                                        showTip(weaponCandidates);
                                    }
                                } else if (foodMode) {
                                    showTip(foodList);
                                } else {
                                    showTip(player.bag.items);
                                }
                            }
                            break;
                        case 2:
                            if (!bindingSlot) {
                                cursorIndex--;
                                if (cursorIndex < 0) {
                                    cursorIndex = (short) (Companion.learnedSkills.size() - 1);
                                }
                                buildSkillTip();
                            }
                            break;
                        case 3:
                            // The companion page has exactly three fixed entries, matching the
                            // three actions taken on confirm.
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = 2;
                            }
                            break;
                        case 4:
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = (short) (taskDetails.size() - 1);
                            }
                            buildTaskTip();
                            break;
                        default:
                            break;
                    }
                }
            } else if (Keys.isDown()) {
                if (commandMenuOpen) {
                    commandIndex++;
                    if (commandIndex > commandLabels.length - 1) {
                        commandIndex = 0;
                    }
                } else {
                    switch (currentPage) {
                        case 0:
                            if (cursorIndex < 2) {
                                cursorIndex += 2;
                                buildEquipTip();
                            }
                            break;
                        case 1:
                            if (choosingEquip) {
                                // Down moves one row of 8. If no full row remains but the last
                                // item sits on a later row, the cursor jumps to the last item
                                // instead. With 20 items and cursorIndex 14, 14 < 12 fails, but 14/8 = 1 <
                                // 19/8 = 2, so cursorIndex becomes 19.
                                if (cursorIndex < equipCandidates.size() - 8) {
                                    cursorIndex += 8;
                                    showTip(equipCandidates);
                                } else if (cursorIndex / 8 < (equipCandidates.size() - 1) / 8) {
                                    cursorIndex = (short) (equipCandidates.size() - 1);
                                    showTip(equipCandidates);
                                }
                            } else if (enhancing) {
                                if (enhanceStep == 0) {
                                    if (cursorIndex < stoneCandidates.size() - 8) {
                                        cursorIndex += 8;
                                        showTip(stoneCandidates);
                                    } else if (cursorIndex / 8 < (stoneCandidates.size() - 1) / 8) {
                                        cursorIndex = (short) (stoneCandidates.size() - 1);
                                        showTip(stoneCandidates);
                                    }
                                } else {
                                    if (cursorIndex < weaponCandidates.size() - 8) {
                                        cursorIndex += 8;
                                        showTip(weaponCandidates);
                                    } else if (cursorIndex / 8 < (weaponCandidates.size() - 1) / 8) {
                                        cursorIndex = (short) (weaponCandidates.size() - 1);
                                        showTip(weaponCandidates);
                                    }
                                }
                            } else if (foodMode) {
                                if (cursorIndex < foodList.size() - 8) {
                                    cursorIndex += 8;
                                    showTip(foodList);
                                } else if (cursorIndex / 8 < (foodList.size() - 1) / 8) {
                                    cursorIndex = (short) (foodList.size() - 1);
                                    showTip(foodList);
                                }
                            } else if (!bindingSlot) {
                                if (cursorIndex < player.bag.items.size() - 8) {
                                    cursorIndex += 8;
                                    showTip(player.bag.items);
                                } else if (cursorIndex / 8 < (player.bag.items.size() - 1) / 8) {
                                    cursorIndex = (short) (player.bag.items.size() - 1);
                                    showTip(player.bag.items);
                                }
                            }
                            break;
                        case 2:
                            if (!bindingSlot) {
                                cursorIndex++;
                                if (cursorIndex > Companion.learnedSkills.size() - 1) {
                                    cursorIndex = 0;
                                }
                                buildSkillTip();
                            }
                            break;
                        case 3:
                            cursorIndex++;
                            if (cursorIndex > 2) {
                                cursorIndex = 0;
                            }
                            break;
                        case 4:
                            cursorIndex++;
                            if (cursorIndex > taskDetails.size() - 1) {
                                cursorIndex = 0;
                            }
                            buildTaskTip();
                            break;
                        default:
                            break;
                    }
                }
            } else if (Keys.isLeft()) {
                switch (currentPage) {
                    case 0:
                        if (!commandMenuOpen) {
                            cursorIndex--;
                            if (cursorIndex < 0) {
                                cursorIndex = 3;
                            }
                            buildEquipTip();
                        }
                        break;
                    case 1:
                        if (!commandMenuOpen) {
                            if (bindingSlot) {
                                // Items can only be bound to shortcut slots 4 and 5, so left and
                                // right just toggle between them.
                                slotCursor = (byte) (slotCursor == 4 ? 5 : 4);
                            } else if (cursorIndex > 0) {
                                cursorIndex--;
                                if (choosingEquip) {
                                    showTip(equipCandidates);
                                } else if (enhancing) {
                                    if (enhanceStep == 0) {
                                        showTip(stoneCandidates);
                                    } else {
                                        showTip(weaponCandidates);
                                    }
                                } else if (foodMode) {
                                    showTip(foodList);
                                } else {
                                    showTip(player.bag.items);
                                }
                            }
                        }
                        break;
                    case 2:
                        if (bindingSlot) {
                            // Skills can only be bound to slots 0 to 3, and the choice wraps
                            // within that range.
                            slotCursor--;
                            if (slotCursor < 0) {
                                slotCursor = 3;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (Keys.isRight()) {
                switch (currentPage) {
                    case 0:
                        if (!commandMenuOpen) {
                            cursorIndex++;
                            if (cursorIndex > 3) {
                                cursorIndex = 0;
                            }
                            buildEquipTip();
                        }
                        break;
                    case 1:
                        if (!commandMenuOpen) {
                            if (choosingEquip) {
                                if (cursorIndex < equipCandidates.size() - 1) {
                                    cursorIndex++;
                                    showTip(equipCandidates);
                                }
                            } else if (enhancing) {
                                if (enhanceStep == 0) {
                                    if (cursorIndex < stoneCandidates.size() - 1) {
                                        cursorIndex++;
                                        showTip(stoneCandidates);
                                    }
                                } else {
                                    if (cursorIndex < weaponCandidates.size() - 1) {
                                        cursorIndex++;
                                        showTip(weaponCandidates);
                                    }
                                }
                            } else if (foodMode) {
                                if (cursorIndex < foodList.size() - 1) {
                                    cursorIndex++;
                                    showTip(foodList);
                                }
                            } else if (bindingSlot) {
                                slotCursor = (byte) (slotCursor == 4 ? 5 : 4);
                            } else if (cursorIndex < player.bag.items.size() - 1) {
                                cursorIndex++;
                                showTip(player.bag.items);
                            }
                        }
                        break;
                    case 2:
                        if (bindingSlot) {
                            slotCursor++;
                            if (slotCursor > 3) {
                                slotCursor = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else if (Keys.isPressed(9, true) || Keys.isFirePressed(true)) {
                switch (currentPage) {
                    case 0:
                        if (commandMenuOpen) {
                            commandMenuOpen = false;
                            // The first action entry replaces the equipment in the slot. Any other
                            // entry unequips the slot by setting it to null.
                            if (commandIndex == 0) {
                                startReplace();
                            } else {
                                player.equip((byte) cursorIndex, null);
                                buildEquipTip();
                            }
                        } else {
                            buildCommands(null);
                        }
                        break;
                    case 1:
                        if (choosingEquip) {
                            Equipment equipment = (Equipment) equipCandidates.elementAt(cursorIndex);
                            player.equip(equipment.def.slot, equipment);
                            // After equipping, the cursor returns to the equipment page on the
                            // slot the item went into.
                            cursorIndex = equipment.def.slot;
                            currentPage = 0;
                            buildEquipTip();
                            choosingEquip = false;
                        } else if (enhancing) {
                            if (enhanceStep == 0) {
                                // The second strengthening step lists equipment. The cursor and
                                // page are reset so they cannot point past the end of the new
                                // list.
                                selectedGem = (ColorText) stoneCandidates.elementAt(cursorIndex);
                                cursorIndex = 0;
                                cursorRow = 0;
                                enhanceStep = 1;
                                showTip(weaponCandidates);
                                showBox("\u8bf7\u9009\u62e9\u9700\u8981\u5f3a\u5316\u7684\u6b66\u5668", 0, (byte) 1);
                            } else {
                                enhanceEquip(((Integer) weaponBagIndices.elementAt(cursorIndex)).intValue());
                            }
                        } else if (foodMode) {
                            if (commandMenuOpen) {
                                executeCommand(foodList);
                            } else {
                                buildCommands(foodList);
                            }
                        } else if (commandMenuOpen) {
                            executeCommand(player.bag.items);
                        } else if (bindingSlot) {
                            bindingSlot = false;
                            byte itemId = ((TextItem) player.bag.items.elementAt(cursorIndex)).owner.type;
                            // The item is cleared from any slot that already holds it before
                            // binding, so the same item never sits in two slots.
                            clearSlot(itemId, false);
                            quickSlots[slotCursor] = itemId;
                            // itemSlotCounts has one entry per item slot: slot 4 maps to itemSlotCounts[0] and slot
                            // 5 to itemSlotCounts[1]. The count totals every stack of that item in the bag,
                            // not only the selected one.
                            itemSlotCounts[slotCursor - 4] = 0;
                            for (int j = 0; j < player.bag.items.size(); j++) {
                                Object obj = player.bag.items.elementAt(j);
                                if (obj instanceof TextItem && ((TextItem) obj).owner.type == itemId) {
                                    itemSlotCounts[slotCursor - 4] += ((TextItem) obj).count;
                                }
                            }
                            byte iconIndex = ((TextItem) player.bag.items.elementAt(cursorIndex)).owner.iconIndex;
                            player.buildSlotIcon(player.itemSheet, player.itemSlots, slotCursor - 4, iconIndex,
                                    player.itemW, player.itemH);
                        } else {
                            buildCommands(player.bag.items);
                        }
                        break;
                    case 2:
                        if (bindingSlot) {
                            bindingSlot = false;
                            // The skill id is read through auto-unboxing, so every element of
                            // Companion.learnedSkills must be an Integer.
                            int skillId = (Integer) Companion.learnedSkills.elementAt(cursorIndex);
                            clearSlot(skillId, true);
                            quickSlots[slotCursor] = skillId;
                            player.setSkillSlot(slotCursor, quickSlots[slotCursor]);
                            player.resetSlot(slotCursor);
                        } else if (((Integer) Companion.learnedSkills.elementAt(cursorIndex)).intValue() < 4) {
                            // only skills below id 4 are active and can be bound
                            bindingSlot = true;
                            slotCursor = 0;
                        } else {
                            showBox("\u88ab\u52a8\u6280\u80fd\u65e0\u6cd5\u8bbe\u7f6e\u5feb\u6377\u65b9\u5f0f\uff01", 0, (byte) 1);
                        }
                        break;
                    case 3:
                        if (cursorIndex == 0) {
                            startFood();
                        } else if (cursorIndex == 1) {
                            startSoulUpgrade();
                        } else {
                            fuseGems();
                        }
                        break;
                    default:
                        break;
                }
            } else if (Keys.isPressed(10, true)) {
                if (choosingEquip) {
                    choosingEquip = false;
                    currentPage = 0;
                    // Backing out of equipment selection puts the cursor on the slot of the
                    // highlighted candidate. This reads equipCandidates at cursorIndex, so the list must not be
                    // empty here.
                    cursorIndex = ((Equipment) equipCandidates.elementAt(cursorIndex)).def.slot;
                    buildEquipTip();
                } else if (commandMenuOpen) {
                    commandMenuOpen = false;
                    commandLabels = null;
                } else if (bindingSlot) {
                    bindingSlot = false;
                } else if (foodMode) {
                    foodMode = false;
                    // Leaving food or strengthening mode returns to the companion page, with the
                    // cursor on the entry that started that mode.
                    currentPage = 3;
                    cursorIndex = 0;
                    tipPager = null;
                } else if (enhancing) {
                    enhancing = false;
                    currentPage = 3;
                    cursorIndex = 1;
                    tipPager = null;
                } else {
                    equipMode = false;
                    cursorIndex = 0;
                    // The tip is dropped only for the item page. The other pages keep theirs after
                    // closing.
                    if (currentPage == 1) {
                        tipPager = null;
                    }
                }
            }
        }
    }

    /**
     * Applies the chosen soul stone to the bag item at index i, which comes from weaponBagIndices, so
     * it is the bag index and not the cursor position. If the equipment has never been enhanced,
     * it copies the stone's attributes for that stone type. If it already carries the same type,
     * those attributes grow by the stone's percentage, up to a cap. A stone of a different type is
     * refused. The stone is consumed only on the two success paths.
     */
    private void enhanceEquip(int bagIndex) {
        Equipment equipment = (Equipment) player.bag.items.elementAt(bagIndex);

        if (equipment.enhanceType == 0) {
            // the soul stone's type decides which attributes are copied onto the equipment
            switch (selectedGem.colorCode) {
                case 1:
                    equipment.fireChance = selectedGem.owner.fireChance;
                    equipment.fireSeconds = selectedGem.owner.fireSeconds;
                    equipment.fireDamage = selectedGem.owner.fireDamage;
                    break;
                case 2:
                    equipment.iceChance = selectedGem.owner.iceChance;
                    equipment.iceSeconds = selectedGem.owner.iceSeconds;
                    break;
                case 3:
                    equipment.poisonChance = selectedGem.owner.poisonChance;
                    equipment.poisonSeconds = selectedGem.owner.poisonSeconds;
                    equipment.poisonDamage = selectedGem.owner.poisonDamage;
                    break;
                case 4:
                    equipment.critBonus = selectedGem.owner.critBonus;
                    break;
                case 5:
                    equipment.lifeSteal = selectedGem.owner.lifeSteal;
                    break;
                default:
                    break;
            }
            // Recording the stone type here is what later routes a matching stone into the growth
            // branch and a different stone into the refusal branch.
            equipment.enhanceType = selectedGem.colorCode;
            equipment.refreshStats();
            player.bag.reduceStones(selectedGem, 1);

            showBox("\u5f3a\u5316\u6210\u529f\uff01", 0, (byte) 1);

            // Every success also adds 5 growth to the companion. The message is only shown while
            // its level is below 3, but the growth is added regardless.
            if (ally != null) {
                if (ally.level < 3)
                    showBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte) 1);
                ally.addGrowth(5);
            }
        } else if (equipment.enhanceType == selectedGem.colorCode) {
            // Once maxed is set this branch is never entered again, so a capped equipment keeps
            // its stats and the stone stays in the bag.
            if (!equipment.maxed) {
                switch (selectedGem.colorCode) {
                    case 1: {
                        boolean percentCapped = false, flatCapped = false;
                        // Growth is proportional and uses integer division: 20% attack with a 50%
                        // stone gives 20 + 20*50/100 = 30. A value of 5% with a 10% stone gives
                        // 5*10/100 = 0, so nothing grows, yet the stone is still removed below.
                        if (equipment.fireChance + equipment.fireChance * selectedGem.owner.fireChance / 100 < 100) {
                            equipment.fireChance += equipment.fireChance * selectedGem.owner.fireChance / 100;
                        } else {
                            percentCapped = true;
                        }
                        // The flat bonus is capped strictly below half the equipment level: at
                        // level 30 fireDamage must stay under 15.
                        if (equipment.fireDamage + selectedGem.owner.fireDamage < equipment.def.level >> 1) {
                            equipment.fireDamage += selectedGem.owner.fireDamage;
                        } else {
                            flatCapped = true;
                        }
                        // Attack is marked maxed only when both the percent cap and the flat cap
                        // refuse in the same enhancement. Hitting just one of them leaves the item
                        // open for further enhancement.
                        if (percentCapped && flatCapped) {
                            equipment.maxed = true;
                        }
                        break;
                    }
                    case 2:
                        // Each stat has its own percent cap: dodge 50, crit 100, resist 60, hp
                        // 255.
                        if (equipment.iceChance + equipment.iceChance * selectedGem.owner.iceChance / 100 < 50) {
                            equipment.iceChance += equipment.iceChance * selectedGem.owner.iceChance / 100;
                        } else {
                            equipment.maxed = true;
                        }
                        break;
                    case 3: {
                        boolean percentCapped = false, flatCapped = false;
                        if (equipment.poisonChance + equipment.poisonChance * selectedGem.owner.poisonChance / 100 < 100) {
                            equipment.poisonChance += equipment.poisonChance * selectedGem.owner.poisonChance / 100;
                        } else {
                            percentCapped = true;
                        }
                        if (equipment.poisonDamage + selectedGem.owner.poisonDamage < equipment.def.level >> 1) {
                            equipment.poisonDamage += selectedGem.owner.poisonDamage;
                        } else {
                            flatCapped = true;
                        }
                        if (percentCapped && flatCapped) {
                            equipment.maxed = true;
                        }
                        break;
                    }
                    case 4:
                        if (equipment.critBonus + equipment.critBonus * selectedGem.owner.critBonus / 100 < 60) {
                            equipment.critBonus += equipment.critBonus * selectedGem.owner.critBonus / 100;
                        } else {
                            equipment.maxed = true;
                        }
                        break;
                    case 5:
                        if (equipment.lifeSteal + equipment.lifeSteal * selectedGem.owner.lifeSteal / 100 < 255) {
                            equipment.lifeSteal += equipment.lifeSteal * selectedGem.owner.lifeSteal / 100;
                        } else {
                            equipment.maxed = true;
                        }
                        break;
                    default:
                        break;
                }
                equipment.refreshStats();
                player.bag.reduceStones(selectedGem, 1);
                showBox("\u5f3a\u5316\u6210\u529f\uff01", 0, (byte) 1);
                if (ally != null) {
                    if (ally.level < 3)
                        showBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a05", 0, (byte) 1);
                    ally.addGrowth(5);
                }
            } else {
                showBox("\u6b66\u5668\u70bc\u5316\u5df2\u8fbe\u4e0a\u9650\uff01", 0, (byte) 1);
            }
        } else {
            showBox("\u6b66\u5668\u9644\u52a0\u7684\u7279\u6b8a\u5c5e\u6027\u4e0e\u9b42\u7cbe\u4e0d\u540c\uff0c\u65e0\u6cd5\u5f3a\u5316\uff01",
                    0, (byte) 1);
        }
        // Both success and refusal return to the companion page with the cursor on its second
        // entry, the one that starts enhancement.
        enhancing = false;
        currentPage = 3;
        cursorIndex = 1;
        tipPager = null;
    }

    /**
     * Fuses soul stones: each stack with an even owner id and at least two stones turns every two
     * stones into one stone of the next id.
     */
    void fuseGems() {
        stoneCandidates = new Vector(5);
        for (int i = 0; i < player.bag.items.size(); i++) {
            if (player.bag.items.elementAt(i) instanceof ColorText) {
                ColorText gem = (ColorText) player.bag.items.elementAt(i);
                // Only even ids are candidates, so odd ids behave as top grades that are never
                // fused further.
                if (gem.owner.id % 2 == 0) {
                    stoneCandidates.addElement(gem);
                }
            }
        }
        // With no candidates the player only gets a message and no random roll is made.
        if (stoneCandidates.size() <= 0) {
            showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u53ef\u7528\u6765\u5408\u6210\u7684\u9b42\u7cbe\u77f3\uff01", 0, (byte) 1);
        } else {
            StringBuffer text = new StringBuffer();
            boolean fused = false;
            int growth = 0;
            // the companion's fusion rate decides whether the fusion happens at all
            if (ally != null && ImageUtil.randomInt(0, 100) < ally.def.fusionRate) {
                for (int i = 0; i < stoneCandidates.size(); i++) {
                    ColorText gem = (ColorText) stoneCandidates.elementAt(i);
                    // count is the stack size here. A single stone cannot pair with
                    // another, so it is skipped.
                    if (gem.count > 1) {
                        int count = gem.count;
                        byte itemId = gem.owner.id;
                        // every two stones become one of the next grade
                        if (gem.count % 2 == 0) {
                            player.bag.reduceStones(gem, count);
                        } else {
                            player.bag.reduceStones(gem, count - 1);
                        }
                        // stoneDefs[itemId + 1] must exist for every fusable id.
                        player.bag.addStones(stoneDefs[itemId + 1], count >> 1);
                        growth += 2 * (count >> 1);
                        if (text.length() > 0) {
                            text.append(",");
                        }
                        text.append((count >> 1) + "\u4e2a" + stoneDefs[itemId + 1].name + " ");
                        fused = true;
                    }
                }
            }
            // fused can only be true when ally passed the null check above, so addGrowth here
            // has a companion to act on.
            if (fused) {
                ally.addGrowth(growth);
                showBox("\u6210\u529f\u5408\u6210\u4e86" + text.toString() + "\u3002", 0, (byte) 1);
                if (ally != null && ally.level < 3) {
                    showBox("\u5e7b\u517d\u6210\u957f\u5ea6\u589e\u52a0" + growth, 0, (byte) 1);
                }
            }
        }
    }

    /**
     * The options menu has seven entries, 0 to 6, and the cursor wraps at both ends.
     */
    void handleOptions() {
        if (Keys.isUp()) {
            optionsCursor--;
            if (optionsCursor < 0) {
                optionsCursor = 6;
            }
        } else if (Keys.isDown()) {
            optionsCursor++;
            if (optionsCursor > 6) {
                optionsCursor = 0;
            }
        } else if (Keys.isPressed(9, true) || Keys.isFirePressed(true)) {
            switch (optionsCursor) {
                case 0:
                    // The first entry and the back key both leave through state 30, the same state
                    // used when the in-game menu is closed.
                    state = 30;
                    break;
                case 1:
                    // Saving always writes the second slot, modeNames[1]. The slot title (the
                    // caption) and the hero template index (Companion.templateIndex, read back as
                    // roleType) are stored in the title record before the game data is saved.
                    saveFlags[1] = (byte) Companion.templateIndex;
                    archiveInfos[1] = caption;
                    saveSaveNames("yitian_recordTitle");
                    saveGame("yitian" + modeNames[1]);
                    state = 30;
                    showBanner("\u4fdd\u5b58\u6210\u529f");
                    break;
                case 2:
                    loadSaveNames("yitian_recordTitle");
                    // Entries that open another screen first store the current state in nextState,
                    // so that screen can return to it.
                    nextState = state;
                    state = 13;
                    break;
                case 3:
                    nextState = state;
                    state = 3;
                    break;
                case 4:
                    // The help pager is rebuilt each time the help entry is chosen, so it always
                    // opens from the start.
                    activeWidget = new TextPager(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
                    nextState = state;
                    state = 1;
                    break;
                case 5:
                    nextState = state;
                    state = 18;
                    break;
                case 6:
                    nextState = state;
                    state = 9;
                    break;
                default:
                    break;
            }
        } else if (Keys.isPressed(10, true)) {
            state = 30;
        }
    }


    /**
     * Inventory and shop grid input. cursorIndex is the selected slot in a grid of 8 entries per row,
     * so up/down move by 8 and left/right move by 1. selling picks the player's own items
     * (selling) over shopItems (buying). While commandMenuOpen is set, up/down act on the command bar
     * and left/right on the count instead of the grid.
     */
    private void handleShopInput() {
        if (!this.commandMenuOpen) {
            if (Keys.isLeft()) {
                if (this.cursorIndex > 0) {
                    --this.cursorIndex;
                    if (!this.selling) {
                        this.showTip(this.shopItems);
                    }
                    else {
                        this.showTip(this.player.bag.items);
                    }
                }
            }
            else if (Keys.isRight()) {
                if (!this.selling) {
                    if (this.cursorIndex < this.shopItems.size() - 1) {
                        ++this.cursorIndex;
                        this.showTip(this.shopItems);
                    }
                }
                else if (this.cursorIndex < this.player.bag.items.size() - 1) {
                    ++this.cursorIndex;
                    this.showTip(this.player.bag.items);
                }
            }
            else if (Keys.isUp()) {
                // Up needs at least 8 so the result stays at or above zero. Slots 0 to 7 are
                // already on the top row.
                if (this.cursorIndex > 7) {
                    this.cursorIndex = (short)(this.cursorIndex - 8);
                    if (!this.selling) {
                        this.showTip(this.shopItems);
                    }
                    else {
                        this.showTip(this.player.bag.items);
                    }
                }
            }
            else if (Keys.isDown()) {
                if (!this.selling) {
                    // Down moves a full row only when a slot exists 8 further on. Otherwise, if a
                    // later row exists, the cursor clamps to the last entry. For example, with 13
                    // entries and cursorIndex 3: 3 < 5 fails, but 3/8 = 0 < 12/8 = 1, so cursorIndex
                    // becomes 12.
                    if (this.cursorIndex < this.shopItems.size() - 8) {
                        this.cursorIndex = (short)(this.cursorIndex + 8);
                        this.showTip(this.shopItems);
                    }
                    else if (this.cursorIndex / 8 < (this.shopItems.size() - 1) / 8) {
                        this.cursorIndex = (short)(this.shopItems.size() - 1);
                        this.showTip(this.shopItems);
                    }
                }
                else if (this.cursorIndex < this.player.bag.items.size() - 8) {
                    this.cursorIndex = (short)(this.cursorIndex + 8);
                    this.showTip(this.player.bag.items);
                }
                else if (this.cursorIndex / 8 < (this.player.bag.items.size() - 1) / 8) {
                    this.cursorIndex = (short)(this.player.bag.items.size() - 1);
                    this.showTip(this.player.bag.items);
                }
            }
            else if (Keys.isPressed(9, true) || Keys.isFirePressed(true)) {
                if (this.selling) {
                    this.buildCommands(this.player.bag.items);
                }
                else {
                    this.buildCommands(this.shopItems);
                }
            }
            else if (Keys.isPressed(10, true)) {
                this.selling = false;
                this.releaseHudImages();
            }
        }
        else if (Keys.isUp()) {
            --this.commandIndex;
            if (this.commandIndex < 0) {
                this.commandIndex = (byte)(this.commandLabels.length - 1);
            }
        }
        else if (Keys.isDown()) {
            ++this.commandIndex;
            if (this.commandIndex > this.commandLabels.length - 1) {
                this.commandIndex = 0;
            }
        }
        else if (Keys.isPressed(2, true)) {
            // Only stackable kinds (0 = item, 2 = soul) take a count. The count never goes below
            // 1, and the price is recomputed after every change.
            if (this.selectedKind == 0 || this.selectedKind == 2) {
                if (this.tradeCount > 1) {
                    --this.tradeCount;
                }
                if (this.selling) {
                    if (this.selectedKind == 0) {
                        // Selling pays half price, rounded down by the shift. For example, 3 items
                        // at price 25 give 75 >> 1 = 37.
                        this.totalPrice = this.tradeCount * this.selectedItem.owner.price >> 1;
                    }
                    else if (this.selectedKind == 2) {
                        this.totalPrice = this.tradeCount * this.selectedSoul.owner.price >> 1;
                    }
                }
                else {
                    this.totalPrice = this.tradeCount * this.selectedItem.owner.price;
                }
            }
        }
        else if (Keys.isPressed(3, true)) {
            if (this.selectedKind == 0 || this.selectedKind == 2) {
                if (this.selling) {
                    if (this.selectedKind == 0) {
                        // The sell count is capped by selectedItem.count, the stack size
                        // held. Buying is capped at 20.
                        if (this.tradeCount < this.selectedItem.count) {
                            ++this.tradeCount;
                        }
                        this.totalPrice = this.tradeCount * this.selectedItem.owner.price >> 1;
                    }
                    else if (this.selectedKind == 2) {
                        if (this.tradeCount < this.selectedSoul.count) {
                            ++this.tradeCount;
                        }
                        this.totalPrice = this.tradeCount * this.selectedSoul.owner.price >> 1;
                    }
                }
                else if (this.tradeCount < 20) {
                    ++this.tradeCount;
                    this.totalPrice = this.tradeCount * this.selectedItem.owner.price;
                }
            }
        }
        else if (Keys.isPressed(9, true) || Keys.isFirePressed(true)) {
            if (this.selling) {
                // o is read before removal so its type decides which inventory call runs.
                // Equipment is removed whole. Souls and items lose tradeCount.
                final Object entry = this.player.bag.items.elementAt(this.cursorIndex);
                if (this.commandIndex == 0) {
                    // Gold is credited only while it is under 99999999. The check happens before
                    // the addition, so a large sale can still push gold past that value.
                    if (this.player.bag.gold < 99999999) {
                        this.player.bag.gold += this.totalPrice;
                    }
                    if (entry instanceof Equipment) {
                        this.player.bag.removeAt(this.cursorIndex);
                    }
                    else if (entry instanceof ColorText) {
                        this.player.bag.reduceStones((ColorText)entry, this.tradeCount);
                    }
                    else {
                        this.player.bag.reduceStack((TextItem)entry, this.tradeCount);
                        this.adjustSlotCount(((TextItem)entry).owner, this.tradeCount, false);
                    }
                    // The selection must stay inside the list after it shrinks, and it falls back
                    // to 0 when the list is empty, because showTip reads elementAt(cursorIndex).
                    if (this.player.bag.items.size() > 0) {
                        if (this.cursorIndex > this.player.bag.items.size() - 1) {
                            --this.cursorIndex;
                        }
                    }
                    else {
                        this.cursorIndex = 0;
                    }
                    this.showTip(this.player.bag.items);
                }
            }
            else if (this.commandIndex == 0) {
                final Object entry = this.shopItems.elementAt(this.cursorIndex);
                // A purchase takes effect only when gold covers totalPrice. If not, a message box
                // is shown and nothing changes. commandMenuOpen is cleared either way.
                if (this.player.bag.gold >= this.totalPrice) {
                    this.player.bag.gold -= this.totalPrice;
                    this.player.bag.addConsumables(((TextItem)entry).owner, this.tradeCount);
                    this.adjustSlotCount(((TextItem)entry).owner, this.tradeCount, true);
                    if (this.shopItems.size() > 0) {
                        if (this.cursorIndex > this.shopItems.size() - 1) {
                            --this.cursorIndex;
                        }
                    }
                    else {
                        this.cursorIndex = 0;
                    }
                    this.showTip(this.shopItems);
                }
                else {
                    this.showBox("\u91d1\u94b1\u4e0d\u8db3\uff01", 0, (byte)1);
                }
            }
            // Confirm always closes the command bar, even when the chosen command (commandIndex
            // above 0) does nothing here.
            this.commandMenuOpen = false;
        }
        else if (Keys.isPressed(10, true)) {
            this.commandMenuOpen = false;
        }
    }
    
    /**
     * Tip for the equipment slot cursorIndex. The player's equipSlots array is indexed by slot
     * category. An empty slot leaves no tip.
     */
    void buildEquipTip() {
        this.tipX = this.panelX + 5;
        this.tipY = this.panelY + 135;
        if (this.player.equipSlots[this.cursorIndex] != null) {
            this.tipPager = new TextPager(this.player.equipSlots[this.cursorIndex].name() + "\n{fc=s0,bc=0}" + this.player.equipSlots[this.cursorIndex].description, this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.tipPager = null;
        }
    }
    
    void buildSkillTip() {
        this.tipX = this.panelX + 5;
        this.tipY = this.panelY + 132;
        this.tipTitle = this.player.getSkillName(this.cursorIndex);
        if (this.player.getSkillDesc(this.cursorIndex) != null) {
            this.tipPager = new TextPager("{fc=s0,bc=0}" + this.player.getSkillDesc(this.cursorIndex), this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.tipPager = null;
        }
    }
    
    void buildTaskTip() {
        this.tipX = this.panelX + 5;
        this.tipY = this.panelY + 132;
        String text = null;
        // taskDetails may be empty, in which case no tip is shown. When it is not empty, cursorIndex
        // is assumed to be inside its range.
        if (this.taskDetails.size() > 0) {
            text = (String)this.taskDetails.elementAt(this.cursorIndex);
        }
        if (text != null) {
            this.tipPager = new TextPager("{fc=s0,bc=0}" + text, this.panelWidth - 10, 48, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.tipPager = null;
        }
    }
    
    // Positions the tip box by the selected row (8 entries per row) and builds its text.
    void showTip(final Vector v) {
        if (v.size() > 0) {
            this.cursorRow = this.cursorIndex / 8;
            this.rowCount = v.size() / 8;
            if (v.size() % 8 != 0) {
                ++this.rowCount;
            }
            // The first three rows place the tip below the selected row. Rows from 7 on are pinned
            // to one fixed height, and rows in between place it above the row.
            if (this.cursorRow < 3) {
                this.tipY = this.panelY + 70 + (this.cursorRow + 1) * 18;
            }
            else if (this.cursorRow >= 7) {
                this.tipY = this.panelY - 20 + 108;
            }
            else {
                this.tipY = this.panelY - 20 + this.cursorRow * 18;
            }
            this.tipX = this.panelX + 25;
            final Object element = v.elementAt(this.cursorIndex);
            // Elements of any other type leave tipTitle unchanged and give an empty
            // description.
            String description = "";
            if (element instanceof TextItem) {
                this.tipTitle = ((TextItem)element).describe();
                description = ((TextItem)element).owner.description;
            }
            else if (element instanceof ColorText) {
                this.tipTitle = ((ColorText)element).buildText();
                description = ((ColorText)element).owner.name;
            }
            else if (element instanceof Equipment) {
                this.tipTitle = ((Equipment)element).name();
                description = ((Equipment)element).description;
            }
            this.tipPager = new TextPager(this.tipTitle + "\n{fc=s0,bc=0}" + description, this.panelWidth - 50, 54, GameCanvas.font.getHeight() / 10, GameCanvas.font.getHeight(), GameCanvas.font);
        }
        else {
            this.tipPager = null;
        }
    }
    
    /**
     * Sets up the command bar for the selected entry. A null vector means the equipment slots. Any
     * other non-null vector must be empty, or it must be one of the lists matched below, because
     * commandLabels[0] is read at the end.
     */
    void buildCommands(final Vector vector) {
        if (vector != null && vector.size() < 1) {
            return;
        }
        this.commandMenuOpen = true;
        this.commandLabels = null;
        this.commandIndex = 0;
        if (vector == this.player.bag.items) {
            if (this.selling) {
                final Object element = vector.elementAt(this.cursorIndex);
                if (element instanceof TextItem) {
                    this.tradeCount = 1;
                    this.selectedItem = (TextItem)element;
                    // A sale is quoted at half price, matching the sell math in handleMenuInput.
                    // Equipment has no count, so its price is taken from its def.
                    this.totalPrice = this.selectedItem.owner.price >> 1;
                    this.selectedKind = 0;
                }
                else if (element instanceof Equipment) {
                    this.selectedKind = 1;
                    this.totalPrice = ((Equipment)element).def.price >> 1;
                }
                else {
                    this.tradeCount = 1;
                    this.selectedSoul = (ColorText)element;
                    this.totalPrice = this.selectedSoul.owner.price >> 1;
                    this.selectedKind = 2;
                }
                (this.commandLabels = new String[2])[0] = "\u51fa\u552e";
                this.commandLabels[1] = "\u53d6\u6d88";
            }
            else {
                final Object element = vector.elementAt(this.cursorIndex);
                if (element instanceof Equipment) {
                    (this.commandLabels = new String[3])[0] = "\u88c5\u5907";
                    this.commandLabels[1] = "\u4e22\u5f03";
                    this.commandLabels[2] = "\u53d6\u6d88";
                }
                else if (element instanceof TextItem) {
                    // Item categories below 2 get the extra quick-key and eat commands. Other
                    // items can only be dropped or cancelled.
                    if (((TextItem)element).owner.category < 2) {
                        (this.commandLabels = new String[4])[0] = "\u8bbe\u7f6e\u5feb\u6377\u952e";
                        this.commandLabels[1] = "\u98df\u7528";
                        this.commandLabels[2] = "\u4e22\u5f03";
                        this.commandLabels[3] = "\u53d6\u6d88";
                    }
                    else {
                        (this.commandLabels = new String[2])[0] = "\u4e22\u5f03";
                        this.commandLabels[1] = "\u53d6\u6d88";
                    }
                }
                else {
                    (this.commandLabels = new String[2])[0] = "\u4e22\u5f03";
                    this.commandLabels[1] = "\u53d6\u6d88";
                }
            }
        }
        else if (vector == this.shopItems) {
            final Object element = vector.elementAt(this.cursorIndex);
            if (element instanceof TextItem) {
                this.selectedItem = (TextItem)element;
                this.selectedKind = 0;
                this.tradeCount = 1;
                this.totalPrice = this.selectedItem.owner.price;
            }
            (this.commandLabels = new String[2])[0] = "\u8d2d\u4e70";
            this.commandLabels[1] = "\u53d6\u6d88";
        }
        else if (vector == null) {
            // With a null vector, cursorIndex indexes player.equipSlots, so it must be a valid slot
            // index.
            if (this.player.equipSlots[this.cursorIndex] == null) {
                (this.commandLabels = new String[1])[0] = "\u88c5\u5907";
            }
            else {
                (this.commandLabels = new String[2])[0] = "\u6362\u88c5";
                this.commandLabels[1] = "\u53d6\u4e0b";
            }
        }
        else if (vector == this.foodList) {
            (this.commandLabels = new String[2])[0] = "\u98df\u7528";
            this.commandLabels[1] = "\u53d6\u6d88";
        }
        // The bar width is measured from the first label only, plus 26 pixels of padding.
        this.commandWidth = GameCanvas.font.stringWidth(this.commandLabels[0]) + 26;
    }
    
    /**
     * Collects the inventory equipment whose category matches the slot in cursorIndex, then opens
     * page 1 on that list.
     */
    void startReplace() {
        this.equipCandidates = new Vector(5);
        for (int i = 0; i < this.player.bag.items.size(); ++i) {
            if (this.player.bag.items.elementAt(i) instanceof Equipment) {
                final Equipment obj = (Equipment)this.player.bag.items.elementAt(i);
                if (obj.def.slot == this.cursorIndex) {
                    this.equipCandidates.addElement(obj);
                }
            }
        }
        if (this.equipCandidates.size() > 0) {
            this.choosingEquip = true;
            this.currentPage = 1;
            this.cursorIndex = 0;
            this.showTip(this.equipCandidates);
        }
        else {
            this.showBox("\u65e0\u53ef\u66f4\u6362\u88c5\u5907", 0, (byte)1);
        }
    }
    
    /**
     * Only items of category 0 count as food. foodMode stays false when none are found.
     */
    void startFood() {
        this.foodList = new Vector();
        for (int i = 0; i < this.player.bag.items.size(); ++i) {
            if (this.player.bag.items.elementAt(i) instanceof TextItem) {
                final TextItem obj = (TextItem)this.player.bag.items.elementAt(i);
                if (obj.owner.category == 0) {
                    this.foodList.addElement(obj);
                }
            }
        }
        if (this.foodList.size() <= 0) {
            this.foodMode = false;
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u98df\u7269\uff01", 0, (byte)1);
        }
        else {
            this.foodMode = true;
            this.currentPage = 1;
            this.cursorIndex = 0;
            this.showTip(this.foodList);
        }
    }
    
    /**
     * weaponBagIndices records each equipment's index in the whole inventory, parallel to
     * weaponCandidates, so a choice can be traced back to its inventory slot. Only equipment of
     * category 0 is a candidate.
     */
    void startSoulUpgrade() {
        this.stoneCandidates = new Vector(10);
        this.weaponCandidates = new Vector(10);
        this.weaponBagIndices = new Vector(10);
        for (int i = 0; i < this.player.bag.items.size(); ++i) {
            if (this.player.bag.items.elementAt(i) instanceof ColorText) {
                final ColorText soul = (ColorText)this.player.bag.items.elementAt(i);
                this.stoneCandidates.addElement(soul);
            }
            if (this.player.bag.items.elementAt(i) instanceof Equipment) {
                final Equipment weapon = (Equipment)this.player.bag.items.elementAt(i);
                if (weapon.def.slot == 0) {
                    this.weaponCandidates.addElement(weapon);
                    this.weaponBagIndices.addElement(new Integer(i));
                }
            }
        }
        // Souls are checked before weapons, so with neither present only the soul message appears.
        // enhancing is not reset in the weapon-missing case.
        if (this.stoneCandidates.size() <= 0) {
            this.enhancing = false;
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u9b42\u7cbe\u77f3\uff01", 0, (byte)1);
        }
        else if (this.weaponCandidates.size() <= 0) {
            this.showBox("\u5305\u88f9\u4e2d\u6ca1\u6709\u5175\u5668\uff01", 0, (byte)1);
        }
        else {
            this.cursorRow = 0;
            this.enhancing = true;
            this.currentPage = 1;
            this.cursorIndex = 0;
            this.enhanceStep = 0;
            this.showBox("\u8bf7\u9009\u62e9\u9b42\u7cbe\u3002\n{fc=s4,bc=0}\u6ce8\u610f\uff1a\u53ea\u80fd\u5f3a\u5316\u65e0\u9644\u52a0\u7279\u6b8a\u5c5e\u6027\uff08\u7279\u6b8a\u5c5e\u6027\u5305\u62ec\u66b4\u51fb\u3001\u5438\u8840\u3001\u51b0\u51bb\u3001\u707c\u70e7\u548c\u6bd2\u6027\u653b\u51fb\uff09\u6216\u4e0e\u9b42\u7cbe\u5177\u6709\u76f8\u540c\u5c5e\u6027\u7684\u6b66\u5668\u3002", 0, (byte)1);
            this.showTip(this.stoneCandidates);
        }
    }
    
    /**
     * Runs the chosen command on vector[cursorIndex]. commandIndex means different commands for each
     * element kind, following the label order built in buildCommands.
     */
    private void executeCommand(final Vector vector) {
        final Object element = vector.elementAt(this.cursorIndex);
        this.commandMenuOpen = false;
        this.commandLabels = null;
        if (element instanceof Equipment) {
            final Equipment equipment = (Equipment)element;
            if (this.commandIndex == 0) {
                this.player.equip(equipment.def.slot, equipment);
                this.currentPage = 0;
                // After equipping, the view switches to the slot page and selects the slot just
                // filled, whose index equals its category.
                this.cursorIndex = equipment.def.slot;
                this.buildEquipTip();
            }
            else if (this.commandIndex == 1) {
                this.player.bag.removeEntry(equipment);
                // After removal, the selection is pulled back by one but never below 0, so it
                // stays inside the shrunken list.
                if (this.cursorIndex >= this.player.bag.items.size()) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                }
                this.showTip(vector);
            }
        }
        else if (element instanceof TextItem) {
            final TextItem textItem = (TextItem)element;
            if (this.commandIndex == 0) {
                if (this.foodMode) {
                    this.foodMode = false;
                    // Cooldown slots 4 and 5 of quickSlots hold item ids that pair with
                    // player.itemCharge 0 and 1. If either pair matches this item with a timer
                    // under 10, the use is refused. In food mode the refusal also leaves the menu
                    // and returns to state 30.
                    for (int i = 0; i < 2; ++i) {
                        if (GameCanvas.quickSlots[i + 4] == textItem.owner.type && this.player.itemCharge[i] < 10) {
                            this.addMessage("\u7269\u54c1\u5c1a\u672a\u51b7\u5374\uff01\u8bf7\u7a0d\u540e\u4f7f\u7528\u3002");
                            this.equipMode = false;
                            this.releaseHudImages();
                            this.state = 30;
                            return;
                        }
                    }
                    // In food mode the item is applied to ally. The second command applies it to
                    // player.
                    this.applyItemEffect(textItem, this.ally);
                    this.player.bag.reduceStack(textItem, 1);
                    this.adjustSlotCount(textItem.owner, 1, false);
                }
                else if (textItem.owner.category == 2) {
                    this.player.bag.removeStack(textItem);
                    if (this.cursorIndex >= this.player.bag.items.size()) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                    }
                    this.showTip(vector);
                }
                else {
                    // Any other category is not used here: the quick-slot picker (bindingSlot) opens
                    // to bind the item, with item slot 4 preselected.
                    this.bindingSlot = true;
                    this.slotCursor = 4;
                }
            }
            else if (this.commandIndex == 1) {
                if (textItem.owner.category != 2 && !this.foodMode) {
                    for (int i = 0; i < 2; ++i) {
                        if (GameCanvas.quickSlots[i + 4] == textItem.owner.type && this.player.itemCharge[i] < 10) {
                            this.addMessage("\u7269\u54c1\u5c1a\u672a\u51b7\u5374\uff01\u8bf7\u7a0d\u540e\u4f7f\u7528\u3002");
                            return;
                        }
                    }
                    this.applyItemEffect(textItem, this.player);
                    this.player.bag.reduceStack(textItem, 1);
                    this.adjustSlotCount(textItem.owner, 1, false);
                    if (this.cursorIndex >= this.player.bag.items.size()) {
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = 0;
                        }
                    }
                }
                this.showTip(vector);
            }
            else if (this.commandIndex == 2) {
                this.player.bag.removeStack(textItem);
                // Dropping passes the whole stack count to adjustSlotCount.
                this.adjustSlotCount(textItem.owner, textItem.count, false);
                if (this.cursorIndex >= vector.size()) {
                    --this.cursorIndex;
                    if (this.cursorIndex < 0) {
                        this.cursorIndex = 0;
                    }
                }
                this.showTip(vector);
            }
        }
        else if (this.commandIndex == 0) {
            this.player.bag.removeAt(this.cursorIndex);
            if (this.cursorIndex >= vector.size()) {
                --this.cursorIndex;
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                }
            }
            this.showTip(vector);
        }
    }
    
    void handleConfirm() {
        // Left and right toggle the yes/no choice (drawn side by side). Input still goes to the
        // popup afterwards.
        if (Keys.isLeft() || Keys.isRight()) {
            this.acceptChosen = !this.acceptChosen;
        }
        else if (Keys.isFirePressed(true)) {
            if (this.acceptChosen) {
                this.recordStore.add(this.pendingTask);
                if (this.focusActor != null) {
                    // On yes with a focus actor, the task markers of the focus NPC, then of every
                    // stage-1 NPC, are refreshed from their task grids (updateTaskMarker).
                    this.updateTaskMarker((Enemy)this.focusActor, ((Enemy)this.focusActor).def.taskGrid);
                    for (int i = 0; i < this.actors2.size(); ++i) {
                        final Actor actor = (Actor)this.actors2.elementAt(i);
                        if (actor.stage == 1) {
                            this.updateTaskMarker((Enemy)actor, ((Enemy)actor).def.taskGrid);
                        }
                    }
                }
            }
            this.taskOfferBox = null;
            this.pendingTask = null;
            this.state = 30;
            if (this.mode == 2) {
                this.scriptRunner.resume();
            }
        }
        if (this.taskOfferBox != null) {
            this.taskOfferBox.handleInput();
        }
    }
    
    void updateDialog() {
        if (this.speechPager != null) {
            this.speechPager.handleInput();
            if (this.speechPager.scrollDone) {
                this.speechPager = null;
                this.portraitImage = null;
                Keys.clearKeys();
                if (this.focusActor != null) {
                    this.focusActor = null;
                }
                this.state = 30;
                if (this.scriptRunner != null) {
                    this.scriptRunner.resume();
                }
            }
        }
    }
    
    void updatePopup() {
        if (this.messageBox != null) {
            // The caption cannot be dismissed while waitTime is still positive.
            if (this.waitTime > 0L) {
                return;
            }
            if (Keys.anyReleased()) {
                Keys.clearKeys();
                this.messageBox = null;
                // Queued boxes show one after another, and their kinds are dequeued in step. The
                // state moves to nextState only once the queue is empty.
                if (this.messageBoxes.isEmpty()) {
                    this.state = this.nextState;
                    if (this.mode == 2) {
                        this.scriptRunner.resume();
                    }
                }
                else {
                    this.messageBox = (TextPager)this.messageBoxes.firstElement();
                    this.messageBoxes.removeElementAt(0);
                    this.messageBoxKind = (Byte)this.messageKinds.firstElement();
                    this.messageKinds.removeElementAt(0);
                }
            }
        }
    }
    
    public void updateChoice() {
        if (this.choiceList != null) {
            this.choiceList.update();
        }
        // Confirm takes the highlighted choice. Cancel gives -1, and only when the choice is
        // cancelable. choiceList is read without a null check, so it must be set while this state
        // runs.
        boolean closed = false;
        if (Keys.isFirePressed(true) || Keys.isPressed(9, true)) {
            this.choiceIndex = this.choiceList.getSelectedIndex();
            closed = true;
        }
        else if (this.choiceCancelable && Keys.isPressed(10, true)) {
            this.choiceIndex = -1;
            closed = true;
        }
        if (closed) {
            this.choicePrompt = null;
            this.choiceList = null;
            this.state = 30;
            if (this.mode == 2) {
                this.scriptRunner.resume();
            }
        }
    }
    
    private void updateMinimap() {
        if (Keys.anyReleased()) {
            this.minimapShown = false;
            this.state = 30;
        }
    }
    
    private void updateGameOver() {
        if (Keys.isPressed(10, true)) {
            this.unloadBattleUiAssets();
            this.loadMainMenuAssets();
        }
    }
    
    protected void paint(final Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        this.paintScreen(graphics);
        drawMemoryInfo(graphics);
        Keys.drawKeys(graphics);
    }
    
    // Draws the free heap size above the visible area.
    public static void drawMemoryInfo(final Graphics graphics) {
        // y = -50 puts the text outside the canvas unless the graphics are translated.
        graphics.drawString("\u53ef\u7528\u5185\u5b58\uff1a" + Runtime.getRuntime().freeMemory(), 0, -50, 0);
    }


    /**
     * Every state has to paint the whole 240x320 screen itself. Unknown states paint nothing and
     * leave the previous frame visible.
     */
    public void paintScreen(Graphics graphics) {
    	Keys.resetGraphics(graphics);
        switch(this.state) {
        case 0: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           // This centres the logo vertically, then lifts it 30 pixels. (320 - h) >> 1 shifts the
           // whole difference, because minus binds tighter than shift.
           graphics.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight() >> 1) - 30, 17);
           break;
        }
        case 6: {
           this.paintTitle(graphics);
           break;
        }
        case 1: case 2: {
           if (this.nextState == 10) {
              graphics.drawImage(this.backgrounds[0], 0, 0, 20);
           }

           this.drawFrame(graphics, 0, 0, 240, 320, true);
           if(Keys.isTouch()) {
              // The back arrow sits bottom-right on touch devices and mirrored bottom-left
              // otherwise. It shakes by tickCount / 4 % 3, so it moves 0-2 pixels every four
              // ticks.
              ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - ImageUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
            }else {
           ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + ImageUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
            }
           this.activeWidget.draw(graphics, 20, 20);
           break;
        }
        case 3: {
           if (this.nextState == 10) {
              graphics.drawImage(this.backgrounds[0], 0, 0, 20);
           }

           this.paintOptions(graphics);
           break;
        }
        case 7: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           graphics.setClip(0, 0, 240, 320);
           this.drawLogoAnimation(graphics, 240, 320);
           break;
        }
        case 8: { //Exit
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           graphics.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 0);
           ImageUtil.drawWrappedText("你确定要访问游戏频道^并退出游戏吗？", 120, 160 - font.getHeight(), 17, graphics, 16777215, 120, '^');
           graphics.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(Keys.isTouch()) {
              // Touch and key layouts swap the two labels, so confirm is on the left for touch and
              // on the right for keys. The right label is right-aligned by subtracting its own
              // width.
              graphics.drawString("确认", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
              graphics.drawString("返回", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("返回"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }else {
           graphics.drawString("返回", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
           graphics.drawString("确认", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }
           break;
        }
        case 9: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           ImageUtil.drawWrappedText("是否退出", 120, 160 - font.getHeight() * 2, 17, graphics, 16777215, 120, '^');
           graphics.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(Keys.isTouch()) {
              graphics.drawString("否", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
              // The right-hand label is offset by the width of the other word. The two words have
              // the same width in this font, so the alignment still holds.
              graphics.drawString("是", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }else {
           graphics.drawString("是", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
           graphics.drawString("否", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }
           break;
        }
        case 10: {
           this.paintCarousel(graphics);
           break;
        }
        case 11: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           graphics.drawImage(this.splashImage, 240 - this.splashImage.getWidth() >> 1, 320 - this.splashImage.getHeight() >> 1, 0);
           ImageUtil.drawWrappedText("更多精彩游戏^尽在游戏频道^games.example", 120, 160 - font.getHeight() * 2, 17, graphics, 16777215, 120, '^');
           graphics.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(Keys.isTouch()) {
              graphics.drawString("确认", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
              graphics.drawString("退出", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("退出"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }else {
           graphics.drawString("退出", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
           graphics.drawString("确认", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }
           break;
        }
        case 12: {
           // The banner top is (320 - h) >> 2 minus 10. The animations below are anchored at 160
           // minus that same value, so they move together with the banner.
           graphics.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight() >> 2) - 10, 0);
           this.introAnims[0].draw(graphics, 0, ImageUtil.tickIndex, 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           if (this.introPhase < 3) {
              this.introAnims[0].draw(graphics, this.introPhase, this.introFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           } else if (this.introPhase == 3) {
              this.introAnims[2].draw(graphics, 0, this.introFrames[0], 120, 160 + 30);
              this.introAnims[0].draw(graphics, 33, 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           } else if (this.introPhase == 4) {
              this.introAnims[0].draw(graphics, 3, this.introFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              this.introAnims[1].draw(graphics, 0, this.introFrames[1], 120, 160 + 70);
           } else {
              if (this.introPhase == 5) {
                 this.introAnims[3].draw(graphics, 0, this.introFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              if (this.introPhase == 6) {
                 this.introAnims[4].draw(graphics, 0, this.introFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              if (this.introPhase == 7) {
                 this.introAnims[4].draw(graphics, 1, this.introFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              this.introAnims[1].draw(graphics, 1, ImageUtil.tickCount, 120, 160 + 70);
           }

           graphics.setColor(0);
           // Two black bands cover everything above and below an opening centred on the banner.
           // introCurtain narrows each band, so a growing value opens the view outward.
           graphics.setClip(0, 0, 240, (320 + this.backgroundImage.getHeight() >> 2) - this.introCurtain - 10);
           graphics.fillRect(0, 0, 240, (320 + this.backgroundImage.getHeight() >> 2) - this.introCurtain - 10);
           // The lower band starts where the opening ends, and its height (960 - h) >> 2 -
           // introCurtain reaches past the bottom of the screen.
           graphics.setClip(0, this.introCurtain + (320 + this.backgroundImage.getHeight() >> 2) - 10, 240, (960 - this.backgroundImage.getHeight() >> 2) - this.introCurtain);
           graphics.fillRect(0, this.introCurtain + (320 + this.backgroundImage.getHeight() >> 2) - 10, 240, (960 - this.backgroundImage.getHeight() >> 2) - this.introCurtain);
           if (this.introPhase > 3) {
              this.storyPager.draw(graphics, 10, (320 - this.backgroundImage.getHeight() >> 2) + this.backgroundImage.getHeight() - 5);
           }

           // The clip is reset before the bottom bar, because the band drawing above left it
           // narrowed.
           graphics.setClip(0, 0, 240, 320);
           graphics.setColor(0);
           graphics.fillRect(0, 320 - this.bottomBarImage.getHeight() - 3, 240, this.bottomBarImage.getHeight() + 3);
           this.drawImageClip(graphics, this.bottomBarImage, 240 - this.bottomBarImage.getWidth() - 3, 320 - this.bottomBarImage.getHeight() - 3, 0, 0, this.bottomBarImage.getWidth(), this.bottomBarImage.getHeight());
           break;
        }
        case 13: {
           if (this.nextState == 10) {
              // This state can be entered before backgrounds is loaded, so the background is drawn
              // only when it exists. Returning to the game redraws the map scene instead.
              if (this.backgrounds != null && this.backgrounds[0] != null) {
                 graphics.drawImage(this.backgrounds[0], 0, 0, 20);
              }
           } else if (this.nextState == 81 && this.map != null) {
              this.drawScene(graphics);
           }

           this.paintArchiveSlots(graphics);//存档界面
           break;
        }case 18: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           ImageUtil.drawWrappedText("是否返回主菜单？", 120, 160 - font.getHeight() * 2, 17, graphics, 16777215, 120, '^');
           graphics.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(Keys.isTouch()) {
              graphics.drawString("是", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
              graphics.drawString("否", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }else {
           graphics.drawString("否", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, ImageUtil.anchor);
           graphics.drawString("是", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }
           break;
        }
        case 19: {
           graphics.setColor(0);
           graphics.fillRect(0, 0, 240, 320);
           ImageUtil.drawWrappedText("[游戏暂停]", 120, 160 - font.getHeight(), 17, graphics, 16777215, 120, '^');
           if(Keys.isTouch()) {
              graphics.drawString("返回", 235 - font.stringWidth("返回"), 320 - font.getHeight() - 5, ImageUtil.anchor);
           }else {
           graphics.drawString("返回", 5, 320 - font.getHeight() - 5, ImageUtil.anchor);
           }
           break;
        }
        case 20: {
           drawLoading(graphics);
           break;
        }
        case 21: {
           this.drawScene(graphics);
           this.drawStripes(graphics);
           break;
        } case 22: case 30: case 40: case 90: case 100: case 50: case 51: case 60: case 70: case 80: case 81: case 126: {
           this.drawScene(graphics);
           if (this.state == 80) {
              this.paintCurrentPage(graphics);
           } else if (this.state == 81) {
              this.paintSlotStrip(graphics);
           } else if (this.state == 51) {
              this.drawInventory(graphics);
           } else if (this.state == 50) {
              this.drawDialog(graphics);
           } else if (this.state == 70) {
              if (this.nextState == 80) {
                 this.paintCurrentPage(graphics);
              }

              this.drawPopup(graphics);
           } else if (this.state == 22) {
              this.drawConfirm(graphics);
           } else if (this.state == 126) {
              this.drawGameOver(graphics);
           } else if (this.state == 60) {
              if (this.nextState == 80) {
                 this.paintCurrentPage(graphics);
              } else if (this.nextState == 81) {
                 this.paintSlotStrip(graphics);
              }
           }
           break;
        }
        case 25: {
           this.drawChoice(graphics);
           break;
        }
        case 125: {
           this.drawMinimap(graphics);
           break;
        } case 127: {
           this.paintDialogFade(graphics);
           break;
        }
        default: {
        }
     }
  }
    private void paintTitle(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight() >> 1) - 30, 17);
        graphics.drawImage(buttonBarImage, 120, 320 - buttonBarImage.getHeight() - 10, 17);
     }
    /**
     * The 16 petal textures are loaded from dataPath. dataPath must be set before this runs. The
     * 20-entry arrays are parallel and indexed by petal slot.
     */
    private void initFlowers() {
        petalImages = new Image[16];
        petalKinds = new byte[20];
        petalX = new int[20];
        petalY = new int[20];
        petalSpeedX = new byte[20];
        petalSpeedY = new byte[20];
        petalTicks = new int[20];
        petalFrameDelay = new byte[20];
        for (int i = 0; i < petalImages.length; i++) {
            this.petalImages[i] = ImageUtil.loadImage(dataPath+"hua" + i + ".p");
        }
    }

    // 随机从顶部或左侧放出一片花瓣，占用第一个空位
    private void spawnFlower() {
        // The top and left spawns use two separate random draws, so a tick may spawn nothing. At
        // most one petal is placed per call, in the first free slot. When all 20 slots are busy,
        // nothing spawns.
        if (ImageUtil.randomInt(0, 10) > 8) {
            for (int i = 0; i < petalKinds.length; i++) {
                if (petalKinds[i] == 0) {
                    // Petals from the top start at y = 0, which is left over from the reset in
                    // paintFlowers. Petals from the left start at x = 0 the same way.
                    petalX[i] = ImageUtil.randomInt(0, 240);
                    petalSpeedX[i] = (byte) (ImageUtil.randomInt(2, 4));
                    petalSpeedY[i] = (byte) (ImageUtil.randomInt(1, 4));
                    petalKinds[i] = (byte) ImageUtil.randomInt(1, 3);
                    petalFrameDelay[i] = (byte) ImageUtil.randomInt(2, 3);
                    break;
                }
            }
        } else if (ImageUtil.randomInt(0, 10) < 1) {
            for (int i = 0; i < petalKinds.length; i++) {
                if (petalKinds[i] == 0) {
                    petalY[i] = ImageUtil.randomInt(0, 320);
                    petalSpeedX[i] = (byte) ImageUtil.randomInt(1, 4);
                    petalSpeedY[i] = (byte) ImageUtil.randomInt(2, 4);
                    petalKinds[i] = (byte) ImageUtil.randomInt(1, 3);
                    petalFrameDelay[i] = (byte) ImageUtil.randomInt(2, 3);
                    break;
                }
            }
        }
    }

    private void paintFlowers(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < petalKinds.length; i++) {
            if (petalKinds[i] != 0) {
                petalTicks[i]++;
                // Kinds 1-4 pick texture bases 0, 4, 8 and 12. spawnFlower only produces kinds 1
                // and 2, because randomInt(1, 3) is stored here.
                switch (petalKinds[i]) {
                case 1:
                    // The frame is petalTicks / petalFrameDelay % 3, so each kind uses three frames
                    // from its own group of four textures. The position is advanced inside the
                    // call, so drawing also moves the petal one step.
                    g.drawImage(petalImages[petalTicks[i] / petalFrameDelay[i] % 3], petalX[i] += petalSpeedX[i],
                            petalY[i] += petalSpeedY[i],
                            0);
                    break;
                case 2:
                    g.drawImage(petalImages[4 + petalTicks[i] / petalFrameDelay[i] % 3], petalX[i] += petalSpeedX[i],
                            petalY[i] += petalSpeedY[i], 0);
                    break;
                case 3:
                    g.drawImage(petalImages[8 + petalTicks[i] / petalFrameDelay[i] % 3], petalX[i] += petalSpeedX[i],
                            petalY[i] += petalSpeedY[i], 0);
                    break;
                case 4:
                    g.drawImage(petalImages[12 + petalTicks[i] / petalFrameDelay[i] % 3], petalX[i] += petalSpeedX[i],
                            petalY[i] += petalSpeedY[i], 0);
                    break;
                }
            }
            // A petal is freed once it passes the right or bottom edge. Velocities are always
            // positive, so petals never leave by the top or left. The check also runs on free
            // slots, where x and y are reset to 0.
            if (petalX[i] >= 240 || petalY[i] >= 320) {
                petalKinds[i] = 0;
                petalX[i] = 0;
                petalY[i] = 0;
                petalTicks[i] = 0;
            }
        }
    }
   private void paintCarousel(Graphics graphics) {
          graphics.drawImage(this.backgrounds[0], 0, 0, 20);
          int itemWidth = this.menuSpriteSheet.getWidth();
          // The sprite sheet stacks 7 menu items vertically, and menuCursor picks the row.
          // menuCursor must stay in 0-6.
          int itemHeight = this.menuSpriteSheet.getHeight() / 7;
          int itemY = 320 - itemHeight - 10;
          cursorAnimation.draw(graphics, 0, ImageUtil.tickIndex, 60, itemY+9);
          cursorAnimation.draw(graphics, 1, ImageUtil.tickIndex, 60+111, itemY+9);
          ImageUtil.drawTransformedRegion(graphics,this.menuSpriteSheet, 0, this.menuCursor * itemHeight, itemWidth, itemHeight, 0, 240 - itemWidth >> 1, itemY);
            paintFlowers(graphics);
     }
     void paintArchiveSlots(Graphics graphics) {
          int top = 2;
          int gap = 2;
          // Each slot is (320 - 2*2 - 2) >> 1 = 157 pixels tall. Shift binds looser than minus, so
          // the whole difference is halved.
          int slotHeight = 320 - (top << 1) - gap >> 1; // 高度：320 - 上下边距 - 间隔，两栏平分
          int margin = 2;
          for (int slot = 0; slot < 2; slot++) {
             // Slot 0 starts at y=2 and slot 1 at 2 + 159 = 161, so the two frames leave a 2-pixel
             // gap and end at 318.
             int slotY = top + slot * (slotHeight + gap);
             this.drawFrame(graphics, margin, slotY, 240 - (margin << 1), slotHeight, true);
             // A flag of -1 marks an empty slot, and both slots start that way. Only filled slots
             // draw the icon and the save-point text.
             if (this.saveFlags[slot] != -1) {
                this.drawImageClip(graphics, this.archiveIcon, margin + 5, slotY + (slotHeight - this.archiveIcon.getHeight() >> 1), 0, 0, this.archiveIcon.getWidth(), this.archiveIcon.getHeight());
                graphics.setClip(margin, slotY, 240 - (margin << 1), slotHeight);
                ImageUtil.drawDefaultOutlinedString(graphics, this.archiveTitles[slot], 240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, -1, 0);
                ImageUtil.drawDefaultOutlinedString(graphics, "存档点：", margin + 5 + this.archiveIcon.getWidth() + (240 - (margin << 1) - 10 - this.archiveIcon.getWidth() - font.stringWidth(this.archiveInfos[slot]) >> 1), slotY + 4 + fontHeight + (slotHeight - 8 - fontHeight - (fontHeight << 1) >> 1), '\uff00', -1);
                // The selected slot blinks by switching between two colours every half of a
                // 10-tick cycle. Unselected slots use -1 for the first colour argument.
                ImageUtil.drawDefaultOutlinedString(graphics, this.archiveInfos[slot], margin + 5 + this.archiveIcon.getWidth() + (240 - (margin << 1) - 10 - this.archiveIcon.getWidth() - font.stringWidth(this.archiveInfos[slot]) >> 1), slotY + 8 + (fontHeight << 1) + (slotHeight - 8 - fontHeight - (fontHeight << 1) >> 1), this.selIndex == slot ? (ImageUtil.tickCount % 10 > 5 ? '\uff00' : '\uffff') : -1, this.selIndex == slot ? 16777215 : 0);
             } else {
                // The clip is narrowed to the title's own box before drawing it, then widened to
                // the whole slot for the placeholder text.
                graphics.setClip(240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, font.stringWidth(this.archiveTitles[slot]), fontHeight);
                ImageUtil.drawDefaultOutlinedString(graphics, this.archiveTitles[slot], 240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, -1, 0);
                graphics.setClip(margin, slotY, 240 - (margin << 1), slotHeight);
                ImageUtil.drawDefaultOutlinedString(graphics, "暂无存档", 240 - font.stringWidth("暂无存档") >> 1, slotY + 8 + font.getHeight() + (slotHeight - 8 - (font.getHeight() << 1) >> 1), this.selIndex == slot ? (ImageUtil.tickCount % 10 > 5 ? 16711680 : '\uffff') : 16711680, this.selIndex == slot ? 16777215 : 0);
             }
          }
   }
    private void paintDialogFade(Graphics graphics) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 320);
          // The dialog is drawn at 320 + storyScroll, so it stays off-screen unless storyScroll is
          // negative. The banner is then drawn over it after the clip is reset.
          this.storyPager.draw(graphics, 10, 320 + this.storyScroll);
          graphics.setClip(0, 0, 240, 320);
          graphics.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight() >> 2) - 10, 0);
       }
		 private void paintOptions(Graphics graphics) {
    	    int textOffset = 30;
    	    int rowTop = 10;
    	    int overlayX = 20;
    	    this.drawFrame(graphics, 0, 0, 240, 320, true);
    	    graphics.setClip(0, 0, 240, 320);
    	    graphics.setColor(8929314);
    	    // Each page occupies a third of the screen, so the highlight sits at optionPage * 320 /
    	    // 3: 3, 109 and 216 for pages 0-2. The panel rows below step by 106.
    	    graphics.fillRect(3, this.optionPage * 320 / 3 + 3, 234, 100);
    	    for(int row = 0; row < 3; ++row) {
    	       optionPagers[row].draw(graphics, overlayX, 106 * row + rowTop);
    	    }
    	   // The graphics context is prepared again because the panel draws may have changed the
    	   // clip or colour.
    	   Keys.resetGraphics(graphics);
    	    ImageUtil.drawDefaultOutlinedString(graphics, this.autoRestoreHp ? "是" : "否", 240 - font.stringWidth("是") >> 1, 213 - textOffset, 0, -1);
    	    ImageUtil.drawDefaultOutlinedString(graphics, this.autoRestoreMp  ? "是" : "否", 240 - font.stringWidth("是") >> 1, 320 - textOffset, 0, -1);
    	    
    	    int step = 20;
    	    // The bar has four 9-pixel cells spaced 20 pixels apart, spanning 3*20 + 9 = 69
    	    // pixels, so it starts at (240 - 69) >> 1 = 85.
    	    int barX = 240 - 3 * step - 9 >> 1;
    	    int barY = 106 - textOffset-10;
    	
    	    for(int level = 0; level < 4; ++level) {
    	       // The background cell is always drawn. A cell is filled in when its index is below
    	       // volumeLevel, so volumeLevel 0-4 lights 0-4 cells.
    	       this.drawImageClip(graphics, this.musicBgImage, barX + level * step, barY, level * 9, 0, 9, 14);
    	       if (level < volumeLevel) {
    	          this.drawImageClip(graphics, this.musicIcon, barX + level * step, barY, level * 9, 0, 9, 14);
    	       }
    	    }
    	 
    	    int leftArrowX = (240 - font.stringWidth("是") >> 1) - 10 - this.arrowImages[1].getWidth() - ImageUtil.tickIndex % 3;
    	    int rightArrowX = (240 + font.stringWidth("是") >> 1) + 10 + ImageUtil.tickIndex % 3;
    	    switch(this.optionPage) {
    	    case 0:
    	       // The left arrow shows only above the minimum and the right arrow only below the
    	       // maximum, so each arrow marks a direction that is still allowed.
    	       if (volumeLevel > 0) {
    	          ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, barX - 15 - this.arrowImages[1].getWidth() - ImageUtil.tickIndex % 3, barY + (14 - this.arrowImages[1].getHeight() >> 1));
    	       }
    	    
    	       if (volumeLevel < volumeSteps.length - 1) {
    	          ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, barX + 24 + step * 3 + ImageUtil.tickIndex % 3, barY + (14 - this.arrowImages[1].getHeight() >> 1));
    	       }
    	       break;
    	    case 1:
    	       int arrowY = 213 - textOffset + (font.getHeight() - this.arrowImages[1].getHeight() >> 1);
    	       ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, leftArrowX, arrowY);
    	       ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, rightArrowX, arrowY);
    	        break;
    	    case 2:
    	       // barY is reused here as the arrow row for the third page. The volume bar has
    	       // already been drawn, so changing it does not move the bar.
    	       barY = 320 - textOffset + (font.getHeight() - this.arrowImages[1].getHeight() >> 1);
    	       ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, leftArrowX, barY);
    	       ImageUtil.drawTransformedRegion(graphics, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, rightArrowX, barY);
    	       break;
    	    default:
    	    	break;
    	    }
    	  
    	    if(Keys.isTouch()) {
    	    ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - ImageUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
    	    }else {
    	    	 ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + ImageUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);  
    	    	
    	    }
    	 }




    void drawLoading(final Graphics graphics) {
        Keys.clearScreen(graphics, 0);
        // The tip (setCaption) above the text and the bar; the pager clips, so the clip is reset.
        if (this.messageBox != null) {
            this.messageBox.draw(graphics, 15, 100);
            graphics.setClip(0, 0, 240, 320);
        }
        graphics.setColor(-1);
        String s = "\u8f7d\u5165\u4e2d";
        // The trailing dots grow through a cycle of ten counter values. With loadingTicks % 10 at
        // 0–2, 3–5, 6–8 and 9 there are 0, 1, 2 and 3 dots.
        if (this.loadingTicks % 10 > 2) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (this.loadingTicks % 10 > 5) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (this.loadingTicks % 10 > 8) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        // The centring uses the text width without dots, less 10, so the string does not shift as
        // the dots appear.
        graphics.drawString(s, 240 - font.stringWidth("\u8f7d\u5165\u4e2d") - 10 >> 1, 210, 0);
        graphics.setColor(3359317);
        graphics.fillRect(1, 237, 238, 5);
        graphics.setColor(7176089);
        // The progress fill reaches the full 238 pixels at loadingTicks = 20. Larger values
        // overdraw past the track.
        graphics.fillRect(1, 237, 238 * this.loadingTicks / 20, 5);
    }

    void drawSkillEffects(final Graphics graphics) {
        if (this.player.summonActive) {
            for (int i = 0; i < 5; ++i) {
                final Animation animation = this.player.bossAnim;
                final int frame = this.player.summonTick;
                final int baseX = Companion.defaultPos[i][0] - (this.player.bossAnim.width >> 1);
                final int jitterX = ImageUtil.randomInt(-20, 20);
                animation.draw(graphics, 1, frame, baseX + jitterX, Companion.defaultPos[i][1] - (this.player.bossAnim.height >> 1) + ImageUtil.randomInt(-30, 30));
            }
            drawCorners(graphics, 0, 0, 240, 320, 1);
        } else if (this.player.spinActive) {
            // Burst sub-effects 1–4 play one after another, and only once sub-effect 0 has
            // finished. Sub-effect 0 itself is drawn in drawScene beneath the sprites.
            if (this.player.spinProgress[0] >= this.player.spinLimits[0]) {
                if (this.player.spinProgress[1] < this.player.spinLimits[1]) {
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[1], 64, 140);
                }
                else if (this.player.spinProgress[2] < this.player.spinLimits[2]) {
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[2], 164, 140);
                }
                else if (this.player.spinProgress[3] < this.player.spinLimits[3]) {
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[3], 114, 190);
                }
                else if (this.player.spinProgress[4] < this.player.spinLimits[4]) {
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[4], 114, 160);
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[4], 64, 140);
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[4], 164, 140);
                    this.player.actionSprites[3].draw(graphics, 2, this.player.spinProgress[4], 114, 190);
                }
            }
            drawCorners(graphics, 0, 0, 240, 320, 0);
        } else if (this.player.action == 10 || (this.player.action >= 4 && this.player.action <= 7 && this.player.critTriggered)) {
            drawCorners(graphics, 0, 0, 240, 320, 2);
        }
        if (this.player.pauseActive) {
            this.player.actionSprites[2].draw(graphics, 0, this.player.pauseTick, 120, 160);
        }
        if (this.player.bossAttacker != null && !this.player.bossAttacker.isDead()) {
            // dropMode 0 draws the trail with the first animation and frame set 1. Any other mode
            // uses secondAnimation with frame set 25.
            if (this.player.bossAttacker.dropMode == 0) {
                if (this.player.bossAttacker.dropFrames > 0 && this.player.bossAttacker.dropElapsed < this.player.bossAttacker.dropFrames) {
                    this.player.bossAttacker.animation.draw(graphics, 1, this.player.bossAttacker.dropElapsed, this.player.bossAttacker.aimX - this.cameraX, this.player.bossAttacker.aimY - this.cameraY);
                    this.player.bossAttacker.animation.draw(graphics, 1, this.player.bossAttacker.dropElapsed, this.player.bossAttacker.aimX2 - this.cameraX, this.player.bossAttacker.aimY2 - this.cameraY);
                }
            }
            else if (this.player.bossAttacker.dropFrames > 0 && this.player.bossAttacker.dropElapsed < this.player.bossAttacker.dropFrames) {
                this.player.bossAttacker.secondAnimation.draw(graphics, 25, this.player.bossAttacker.dropElapsed, this.player.bossAttacker.aimX - this.cameraX, this.player.bossAttacker.aimY - this.cameraY);
                this.player.bossAttacker.secondAnimation.draw(graphics, 25, this.player.bossAttacker.dropElapsed, this.player.bossAttacker.aimX2 - this.cameraX, this.player.bossAttacker.aimY2 - this.cameraY);
            }
            if (this.player.bossAttacker.pierceLimit > 0 && this.player.bossAttacker.pierceIndex < this.player.bossAttacker.pierceLimit) {
                this.player.bossAttacker.animation.draw(graphics, 0, this.player.bossAttacker.pierceIndex, this.player.bossAttacker.x - this.cameraX, this.player.bossAttacker.y - this.cameraY);
            }
            if (this.player.bossAttacker.sweepLimit > 0 && this.player.bossAttacker.sweepIndex < this.player.bossAttacker.sweepLimit) {
                this.player.bossAttacker.animation.draw(graphics, 0, this.player.bossAttacker.sweepIndex, this.player.bossAttacker.x - this.cameraX, this.player.bossAttacker.y - this.cameraY);
            }
            if (this.player.bossAttacker.volleyLimit > 0) {
                for (int j = 0; j < 9; ++j) {
                    // The volley has nine shots in three groups of three. The first shot of each
                    // group is never drawn here. A later shot appears only once the shot before it
                    // has passed a third of volleyLimit.
                    if (this.player.bossAttacker.volleyProgress[j] < this.player.bossAttacker.volleyLimit && j % 3 > 0 && this.player.bossAttacker.volleyProgress[j - 1] >= this.player.bossAttacker.volleyLimit / 3) {
                        this.player.bossAttacker.animation.draw(graphics, 0, this.player.bossAttacker.volleyProgress[j], this.player.bossAttacker.volleyPositions[j][0] - this.cameraX, this.player.bossAttacker.volleyPositions[j][1] - this.cameraY);
                    }
                }
            }
            if (this.player.bossAttacker.slashLimit > 0 && this.player.bossAttacker.slashIndex < this.player.bossAttacker.slashLimit) {
                this.player.bossAttacker.secondAnimation.draw(graphics, 0, this.player.bossAttacker.slashIndex, this.player.bossAttacker.x - this.cameraX, this.player.bossAttacker.y - this.cameraY);
            }
        }
    }

    void drawScene(final Graphics graphics) {
        if (this.map != null) {
            this.map.paint(graphics, 0, 0);
            if (this.player.spinActive) {
                if (this.player.spinProgress[0] < this.player.spinLimits[0]) {
                    this.player.actionSprites[3].draw(graphics, 0, this.player.spinProgress[0], 114, 160);
                }
                else {
                    this.player.actionSprites[3].draw(graphics, 0, 114, 160);
                }
            }
            this.drawSprites(graphics);
            this.map.paintForeground(graphics, 0, 0);
            for (int i = 0; i < this.areaEffects.size(); ++i) {
                ((Enemy2)this.areaEffects.elementAt(i)).paint(graphics, this.cameraX, this.cameraY, 0, 0);
            }
            this.drawSkillEffects(graphics);
            drawMessages(graphics);
            Keys.resetGraphics(graphics);
            // The banner takes precedence over the status bar, and the status bar takes precedence
            // over the caption.
            if (this.bannerPhase > 0) {
                this.drawBanner(graphics);
            }
            else if (this.bossBarShown) {
                this.drawStatusBar(graphics);
            }
            else {
                ImageUtil.drawDefaultOutlinedString(graphics, this.caption, 240 + this.captionShift, 0, 0, 16777215);
            }
            if (this.player.comboCount > 1 && this.player.comboTicks < 40) {
                ImageUtil.drawImageTransformed(graphics, this.comboImage, 240 - this.comboImage.getWidth() - 10, 40, 0);
                this.drawNumber(graphics, this.counterImages[1], this.player.comboCount, 240 - this.comboImage.getWidth() + 15, 36, 1, 0, 3, 1);
            }
            if (this.minimapShown) {
                this.drawMinimap(graphics);
            }
            this.drawHeroHud(graphics, 5);
            // The button strip slides down by 4 pixels per frame while slotBarHidden and returns by 2,
            // clamped between 0 and 48 pixels.
            if (this.state != 70) {
                if (this.slotBarHidden) {
                    if (this.slideOffset < 48) {
                        this.slideOffset += 4;
                    }
                    else {
                        this.slideOffset = 48;
                    }
                }
                else if (this.slideOffset > 0) {
                    this.slideOffset -= 2;
                }
                else {
                    this.slideOffset = 0;
                }
                // The slot row is hidden when the SMALL setting is 1. ArgReader must hold a
                // value for this key, or getValue would fail.
                if (ArgReader.get("SMALL").getValue() != 1) {
                    this.paintSlots(graphics, 320 - this.buttonImages[0].getHeight() - 2 + this.slideOffset);
                }
            }
            // Two black bars of height letterboxHeight cover the top and bottom of the screen.
            if (this.letterboxOn) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, this.letterboxHeight);
                graphics.fillRect(0, 0, 240, this.letterboxHeight);
                graphics.setClip(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
                graphics.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
            }
        }
        this.drawPendingUrl(graphics);
    }

    void drawPendingUrl(final Graphics graphics) {
        if (GameCanvas.pendingUrl != null) {
            Keys.resetGraphics(graphics);
            graphics.setColor(16711680);
            graphics.drawString(GameCanvas.pendingUrl, 240 - GameCanvas.font.stringWidth(GameCanvas.pendingUrl) >> 1, 20, 0);
        }
    }

    private void drawMinimap(final Graphics graphics) {
        int left = 240 - this.minimapWidth >> 1;
        int top = 320 - this.minimapHeight >> 1;
        final int margin = 15;
        // scroll an oversized minimap so the player stays in view
        if (this.minimapWidth > 240 - margin) {
            // The world-to-minimap scale is minimapWidth / map.pixelWidth. Multiplying before dividing
            // keeps integer precision. For a player at x = 800 on a 1600-pixel map drawn 400 wide,
            // this gives 200.
            left -= this.player.x * this.minimapWidth / this.map.pixelWidth - (this.minimapWidth >> 1);
            if (left > margin) {
                left = margin;
            }
            else if (240 - left - this.minimapWidth > margin) {
                left = 240 - this.minimapWidth - margin;
            }
        }
        if (this.minimapHeight > 320 - margin) {
            top -= this.player.y * this.minimapHeight / this.map.pixelHeight - (this.minimapHeight >> 1);
            if (top > margin) {
                top = margin;
            }
            else if (320 - top - this.minimapHeight > margin) {
                top = 320 - this.minimapHeight - margin;
            }
        }
        Keys.resetGraphics(graphics);
        ImageUtil.drawRgbTransformed(graphics, this.minimapPixels, left, top, this.minimapWidth, this.minimapHeight, 0, true);
        graphics.setColor(16777215);
        for (int i = 0; i < this.minimapMarkers.length; ++i) {
            // The markers pulse between 4- and 6-pixel outlines every four ticks.
            if (ImageUtil.tickIndex % 8 < 4) {
                graphics.drawRoundRect(left + this.minimapMarkers[i][0] - 2, top + this.minimapMarkers[i][1] - 2, 4, 4, 2, 2);
            }
            else {
                graphics.drawRoundRect(left + this.minimapMarkers[i][0] - 3, top + this.minimapMarkers[i][1] - 3, 6, 6, 3, 3);
            }
        }
        graphics.setColor(16776960);
        final int heroX = left + this.player.x * this.minimapWidth / this.map.pixelWidth;
        final int heroY = top + this.player.y * this.minimapHeight / this.map.pixelHeight;
        // The player dot cycles through three sizes over six ticks. The final branch always
        // matches, since tickIndex % 6 is below 6 when tickIndex is non-negative.
        if (ImageUtil.tickIndex % 6 < 2) {
            graphics.drawRoundRect(heroX - 1, heroY - 1, 2, 2, 1, 1);
        }
        else if (ImageUtil.tickIndex % 6 < 4) {
            graphics.drawRoundRect(heroX - 2, heroY - 2, 4, 4, 2, 2);
        }
        else if (ImageUtil.tickIndex % 6 < 6) {
            graphics.drawRoundRect(heroX - 3, heroY - 3, 6, 6, 4, 4);
        }
        for (int j = 0; j < this.actors2.size(); ++j) {
            final Actor sprite = (Actor)this.actors2.elementAt(j);
            final int dotX = sprite.x * this.minimapWidth / this.map.pixelWidth;
            final int dotY = sprite.y * this.minimapHeight / this.map.pixelHeight;
            if (!sprite.done) {
                if (sprite.stage == 6 || sprite.stage == 5) {
                    graphics.setColor(16711680);
                    graphics.fillRect(left + dotX - 1, top + dotY - 1, 3, 3);
                }
                else if (sprite.stage == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(left + dotX - 1, top + dotY - 1, 3, 3);
                }
                else if (sprite.stage == 11) {
                    graphics.setColor(7095536);
                    graphics.fillRect(left + dotX - 2, top + dotY - 2, 4, 4);
                }
                else if (sprite.stage == 10) {
                    graphics.setColor(-1);
                    graphics.fillRect(left + dotX - 2, top + dotY - 2, 4, 4);
                }
                else if (sprite.stage == 3) {
                    graphics.setColor(-1);
                    if (ImageUtil.tickIndex % 8 < 4) {
                        graphics.drawRoundRect(left + dotX - 2, top + dotY - 2, 4, 4, 2, 2);
                    }
                    else {
                        graphics.drawRoundRect(left + dotX - 3, top + dotY - 3, 6, 6, 3, 3);
                    }
                }
            }
        }
    }

    private void drawBanner(final Graphics graphics) {
        drawFrame(graphics, 162 - this.bannerSlide, 3, this.bannerSlide << 1, this.bannerHeight, true);
        graphics.setClip(93, 3, 138, this.bannerHeight);
        // The text is clipped to the banner's box while bannerTextOffset scrolls it leftward from
        // the right edge.
        ImageUtil.drawDefaultOutlinedString(graphics, this.bannerText, 235 - this.bannerTextOffset, 3 + (this.bannerHeight - GameCanvas.font.getHeight() >> 1), -1, 0);
    }

    private void drawStatusBar(final Graphics graphics) {
        ImageUtil.drawDefaultOutlinedString(graphics, this.bossName, 240 - GameCanvas.font.stringWidth(this.bossName), 1, 0, 16777215);
        graphics.setClip(this.bossBarX, this.bossBarY, 57, 9);
        graphics.setColor(4013368);
        graphics.fillRect(this.bossBarX + 1, this.bossBarY + 1, 55, 7);
        graphics.setColor(16776960);
        // bossMaxHp must be non-zero. The fill width is bossHp * 55 / bossMaxHp, so bossHp is
        // expected to stay between 0 and bossMaxHp to fit inside the 57-pixel clip.
        graphics.fillRect(this.bossBarX + 1, this.bossBarY + 1, this.bossHp * 55 / this.bossMaxHp, 7);
        graphics.setColor(15976556);
        graphics.drawLine(this.bossBarX + 1, this.bossBarY + 1, this.bossBarX + this.bossHp * 55 / this.bossMaxHp, this.bossBarY + 1);
        graphics.drawLine(this.bossBarX + 1, this.bossBarY + 8 - 1, this.bossBarX + this.bossHp * 55 / this.bossMaxHp, this.bossBarY + 8 - 1);
        graphics.setColor(15960172);
        graphics.drawLine(this.bossBarX + 1, this.bossBarY, this.bossBarX + 56 - 1, this.bossBarY);
        graphics.drawLine(this.bossBarX + 1, this.bossBarY + 8, this.bossBarX + 56 - 1, this.bossBarY + 8);
        graphics.drawLine(this.bossBarX, this.bossBarY + 1, this.bossBarX, this.bossBarY + 8 - 1);
        graphics.drawLine(this.bossBarX + 56, this.bossBarY + 1, this.bossBarX + 56, this.bossBarY + 8 - 1);
    }

    private void drawMessages(final Graphics graphics) {
        if (this.tickerShown) {
            drawScreenBuffer(graphics, 0, 320 - this.lineHeight - this.buttonImages[4].getHeight(), 0);
            for (int i = 0; i < this.tickerMessages.size(); ++i) {
                final TextPager textPanel = (TextPager) this.tickerMessages.elementAt(i);
                textPanel.draw(graphics, textPanel.tickerX, 320 - this.lineHeight - this.buttonImages[4].getHeight() + 3);
            }
        }
    }

    private void drawSprites(Graphics graphics) {
        // The draw order is fixed in passes. First come stages 14 and 3 and stage-7 hitboxes with
        // direction 12. Next come the depth-sorted sprites, then stages 12 and 4, and last the
        // remaining stage-7 hitboxes. Sprites in later passes always cover earlier ones.
        int countToDraw = visibleActors.size();
        if (countToDraw <= 0) {
            return;
        }
        for (int i = 0; i < countToDraw; ++i) {
            Actor actor = (Actor) visibleActors.elementAt(i);
            if (actor != null && (actor.stage == 14 || actor.stage == 3 || (actor.stage == 7 && ((Enemy2) actor).direction == 12))) {
                actor.paint(graphics, cameraX, cameraY, 0, 0);
            }
        }
        // selection sort by bottom edge while drawing, so lower sprites are drawn over higher ones
        for (int i = 0; i < countToDraw; ++i) {
            Actor sprite = (Actor) visibleActors.elementAt(i);

            if (!(sprite == null || sprite.stage == 4 || sprite.stage == 12)) {
                int minY = sprite.y + sprite.height;
                int indexWithMinY = i;

                if (i < countToDraw - 1) {
                    for (int j = i + 1; j < countToDraw; ++j) {
                        Actor actorJ = (Actor) visibleActors.elementAt(j);
                        if (actorJ != null && actorJ.stage != 4 && actorJ.stage != 12) {
                            int currentY = actorJ.y + actorJ.height;
                            if (currentY < minY) {
                                minY = currentY;
                                indexWithMinY = j;
                            }
                        }
                    }

                    if (indexWithMinY != i) {
                        Object actorAtIndex = visibleActors.elementAt(indexWithMinY);
                        visibleActors.setElementAt(actorAtIndex, i);
                        visibleActors.setElementAt(sprite, indexWithMinY);
                    }
                }

                Actor currentSprite = (Actor) visibleActors.elementAt(i);
                // Stage 14 and stage 7 sprites are excluded here because the first and last passes
                // already draw them. Stage 3 is not excluded, so it is drawn twice.
                if (!(currentSprite.stage == 14 || currentSprite.stage == 7)) {
                    if (currentSprite.stage == 8) {
                        // Stage 8 is cast to Enemy without a check, so every stage-8 sprite
                        // in visibleActors must be an Enemy. In the same way, every stage-7 sprite
                        // must be an Enemy2.
                        Enemy pickup = (Enemy) currentSprite;
                        // blink during the last frames
                        if (pickup.lifeTicks < 60) {
                            // The skip hides the pickup for two ticks out of every four.
                            if (ImageUtil.tickIndex % 4 >= 2) {
                                continue;
                            }
                        }
                        currentSprite.paint(graphics, cameraX, cameraY, 0, 0);
                    } else {
                        currentSprite.paint(graphics, cameraX, cameraY, 0, 0);
                    }
                }
            }
        }

        for (int k = 0; k < countToDraw; k++) {
            Actor sprite = (Actor) visibleActors.elementAt(k);

            if (sprite != null && (sprite.stage == 12 || sprite.stage == 4)) {
                sprite.paint(graphics, cameraX, cameraY, 0, 0);
            }
        }
        for (int i3 = 0; i3 < countToDraw; ++i3) {
            final Actor e3 = (Actor)this.visibleActors.elementAt(i3);
            if (e3 != null && e3.stage == 7 && ((Enemy2)e3).direction != 12) {
                e3.paint(graphics, this.cameraX, this.cameraY, 0, 0);
            }
        }
    }

    /**
     * This draws the (srcX, srcY) region of the image, sized width by height, at (x, y) by clipping. The
     * graphics clip is left set afterwards.
     */
    public static void drawImageClip(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
    }

    int drawNumber(final Graphics graphics, final Image image, long value, final int x, final int y, final int rowCount, final int row, final int maxDigits, final int align) {
        int drawX = 0;
        // Negative values are clamped to zero and drawn as a single "0" digit.
        if (value < 0L) {
            value = 0L;
        }
        // The digit strip is assumed to hold ten equal cells, 0 through 9, left to right. The
        // image is split into rowCount equal rows, and the row argument picks one of them.
        final int digitWidth = image.getWidth() / 10;
        final int digitHeight = image.getHeight() / rowCount;
        int digitCount = 1;
        // array[0] ends as the leading digit, array[1] as its place value
        final long[] array = {value, 1L};
        // Strips one digit per pass while scaling the place value up. For value = 4071 it ends with
        // array[0] = 4, array[1] = 1000 and digitCount = 4 digits.
        while (array[0] > 9L) {
            ++digitCount;
            array[0] /= 10L;
            array[1] *= 10L;
        }
        // A value with more digits than the maxDigits slots is drawn as maxDigits overflow glyphs (cell 1 of a
        // three-cell arrowImage) instead of its digits. Every one of them is drawn at the same
        // (x, y).
        if (digitCount > maxDigits) {
            for (int i = 0; i < maxDigits; ++i) {
                this.drawGlyph(graphics, this.arrowImage, x, y, 3, 1, align);
            }
        }
        else {
            for (int j = 0; j < digitCount; ++j) {
                if (j == 0) {
                    switch (align) {
                        case 0: {
                            drawX = x;
                            break;
                        }
                        case 1: {
                            // Right alignment ends the run at x. Each digit takes digitWidth plus
                            // a 1-pixel gap, so with 8-pixel digits a 3-digit number starts at x
                            // - 27.
                            drawX = x - (digitWidth + 1) * digitCount;
                            break;
                        }
                        case 2: {
                            drawX = x - ((digitWidth + 1) * digitCount >> 1);
                            break;
                        }
                    }
                    drawImageClip(graphics, image, drawX, y, (int)(array[0] * digitWidth), row * digitHeight, digitWidth, digitHeight);
                }
                else {
                    // The place value drops by ten before each later digit. With value = 4071, j = 1
                    // reads 4071 / 100 % 10 = 0, and j = 3 reads 4071 / 1 % 10 = 1.
                    array[1] /= 10L;
                    switch (align) {
                        case 0: {
                            drawX = x + (digitWidth + 1) * j;
                            break;
                        }
                        case 1: {
                            drawX = x + (digitWidth + 1) * (j - digitCount);
                            break;
                        }
                        case 2: {
                            drawX = x - ((digitWidth + 1) * digitCount >> 1) + (digitWidth + 1) * j;
                            break;
                        }
                    }
                    drawImageClip(graphics, image, drawX, y, (int)(value / array[1] % 10L * digitWidth), row * digitHeight, digitWidth, digitHeight);
                }
            }
        }
        // The returned width includes the trailing 1-pixel gap. It is computed from the real digit
        // count even when overflow glyphs were drawn instead.
        return digitCount * (digitWidth + 1);
    }

    int drawGlyph(final Graphics graphics, final Image image, final int x, final int y, final int glyphCount, final int index, final int align) {
        final int glyphWidth = image.getWidth() / glyphCount;
        final int glyphHeight = image.getHeight();
        int drawX = 0;
        switch (align) {
            case 0: {
                drawX = x;
                break;
            }
            case 1: {
                drawX = x - glyphWidth;
                break;
            }
            case 2: {
                drawX = x - (glyphWidth >> 1);
                break;
            }
        }
        drawImageClip(graphics, image, drawX, y, index * glyphWidth, 0, glyphWidth, glyphHeight);
        return glyphWidth;
    }

    public void drawTiledBar(final Graphics graphics, final Image image, final int value, final int max, final int length, final int srcX, final int srcY, final int x, final int y) {
        // Nothing is drawn when the maximum is zero or negative, which avoids division by zero.
        // Nothing is drawn either when the value exceeds the maximum.
        if (max < value || max <= 0) {
            return;
        }
        final int cellWidth = image.getWidth() / 3;
        final int cellHeight = image.getHeight();
        // This is the number of whole cell-width segments for a value scaled to length pixels. For
        // 50/100 over 39 pixels with 10-pixel cells: 1950 / 1000 = 1 full segment, and the
        // remainder is 19 - 10 = 9 pixels.
        final int fullCells = value * length / (max * cellWidth);
        int i;
        for (i = 0; i < fullCells; ++i) {
            ImageUtil.drawTransformedRegion(graphics, image, srcX, srcY, cellWidth, cellHeight, 0, i * cellWidth + x, y);
        }
        // The last segment covers the leftover pixels, so the filled length is exactly value * length /
        // max.
        ImageUtil.drawTransformedRegion(graphics, image, srcX, srcY, value * length / max - i * cellWidth, cellHeight, 0, i * cellWidth + x, y);
    }

    public void drawHeroHud(final Graphics graphics, final int y) {
        graphics.setClip(0, 0, 100, 100);
        graphics.drawImage(this.player.uiImage, 7, y - 2, 0);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.hp, this.player.maxHp, 39, 0, 0, 36, 18);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.mp, this.player.totalMaxMp, 39, 6, 0, 36, 25);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.exp, this.player.requiredExp, 24, 12, 0, 51, 30);
        this.drawNumber(graphics, this.counterImages[0], this.player.level, 51, 30, 1, 0, 2, 1);
        if (this.player.lifeStealTimer > 0) {
            // The digits strip has eleven cells: the digits plus the "/" character.
            final int glyphWidth = GameCanvas.healDigits.getWidth() / 11;
            final String s = new StringBuffer().append("/").append(this.player.lifeStealAmount).toString();
            // The gain label rises 5 pixels for each tick that lifeStealTimer counts down from 10,
            // starting at y = 21. The bonus label below does the same from 40.
            final int labelY = 21 - (10 - this.player.lifeStealTimer) * 5;
            ImageUtil.drawImageText(graphics, GameCanvas.healDigits, s, 5, labelY, glyphWidth, 0);
        }
        else if (this.player.regenTicks > 0) {
            final int glyphWidth = GameCanvas.healDigits.getWidth() / 11;
            final String s2 = new StringBuffer().append("/").append(this.player.regenAmount).toString();
            final int labelY = 21 - (40 - this.player.regenTicks) * 5;
            ImageUtil.drawImageText(graphics, GameCanvas.healDigits, s2, 5, labelY, glyphWidth, 0);
        }
    }


    
    public void paintSlots(final Graphics graphics, final int y) {
        // Six square slots, each as wide as the button image is tall, with a 1px gap between them.
        // Subtracting from 240 and halving centres the row. For example, 20px buttons give 6*20+5
        // = 125 and start at (240-125)/2 = 57.
        final int startX = 240 - (this.buttonImages[0].getHeight() * 6 + 5) >> 1;
        // The backing plate is centred horizontally, then nudged 10px right and drawn 16px above
        // the slot row.
        ImageUtil.drawTransformedRegion(graphics, this.buttonImages[4], 0, 0, this.buttonImages[4].getWidth(), this.buttonImages[4].getHeight(), 0, (240 - this.buttonImages[4].getWidth() >> 1) + 10, y - 16);
        for (int i = 0; i < 6; ++i) {
            // A slot blinks only when it is ready and its quickSlots entry is not negative. The
            // second frame of the strip shows for 4 of every 8 blink counts, and never while
            // bindingSlot is set.
            if (this.player.slotReady[i] && GameCanvas.quickSlots[i] > -1) {
                drawImageClip(graphics, this.buttonImages[0], startX + i * (1 + this.buttonImages[0].getHeight()), y, (this.player.slotPhase[i] % 8 < 4 && !this.bindingSlot) ? this.buttonImages[0].getHeight() : 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
            }
            else {
                // Slots not ready, and slots whose quickSlots entry is -1 or lower, always show
                // the first frame with no blink.
                drawImageClip(graphics, this.buttonImages[0], startX + i * (1 + this.buttonImages[0].getHeight()), y, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
            }
            graphics.setColor(0);
            // A quickSlots entry below zero hides the slot contents entirely, so only the empty
            // frame and the key glyph are drawn.
            if (GameCanvas.quickSlots[i] > -1) {
                // Slots 0-3 use the A colour array and bar size with a 2px inset. Slots 4 and 5
                // use the B arrays, indexed from zero by i-4, with a 1px inset.
                if (i < 4) {
                    ImageUtil.drawRgbTransformed(graphics, this.player.slotIcons[i], startX + 2 + i * (1 + this.buttonImages[0].getHeight()), y + 2, this.player.iconW, this.player.iconH, 0, true);
                }
                else {
                    ImageUtil.drawRgbTransformed(graphics, this.player.itemSlots[i - 4], startX + 1 + i * (1 + this.buttonImages[0].getHeight()), y + 1, this.player.itemW, this.player.itemH, 0, true);
                    // Only the last two slots show a bonus count. It is right-aligned at the
                    // slot's right edge, so itemSlotCounts must hold exactly two entries.
                    drawNumber(graphics, this.digitSprites, this.itemSlotCounts[i - 4], startX + i * (1 + this.buttonImages[0].getHeight()) + this.buttonImages[0].getHeight(), y + 10, 1, 0, 4, 1);
                }
            }
            // The key label over slot i is glyph i of the pressed-button sheet, which is treated
            // as 6 glyphs wide.
            drawGlyph(graphics, this.buttonPressedImage, startX + i * (1 + this.buttonImages[0].getHeight()), y, 6, i, 0);
        }
    }
    
    /**
     * Draws a 9-slice style frame from a strip of six equal tiles laid side by side: 0 top-left
     * corner, 1 bottom-right corner, 2 horizontal and vertical edge, 3 fill, 4 bottom-left corner,
     * 5 bottom edge. The flipped flag swaps which corner tile lands on the right-hand side.
     */
    public void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean flipped) {
        final int tileWidth = this.frameTiles.getWidth() / 6;
        final int tileHeight = this.frameTiles.getHeight();
        // Inner tile counts are rounded up so the fill reaches the border. For example, width 50
        // with 16px tiles gives (50-32)/16 = 1, and 1*16 < 18, so 2 columns are drawn. The last
        // tile then overlaps the right edge, which is drawn afterwards on top of it.
        int cols = (width - 2 * tileWidth) / tileWidth;
        int rows = (height - 2 * tileHeight) / tileHeight;
        if (cols * tileWidth < width - 2 * tileWidth) {
            ++cols;
        }
        if (rows * tileHeight < height - 2 * tileHeight) {
            ++rows;
        }
        // The fill is drawn first so the edges and corners drawn later cover any overhang from
        // rounding up.
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                ImageUtil.drawTransformedRegion(graphics, this.frameTiles, 3 * tileWidth, 0, tileWidth, tileHeight, 0, x + (i + 1) * tileWidth, y + (j + 1) * tileHeight);
            }
        }
        for (int k = 0; k < cols; ++k) {
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 0, x + (k + 1) * tileWidth, y);
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, (tileWidth << 2) + tileWidth, 0, tileWidth, tileHeight, 0, x + (k + 1) * tileWidth, y + height - tileHeight);
        }
        for (int l = 0; l < rows; ++l) {
            // The same edge tile serves for the left and right sides, turned by transforms 6 and 5
            // instead of using a separate vertical tile.
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 6, x, y + (l + 1) * tileHeight);
            // The vertical step here multiplies by tileWidth, while the left edge above uses
            // tileHeight. The two sides only line up when the tiles are square.
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 5, x + width - tileWidth, y + (l + 1) * tileWidth);
        }
        ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 2, 0, tileWidth, tileHeight, 0, x, y + height - tileHeight);
        ImageUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 0, x, y);
        // In the default layout the bottom-right corner uses tile 1 and the top-right mirrors tile
        // 0. When flipped, tile 1 moves to the top-right and the mirrored tile 0 moves to the
        // bottom-right.
        if (!flipped) {
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth, 0, tileWidth, tileHeight, 3, x + width - tileWidth, y + height - tileHeight);
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 2, x + width - tileWidth, y);
        }
        else {
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth, 0, tileWidth, tileHeight, 2, x + width - tileWidth, y);
            ImageUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 3, x + width - tileWidth, y + height - tileHeight);
        }
    }
    
    /**
     * Stamps one corner sprite four times, mirrored with transforms 2, 1 and 3, so a single image
     * covers all four corners. index selects which cornerSprites entry is used.
     */
    public void drawCorners(final Graphics graphics, final int x, final int y, final int width, final int height, final int index) {
        final int cornerWidth = this.cornerSprites[index].getWidth();
        final int cornerHeight = this.cornerSprites[index].getHeight();
        ImageUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 0, x, y);
        ImageUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 2, x + width - cornerWidth, y);
        ImageUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 1, x, y + height - cornerHeight);
        ImageUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 3, x + width - cornerWidth, y + height - cornerHeight);
    }
    
    public void paintCurrentPage(final Graphics graphics) {
        // Nothing is drawn until the page animation has been loaded.
        if (this.menuAnim == null) {
            return;
        }
        this.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, false);
        switch (this.currentPage) {
            case 0: {
                // The frame index passed to draw selects the background for each page. Page 3 uses
                // frames 3 and up, shifted by cursorIndex; page 4 uses frame 6.
                this.menuAnim.draw(graphics, 0, 120, 160);
                this.player.actionSet.draw(graphics, 1, ImageUtil.tickCount, this.panelX + 15, this.panelY + 102);
                // Each drawNumber and drawGlyph call returns the width it drew, and that width
                // places the next piece. This lets "a/b" pairs line up no matter how many digits
                // each value has.
                final int expWidth = drawNumber(graphics, this.digitSprites, this.player.exp, this.panelX + 68, this.panelY + 59 - 16, 1, 0, 10, 0);
                final int slashWidth = drawGlyph(graphics, this.slashGlyphs, this.panelX + 68 + expWidth, this.panelY + 58 - 16, 3, 1, 0);
                drawNumber(graphics, this.digitSprites, this.player.requiredExp, this.panelX + 68 + slashWidth + expWidth, this.panelY + 59 - 16, 1, 0, 10, 0);
                final int hpWidth = drawNumber(graphics, this.digitSprites, this.player.hp, this.panelX + 68, this.panelY + 73 - 16, 1, 0, 4, 0);
                drawGlyph(graphics, this.slashGlyphs, this.panelX + 68 + hpWidth, this.panelY + 72 - 16, 3, 1, 0);
                // The second number's x reuses slashWidth, the separator width taken from the first
                // row, rather than this row's own separator width.
                drawNumber(graphics, this.digitSprites, this.player.totalMaxHp, this.panelX + 68 + slashWidth + hpWidth, this.panelY + 73 - 16, 1, 0, 4, 0);
                final int mpWidth = drawNumber(graphics, this.digitSprites, this.player.mp, this.panelX + 68, this.panelY + 73, 1, 0, 4, 0);
                drawGlyph(graphics, this.slashGlyphs, this.panelX + 68 + mpWidth, this.panelY + 72, 3, 1, 0);
                drawNumber(graphics, this.digitSprites, this.player.totalMaxMp, this.panelX + 68 + slashWidth + mpWidth, this.panelY + 73, 1, 0, 4, 0);
                drawNumber(graphics, this.digitSprites, this.player.totalAttack, this.panelX + 68, this.panelY + 88, 1, 0, 4, 0);
                drawNumber(graphics, this.digitSprites, this.player.totalDefense, this.panelX + 134, this.panelY + 88, 1, 0, 4, 0);
                // equipment slots in a 2x2 grid
                for (int i = 0; i < 4; ++i) {
                    int slotX;
                    // Even indices go in the left column and odd ones in the right; indices 0 and
                    // 1 form the top row. Icons are 17px cells in a horizontal strip picked by
                    // iconIndex.
                    if (i % 2 == 0) {
                        slotX = this.panelX + 78;
                    }
                    else {
                        slotX = this.panelX + 142;
                    }
                    int slotY;
                    if (i < 2) {
                        slotY = this.panelY + 98;
                    }
                    else {
                        slotY = this.panelY + 116;
                    }
                    if (this.player.equipSlots[i] != null) {
                        drawImageClip(graphics, this.imgItemIcons, slotX, slotY, this.player.equipSlots[i].def.iconIndex * 17, 0, 17, 17);
                    }
                    // On this page cursorIndex acts as the selected equipment slot. The cursor is
                    // visible on 5 of every 8 ticks to blink.
                    if (this.equipMode && this.cursorIndex == i && ImageUtil.tickIndex % 8 < 5) {
                        drawImageClip(graphics, this.cursorImage, slotX, slotY, 0, 0, 17, 17);
                    }
                }
                break;
            }
            case 1: {
                this.menuAnim.draw(graphics, 1, 120, 160);
                // Only one list is shown at a time. The replacement list (choosingEquip) takes
                // priority, then gem fusing
                // (enhanceStep 0 or later picks one of two candidate lists), then food, then the
                // plain inventory.
                if (this.choosingEquip) {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.equipCandidates);
                }
                else if (this.enhancing) {
                    if (this.enhanceStep == 0) {
                        this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.stoneCandidates);
                    }
                    else {
                        this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.weaponCandidates);
                    }
                }
                else if (this.foodMode) {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.foodList);
                }
                else {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.player.bag.items);
                }
                // The scroll arrow moves over 117px of track. Dividing by rowCount-1 puts the
                // last page at the bottom. The single-page case is split off so the division is
                // never by zero.
                if (this.rowCount > 1) {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 49 + this.cursorRow * 117 / (this.rowCount - 1), 0, 0, 8, 8);
                }
                else {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 49, 0, 0, 8, 8);
                }
                if (this.equipMode) {
                    if (this.bindingSlot) {
                        // When bindingSlot, the item at index cursorIndex in the inventory is looked up.
                        // This assumes cursorIndex is a valid index in that list even when another
                        // list is on screen.
                        final byte iconIndex = ((TextItem) this.player.bag.items.elementAt(this.cursorIndex)).owner.iconIndex;
                        for (int j = 0; j < 2; ++j) {
                            drawImageClip(graphics, this.buttonImages[0], this.panelX + 14 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 180, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
                            // Only the two bonus slots (4 and 5) preview the selected item's skill
                            // icon, and only when slotCursor points at one of them.
                            if (this.slotCursor == j + 4 && ImageUtil.tickIndex % 8 < 5) {
                                drawImageClip(graphics, this.player.itemSheet, this.panelX + 13 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 179, iconIndex * this.player.itemSheet.getHeight(), 0, this.player.itemSheet.getHeight(), this.player.itemSheet.getHeight());
                            }
                            drawGlyph(graphics, this.buttonPressedImage, this.panelX + 12 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 178, 6, j + 4, 0);
                        }
                    }
                    if (ImageUtil.tickIndex % 8 < 5) {
                        // The grid is 8 items per row and 18px per cell, and shows 7 rows. From
                        // row 7 onward the cursor stays pinned to the bottom visible row.
                        if (this.cursorRow >= 7) {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 13 + this.cursorIndex % 8 * 18, this.panelY + 49 + 108, 0, 0, 17, 17);
                        }
                        else {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 13 + this.cursorIndex % 8 * 18, this.panelY + 49 + this.cursorRow * 18, 0, 0, 17, 17);
                        }
                    }
                    // The detail frame beside the cursor is also drawn again after the switch, so
                    // it appears above the tab highlight.
                    if (!this.commandMenuOpen && this.player.bag.items.size() > 0) {
                        this.drawFrame(graphics, this.panelX + 12, this.tipY - 13, this.panelWidth - 24, 72, false);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                this.menuAnim.draw(graphics, 2, 120, 160);
                if (Companion.learnedSkills.size() > 0) {
                    // From entry 3 onward the highlight bar stays on the fourth visible row while
                    // the list scrolls under it.
                    if (this.cursorIndex > 2) {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + 3 * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + 3 * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                    else {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + this.cursorIndex * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + this.cursorIndex * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                final int visibleRows = 4;
                int scrollOffset = 0;
                // A window of 4 rows scrolls once the selection goes past index 3. Each row is the
                // row image height plus 6px, which gives scrollOffset.
                if (this.cursorIndex > visibleRows - 1) {
                    scrollOffset = (this.cursorIndex - (visibleRows - 1)) * (this.player.skillSheet.getHeight() + 6);
                }
                for (int k = 0; k < Companion.learnedSkills.size(); ++k) {
                    // An entry is drawn when it falls inside the 4-row window that ends at the
                    // selection. The second condition also keeps the first 4 rows in view before
                    // any scrolling happens.
                    if ((this.cursorIndex - (visibleRows - 1) <= k && k < visibleRows + this.cursorIndex - (visibleRows - 1)) || (this.cursorIndex - (visibleRows - 1) <= k && k < visibleRows)) {
                        drawImageClip(graphics, this.player.skillSheet, this.panelX + 24, this.panelY + 48 + k * (this.player.skillSheet.getHeight() + 6) - scrollOffset, this.player.getSkillIconIndex(Companion.getLearnedSkill(k)) * this.player.skillSheet.getHeight(), 0, this.player.skillSheet.getHeight(), this.player.skillSheet.getHeight());
                        // The clip is narrowed to the text box before each string. This is why the
                        // full screen clip is put back after page 3.
                        graphics.setClip(this.panelX + 42, this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + k * (this.player.skillSheet.getHeight() + 6) - scrollOffset, GameCanvas.font.stringWidth(this.player.getSkillName(k)), GameCanvas.fontHeight);
                        graphics.drawString(this.player.getSkillName(k), this.panelX + 42, this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + k * (this.player.skillSheet.getHeight() + 6) - scrollOffset, 0);
                    }
                }
                if (Companion.learnedSkills.size() > 1) {
                    // The scroll arrow travels 76px. The size check avoids dividing by zero when
                    // there is a single entry.
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43 + this.cursorIndex * 76 / (Companion.learnedSkills.size() - 1), 0, 0, 8, 8);
                }
                else {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43, 0, 0, 8, 8);
                }
                if (this.equipMode) {
                    if (ImageUtil.tickIndex % 8 < 5) {
                        // The cursor follows the selection for the first three rows (20px apart),
                        // then stays at the fourth row.
                        if (this.cursorIndex < 3) {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 22, this.panelY + 46 + this.cursorIndex * 20, 0, 0, 17, 17);
                        }
                        else {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 22, this.panelY + 46 + 60, 0, 0, 17, 17);
                        }
                    }
                    if (this.bindingSlot) {
                        // When bindingSlot, four assignment slots are shown, and the one matching
                        // slotCursor blinks with the selected skill's icon.
                        for (int l = 0; l < 4; ++l) {
                            drawImageClip(graphics, this.buttonImages[0], this.panelX + 7 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 183, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
                            if (this.slotCursor == l && ImageUtil.tickIndex % 8 < 5) {
                                drawImageClip(graphics, this.player.skillSheet, this.panelX + 8 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 184, this.player.getSkillIconIndex(Companion.getLearnedSkill(this.cursorIndex)) * this.player.skillSheet.getHeight(), 0, this.player.skillSheet.getHeight(), this.player.skillSheet.getHeight());
                            }
                            drawGlyph(graphics, this.buttonPressedImage, this.panelX + 8 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 183, 6, l, 0);
                        }
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                if (!this.equipMode) {
                    this.menuAnim.draw(graphics, 3, 120, 160);
                }
                else {
                    this.menuAnim.draw(graphics, 3 + this.cursorIndex, 120, 160);
                }
                // The two arrows are mirror images (transform 2) that bounce 3px inward on 3 of
                // every 5 ticks, but only while the cursor is active. They move down 20px per
                // cursorIndex.
                ImageUtil.drawTransformedRegion(graphics, this.buttonImages[2], 0, 0, this.buttonImages[2].getWidth(), this.buttonImages[2].getHeight(), 0, this.panelX + this.panelWidth - this.buttonImages[2].getWidth() - 20 - ((ImageUtil.tickIndex % 5 < 3 && this.equipMode) ? 3 : 0), this.panelY + 120 + 20 * this.cursorIndex);
                ImageUtil.drawTransformedRegion(graphics, this.buttonImages[2], 0, 0, this.buttonImages[2].getWidth(), this.buttonImages[2].getHeight(), 2, this.panelX + 20 + ((ImageUtil.tickIndex % 5 < 3 && this.equipMode) ? 3 : 0), this.panelY + 120 + 20 * this.cursorIndex);
                if (this.ally != null) {
                    this.ally.actionSet.draw(graphics, 1, ImageUtil.tickCount, this.panelX + 15, this.panelY + 92);
                    drawTiledBar(graphics, this.buttonImages[1], this.ally.exp, this.ally.requiredExp, 69, 12, 0, this.panelX + 50, this.panelY + 42);
                    final int allyExpWidth = drawNumber(graphics, this.digitSprites, this.ally.exp, this.panelX + 80, this.panelY + 60, 1, 0, 6, 0);
                    final int allySlashWidth = drawGlyph(graphics, this.slashGlyphs, this.panelX + 80 + allyExpWidth, this.panelY + 59, 3, 1, 0);
                    drawNumber(graphics, this.digitSprites, this.ally.requiredExp, this.panelX + 80 + allySlashWidth + allyExpWidth, this.panelY + 60, 1, 0, 6, 0);
                    final int allyHpWidth = drawNumber(graphics, this.digitSprites, this.ally.hp, this.panelX + 80, this.panelY + 77, 1, 0, 6, 0);
                    final int allyHpSlashWidth = drawGlyph(graphics, this.slashGlyphs, this.panelX + 80 + allyHpWidth, this.panelY + 76, 3, 1, 0);
                    drawNumber(graphics, this.digitSprites, this.ally.maxHp, this.panelX + 80 + allyHpSlashWidth + allyHpWidth, this.panelY + 77, 1, 0, 6, 0);
                    // status label: fire, ice or poison
                    String str = "";
                    // Only the first positive chance is shown, checked in the order fire, ice,
                    // poison. With none positive the label is empty and nothing shows.
                    if (this.ally.fireChance > 0) {
                        graphics.setColor(14095419);
                        str = "\u706b";
                    }
                    else if (this.ally.iceChance > 0) {
                        str = "\u51b0";
                        graphics.setColor(5157631);
                    }
                    else if (this.ally.poisonChance > 0) {
                        str = "\u6bd2";
                        graphics.setColor(8244744);
                    }
                    graphics.setClip(this.panelX + 80, this.panelY + 85 + (20 - GameCanvas.fontHeight >> 1), GameCanvas.font.stringWidth(str), GameCanvas.fontHeight);
                    graphics.drawString(str, this.panelX + 80, this.panelY + 85 + (20 - GameCanvas.fontHeight >> 1), 0);
                }
                // Restores the full-screen clip that was narrowed for the text drawn above.
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case 4: {
                this.menuAnim.draw(graphics, 6, 120, 160);
                if (this.taskDetails.size() > 0) {
                    if (this.cursorIndex > 2) {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + 3 * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + 3 * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                    else {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + this.cursorIndex * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + this.cursorIndex * (this.player.skillSheet.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                for (int line = 0; line < 4; ++line) {
                    // Past index 3 the 4 visible lines come from taskTitles starting at cursorIndex-3,
                    // which needs taskTitles to hold at least cursorIndex+1 entries.
                    if (this.cursorIndex > 3) {
                        graphics.setColor(7434609);
                        this.tipTitle = (String) this.taskTitles.elementAt(line + this.cursorIndex - 3);
                        // Each line is centred in a 148px-wide column: the leftover width is
                        // halved and added to the left edge.
                        graphics.setClip(this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.tipTitle) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, GameCanvas.font.stringWidth(this.tipTitle), GameCanvas.fontHeight);
                        graphics.drawString(this.tipTitle, this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.tipTitle) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, 0);
                    }
                    else {
                        // Before scrolling, the top line is drawn in white and the rest in grey,
                        // and lines beyond taskDetails are skipped.
                        if (line != 0) {
                            graphics.setColor(7434609);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        if (line < this.taskDetails.size()) {
                            this.tipTitle = (String) this.taskTitles.elementAt(line);
                            graphics.setClip(this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.tipTitle) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, GameCanvas.font.stringWidth(this.tipTitle), GameCanvas.fontHeight);
                            graphics.drawString(this.tipTitle, this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.tipTitle) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, 0);
                        }
                    }
                }
                if (this.taskDetails.size() > 1) {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43 + this.cursorIndex * 76 / (this.taskDetails.size() - 1), 0, 0, 8, 8);
                    break;
                }
                drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43, 0, 0, 8, 8);
                break;
            }
        }
        // highlight the active tab
        graphics.setClip(this.panelX + 41 + this.currentPage * 19, this.panelY + 20, 17, 17);
        graphics.drawImage(this.cursorImage, this.panelX + 41 + this.currentPage * 19, this.panelY + 20, 0);
        if (!this.commandMenuOpen && this.player.bag.items.size() > 0 && this.currentPage == 1 && this.equipMode) {
            this.drawFrame(graphics, this.panelX + 12, this.tipY - 13, this.panelWidth - 24, 72, false);
        }
        // A pending command menu takes precedence over the dialog pager, so the two are never
        // drawn together.
        if (this.commandMenuOpen) {
            this.drawCommandMenu(graphics, this.commandLabels, this.commandWidth, 16 + GameCanvas.fontHeight);
        }
        else if (this.tipPager != null) {
            this.tipPager.draw(graphics, this.tipX, this.tipY);
        }
        // The money count is drawn last on every page, in up to 9 digits.
        drawNumber(graphics, this.digitSprites, this.player.bag.gold, this.panelX + 110, this.panelY + 192, 1, 0, 9, 0);
        if (this.mode != 0) {
            return;
        }
    }
    
    void paintSlotStrip(final Graphics graphics) {
        this.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, true);
        // Seven entries are stacked vertically in the strip. The right half of the strip is the
        // highlighted version of each entry, picked when optionsCursor matches that row.
        final int itemWidth = this.selectionStrip.getWidth() >> 1;
        final int itemHeight = this.selectionStrip.getHeight() / 7;
        // the strip holds normal and highlighted frames side by side
        for (int i = 0; i < 7; ++i) {
            int offsetY;
            // Rows are spaced 20px apart, with row 3 at offset +8. For example, row 0 lands at
            // 8-60 = -52 relative to y 140.
            if (i < 3) {
                offsetY = 8 - (3 - i) * 20;
            }
            else {
                offsetY = 8 + (i - 3) * 20;
            }
            if (this.optionsCursor == i) {
                drawImageClip(graphics, this.selectionStrip, 240 - itemWidth >> 1, 140 + offsetY, itemWidth, i * itemHeight, itemWidth, itemHeight);
            }
            else {
                drawImageClip(graphics, this.selectionStrip, 240 - itemWidth >> 1, 140 + offsetY, 0, i * itemHeight, itemWidth, itemHeight);
            }
        }
    }
    
    void drawCommandMenu(final Graphics graphics, final String[] labels, final int boxWidth, final int lineHeight) {
        final int left = 240 - boxWidth >> 1;
        // The box is centred on the 320px height. For example, 3 labels with lineHeight 30 start
        // at (320-90)/2 = 115.
        final int top = 320 - lineHeight * labels.length >> 1;
        for (int i = 0; i < labels.length; ++i) {
            this.drawFrame(graphics, left, top + i * lineHeight, boxWidth, lineHeight, true);
            graphics.setClip(left, top + i * lineHeight, boxWidth, lineHeight);
            // Each label is centred inside its own framed row, and the label at commandIndex is
            // drawn in a highlight colour.
            ImageUtil.drawDefaultOutlinedString(graphics, labels[i], left + (boxWidth - GameCanvas.font.stringWidth(labels[i]) >> 1), top + i * lineHeight + (lineHeight - GameCanvas.font.getHeight() >> 1), (this.commandIndex == i) ? 65535 : -1, -1);
        }
    }


    /**
     * Each label gets its own framed row of itemHeight. The clip is narrowed to that row so a long
     * label cannot draw over its neighbours.
     */
    void drawTextList(Graphics graphics, String[] labels, int width, int itemHeight, int x, int y, int selected) {
        for(int i = 0; i < labels.length; ++i) {
            drawFrame(graphics, x, y + i * itemHeight, width, itemHeight, true);
            graphics.setClip(x, y + i * itemHeight, width, itemHeight);
            // Shift binds looser than minus, so this centres the label as (width - textWidth) / 2:
            // a width of 100 and a text width of 40 give an offset of 30. The selected row flashes
            // between two colours on a 10-tick cycle; the other rows stay in the fixed colour.
            ImageUtil.drawDefaultOutlinedString(graphics, labels[i], x + (width - font.stringWidth(labels[i]) >> 1), y + i * itemHeight + (itemHeight - font.getHeight() >> 1), selected == i ? ImageUtil.tickCount % 10 > 5 ? 16711680 : 0 : 0, -1);
        }
    }

    // Draws the items 8 per row; past row 6 the grid scrolls so the cursor row stays visible.
    void drawItemGrid(Graphics graphics, int x, int y, Vector items) {
        for(int index = 0; index < items.size(); ++index) {
            Object item = items.elementAt(index);
            int col = index % 8;
            int row = index / 8;
            int cellSize = 18;
            int countOffset = 18;
            if (item instanceof TextItem) {
                byte iconIndex = ((TextItem)item).owner.iconIndex;
                int stackCount = ((TextItem)item).count;
                // Once the cursor row passes 6, only rows cursorRow-6 through cursorRow are drawn,
                // shifted up. For example, cursorRow 9 draws rows 3..9 in screen slots 0..6.
                // Otherwise only the first seven rows (0..6) are drawn.
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, player.itemSheet, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                        // Stack counts are drawn for every list except shopItems. The same rule
                        // holds in the ColorText branch.
                        if (items != shopItems) {
                            drawNumber(graphics, digitSprites, stackCount, x + col * cellSize + countOffset, y + (row - cursorRow + 6) * cellSize + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, player.itemSheet, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                    if (items != shopItems) {
                        drawNumber(graphics, digitSprites, stackCount, x + col * cellSize + countOffset, y + row * cellSize + 13, 1, 0, 4, 1);
                    }
                }
            } else if (item instanceof ColorText) {
                byte iconIndex = ((ColorText) item).owner.id;
                int stackCount = ((ColorText)item).count;
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, hunjingImage, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                        if (items != shopItems) {
                            drawNumber(graphics, digitSprites, stackCount, x + col * cellSize + countOffset, y + (row - cursorRow + 6) * cellSize + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, hunjingImage, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                    if (items != shopItems) {
                        drawNumber(graphics, digitSprites, stackCount, x + col * cellSize + countOffset, y + row * cellSize + 13, 1, 0, 4, 1);
                    }
                }
            } else if (item instanceof Equipment) {
                byte iconIndex = ((Equipment)item).def.iconIndex;
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, imgItemIcons, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, imgItemIcons, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                }
            }
        }
    }

    void drawInventory(Graphics graphics) {
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, false);
        menuAnim.draw(graphics, 7, 120, 160);
        // When selling is false the grid shows shopItems; when it is true it shows the player's
        // inventory. Opcodes 58 and 59 set this flag.
        if (!selling) {
            drawItemGrid(graphics, panelX + 12 + 1, panelY + 48 + 1, shopItems);
        } else {
            drawItemGrid(graphics, panelX + 12 + 1, panelY + 48 + 1, player.bag.items);
        }

        if (rowCount > 1) {
            // The scroll marker moves along a 117-pixel track. For example, cursorRow 2 with
            // rowCount 5 places it 2*117/4 = 58 pixels down. With one page the divisor would be
            // zero, so the else branch pins the marker at the top.
            drawImageClip(graphics, arrowImage, panelX + 156 + 1, panelY + 48 + 1 + cursorRow * 117 / (rowCount - 1), 0, 0, 8, 8);
        } else {
            drawImageClip(graphics, arrowImage, panelX + 156 + 1, panelY + 48 + 1, 0, 0, 8, 8);
        }

        if (ImageUtil.tickIndex % 8 < 5) {
            // The cursor is visible for 5 of every 8 ticks. Its column is cursorIndex % 8 and its row
            // is cursorRow, pinned to the bottom visible row 6 once the grid scrolls, with each
            // cell 18 pixels wide.
            drawImageClip(graphics, cursorImage, panelX + 12 + 1 + (cursorIndex % 8) * 18, panelY + 48 + 1 + (cursorRow > 6 ? 6 : cursorRow) * 18, 0, 0, 17, 17);
        }

        if (commandMenuOpen) {
            if (selectedKind == 0 || selectedKind == 2) {
                String goldText = new StringBuffer().append("\u603b\u4ef7\uff1a").append(totalPrice).toString();
                String countText = new StringBuffer().append("\u6570\u91cf\uff1a").append(tradeCount).toString();
                // Both texts are centred on the 240-pixel-wide screen. Shift binds looser than
                // minus, so this is (240 - width) / 2.
                int goldX = 240 - font.stringWidth(goldText) >> 1;
                int countX = 240 - font.stringWidth(countText) >> 1;
                int boxW = font.stringWidth(goldText) + 30;
                int lineH = 10 + fontHeight;
                int boxX = 240 - boxW >> 1;
                // This centres a block four lines tall on the 320-pixel screen; a lineH of 20
                // gives boxY = (320 - 80) / 2 = 120. The framed box holds the two text lines, and
                // the command list is drawn 5 pixels below it.
                int boxY = 320 - (lineH << 2) >> 1;
                drawFrame(graphics, boxX, boxY, boxW, lineH << 1, true);
                graphics.setClip(boxX, boxY, boxW, lineH << 1);
                int textY = boxY + (lineH - font.getHeight() >> 1);
                ImageUtil.drawDefaultOutlinedString(graphics, goldText, goldX, textY, 15460705, 0);
                ImageUtil.drawDefaultOutlinedString(graphics, countText, countX, textY + lineH, 255, -1);
                drawTextList(graphics, commandLabels, commandWidth + 16, lineH, 240 - commandWidth - 10 >> 1, boxY + (lineH << 1) + 5, commandIndex);

                // These two arrows bracket the count text, one on each side. They jitter by up to
                // 2 pixels with tickIndex % 3, and the transforms 2 and 0 point them in opposite
                // directions.
                ImageUtil.drawTransformedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2, (240 + font.stringWidth(countText) >> 1) + 3 + ImageUtil.tickIndex % 3, textY + lineH + 7);
                ImageUtil.drawTransformedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 0, countX - arrowImages[0].getWidth() - 3 - ImageUtil.tickIndex % 3, textY + lineH + 7);
            } else
                if (selectedKind == 1) {
                    drawCommandMenu(graphics, commandLabels, commandWidth, 50);
                }
        } else if (tipPager != null) {
            drawFrame(graphics, panelX + 12, tipY - 13, panelWidth - 24, 72, false);
            tipPager.draw(graphics, tipX, tipY);
        }

        drawNumber(graphics, digitSprites, player.bag.gold, panelX + 110, panelY + 192, 1, 0, 9, 0);
    }

    void drawDialog(Graphics graphics) {
        if (speechPager != null) {
            int rowHeight = fontHeight + 4;
            // rowHeight is rounded up to an even value so that rowHeight / 2 below loses nothing.
            if ((rowHeight & 1) != 0) {
                rowHeight++;
            }
            int boxHeight = speechPager.getTotalHeight() + 8 + rowHeight / 2;
            // The box sits on the bottom edge of the screen. letterboxOn lifts it by
            // letterboxHeight.
            int topY = letterboxOn ? 320 - boxHeight - letterboxHeight : 320 - boxHeight;

            int edgeX;
            if (portraitImage != null) {
                edgeX = 240 - portraitImage.getWidth() - 5;
                drawImageClip(graphics, portraitImage, edgeX, topY - portraitImage.getHeight(), 0, 0, portraitImage.getWidth(), portraitImage.getHeight());
            }

            drawImageClip(graphics, imgTitleEdge, 10, topY - fontHeight / 2 - 15, 0, 0, imgTitleEdge.getWidth(), imgTitleEdge.getHeight());
            drawImageClip(graphics, imgTitleEdge, 1, topY - fontHeight / 2 - 8, 0, 0, imgTitleEdge.getWidth(), imgTitleEdge.getHeight());
            drawFrame(graphics, 0, topY, 240, boxHeight, true);
            Keys.resetGraphics(graphics);
            speechPager.draw(graphics, 10, topY + 4 + fontHeight / 2);
            // The clip is reset to the full screen after the pager draws, so the title above the
            // box is not cut off.
            graphics.setClip(0, 0, 240, 320);
            ImageUtil.drawOutlinedString(graphics, speakerName, 5, topY - fontHeight / 2 - 10, -1, 0, (byte)1);
        }
    }

    void drawPopup(Graphics graphics) {
        if (messageBox != null) {
            Keys.resetGraphics(graphics);
            if (messageBoxKind == 0) {
                Keys.clearScreen(graphics, 0);
                messageBox.draw(graphics, 10, 25);
            } else if (messageBoxKind == 1) {
                int textX = 10;
                int textY = (320 - messageBox.getTotalHeight()) / 2 - 10;
                // The frame is as tall as the smaller of the pager's visible height and its full
                // text height, plus 30 pixels of margin.
                drawFrame(graphics, 0, textY - 15, 240, (messageBox.height < messageBox.getTotalHeight() ? messageBox.height : messageBox.getTotalHeight()) + 30, true);
                messageBox.draw(graphics, textX, textY);
            }
        }

        // The clip is reset even when there is no caption box, so later drawing always starts
        // unclipped.
        graphics.setClip(0, 0, 240, 320);
    }

    public void drawConfirm(Graphics graphics) {
        // (240 - offerWidth) >> 1 centres the panel; with offerWidth 220 it starts at x 10. The panel is
        // tall enough for offerLines lines of text.
        drawFrame(graphics, 240 - offerWidth >> 1, offerY - 5, offerWidth, fontHeight * offerLines + 10, false);
        taskOfferBox.draw(graphics, (240 - offerWidth) / 2 + 5, offerY);
        drawFrame(graphics, 100 - font.stringWidth(menuLabels[0]) - 3, offerY + fontHeight * offerLines + 10 - 2, font.stringWidth(menuLabels[0]) + 6, fontHeight + 4, false);
        drawFrame(graphics, 137, offerY + fontHeight * offerLines + 10 - 2, font.stringWidth(menuLabels[0]) + 6, fontHeight + 4, false);
        Keys.resetGraphics(graphics);
        // Only the highlighted button blinks. acceptChosen true highlights the first label, and false
        // highlights the second.
        ImageUtil.drawDefaultOutlinedString(graphics, menuLabels[0], 100 - font.stringWidth(menuLabels[0]), offerY + fontHeight * offerLines + 10, acceptChosen ? ImageUtil.tickIndex % 4 < 2 ? 5003506 : 16777215 : 16777215, 0);
        ImageUtil.drawDefaultOutlinedString(graphics, menuLabels[1], 140, offerY + fontHeight * offerLines + 10, acceptChosen ? 16777215 : ImageUtil.tickIndex % 4 < 2 ? 5003506 : 16777215, 2);
    }

    public void drawChoice(Graphics graphics) {
        drawScene(graphics);
        int listY;
        if (choicePrompt != null) {
            int promptWidth = choicePrompt.getWidth();
            int promptHeight = choicePrompt.getTotalHeight();
            int popupX = (240 - promptWidth) >> 1;
            int popupY = 50;
            // The choice list goes 30 pixels below the prompt, or at y 80 when there is no prompt.
            listY = popupY + promptHeight + 30;
            drawFrame(graphics, popupX - 10, popupY - 10, promptWidth + 20, promptHeight + 20, true);
            Keys.resetGraphics(graphics);
            choicePrompt.draw(graphics, popupX, popupY);
        } else {
            listY = 80;
        }

        if (choiceList != null) {
        	Keys.resetGraphics(graphics);
            int barW = choiceList.getWidth();
            int barH = choiceList.getHeight();
            int listX = (240 - barW) >> 1;
            drawFrame(graphics, listX - 30, listY - 15, barW + 60, barH + 30, true);
            drawChoiceList(graphics, choiceList, listX, listY, (byte)0);
        }

        if (choiceCancelable) {
        }
    }

    private void drawGameOver(Graphics graphics) {
    	gameOverAnim.draw(graphics, gameOverAction, gameOverFrame, 120, 160);
        if (Keys.isTouch()) {
            // In mirrored layout the back image sits at the right edge and bobs leftward.
            // Otherwise it sits at the left edge, flipped by transform 2, and bobs rightward.
            // Either way it moves by tickCount / 4 % 3.
            ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, (240 - backImage.getWidth() - 8) - (ImageUtil.tickCount / 4 % 3), 320 - backImage.getHeight() - 8);
        } else {
            ImageUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + ImageUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
        }
    }

    public void drawChoiceList(Graphics graphics, Dialog choices, int x, int y, byte mode) {
        // With no items there is nothing to draw. This return also keeps drawScrollBar from dividing
        // by a zero item count.
        if (choices.getItemCount() <= 0) {
            return;
        }
        Keys.resetGraphics(graphics);
        int[] selectedStyle = new int[]{13947468, 0, 2};
        int[] itemStyle = new int[]{16777215, 0, 2};
        int barWidth = choices.getWidth();
        int barHeight = choices.getHeight();
        graphics.setColor(8612255);
        int segmentHeight = choices.getRowHeight();
        int rowY = y + choices.getCursorRow() * segmentHeight;
        graphics.drawRect(x - 5, rowY, barWidth + 9, segmentHeight - 1);
        graphics.fillRect(x - 3, rowY + 2, barWidth + 6, segmentHeight - 4);
        choices.draw(graphics, x, y, selectedStyle, itemStyle, mode);
        drawScrollBar(graphics, choices, x, y, barWidth, barHeight);
    }

    private void drawScrollBar(Graphics graphics, Dialog choices, int x, int y, int width, int height) {
        Keys.resetGraphics(graphics);
        int trackX = x + width + 7;
        int trackWidth = 6;
        ImageUtil.fillBox(graphics, trackX, y, trackWidth, height, 13817549, -1, true);
        int thumbWidth = 4;
        int innerHeight = height - 2;
        // The thumb is at least 3 pixels tall, and it is clamped so it never runs past the track.
        // For example, innerHeight 58 with 4 items gives a step of 14; index 3 puts it at 43, and
        // 43 + 14 = 57 stays within 58.
        int thumbHeight = innerHeight / choices.getItemCount();
        if (thumbHeight < 3) {
            thumbHeight = 3;
        }
        int fillOffsetX = 1;
        int thumbY = choices.getSelectedIndex() * innerHeight / choices.getItemCount();
        if (thumbY + thumbHeight > innerHeight) {
            thumbY = innerHeight - thumbHeight;
        }
        ImageUtil.fillBox(graphics, trackX + fillOffsetX, y + thumbY + 1, thumbWidth, thumbHeight, 5725285, -1, true);
    }

    // Runs a script library function by its id, reading its arguments from the vector.
    public Value callLibrary(Vector vector, int opcode) {
        // Java evaluates method arguments left to right, so each case reads its values from the
        // vector in the same order as the parameters it passes. Reordering the reads changes which
        // script value lands in which parameter. Opcodes that return nothing leave result null.
        Value result = null;

        switch (opcode) {
            case 32:
                setHint(ArgReader.readString(vector));
                break;
            case 33:
                setCaption(ArgReader.readString(vector));
                break;
            case 34:
                startScene();
                break;
            case 35:
                loadMap(ArgReader.readString(vector));
                break;
            case 36:
                onResize(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 37:
                result = new Command(randomInt(ArgReader.readInt(vector), ArgReader.readInt(vector)));
                break;
            case 38:
                releaseHudImages();
                showDialog(ArgReader.readString(vector), ArgReader.readString(vector), ArgReader.readString(vector));
                break;
            case 39:
                showMessage(ArgReader.readString(vector));
                break;
            case 40:
                showMessageAt(ArgReader.readString(vector), ArgReader.readInt(vector));
                break;
            case 41:
                String music = ArgReader.readString(vector);
                // The music restarts only when the script names a different track from the current
                // one.
                if (!music.equals(currentMusic)) {
                    currentMusic = music;
                    playMusic();
                }
                break;
            case 42:
                stopMusic();
                break;
            case 43:
                setTilePassable(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 44:
                showChoices(ArgReader.readString(vector), (NestedArray) ArgReader.readObject(vector), ArgReader.readBoolean(vector));
                break;
            case 45:
                result = new Command(getChoiceIndex());
                break;
            case 46:
                addTask(ArgReader.readString(vector), ArgReader.readString(vector));
                break;
            case 47:
                loadMinimap(ArgReader.readString(vector));
                break;
            case 48:
                addMoney(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 49:
                giveEquipment(ArgReader.readInt(vector));
                break;
            case 50:
                removeEquipment(ArgReader.readInt(vector));
                break;
            case 51:
                giveConsumable(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 52:
                showSubtitle(ArgReader.readString(vector));
                break;
            case 53:
                setBusy(ArgReader.readBoolean(vector));
                break;
            case 54:
                killActor(ArgReader.readInt(vector));
                break;
            case 55:
                setActorActive(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 56:
                setActorState(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 57:
                useSkill(ArgReader.readInt(vector));
                break;
            case 58:
                // Opens the grid screen (state 51) on shopItems with a cleared action and the cursor
                // at the start. Opcode 59 does the same for the player's inventory.
                reloadHudImages();
                selling = false;
                commandMenuOpen = false;
                cursorIndex = 0;
                showTip(shopItems);
                state = 51;
                break;
            case 59:
                reloadHudImages();
                selling = true;
                commandMenuOpen = false;
                cursorIndex = 0;
                showTip(player.bag.items);
                state = 51;
                break;
            case 60:
                heroLocked = ArgReader.readBoolean(vector);
                break;
            case 61:
                showBanner(ArgReader.readString(vector));
                break;
            case 62:
                moveHeroX(ArgReader.readInt(vector));
                break;
            case 63:
                moveHeroY(ArgReader.readInt(vector));
                break;
            case 64:
                moveCameraTo(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 65:
                restoreCamera(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 66:
                panCamera(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 67:
                waitFrames(ArgReader.readInt(vector));
                break;
            case 68:
                shakeScreen(ArgReader.readInt(vector));
                break;
            case 69:
                stopScreenShake();
                break;
            case 70:
            case 128:
                break;
            case 71:
                dropsEnabled = ArgReader.readBoolean(vector);
                break;
            case 72:
                setCameraPosition(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 73:
                setWaitTime(ArgReader.readInt(vector));
                break;
            case 74:
                setCameraFixed(ArgReader.readBoolean(vector));
                break;
            case 75:
                setActorMoveRange(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 76:
                setLetterbox(ArgReader.readBoolean(vector), ArgReader.readInt(vector));
                break;
            case 77:
                equipItem(ArgReader.readInt(vector));
                break;
            case 78:
                unequipSlot(ArgReader.readInt(vector));
                break;
            case 79:
                releaseActorHold(ArgReader.readInt(vector));
                break;
            case 80:
                openTask(ArgReader.readInt(vector));
                break;
            case 81:
                result = new Result(recordStore.isTaskInProgress(ArgReader.readInt(vector)));
                break;
            case 82:
                recordStore.setHeroLevel(player.level);
                result = new Result(recordStore.meetsTaskLevel(ArgReader.readInt(vector)));
                break;
            case 83:
                completeTask(ArgReader.readInt(vector));
                break;
            case 84:
                result = new Result(recordStore.isTaskReady(ArgReader.readInt(vector)));
                break;
            case 85:
                recordStore.markGoalReached(ArgReader.readInt(vector));
                break;
            case 86:
                result = new Result(recordStore.isTaskFinished(ArgReader.readInt(vector)));
                break;
            case 87:
                setNpcMarker(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 88:
                // Writes the automatic slot (index 0). It records the hero template index and the
                // caption, saves the slot titles, then saves the game under "yitian" followed by the
                // first mode name.
                saveFlags[0] = (byte) Companion.templateIndex;
                archiveInfos[0] = caption;
                saveSaveNames("yitian_recordTitle");
                saveGame(new StringBuffer().append("yitian").append(modeNames[0]).toString());
                break;
            case 89:
                removeMapScript(ArgReader.readString(vector));
                break;
            case 90:
                setActorPos(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 91:
                result = new Command(getItemCount(ArgReader.readInt(vector)));
                break;
            case 92:
                removeAlly();
                break;
            case 96:
                spawnActor(ArgReader.readInt(vector), ArgReader.readInt(vector), parseDirection(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 97:
                placeHeroAt(ArgReader.readInt(vector), ArgReader.readInt(vector), parseDirection(ArgReader.readString(vector)));
                break;
            case 98:
                setActorDirection(ArgReader.readInt(vector), parseDirection(ArgReader.readString(vector)));
                break;
            case 99:
                addAlly(ArgReader.readInt(vector));
                break;
            case 100:
                movePlayer(parseDirection(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 101:
                queueMoves((NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector));
                break;
            case 102:
                queueGroupMove((NestedArray) ArgReader.readObject(vector), parseDirection(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 103:
                queueMove(ArgReader.readInt(vector), parseDirection(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 104:
                setActorScript(ArgReader.readInt(vector), ArgReader.readString(vector), ArgReader.readInt(vector));
                break;
            case 107:
                setMapScript(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readString(vector));
                break;
            case 108:
                shakeScreen(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 109:
                removeEntityById(ArgReader.readInt(vector));
                break;
            case 110:
                setUnitLevel(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 111:
                replaceHero(ArgReader.readInt(vector));
                break;
            case 112:
                result = new Command(getYear());
                break;
            case 113:
                result = new Command(getMonth());
                break;
            case 114:
                result = new Command(getDay());
                break;
            case 115:
                result = new Command(getHour());
                break;
            case 116:
                result = new Command(getMinute());
                break;
            case 117:
                keysBlocked = ArgReader.readBoolean(vector);
                break;
            case 118:
                // The option is applied, the state is refreshed, and only then are the options
                // saved.
                Keys.setOption(ArgReader.readInt(vector));
                handleKeyPresses();
                Keys.saveOptions();
                break;
            case 119:
                // The script's argument indexes a three-entry table, so it must be 0..2. When the
                // left soft key opens the menu, leftMenuOptions replaces softKeyOptions.
                int[] leftMenuOptions = new int[]{9, 9, 10};
                int[] softKeyOptions = new int[]{9, 10, 9};
                if (!Keys.rightSoftKeyOpensMenu()) {
                    softKeyOptions = leftMenuOptions;
                }
                Keys.setOption(softKeyOptions[ArgReader.readInt(vector)]);
                handleKeyPresses();
                Keys.saveOptions();
                break;
            case 120:
                resetMenuFlags();
                break;
            case 121:
                player.bag.reduceStonesById(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 122:
                player.learnSkill(ArgReader.readInt(vector));
                break;
            case 129:
                setActorStateDone(ArgReader.readInt(vector));
                break;
            case 130:
                showCaption(ArgReader.readInt(vector), ArgReader.readString(vector));
                break;
            case 131:
                initStory();
                break;
            default:
                try {
                    // An unknown opcode is only logged; the script keeps running and receives
                    // null.
                    throw new Exception(new StringBuffer().append("No Such Func In Lib: ").append(opcode).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
        }

        return result;
    }

    /**
     * Op 129. Ends at once the scripted action that op 56 (setActorState) started on actor id: the
     * script no longer waits for it (scriptWaiting), a held last frame is let go (holdLastFrame, which op
     * 79 clearActorFlag also clears), and the actor goes back to its idle action now instead of
     * when the action runs out. reset() is called after scriptWaiting is cleared, so it does not
     * resume the script. An unknown id is ignored, as in setActorAnchor.
     */
    void setActorStateDone(int id) {
        Actor actor = findEntityById(id);
        if (actor != null) {
            actor.scriptWaiting = false;
            actor.holdLastFrame = false;
            actor.reset();
        }
    }

    void initStory() {
        backgroundImage = ImageUtil.loadImage(new StringBuffer().append(dataPath).append("bg_0.p").toString());
        // The pager's height is three quarters of the space below the background image, minus 20.
        storyPager = new TextPager("\t\t\u5f20\u65e0\u5fcc\u8fd4\u56de\u4e86\u5149\u660e\u9876\uff01\u660e\u6559\u4f17\u4eba\u611f\u6fc0\u5f20\u65e0\u5fcc\u4e4b\u524d\u7684\u4e49\u4e3e\uff0c\u4e00\u8d77\u62e5\u6234\u5f20\u65e0\u5fcc\u6210\u4e3a\u4e86\u660e\u6559\u7684\u7b2c35\u4ee3\u6559\u4e3b...", 220, (((320 - backgroundImage.getHeight()) * 3) >> 2) - 20, fontHeight / 10, 300, font);
        storyScroll = 0;
        // storyScroll is cleared before the state switch, so the new state starts counting from
        // zero.
        state = 127;
    }

    void showCaption(int kind, String text) {
        // The caption is stored here and drawn elsewhere; clearCaption undoes all three fields and
        // resets killCount.
        killCountActive = true;
        killTarget = kind;
        killScript = text;
    }

    void clearCaption() {
        killScript = null;
        killCount = 0;
        killCountActive = false;
    }



  /**
   * Applies only to map 101 while ST is 102 and to map 115 while ST is 1151. There it sets the
   * follow-up script hint ("101s3.s" or "115s1.s") only when every live enemy on the map is
   * defeated; actors at stage 0 or 9 and non-enemies are ignored. Any live enemy returns early
   * with no hint.
   */
  void checkStageClear()
  {
    if (mapId == 101)
    {
      if (ArgReader.get("ST").getValue() == 102)
      {
        for (int i = 0; i < actors2.size(); i++)
        {
          Actor actor = (Actor)actors2.elementAt(i);
          if ((actor.stage != 9) && (actor.stage != 0) && (actor instanceof BattleUnit) && !((BattleUnit)actor).isDead()) {
            return;
          }
        }
        setHint("101s3.s");
      }
    }
    else if ((mapId == 115) && (ArgReader.get("ST").getValue() == 1151))
    {
      for (int i = 0; i < actors2.size(); i++)
      {
        Actor actor = (Actor)actors2.elementAt(i);
        if ((actor.stage != 9) && (actor.stage != 0) && (actor instanceof BattleUnit) && !((BattleUnit)actor).isDead()) {
          return;
        }
      }
      setHint("115s1.s");
    }
  }

  /**
   * Draws 16 black bands, 320 / 20; even rows use offset A and odd rows use offset B, so the two
   * offsets slide alternate bands in from opposite sides.
   */
  void drawStripes(Graphics graphics)
  {
    graphics.setColor(0);
    int rowHeight = 20;
    int rows = 320 / rowHeight;
    for (int row = 0; row < rows; row++)
    {
      // Rows step 21 pixels but each band is only 18 tall, leaving a gap of 3 between bands; the
      // clip keeps the fill inside the band.
      graphics.setClip(row % 2 == 0 ? stripeOffsetA : stripeOffsetB, row * (rowHeight + 1), 240, rowHeight - 2);
      graphics.fillRect(row % 2 == 0 ? stripeOffsetA : stripeOffsetB, row * (rowHeight + 1), 240, rowHeight - 2);
    }
  }

  // Slides the stripe halves together (gameOver) or apart, switching state when done.
  void scrollStripes() {
    if (gameOver)
    {
      // Checking A before B means the state change happens on B's finishing step, so both halves
      // should start the same distance apart to meet together.
      if (stripeOffsetA < -20) {
        stripeOffsetA += 20;
      }
      else
      {
        stripeOffsetA = 0;
      }

      if (stripeOffsetB > 20) {
        stripeOffsetB -= 20;
      }
      else
      {
        stripeOffsetB = 0;
        state = 126;
      }
    } else {
      if (stripeOffsetA > -180) {
        stripeOffsetA -= 60;
      }
      else {
        stripeOffsetA = -240;
      }
      if (stripeOffsetB < 180) {
        stripeOffsetB += 60;
      }
      else {
        stripeOffsetB = 240;
        state = 30;
        if (scriptRunner != null)
        {
          scriptRunner.resume();
        }
      }
    }
  }
  public void setHint(String hint) {
    this.pendingScript = hint;
  }

  /**
   * Shows the loading screen: it resets battle and level counters, picks a random tip and opens
   * the stripes at offset 0 in state 20.
   */
  public void setCaption(String text)
  {
    Keys.clearKeys();


    this.caption = text;
    this.captionHoldTicks = 0;
    this.captionWidth = font.stringWidth(text);
    // The caption starts at -captionWidth, so it is drawn in full against the right edge.
    this.captionShift = (-this.captionWidth);
    try {
      resetBattleState();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.lastTileX = -1;
    this.lastTileY = -1;
    this.loadingTicks = 0;
    this.sceneReady = false;
    // randomInt's upper bound is exclusive, so randomInt(0, tipTexts.length) is always a valid
    // tip index.
    this.messageBox = new TextPager("{fc=205281,bc=0}" + tipTexts[randomInt(0, tipTexts.length)], 210, 100, font.getHeight() / 3, font.getHeight(), font);

    this.messageBox.centerHorizontally();
    stripeOffsetB = 0; stripeOffsetA = 0;

    this.state = 20;
  }

  /**
   * Keys are cleared before loading so a press held during the transition is not handled by the
   * new scene.
   */
  public void startScene()
  {
    Keys.clearKeys();
    mapId = ArgReader.get("MAP").getValue();
    loadMinimap(mapId + ".sm");
    this.isLoaded = true;
    loadMapImages();
    this.bossBarShown = false;
    this.sceneReady = true;
    this.gameOver = false;
    this.player.moveMode = 1;

    // In mode 1 the script reader pauses right after the scene loads.
    if (this.mode == 1)
      this.scriptRunner.suspend();
  }

  public void loadMap(String mapName)
  {
    this.map = new GameEngine(240, 320);
    this.map.loadMap(mapName, true);

    this.scriptRunner.suspend();
  }

  public void onResize(int width, int height)
  {
  }

  public int randomInt(int min, int max)
  {
    return ImageUtil.randomInt(min, max);
  }

  /**
   * Resolves a portrait: an explicit name gives "<name>.p"; otherwise a few fixed speaker names
   * map to files. One name returns the archive icon with no load, and unknown names give null. A
   * failed load is printed and also yields null.
   */
  private Image loadPortrait(String speaker, String portrait) {
    String fileName = null;
    Image image = null;
    if ((portrait != null) && (!portrait.equals("")))
      fileName = portrait + ".p";
    else if (speaker.equals("张无忌")) {
      return this.archiveIcon;
    }
    else if (speaker.equals("小昭"))
      fileName = "xz.p";
    else if (speaker.equals("宋青书"))
      fileName = "sqs.p";
    else if (speaker.equals("灭绝"))
      fileName = "mjst.p";
    else if (speaker.equals("灭绝师太"))
      fileName = "mjst.p";
    else if (speaker.equals("张翠山"))
      fileName = "zwj.p";
    else if (speaker.equals("火工头陀")) {
      fileName = "hgtt.p";
    }

    if (fileName != null)
      try
      {
        image = ImageUtil.loadImage("/pic/" + fileName);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    return image;
  }

  public void showDialog(String speaker, String text, String portrait) {
    this.speakerName = speaker;
    this.portraitImage = loadPortrait(speaker, portrait);
    this.speechPager = new TextPager(text, 210, 2, font, font.getHeight(), this.textStyle);

    this.state = 50;
    if (this.scriptRunner != null)
      this.scriptRunner.suspend();
  }

  public void showMessage(String text)
  {
    showBox(text, 0, (byte)0);
    this.scriptRunner.suspend();
  }

  public void showMessageAt(String text, int duration)
  {
    showBox(text, duration, (byte)1);
    this.scriptRunner.suspend();
  }

  public void addTask(String title, String detail)
  {
    this.taskTitles.insertElementAt(title, 0);
    this.taskDetails.insertElementAt(detail, 0);
    if (Keys.rightSoftKeyOpensMenu())
      showBanner("当前任务已更新。请使用右软键查看");
    else
      showBanner("当前任务已更新。请使用左软键查看");
  }

  public void showChoices(String prompt, NestedArray options, boolean cancelable)
  {
    String[] labels = new String[options.size()];
    for (int i = 0; i < labels.length; i++)
      labels[i] = ((NamedEntry)options.get(i)).getTitle();
    showChoiceList(prompt, labels, cancelable);
    this.scriptRunner.suspend();
  }

  public int getChoiceIndex()
  {
    return this.choiceIndex;
  }

  public void showChoiceList(String prompt, String[] options, boolean cancelable) {
    if (prompt == null)
      this.choicePrompt = null;
    else if (prompt.length() == 0)
      this.choicePrompt = null;
    else {
      this.choicePrompt = new TextPager(prompt, 180, 80, font.getHeight() / 3, font.getHeight(), font);
    }

    int itemHeight = fontHeight + 5;
    this.choiceList = new Dialog(options, 170, itemHeight, 3, font, true);
    this.choiceCancelable = cancelable;
    this.choiceIndex = -1;
    this.state = 25;
  }

  /**
   * Only one box shows at a time; later boxes queue with their kind in two parallel vectors, which
   * must stay the same length.
   */
  void showBox(String text, int duration, byte kind)
  {
    this.waitTime = duration;
    this.waitElapsed = 0L;
    TextPager box = null;
    if (kind == 0) {
      box = new TextPager(text, 220, 270, font.getHeight() / 10, font.getHeight(), font);
    }
    else if (kind == 1) {
      box = new TextPager(text, 220, 106, font.getHeight() / 10, font.getHeight(), font);
      box.centerHorizontally();
    }
    // Queue the box if another one is still showing
    if (this.messageBox == null) {
      this.messageBox = box;
      this.messageBoxKind = kind;
    }
    else {
      this.messageBoxes.addElement(box);
      this.messageKinds.addElement(new Byte(kind));
    }
    // Saves the state to return to only when not already in message state 70, so queued messages
    // don't record 70 as their return state.
    if (this.state != 70)
      this.nextState = this.state;
    this.state = 70;
  }

  public void stopMusic()
  {
    if ((volumeLevel > 0) && (bgMusic != null))
    {
      bgMusic.close();
      bgMusic = null;
    }
  }

  public void setTilePassable(int col, int row, boolean passable)
  {
    if (this.map != null)
      this.map.setPassable(col, row, passable);
  }

  /**
   * Money is clamped to 0..99,999,999 after adding. For example, 99,999,990 + 50 stores
   * 99,999,999. A negative amount is shown with its own minus sign after the loss text.
   */
  public void addMoney(int amount, boolean notify)
  {
    this.player.bag.gold += amount;

    if (this.player.bag.gold > 99999999) {
      this.player.bag.gold = 99999999;
    }
    if (this.player.bag.gold < 0) {
      this.player.bag.gold = 0;
    }
    if (notify) {
      if (amount > 0) {
        showBox("{fc=s0,bc=-1}得到  {fc=s3,bc=0}" + amount + "{fc=s0,bc=0}G", 0, (byte)1);
      }
      else
      {
        showBox("{fc=s0,bc=-1}失去  {fc=s3,bc=0}" + amount + "{fc=s0,bc=0}G", 0, (byte)1);
      }

      this.scriptRunner.suspend();
    }
  }

  public void giveEquipment(int id)
  {
    this.player.bag.addEntry(new Equipment(equipDefs[id]));
  }

  public void removeEquipment(int id)
  {
    this.player.bag.removeByItemType(equipDefs[id]);
  }

  /**
   * Equips the first matching Equipment in the bag into the slot defined for that id; nothing
   * happens if none is carried.
   */
  public void equipItem(int id)
  {
    Equipment found = null;
    for (int i = 0; i < this.player.bag.items.size(); i++) {
      Object item = this.player.bag.items.elementAt(i);
      if ((item instanceof Equipment) && (((Equipment)item).def.kind == id)) {
        found = (Equipment)item;
        break;
      }
    }
    if (found != null)
      this.player.equip(equipDefs[id].slot, found);
  }

  public void unequipSlot(int slot)
  {
    if (this.player.equipSlots[slot] != null)
      this.player.equip((byte)slot, null);
  }

  public void giveConsumable(int id, int count, boolean notify)
  {
    this.player.bag.addConsumables(consumableDefs[id], count);
    adjustSlotCount(consumableDefs[id], count, true);

    if (notify) {
      showBox("{fc=s0,bc=-1}得到  {fc=s3,bc=0}" + count + "{fc=s0,bc=-1}个{fc=s0,bc=-1}" + consumableDefs[id].name + "!", 0, (byte)1);
      if (this.scriptRunner != null)
        this.scriptRunner.suspend();
    }
  }

  /**
   * Returns the stack count of the first TextItem for this item id, read from its count field, or
   * 0 when none is held.
   */
  public int getItemCount(int id)
  {
    int count = 0;

    int i = 0; for (int size = this.player.bag.items.size(); i < size; i++) {
      Object item = this.player.bag.items.elementAt(i);
      if (((item instanceof TextItem)) && 
        (((TextItem)item).owner.type == id)) {
        count = ((TextItem)item).count;
        break;
      }
    }

    return count;
  }
  public void showSubtitle(String text) {
    addMessage(text);
  }

  public void setActorMoveRange(int id, int range) {
    Actor actor = findEntityById(id);
    if (actor != null) actor.moveRange = range;
  }

  /**
   * Centres the camera on (x, y) for a 240x320 screen; for example (300, 400) targets (180, 240).
   * With remember set, the current camera is saved in savedCameraX/savedCameraY for restoreCamera.
   */
  public void moveCameraTo(int x, int y, int step, boolean remember)
  {
    this.panMode = 0;
    this.camTargetX = (x - 120);
    this.camTargetY = (y - 160);
    this.camStepX = step;
    this.camStepY = step;
    if (remember) {
      this.savedCameraX = this.cameraX;
      this.savedCameraY = this.cameraY;
    }

    this.state = 40;

    this.scriptRunner.suspend();
  }

  public void restoreCamera(int step, boolean remember)
  {
    this.panMode = 0;
    this.camTargetX = this.savedCameraX;
    this.camTargetY = this.savedCameraY;
    this.camStepX = step;
    this.camStepY = step;
    if (remember) {
      this.savedCameraX = this.cameraX;
      this.savedCameraY = this.cameraY;
    }

    this.state = 40;

    this.scriptRunner.suspend();
  }

  /**
   * The step count is the larger axis distance divided by step, using integer division; for
   * example dx=50, dy=10, step=4 gives 12 steps and leaves 2 pixels unpanned.
   */
  public void panCamera(int dx, int dy, int step, boolean remember)
  {
    this.panMode = 1;
    this.camStepX = (dx > 0 ? step : -step);
    if (dx == 0) this.camStepX = 0;
    this.camStepY = (dy > 0 ? step : -step);
    if (dy == 0) this.camStepY = 0;
    this.panSteps = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / step : Math.abs(dy) / step);

    this.panStep = 0;
    if (remember) {
      this.savedCameraX = this.cameraX;
      this.savedCameraY = this.cameraY;
    }

    this.state = 40;

    this.scriptRunner.suspend();
  }

  /**
   * Re-entering while already waiting (state 90) neither restarts the wait nor suspends the script
   * again.
   */
  public void waitFrames(int frames) {
    if (this.state != 90) {
      startWait(frames);
      this.scriptRunner.suspend();
    }
  }

  void setLetterbox(boolean enabled, int barHeight) {
    this.letterboxOn = enabled;
    this.letterboxHeight = barHeight;
  }
  /**
   * Saves the previous position before moving so restoreCamera can return to it.
   */
  public void setCameraPosition(int x, int y) {
    this.savedCameraX = this.cameraX;
    this.savedCameraY = this.cameraY;
    this.cameraX = x;
    this.cameraY = y;
    this.map.setPosition(this.cameraX, this.cameraY);
  }

  private void startWait(int frames)
  {
    Keys.clearKeys();

    this.waitTicks = 0;
    this.waitLength = frames;
    this.state = 90;
  }

  private void setCameraFixed(boolean fixed)
  {
    this.cameraLocked = fixed;
  }

  void setWaitTime(int time) {
    this.waitTime = time;
    this.nextState = this.state;
    this.state = 60;

    this.scriptRunner.suspend();
  }

  public void shakeScreen(int duration) {
    shakeScreen(duration, 2);
  }

  private void shakeScreen(int duration, int strength) {
    if (this.map != null)
      if (duration == -1) {
        // -1 means run practically forever
        this.map.startShake(1000000000, strength);
      }
      else
        this.map.startShake(duration, strength);
  }

  public void stopScreenShake()
  {
    if (this.map != null)
      this.map.stopShake();
  }

  /**
   * There is at most one script per tile: an existing entry is replaced, and an empty or null
   * script removes it.
   */
  public void setMapScript(int x, int y, String script)
  {
    boolean found = false;
    if (script == null) script = "";
    for (int i = 0; i < this.mapScripts.size(); i++) {
      Notice entry = (Notice)this.mapScripts.elementAt(i);
      if ((entry.code == x) && (entry.duration == y)) {
        found = true;
        if (script.length() == 0) {
          this.mapScripts.removeElementAt(i);
        } else {
          entry.text = script;
        }
        break;
      }
    }
    if ((!found) && (script.length() > 0))
      this.mapScripts.addElement(new Notice(x, y, script));
  }

  public void removeMapScript(String script)
  {
    int i = 0;
    // The index is not advanced after a removal, because the next element shifts into slot i.
    while (i < this.mapScripts.size()) {
      Notice entry = (Notice)this.mapScripts.elementAt(i);
      if (entry.text.equals(script)) {
        this.mapScripts.removeElementAt(i);

        System.out.println("mapScripts=" + script);
        continue;
      }
      i++;
    }
  }

  public String getMapScript(int x, int y) {
    String script = null;

    for (int i = 0; i < this.mapScripts.size(); i++) {
      Notice entry = (Notice)this.mapScripts.elementAt(i);
      if ((entry.code == x) && (entry.duration == y)) {
        script = entry.text;
        break;
      }
    }

    return script;
  }

  public void openTask(int id) {
    startTask(id);
    this.scriptRunner.suspend();
  }

  private void startTask(int id) {
    CharacterData task = this.recordStore.getTask(id);
    if (task == null) {
      System.out.println("No Such Task: " + id);
      return;
    }
    this.acceptChosen = true;
    this.pendingTask = new SpriteHolder(task);
    this.taskOfferBox = new TextPager(task.name, this.offerWidth - 10, this.offerLines, font, fontHeight, null);

    this.state = 22;
  }

  public void completeTask(int id) {
    showTaskReward(this.recordStore.getTask(id));
    this.recordStore.finishTask(id);
    updateTaskMarker((Enemy)this.focusActor, ((Enemy)this.focusActor).def.taskGrid);
  }

  private void showTaskReward(CharacterData task) {
    String text = "奖励：";
    if (task.expReward > 0) text = text + task.expReward + "经验, ";
    if (task.goldReward > 0) text = text + task.goldReward + "G";
    player.gainExp(task.expReward);
    player.bag.gold += task.goldReward;
    showBanner(text);
  }

  /**
   * An enemy with a follow-up script hands off to that script and is not killed here; otherwise it
   * dies and the stage-clear check runs. Experience and gold are granted in both cases, and gold
   * here is not clamped.
   */
  void onActorDone(BattleUnit enemy)
  {
    if (enemy.stage == 6) this.bossBarShown = false;
    if (enemy.scriptName != null) {
      setHint(enemy.scriptName);
    }
    else {
      enemy.setAction((byte)3);
      checkStageClear();
    }
    this.player.gainExp(enemy.getKillExp());
    this.player.bag.gold += enemy.dropGold();
  }

  private void setNpcMarker(int id, int marker) {
    Actor actor = findEntityById(id);
    ((Enemy)actor).setMarkerState(marker);
  }

  private void setActorPos(int id, int x, int y) {
    Actor actor = findEntityById(id);
    actor.x = x;
    actor.y = y;
  }

  /**
   * When the sort id is not found, the loops leave def (or enemyDef) at the last array entry
   * rather than null, so the error branches only trigger on empty arrays.
   */
  public void spawnActor(int id, int sortId, byte direction, int x, int y)
  {
    this.mapId = ArgReader.get("MAP").getValue();

    ItemDef def = null;
    for (int i = 0; i < npcDefs.length; i++) {
      def = npcDefs[i];
      if (def.id == sortId) {
        break;
      }
    }
    if (def == null) try {
        throw new Exception("No Such SortID: " + sortId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    Actor actor = null;
    // Kinds 0, 5 and 6 create enemies using a matching MonsterDef; all other kinds create NPCs that
    // also take the move direction.
    switch (def.type) {
    case 0:
    case 5:
    case 6:
      MonsterDef enemyDef = null;
      for (int j = 0; j < monsterDefs.length; j++) {
        enemyDef = monsterDefs[j];
        if (enemyDef.id == sortId) {
          break;
        }
      }
      if (enemyDef == null) try {
          throw new Exception("No Such SortID: " + sortId);
        } catch (Exception e) {
          e.printStackTrace();
        }
      actor = new BattleUnit(id, enemyDef, x, y);
      break;
    default:
      actor = new Enemy(id, def, x, y);
      ((Enemy)actor).setMoveDir(direction);
    }

    if (actor != null) {
      actor.setDirection(direction);

      addSprite(actor);
      if ((!actor.instant) && (this.scriptRunner != null))
        this.scriptRunner.suspend();
    }
  }

  void setUnitLevel(int sortId, int level) {
    for (int i = 0; i < this.actors2.size(); i++) {
      Actor actor = (Actor)this.actors2.elementAt(i);
      if (actor.sortId == sortId) {
        ((BattleUnit)actor).level = ((byte)level);
        ((BattleUnit)actor).loadStats();
      }
    }
  }

  // Picks the NPC's marker from the states of the tasks listed in the action grid
  private void updateTaskMarker(Enemy npc, String taskGrid) {
    this.recordStore.setHeroLevel(this.player.level);
    short[][] grid = ImageUtil.parseShortGrid(taskGrid);
    boolean matched = false;
    for (int i = 0; i < grid[0].length; i++) {
      switch (this.recordStore.taskStates[grid[0][i]]) {
      case 0:
        if ((grid[1][i] != 0) && (grid[1][i] != 1)) break;
        matched = true;
        npc.markerState = 0; break;
      case 1:
        if ((grid[1][i] != 0) && (grid[1][i] != 1)) break;
        matched = true;
        npc.markerState = 1; break;
      case 2:
        if ((grid[1][i] != 0) && (grid[1][i] != 2)) break;
        matched = true;
        npc.markerState = 2; break;
      case 3:
        if ((grid[1][i] != 0) && (grid[1][i] != 2)) break;
        matched = true;
        npc.markerState = 3; break;
      // State 5 sets the marker and continues to the next entry, so a later matching entry can
      // still overwrite it; if none matches, the last reset below may win.
      case 5:
        npc.markerState = 5;
        continue;
      }

      // The first matching entry decides the marker; a non-matching entry resets it to -1 before
      // the next one is tried.
      if (matched) {
        return;
      }
      npc.markerState = -1;
    }
  }

  public void placeHeroAt(int tileX, int tileY, byte direction)
  {
    this.player.tileX = tileX; this.player.tileY = tileY;
    this.player.setDirection(direction);
    this.player.syncPosition();
    if (this.ally != null) {
      this.ally.tileX = tileX; this.ally.tileY = tileY;
      this.ally.setDirection(direction);
      this.ally.syncPosition();
    }
    centerCameraOnHero();
  }

  /**
   * The old hero's assets are released and it is removed from actors2; createHero builds a new
   * Companion, all quickSlots are set to -1, and the new hero is added.
   */
  public void replaceHero(int heroType)
  {
    this.player.releaseAssets();
    this.actors2.removeElement(this.player);
    createHero(heroType);
    for (int i = 0; i < quickSlots.length; i++)
      quickSlots[i] = -1;
    addSprite(this.player);
  }

  public void setActorDirection(int id, byte direction) {
    Actor actor = findEntityById(id);
    if (actor != null)
      actor.setDirection(direction);
  }

  public void setBusy(boolean busy) {
    this.slotBarHidden = busy;
  }

  private void allocActorArrays(int count) {
    this.actors = new Actor[count];
    this.actorDirections = new int[count];
    this.actorSpeeds = new int[count];
    this.actorDistances = new int[count];
    this.actorTravelled = new int[count];
  }

  public void queueMove(int id, int direction, int speed, int distance)
  {
    allocActorArrays(1);
    this.actors[0] = findEntityById(id);
    this.actorDirections[0] = direction;
    this.actorSpeeds[0] = speed; this.actorDistances[0] = distance;
    this.actorTravelled[0] = 0;

    this.state = 100;
    this.scriptRunner.suspend();
  }

  public void queueMoves(NestedArray ids, NestedArray directions, NestedArray speeds, NestedArray distances) {
    int count = ids.size();
    allocActorArrays(count);
    for (int j = 0; j < count; j++) {
      this.actors[j] = findEntityById(((Command)ids.get(j)).getValue());
      this.actorDirections[j] = parseDirection(((NamedEntry)directions.get(j)).getTitle());
      this.actorSpeeds[j] = ((Command)speeds.get(j)).getValue();
      this.actorDistances[j] = ((Command)distances.get(j)).getValue();
      this.actorTravelled[j] = 0;
    }

    this.state = 100;
    this.scriptRunner.suspend();
  }

  /**
   * Unrecognised names, including "d", map to direction 1 (down).
   */
  private byte parseDirection(String name) {
    name = name.toLowerCase();
    if (name.compareTo("u") == 0) return 0;
    if (name.compareTo("l") == 0) return 2;
    if (name.compareTo("r") == 0) return 3;

    return 1;
  }


    /**
     * Queues the same move (direction, speed per tick, distance) for every actor id; state 100
     * runs it.
     */
    public void queueGroupMove(NestedArray ids, int direction, int speed, int distance) {
        int count = ids.size();
        allocActorArrays(count);

        for (int i = 0; i < count; i++) {
            // Ids -1 and -2 resolve to the player and the ally; an unknown id leaves a null entry
            // in actors.
            actors[i] = findEntityById(((Command) ids.get(i)).getValue());
            actorDirections[i] = direction;
            actorSpeeds[i] = speed;
            actorDistances[i] = distance;
            actorTravelled[i] = 0;
        }

        // State 100 is set for the loaded actors before the script runner is suspended.
        state = 100;
        scriptRunner.suspend();
    }

    /**
     * Queues a move of the player (direction, speed, distance).
     */
    private void queuePlayerMove(int direction, int speed, int distance, boolean followHero) {
        allocActorArrays(1);
        actors[0] = this.player;
        actorDirections[0] = direction;
        actorSpeeds[0] = speed;
        actorDistances[0] = distance;
        actorTravelled[0] = 0;
        this.followHero = followHero;
        state = 100;
    }

    public void movePlayer(int direction, int speed, int distance, boolean followHero) {
        queuePlayerMove(direction, speed, distance, followHero);
        scriptRunner.suspend();
    }

    /**
     * 通过ID查找实体
     */
    private Actor findEntityById(int id) {
        if (id == -1) return this.player;
        if (id == -2) return this.ally;

        for (int i = actors2.size() - 1; i >= 0; i--) {
            Actor e = (Actor) actors2.elementAt(i);
            if (e != null && e.id == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * 设置实体标志
     */
    private void setEntityFlag(int id, boolean flag) {
        // findEntityById returns null for an unknown id, and this dereferences it without a check.
        Actor e = findEntityById(id);
        e.active = !flag;
    }

    /**
     * 通过ID删除实体
     */
    private void removeEntityById(int id) {
        // Removes only the last matching entry; earlier duplicates with the same id remain.
        for (int i = actors2.size() - 1; i >= 0; i--) {
            Actor e = (Actor) actors2.elementAt(i);
            if (e != null && e.id == id) {
                actors2.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Sets the script name of the actor with this id: slot 0 sets scriptName, any other slot
     * imageNameB.
     */
    public void setActorScript(int id, String script, int slot) {
        Actor e = findEntityById(id);
        if (e != null) {
            // An empty string is stored as null, so both clear the script name.
            if (script != null && script.length() == 0) script = null;
            // Flag 0 selects scriptName; any other value selects imageNameB.
            if (slot == 0) {
                e.scriptName = script;
            } else {
                e.imageNameB = script;
            }
        }
    }

    /**
     * 获取年份
     */
    public int getYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.YEAR);
    }

    /**
     * 获取月份
     */
    public int getMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar months are zero-based, so 1 is added to give 1 to 12.
        return cal.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取天数
     */
    public int getDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取小时
     */
    public int getHour() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // HOUR_OF_DAY gives the 24-hour value, 0 to 23.
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取分钟
     */
    public int getMinute() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.MINUTE);
    }

    /**
     * 加载存档名称
     */
    private void loadSaveNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An empty store is closed and left, so the default titles, infos and flags stay in
            // place.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Titles, infos and flags are read in the same order saveSaveNames writes them; the
            // array lengths fix how many of each are read.
            for (int i = 0; i < archiveTitles.length; i++) {
                archiveTitles[i] = dis.readUTF();
            }
            for (int i = 0; i < archiveInfos.length; i++) {
                archiveInfos[i] = dis.readUTF();
            }
            for (int i = 0; i < saveFlags.length; i++) {
                saveFlags[i] = dis.readByte();
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存存档名称
     */
    private void saveSaveNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < archiveTitles.length; i++) {
                dos.writeUTF(archiveTitles[i]);
            }
            for (int i = 0; i < archiveInfos.length; i++) {
                dos.writeUTF(archiveInfos[i]);
            }
            for (int i = 0; i < saveFlags.length; i++) {
                dos.writeByte(saveFlags[i]);
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载游戏
     */
    private void loadGame(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An empty store is closed and left, and leaves player, ally and the lists as they
            // were.
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return;
            }
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // The record layout read here must match saveGame field for field: player, an ally
            // flag byte (1 means an ally follows), the quickSlots ints with an extra itemSlotCounts int
            // after each entry past index 3, the ArgReader pairs, then the text line pairs.
            // Changing either method alone shifts every later read.
            this.player = Companion.load(dis);
            if (dis.readByte() == 1) {
                this.ally = Player2.load(dis);
            }

            for (int i = 0; i < quickSlots.length; i++) {
                quickSlots[i] = dis.readInt();
                // Entries 0 to 3 carry no count; from index 4 on, each entry is followed by one
                // count int stored at i - 4, so itemSlotCounts must hold at least quickSlots.length - 4
                // ints or this throws.
                if (i > 3) itemSlotCounts[i - 4] = dis.readInt();
                // A negative value marks an empty entry and is restored into quickSlots without
                // touching the player; a non-negative value past index 3 is used as an index into
                // consumableDefs, which must already be loaded.
                if (quickSlots[i] >= 0) {
                    if (i < 4) {
                        this.player.setSkillSlot(i, quickSlots[i]);
                    } else {
                        this.player.buildSlotIcon(
                            this.player.itemSheet, this.player.itemSlots,
                            i - 4, consumableDefs[quickSlots[i]].iconIndex,
                            this.player.itemW, this.player.itemH
                        );
                    }
                }
            }

            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                ArgReader.put(dis.readUTF(), new Command(dis.readInt()));
            }

            // Text lines are appended, not replaced, so loading into lists that already hold
            // entries keeps the old ones ahead of the saved ones.
            size = dis.readInt();
            for (int i = 0; i < size; i++) {
                taskTitles.addElement(dis.readUTF());
                taskDetails.addElement(dis.readUTF());
            }

            dis.close();
            bais.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存游戏
     */
    private void saveGame(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // player must be non-null here; a null ally is written as flag byte 0 so loadGame
            // skips reading one.
            player.save(dos);
            if (ally != null) {
                dos.writeByte(1);
                ally.save(dos);
            } else {
                dos.writeByte(0);
            }

            for (int i = 0; i < quickSlots.length; i++) {
                dos.writeInt(quickSlots[i]);
                if (i > 3) dos.writeInt(itemSlotCounts[i - 4]);
            }

            // entries() is read as a flat array of alternating keys and values, so its length is
            // taken as twice the pair count; for 6 elements, 3 pairs are written.
            Object[] entries = ArgReader.entries();
            int size = entries.length / 2;
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                dos.writeUTF((String) entries[i * 2]);
                dos.writeInt(((Command) entries[i * 2 + 1]).getValue());
            }

            // taskDetails is indexed by the same i, so it must be at least as long as taskTitles.
            dos.writeInt(taskTitles.size());
            for (int i = 0; i < taskTitles.size(); i++) {
                dos.writeUTF((String) taskTitles.elementAt(i));
                dos.writeUTF((String) taskDetails.elementAt(i));
            }

            byte[] data = baos.toByteArray();
            // Record 1 is the only record used: it is added when the store is empty and
            // overwritten afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找待处理实体
     */
    private Actor findTalkTarget() {
        for (int i = 0; i < visibleActors.size(); i++) {
            Actor e = (Actor) visibleActors.elementAt(i);
            // Only actors in stage 1, 10 or 11 that are enabled and touching the player
            // (collidesWith) qualify; the first in list order is returned.
            if ((e.stage == 1 || e.stage == 11 || e.stage == 10)
                && e.active && player.collidesWith(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Loads the NPC/object definitions (/npc.tbd).
     */
    private void loadNpcDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            npcDefs = new ItemDef[size];
            for (int i = 0; i < size; i++) {
                npcDefs[i] = new ItemDef();
                npcDefs[i].id = dis.readShort();
                npcDefs[i].name = dis.readUTF();
                npcDefs[i].description = dis.readUTF();
                // Each entry in the list is separated by ';', and within an entry the image name
                // and palette are separated by ','. A missing palette defaults to "0", so "a,2;b"
                // gives images a and b with palettes 2 and 0.
                String[] arr = ImageUtil.splitString(dis.readUTF(), ';');
                npcDefs[i].imageNames = new String[arr.length];
                npcDefs[i].paletteNames = new String[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = ImageUtil.splitString(arr[j], ',');
                    npcDefs[i].imageNames[j] = arr2[0];
                    if (arr2.length > 1) {
                        npcDefs[i].paletteNames[j] = arr2[1];
                    } else {
                        npcDefs[i].paletteNames[j] = "0";
                    }
                }
                npcDefs[i].type = dis.readByte();
                npcDefs[i].taskGrid = dis.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载怪物定义
     */
    private void loadMonsterDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            // 单位的基础数据从 id 为 200 的条目开始，找不到时从 0 开始
            int offset = 0;
            for (int i = 0; i < npcDefs.length; i++) {
                if (npcDefs[i].id == 200) {
                    offset = i;
                    break;
                }
            }

            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            monsterDefs = new MonsterDef[size];
            for (int i = 0; i < size; i++) {
                monsterDefs[i] = new MonsterDef();
                monsterDefs[i].id = dis.readShort();
                // npcDefs must hold at least offset + size entries, or this index is out of
                // range. The image and palette arrays are shared with the base type rather than
                // copied.
                monsterDefs[i].name = npcDefs[offset + i].name;
                monsterDefs[i].description = npcDefs[offset + i].description;
                monsterDefs[i].imageNames = npcDefs[offset + i].imageNames;
                monsterDefs[i].paletteNames = npcDefs[offset + i].paletteNames;
                monsterDefs[i].type = npcDefs[offset + i].type;
                monsterDefs[i].maxHp = dis.readInt();
                monsterDefs[i].maxMp = dis.readInt();
                monsterDefs[i].baseDefense = dis.readShort();
                monsterDefs[i].critChance = dis.readByte();
                monsterDefs[i].dodgeChance = dis.readShort();
                monsterDefs[i].expPercent = dis.readInt();
                monsterDefs[i].skillEnergy = dis.readByte();
                monsterDefs[i].gold = dis.readInt();
                monsterDefs[i].hpGrowth = dis.readShort();
                monsterDefs[i].mpGrowth = dis.readShort();
                monsterDefs[i].defenseGrowth = dis.readShort();
                monsterDefs[i].dodgeGrowth = dis.readShort();
                monsterDefs[i].retargetInterval = dis.readInt();
                String[] arr = ImageUtil.splitString(dis.readUTF(), ';');
                monsterDefs[i].actionChances = new byte[arr.length];
                monsterDefs[i].actionAttackGrowth = new byte[arr.length];
                monsterDefs[i].actionAttacks = new short[arr.length];
                monsterDefs[i].actionRanges = new short[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    // Each action entry needs all four comma fields (id, count, damage, range);
                    // fewer raises an index error.
                    String[] arr2 = ImageUtil.splitString(arr[j], ',');
                    monsterDefs[i].actionChances[j] = Byte.parseByte(arr2[0]);
                    monsterDefs[i].actionAttackGrowth[j] = Byte.parseByte(arr2[1]);
                    monsterDefs[i].actionAttacks[j] = Short.parseShort(arr2[2]);
                    monsterDefs[i].actionRanges[j] = Short.parseShort(arr2[3]);
                }
                monsterDefs[i].solid = (dis.readByte() == 1);
                monsterDefs[i].facingRule = dis.readByte();
                arr = ImageUtil.splitString(dis.readUTF(), ';');
                monsterDefs[i].lootIds = new byte[arr.length];
                monsterDefs[i].lootChances = new byte[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = ImageUtil.splitString(arr[j], ',');
                    monsterDefs[i].lootIds[j] = Byte.parseByte(arr2[0]);
                    // A missing count leaves the default 0.
                    if (arr2.length > 1) {
                        monsterDefs[i].lootChances[j] = Byte.parseByte(arr2[1]);
                    }
                }
                monsterDefs[i].sightRange = dis.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Loads the pet definitions (/pet.tbd).
     */
    private void loadPetDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            petDefs = new ActionDef[size];
            for (int i = 0; i < size; i++) {
                petDefs[i] = new ActionDef();
                // The sort id is stored as a signed byte, so values above 127 read back
                // negative.
                petDefs[i].sortId = dis.readByte();
                petDefs[i].portraitName = dis.readUTF();
                petDefs[i].name = dis.readUTF();
                String[] arr = ImageUtil.splitString(dis.readUTF(), ';');
                petDefs[i].imageNames = new String[arr.length];
                petDefs[i].paletteNames = new String[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = ImageUtil.splitString(arr[j], ',');
                    petDefs[i].imageNames[j] = arr2[0];
                    if (arr2.length > 1) {
                        petDefs[i].paletteNames[j] = arr2[1];
                    } else {
                        petDefs[i].paletteNames[j] = "0";
                    }
                }
                petDefs[i].attackRange = dis.readShort();
                petDefs[i].energyCap = dis.readShort();
                petDefs[i].fusionRate = dis.readShort();
                petDefs[i].defense = dis.readShort();
                petDefs[i].hitPoints = dis.readInt();
                petDefs[i].dodgeChance = dis.readShort();
                petDefs[i].critChance = dis.readByte();
                petDefs[i].teleportRange = dis.readShort();
                petDefs[i].attack = dis.readShort();
                // Only the first field is required; the later ones keep their defaults when
                // absent. For example, "3,10" sets fireChance 3 and fireSeconds 10 but leaves
                // fireDamage unchanged.
                String[] arr2 = ImageUtil.splitString(dis.readUTF(), ',');
                petDefs[i].fireChance = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    petDefs[i].fireSeconds = Short.parseShort(arr2[1]);
                }
                if (arr2.length > 2) {
                    petDefs[i].fireDamage = Short.parseShort(arr2[2]);
                }
                // The hit effect has no Y field; only the miss effect reads a third value.
                arr2 = ImageUtil.splitString(dis.readUTF(), ',');
                petDefs[i].iceChance = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    petDefs[i].iceSeconds = Short.parseShort(arr2[1]);
                }
                arr2 = ImageUtil.splitString(dis.readUTF(), ',');
                petDefs[i].poisonChance = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    petDefs[i].poisonSeconds = Short.parseShort(arr2[1]);
                }
                if (arr2.length > 2) {
                    petDefs[i].poisonDamage = Short.parseShort(arr2[2]);
                }
                petDefs[i].elementType = dis.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载掉落类型定义
     */
    private void loadStoneDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            stoneDefs = new GemType[size];
            for (int i = 0; i < size; i++) {
                stoneDefs[i] = new GemType();
                stoneDefs[i].id = dis.readByte();
                stoneDefs[i].name = dis.readUTF();
                stoneDefs[i].description = dis.readUTF();
                stoneDefs[i].critBonus = dis.readByte();
                stoneDefs[i].lifeSteal = dis.readByte();
                String[] arr = ImageUtil.splitString(dis.readUTF(), ',');
                // iceChance is parsed as a byte, while iceSeconds is parsed as a short.
                stoneDefs[i].iceChance = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    stoneDefs[i].iceSeconds = Short.parseShort(arr[1]);
                }
                arr = ImageUtil.splitString(dis.readUTF(), ',');
                stoneDefs[i].fireChance = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    stoneDefs[i].fireSeconds = Short.parseShort(arr[1]);
                }
                if (arr.length > 2) {
                    stoneDefs[i].fireDamage = Short.parseShort(arr[2]);
                }
                arr = ImageUtil.splitString(dis.readUTF(), ',');
                stoneDefs[i].poisonChance = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    stoneDefs[i].poisonSeconds = Short.parseShort(arr[1]);
                }
                if (arr.length > 2) {
                    stoneDefs[i].poisonDamage = Short.parseShort(arr[2]);
                }
                stoneDefs[i].price = dis.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }


	/**
	 * Record layout: an int count, then fixed fields per entry. Fields read as UTF hold comma
	 * lists in which only the first number is required.
	 */
	private void loadEquipDefs(String path) {
		InputStream stream = null;
		DataInputStream stream1 = null;
		try {
			stream = this.getClass().getResourceAsStream(path);
			stream1 = new DataInputStream(stream);
			int count = stream1.readInt();
			equipDefs = new ItemInfo[count];
			for (int i = 0; i < count; i++) {
				equipDefs[i] = new ItemInfo();
				equipDefs[i].kind = stream1.readByte();
				equipDefs[i].name = stream1.readUTF();
				equipDefs[i].iconIndex = stream1.readByte();
				equipDefs[i].weaponSheet = stream1.readUTF();
				equipDefs[i].iconPath = stream1.readUTF();
				equipDefs[i].price = stream1.readInt();
				equipDefs[i].hpBonus = stream1.readShort();
				equipDefs[i].mpBonus = stream1.readShort();
				equipDefs[i].attack = stream1.readShort();
				equipDefs[i].defense = stream1.readShort();
				equipDefs[i].dodgeBonus = stream1.readShort();
				equipDefs[i].slot = stream1.readByte();
				equipDefs[i].rarity = stream1.readByte();
				// A list such as "3,50" sets iceChance 3 and iceSeconds 50; an empty first field makes
				// Byte.parseByte throw.
				String[] ss = ImageUtil.splitString(stream1.readUTF(), ',');
				equipDefs[i].iceChance = Byte.parseByte(ss[0]);
				if (ss.length > 1) {
					equipDefs[i].iceSeconds = Short.parseShort(ss[1]);
				}

				String[] ss1 = ImageUtil.splitString(stream1.readUTF(), ',');
				equipDefs[i].fireChance = Byte.parseByte(ss1[0]);
				if (ss1.length > 1) {
					equipDefs[i].fireSeconds = Short.parseShort(ss1[1]);
				}

				if (ss1.length > 2) {
					equipDefs[i].fireDamage = Short.parseShort(ss1[2]);
				}

				String[] ss2 = ImageUtil.splitString(stream1.readUTF(), ',');
				equipDefs[i].poisonChance = Byte.parseByte(ss2[0]);
				if (ss2.length > 1) {
					equipDefs[i].poisonSeconds = Short.parseShort(ss2[1]);
				}

				if (ss2.length > 2) {
					equipDefs[i].poisonDamage = Short.parseShort(ss2[2]);
				}

				equipDefs[i].level = stream1.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (stream1 != null) {
					stream1.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same layout rules as loadEquipDefs; field order must match the file exactly, since there are
	 * no markers between fields.
	 */
	private void loadConsumableDefs(String path) {
		InputStream stream = null;
		DataInputStream stream1 = null;

		try {
			stream = this.getClass().getResourceAsStream(path);
			stream1 = new DataInputStream(stream);
			int count = stream1.readInt();
			consumableDefs = new Animation2[count];
			for (int i = 0; i < count; i++) {
				consumableDefs[i] = new Animation2();
				consumableDefs[i].type = stream1.readByte();
				consumableDefs[i].name = stream1.readUTF();
				consumableDefs[i].category = stream1.readByte();
				consumableDefs[i].description = stream1.readUTF();
				consumableDefs[i].price = stream1.readInt();
				consumableDefs[i].healPercent = stream1.readByte();
				consumableDefs[i].attackBonus = stream1.readByte();
				consumableDefs[i].mpPercent = stream1.readByte();
				consumableDefs[i].defenseBonus = stream1.readByte();
				consumableDefs[i].duration = stream1.readShort();
				consumableDefs[i].iconIndex = stream1.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				if (stream1 != null) {
					stream1.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Releases loaded actors, clears every per-map list and the image cache, then puts the player,
	 * and the ally if present, back as the only sprites.
	 */
	private void resetBattleState() {
		for (int i = 0; i < actors2.size(); i++) {
			Actor actor = (Actor) actors2.elementAt(i);
			// Actors in stage 0 or 9 are skipped, not released, but are still dropped from the
			// list below.
			if (actor != null && actor.stage != 0 && actor.stage != 9) {
				actor.release();
			}
		}

		Keys.cache.clear();
		actors2.removeAllElements();
		mapScripts.removeAllElements();
		visibleActors.removeAllElements();
		collidables.removeAllElements();
		roamingActors.removeAllElements();
		propActors.removeAllElements();
		debris.removeAllElements();
		projectiles.removeAllElements();
		areaEffects.removeAllElements();
		// The player is added again after the list is cleared, so player must be non-null here.
		addSprite(player);
		player.reset();
		player.clearTimers();
		if (ally != null) {
			addSprite(ally);
		}
	}

	private void loadMapImages() {
		damageDigits = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("shanghai.p").toString());
		critDigits = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("baoji.p").toString());
		healDigits = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("huifu.p").toString());
		comboImage = ImageUtil.loadImage((new StringBuffer()).append(dataPath).append("lian.p").toString());
		Image[] images = new Image[1];
		images[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("attack.p").toString());
		attackAnim = Animation.load((new StringBuffer()).append(spritePath).append("attack.n").toString(), images);
		Image[] images1 = new Image[1];
		images1[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("fire_e.p").toString());
		elementEffectAnim = Animation.load((new StringBuffer()).append(spritePath).append("effect.n").toString(), images1);
		Image[] images2 = new Image[1];
		images2[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("sprite.p").toString());
		skillSprite = Animation.load((new StringBuffer()).append(spritePath).append("sprite.n").toString(), images2);
		Image[] images3 = new Image[1];
		images3[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("bingdong.p").toString());
		bingdongAnim = Animation.load((new StringBuffer()).append(spritePath).append("bingdong.n").toString(), images3);
	}

	public void addSprite(Actor sprite) {
		actors2.addElement(sprite);
	}

	public void spawnUnit(int id, int typeId, byte direction, int x, int y, boolean isPlayerSide) {
		// Only advances i, and the result is never used.
		for (int i = 0; i < npcDefs.length && npcDefs[i].id != typeId; i++) {
		}

		MonsterDef unitType = null;

		// If no type matches, unitType is left as the last entry in the table, not null.
		for (int i = 0; i < monsterDefs.length; i++) {
			unitType = monsterDefs[i];
			if (unitType.id == typeId) {
				break;
			}
		}

		Actor sprite = new BattleUnit(id, unitType, x, y, isPlayerSide);
		sprite.active = true;
		if (sprite != null) {
			sprite.setDirection(direction);
			addSprite(sprite);
		}
	}

	public void spawnNpc(int id, int typeId, byte direction, int x, int y) {
		ItemDef npcDef = null;

		int i;
		// As in spawnUnit, a missing id leaves the last ItemDef selected; an empty table
		// passes null.
		for (i = 0; i < npcDefs.length; i++) {
			npcDef = npcDefs[i];
			if (npcDef.id == typeId) {
				break;
			}
		}

		for (i = 0; i < monsterDefs.length && monsterDefs[i].id != typeId; i++) {
		}

		Actor sprite = new Enemy(id, npcDef, x, y);
		if (sprite != null) {
			sprite.setDirection(direction);
			addSprite(sprite);
		}
	}

	public void startIfSmallMode() {
		if (ArgReader.get("SMALL").getValue() == 1) {
			initClimb();
		} else {
			chancesLeft = 6; // off the cliff: the next climb begins with the full count
		}
	}

	public void initClimb() {
		resetClimb();
		climbRow = 0;
		climbRowY = new int[18];
		climbRowX = new int[18];
		rowLanes = new byte[18];
		laneXs = new int[3];

		// Lays out 18 rows, 108 px apart from y=142, each in a random lane: 0 is the left edge, 1
		// the center, 2 the right edge at pixelWidth-70.
		for (int i = 0; i < 18; i += 1) {
			int lane = ImageUtil.randomInt(0, 3);
			int laneX = 0;
			if (lane == 0) {
				laneX = 0;
			} else if (lane == 1) {
				// Center lane for a 60 px wide piece; with pixelWidth 240 this gives (240-60)/2 =
				// 90.
				laneX = (map.pixelWidth - 60 >> 1);
			} else {
				laneX = map.pixelWidth - 70;
			}

			rowLanes[i] = (byte) lane;
			// Row 0 always uses the center x, but rowLanes[0] is set to 2, not to the center lane
			// code 1.
			if (i == 0) {
				rowLanes[0] = 2;
				laneX = (map.pixelWidth - 60 >> 1);
			}

			spawnNpc(i, 62, (byte) 0, laneX, 142 + i * 108);
			// Slot points sit at the middle of the piece (x+30) and 10 px below its top.
			climbRowX[i] = laneX + 30;
			climbRowY[i] = 142 + i * 108 + 10;
		}

		laneXs[0] = 30;
		laneXs[1] = (map.pixelWidth - 60 >> 1) + 30;
		laneXs[2] = map.pixelWidth - 40;
		// Ids 198 and 199 must not clash with the row ids 0..17, because findEntityById looks them
		// up right after.
		spawnNpc(198, 63, (byte) 0, 0, 0);
		spawnNpc(199, 23, (byte) 0, 0, 0);
		cursorSprite = findEntityById(199);
		companionActor = findEntityById(198);
		switch (rowLanes[1]) {
		case 0:
			companionActor.setDirection((byte) 0);
			break;
		case 1:
			companionActor.setDirection((byte) 1);
			break;
		case 2:
			companionActor.setDirection((byte) 2);
		}

		companionActor.x = climbRowX[1] - 10;
		companionActor.y = climbRowY[1] + 10;
		companionActor.done = true;
		cursorSprite.done = false;
		cursorSprite.x = player.x;
		cursorSprite.y = player.y;
		// Each start uses up one chance; nothing here checks it against zero, so the byte can go
		// negative.
		--chancesLeft;
		chosenLane = 2;
		falling = false;
	}

	public void resetClimb() {
		fallSpeed = 8;
		gravity = 4;
		climbRow = 0;
		climbRowX = null;
		climbRowY = null;
		cursorSprite = null;
		jumpPhase = 0;
		laneXs = null;
	}

	public void addMessage(String text) {
		// Full-width 240 px panel starting at x = 240; only a message queued onto an empty ticker
		// starts moving at once, while later ones wait until updateTicker starts them.
		TextPager panel = new TextPager(text, 240, 1, font, font.getHeight() + 2);
		panel.tickerX = 240;
		if (this.tickerMessages.isEmpty()) {
			panel.moving = true;
		} else {
			panel.moving = false;
		}

		this.tickerMessages.addElement(panel);
		this.tickerShown = true;
	}

	/**
	 * Builds the loot for a defeated unit and spawns it as pickup sprites; does nothing while
	 * dropsEnabled is false.
	 */
	void dropLoot(BattleUnit unit) {
		if (!dropsEnabled) {
			return;
		}

		Vector drops = new Vector(9);
		// A coin flip, 0 or 1, that picks between the two candidates in each case below.
		int roll = ImageUtil.randomInt(0, 2);
		switch (unit.sortId) {
		case 202:
			// Type 202 drops only above level 5; below 40 it uses one pair of entries, from 40 up
			// the other.
			if (unit.level > 5) {
				if (unit.level < 40) {
					if (roll == 0) {
						drops.addElement(new Equipment(equipDefs[14]));
					} else {
						drops.addElement(new Equipment(equipDefs[19]));
					}
				} else if (roll == 0) {
					drops.addElement(new Equipment(equipDefs[16]));
				} else {
					drops.addElement(new Equipment(equipDefs[20]));
				}
			}
			break;
		case 203:
			if (roll == 0) {
				drops.addElement(new Equipment(equipDefs[12]));
			} else {
				drops.addElement(new Equipment(equipDefs[22]));
			}
			break;
		case 206:
			if (roll == 0) {
				drops.addElement(new Equipment(equipDefs[13]));
			} else {
				drops.addElement(new Equipment(equipDefs[17]));
			}
			break;
		case 220:
			if (roll == 0) {
				drops.addElement(new Equipment(equipDefs[15]));
			} else {
				drops.addElement(new Equipment(equipDefs[24]));
			}
			break;
		case 222:
			if (roll == 0) {
				drops.addElement(new Equipment(equipDefs[21]));
			} else {
				drops.addElement(new Equipment(equipDefs[25]));
			}
			break;
		case 233:
			if (roll == 0) {
				drops.addElement(new Equipment(equipDefs[16]));
			} else {
				drops.addElement(new Equipment(equipDefs[20]));
			}
			break;
		default:
		}

		// The type-specific drops above add at most one entry, so this test never blocks the 15%
		// consumable drop.
		if (drops.size() >= 9) {
		} else if (ImageUtil.randomInt(0, 100) < 15) {
			if (unit.level < 10) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new TextItem(consumableDefs[0], 1));
				} else {
					drops.addElement(new TextItem(consumableDefs[4], 1));
				}
			} else if (unit.level < 20) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new TextItem(consumableDefs[1], 1));
				} else {
					drops.addElement(new TextItem(consumableDefs[5], 1));
				}
			} else if (unit.level < 30) {
				if (ImageUtil.randomInt(0, 2) == 0) {
					drops.addElement(new TextItem(consumableDefs[2], 1));
				} else {
					drops.addElement(new TextItem(consumableDefs[6], 1));
				}
			} else if (ImageUtil.randomInt(0, 2) == 0) {
				drops.addElement(new TextItem(consumableDefs[3], 1));
			} else {
				drops.addElement(new TextItem(consumableDefs[7], 1));
			}
		}

		// Indexes monsterDefs by sortId - 200, so sortId must be at least 200 and within the table,
		// or this throws.
		for (int i = 0; i < monsterDefs[unit.sortId - 200].lootChances.length; i++) {
			if (ImageUtil.randomInt(0, 100) < monsterDefs[unit.sortId - 200].lootChances[i]) {
				drops.addElement(new ColorText(stoneDefs[monsterDefs[unit.sortId - 200].lootIds[i]], 1));
			}
		}

		// This sprite is added for every defeated unit, even when the drop list below ends up
		// empty.
		addSprite(
				new Enemy(
						-100, npcDefs[54], unit.x, unit.y, (byte) 8, (byte) 10, 300, (ImageUtil.randomInt(
								0, 2) == 1), this.player, null));
		int size = drops.size();
		if (size <= 0) {
			return;
		} else if (size == 1) {
			this.addSprite(new Enemy(-100 - size, npcDefs[25], unit.x, unit.y, (byte) 8, (byte) 10, 300,
					(ImageUtil.randomInt(0, 2) == 1), this.player, drops.elementAt(0)));
			return;
		}

		// scatter the drops over random cells of a 3x3 grid around the unit
		Vector cells = new Vector(9);

		for (int i = 0; i < 9; ++i) {
			cells.addElement(new Integer(i));
		}

		// Picks distinct cells by drawing from the shrinking list, so no two drops share a cell;
		// stops as soon as every drop is placed.
		for (int i = 0; i < 9; ++i) {
			int pick = ImageUtil.randomInt(0, cells.size());
			Integer cell = (Integer) cells.elementAt(pick);
			cells.removeElementAt(pick);
			// Cell 0..8 maps to a column offset of -1..1 and a row offset of -1..1, 30 px apart;
			// cell 5 gives (+30, 0).
			int dropX = unit.x + (cell.intValue() % 3 - 1) * 30;
			int dropY = unit.y + (cell.intValue() / 3 - 1) * 30;
			// Clamps each drop at least 15 px inside the map edges, so drops near a border can
			// land on top of each other.
			if (dropX < 15) {
				dropX = 15;
			}

			if (dropX > this.map.pixelWidth - 15) {
				dropX = this.map.pixelWidth - 15;
			}

			if (dropY < 15) {
				dropY = 15;
			}

			if (dropY > this.map.pixelHeight - 15) {
				dropY = this.map.pixelHeight - 15;
			}

			// Decremented before use, so drops are taken from the end of the Vector and the id
			// becomes -100 - (drops left).
			--size;
			this.addSprite(new Enemy(-100 - size, npcDefs[25], dropX, dropY, (byte) 8, (byte) 10, 300,
					(ImageUtil.randomInt(0, 2) == 1), this.player, drops.elementAt(size)));
			if (size <= 0) {
				break;
			}
		}

	}

	/**
	 * False if any living collidable overlaps the player's attack box for the direction it faces;
	 * only directions 0 to 3 are checked.
	 */
	public boolean isAreaFree() {
		for (int i = 0; i < collidables.size(); i++) {
			Actor collidable = (Actor) collidables.elementAt(i);
			// Every element of collidables must be a BattleUnit or this cast fails.
			if (!((BattleUnit) collidable).isDead()) {
				switch (player.dir) {
				case 0:
					// Direction 1 uses box 2 and direction 2 uses box 1, so the attackOffsets rows
					// are not in direction order.
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[0][0], player.y + attackOffsets[0][1],
							attackSizes[0][0], attackSizes[0][1], collidable.x + collidable.frame.boxB.x,
							collidable.y + collidable.frame.boxB.y, collidable.frame.boxB.w,
							collidable.frame.boxB.h)) {
						return false;
					}
					break;
				case 1:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[2][0], player.y + attackOffsets[2][1],
							attackSizes[2][0], attackSizes[2][1], collidable.x + collidable.frame.boxB.x,
							collidable.y + collidable.frame.boxB.y, collidable.frame.boxB.w,
							collidable.frame.boxB.h)) {
						return false;
					}
					break;
				case 2:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[1][0], player.y + attackOffsets[1][1],
							attackSizes[1][0], attackSizes[1][1], collidable.x + collidable.frame.boxB.x,
							collidable.y + collidable.frame.boxB.y, collidable.frame.boxB.w,
							collidable.frame.boxB.h)) {
						return false;
					}
					break;
				case 3:
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[3][0], player.y + attackOffsets[3][1],
							attackSizes[3][0], attackSizes[3][1], collidable.x + collidable.frame.boxB.x,
							collidable.y + collidable.frame.boxB.y, collidable.frame.boxB.w,
							collidable.frame.boxB.h)) {
						return false;
					}
				}

			}
		}

		return true;
	}

	/**
	 * Returns the direction of the first box, 0 to 3, that touches a living collidable (box 1 faces
	 * direction 2 and box 2 direction 1); otherwise it keeps the player's current direction.
	 */
	public int findEnemyDirection() {
		for (int i = 0; i < collidables.size(); i++) {
			Actor collidable = (Actor) collidables.elementAt(i);
			if (!((BattleUnit) collidable).isDead()) {
				for (int j = 0; j < 4; j++) {
					if (ImageUtil.rectsOverlap(player.x + attackOffsets[j][0], player.y + attackOffsets[j][1],
							attackSizes[j][0], attackSizes[j][1], collidable.x + collidable.frame.boxB.x,
							collidable.y + collidable.frame.boxB.y, collidable.frame.boxB.w,
							collidable.frame.boxB.h)) {
						return j == 1 || j == 2 ? 3 - j : j;
					}
				}
			}
		}

		return player.dir;
	}

	void initGameOver() {
		Image[] images = new Image[1];
		images[0] = ImageUtil.loadImage((new StringBuffer()).append(spritePath).append("gameover.p").toString());
		gameOverAnim = Animation.load((new StringBuffer()).append(spritePath).append("gameover.n").toString(), images);
		gameOver = true;
		gameOverFrame = 0;
		// Last frame index of action 0; the cast to byte wraps if there are more than 128 frames.
		gameOverLastFrame = (byte) (gameOverAnim.frameSets[0].frameCount - 1);
		state = 126;
	}

	// fills the buffer with semi-transparent black
	public void initScreenBuffer() {
		// Allocated once, on first use; later calls keep the existing buffer even if screenWidth
		// or lineHeight have changed since.
		if (screenBuffer == null) {
			// One int per pixel of a screenWidth x lineHeight strip, 240 pixels wide and
			// lineHeight rows tall by default.
			screenBuffer = new int[screenWidth * lineHeight];

			for (int i = 0; i < screenBuffer.length; ++i) {
				// Opaque black, alpha 0xFF, RGB 0; the next line keeps only the RGB and sets alpha
				// to 0x90, so every pixel ends up 0x90000000.
				this.screenBuffer[i] = -16777216;
				this.screenBuffer[i] = this.screenBuffer[i] & 16777215 | -1879048192;
			}
		}

	}

	/**
	 * Draws the shared overlay strip; call initScreenBuffer first, since screenBuffer stays null
	 * until then.
	 */
	public void drawScreenBuffer(Graphics graphics, int x, int y, int alpha) {
		ImageUtil.drawRgbTransformed(graphics, screenBuffer, x, y, screenWidth, lineHeight, alpha, true);
	}
}
