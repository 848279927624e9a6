/*
 * Map actor built from an ItemDef. Each update steps its animation, counts down a status icon,
 * and, for stage 8, runs a timed flight. The long constructor configures that flight: lifetime,
 * vertical launch speed, sideways drift, homing speed, and the target that gets the reward on
 * contact. reset, advanceFrame and loadFrame share frameIndex, action and dir. loadFrame reads
 * frame set (action<<2)+dir, so each action has four direction slots.
 */
package unnamed;

import com.fenroto.client.DoMidlet;

import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {
	/**
	 * A value of -1 hides the marker; paintMarker draws states 0 to 3.
	 */
	public int markerState = -1;

	ItemDef def;
	public byte moveDir;

	int lifeTicks;

	private byte homingSpeed;
	private byte speedY;
	private byte maxSpeed;

	boolean driftLeft;
	boolean falling;
	boolean landed;

	private Companion target;
	private Object reward;

	public Enemy(int id, ItemDef def, int x, int y) {
		active = true;
		this.id = id;
		// setDef must run before loadActions, because loadActions branches on the stage copied
		// from def.type.
		setDef(def, x, y);
		loadActions(def.name, def.imageNames, def.paletteNames);
		reset();
	}

	public Enemy(int id, ItemDef def, int x, int y, byte homingSpeed, byte speedY,
			int lifeTicks, boolean leftward, Companion target, Object reward) {
		this(id, def, x, y);
		this.lifeTicks = lifeTicks;
		// leftward picks the drift direction in update: left when set, right otherwise.
		this.driftLeft = leftward;
		this.target = target;
		this.reward = reward;
		this.homingSpeed = homingSpeed;
		this.speedY = speedY;
		// maxSpeed keeps the launch speed; the fall ends once speedY climbs back past maxSpeed -
		// 2.
		maxSpeed = speedY;
		loadFrame();
	}

	public void setDef(ItemDef def, int x, int y) {
		this.def = def;
		stage = def.type;
		sortId = def.id;
		this.x = x;
		this.y = y;
		lastX = x;
		lastY = y;
	}

	public void release() {
		actionSet.images = null;
		actionSet = null;
	}

	public void reset() {
		// An enemy the script waits on lets the script runner resume when it resets, but only
		// while the script mode is 2.
		if (scriptWaiting) {
			scriptWaiting = false;
			if (DoMidlet.instance.canvas.getScriptMode() == 2) {
				DoMidlet.instance.canvas.scriptRunner.resume();
			}
		}

		// With holdLastFrame set, the enemy keeps its action and restarts from the last frame
		// instead of the first.
		if (!holdLastFrame) {
			frameIndex = 0;
			action = 0;
			actionCount = 0;
			loadFrame();
		} else {
			// frameIndex points at the last frame so the held pose stays on screen.
			frameIndex = frameSet.frameCount - 1;
		}
	}

	public void moveByVelocity() {
		x += velX;
		y += velY;
	}

	public void moveBy(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void setDirection(byte newDir) {
		dir = newDir;
	}

	public void setMoveDir(byte newMoveDir) {
		moveDir = newMoveDir;
	}

	public void setMarkerState(int markerState) {
		this.markerState = markerState;
	}

	public void loadFrame() {
		try {
			// Example: action 1 with dir 2 reads frame set 6. The frame's offsets become the
			// velocity used by moveByVelocity.
			frameSet = actionSet.frameSets[(action << 2) + dir];
			frame = actionSet.spriteBuffers[frameSet.bufferIndexes[frameIndex]];
			velX = frameSet.offsetX[frameIndex];
			velY = frameSet.offsetY[frameIndex];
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

	/**
	 * Called by update; nextFrame does the actual increment.
	 */
	public void advanceFrame() {
		// Running past the last frame falls back to action 0 through reset, unless holdLastFrame
		// is set.
		if (frameIndex >= frameSet.frameCount) {
			reset();
		} else {
			loadFrame();
		}
	}

	public void nextFrame() {
		frameIndex++;
		frameEnded = false;

		// Actions 0 and 1 loop. Other actions leave frameIndex past the end, so the next
		// advanceFrame calls reset, which returns to action 0.
		if (frameIndex >= frameSet.frameCount) {
			frameEnded = true;
			if (action == 0 || action == 1) {
				frameIndex = 0;

				// A stage 4 enemy facing dir 2 turns to dir 1 and sets done at the end of a loop;
				// done stops both update and paint.
				if (stage == 4) {
					if (dir == 2) {
						dir = 1;
						done = true;
					}
				}
			}
		}
	}

	public void update() {
		if (done) {
			return;
		}

		// effectTime drops by frameDelay on each update; once less than one frameDelay remains,
		// the icon is cleared.
		if (effectId >= 0) {
			if (effectTime >= GameCanvas.frameDelay) {
				effectTime -= GameCanvas.frameDelay;
			} else {
				effectTime = 0;
				effectId = -1;
			}
		}

		advanceFrame();

		// Stage 8 units live for lifeTicks ticks: from 260 down they rise and fall, below 260 they
		// home on the target.
		if (stage == 8) {
			if (lifeTicks > 0) {
				if (lifeTicks < 260) {
					int h = 0;
					int v = 0;

					// Moves by homingSpeed on both axes; when within homingSpeed of the target box on both,
					// the unit expires and notifies the target.
					if (x <= (target.x - homingSpeed)) {
						x += homingSpeed;
					} else if (x > (target.x + target.width + homingSpeed)) {
						x -= homingSpeed;
					} else {
						h = 1;
					}

					if (y <= (target.y - homingSpeed)) {
						y += homingSpeed;
					} else if (y > (target.y + target.height + homingSpeed)) {
						y -= homingSpeed;
					} else {
						v = 1;
					}

					if (h != 0 && v != 0) {
						expired = true;
						target.applyReward(reward);
					}
				} else {
					// The unit rises by speedY, losing 2 per tick until speedY is 1 or less, then
					// falls while gaining 2. With speedY 9, it rises 9+7+5+3 = 24 px and then
					// falls 3+5+7+9 = 24 px before landed is set.
					if (!landed) {
						if (!falling) {
							if (speedY > 1) {
								// The rise stops short of y going below 0, and the fall stops
								// short of the map's pixel height.
								if (y >= speedY) {
									y -= speedY;
								}

								speedY -= 2;
							} else {
								falling = true;
							}
						} else {
							if (speedY <= (maxSpeed - 2)) {
								speedY += 2;

								if (y <= (DoMidlet.instance.canvas.map.pixelHeight - speedY)) {
									y += speedY;
								}
							} else {
								landed = true;
							}
						}

						// Drifts 2 px per tick left when driftLeft (the constructor's leftward argument) is set
						// and right otherwise, clamped to the map width.
						if (driftLeft) {
							if (x > 1) {
								x -= 2;
							}
						} else {
							if (x < (DoMidlet.instance.canvas.map.pixelWidth - 1)) {
								x += 2;
							}
						}
					}
				}

				lifeTicks--;
			} else {
				expired = true;
			}
		}
	}

	public void setAction(byte newAction) {
		// Setting the current action again does nothing, so repeated calls do not restart the
		// animation.
		if (action == newAction) {
			return;
		}

		action = newAction;
		frameIndex = 0;

		loadFrame();
	}

	public void paint(Graphics gfx, int viewportX, int viewportY, int offsetX, int offsetY) {
		if (done || actionSet == null) {
			return;
		}

		int x = this.x - viewportX + offsetX;
		int y = this.y - viewportY + offsetY;

		actionSet.draw(gfx, frame, x, y);

		paintOverlay(gfx, x, y);

		if (effectId >= 0) {
			// The icon sits two icon heights above the top of the body box.
			int y1 = y + frame.boxC.y - (GameCanvas.iconSprite.height << 1);

			GameCanvas.iconSprite.draw(gfx, effectId,
					ImageUtil.tickCount, x, y1);
		}
	}

	public void paintOverlay(Graphics gfx, int x, int y) {
		// Stage 1 enemies show every marker state; other enemies also hide state 5.
		if (stage == 1) {
			if (markerState != -1) {
				paintMarker(gfx, x, y);
			}
		} else if (markerState != -1 && markerState != 5) {
			paintMarker(gfx, x, y);
		}
	}

	// The task marker above the head: "!" offers a task (0, 1), "?" takes one back (2, 3); grey
	// while it waits (0 level too low, 2 not done yet), yellow when it can be acted on.
	void paintMarker(Graphics gfx, int x, int y) {
		// States above 3 draw nothing.
		if (markerState > 3) return;
		ImageUtil.drawDefaultOutlinedString(gfx, markerState < 2 ? "!" : "?", x + (width >> 1),
				y + frame.boxC.y - 16, markerState % 2 == 0 ? 0x808080 : 0xffff00, 0);
	}

	public boolean collidesWith(int collX, int collY, int collWidth, int collHeight) {
		// Collision uses the frame's boxC, shifted by the enemy's position.
		return ImageUtil.rectsOverlap(
				(x + frame.boxC.x), (y + frame.boxC.y),
				frame.boxC.w, frame.boxC.h, collX, collY, collWidth, collHeight);
	}

	/**
	 * Faces the axis with the larger gap from the body centre. For example, a target 40 px left
	 * and 10 px below gives dir 2; a target 5 px right and 30 px above gives dir 0.
	 */
	public void faceTowards(int targetX, int targetY) {
		int bodyCenterX = x + (width >> 1);
		int bodyCenterY = y + (height >> 1);

		if (bodyCenterX > targetX) {
			int diffX = Math.abs(targetX - bodyCenterX);
			int diffY = Math.abs(targetY - bodyCenterY);

			if (diffX > diffY) {
				setDirection((byte) 2);
			} else {
				if (targetY - bodyCenterY > 0) {
					setDirection((byte) 1);
				} else {
					setDirection((byte) 0);
				}
			}
		} else {
			int diffX = Math.abs(targetX - bodyCenterX);
			int diffY = Math.abs(targetY - bodyCenterY);

			if (diffX > diffY) {
				setDirection((byte) 3);
			} else if (targetY - bodyCenterY > 0) {
				setDirection((byte) 1);
			} else {
				setDirection((byte) 0);
			}
		}
	}
}
