/*
 * Models a combat unit whose stats, animations and attacks come from a MonsterDef template and a
 * level. It is also the base of the hero-side Companion, which strike and hitTarget cast to when
 * the target's stage is 0. A constructor binds the template, loads the action sprites and any
 * extra attack animation for its sortId, derives stats and resets to action 0. Each update runs
 * timers, damage-over-time effects and any timed boss attack against the canvas player, then
 * checkActionEnd and triggerActionEffects close actions and fire frame-keyed projectiles. Hits
 * reach applyDamage, which lowers hp and queues floating numbers for paint, and prepareSkill
 * points the player's bossAttacker at this unit until the running sequence clears it.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The three-slot arrays are all indexed by slot: damage numbers, skill cooldowns and status
 * effects (0 fire, 1 ice, 2 poison, matching setFireEffect, setIceEffect and setPoisonEffect). The
 * constructors allocate them, and nothing here resizes them.
 */
public class BattleUnit extends Actor {

    static public boolean debugMode;

    /** 攻击属性值 **/
    public byte elementType;

    /**
     * Source of base stats, growth per level, ranges, energy and loot values. setTemplate assigns
     * it, also copying its id into sortId and loading the action sprites, so most methods here
     * need it set first.
     */
    public MonsterDef template;

    /**
     * Copied from the current frame's attackActive flag by updateFrameData. The tryAttack methods
     * overwrite it from the boss animation's frame, and canAttack requires it before hits can
     * land.
     */
    public boolean attackReady;

    /**
     * Taken from the current frame's targetable flag. applyDamage clears it at once, so canAttack
     * and the tryAttack checks refuse further hits on this unit until updateFrameData next reads a
     * targetable frame.
     */
    public boolean targetable;

    /**
     * Recomputed on every triggerActionEffects call that gets past the stage 7 check. It is true
     * only for stage 5 or 6 units in mode 0 whose energy has reached template.skillEnergy.
     */
    public boolean shouldAttack;

    /** 当前能量值 */
    public int energy;

    /** 当前冷却时间 */
    public int retargetTimer;

    /** 攻击目标所在X像素位置 */
    public int targetX;

    /** 攻击目标所在Y像素位置 */
    public int targetY;

    /**
     * Latched by checkAlert once the given point comes within sight range. Nothing in this class
     * clears it.
     */
    boolean alerted;

    /** 哪几个数字特效 */
    public int[] damageTimers;

    /**
     * Vertical start of the floating damage numbers relative to the unit's y. It is taken from
     * boxC.y of the frame current at the latest hit and is shared by all three queued numbers.
     */
    public int damageTextY;

    /**
     * Parallel to damageTimers and damageCritical. Slot 0 holds the newest hit and slot 2 the
     * oldest one still shown.
     */
    public int[] damageValues;

    public boolean[] damageCritical;

    /**
     * Set on the target by strike and hitTarget before applyDamage. applyDamage copies it into
     * damageCritical, and setEffectAnimation and paint use it to pick the critical effect set.
     */
    public boolean critical;
    /**
     * Indexed by elementType - 1 to build the image path "/action/<name>.p" that
     * setEffectAnimation loads on demand.
     */
    static final String[] effectNames;
    /**
     * For stage 6 it counts up to 80 before healing. applyDamage zeroes it, so every hit,
     * including status-effect ticks, restarts the wait.
     */
    public int regenTimer;
    public int lifeStealTimer;
    /**
     * Written by gainLifeSteal. Because it is a byte, only amounts from -128 to 127 are kept
     * unchanged.
     */
    public byte lifeStealAmount;
    /**
     * Length in frames of the current hit-effect animation, chosen by setEffectAnimation. While it
     * is positive, update advances effectFrame and paint draws the effect.
     */
    public int effectDuration;
    public int effectFrame;
    /**
     * Three counters that setCooldown sets to 10. update lowers each by one per call while the
     * unit is alive.
     */
    public int[] skillCooldowns;
    /**
     * While positive, canAttack fails against this unit and every tryAttack method returns early.
     * update counts it down once per call.
     */
    public int invulnTimer;
    /**
     * Only counted while actionCount is 2. update then raises statusElapsed until it reaches
     * statusDuration and clears both.
     */
    public int statusDuration;
    public int statusElapsed;
    /**
     * Used as a 1-based level in loadStats, prepareSkill and getKillExp. Level 1 adds no growth.
     */
    short level;
    int hp;
    int maxHp;
    int mp;
    int baseMaxMp;
    /**
     * Set per skill slot by prepareSkill, not by loadStats. strike, hitTarget and the spawn
     * methods read it as the attack power.
     */
    int attack;
    int defense;
    /**
     * In hundredths of a percent, as rollDodge reads it. critChance and the ice, poison and fire
     * chances are whole percents.
     */
    int dodgeChance;
    byte critChance;
    int exp;
    int requiredExp;
    public byte lifeStealPercent;
    public byte iceChance;
    /**
     * Durations are in seconds. setIceEffect, setFireEffect and setPoisonEffect multiply them by
     * 20 to get update ticks.
     */
    public short iceSeconds;
    public byte poisonChance;
    public short poisonSeconds;
    public short poisonDamage;
    public byte fireChance;
    public short fireSeconds;
    public short fireDamage;
    /**
     * Per-effect tick counter. It counts up from 0 while the matching effectDurations entry is
     * positive, and every 20th tick applies effectValues as damage.
     */
    int[] effectTicks;
    int[] effectDurations;
    short[] effectValues;
    /**
     * Ice overlay ending: when an ice effect runs out, update sets showThaw and thawDuration from
     * bingdongAnim set 3, and thawFrame then steps through it once.
     */
    boolean showThaw;
    int thawDuration;
    int thawFrame;
    /**
     * The action slot passed to the latest prepareSkill call.
     */
    int slot;
    /**
     * Twelve rows of {x offset, y offset, direction code}. For sortId 208, triggerActionEffects
     * uses rows 0, 6, 9 and 3 for facings 0 to 3 to place its area effect and pass its starting
     * direction.
     */
    final int[][] offsetTable;
    /**
     * Extra attack animations loaded by loadAnimations for some sortIds only. They stay null for
     * the rest, so the timed attacks that read them are armed only for the matching sortIds.
     */
    Animation animation;
    Animation secondAnimation;
    /**
     * Drop sequence: dropMode picks which animation times it, dropDelay is the wait before it
     * starts, dropFrames is its length, and dropElapsed counts both phases in turn.
     */
    int dropMode;
    int dropDelay;
    int dropFrames;
    int dropElapsed;
    /**
     * Two drop points, aimX/aimY and aimX2/aimY2, that tryAttackDrop tests. The box drop in update
     * also spawns units at the bossAttacker's copies of them.
     */
    int aimX;
    int aimY;
    int aimX2;
    int aimY2;
    /**
     * Countdown before updateRespawn restores the unit. The four-argument constructor starts it at
     * 500, and updateRespawn re-arms it at 300.
     */
    int respawnTimer;
    /**
     * Each limit/index pair drives one timed attack run from update. A limit above 0 means
     * running, the index is both progress and animation frame, and reaching the limit zeroes both
     * and clears the player's bossAttacker.
     */
    int pierceLimit;
    int pierceIndex;
    int sweepLimit;
    int sweepIndex;
    int slashLimit;
    int slashIndex;
    int volleyLimit;
    /**
     * Per-shot progress for the nine-shot volley, each used as a frame index into animation set 0.
     * volleyPositions holds each shot's fixed world position from prepareSkill.
     */
    int[] volleyProgress;
    int[][] volleyPositions;
    /** Set by Companion on every collidable during its skills 2 and 3, cleared when one hits;
     * GameCanvas's AI neither casts skills nor walks toward the hero while it is set. */
    boolean hold;
    /** Cleared by Companion.strike on a 218 box; nothing sets it. */
    boolean blocking;
    /** When set, Companion.strike on a 218 box sets action 5 instead of dealing damage; nothing
     * sets it. */
    boolean counterReady;
    /** Map tile column and row for syncPosition (GameCanvas.setPosition, script op 97). */
    public int tileX;
    public int tileY;

    static {
        // Order matches elementType 1 to 5, since setEffectAnimation indexes it with elementType -
        // 1.
        effectNames = new String[]{"fire_e", "ice_e", "poison_e", "willkill_e", "blood_e"};
    }

    /**
     * Bare construction: it allocates the arrays and the offset table and marks the unit active.
     * It leaves template, actionSet and stats unset, so setTemplate and loadStats must run before
     * update, paint or prepareSkill.
     */
    public BattleUnit() {
        this.damageTimers = new int[]{0, 0, 0};
        this.damageValues = new int[]{0, 0, 0};
        this.damageCritical = new boolean[]{false, false, false};
        this.skillCooldowns = new int[3];
        this.effectTicks = new int[3];
        this.effectDurations = new int[3];
        this.effectValues = new short[3];
        this.offsetTable = new int[][]{
                {6, -50, 0},
                {10, -40, 1},
                {14, -30, 2},
                {18, -20, 3},
                {14, -10, 4},
                {10, 0, 5},
                {6, 10, 6},
                {2, 0, 7},
                { -2, -10, 8},
                { -6, -20, 9},
                { -2, -30, 10},
                {2, -40, 11}
        };
        this.active = true;
    }

