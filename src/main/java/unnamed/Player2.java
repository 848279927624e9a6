/*
 * The unit copies its stats from the petDefs entry for its level. Each update it refills energy up
 * to energyCap, heals 5 hp every 81 updates, counts down its timers, and on frame 3 of action 4
 * spawns an area attack placed by facing. save and load write and read level, growth, position,
 * facing and hp in one fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Stage 9 unit with three levels; it grows a level after collecting enough growth through addGrowth.
 */
public class Player2 extends BattleUnit {
	/**
	 * def is the entry for the current level; addGrowth replaces it when the level changes.
	 */
	ActionDef def;
	BattleUnit target;

	public int attackBonus;

	public Player2(int level) {
		this.stage = 9;
		this.level = (short) level;
		// petDefs is indexed by level minus one, so level must be 1 or more.
		this.def = GameCanvas.petDefs[this.level - 1];
		this.sortId = this.def.sortId;

		loadActions(this.def.name, this.def.imageNames, this.def.paletteNames);
		reset();
		// loadStats runs after reset and resets hp to full.
		loadStats();
		updateRequiredExp();
	}

	public void loadStats() {
		hp = maxHp = def.hitPoints;
		attack = def.attack;
		defense = def.defense;
		dodgeChance = def.dodgeChance;
		critChance = def.critChance;

		fireChance = def.fireChance;

		fireSeconds = def.fireSeconds;
		fireDamage = def.fireDamage;
		poisonChance = def.poisonChance;

		poisonSeconds = def.poisonSeconds;
		poisonDamage = def.poisonDamage;
		iceChance = def.iceChance;

		iceSeconds = def.iceSeconds;
	}

	void updateRequiredExp() {
		// Growth needed to leave level 1 is 80 and level 2 is 180; level 3 is final and has no
		// threshold.
		switch (level) {
		case 1:
			requiredExp = 80;
			break;

		case 2:
			requiredExp = 180;
			break;

		default:
			requiredExp = 0;
			break;
		}
	}

	public void addGrowth(int growth) {
		if (level >= 3) {
			return;
		}

		exp += growth;

		// Extra growth carries over to the next level, e.g. 70 stored plus 20 at level 1 reaches 90
		// and leaves 10.
		if (exp >= requiredExp) {
			// Hitting the last level sets growth to 0 and the threshold to 0, so the level-3 check
			// above ends any further growth.
			level++;

			if (level < 3) {
				exp -= requiredExp;
			} else {
				exp = 0;
			}

			updateRequiredExp();
			// Action 5 uses a single frame set regardless of direction; see updateFrameData.
			setAction((byte) 5);

			// Clearing actionSet lets loadActions build the new level's animation from the new
			// def.
			actionSet = null;
			def = GameCanvas.petDefs[level - 1];

			loadActions(def.name, def.imageNames, def.paletteNames);

			loadStats();
		}
	}

	public void update() {
		// Energy rises by one per update while actionCount is 0; at the cap, shouldAttack is set
		// instead.
		if (actionCount == 0) {
			if (energy < def.energyCap) {
				energy++;
			} else {
				shouldAttack = true;
			}
		}

		// regenTimer goes from 0 to 80 and heals on the next update, which is once every 81
		// updates.
		if (regenTimer < 80) {
			regenTimer++;
		} else {
			regenTimer = 0;
			changeHp(5);
		}

		if (effectId >= 0) {
			if (effectTime >= GameCanvas.frameDelay) {
				effectTime -= GameCanvas.frameDelay;
			} else {
				effectTime = 0;
				effectId = -1;
			}
		}

		if (effectDuration > 0) {
			effectFrame++;

			if (effectFrame >= effectDuration) {
				effectDuration = 0;
				effectFrame = 0;
			}
		}

		for (int i = 0; i < damageTimers.length; i++) {
			if (damageTimers[i] > 0) {
				damageTimers[i]--;
			}
		}

		if (invulnTimer > 0) {
			invulnTimer--;
		}

		for (int i = 0; i < skillCooldowns.length; i++) {
			if (skillCooldowns[i] > 0) {
				skillCooldowns[i]--;
			}
		}

		checkActionEnd();

		// Offset rows are chosen by facing: dir 0 uses row 0, dir 1 row 6, dir 2 row 9 and dir 3
		// row 3. Each row gives the x and y offsets and a third value passed as a byte.
		if (action == 4) {
			if (frameIndex == 3) {
				switch (dir) {
				case 0:
					spawnArea(
							this,
							actionSet,
							20,
							(x + offsetTable[0][0]),
							(y + offsetTable[0][1]),
							(byte) offsetTable[0][2],
							(byte) 10,
							(byte) 1,
							(byte) 1,
							target, false);

					break;

				case 1:
					spawnArea(
							this,
							actionSet,
							20,
							(x + offsetTable[6][0]),
							(y + offsetTable[6][1]),
							(byte) offsetTable[6][2],
							(byte) 10,
							(byte) 1,
							(byte) 1,
							target, false);

					break;

				case 2:
					spawnArea(
							this,
							actionSet,
							20,
							(x + offsetTable[9][0]),
							(y + offsetTable[9][1]),
							(byte) offsetTable[9][2],
							(byte) 10,
							(byte) 1,
							(byte) 1,
							target, false);

					break;

				case 3:
					spawnArea(
							this,
							actionSet,
							20,
							(x + offsetTable[3][0]),
							(y + offsetTable[3][1]),
							(byte) offsetTable[3][2],
							(byte) 10,
							(byte) 1,
							(byte) 1,
							target, false);

					break;
				}
			}
		}
	}

