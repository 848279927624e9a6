package unnamed;

import com.fenroto.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, GameListener {

    private GameCanvas parentCanvas;
    private Thread gameThread;
    public static Font font = Keys.font;
    private static int fontHeight = font.getHeight();
    private byte state;
    private byte nextState;
    private Image logoImage;
    private Image arrowImage2;
    private Image buttonBarImage;
    private Image boxImage;
    private static int anim_num;
    private TextPager activeWidget;
    private byte phase;
    private byte[] mapData;
    private byte[] extraBytes;
    private Animation[] animations;
    private Image backgroundImage;
    private Image bottomBarImage;
    private TextPager dialogAlt;
    private int menuIndex;
    ArgReader renderer;
    private String hint;
    private String currentScript;
    private byte mode;
    private Image archiveIcon;
    private int camStepX;
    public GameEngine map;
    private int[] tileIndices;
    static ItemType[] heroDefs;
    static Animation2[] effectPool;
    private Vector actors2 = new Vector(100, 20);
    private Vector actors3 = new Vector(20, 10);
    public Vector collidables = new Vector(20, 10);
    public Vector bagItems = new Vector(5, 1);
    public Vector events = new Vector(20, 5);
    public Vector effects2 = new Vector(10, 2);
    public boolean acceptingInput;
    private Image[] backgrounds;
    private Image menuSpriteSheet;
    private Animation cursorAnimation;
    private Animation bg2Sprite;
    private byte menuCursor;
    private byte phase2;
    private byte difficulty;
    private boolean coverLoaded;
    private Image musicIcon;
    private Image musicBgImage;
    private Image backImage;
    static MidiPlayer bgMusic;
    static String currentMusic = "/fight2.mid";
    static byte musicLevel;
    static final byte[] volumeLevels = {0, 25, 50, 75, 100};
    private boolean musicOn;
    private boolean autoMode;
    private byte currentPage;
    private byte effectTimer2;
    private short animTick;
    Image ui12Image;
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
    private Animation menuSprite;
    private Vector lineTexts;
    private Vector listEntries;
    Vector activeItems;
    private Vector pendingList = new Vector(5);
    private int frameSkip = 4;
    Image imgTitleEdge;
    private int bodyOffset;
    private int captionX;
    private int bodyWidth;
    private int mapId;
    public Companion player;
    Player2 ally;
    public boolean isLoaded;
    public boolean heroLocked;
    private int badgeCount;
    private boolean menuFlagA;
    private boolean menuFlagB;
    private boolean menuFlagC;
    private boolean inputStarted;
    private Vector bagList;
    boolean foodMode;
    public static String dataPath;
    public static String spritePath;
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
    private boolean dropsEnabled;
    Image bgImageA = null;
    Image bgImageB = null;
    Image bgImageC = null;
    Image[] spriteSheet;
    int[] xOffsets = {35, 88, 140};
    int[] stateOffsets = {18, 15, -2, 0};
    public static int frameIndex;
    public static int frameDelay;
    public Image[] cachedImages;
    public byte[] cachedBytes;
    public int[] cachedIntsA;
    public int[] cachedIntsB;
    public byte[] cachedBytesA;
    public byte[] cachedBytesB;
    public int[] cachedIntsC;
    public byte[] cachedBytesC;

    public void drawFormation(Graphics g, int canvasW, int canvasH) {
        // 遍历三个格子
        // 遍历每个格子，如果格子里有人，则显示
        g.setColor(0);
        g.fillRect(0, 0, canvasW, canvasH);
        // The scene is a fixed 176x208 area centred on the canvas. For example, on a 240x320
        // canvas the origin is (32, 56). Every position below is relative to that origin.
        g.drawImage(bgImageC, (canvasW - 176) >> 1, (canvasH - 208) >> 1, 0);
        for (int i = 0; i < 3; i++) {
            // Each row of slotLayout holds three pairs, (sprite index, y offset), one per slot; a
            // sprite index of -1 leaves the slot empty. Slot i reads entries i*2 and i*2+1.
            if (slotLayout[frameIndex][i * 2] == -1) {
                continue;
            }
            int x = xOffsets[i];
            // Sprite indices 3 and 4 are pinned to the left and right columns whatever slot they
            // appear in.
            if (slotLayout[frameIndex][i * 2] == 3) {
                x = xOffsets[0];
            } else if (slotLayout[frameIndex][i * 2] == 4) {
                x = xOffsets[2];
            }
            // For sprite 5 the second value of the pair selects one of three images by matching it
            // against stateOffsets[0..2]. Any other value draws nothing for that slot.
            if (slotLayout[frameIndex][i * 2] == 5) {
                // 特殊
                int[] offset = new int[]{0, -1, -1};
                if (slotLayout[frameIndex][i * 2 + 1] == stateOffsets[0]) {
                    g.drawImage(bgImageA, ((canvasW - 176) >> 1) + x + offset[i], ((canvasH - 208) >> 1) + 73, Graphics.HCENTER | Graphics.TOP);
                }
                else if (slotLayout[frameIndex][i * 2 + 1] == stateOffsets[1]) {
                    g.drawImage(spriteSheet[slotLayout[frameIndex][i * 2]], ((canvasW - 176) >> 1) + x, ((canvasH - 208) >> 1) + 100, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (slotLayout[frameIndex][i * 2 + 1] == stateOffsets[2]) {
                    g.drawImage(bgImageB, ((canvasW - 176) >> 1) + x + offset[i], ((canvasH - 208) >> 1) + 72, Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // The y offset from slotLayout is added to a base line of 100 and the sprite is
                // centred on that point.
                g.drawImage(spriteSheet[slotLayout[frameIndex][i * 2]], ((canvasW - 176) >> 1) + x, ((canvasH - 208) >> 1) + slotLayout[frameIndex][i * 2 + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    void releaseImages() {
        logoImage = null;
        buttonBarImage = null;
        anim_num = 0;
        bgImageC = null;
        spriteSheet = null;
        bgImageA = null;
        bgImageB = null;
    }

    /**
     * The settings record holds musicLevel, musicOn and autoMode in that order, and saveSettings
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
                musicLevel = dis.readByte();
                musicOn = dis.readBoolean();
                autoMode = dis.readBoolean();
                dis = null;
            } else {
                // With no record yet, music starts at level 2, which is 50 in volumeLevels.
                // musicOn and autoMode keep their current values.
                musicLevel = 2;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(musicLevel);
            dos.writeBoolean(musicOn);
            dos.writeBoolean(autoMode);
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
            GraphicsUtil.printError(e);
        }
    }

    private void loadStartAssets() {
        extraBytes = new byte[2];
        mapData = new byte[2];
        animations = new Animation[5];
        Image[] tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "bg_1.p");
        animations[0] = Animation.create(spritePath + "bg.n", tmp);
        tmp = new Image[2];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "zwj_cg.p");
        tmp[1] = GraphicsUtil.loadImage(spritePath + "zwj_sc.p");
        animations[1] = Animation.create(spritePath + "zwj_cg.n", tmp);
        tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "m_mjst.p");
        animations[2] = Animation.create(spritePath + "m_mjst.n", tmp);
        tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "m_huolong.p");
        animations[3] = Animation.create(spritePath + "m_huolong.n", tmp);
        tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "m_huoyu.p");
        animations[4] = Animation.create(spritePath + "m_huoyu.n", tmp);
        backgroundImage = GraphicsUtil.loadImage(dataPath + "bg_0.p");
        // The pager height is three quarters of the space left below the background in a
        // 320-pixel-high screen, minus 20. For example, a 120-pixel image gives (200*3>>2)-20 =
        // 130.
        dialogAlt = new TextPager("    武林至尊，宝刀屠龙！倚天不出，谁与争锋！\n    这十六个字中埋藏着天下间最大的秘密。相传，谁能同时拥有倚天剑与屠龙刀这两把神兵，谁，就能拥有整个天下！！一百年间，倚天剑与屠龙刀辗转无数人的手中，江湖中，血流万里！但谁都没能同时拥有这两把神兵，解开这十六个字的秘密。但就在今天，这两把刀剑被同时握在了一个人手中...", 220, ((320 - backgroundImage.getHeight()) * 3 >> 2) - 20, fontHeight / 10, 260, font);
        bottomBarImage = GraphicsUtil.loadImage(dataPath + "ui_14.p");
        // Loading finishes by switching the state machine; the caller relies on this to enter
        // state 12.
        state = 12;
    }

    private void unloadStartAssets() {
        backgroundImage = null;
        // This assumes all five entries were filled by loadStartAssets; calling it twice throws a
        // NullPointerException on the first null entry.
        for (int i = 0; i < 5; i++) {
            animations[i].imageData = null;
            animations[i] = null;
        }
        mapData = null;
        extraBytes = null;
        bottomBarImage = null;
        phase = 0;
        menuIndex = 0;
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
            backgrounds[i] = GraphicsUtil.loadImage(dataPath + "cover_" + i + ".p");
        }
        menuSpriteSheet = GraphicsUtil.loadImage(dataPath + "option.p");
        Image[] tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "mainhudie.p");
        cursorAnimation = Animation.create(spritePath + "m_hudie.n", tmp);
        tmp = new Image[1];
        tmp[0] = GraphicsUtil.loadImage(spritePath + "bg_2.p");
        bg2Sprite = Animation.create(spritePath + "bg_2.n", tmp);
        tmp = new Image[1];

        // The null checks keep images that are shared with other screens from being reloaded each
        // time the menu opens.
        if (frameTiles == null) {
            frameTiles = GraphicsUtil.loadImage(dataPath + "ui_9.p");
        }
        if (backImage == null) {
            backImage = GraphicsUtil.loadImage(dataPath + "back.p");
        }
        if (musicIcon == null) {
            musicIcon = GraphicsUtil.loadImage(dataPath + "menu_music.p");
            musicBgImage = GraphicsUtil.loadImage(dataPath + "menu_music_bg.p");
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
            for (int i = 0; i < arrowImages.length; i++) {
                arrowImages[i] = GraphicsUtil.loadImage(dataPath + "arrow_" + i + ".p");
            }
        }
        if (archiveIcon == null) {
            archiveIcon = GraphicsUtil.loadImage(dataPath + "zwj.p");
        }
        initFlowers();
        menuCursor = 0;
        state = 10;
    }

    private void unloadMainMenuAssets() {
        backgrounds = null;
        menuSpriteSheet = null;
        if (bg2Sprite != null) {
            bg2Sprite.imageData = null;
            bg2Sprite = null;
        }
        phase2 = 0;
        difficulty = 0;
        if (cursorAnimation != null) {
            cursorAnimation.imageData = null;
            cursorAnimation = null;
        }
        coverLoaded = false;

        cachedImages = null;
        cachedBytes = null;
        cachedIntsA = null;
        cachedIntsB = null;
        cachedBytesA = null;
        cachedBytesB = null;
        cachedIntsC = null;
        cachedBytesC = null;
    }

    private void loadBattleUiAssets() {
        if (counterImages == null) {
            // Only slots 0 and 1 are loaded here; slot 2 stays null.
            counterImages = new Image[3];
            counterImages[0] = GraphicsUtil.loadImage(dataPath + "ui_1.p");
            counterImages[1] = GraphicsUtil.loadImage(dataPath + "lianji.p");
        }
        if (buttonImages == null) {
            buttonImages = new Image[5];
            buttonImages[0] = GraphicsUtil.loadImage(dataPath + "ui_2.p");
            buttonImages[1] = GraphicsUtil.loadImage(dataPath + "ui_4.p");
            buttonImages[2] = GraphicsUtil.loadImage(dataPath + "ui_6.p");
            buttonImages[3] = GraphicsUtil.loadImage(dataPath + "ui_7.p");
            buttonImages[4] = GraphicsUtil.loadImage(dataPath + "ui_10.p");
        }

        if (digitSprites == null) {
            digitSprites = GraphicsUtil.loadImage(dataPath + "ui_5.p");
        }
        if (backBuffer == null) {
            backBuffer = GraphicsUtil.loadImage(dataPath + "menu_nu_2.p");
        }
        if (imgItemIcons == null) {
            imgItemIcons = GraphicsUtil.loadImage(dataPath + "zhuangbei.p");
        }
        if (hunjingImage == null) {
            hunjingImage = GraphicsUtil.loadImage(dataPath + "hunjing.p");
        }

        if (buttonPressedImage == null) {
            buttonPressedImage = GraphicsUtil.loadImage(dataPath + "ui_3.p");
        }
        if (iconSprite == null) {
            Image[] t = new Image[1];
            t[0] = GraphicsUtil.loadImage(spritePath + "icon_bq.p");
            iconSprite = Animation.create(spritePath + "icon_bq.n", t);
        }
        cursorImage = GraphicsUtil.loadImage(dataPath + "ui_8.p");
        arrowImage = GraphicsUtil.loadImage(dataPath + "ui_11.p");
        if (cornerSprites == null) {
            cornerSprites = new Image[3];
            for (int i = 0; i < cornerSprites.length; i++) {
                cornerSprites[i] = GraphicsUtil.loadImage(dataPath + "skilleffect" + i + ".p");
            }
        }

        imgTitleEdge = GraphicsUtil.loadImage(dataPath + "ui_13.p");
    }

    private void unloadBattleUiAssets() {
        // This assumes player and map are set; map is released and then cleared, so a second call
        // would throw.
        player.portrait = null;
        player.bodyFrames = null;
        player.shadowImage = null;
        imgItemIcons = null;
        cursorImage = null;
        arrowImage = null;
        digitSprites = null;
        backBuffer = null;
        counterImages = null;

        // These animations are released again further down, and the null checks make the second
        // release a no-op.
        if (skillSprite != null) {
            skillSprite.imageData = null;
            skillSprite = null;
        }
        if (bingdongAnim != null) {
            bingdongAnim.imageData = null;
            bingdongAnim = null;
        }
        if (iconSprite != null) {
            iconSprite.imageData = null;
            iconSprite = null;
        }
        pendingList.removeAllElements();
        actors3.removeAllElements();
        collidables.removeAllElements();
        bagItems.removeAllElements();
        events.removeAllElements();
        effects2.removeAllElements();
        actors2.removeAllElements();
        map.release();
        map = null;
        digitsImage = null;
        mapImage2 = null;
        baojiImage = null;
        panelImage = null;
        if (attackAnim != null) {
            attackAnim.imageData = null;
            attackAnim = null;
        }
        if (defendSprite != null) {
            defendSprite.imageData = null;
            defendSprite = null;
        }
        if (skillSprite != null) {
            skillSprite.imageData = null;
            skillSprite = null;
        }
        if (bingdongAnim != null) {
            bingdongAnim.imageData = null;
            bingdongAnim = null;
        }
        if (extraSprite != null) {
            extraSprite.imageData = null;
            extraSprite = null;
        }
        // actors2 was emptied above, so this loop sees no elements.
        for (int i = 0; i < actors2.size(); i++) {
            Actor a = (Actor) actors2.elementAt(i);
            if (a != null) {
                a.release();
            }
        }
        Keys.cache.clear();
    }

    void loadMenuSprite() {
        if (menuSprite == null) {
            Image[] menu = new Image[1];
            menu[0] = Keys.getImage(spritePath + "ui_menu.p");
            menuSprite = Animation.create(spritePath + "ui_menu.n", menu);
        }
    }

    void unloadMenuSprite() {
        if (menuSprite != null) {
            menuSprite.imageData = null;
            // The sheet is dropped from Keys.cache as well, because loadMenuSprite loads it
            // through that cache and would otherwise get the cached copy back.
            Keys.cache.remove(spritePath + "ui_menu.p");
            menuSprite = null;
        }
    }

    void reloadHudImages() {
        loadMenuSprite();
        cursorImage = GraphicsUtil.loadImage(dataPath + "ui_8.p");
        arrowImage = GraphicsUtil.loadImage(dataPath + "ui_11.p");
    }

    void releaseHudImages() {
        // Releasing the HUD always moves the state machine to 30.
        state = 30;
        unloadMenuSprite();
        cursorImage = null;
        arrowImage = null;
    }

    void resetMenuFlags() {
        menuFlagA = false;
        menuFlagB = false;
        foodMode = false;
        menuFlagC = false;
        releaseHudImages();
    }

    void enterMenuMode() {
        reloadHudImages();
        currentPage = 0;
        animTick = 0;
        buildItemTip();
        state = 80;
    }

    void loadUi12() {
        ui12Image = GraphicsUtil.loadImage(dataPath + "ui_12.p");
        effectTimer2 = 0;
        state = 81;
    }

    void playMusic() {
        // A musicLevel of 0 or less plays nothing and leaves any player already running untouched.
        // musicLevel indexes volumeLevels, so it must stay within 0..4.
        if (musicLevel <= 0) {
            return;
        }
        if (bgMusic != null) {
            bgMusic.close();
            bgMusic = null;
        }
        // The previous player is closed before a new one is made, so at most one MidiPlayer is
        // held at a time. The -1 is passed straight to MidiPlayer.
        bgMusic = new MidiPlayer(currentMusic, -1);
        bgMusic.setVolume(volumeLevels[musicLevel]);
        bgMusic.start();
    }


    public void run() {
        // 游戏主循环
        long cur = System.currentTimeMillis();
        while (DoMidlet.instance.bRunning) {
            // While the canvas is hidden this busy-waits without sleeping, so the loop spins until
            // the display returns or bRunning turns false.
            if (!isShown()) {
                continue;
            }

            // Mode 3 is reset to 0 before the script check, so a script queued during mode 3 can
            // start on this same pass.
            if (mode == 3) {
                setPlayerMode((byte) 0);
            }
            // A queued script runs only in mode 0 and replaces the frame. hint is cleared before
            // execute, so each script name is run once, and the continue skips updating and
            // painting for that pass.
            if (mode == 0 && hint != null) {
                System.out.println("Run Script: " + hint);
                // The ArgReader is created lazily and reused for all later scripts. It is bound to
                // parentCanvas, not to this canvas.
                if (renderer == null) {
                    renderer = new ArgReader(parentCanvas);
                }
                currentScript = hint;
                hint = null;
                renderer.execute("/script/" + currentScript);
                continue;
            }

            try {
                cur = System.currentTimeMillis();
                updateState();
                updateInput();
                GraphicsUtil.tick();
                tick();
                repaint();
                serviceRepaints();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // frameDelay is used as an absolute time here, so the sleep is frameDelay minus
                // the frame's start timestamp, clamped to at least 5 ms. Any change to how
                // frameDelay is set must keep this subtraction meaningful, or the loop will sleep
                // the 5 ms floor every frame.
                long time = frameDelay - cur;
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
        // exit is reached only after bRunning turns false; the loop itself never breaks out.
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
        loadItemDefs("/npc.tbd");
        loadMonsterDefs("/enemy.tbd");
        loadItemTypes("/equip.tbd");
        loadSkillTypes("/item.tbd");
        loadSkillDefs("/pet.tbd");
        loadUnitDefs("/spriteStone.tbd");

        // The order matters: the menu assets are dropped before the battle UI is loaded, so both
        // sets are never held in memory at once.
        resetLists();
        unloadMainMenuAssets();
        loadBattleUiAssets();
        loadSaveNames("yitian_recordTitle");
    }

    void resetLists() {
        isLoaded = false;
        heroLocked = false;
        acceptingInput = false;
        dropsEnabled = true;
        activeItems = new Vector();
        bagList = new Vector(20);
        lineTexts = new Vector();
        listEntries = new Vector();
        // The bag starts with one TextItem per effectPool entry, each with count 1.
        for (int i = 0; i < effectPool.length; i++) {
            bagList.addElement(new TextItem(effectPool[i], 1));
        }

        ally = null;
    }

    private void startBattle(int comradeAction) {
        // 开始战斗
        player = null;
        // 重置玩家
        player = new Companion(comradeAction);
        player.loadStats();
        // A new Companion always starts with heroDefs[0] in equipment slot 0.
        player.setEquipment((byte) 0, new Equipment(heroDefs[0]));

        if (BattleUnit.debugMode) {
            player.money = 9999;
        }
    }

    private void openSubScreen(int index) {
        ally = new Player2(index);
        ally.loadStats();
        // The ally spawns on the player's position and joins actors2 so that it is updated with
        // the other actors. closeSubScreen removes it again.
        ally.posX = player.posX;
        ally.posY = player.posY;
        actors2.addElement(ally);
    }

    void closeSubScreen() {
        actors2.removeElement(ally);
        ally = null;
    }

}