    /**
     * The order of steps matters. setTemplate must set sortId before loadAnimations switches on it
     * and must load the action set before reset's updateFrameData reads it. loadStats needs the
     * template, and x and y double as the home point that respawn returns to.
     */
    public BattleUnit(final int actorID, final MonsterDef template, final int x, final int y) {
        this.damageTimers = new int[]{0, 0, 0};
        this.damageValues = new int[]{0, 0, 0};
        this.damageCritical = new boolean[]{false, false, false};
        this.skillCooldowns = new int[3];
        this.effectTicks = new int[3];
        this.effectDurations = new int[3];
        this.effectValues = new short[3];
        this.offsetTable = new int[][]{
                {6, -50, 0},
                {10, -40, 1},
                {14, -30, 2},
                {18, -20, 3},
                {14, -10, 4},
                {10, 0, 5},
                {6, 10, 6},
                {2, 0, 7},
                { -2, -10, 8},
                { -6, -20, 9},
                { -2, -30, 10},
                {2, -40, 11}
        };
        this.id = actorID;
        // The template's type becomes the stage, which selects behaviour all through this class: 0
        // is treated as the Companion hero, stages 5 and 6 can dodge and fill shouldAttack, and
        // stage 7 skips triggerActionEffects.
        this.stage = template.type;
        this.setTemplate(template);
        this.loadAnimations();
        this.lastX = x;
        this.x = x;
        this.lastY = y;
        this.y = y;
        this.active = true;
        // Starting retargetTimer at the interval makes the first walkToward call choose a target
        // at once instead of waiting a full interval.
        this.retargetTimer = template.retargetInterval;
        // Starting energy is random between 0 and skillEnergy, so units spawned together reach
        // full energy on different updates.
        this.energy = ImageUtil.randomInt(0, template.skillEnergy);
        this.respawnTimer = 500;
        this.loadStats();
        this.reset();
    }

    /**
     * Same set-up as the four-argument constructor, except that it records instant and leaves
     * respawnTimer at 0. For a sortId 218 unit, instant makes the unit expire after one cast in
     * checkActionEnd.
     */
    public BattleUnit(final int actorID, final MonsterDef template, final int x, final int y, final boolean instant) {
        this.damageTimers = new int[]{0, 0, 0};
        this.damageValues = new int[]{0, 0, 0};
        this.damageCritical = new boolean[]{false, false, false};
        this.skillCooldowns = new int[3];
        this.effectTicks = new int[3];
        this.effectDurations = new int[3];
        this.effectValues = new short[3];
        this.offsetTable = new int[][]{
                {6, -50, 0},
                {10, -40, 1},
                {14, -30, 2},
                {18, -20, 3},
                {14, -10, 4},
                {10, 0, 5},
                {6, 10, 6},
                {2, 0, 7},
                { -2, -10, 8},
                { -6, -20, 9},
                { -2, -30, 10},
                {2, -40, 11}
        };
        this.id = actorID;
        this.stage = template.type;
        this.setTemplate(template);
        this.loadAnimations();
        this.lastX = x;
        this.x = x;
        this.lastY = y;
        this.y = y;
        this.active = true;
        this.retargetTimer = template.retargetInterval;
        this.energy = ImageUtil.randomInt(0, template.skillEnergy);
        this.instant = instant;
        this.loadStats();
        this.reset();
    }

    void loadAnimations() {
        // Only sortIds 202 and 203 get both animations. 206, 212, 213, 216 and 217 get the first
        // only, and any other sortId gets none. Each animation pairs a .n data file with its
        // single .p image.
        switch (this.sortId) {
            case 202: {
                this.animation = Animation.load("/action/m_mjst.n", new Image[]{
                        ImageUtil.loadImage("/action/m_mjst.p")});
                this.secondAnimation = Animation.load("/action/m_mjst2.n", new Image[]{
                        ImageUtil.loadImage("/action/m_mjst2.p")});
                break;
            }
            case 203: {
                this.animation = Animation.load("/action/m_shs.n", new Image[]{
                        ImageUtil.loadImage("/action/m_shs.p")});
                this.secondAnimation = Animation.load("/action/shs_box.n", new Image[]{
                        ImageUtil.loadImage("/action/shs_box.p")});
                break;
            }
            case 206: {
                this.animation = Animation.load("/action/m_sqs.n", new Image[]{
                        ImageUtil.loadImage("/action/m_sqs.p")
                });
                break;
            }
            case 212: {
                this.animation = Animation.load("/action/m_ygl.n", new Image[]{
                        ImageUtil.loadImage("/action/m_ygl.p")});
                break;
            }
            case 213: {
                this.animation = Animation.load("/action/m_hszr.n", new Image[]{
                        ImageUtil.loadImage("/action/m_hszr.p")});
                break;
            }
            case 216: {
                this.animation = Animation.load("/action/m_nu.n", new Image[]{
                        ImageUtil.loadImage("/action/m_nu.p")});
                break;
            }
            case 217: {
                this.animation = Animation.load("/action/mg08.n", new Image[]{
                        ImageUtil.loadImage("/action/mg08.p")});
                break;
            }
        }
    }

    public void loadStats() {
        // Stats grow linearly from level 1. For example, level 3 gets template.maxHp + 2 ×
        // template.hpGrowth.
        this.maxHp = this.template.maxHp + (this.level - 1) * this.template.hpGrowth;
        // Each stat reload also refills hp to the new maximum.
        this.hp = this.maxHp;
        this.defense = this.template.baseDefense + (this.level - 1) * this.template.defenseGrowth;
        this.dodgeChance = this.template.dodgeChance + (this.level - 1) * this.template.dodgeGrowth;
        // Crit chance is copied as is; unlike hp, defense and dodge it does not grow with level.
        this.critChance = this.template.critChance;
    }

    /**
     * Sets attack for the chosen slot from the template's per-slot base plus per-level growth. For
     * example, actionAttacks[1] = 40, growth 5 and level 4 give 40 + 3 × 5 = 55. For certain
     * sortId and slot pairs it also arms the timed attack that update will run.
     */
    public void prepareSkill(final int slot) {
        this.slot = slot;
        this.attack = this.template.actionAttacks[slot] + (this.level - 1) * this.template.actionAttackGrowth[slot];
        if (slot == 1) {
            if (this.sortId == 213) {
                // Each timed attack runs for frameCount - 1 updates. Its progress index goes from
                // 0 to that limit and is used as a frame index. The hero's bossAttacker is set to
                // this unit and cleared when the attack finishes.
                this.pierceLimit = this.animation.frameSets[0].frameCount - 1;
                this.pierceIndex = 0;
                DoMidlet.instance.canvas.player.bossAttacker = this;
            } else if (this.sortId == 216) {
                this.sweepLimit = this.animation.frameSets[0].frameCount - 1;
                this.sweepIndex = 0;
                DoMidlet.instance.canvas.player.bossAttacker = this;
            } else if (this.sortId == 217) {
                this.volleyLimit = this.animation.frameSets[0].frameCount - 1;
                // Fresh arrays each cast, so every shot's progress starts at 0.
                this.volleyProgress = new int[9];
                this.volleyPositions = new int[9][2];
                DoMidlet.instance.canvas.player.bossAttacker = this;
                final int playerCenterX = DoMidlet.instance.canvas.player.x + (DoMidlet.instance.canvas.player.width >> 1);
                final int playerCenterY = DoMidlet.instance.canvas.player.y + (DoMidlet.instance.canvas.player.height >> 1);
                final int centerX = this.x + (this.width >> 1);
                final int centerY = this.y + (this.height >> 1);
                // lay out the nine shots along the axis facing the player
                if (Math.abs(centerX - playerCenterX) >= Math.abs(centerY - playerCenterY)) {
                    if (centerX < playerCenterX) {
                        for (int i = 0; i < 9; ++i) {
                            if (i < 3) {
                                this.volleyPositions[i][0] = this.x + 64 * (i + 1);
                                this.volleyPositions[i][1] = this.y;
                            } else if (i < 6) {
                                this.volleyPositions[i][0] = this.x + 50 * (i - 2);
                                this.volleyPositions[i][1] = this.y - 32 * (i - 2);
                            } else {
                                this.volleyPositions[i][0] = this.x + 50 * (i - 5);
                                this.volleyPositions[i][1] = this.y + 32 * (i - 5);
                            }
                        }
                    } else {
                        for (int j = 0; j < 9; ++j) {
                            if (j < 3) {
                                this.volleyPositions[j][0] = this.x - 64 * (j + 1);
                                this.volleyPositions[j][1] = this.y;
                            } else if (j < 6) {
                                this.volleyPositions[j][0] = this.x - 50 * (j - 2);
                                this.volleyPositions[j][1] = this.y - 32 * (j - 2);
                            } else {
                                this.volleyPositions[j][0] = this.x - 50 * (j - 5);
                                this.volleyPositions[j][1] = this.y + 32 * (j - 5);
                            }
                        }
                    }
                } else if (centerY < playerCenterY) {
                    for (int k = 0; k < 9; ++k) {
                        if (k < 3) {
                            this.volleyPositions[k][0] = this.x;
                            this.volleyPositions[k][1] = this.y + 64 * (k + 1);
                        } else if (k < 6) {
                            this.volleyPositions[k][0] = this.x - 32 * (k - 2);
                            this.volleyPositions[k][1] = this.y + 50 * (k - 2);
                        } else {
                            this.volleyPositions[k][0] = this.x + 32 * (k - 5);
                            this.volleyPositions[k][1] = this.y + 50 * (k - 5);
                        }
                    }
                } else {
                    for (int l = 0; l < 9; ++l) {
                        if (l < 3) {
                            this.volleyPositions[l][0] = this.x;
                            this.volleyPositions[l][1] = this.y - 64 * (l + 1);
                        } else if (l < 6) {
                            this.volleyPositions[l][0] = this.x - 32 * (l - 2);
                            this.volleyPositions[l][1] = this.y - 50 * (l - 2);
                        } else {
                            this.volleyPositions[l][0] = this.x + 32 * (l - 5);
                            this.volleyPositions[l][1] = this.y - 50 * (l - 5);
                        }
                    }
                }
            }
        }
        // The slot 2 attack of sortId 202 is timed by the second animation's first frame set, not
        // the first animation's.
        if (slot == 2 && this.sortId == 202) {
            this.slashLimit = this.secondAnimation.frameSets[0].frameCount - 1;
            this.slashIndex = 0;
            DoMidlet.instance.canvas.player.bossAttacker = this;
        }
    }