	public void updateFrameData() {
		try {
			// Actions below 5 have one frame set per direction; action 5 and above use only slot
			// action<<2.
			if (action < 5) {
				frameSet = actionSet.frameSets[(action << 2) + dir];
			} else {
				frameSet = actionSet.frameSets[(action << 2)];
			}

			frame = actionSet.spriteBuffers[frameSet.bufferIndexes[frameIndex]];

			velX = frameSet.offsetX[frameIndex];
			velY = frameSet.offsetY[frameIndex];

			// The flags for the current frame come from the frame set, so attack and targeting
			// follow the animation.
			attackReady = frameSet.attackActive[frameIndex];
			targetable = frameSet.targetable[frameIndex];
		} catch (Exception exception) {
			System.out.println(new StringBuffer().append("ID=").append(id)
					.toString());
			System.out.println(new StringBuffer().append("sortID=")
					.append(sortId).toString());
			System.out.println(new StringBuffer().append("actID=")
					.append(action).toString());
			System.out.println(new StringBuffer().append("curDir=")
					.append(dir).toString());
			System.out.println(new StringBuffer().append("curFrameIndex=")
					.append(frameIndex).toString());
			System.out.println(new StringBuffer().append("frameNum=")
					.append(frameSet.frameCount).toString());

			exception.printStackTrace();
		}
	}

	public void checkActionEnd() {
		// Every action resets once it runs past its last frame; otherwise the current frame's data
		// is refreshed.
		if (frameIndex >= frameSet.frameCount) {
			switch (action) {
			default:
				reset();
				break;
			}
		} else {
			updateFrameData();
		}
	}

	public void nextFrame() {
		frameIndex++;

		if (frameIndex >= frameSet.frameCount) {
			// Only actions 0 and 1 wrap around here; other actions are left past the end for
			// checkActionEnd to reset.
			if (action == 0 || action == 1) {
				frameIndex = 0;
			}
		}
	}

	public void paint(Graphics g, int viewportX, int viewportY, int offsetX,
			int offsetY) {
		if (done) {
			return;
		}

		int screenX = x - viewportX + offsetX;
		int screenY = y - viewportY + offsetY;

		actionSet.draw(g, frame, screenX, screenY);

		if (effectDuration > 0) {
			int effectY = screenY + frame.boxC.y + (frame.boxC.h / 3);

			if (critical) {
				GameCanvas.attackAnim.draw(g, 1, effectFrame, screenX,
						effectY);
			} else {
				GameCanvas.attackAnim.draw(g, 0, effectFrame, screenX,
						effectY);
			}
		}

		if (effectId >= 0) {
			int iconY = screenY + frame.boxC.y
					- (GameCanvas.iconSprite.height << 1);

			GameCanvas.iconSprite.draw(g, effectId, ImageUtil.tickCount,
					screenX, iconY);
		}
	}

	/**
	 * A random coin picks which axis to try first. An axis is used when the gap, minus
	 * attackRange, is at least the current step. For example, attackRange 20, a target 50 px to
	 * the right and velX 4 give 30 ≥ 4, so the unit faces dir 3 and takes action 1. If neither
	 * axis qualifies, it takes action 0.
	 */
	public void chooseDirection(int x, int y) {
		int centerX = this.x + (width >> 1);
		int centerY = this.y + (height >> 1);

		if (ImageUtil.randomInt(0, 2) == 0) {
			if ((Math.abs(x - centerX) - def.attackRange) >= Math.abs(velX)) {
				if (x >= centerX) {
					setDirection((byte) 3);
					setAction((byte) 1);
				} else {
					setDirection((byte) 2);
					setAction((byte) 1);
				}
			} else {
				if ((Math.abs(y - centerY) - def.attackRange) >= Math
						.abs(velY)) {
					if (y >= centerY) {
						setDirection((byte) 1);
						setAction((byte) 1);
					} else {
						setDirection((byte) 0);
						setAction((byte) 1);
					}
				} else {
					setAction((byte) 0);
				}
			}
		} else {
			if ((Math.abs(y - centerY) - def.attackRange) >= Math.abs(velY)) {
				if (y >= centerY) {
					setDirection((byte) 1);
					setAction((byte) 1);
				} else {
					setDirection((byte) 0);
					setAction((byte) 1);
				}
			} else {
				if ((Math.abs(x - centerX) - def.attackRange) >= Math
						.abs(velX)) {
					if (x >= centerX) {
						setDirection((byte) 3);
						setAction((byte) 1);
					} else {
						setDirection((byte) 2);
						setAction((byte) 1);
					}
				} else {
					setAction((byte) 0);
				}
			}
		}
	}

	void save(DataOutputStream dos) {
		try {
			// Format: level byte, growth int only below level 3, then x, y, dir byte and hp; load
			// reads in the same order.
			dos.writeByte(level);

			// Growth is written only below level 3; load must skip it the same way.
			if (level < 3) {
				dos.writeInt(exp);
			}

			dos.writeInt(x);
			dos.writeInt(y);
			dos.writeByte(dir);
			dos.writeInt(hp);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * On a read error, the method returns null if the player was never built, or else a player
	 * filled up to the failing field.
	 */
	static Player2 load(DataInputStream dis) {
		Player2 player = null;

		try {
			byte level = dis.readByte();
			// The constructor already loads stats and requiredExp for the saved level; the fields
			// below then override them.
			player = new Player2(level);
			player.loadStats();

			player.level = level;

			if (level < 3) {
				player.updateRequiredExp();
				player.exp = dis.readInt();
			}

			player.x = dis.readInt();
			player.y = dis.readInt();
			player.dir = dis.readByte();
			player.hp = dis.readInt();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return player;
	}
}
