/*
 * An owning BattleUnit spawns this attack unit, which moves in one of two modes and applies hits
 * with elemental side effects. The straight mode turns a direction code into a fixed velocity at
 * construction. The homing mode keeps a clock direction 1..12, re-aims at a target Actor through
 * directionTo, and steps towards it one position at a time through computeTurn and turn, deriving
 * offsetX and offsetY. Before hitting, either inheritStats copies the owner's chances or
 * parseParams sets fixed values, and attack then computes damage. update refreshes frame data and
 * may expire the unit, nextFrame advances the animation, and paint draws either the sprite or an
 * end-of-life effect.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;

public class Enemy2 extends BattleUnit {
    /**
     * Homing heading as a clock position 1..12, where 12 points to negative y.
     */
    public byte direction;
    /**
     * Heading last chosen by directionTo; turn moves direction towards it.
     */
    public byte targetDirection;
    /**
     * Derived by updateOffsets as speed/3 times the dirToDx and dirToDy steps.
     */
    public byte offsetX;
    public byte offsetY;
    /**
     * Counters compared against aimDelay and turnDelay in update; each resets to 0 once it passes
     * its delay.
     */
    public byte aimTimer;
    public byte aimDelay;
    public byte turnTimer;
    public byte turnDelay;
    public byte speed;
    /**
     * 0 for fixed velocity, 1 for homing; the switch in update acts only on 1.
     */
    public byte mode;
    BattleUnit owner;
    private Actor target;
    public boolean playOnce;
    public boolean piercing;
    /**
     * Set by parseParams and cleared by inheritStats. When true, damage ignores defense and the
     * target gets no dodge roll.
     */
    boolean fixed;
    public boolean stopsWhenBlocked;

    /**
     * Homing constructor: aimDelay is the frames between re-aims, turnDelay the frames between
     * turns, and speed scales the step offsets.
     */
    public Enemy2(BattleUnit owner, int tx, int ty, byte startDir, byte speed, byte aimDelay, byte turnDelay, Animation animSet, int frameSetIndex, Actor target) {
        // Chaining the private constructor sets position and stage 7 before the homing fields.
        this(tx, ty);
        this.owner = owner;
        this.mode = 1;
        this.direction = startDir;
        this.aimDelay = aimDelay;
        this.turnDelay = turnDelay;
        this.speed = speed;
        this.target = target;
        this.actionSet = animSet;
        // frameSet must be assigned before updateFrameData, which reads its tables at frameIndex.
        this.frameSet = this.actionSet.frameSets[frameSetIndex];
        this.updateFrameData();
        // Derives the first offsets from the start direction.
        this.updateOffsets();
    }

    public Enemy2(BattleUnit owner, int bx, int by, byte velDir, byte speed, Animation animSet, int frameSetIndex) {
        this(bx, by);
        this.owner = owner;
        this.mode = 0;
        this.dir = velDir;
        // Codes 0-3 move up, down, left and right at full speed. Two-digit codes add a half-speed
        // component on the other axis; for example, 11 is up with a drift to the left. Any other
        // code leaves the velocity untouched.
        switch (velDir) {
            case 0:
                this.velY = -speed;
                break;
            case 1:
                this.velY = speed;
                break;
            case 2:
                this.velX = -speed;
                break;
            case 3:
                this.velX = speed;
                break;
            case 11:
                this.velY = -speed;
                // Unary minus binds before >>, and the shift rounds down: speed 5 gives velX -3
                // here but +2 in case 12.
                this.velX = -speed >> 1;
                break;
            case 12:
                this.velY = -speed;
                this.velX = speed >> 1;
                break;
            case 21:
                this.velY = speed;
                this.velX = -speed >> 1;
                break;
            case 22:
                this.velY = speed;
                this.velX = speed >> 1;
                break;
            case 31:
                this.velY = -speed >> 1;
                this.velX = -speed;
                break;
            case 32:
                this.velY = speed >> 1;
                this.velX = -speed;
                break;
            case 41:
                this.velY = -speed >> 1;
                this.velX = speed;
                break;
            case 42:
                this.velY = speed >> 1;
                this.velX = speed;
                break;
            default:
                break;
        }

        this.actionSet = animSet;
        this.frameSet = this.actionSet.frameSets[frameSetIndex];
        this.updateFrameData();
    }

    /**
     * The caller gives attack, and crit plus elemental chance, duration and damage are copied from
     * the owner.
     */
    void inheritStats(int attack) {
        this.attack = attack;
        this.fixed = false;
        this.critChance = this.owner.critChance;
        this.iceChance = this.owner.iceChance;
        this.iceSeconds = this.owner.iceSeconds;
        this.poisonChance = this.owner.poisonChance;
        this.poisonSeconds = this.owner.poisonSeconds;
        this.poisonDamage = this.owner.poisonDamage;
        this.fireChance = this.owner.fireChance;
        this.fireSeconds = this.owner.fireSeconds;
        this.fireDamage = this.owner.fireDamage;
    }

    /**
     * Marks the hit as fixed. Only for a Companion owner, it forces one element to a 100% chance:
     * param 1 is fire with params[0] seconds and params[1] damage, 2 is ice with params[0]
     * seconds, and 3 is poison laid out like fire. Non-numeric params make Short.parseShort throw
     * NumberFormatException.
     */
    void parseParams(int attack, int param, String[] params) {
        this.fixed = true;
        this.attack = attack;
        if (this.owner instanceof Companion) {
            switch (param) {
                case 1:
                    this.fireChance = 100;
                    this.fireSeconds = Short.parseShort(params[0]);
                    this.fireDamage = Short.parseShort(params[1]);
                    break;
                case 2:
                    this.iceChance = 100;
                    this.iceSeconds = Short.parseShort(params[0]);
                    break;
                case 3:
                    this.poisonChance = 100;
                    this.poisonSeconds = Short.parseShort(params[0]);
                    this.poisonDamage = Short.parseShort(params[1]);
                    break;
                default:
                    break;
            }

        }
    }

    private Enemy2(int xPos, int yPos) {
        this.x = xPos;
        this.y = yPos;
        // Stage 7 tags these units; attack tests stage 5 on the owner and stage 6 on the target.
        this.stage = 7;
    }

    public void setPiercing(boolean piercing) {
        this.piercing = piercing;
    }

    /**
     * Applies one hit. With fixed off the target may roll its dodge and take nothing but cooldown
     * reset and invulnerability.
     */
    public void attack(BattleUnit unit) {
        // The dodge is rolled only for hits that are not fixed. A dodged hit still resets the
        // target's cooldown and starts its invulnerability.
        if (!this.fixed && unit.rollDodge()) {
            unit.setCooldown(0);
            unit.startInvulnerable();
        } else {
            int baseDmg;
            if (this.owner instanceof Player2) {
                if (unit.stage == 6) {
                    // Pet-owned (Player2) hits ignore attack and deal a share of max HP: 0.1%
                    // against stage 6, else 5%; maxHp 2000 gives 2 or 100.
                    baseDmg = unit.maxHp / 1000;
                } else {
                    baseDmg = unit.maxHp * 5 / 100;
                }
            } else if (this.fixed) {
                baseDmg = this.attack;
            } else {
                // A negative result here, when defense exceeds attack, is lifted to 1 below.
                baseDmg = this.attack - unit.defense;
            }

            // +/- 5% random spread
            int dmg = baseDmg + ImageUtil.randomInt(-baseDmg * 5 / 100, baseDmg * 5 / 100);
            // Floors results at 1.
            if (dmg < 1) {
                dmg = 1;
            }

            // Each successful roll overwrites elementType, so the last one wins: crit (4) beats
            // any element and life steal (5) beats crit. Every element that rolls still applies
            // its effect.
            unit.elementType = 0;
            if (this.rollFire()) {
                unit.elementType = 1;
                unit.setFireEffect(this.fireSeconds, this.fireDamage);
            }

            if (this.rollIce()) {
                unit.elementType = 2;
                unit.setIceEffect(this.iceSeconds);
            }

            if (this.rollPoison()) {
                unit.elementType = 3;
                unit.setPoisonEffect(this.poisonSeconds, this.poisonDamage);
            }

            if (this.rollCrit()) {
                unit.elementType = 4;
                unit.critical = true;
                // Crit multiplies by 1.5 after the floor: 40 becomes 60, and 1 stays 1.
                dmg = dmg * 3 / 2;
            }

            // Drains a lifeStealPercent percent of damage back onto the owner, at least 1.
            if (this.lifeStealPercent > 0) {
                // With 10% and dmg 5 the share is 0, so 1 HP is drained.
                unit.elementType = 5;
                this.owner.gainLifeSteal(this.lifeStealPercent * dmg / 100 > 0 ? this.lifeStealPercent * dmg / 100 : 1);
            }

            // This is checked before applyDamage, so a unit killed by this hit is still set to
            // action 2. Owners at stage 5 never cause it.
            if (!unit.isDead() && this.owner.stage != 5) {
                unit.setAction((byte) 2);
            }

            unit.applyDamage(dmg);
            unit.setEffectAnimation();
            unit.startInvulnerable();
        }
    }

    private void setTargetDirection(byte dir) {
        this.targetDirection = dir;
    }

    // Directions are clock positions 1..12 and wrap around
    public void turn(byte amount) {
        // Stepping from 12 by +1 gives 1, and from 1 by -1 gives 12.
        this.direction += amount;
        if (this.direction > 12) {
            this.direction = 1;
        } else if (this.direction < 1) {
            this.direction = 12;
        }

        this.updateOffsets();
    }

    // Picks the shorter way round the clock towards the target direction
    private byte computeTurn() {
        byte turn;
        // Example: direction 11 and target 2 are 9 apart, more than 6, so it turns +1 through 12
        // and on to 1. A gap of exactly 6 turns -1 when direction is the larger, and +1 otherwise.
        if (this.direction == this.targetDirection) {
            turn = 0;
        } else if (this.direction > this.targetDirection) {
            if (this.direction - this.targetDirection > 6) {
                turn = 1;
            } else {
                turn = -1;
            }
        } else if (this.targetDirection - this.direction > 6) {
            turn = -1;
        } else {
            turn = 1;
        }

        return turn;
    }

    private void updateOffsets() {
        // speed/3 uses integer division, so a speed below 3 gives zero offsets; speed 6 at
        // direction 2 gives (4, -2).
        this.offsetX = (byte) (this.speed / 3 * dirToDx(this.direction));
        this.offsetY = (byte) (this.speed / 3 * dirToDy(this.direction));
    }

    /**
     * Maps a clock position to an x step in -3..3. Together with dirToDy, 3 and 9 are pure x, 6
     * and 12 pure y, and other positions mix both. Out-of-range values give 0.
     */
    public static byte dirToDx(byte dir) {
        byte dx;
        switch (dir) {
            case 1:
                dx = 1;
                break;
            case 2:
                dx = 2;
                break;
            case 3:
                dx = 3;
                break;
            case 4:
                dx = 2;
                break;
            case 5:
                dx = 1;
                break;
            case 6:
                dx = 0;
                break;
            case 7:
                dx = -1;
                break;
            case 8:
                dx = -2;
                break;
            case 9:
                dx = -3;
                break;
            case 10:
                dx = -2;
                break;
            case 11:
                dx = -1;
                break;
            case 12:
                dx = 0;
                break;
            default:
                dx = 0;
        }

        return dx;
    }

    /**
     * Y steps grow downwards: 12 gives -3 and 6 gives +3.
     */
    public static byte dirToDy(byte dir) {
        byte dy;
        switch (dir) {
            case 1:
                dy = -2;
                break;
            case 2:
                dy = -1;
                break;
            case 3:
                dy = 0;
                break;
            case 4:
                dy = 1;
                break;
            case 5:
                dy = 2;
                break;
            case 6:
                dy = 3;
                break;
            case 7:
                dy = 2;
                break;
            case 8:
                dy = 1;
                break;
            case 9:
                dy = 0;
                break;
            case 10:
                dy = -1;
                break;
            case 11:
                dy = -2;
                break;
            case 12:
                dy = -3;
                break;
            default:
                dy = 0;
        }

        return dy;
    }

    /**
     * Picks the target's clock position relative to (sx, sy) by octant, with dx+dy or dx-dy
     * splitting each quadrant. Example: dx -4, dy 2 gives 8 because dx+dy is negative; dx 3, dy -1
     * gives 2. A target at the same point gives 12.
     */
    public static byte directionTo(int sx, int sy, Actor target) {
        int dx = target.x - sx;
        int dy = target.y - sy;
        byte dir;
        if (dx == 0) {
            if (dy > 0) {
                dir = 6;
            } else {
                dir = 12;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                dir = 3;
            } else {
                dir = 9;
            }
        } else if (dx < 0) {
            if (dy > 0) {
                if (dx + dy >= 0) {
                    dir = 7;
                } else {
                    dir = 8;
                }
            } else if (dx - dy >= 0) {
                dir = 11;
            } else {
                dir = 10;
            }
        } else if (dy > 0) {
            if (dx - dy > 0) {
                dir = 4;
            } else {
                dir = 5;
            }
        } else if (dx + dy > 0) {
            dir = 2;
        } else {
            dir = 1;
        }

        return dir;
    }

    /**
     * Effects end after effectDuration ticks. A homing unit is removed once its target is gone, off
     * screen, an effect, or its owner is dead.
     */
    public void update() {
        if (!this.expired) {
            // A done unit lives on for effectDuration ticks so paint can show the effect, and
            // expires when the count is reached.
            if (this.done && this.effectDuration > 0) {
                ++this.effectFrame;
                if (this.effectFrame >= this.effectDuration) {
                    this.effectDuration = 0;
                    this.effectFrame = 0;
                    this.expired = true;
                }
            }

            // Refreshes the sprite and per-frame flags after nextFrame may have changed
            // frameIndex.
            this.checkActionEnd();
            switch (this.mode) {
                case 0:
                default:
                    break;
                case 1:
                    // Homing: periodically re-aim at the target and turn one step at a time
                    if (!this.target.expired && !this.target.done && !this.owner.isDead()) {
                        if (DoMidlet.instance.canvas.isOffScreen(this.target)) {
                            this.expired = true;
                            break;
                        }

                        ++this.aimTimer;
                        // Re-aims only every aimDelay+1 frames, and turns only every turnDelay+1
                        // frames, which keeps the homing arc wide.
                        if (this.aimTimer > this.aimDelay) {
                            // With aimDelay 3 the timer counts 1..4, so the unit re-aims on every
                            // fourth tick.
                            this.aimTimer = 0;
                            this.setTargetDirection(directionTo(this.x, this.y, this.target));
                        }

                        ++this.turnTimer;
                        if (this.turnTimer > this.turnDelay) {
                            this.turnTimer = 0;
                            this.turn(this.computeTurn());
                        }

                        // Returning keeps a live homing unit from reaching the expiry below.
                        return;
                    }

                    this.expired = true;
            }

        }
    }

    public void checkActionEnd() {
        this.updateFrameData();
    }

    /**
     * Wraps the animation; when playOnce is set the unit is removed after one full loop instead.
     */
    public void nextFrame() {
        // Only frameIndex changes here; sprite and flags follow on the next updateFrameData call.
        if (!this.expired) {
            ++this.frameIndex;
            if (this.frameIndex >= this.frameSet.frameCount) {
                this.frameIndex = 0;
                if (this.playOnce) {
                    this.expired = true;
                }

            }
        }
    }

    public void updateFrameData() {
        // frameIndex indexes parallel per-frame tables in frameSet: buffer index, attack-active
        // flag and targetable flag.
        this.frame = this.actionSet.spriteBuffers[this.frameSet.bufferIndexes[this.frameIndex]];
        this.attackReady = this.frameSet.attackActive[this.frameIndex];
        this.targetable = this.frameSet.targetable[this.frameIndex];
    }

    public void paint(Graphics g, int camX, int camY, int originX, int originY) {
        if (!this.expired) {
            // World position minus camera plus the drawing origin gives screen coordinates.
            int dx = this.x - camX + originX;
            int dy = this.y - camY + originY;
            // A done unit shows only the skill effect frame, 8 pixels lower, and nothing once
            // effectDuration is 0.
            if (this.done) {
                if (this.effectDuration > 0) {
                    GameCanvas.skillSprite.draw(g, 0, this.effectFrame, dx, dy + 8);
                }
            } else {
                this.actionSet.draw(g, this.frame, dx, dy);
            }

        }
    }

    public void setStopsWhenBlocked(boolean stopsWhenBlocked) {
        this.stopsWhenBlocked = stopsWhenBlocked;
    }
}