    /**
     * Returns the unit to idle. If a script is waiting on this unit, the wait flag is cleared and,
     * when the canvas is in script mode 2, the script runner is resumed.
     */
    public void reset() {
        if (this.scriptWaiting) {
            this.scriptWaiting = false;
            if (DoMidlet.instance.canvas.getScriptMode() == 2) {
                DoMidlet.instance.canvas.scriptRunner.resume();
            }
        }
        // A reversed action is held on its last frame instead of returning to action 0.
        if (!this.holdLastFrame) {
            this.frameIndex = 0;
            this.action = 0;
            this.actionCount = 0;
            this.updateFrameData();
        } else {
            this.frameIndex = this.frameSet.frameCount - 1;
        }
    }

    /**
     * Replacing the template also reloads the action sprites under the template's name, image and
     * palette lists. It does not recompute stats; loadStats does that.
     */
    public void setTemplate(final MonsterDef template) {
        this.template = template;
        this.sortId = this.template.id;
        this.loadActions(this.template.name, this.template.imageNames, this.template.paletteNames);
    }

    /**
     * After release, paint returns early because actionSet is null. updateFrameData would fail,
     * and its exception handler would print the unit's details.
     */
    public void release() {
        this.actionSet.images = null;
        this.actionSet = null;
    }

    /**
     * Asking for the current action returns early without restarting it. A dead unit may only
     * switch to action 3, yet a refused change still restarts the current action at frame 0 and
     * refreshes its frame data.
     */
    public void setAction(final byte newAction) {
        if (this.action == newAction) {
            return;
        }
        if (newAction == 3 || !this.isDead()) {
            this.action = newAction;
        }
        this.frameIndex = 0;
        // Actions 0 and 1 use mode 0, which allows turn-aware frame selection and per-update
        // retargetTimer and energy gain. Every other action uses mode 1.
        if (this.action == 0 || this.action == 1) {
            this.actionCount = 0;
        } else {
            this.actionCount = 1;
        }
        this.updateFrameData();
    }

    /**
     * Refuses only one case: action 5 of sortId 208 while more than four area effects exist. That
     * action's triggerActionEffects adds an area effect to the same list.
     */
    public boolean canUseAction(final byte actionId) {
        return this.sortId != 208 || actionId != 5 || DoMidlet.instance.canvas.areaEffects.size() <= 4;
    }

