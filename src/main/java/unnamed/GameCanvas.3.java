package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener
{    
    private GameCanvas parentCanvas;
    private byte state;
    private byte nextState;
    private Image logoImage;
    private Image arrowImage2;
    private static int frameCounter;
	private TextPager activeWidget;
    private byte phase;
    private byte[] mapData;
    private byte[] animFrames;
    private Animation[] animations;
    private Image backgroundImage;
    private TextPager dialogAlt;
    private int pendingDelay;
    ArgReader renderer;
    private String currentScript;
    private byte mode;
    private TextPager captionBox;
    public int cameraX;
    public int selectedIndex;
    private int[] tileIndices;
    private int[][] markers;
    private int mapWidth;
    private int mapHeight;
    static ItemDef[] actionTypes;
    private Vector actors = new Vector(100, 20);
    private Vector actors3 = new Vector(20, 10);
    public Vector collidables = new Vector(20, 10);
    public Vector bagItems = new Vector(5, 1);
    public Vector effects = new Vector(5, 1);
    public Vector debris = new Vector(10, 1);
    public Vector events = new Vector(20, 5);
    public Vector effects2 = new Vector(10, 2);
    private int clearCounter;
    boolean levelComplete;
    private int captionOffset;
    public boolean acceptingInput;
    public String alarmLabel;
    public int maxHealth;
    public int health;
    public int alarmCountdown;
    private byte bannerTimer;
    private int bannerSlide;
    private int bannerTextOffset;
    private String bannerText;
    private Vector msgQueue = new Vector(10);
    private Vector tickerPagers = new Vector(10);
    private boolean tickerActive;
    private int[][] clouds = {{240, 140}, {240, 220}};
    private byte pageIndex;
    private byte flashFrame;
    private byte flashTicks;
    private boolean flashStarted;
    private boolean flashing;
    private Image menuImage;
    static MusicPlayer bgMusic;
    private boolean introStarted;
    private boolean autoMode;
    static TextPager[] overlays = new TextPager[3];
    private byte currentPage;
    private Image backImage;
    private Image cursorImage;
    private Image iconImage;
    private Image frameImage;
    private boolean dialogOpen;
    private TextPager dialog;
    private int tickCount;
    private int scrollStep = 4;
    long effectTimer;
    long elapsedTime;
    TextPager fadePopup;
    private Image overlayImage;
    private int panelWidth;
    private int showTicks;
    private int idleTicks;
    private int boundaryX;
    public Player player;
    Companion ally;
    
    private void loadStage(final String s) {
        InputStream resourceAsStream = null;
        DataInputStream dataInputStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream("/stage/" + s);
            // The whole resource is read and decompressed into memory before any field is parsed,
            // so every readInt below works on the inflated bytes and not on the raw stream.
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Decompressor.decompress(GraphicsUtil.readAllBytes(resourceAsStream)));
            dataInputStream = new DataInputStream(byteArrayInputStream);
            // The stage file stores the height first and then the width, and the tile array is
            // sized from their product. A zero in either gives an empty map, and the marker count
            // is read straight after it.
            this.mapHeight = dataInputStream.readInt();
            this.mapWidth = dataInputStream.readInt();
            this.tileIndices = new int[this.mapHeight * this.mapWidth];
            for (int i = 0; i < this.tileIndices.length; ++i) {
                this.tileIndices[i] = dataInputStream.readInt();
                final int[] tileIndices = this.tileIndices;
                final int n = i;
                // Keep only the low 24 bits of each stored tile value and then set the top bits to
                // 0x90000000, so every cell carries the same high flags whatever the file held.
                // For example, 0x12345678 becomes 0x00345678 and then 0x90345678.
                tileIndices[n] &= 0xFFFFFF;
                final int[] tileIndices2 = this.tileIndices;
                final int n2 = i;
                tileIndices2[n2] |= 0x90000000;
            }
            this.markers = new int[dataInputStream.readInt()][2];
            for (int j = 0; j < this.markers.length; ++j) {
                // Each marker is read as two ints with the second stored value going into slot 0,
                // so slot 1 holds the first value in the file and slot 0 the second.
                this.markers[j][1] = dataInputStream.readInt();
                this.markers[j][0] = dataInputStream.readInt();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {
            GraphicsUtil.printError(ex);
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
    void requestStage(final String bannerText) {
        if (this.bannerText == null) {
            this.resetStage(bannerText);
        }
        else if (!this.bannerText.equals(bannerText)) {
            this.msgQueue.addElement(bannerText);
        }
    }
    
    /**
     * The banner starts with its timer at 1 and with the slide and text offsets at zero, so every
     * banner plays from the beginning.
     */
    private void resetStage(final String s) {
        this.bannerTimer = 1;
        this.bannerSlide = 0;
        this.bannerTextOffset = 0;
        this.bannerText = new String(s);
    }

    public void setMode(final byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return this.mode;
    }
    
    /**
     * Advances one frame of whichever screen state is active. The HUD, bounce and ticker updates
     * at the end run on every call whatever the state.
     */
    public void tick() {
        switch (this.state) {
            case 0: {
                // Counts 30 ticks on the static frame counter, then moves to state 6 and resets
                // the counter so it can be used again.
                if (GameCanvas.frameCounter < 30) {
                    ++GameCanvas.frameCounter;
                    break;
                }
                this.state = 6;
                GameCanvas.frameCounter = 0;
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
                GameCanvas.overlays[this.pageIndex].autoScroll();
                break;
            }
            case 7: {
                try {
                    // Each step sleeps for column 6 of the current timing row. When the index runs
                    // past the last row, the music is closed and the main menu assets are loaded
                    // before the images are released.
                    Thread.sleep(frameTimings[GameCanvas.frameIndex][6]);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (++GameCanvas.frameIndex >= frameTimings.length) {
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
                        final int[] array = this.clouds[k];
                        final int n = 0;
                        array[n] -= 4;
                        final int[] array2 = this.clouds[k];
                        final int n2 = 1;
                        --array2[n2];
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
                this.updateEffects();
                // The flash is started only once per visit: it shows frame 1 for 8 ticks and then
                // clears to frame 0.
                if (!this.flashStarted) {
                    this.flashTicks = 0;
                    this.flashFrame = 1;
                    this.flashStarted = true;
                    this.flashing = true;
                }
                if (this.flashing) {
                    if (this.flashTicks < 8) {
                        ++this.flashTicks;
                        break;
                    }
                    this.flashTicks = 0;
                    this.flashFrame = 0;
                    this.flashing = false;
                }
                break;
            }
            case 12: {
                //开场动画
                switch (this.phase) {
                    case 0: {
                        // Phase 0 grows the offset by 2 until it reaches half the background
                        // height. For a 100 pixel image it stops at 50 after 25 ticks.
                        if (this.pendingDelay <= (this.backgroundImage.getHeight() >> 1) - 2) {
                            this.pendingDelay += 2;
                            break;
                        }
                        this.pendingDelay = this.backgroundImage.getHeight() >> 1;
                        ++this.phase;
                        this.animFrames[0] = 0;
                        // From here on, mapData[n] holds the last frame index of the sequence that
                        // animFrames[n] is playing, so a phase ends when the counter reaches that
                        // value.
                        this.mapData[0] = (byte)(this.animations[0].frames[this.phase].frameCount - 1);
                        break;
                    }
                    case 1: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames = this.animFrames;
                            final int n3 = 0;
                            ++animFrames[n3];
                            break;
                        }
                        ++this.phase;
                        this.animFrames[0] = 0;
                        this.mapData[0] = (byte)(this.animations[0].frames[this.phase].frameCount - 1);
                        break;
                    }
                    case 2: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames2 = this.animFrames;
                            final int n4 = 0;
                            ++animFrames2[n4];
                            break;
                        }
                        ++this.phase;
                        this.animFrames[0] = 0;
                        this.mapData[0] = (byte)(this.animations[2].frames[0].frameCount - 1);
                        break;
                    }
                    case 3: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames3 = this.animFrames;
                            final int n5 = 0;
                            ++animFrames3[n5];
                            break;
                        }
                        ++this.phase;
                        this.animFrames[0] = 0;
                        this.mapData[0] = (byte)(this.animations[0].frames[3].frameCount - 1);
                        this.animFrames[1] = 0;
                        this.mapData[1] = (byte)(this.animations[1].frames[0].frameCount - 1);
                        break;
                    }
                    case 4: {
                        // Track 1 plays all the way through before track 0 advances. The phase
                        // ends only when both tracks are on their last frame.
                        if (this.animFrames[1] < this.mapData[1]) {
                            final byte[] animFrames4 = this.animFrames;
                            final int n6 = 1;
                            ++animFrames4[n6];
                        }
                        else if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames5 = this.animFrames;
                            final int n7 = 0;
                            ++animFrames5[n7];
                        }
                        if (this.animFrames[0] == this.mapData[0] && this.animFrames[1] == this.mapData[1]) {
                            ++this.phase;
                            this.animFrames[0] = 0;
                            this.mapData[0] = (byte)(this.animations[3].frames[0].frameCount - 1);
                            this.animFrames[1] = 0;
                            this.mapData[1] = (byte)(this.animations[1].frames[1].frameCount - 1);
                            break;
                        }
                        break;
                    }
                    case 5: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames6 = this.animFrames;
                            final int n8 = 0;
                            ++animFrames6[n8];
                            break;
                        }
                        ++this.phase;
                        this.animFrames[0] = 0;
                        this.mapData[0] = (byte)(this.animations[4].frames[0].frameCount - 1);
                        break;
                    }
                    case 6: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames7 = this.animFrames;
                            final int n9 = 0;
                            ++animFrames7[n9];
                            break;
                        }
                        ++this.phase;
                        this.animFrames[0] = 0;
                        this.mapData[0] = (byte)(this.animations[4].frames[1].frameCount - 1);
                        break;
                    }
                    case 7: {
                        if (this.animFrames[0] < this.mapData[0]) {
                            final byte[] animFrames8 = this.animFrames;
                            final int n10 = 0;
                            ++animFrames8[n10];
                        }
                        else {
                            // This sequence loops until the dialog finishes scrolling. The dialog,
                            // not the animation, decides when the phase moves on.
                            this.animFrames[0] = 0;
                        }
                        if (this.dialogAlt.scrollDone) {
                            ++this.phase;
                            this.animFrames[0] = 0;
                            this.mapData[0] = 0;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // Phase 8 runs phase 0 backwards, shrinking the offset by 2 per tick to 0,
                        // and then unloads the intro and enters state 21.
                        if (this.pendingDelay >= 2) {
                            this.pendingDelay -= 2;
                            break;
                        }
                        this.pendingDelay = 0;
                        this.unloadStartAssets();
                        this.state = 21;
                        break;
                    }
                }
                // The intro dialog keeps scrolling alongside every phase, and phase 7 waits on it.
                if (!this.dialogAlt.scrollDone) {
                    this.dialogAlt.autoScroll();
                    break;
                }
                break;
            }
            case 20: {
                if (!this.levelComplete && this.mode == 2) {
                    this.renderer.refresh();
                }
                if (this.captionBox != null) {
                    this.captionBox.autoScroll();
                    // The caption stays up for 20 ticks before the completion step runs. The
                    // counter and the caption are cleared only when the level is complete.
                    if (this.clearCounter < 20) {
                        ++this.clearCounter;
                        break;
                    }
                    if (this.levelComplete) {
                        this.startIfSmallMode();
                        this.clearCounter = 0;
                        this.captionBox = null;
                        // These two enemies are created off-screen at -100 with a random facing,
                        // and no reference to them is kept here.
                        new Enemy(-100, GameCanvas.actionTypes[54], -100, -100, (byte) 0, (byte) 0, 0, GraphicsUtil.randomInt(0, 2) == 1, this.player, null);
                        new Enemy(-100, GameCanvas.actionTypes[25], -100, -100, (byte) 0, (byte) 0, 0, GraphicsUtil.randomInt(0, 2) == 1, this.player, null);
                        // When finishing is set, completing the level replays the intro (state 12)
                        // in auto mode instead of going on to state 21.
                        if (this.finishing) {
                            this.introStarted = true;
                            this.autoMode = true;
                            this.loadStartAssets();
                            this.state = 12;
                            this.finishing = false;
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
                this.updateCamera2();
                this.refreshVisibleActors();
                this.scrollStripes();
                break;
            }
            case 25: {
                if (this.fadePopup != null) {
                    this.fadePopup.autoScroll();
                    break;
                }
                break;
            }
            case 30: {
                this.updateWorld2();
                this.autoUseItems();
                this.updateSpawns();
                break;
            }
            case 40: {
                this.scrollCamera();
                this.updateCamera();
                this.updateSpawns();
                break;
            }
            case 50: {
                this.updateCamera();
                this.refreshVisibleActors();
                this.updateSpawns();
                break;
            }
            case 51: {
                if (this.dialog != null) {
                    this.dialog.autoScroll();
                    break;
                }
                break;
            }
            case 60: {
                this.refreshVisibleActors();
                if (this.effectTimer > 0L) {
                    // Each tick takes twice the frame delay off the timer. The next state is
                    // entered only once the timer has reached zero or gone below it.
                    this.effectTimer -= (long)(GameCanvas.frameDelay << 1);
                    break;
                }
                this.state = this.nextState;
                if (this.renderer != null) {
                    this.renderer.refresh();
                }
                ResourceCache.clear();
                break;
            }
            case 70: {
                if (this.captionBox != null) {
                    this.captionBox.autoScroll();
                }
                if (this.effectTimer > 0L) {
                    // In this state the elapsed time counts up toward effectTimer at twice the
                    // frame delay per tick. Reaching it drops the caption and applies nextState.
                    this.elapsedTime += GameCanvas.frameDelay << 1;
                    if (this.elapsedTime >= this.effectTimer) {
                        this.captionBox = null;
                        this.effectTimer = 0L;
                        this.state = this.nextState;
                        if (this.renderer != null) {
                            this.renderer.refresh();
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
                if (!this.equipMode && !this.dialogOpen && this.currentPage != 1) {
                    break;
                }
                if (this.dialog != null) {
                    this.dialog.autoScroll();
                    break;
                }
                break;
            }
            case 90: {
                this.updateTimer();
                break;
            }
            case 100: {
                this.updateActors();
                break;
            }
            case 126: {
                if (this.bossActive && this.blinkPhase == 0) {
                    // While a boss is active, blink phase 0 lasts blinkDuration ticks and then
                    // moves to phase 1 with the timer reset.
                    if (this.blinkTimer < this.blinkDuration) {
                        ++this.blinkTimer;
                        break;
                    }
                    this.blinkPhase = 1;
                    this.blinkTimer = 0;
                    break;
                }
                break;
            }
            case 127: {
                // delayTicks counts down to minus the gap between 320 and the background height. A
                // 200 pixel image stops at -120, and then the menu state 10 is entered.
                if (this.delayTicks > -(320 - this.backgroundImage.getHeight())) {
                    --this.delayTicks;
                    break;
                }
                this.backgroundImage = null;
                this.dialogAlt = null;
                this.unloadBattleUiAssets();
                this.loadMainMenuAssets();
                this.state = 10;
                break;
            }
        }
        this.updateHud();
        this.updateBounce();
        this.updateClouds();
    }

    void updateClouds() {
        for (int i = 0; i < this.tickerPagers.size(); ++i) {
            final TextPager textPager = (TextPager)this.tickerPagers.elementAt(i);
            // A pager starts scrolling once the pager before it has its right edge plus a 10 pixel
            // gap left of x = 240. Pagers therefore enter one after another and never overlap.
            if (i != 0 && ((TextPager)this.tickerPagers.elementAt(i - 1)).x + ((TextPager)this.tickerPagers.elementAt(i - 1)).width + 10 < 240) {
                ((TextPager)this.tickerPagers.elementAt(i)).scrolling = true;
            }
            if (!textPager.scrolling) {
                continue;
            }
            final Vector tickerPagers = this.tickerPagers;
            final int n = i;
            ((TextPager)tickerPagers.elementAt(n)).x -= 8;
        }
        // The ticker ends only when the last pager has fully left the screen on the left, and then
        // all of them are dropped together.
        if (!this.tickerPagers.isEmpty() && ((TextPager)this.tickerPagers.elementAt(this.tickerPagers.size() - 1)).x + ((TextPager)this.tickerPagers.elementAt(this.tickerPagers.size() - 1)).width <= 0) {
            this.tickerActive = false;
            this.tickerPagers.removeAllElements();
        }
    }

 
    /**
     * The side panel slides in 2 pixels per tick after 20 ticks and stops at x = 2. After 10 idle
     * ticks without hero movement it slides out 10 pixels per tick until it is fully hidden at
     * -panelWidth - 3.
     */
    void updateBounce() {
        if (this.showTicks < 20) {
            ++this.showTicks;
        }
        else {
            this.boundaryX += 2;
            if (this.boundaryX > 2) {
                this.boundaryX = 2;
            }
        }
        if (this.canMoveHero) {
            this.idleTicks = 0;
        }
        else {
            final int idleTicks = this.idleTicks + 1;
            this.idleTicks = idleTicks;
            if (idleTicks > 10) {
                this.idleTicks = 10;
                this.boundaryX -= 10;
                if (this.boundaryX < -this.panelWidth - 3) {
                    this.boundaryX = -this.panelWidth - 3;
                }
            }
        }
    }
    boolean canMoveHero;
    private boolean canAutoPlay;
    private boolean locked;
    private int panelHeight2;
    private int commandWidth;
    private boolean equipMode;
    private int itemCount;
    private int totalPrice;
    boolean bossActive;
    private boolean finishing;
    private int blinkTimer;
    private int blinkDuration;
    private int blinkPhase;
    public static int frameIndex;
    public static int frameDelay;
    private int delayTicks;
    void updateWorld2() {
        // In debug mode the player's life is pinned at 9999 and the template is disabled on every
        // tick.
        if (BattleUnit.debugMode) {
            this.player.lifePoints = 9999;
            this.player.template.enabled = false;
        }
        if (this.acceptingInput) {
            // The alarm countdown drops 4 per tick and stops at zero. Starting at 56, it lasts 14
            // ticks.
            this.alarmCountdown -= 4;
            if (this.alarmCountdown <= 0) {
                this.alarmCountdown = 0;
            }
        }
        this.updatePlayerState();
        this.updateCamera();
        this.checkCollisions();
        this.updateProjectiles();
    }
    
    /**
     * All per-frame lists are rebuilt from actors on every call, so anything kept from a list is
     * only good until the next call. Removed actors are dropped from actors here, and i is not
     * advanced when that happens so that no actor is skipped.
     */
    void updateCamera() {
        this.actors3.removeAllElements();
        this.collidables.removeAllElements();
        this.bagItems.removeAllElements();
        this.effects.removeAllElements();
        this.debris.removeAllElements();
        this.events.removeAllElements();
        int i = 0;
        while (i < this.actors.size()) {
            final Actor actor = (Actor)this.actors.elementAt(i);
            if (actor != null) {
                if (actor.removed) {
                    this.actors.removeElementAt(i);
                }
                else {
                    if (actor.stage != 0) {
                        actor.update();
                    }
                    // Only actors that overlap the 240x320 view at the camera are sorted into the
                    // lists. Actors with moveRange above zero go to bagItems and never into the
                    // stage-based lists.
                    if (actor.collidesWith(this.cameraX, this.selectedIndex, 240, 320)) {
                        this.actors3.addElement(actor);
                        if (actor.moveRange > 0) {
                            this.bagItems.addElement(actor);
                        }
                        else {
                            switch (actor.stage) {
                                case 4: {
                                    this.effects.addElement(actor);
                                    break;
                                }
                                case 5: {
                                    this.collidables.addElement(actor);
                                    break;
                                }
                                case 6: {
                                    this.collidables.addElement(actor);
                                    this.maxHealth = ((BattleUnit)actor).maxHp;
                                    this.health = ((BattleUnit)actor).hp;
                                    // The first live stage-6 unit in view sets the alarm label and
                                    // starts the countdown. Later stage-6 units only update the
                                    // health figures until acceptingInput is cleared.
                                    if (this.health > 0 && !this.acceptingInput) {
                                        this.alarmLabel = ((BattleUnit)actor).template.name;
                                        this.acceptingInput = true;
                                        this.alarmCountdown = 56;
                                        break;
                                    }
                                    break;
                                }
                                case 7: {
                                    this.events.addElement(actor);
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
                                ((Enemy)actor).busy = false;
                                break;
                            }
                            case 5: {
                                ((BattleUnit)actor).updateRespawn();
                                break;
                            }
                            case 7: {
                                actor.removed = true;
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
        while (i < this.effects2.size()) {
            final Enemy2 enemy2 = (Enemy2)this.effects2.elementAt(i);
            if (enemy2.removed) {
                this.effects2.removeElement(enemy2);
            }
            else {
                ++i;
            }
        }
    }
    
    /**
     * Unlike updateCamera, this list is rebuilt only for actors3. bagItems, effects and debris are
     * appended to without being cleared first.
     */
    private void refreshVisibleActors() {
        this.actors3.removeAllElements();
        for (int i = 0; i < this.actors.size(); ++i) {
            final Actor actor = (Actor)this.actors.elementAt(i);
            if (actor != null) {
                actor.update();
                if (!actor.busy) {
                    // A moving enemy, or one that cannot enter its next cell, gets its velocity
                    // applied directly instead of a normal step.
                    if (actor.moveRange > 0 && actor instanceof Enemy && (actor.isMoving() || !this.canEnter(actor))) {
                        ((Enemy)actor).applyVelocity(actor.velX, actor.velY);
                    }
                    if (actor.collidesWith(this.cameraX, this.selectedIndex, 240, 320)) {
                        this.actors3.addElement(actor);
                        if (actor.moveRange > 0) {
                            this.bagItems.addElement(actor);
                        }
                        else if (actor.stage == 4) {
                            this.effects.addElement(actor);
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
        return !actor.collidesWith(this.cameraX, this.selectedIndex, 240, 320);
    }
    private void handleWalkerTouch(final BattleUnit battleUnit) {
        if (this.player.isHitBy(battleUnit)) {
            this.player.strike(battleUnit);
        }
        if (!battleUnit.dying) {
            if (battleUnit.isHitBy((BattleUnit)this.player) && !BattleUnit.debugMode) {
                battleUnit.strike(this.player);
            }
            if (this.ally != null && !this.ally.isDead() && battleUnit.isHitBy(this.ally)) {
                battleUnit.strike(this.ally);
            }
        }
    }
    /**
     * A projectile whose owner is at stage 0 or 9 searches the collidables. Any other owner's
     * projectile can only hit the player. The first hit ends the search, and a non-piercing
     * projectile is marked removed.
     */
    private boolean tryAssignTarget(final Enemy2 enemy2) {
        if (enemy2.owner.stage != 0 && enemy2.owner.stage != 9) {
            if (enemy2.canHit((BattleUnit)this.player)) {
                enemy2.attack(this.player);
                if (!enemy2.piercing) {
                    enemy2.removed = true;
                }
                return true;
            }
        }
        else {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (enemy2.canHit(battleUnit)) {
                    enemy2.attack(battleUnit);
                    if (!enemy2.piercing) {
                        enemy2.removed = true;
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    private boolean tryAssignFallbackTarget(final Enemy2 enemy2) {
        if (enemy2.owner.stage != 0 && enemy2.owner.stage != 9) {
            if (enemy2.canHit((BattleUnit)this.player)) {
                enemy2.attack(this.player);
                if (!enemy2.piercing) {
                    enemy2.removed = true;
                }
                return true;
            }
        }
        else {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (enemy2.canHit(battleUnit)) {
                    enemy2.attack(battleUnit);
                    if (!enemy2.piercing) {
                        enemy2.removed = true;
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
        if (battleUnit.dying || this.player.hidden) {
            return;
        }
        final int n = this.player.x + (this.player.width >> 1);
        final int n2 = this.player.y + (this.player.height >> 1);
        if (!battleUnit.aiEnabled) {
            return;
        }
        if (battleUnit.conditionTimer != 0) {
            return;
        }
        final int n3 = battleUnit.x + (battleUnit.width >> 1);
        final int n4 = battleUnit.y + (battleUnit.height >> 1);
        final int abs = Math.abs(n3 - n);
        final int abs2 = Math.abs(n4 - n2);
        if (battleUnit.shouldAttack && !this.player.removed && !battleUnit.stunned) {
            for (int i = 0; i < battleUnit.template.sightRanges.length; ++i) {
                // Each sight range is checked as a square on both axes in order. The first range
                // that passes its attack roll and whose action 4+i is usable fires that skill and
                // ends the turn.
                if (abs < battleUnit.template.sightRanges[i] && abs2 < battleUnit.template.sightRanges[i]) {
                    // Move type 0 faces along the larger axis distance. Other move types pick one
                    // of four facings from the diagonal quadrant the player is in.
                    if (battleUnit.template.moveType == 0) {
                        if (abs >= abs2) {
                            if (n3 < n) {
                                battleUnit.setDirection((byte)3);
                            }
                            else {
                                battleUnit.setDirection((byte)2);
                            }
                        }
                        else if (n4 < n2) {
                            battleUnit.setDirection((byte)1);
                        }
                        else {
                            battleUnit.setDirection((byte)0);
                        }
                    }
                    else if (n >= n3) {
                        if (n2 > n4) {
                            battleUnit.setDirection((byte)3);
                        }
                        else {
                            battleUnit.setDirection((byte)0);
                        }
                    }
                    else if (n2 > n4) {
                        battleUnit.setDirection((byte)1);
                    }
                    else {
                        battleUnit.setDirection((byte)2);
                    }
                    if (GraphicsUtil.randomInt(0, 100) < battleUnit.template.attackChances[i] && battleUnit.canUseAction((byte)(4 + i))) {
                        battleUnit.shouldAttack = false;
                        battleUnit.energy = 0;
                        battleUnit.setAction((byte)(4 + i));
                        battleUnit.prepareSkill(i);
                        return;
                    }
                }
            }
        }
        if ((battleUnit.stage == 5 || battleUnit.stage == 6) && !battleUnit.stunned) {
            battleUnit.autoAttack(n, n2);
        }
    }
    private void handleIdleWalker(final BattleUnit battleUnit) {
        if (battleUnit.dying || this.player.hidden || battleUnit.effectTicks[1] > 0) {
            return;
        }
        // Large pending moves, over 12 on x or over 6 on y, are handed to moveActor in steps of 12
        // by 6. Smaller ones move directly, and at half distance while effect 2 is active.
        if (battleUnit.moveX > 12 || battleUnit.moveY > 6) {
            this.moveActor(battleUnit, 12, 6);
            return;
        }
        if (this.canEnter((Actor)battleUnit)) {
            if (battleUnit.effectTicks[2] > 0) {
                battleUnit.moveBy(battleUnit.moveX >> 1, battleUnit.moveY >> 1);
            }
            else {
                battleUnit.move();
            }
        }
    }

    public void updatePursuit() {
        if (this.ally.conditionTimer != 0) {
            return;
        }
        final int n = this.player.x + (this.player.width >> 1);
        final int n2 = this.player.y + (this.player.height >> 1);
        final int n3 = this.ally.x + (this.ally.width >> 1);
        final int n4 = this.ally.y + (this.ally.height >> 1);
        // An ally farther than chaseRange from the player on either axis is teleported to the
        // player's centre instead of walking.
        if (Math.abs(n - n3) > this.ally.def.chaseRange || Math.abs(n2 - n4) > this.ally.def.chaseRange) {
            this.ally.x = n;
            this.ally.y = n2;
            return;
        }
        if (!this.ally.isDead() && this.mode == 0) {
            for (int i = 0; i < this.collidables.size(); ++i) {
                final BattleUnit battleUnit = (BattleUnit)this.collidables.elementAt(i);
                if (!battleUnit.isDead() && (battleUnit.stage == 6 || battleUnit.stage == 5)) {
                    final int n5 = battleUnit.x + (battleUnit.width >> 1);
                    final int n6 = battleUnit.y + (battleUnit.height >> 1);
                    // The ally attacks the first live stage 5 or 6 unit inside attackRange on both
                    // axes, and only in mode 0 when canAct is set. canAct and energy are cleared
                    // so the next attack waits.
                    if (Math.abs(n5 - n3) < this.ally.def.attackRange && Math.abs(n6 - n4) < this.ally.def.attackRange) {
                        final int abs = Math.abs(n3 - n5);
                        final int abs2 = Math.abs(n4 - n6);
                        if (this.ally.canAct) {
                            this.ally.canAct = false;
                            this.ally.energy = 0;
                            if (abs >= abs2) {
                                if (n3 < n5) {
                                    this.ally.setDirection((byte)3);
                                }
                                else {
                                    this.ally.setDirection((byte)2);
                                }
                            }
                            else if (n4 < n6) {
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
        this.ally.follow(n, n2);
    }

    private void updatePlayerState() {
        this.player.update();
        // Player input is processed only in mode 0, when not locked and when auto play is allowed.
        // The update itself runs every tick.
        if (this.mode == 0 && !this.locked && this.canAutoPlay) {
            this.player.processInput();
        }
    }
    void updateSpawns() {
        for (int i = 0; i < this.bagItems.size(); ++i) {
            final Enemy enemy = (Enemy)this.bagItems.elementAt(i);
            // Outside mode 0, an enemy whose image name matches the current script is left
            // standing.
            if (enemy.imageNameA != null && enemy.imageNameA.equals(this.currentScript) && this.mode != 0) {
                continue;
            }
            if (this.canEnter(enemy)) {
                enemy.move();
            }
            else if (GraphicsUtil.randomInt(0, 100) < 80) {
                enemy.setDirection(BattleUnit.partnerDirection((int)enemy.dir));
            }
            else {
                if (GraphicsUtil.randomInt(0, 100) < 80) {
                    enemy.setAction((byte)1);
                }
                else {
                    enemy.setAction((byte)0);
                }
                enemy.setDirection((byte)GraphicsUtil.randomInt(0, 4));
            }
        }
        for (int j = 0; j < this.effects.size(); ++j) {
            final Enemy enemy2 = (Enemy)this.effects.elementAt(j);
            // Only stage-4 enemies facing direction 1 are checked. Touching the enlarged player
            // box switches them to direction 2 and resets their move timer.
            if (enemy2.dir != 1) {
                continue;
            }
            final int n = enemy2.x + enemy2.frames.hitBox.x;
            final int n2 = enemy2.y + enemy2.frames.hitBox.y;
            final int w = enemy2.frames.hitBox.w;
            final int h = enemy2.frames.hitBox.h;
            // Player hit box grown by 10 pixels on every side against the enemy's hit box
            if (GraphicsUtil.intersects(this.player.x + this.player.frames.hitBox.x - 10, this.player.y + this.player.frames.hitBox.y - 10, this.player.frames.hitBox.w + 20, this.player.frames.hitBox.h + 20, n, n2, w, h)) {
                enemy2.setDirection((byte)2);
                enemy2.moveTimer = 0;
            }
        }
    }

}
