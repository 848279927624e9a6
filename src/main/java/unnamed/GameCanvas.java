package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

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
    private static int frameCounter;

    private String downloadUrl = "http://portal.example/gamecms/go/jpgd";
    private String aboutText = "游戏名称：\n倚天屠龙之江湖神器\n游戏版本：V1.0.0\n内容提供商：\nAcme Games\n示例开发组\n客服电话：000-00000000\n客服邮箱：support@games.example";
    private String helpText = " \n- 操作方法 -\n人物移动：导航键 及 2,4,6,8键 \n系统菜单及确定：左软键\n 游戏菜单及取消：右软键\n攻击：数字键5及确定键\n物品：*、#\n技能：1、3、7、9\n开启小地图：0";
    private TextPager activeWidget;
    private byte phase;

    private byte[] mapData;
    private byte[] animFrames;
    private Animation[] animations;
    private Image backgroundImage;
    private Image bottomBarImage;
    private TextPager dialogAlt;
    private int pendingDelay;
    ArgReader renderer;
    private String hint;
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

    private byte captionMode;

    private TextPager captionBox;

    private Vector messageBoxes = new Vector();
    private Vector messageKinds = new Vector();

    private byte animMode;

    private int camStepX;
    private int camStepY;
    private boolean mapLoaded;
    private int camTargetX;
    private int camTargetY;

    private int cellWidth;
    private int cellHeight;
    private int animCount;
    private int animLimit;
    private int gridRight;
    private int gridBottom;
    private Actor[] actors;
    private int[] actorTargets;

    private int[] actorX;
    private int[] actorY;
    private int[] actorDelay;
    private boolean followHero;
    public GameEngine map;
    public int cameraX;
    public int selectedIndex;
    private int[] tileIndices;
    private int[][] markers;
    private int mapWidth;
    private int mapHeight;
    static ItemDef[] actionTypes;
    static MonsterDef[] itemTypes;
    static ItemType[] heroDefs;
    static Animation2[] effectPool;
    static GemType[] dropTypes;
    static ActionDef[] skillDefs;
    /**
     * Vector(initialCapacity, increment): storage starts at 100 elements and grows by 20 at a
     * time. The other Vectors here use the same two-argument form.
     */
    private Vector actors2 = new Vector(100, 20);
    private Vector actors3 = new Vector(20, 10);
    public Vector collidables = new Vector(20, 10);
    public Vector bagItems = new Vector(5, 1);
    public Vector effects = new Vector(5, 1);
    public Vector debris = new Vector(10, 1);
    public Vector events = new Vector(20, 5);
    public Vector effects2 = new Vector(10, 2);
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
    private int clearCounter;
    boolean levelComplete;
    private boolean captionAbove;
    private int captionOffset;
    public boolean acceptingInput;
    public String alarmLabel;
    public int maxHealth;
    public int health;
    /**
     * The bar starts one text line below the top, so it clears a line of text drawn at y = 0.
     */
    public int barY = font.getHeight();
    public int barX = 182;
    public int alarmCountdown;
    public boolean quitRequested;
    private byte bannerTimer;
    private final int boxWidth = 146;
    /**
     * One line of text plus 10 pixels of vertical padding. With a 16-pixel font this is 26.
     */
    private final int bannerHeight = font.getHeight() + 10;
    private int bannerSlide;
    private int bannerTextOffset;
    private String bannerText;
    private Vector msgQueue = new Vector(10);
    private Vector bubbles = new Vector(10);
    private boolean bubblesActive;
    private Image[] backgrounds;
    private Image menuSpriteSheet;
    private Animation cursorAnimation;
    private Animation bg2Sprite;
    /**
     * Both entries start at x = 240, the right edge of the 240-pixel-wide screen.
     */
    private int[][] clouds = {{240, 140}, {240, 220}};
    private byte menuCursor;
    private byte pageIndex;
    private byte phase2;
    private byte difficulty;
    private boolean introStarted;
    private boolean coverLoaded;
    private Image musicIcon;
    private Image musicBgImage;
    private Image backImage;
    static MidiPlayer bgMusic;
    /**
     * Static, so the selected track is kept across instances of this canvas.
     */
    static String currentMusic = "/fight2.mid";
    static byte sceneLoaded;
    /**
     * Thresholds rise in equal steps of 25 from 0 to 100, giving five levels.
     */
    static final byte[] starLevels = {0, 25, 50, 75, 100};
    private boolean musicOn;
    private boolean autoMode;
    /**
     * Filled once in the static block and shared by every instance.
     */
    static TextPager[] overlays = new TextPager[3];
    static final String[] optionLabels = {"\u97f3\u91cf\u8bbe\u7f6e",
            "\u5f53\u4e3b\u89d2\u4f53\u529b\u5c11\u4e8e{fc=s5,bc=0}25%{default}\u65f6\uff0c\u662f\u5426\u81ea\u52a8\u6062\u590d\uff1f",
            "\u5f53\u4e3b\u89d2\u7075\u529b\u5c11\u4e8e{fc=s2,bc=0}25%{default}\u65f6\uff0c\u662f\u5426\u81ea\u52a8\u6062\u590d\uff1f"};
    private byte currentPage;
    private byte effectTimer2;
    private short animTick;
    private byte actionIndex;
    int cursorX = 0;
    int cursorY = 0;
    int cursorRow;
    int pageCount;
    Image selectionStrip;
    private Image[] counterImages;
    private Image[] arrowImages;
    private Image hunjingImage;
    private Image imgItemIcons;
    private Image digitSprites;
    private Image backBuffer;
    private Image panelImage;
    private Image[] buttonImages;
    public Image frameTiles;
    public Image[] cornerSprites;
    private Image cursorImage;
    private Image arrowImage;
    private Image buttonPressedImage;
    private Animation frame;
    private boolean dialogOpen;
    private String currentLine;
    private TextPager dialog;
    private Vector lineTexts;
    private Vector listEntries;
    private byte cdFrames;
    public static int[] cooldowns;
    private int[] slotBonus = new int[2];
    Vector activeItems;
    private Vector mapScripts = new Vector(5);
    private int dialogTimer;
    private int lastTileY;
    RecordStore2 recordStore;
    private SpriteHolder pendingSelection;
    private static final String[] menuLabels = new String[] { "接受", "拒绝" };
    private TextPager confirmPopup;
    private boolean dragging;
    private Actor focusActor;
    private int groundY = 106;
    private int labelX = 220;
    private int labelGap = 4;
    long lastTime;
    long currentTime;
    public boolean captionVisible;
    public int captionIndex;
    public int captionKind;
    public String captionText;
    public static int battleStage;
    public static int[] slotX;
    public static int[] slotY;
    public static Actor cursorSprite;
    public static Actor companionActor;
    public static int coins;
    public static int[] panelPositions;
    public static byte pathProgress;
    public static byte[] pathCodes;
    public static boolean stepBlocked;

    public static byte chancesLeft;
    public static int columnCount;
    public static int gravity;
    public static int fallPhase;

    TextPager fadePopup;
    Dialog bannerBar;

    int choiceIndex;

    boolean choiceCancelable;

    TextPager bodyDialog;

    String bodyTitle;

    Image imgTitleEdge;
    private Image coinImage;
    AnimatedSprite textStyle;
    private String caption;
    private int bodyOffset;
    private int bounceFrames;
    private int captionX;
    private int bodyWidth;
    private int mapId;
    private byte slideOffset;
    public Companion player;
    Player2 ally;
    public boolean isLoaded;
    boolean canMoveHero;
    public boolean heroLocked;
    private boolean canAutoPlay;
    private boolean locked;
    private int panelX;
    private int panelY;

    private int panelWidth;
    private int panelHeight;
    private int commandWidth;
    private Vector equipList;
    private Vector fuseCandidatesAlt;
    private Vector fuseCandidates;
    private Vector foodList;
    private boolean equipMode;
    private boolean actionPending;
    private boolean cooling;
    private boolean busy;
    private String[] commandLabels;
    byte actionKind;
    private TextItem selectedItem;
    private ColorText selectedSoul;
    private int itemCount;
    private int totalPrice;
    private boolean inputStarted;
    private Vector bagList;
    static int stripeOffsetA;
    static int stripeOffsetB;
    boolean bossActive;
    boolean fusingGem;
    boolean foodMode;
    byte fusePhase;
    ColorText selectedGem;

    public static String dataPath = "/pic/";
    public static String spritePath = "/action/";
    public static Image digitsImage;
    public static Image mapImage2;
    public static Image baojiImage;
    public static Animation attackAnim;
    public static Animation defendSprite;
    public static Animation skillSprite;
    public static Animation bingdongAnim;
    public static Animation iconSprite;
    private Animation extraSprite;
    private boolean finishing;
    private int blinkTimer;
    private int blinkDuration;
    private int blinkPhase;
    private boolean dropsEnabled;
    public boolean featureEnabled;
    Image bgImageA = null;
    Image bgImageB = null;
    Image bgImageC = null;
    Image[] spriteSheet;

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
    public static int frameIndex;
    public static int frameDelay;
    private static final int[] neighbourWeights;
    public static final int[][][][] sideOffsets;
    public byte prevState;
    Vector gemIndices;
    static int hashSeedA;
    static int hashSeedB;
    static int hashSeedC;
    public Image[] cachedImages;
    public byte[] cachedBytes;
    public int[] cachedIntsA;
    public int[] cachedIntsB;
    public byte[] cachedBytesA;
    public byte[] cachedBytesB;
    public int[] cachedIntsC;
    public byte[] cachedBytesC;
    private int delayTicks;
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
        // The loop bound of 3 must match both the length of overlays and the length of
        // optionLabels. Adding a label without growing overlays, or the reverse, throws
        // ArrayIndexOutOfBoundsException when the class initialises.
        for (int i1 = 0; i1 < 3; i1++) {
            // The height argument parses as (font.getHeight() + 2) << 1, because + binds tighter
            // than <<. That is room for two lines of text plus padding. With a 16-pixel font it is
            // (16 + 2) * 2 = 36.
            overlays[i1] = new TextPager(optionLabels[i1], 200, font.getHeight() + 2 << 1, 2, font.getHeight(), font);
        }
        // Six skill-cooldown slots, all starting at -1.
        cooldowns = new int[]{-1, -1, -1, -1, -1, -1};
        chancesLeft = 6;
        columnCount = 8;
        gravity = 4;
        stripeOffsetA = 0;
        stripeOffsetB = 0;
        frameIndex = 0;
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
        logoImage = GraphicsUtil.loadImage("/logo/biaoti.p");
        buttonBarImage = GraphicsUtil.loadImage("/logo/last.p");
        boxImage = GraphicsUtil.loadImage("/logo/soundask.p");
        splashImage = GraphicsUtil.loadImage("/logo/logo13.p");
        bgImageC = GraphicsUtil.loadImage("/logo/bg.p");
        // Six numbered sheet images are loaded, logo0 through logo5. logo6 and logo7 are loaded
        // separately into bgImageA and bgImageB. Raising the count to 7 would load the same file
        // twice.
        spriteSheet = new Image[6];
        for (int i1 = 0; i1 < 6; i1++) {
            spriteSheet[i1] = GraphicsUtil.loadImage("/logo/logo" + i1 + ".p");
        }
        bgImageA = GraphicsUtil.loadImage("/logo/logo6.p");
        bgImageB = GraphicsUtil.loadImage("/logo/logo7.p");
    }

}