    /**
     * Closes an action whose frame index has run past its frame set, which nextFrame lets happen
     * for actions it does not loop. Otherwise it just refreshes the frame data for the current
     * index.
     */
    public void checkActionEnd() {
        if (this.frameIndex >= this.frameSet.frameCount) {
            switch (this.action) {
                // The end of the death animation drops loot and respawns the unit. When a
                // kill-count caption is shown, it advances the counter and finishes the task once
                // the counter reaches killTarget.
                case 3: {
                    DoMidlet.instance.canvas.dropLoot(this);
                    this.respawn();
                    // The kill count advances only while the kill-count caption is active. Once
                    // killCount reaches killTarget, the canvas shows a banner, sets the kill
                    // script as a hint and clears the caption; below the target it shows the count
                    // out of the target.
                    if (DoMidlet.instance.canvas.killCountActive) {
                        DoMidlet.instance.canvas.killCount++;
                        if (DoMidlet.instance.canvas.killCount >= DoMidlet.instance.canvas.killTarget) {
                            DoMidlet.instance.canvas.showBanner("\u606d\u559c\u4efb\u52a1\u5b8c\u6210");
                            DoMidlet.instance.canvas.setHint(DoMidlet.instance.canvas.killScript);
                            DoMidlet.instance.canvas.clearCaption();
                            break;
                        }
                        if (DoMidlet.instance.canvas.killCount < DoMidlet.instance.canvas.killTarget) {
                            DoMidlet.instance.canvas.showBanner("\u5df2\u7ecf\u6d88\u706d" + DoMidlet.instance.canvas.killCount + "/" + DoMidlet.instance.canvas.killTarget + "\u4e2a\u654c\u4eba");
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Action 5 stays on its last frame while a drop is pending or running or a pierce
                // attack is running. Once dropDelay, dropFrames and pierceLimit are all 0, the
                // unit returns to idle.
                case 5: {
                    if (this.sortId == 218) {
                        // An instant 218 unit removes itself after one cast: it drops loot,
                        // respawns and is marked expired.
                        if (this.instant) {
                            DoMidlet.instance.canvas.dropLoot(this);
                            this.respawn();
                            this.expired = true;
                        } else if (this.dropDelay <= 0 && this.dropFrames <= 0 && this.pierceLimit <= 0) {
                            this.reset();
                        } else {
                            this.frameIndex = this.frameSet.frameCount - 1;
                        }
                    } else if (this.dropDelay <= 0 && this.dropFrames <= 0 && this.pierceLimit <= 0) {
                        this.reset();
                    } else {
                        this.frameIndex = this.frameSet.frameCount - 1;
                    }
                    break;
                }
                // Any other finished action returns to idle, unless holdLastFrame pins it on its
                // final frame.
                default: {
                    if (!this.holdLastFrame) {
                        this.reset();
                    } else {
                        this.frameIndex = this.frameSet.frameCount - 1;
                    }
                    break;
                }
            }
        } else {
            this.updateFrameData();
        }
    }

    /**
     * Actions 0 and 1 loop, and action 2 loops too unless the stage is 6. Other actions step past
     * their last frame, which checkActionEnd then handles. In mode 2 (actionCount 2) the frame
     * index is frozen.
     */
    public void nextFrame() {
        if (this.actionCount != 2) {
            ++this.frameIndex;
            if (this.frameIndex >= this.frameSet.frameCount) {
                if (this.action == 0) {
                    this.frameIndex = 0;
                } else if (this.action == 1) {
                    this.frameIndex = 0;
                } else if (this.stage != 6) {
                    if (this.action == 2) {
                        this.frameIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Each action owns four frame sets, one per facing, at index action × 4 + dir; action 1 facing
     * 3 uses set 7. The chosen frame supplies the sprite, per-frame movement, attack flag and
     * targetable flag. On an exception the unit's identifiers are printed and any fields not yet
     * updated keep their old values.
     */
    public void updateFrameData() {
        FrameSet prevFacingSet = null;
        try {
            if ((this.sortId == 206 && this.action == 5) || (this.sortId == 202 && this.action == 6)) {
                // Two cases index frame sets one action block lower: 206 doing action 5 and 202
                // doing action 6. Each action owns four directional sets, so (action - 1) << 2
                // steps back four. For example, action 5 facing dir 2 uses set 18 instead of 22.
                this.frameSet = this.actionSet.frameSets[(this.action - 1 << 2) + this.dir];
            } else {
                this.frameSet = this.actionSet.frameSets[(this.action << 2) + this.dir];
            }
            boolean usePrevFacing = false;
            if (this.actionCount == 0) {
                // The set for the previous facing (lastDir) is kept for one purpose. When the unit
                // has just turned a quarter turn clockwise, the frame image comes from that set,
                // while offsets and hit flags still come from the new direction's set.
                prevFacingSet = this.actionSet.frameSets[(this.action << 2) + this.lastDir];
                if (this.dir != this.lastDir) {
                    // These (dir/lastDir) pairs are the clockwise quarter turns: 0/2, 1/3, 2/1 and
                    // 3/0. Only a switch to one of these exact pairs takes the image from the old
                    // facing.
                    if (this.dir == 0) {
                        if (this.lastDir == 2) {
                            usePrevFacing = true;
                        }
                    } else if (this.dir == 1) {
                        if (this.lastDir == 3) {
                            usePrevFacing = true;
                        }
                    } else if (this.dir == 2) {
                        if (this.lastDir == 1) {
                            usePrevFacing = true;
                        }
                    } else if (this.dir == 3) {
                        if (this.lastDir == 0) {
                            usePrevFacing = true;
                        }
                    }
                }
            }
            if (usePrevFacing) {
                this.frame = this.actionSet.spriteBuffers[prevFacingSet.bufferIndexes[this.frameIndex]];
            } else {
                this.frame = this.actionSet.spriteBuffers[this.frameSet.bufferIndexes[this.frameIndex]];
            }
            // Per-frame movement read from the set's offsets. moveByVelocity adds it to the
            // position, and walkToward compares distances against it.
            this.velX = this.frameSet.offsetX[this.frameIndex];
            this.velY = this.frameSet.offsetY[this.frameIndex];
            this.attackReady = this.frameSet.attackActive[this.frameIndex];
            this.targetable = this.frameSet.targetable[this.frameIndex];
        } catch (Exception anException) {
            System.out.println("ID=" + this.id);
            System.out.println("sortID=" + this.sortId);
            System.out.println("actID=" + this.action);
            System.out.println("curDir=" + this.dir);
            System.out.println("curFrameIndex=" + this.frameIndex);
            System.out.println("frameNum=" + this.frameSet.frameCount);
            anException.printStackTrace();
        }
    }

    /**
     * Called at the end of every update. Stage 7 units skip it entirely. Energy and retarget
     * timing advance only in mode 0, and each sortId fires its action 5 attack on one fixed frame
     * index, except 206, which fires on frames 4 and 6.
     */
    public void triggerActionEffects() {
        if (this.stage == 7) {
            return;
        }
        this.shouldAttack = false;
        if (this.actionCount == 0) {
            // retargetTimer and energy grow only in mode 0. At full energy, stage 5 and 6 units
            // raise shouldAttack, which is cleared again at the start of each call.
            ++this.retargetTimer;
            if (this.energy < this.template.skillEnergy) {
                ++this.energy;
            } else if (this.stage == 5 || this.stage == 6) {
                this.shouldAttack = true;
            }
        }
        if (this.action == 5) {
            if (this.sortId == 202) {
                if (this.frameIndex == 5) {
                    // Twelve projectiles at speed 8 from four origins above the unit, three
                    // direction codes per origin. All are piercing and stop when blocked, and
                    // their stats come from this unit's attack.
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 0, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 11, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 12, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 1, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 21, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 22, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 2, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 31, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 32, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 3, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 41, (byte) 8, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 42, (byte) 8, true, true, true);
                }
            } else if (this.sortId == 203) {
                if (this.frameIndex == 5) {
                    // For sortId 203 the player's setTarget gets this unit with arguments 10 and
                    // 0. The action 6 branch below passes 10 and 1 instead.
                    DoMidlet.instance.canvas.player.setTarget(this, 10, 0);
                }
            } else if (this.sortId == 206) {
                if (this.frameIndex == 4) {
                    // Frame 4 fires one projectile toward the facing, using frame set dir of the
                    // extra animation. Frame 6 then fires two more offset to either side of the
                    // unit along that facing.
                    switch (this.dir) {
                        case 0: {
                            this.spawnProjectile(this, this.animation, 0, this.x + 6, this.y - 24, (byte) 0, (byte) 12, true, true, true);
                            break;
                        }
                        case 1: {
                            this.spawnProjectile(this, this.animation, 1, this.x + 6, this.y + 12, (byte) 1, (byte) 12, true, true, true);
                            break;
                        }
                        case 2: {
                            this.spawnProjectile(this, this.animation, 2, this.x - 16, this.y - 12, (byte) 2, (byte) 12, true, true, true);
                            break;
                        }
                        case 3: {
                            this.spawnProjectile(this, this.animation, 3, this.x + 16, this.y - 12, (byte) 3, (byte) 12, true, true, true);
                            break;
                        }
                    }
                } else if (this.frameIndex == 6) {
                    switch (this.dir) {
                        case 0: {
                            this.spawnProjectile(this, this.animation, 0, this.x - 26, this.y - 24, (byte) 0, (byte) 12, true, true, true);
                            this.spawnProjectile(this, this.animation, 0, this.x + 38, this.y - 24, (byte) 0, (byte) 12, true, true, true);
                            break;
                        }
                        case 1: {
                            this.spawnProjectile(this, this.animation, 1, this.x - 26, this.y + 12, (byte) 1, (byte) 12, true, true, true);
                            this.spawnProjectile(this, this.animation, 1, this.x + 38, this.y + 12, (byte) 1, (byte) 12, true, true, true);
                            break;
                        }
                        case 2: {
                            this.spawnProjectile(this, this.animation, 2, this.x - 16, this.y - 44, (byte) 2, (byte) 12, true, true, true);
                            this.spawnProjectile(this, this.animation, 2, this.x - 16, this.y + 20, (byte) 2, (byte) 12, true, true, true);
                            break;
                        }
                        case 3: {
                            this.spawnProjectile(this, this.animation, 3, this.x + 16, this.y - 44, (byte) 3, (byte) 12, true, true, true);
                            this.spawnProjectile(this, this.animation, 3, this.x + 16, this.y + 20, (byte) 3, (byte) 12, true, true, true);
                            break;
                        }
                    }
                }
            } else if (this.sortId == 208) {
                if (this.frameIndex == 4) {
                    // Area effect from the unit's own action sprites, frame set 24, placed by the
                    // offsetTable row for the facing. It homes on the canvas player with speed 10
                    // and aim and turn delays of 1.
                    switch (this.dir) {
                        case 0: {
                            this.spawnArea(this, this.actionSet, 24, this.x + this.offsetTable[0][0], this.y + this.offsetTable[0][1], (byte) this.offsetTable[0][2], (byte) 10, (byte) 1, (byte) 1, DoMidlet.instance.canvas.player, false);
                            break;
                        }
                        case 1: {
                            this.spawnArea(this, this.actionSet, 24, this.x + this.offsetTable[6][0], this.y + this.offsetTable[6][1], (byte) this.offsetTable[6][2], (byte) 10, (byte) 1, (byte) 1, DoMidlet.instance.canvas.player, false);
                            break;
                        }
                        case 2: {
                            this.spawnArea(this, this.actionSet, 24, this.x + this.offsetTable[9][0], this.y + this.offsetTable[9][1], (byte) this.offsetTable[9][2], (byte) 10, (byte) 1, (byte) 1, DoMidlet.instance.canvas.player, false);
                            break;
                        }
                        case 3: {
                            this.spawnArea(this, this.actionSet, 24, this.x + this.offsetTable[3][0], this.y + this.offsetTable[3][1], (byte) this.offsetTable[3][2], (byte) 10, (byte) 1, (byte) 1, DoMidlet.instance.canvas.player, false);
                            break;
                        }
                    }
                }
            } else if (this.sortId == 212) {
                if (this.frameIndex == 5) {
                    // Same twelve-projectile pattern as sortId 202, at speed 10.
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 0, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 11, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 36, (byte) 12, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 1, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 21, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x, this.y - 24, (byte) 22, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 2, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 31, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x - 16, this.y - 35, (byte) 32, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 3, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 41, (byte) 10, true, true, true);
                    this.spawnProjectile(this, this.animation, 0, this.x + 16, this.y - 35, (byte) 42, (byte) 10, true, true, true);
                }
            } else if (this.sortId == 216) {
            }
        } else if (this.action == 6) {
            if (this.sortId == 203 && this.frameIndex == 5) {
                DoMidlet.instance.canvas.player.setTarget(this, 10, 1);
            }
        }
    }

    /**
     * With expPercent 50 at level 3, base goes 104 → 108 → 112, giving 60 + 112 × 50 / 100 = 116.
     * At level 1 the loop does not run, so the result is 60 + 104 × expPercent / 100.
     */
    public int getKillExp() {
        int killExp = 60;
        int base = 104;
        for (int i = 1; i < this.level; ++i) {
            // The base of 104 grows 4% per level, truncating at each step: 104, 108, 112, …. The
            // result is 60 plus that value scaled by template.expPercent percent.
            base = base * 104 / 100;
        }
        killExp += base * this.template.expPercent / 100;
        return killExp;
    }

    public int dropGold() {
        // Gold varies by up to 15% either way. With template.gold 200 the offset is drawn between
        // -30 and 30, so 170 to 230, and the amount is also posted as a canvas message.
        final int gold = this.template.gold + ImageUtil.randomInt(-15 * this.template.gold / 100, 15 * this.template.gold / 100);
        DoMidlet.instance.canvas.addMessage("\u5f97\u5230" + gold + "\u91d1\u94b1");
        return gold;
    }

    /**
     * Sight is a square around the unit's centre: both axis distances must be under
     * template.sightRange. Once set, alerted stays set here.
     */
    public void checkAlert(final int pointX, final int pointY) {
        final int centerX = this.x + (this.width >> 1);
        final int centerY = this.y + (this.height >> 1);
        if (Math.abs(pointX - centerX) < this.template.sightRange && Math.abs(pointY - centerY) < this.template.sightRange && !this.alerted) {
            this.alerted = true;
        }
    }

    public void walkToward(final int goalX, final int goalY) {
        // A unit with an active ice effect does not turn or start walking at all.
        if (this.effectTicks[1] > 0) {
            return;
        }
        // Aiming happens only when retargetTimer has reached retargetInterval. setAction(1) below
        // still runs every call, and it returns early when the action is already 1.
        if (this.retargetTimer >= this.template.retargetInterval) {
            this.retargetTimer = 0;
            final int centerX = this.x + (this.width >> 1);
            final int centerY = this.y + (this.height >> 1);
            // The target point is the goal scattered by up to actionRanges[0] on each axis.
            this.targetX = goalX + ImageUtil.randomInt(-this.template.actionRanges[0], this.template.actionRanges[0]);
            this.targetY = goalY + ImageUtil.randomInt(-this.template.actionRanges[0], this.template.actionRanges[0]);
            // A coin flip decides which axis to try first. An axis is used only if the distance
            // along it is at least the current frame's speed on it; otherwise the other axis is
            // tried. Direction 3 faces larger x, 2 smaller x, 1 larger y and 0 smaller y.
            if (ImageUtil.randomInt(0, 100) < 50) {
                if (Math.abs(this.targetX - centerX) >= Math.abs(this.velX)) {
                    if (this.targetX > centerX) {
                        this.setDirection((byte) 3);
                    } else {
                        this.setDirection((byte) 2);
                    }
                } else if (Math.abs(this.targetY - centerY) >= Math.abs(this.velY)) {
                    if (this.targetY > centerY) {
                        this.setDirection((byte) 1);
                    } else {
                        this.setDirection((byte) 0);
                    }
                }
            } else if (Math.abs(this.targetY - centerY) >= Math.abs(this.velY)) {
                if (this.targetY > centerY) {
                    this.setDirection((byte) 1);
                } else {
                    this.setDirection((byte) 0);
                }
            } else if (Math.abs(this.targetX - centerX) >= Math.abs(this.velX)) {
                if (this.targetX > centerX) {
                    this.setDirection((byte) 3);
                } else {
                    this.setDirection((byte) 2);
                }
            }
        }
        this.setAction((byte) 1);
    }

    public void moveByVelocity() {
        this.x += this.velX;
        this.y += this.velY;
    }

    public void moveBy(final int dx, final int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Places the unit in the middle of map tile (tileX, tileY), the inverse of the centre / tile
     * size that GameCanvas uses to find an actor's tile, and makes that its home (lastX, lastY).
     */
    public void syncPosition() {
        final GameEngine map = DoMidlet.instance.canvas.map;
        this.x = this.tileX * map.tileWidth + ((map.tileWidth - this.width) >> 1);
        this.y = this.tileY * map.tileHeight + ((map.tileHeight - this.height) >> 1);
        this.lastX = this.x;
        this.lastY = this.y;
    }

    /**
     * Keeps the old facing in lastDir, which updateFrameData uses to detect quarter turns. Setting
     * the same facing again makes lastDir equal dir.
     */
    public void setDirection(final byte newDir) {
        this.lastDir = this.dir;
        this.dir = newDir;
    }

    /**
     * A hit can land only on a living, non-invulnerable target whose current frame is targetable,
     * and only on an attack frame of this unit.
     */
    boolean canAttack(final BattleUnit enemy) {
        return !enemy.isDead() && enemy.invulnTimer <= 0 && this.attackReady && enemy.targetable;
    }

    /**
     * This unit's boxA is tested against the enemy's boxB, each placed at its own unit's position.
     */
    public boolean hits(final BattleUnit enemy) {
        return this.canAttack(enemy) && ImageUtil.boxesOverlap(this.x, this.y, this.frame.boxA, enemy.x, enemy.y, enemy.frame.boxB);
    }

    public boolean rollDodge() {
        if (this.dodgeChance <= 0) {
            return false;
        }
        // dodgeChance is in hundredths of a percent, from 0 to 10000. Values of 0 or less never
        // succeed and 10000 always does.
        if (this.dodgeChance == 10000) {
            return true;
        }
        if (ImageUtil.randomInt(0, 10000) < this.dodgeChance) {
            return true;
        }
        return false;
    }

    /**
     * Crit chance is a whole percent: 0 never crits, 100 always does, and anything between passes
     * when the roll from 0 to 100 falls below it. The ice, fire and poison rolls below follow the
     * same rule.
     */
    public boolean rollCrit() {
        if (this.critChance == 0) {
            return false;
        }
        if (this.critChance == 100) {
            return true;
        }
        if (ImageUtil.randomInt(0, 100) < this.critChance) {
            return true;
        }
        return false;
    }

    public boolean rollIce() {
        if (this.iceChance == 0) {
            return false;
        }
        if (this.iceChance == 100) {
            return true;
        }
        if (ImageUtil.randomInt(0, 100) < this.iceChance) {
            return true;
        }
        return false;
    }

    public boolean rollFire() {
        if (this.fireChance == 0) {
            return false;
        }
        if (this.fireChance == 100) {
            return true;
        }
        if (ImageUtil.randomInt(0, 100) < this.fireChance) {
            return true;
        }
        return false;
    }

    public boolean rollPoison() {
        if (this.poisonChance == 0) {
            return false;
        }
        if (this.poisonChance == 100) {
            return true;
        }
        if (ImageUtil.randomInt(0, 100) < this.poisonChance) {
            return true;
        }
        return false;
    }

    /**
     * Heals through changeHp, so the gain is capped at maxHp, and it shows the amount for 10
     * updates via lifeStealTimer.
     */
    public void gainLifeSteal(final int amount) {
        this.lifeStealAmount = (byte) amount;
        this.changeHp(amount);
        this.lifeStealTimer = 10;
    }

    public void strike(final BattleUnit actor) {
        // In stages 5 and 6, a successful dodge roll by the target replaces the whole hit. Slot 0
        // cooldown is set on the attacker and the target becomes invulnerable instead of taking
        // damage.
        if ((this.stage == 5 || this.stage == 6) && actor.rollDodge()) {
            this.setCooldown(0);
            actor.startInvulnerable();
            return;
        }
        // A Companion target's totalDefense stands in for its plain defense.
        int targetDefense = actor.defense;
        if (actor.stage == 0) {
            targetDefense = ((Companion) actor).totalDefense;
        }
        final int baseDamage = this.attack - targetDefense;
        // Damage is attack minus defense, varied by up to ±5%. With attack 50 and defense 30,
        // baseDamage = 20 and the roll is in [-1, 1], so the result is 19 to 21. A negative
        // baseDamage gives a reversed range, and the floor of 1 below guarantees at least one
        // point.
        int damage = baseDamage + ImageUtil.randomInt(-baseDamage * 5 / 100, baseDamage * 5 / 100);
        if (damage < 1) {
            damage = 1;
        }
        // Melee hits carry no element, so the target's hit effect uses the plain or critical set.
        actor.elementType = 0;
        // A critical hit multiplies by 1.5 after the floor, so 20 damage becomes 30.
        if (this.rollCrit()) {
            actor.critical = true;
            damage = damage * 3 / 2;
        } else {
            actor.critical = false;
        }
        if (actor.stage == 0) {
            // The hero is turned to face the attacker before anything else happens.
            actor.setDirection(oppositeDirection(this.dir));
            // If the hero's reflect passive (Companion.rollReflect) triggers, damage,
            // invulnerability and the effect animation are applied to this attacker, not to the
            // companion, and the rest of the hit is skipped.
            if (((Companion) actor).rollReflect()) {
                ((Companion) actor).reflecting = true;
                ((Companion) actor).reflectTick = 0;
                ((Companion) actor).reflectDuration = ((Companion) actor).actionSprites[4].frameSets[0].frameCount - 1;
                this.setInvulnerableTime(10);
                this.applyDamage(damage);
                this.setEffectAnimation();
                return;
            }
            // Only a playable Companion is put into the hit action. Invulnerability, damage and
            // the effect still apply otherwise.
            if (((Companion) actor).isPlayable()) {
                actor.setAction((byte) 2);
            }
            actor.setInvulnerableTime(10);
            actor.applyDamage(damage);
            actor.setEffectAnimation();
            ((Companion) actor).comboCount = 0;
            ((Companion) actor).totalAttack = actor.attack + ((Companion) actor).itemBonus[2] + ((Companion) actor).skillBonus[2] + ((Companion) actor).equipBonus[2];
        } else {
            // Other targets are put into the hit action, made invulnerable for 10 updates and
            // damaged.
            actor.setAction((byte) 2);
            actor.setInvulnerableTime(10);
            actor.applyDamage(damage);
            actor.setEffectAnimation();
        }
    }

    /**
     * Hits are shifted down the three display slots: slot 1 moves to 2 before slot 0 moves to 1,
     * so nothing is overwritten early. The newest hit takes slot 0 with a 10-update timer. A slot
     * whose timer has run out is not shifted.
     */
    public void applyDamage(final int damage) {
        this.regenTimer = 0;
        this.targetable = false;
        if (this.damageTimers[1] > 0) {
            this.damageTimers[2] = this.damageTimers[1];
            this.damageValues[2] = this.damageValues[1];
            this.damageCritical[2] = this.damageCritical[1];
        }
        if (this.damageTimers[0] > 0) {
            this.damageTimers[1] = this.damageTimers[0];
            this.damageValues[1] = this.damageValues[0];
            this.damageCritical[1] = this.damageCritical[0];
        }
        this.damageTimers[0] = 10;
        this.damageValues[0] = damage;
        this.damageCritical[0] = this.critical;
        // The damage number starts at the top of boxC. In paint, it rises 5 pixels per tick as its
        // timer counts down from 10.
        this.damageTextY = this.frame.boxC.y;
        // A dead unit still gets the floating number but loses no hp. A hit equal to or above the
        // remaining hp sets hp to 0, so hp 20 and damage 20 take the death path.
        if (!this.isDead()) {
            if (this.hp > damage) {
                this.hp -= damage;
            } else {
                this.hp = 0;
                // On reaching 0 hp, stage 0 starts the death action 3, stage 9 does nothing more,
                // and any other stage is handed to the canvas's onActorDone.
                if (this.stage == 0) {
                    this.setAction((byte) 3);
                } else if (this.stage != 9) {
                    DoMidlet.instance.canvas.onActorDone(this);
                }
            }
        }
    }

    boolean isDead() {
        return this.hp <= 0;
    }

    /**
     * Each status effect restarts from tick 0 and is ignored on a dead unit. A 3-second fire with
     * damage 5 lasts 60 updates and deals 5 at updates 20, 40 and 60, 15 in all.
     */
    public void setFireEffect(final int seconds, final short damage) {
        if (!this.isDead()) {
            this.effectTicks[0] = 0;
            this.effectDurations[0] = seconds * 20;
            this.effectValues[0] = damage;
        }
    }

    /**
     * Ice stores a value of 0, so its periodic ticks call applyDamage(0). That queues a number
     * paint does not draw but still clears targetable and the regen wait.
     */
    public void setIceEffect(final int seconds) {
        if (!this.isDead()) {
            this.effectTicks[1] = 0;
            this.effectDurations[1] = seconds * 20;
            this.effectValues[1] = 0;
        }
    }

    public void setPoisonEffect(final int seconds, final short damage) {
        if (!this.isDead()) {
            this.effectTicks[2] = 0;
            this.effectDurations[2] = seconds * 20;
            this.effectValues[2] = damage;
        }
    }

    public void setCooldown(final int skillIndex) {
        this.skillCooldowns[skillIndex] = 10;
    }

    public void startInvulnerable() {
        this.invulnTimer = 10;
    }

    public void setInvulnerableTime(final int invulnTimer) {
        this.invulnTimer = invulnTimer;
    }

    /**
     * The effect length comes from the critical set, the plain set or, for elemental hits, the
     * element animation. That animation's first image is loaded from effectNames only when the
     * slot is empty.
     */
    public void setEffectAnimation() {
        if (this.critical) {
            this.effectDuration = GameCanvas.attackAnim.frameSets[1].frameCount;
        } else if (this.elementType == 0) {
            this.effectDuration = GameCanvas.attackAnim.frameSets[0].frameCount;
        } else {
            this.effectDuration = GameCanvas.elementEffectAnim.frameSets[0].frameCount;
            if (GameCanvas.elementEffectAnim.images[0] == null) {
                GameCanvas.elementEffectAnim.images[0] = ImageUtil.loadImage("/action/" + BattleUnit.effectNames[this.elementType - 1] + ".p");
            }
        }
        this.effectFrame = 0;
    }

    /**
     * Hides the unit (paint skips done units), returns it to its home point, clears its timers and
     * resets its action. It does not restore hp; updateRespawn does that once respawnTimer runs
     * out.
     */
    public void respawn() {
        this.done = true;
        this.expired = false;
        this.x = this.lastX;
        this.y = this.lastY;
        this.clearTimers();
        this.reset();
    }

    /**
     * While respawnTimer is positive it only counts down. At 0 it refills hp, makes the unit
     * visible again and re-arms the timer at 300.
     */
    public void updateRespawn() {
        if (this.respawnTimer > 0) {
            --this.respawnTimer;
        } else {
            this.respawnTimer = 300;
            this.hp = this.maxHp;
            this.done = false;
        }
    }

    /**
     * lifeStealTimer, statusDuration and the timed-attack counters are not touched here.
     */
    public void clearTimers() {
        for (int i = 0; i < this.damageTimers.length; ++i) {
            this.damageTimers[i] = 0;
        }
        for (int j = 0; j < this.skillCooldowns.length; ++j) {
            this.skillCooldowns[j] = 0;
        }
        for (int k = 0; k < this.effectDurations.length; ++k) {
            this.effectTicks[k] = 0;
            this.effectDurations[k] = 0;
            this.effectValues[k] = 0;
        }
        this.regenTimer = 0;
        this.effectDuration = 0;
        this.invulnTimer = 0;
        this.thawDuration = (this.thawFrame = 0);
    }

    /**
     * Centre-to-centre test with extra margins of 15 pixels across and 10 vertically. Two units 20
     * and 30 wide collide horizontally while their centres are under 15 + 10 + 15 = 40 apart.
     */
    public boolean collidesWith(final Actor actor) {
        final int centerX = this.x + (this.width >> 1);
        final int centerY = this.y + (this.height >> 1);
        final int otherCenterX = actor.x + (actor.width >> 1);
        final int otherCenterY = actor.y + (actor.height >> 1);
        final int distX = Math.abs(otherCenterX - centerX);
        final int distY = Math.abs(otherCenterY - centerY);
        return distX < 15 + (this.width >> 1) + (actor.width >> 1) && distY < 10 + (this.height >> 1) + (actor.height >> 1);
    }

    /**
     * Either the current frame's boxC or the unit's full bounds overlapping the rectangle counts
     * as a collision.
     */
    public boolean collidesWith(final int collX, final int collY, final int collWidth, final int collHeight) {
        return ImageUtil.rectsOverlap(this.x + this.frame.boxC.x, this.y + this.frame.boxC.y, this.frame.boxC.w, this.frame.boxC.h, collX, collY, collWidth, collHeight) || ImageUtil.rectsOverlap(this.x, this.y, this.width, this.height, collX, collY, collWidth, collHeight);
    }

    /**
     * Per-update step. In mode 2 only the status timer advances and everything else, including
     * action ending, is skipped. Otherwise the damage numbers always tick down, and a living unit
     * also runs regen, icon time, timed attacks, effects and cooldowns before the action is
     * checked and its frame effects fired.
     */
    public void update() {
        if (this.actionCount == 2) {
            if (this.statusDuration > 0) {
                ++this.statusElapsed;
                if (this.statusElapsed >= this.statusDuration) {
                    this.statusElapsed = 0;
                    this.statusDuration = 0;
                }
            }
            return;
        }
        for (int i = 0; i < this.damageTimers.length; ++i) {
            if (this.damageTimers[i] > 0) {
                --this.damageTimers[i];
            }
        }
        if (!this.isDead()) {
            // A stage 6 unit heals 10 once per 81 updates: 80 updates to fill regenTimer, then one
            // that heals and resets it.
            if (this.stage == 6) {
                if (this.regenTimer < 80) {
                    ++this.regenTimer;
                } else if (this.hp > 0) {
                    this.regenTimer = 0;
                    this.changeHp(10);
                }
            }
            // The overhead icon's remaining time drops by the canvas frame delay each update. When
            // less than one delay is left, the icon is cleared to -1.
            if (this.effectId >= 0) {
                if (this.effectTime >= GameCanvas.frameDelay) {
                    this.effectTime -= GameCanvas.frameDelay;
                } else {
                    this.effectTime = 0;
                    this.effectId = -1;
                }
            }
            // After dropDelay updates of delay, dropFrames is set from the animation's length.
            // Mode 0 uses set 1 of the first animation and other modes use set 25 of the second.
            if (this.dropDelay > 0) {
                // For example, with dropDelay 30 the first 30 updates count dropElapsed up to 30,
                // and the next update zeroes it and arms dropFrames from the animation length. The
                // drop then runs for dropFrames updates.
                if (this.dropMode == 0) {
                    if (this.dropElapsed < this.dropDelay) {
                        ++this.dropElapsed;
                    } else {
                        this.dropElapsed = 0;
                        this.dropDelay = 0;
                        this.dropFrames = this.animation.frameSets[1].frameCount - 1;
                        System.err.println("\u843d\u77f3\u5934\uff1a" + this.dropFrames);
                    }
                } else if (this.dropElapsed < this.dropDelay) {
                    ++this.dropElapsed;
                } else {
                    this.dropElapsed = 0;
                    this.dropDelay = 0;
                    this.dropFrames = this.secondAnimation.frameSets[25].frameCount - 1;
                    System.err.println("\u843d\u7bb1\u5b50\uff1a" + this.dropFrames);
                }
            }
            if (this.dropFrames > 0) {
                if (this.dropElapsed < this.dropFrames) {
                    this.tryAttackDrop(DoMidlet.instance.canvas.player);
                    ++this.dropElapsed;
                } else if (this.dropMode == 0) {
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                    this.dropElapsed = 0;
                    this.dropFrames = 0;
                } else {
                    final boolean instantBoxes = ImageUtil.randomInt(0, 100) > 50;
                    DoMidlet.instance.canvas.spawnUnit(1, 218, (byte) 1, DoMidlet.instance.canvas.player.bossAttacker.aimX, DoMidlet.instance.canvas.player.bossAttacker.aimY, instantBoxes);
                    DoMidlet.instance.canvas.spawnUnit(1, 218, (byte) 1, DoMidlet.instance.canvas.player.bossAttacker.aimX2, DoMidlet.instance.canvas.player.bossAttacker.aimY2, instantBoxes);
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                    this.dropElapsed = 0;
                    this.dropFrames = 0;
                }
            }
            if (this.pierceLimit > 0) {
                if (this.pierceIndex < this.pierceLimit) {
                    this.tryAttackArrow(DoMidlet.instance.canvas.player);
                    ++this.pierceIndex;
                } else {
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                    this.pierceIndex = 0;
                    this.pierceLimit = 0;
                }
            }
            if (this.sweepLimit > 0) {
                if (this.sweepIndex < this.sweepLimit) {
                    this.tryAttackMelee(DoMidlet.instance.canvas.player);
                    ++this.sweepIndex;
                } else {
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                    this.sweepIndex = 0;
                    this.sweepLimit = 0;
                }
            }
            if (this.slashLimit > 0) {
                if (this.slashIndex < this.slashLimit) {
                    this.tryAttackBottle(DoMidlet.instance.canvas.player);
                    ++this.slashIndex;
                } else {
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                    this.slashIndex = 0;
                    this.slashLimit = 0;
                }
            }
            if (this.volleyLimit > 0) {
                // The hit test runs before progress advances, so each shot is tested at its
                // current frame.
                this.tryAttackVolley(DoMidlet.instance.canvas.player);
                // each shot of a row starts once the previous one is a third through
                for (int j = 0; j < 9; ++j) {
                    // Shot 0 of each row of three always advances; shots 1 and 2 wait until the
                    // shot before them has reached a third of volleyLimit. With volleyLimit 12, shot 1
                    // starts once shot 0 reaches 4 and shot 2 once shot 1 reaches 4. Each shot
                    // stops at volleyLimit.
                    if (j % 3 == 0 || (j % 3 > 0 && this.volleyProgress[j - 1] >= this.volleyLimit / 3)) {
                        if (this.volleyProgress[j] < this.volleyLimit) {
                            ++this.volleyProgress[j];
                        }
                    }
                }
                // The volley ends only when the last shot, index 8, reaches volleyLimit. Index 8 is
                // the last shot of its row to start, so by then the shots ahead of it in that row
                // have finished.
                if (this.volleyProgress[8] == this.volleyLimit) {
                    this.volleyLimit = 0;
                    DoMidlet.instance.canvas.player.bossAttacker = null;
                }
            }
            // The hit effect advances only on updates where ImageUtil reports a tick. When it
            // ends, a unit still in the hit action returns to idle.
            if (this.effectDuration > 0) {
                if (ImageUtil.hasTicked()) {
                    ++this.effectFrame;
                }
                if (this.effectFrame >= this.effectDuration) {
                    this.effectDuration = 0;
                    this.effectFrame = 0;
                    if (this.action == 2) {
                        this.reset();
                    }
                }
            }
            // Damage-over-time is applied through applyDamage. If it kills the unit, update
            // returns at once, skipping invulnerability, cooldowns, action ending and action
            // effects for this update.
            for (int k = 0; k < this.effectDurations.length; ++k) {
                if (this.effectDurations[k] > 0) {
                    ++this.effectTicks[k];
                    if (this.effectTicks[k] % 20 == 0) {
                        this.applyDamage(this.effectValues[k]);
                        if (this.isDead()) {
                            return;
                        }
                    }
                    if (this.effectTicks[k] >= this.effectDurations[k]) {
                        this.effectTicks[k] = 0;
                        this.effectDurations[k] = 0;
                        if (k == 1) {
                            this.showThaw = true;
                            this.thawDuration = GameCanvas.bingdongAnim.frameSets[3].frameCount;
                        }
                    }
                }
            }
            if (this.invulnTimer > 0) {
                --this.invulnTimer;
            }
            if (this.thawDuration > 0) {
                ++this.thawFrame;
                if (this.thawFrame >= this.thawDuration) {
                    this.thawFrame = 0;
                    this.thawDuration = 0;
                    this.showThaw = false;
                }
            }
            for (int l = 0; l < this.skillCooldowns.length; ++l) {
                if (this.skillCooldowns[l] > 0) {
                    --this.skillCooldowns[l];
                }
            }
        }
        // These run whether or not the unit is alive, so a dead unit's death action still reaches
        // its end in checkActionEnd.
        this.checkActionEnd();
        this.triggerActionEffects();
    }

    /**
     * Tests the current drop frame of animation set 1 at both aim points against the companion's
     * boxB. A hit counts only when the first aim point's y is at most 20 pixels below the
     * companion's y.
     */
    void tryAttackDrop(final Companion companion) {
        if (companion.invulnTimer > 0 || companion.isDead()) {
            return;
        }
        this.attackReady = this.animation.frameSets[1].attackActive[this.dropElapsed];
        final SpriteBuffer buffer = this.animation.spriteBuffers[this.animation.frameSets[1].bufferIndexes[this.dropElapsed]];
        if (this.attackReady && companion.targetable && !companion.busy) {
            if ((ImageUtil.boxesOverlap(this.aimX, this.aimY, buffer.boxA, companion.x, companion.y, companion.frame.boxB) || ImageUtil.boxesOverlap(this.aimX2, this.aimY2, buffer.boxA, companion.x, companion.y, companion.frame.boxB)) && this.aimY - companion.y <= 20) {
                this.hitTarget(companion, this.attack);
            }
        }
    }

    /**
     * Uses the pierce frame of animation set 0, placed at the unit's own position.
     */
    void tryAttackArrow(final Companion companion) {
        if (companion.invulnTimer > 0 || companion.isDead()) {
            return;
        }
        this.attackReady = this.animation.frameSets[0].attackActive[this.pierceIndex];
        final SpriteBuffer buffer = this.animation.spriteBuffers[this.animation.frameSets[0].bufferIndexes[this.pierceIndex]];
        if (this.attackReady && companion.targetable && !companion.busy && ImageUtil.boxesOverlap(this.x, this.y, buffer.boxA, companion.x, companion.y, companion.frame.boxB)) {
            this.hitTarget(companion, this.attack);
        }
    }

    /**
     * No box test: any update with a targetable, non-busy companion hits. After a hit, the
     * companion's 10-update invulnerability makes the early return skip the following updates.
     */
    void tryAttackMelee(final Companion companion) {
        if (companion.invulnTimer > 0 || companion.isDead()) {
            return;
        }
        if (companion.targetable && !companion.busy) {
            this.hitTarget(companion, this.attack);
        }
    }

    /**
     * Uses the slash frame of the second animation's set 0 at the unit's position.
     */
    void tryAttackBottle(final Companion companion) {
        if (companion.invulnTimer > 0 || companion.isDead()) {
            return;
        }
        this.attackReady = this.secondAnimation.frameSets[0].attackActive[this.slashIndex];
        final SpriteBuffer buffer = this.secondAnimation.spriteBuffers[this.secondAnimation.frameSets[0].bufferIndexes[this.slashIndex]];
        if (this.attackReady && companion.targetable && !companion.busy && ImageUtil.boxesOverlap(this.x, this.y, buffer.boxA, companion.x, companion.y, companion.frame.boxB)) {
            this.hitTarget(companion, this.attack);
        }
    }

    /**
     * All nine shots are tested in one call. The first hit clears the companion's targetable flag
     * through applyDamage, so later shots in the same call cannot hit.
     */
    void tryAttackVolley(final Companion companion) {
        if (companion.invulnTimer > 0 || companion.isDead()) {
            return;
        }
        for (int i = 0; i < 9; ++i) {
            // volleyProgress doubles as the frame index into frameSets[0], so it must stay below that
            // set's frameCount. volleyLimit is frameCount - 1, which keeps it in range.
            this.attackReady = this.animation.frameSets[0].attackActive[this.volleyProgress[i]];
            final SpriteBuffer buffer = this.animation.spriteBuffers[this.animation.frameSets[0].bufferIndexes[this.volleyProgress[i]]];
            if (this.attackReady && companion.targetable && !companion.busy) {
                if (ImageUtil.boxesOverlap(this.volleyPositions[i][0], this.volleyPositions[i][1], buffer.boxA, companion.x, companion.y, companion.frame.boxB)) {
                    this.hitTarget(companion, this.attack);
                }
            }
        }
    }

    /**
     * Unlike strike, no defense is subtracted and no dodge or reflect is rolled. Power 100 gives
     * 95 to 105, and a critical raises that to 142 to 157.
     */
    void hitTarget(final Companion companion, final int power) {
        int damage = power + ImageUtil.randomInt(-power * 5 / 100, power * 5 / 100);
        if (damage < 1) {
            damage = 1;
        }
        companion.elementType = 0;
        if (this.rollCrit()) {
            companion.critical = true;
            damage = damage * 3 / 2;
        } else {
            companion.critical = false;
        }
        if (companion.isPlayable()) {
            companion.setAction((byte) 2);
        }
        companion.applyDamage(damage);
        companion.setEffectAnimation();
        companion.comboCount = 0;
        companion.totalAttack = companion.attack + companion.itemBonus[2] + companion.skillBonus[2] + companion.equipBonus[2];
        companion.setInvulnerableTime(10);
        companion.setDirection(oppositeDirection(this.dir));
    }

    /**
     * Pairs facings 0 with 1 and 2 with 3.
     */
    public static byte oppositeDirection(final int direction) {
        if (direction % 2 == 0) {
            return (byte) (direction + 1);
        }
        return (byte) (direction - 1);
    }

    /**
     * Clamps hp to 0..maxHp. With hp 95 and maxHp 100, changeHp(10) gives 100.
     */
    public void changeHp(final int delta) {
        this.hp += delta;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        } else if (this.hp < 0) {
            this.hp = 0;
        }
    }

    /**
     * The projectile's stats come from a Companion host's pending skill record when fromCompanion
     * is set, or from its totalAttack otherwise. Any other host uses this unit's attack. It is
     * added to the canvas sprite list.
     */
    public void spawnProjectile(final BattleUnit host, final Animation animation, final int frameSetIndex, final int x, final int y, final byte dirCode, final byte speed, final boolean piercing, final boolean fromCompanion, final boolean stopsWhenBlocked) {
        final Enemy2 enemy2 = new Enemy2(host, x, y, dirCode, speed, animation, frameSetIndex);
        if (host instanceof Companion) {
            final Companion companion = (Companion) host;
            if (fromCompanion) {
                enemy2.parseParams(Companion.skillRecords[companion.pendingSkillType].power, Companion.skillRecords[companion.pendingSkillType].flags, Companion.skillRecords[companion.pendingSkillType].options);
            } else {
                enemy2.inheritStats(companion.totalAttack);
            }
        } else {
            enemy2.inheritStats(this.attack);
        }
        enemy2.setPiercing(piercing);
        enemy2.setStopsWhenBlocked(stopsWhenBlocked);
        DoMidlet.instance.canvas.addSprite(enemy2);
    }

    /**
     * Like spawnProjectile, but the effect targets an actor with aim and turn delays and goes into
     * the canvas area-effect list, whose size canUseAction checks.
     */
    public void spawnArea(final BattleUnit host, final Animation animation, final int frameSetIndex, final int x, final int y, final byte startDir, final byte speed, final byte aimDelay, final byte turnDelay, final Actor target, final boolean fromCompanion) {
        final Enemy2 enemy2 = new Enemy2(host, x, y, startDir, speed, aimDelay, turnDelay, animation, frameSetIndex, target);
        if (host instanceof Companion) {
            final Companion companion = (Companion) host;
            if (fromCompanion) {
                enemy2.parseParams(Companion.skillRecords[companion.pendingSkillType].power, Companion.skillRecords[companion.pendingSkillType].flags, Companion.skillRecords[companion.pendingSkillType].options);
            } else {
                enemy2.inheritStats(companion.totalAttack);
            }
        } else if (host instanceof Player2) {
            // A Player2 host's attackBonus (item buff) is added to the area effect's attack.
            enemy2.inheritStats(this.attack + ((Player2) host).attackBonus);
        } else {
            enemy2.inheritStats(this.attack);
        }
        DoMidlet.instance.canvas.areaEffects.addElement(enemy2);
    }

    /**
     * Draws nothing for a hidden unit or one without an action set. World positions become screen
     * positions by subtracting the viewport and adding the offset.
     */
    public void paint(final Graphics graphics, final int viewportX, final int viewportY, final int offsetX, final int offsetY) {
        if (this.done) {
            return;
        }
        if (this.actionSet == null) {
            return;
        }
        final int screenX = this.x - viewportX + offsetX;
        final int screenY = this.y - viewportY + offsetY;
        try {
            this.actionSet.draw(graphics, this.frame, screenX, screenY);
        }
        catch (Exception ex) {
            System.out.println("ID=" + this.sortId);
        }
        if (this.effectId >= 0) {
            GameCanvas.iconSprite.draw(graphics, this.effectId, ImageUtil.tickCount, screenX, screenY + this.frame.boxC.y - (GameCanvas.iconSprite.height << 1));
        }
        // The hp bar of a stage 5 unit shows only during the hit action. The fill is hp × 19 /
        // maxHp pixels wide, so hp 50 of 100 gives 9. setClip narrows drawing to the bar, and
        // Keys.resetGraphics is called after it.
        if (this.stage == 5 && this.action == 2) {
            final int barX = screenX + (this.width - 20) / 2;
            final int barY = screenY + this.frame.boxC.y - 8;
            graphics.setClip(barX, barY, 21, 5);
            graphics.setColor(4013368);
            graphics.fillRect(barX + 1, barY + 1, 19, 3);
            graphics.setColor(16776960);
            graphics.fillRect(barX + 1, barY + 1, this.hp * (21 - 2) / this.maxHp, 3);
            graphics.setColor(15976556);
            graphics.drawLine(barX + 1, barY + 1, barX + this.hp * 19 / this.maxHp, barY + 1);
            graphics.drawLine(barX + 1, barY + 4 - 1, barX + this.hp * 19 / this.maxHp, barY + 4 - 1);
            graphics.setColor(15960172);
            graphics.drawLine(barX + 1, barY, barX + 20 - 1, barY);
            graphics.drawLine(barX + 1, barY + 4, barX + 20 - 1, barY + 4);
            graphics.drawLine(barX, barY + 1, barX, barY + 4 - 1);
            graphics.drawLine(barX + 20, barY + 1, barX + 20, barY + 4 - 1);
            Keys.resetGraphics(graphics);
        }
        // Each active status effect draws bingdongAnim set i. The ice overlay sits at the unit's
        // y, while fire and poison are raised by a third of boxB's height.
        for (int i = 0; i < this.effectTicks.length; ++i) {
            if (this.effectTicks[i] > 0) {
                int effectY;
                if (i != 1) {
                    effectY = screenY - this.frame.boxB.h / 3;
                } else {
                    effectY = screenY;
                }
                GameCanvas.bingdongAnim.draw(graphics, i, ImageUtil.tickIndex, screenX, effectY);
            }
        }
        if (this.showThaw) {
            GameCanvas.bingdongAnim.draw(graphics, 3, this.thawFrame, screenX, screenY);
        }
        if (this.effectDuration > 0) {
            final int upperY = screenY + this.frame.boxC.y + this.frame.boxC.h / 3;
            // The hit effect draws set 2 at a third of boxC's height, with the extra boolean
            // argument passed for facings 0 and 3. The critical or plain set is drawn at half
            // height, and any element overlay at the unit's position.
            if (this.dir == 1 || this.dir == 2) {
                GameCanvas.attackAnim.draw(graphics, 2, this.effectFrame, screenX, upperY);
            } else {
                GameCanvas.attackAnim.draw(graphics, 2, this.effectFrame, screenX, upperY, true);
            }
            final int middleY = screenY + this.frame.boxC.y + this.frame.boxC.h / 2;
            if (this.critical) {
                GameCanvas.attackAnim.draw(graphics, 1, this.effectFrame, screenX, middleY);
            } else {
                GameCanvas.attackAnim.draw(graphics, 0, this.effectFrame, screenX, middleY);
            }
            if (this.elementType > 0) {
                GameCanvas.elementEffectAnim.draw(graphics, this.elementType - 1, this.effectFrame, screenX, screenY);
            }
        }
        // Numbers are drawn oldest first so the newest lands on top. Each rises 5 pixels per
        // update from damageTextY: timer 10 draws at offset 0 and timer 1 draws 45 pixels higher.
        // Glyph width is the digit image width divided by 11.
        for (int j = this.damageTimers.length - 1; j >= 0; --j) {
            if (this.damageTimers[j] > 0) {
                if (this.damageValues[j] > 0) {
                    int glyphWidth = GameCanvas.damageDigits.getWidth() / 11;
                    Image image = GameCanvas.damageDigits;
                    if (this.damageCritical[j]) {
                        glyphWidth = GameCanvas.critDigits.getWidth() / 11;
                        image = GameCanvas.critDigits;
                    }
                    ImageUtil.drawImageText(graphics, image, "/" + this.damageValues[j], screenX + (this.width - glyphWidth * ("/" + this.damageValues[j]).length()) / 2, screenY + this.damageTextY - (10 - this.damageTimers[j]) * 5, glyphWidth, 0);
                }
            }
        }
    }
}
