/*
 * Abstract base for anything placed on the map. It holds the position, the position from the last
 * step, velocity, facing and the animation state that subclasses step through and draw.
 * loadActions must run before any frame is used, because it sets actionSet, the first frameSet and
 * the width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor {
	public int id;
	public int sortId;
	
	public byte stage;
	public byte lastDir;
	
	public byte dir;
	
	public int x;
	public int y;
	
	public int width;
	public int height;
	
	public int lastX;
	public int lastY;
	
	public int velX;
	public int velY;
	
	public int moveRange;
	public boolean active;
	
	public boolean done;
	public boolean grounded;
	public boolean flipped;
	public boolean scriptWaiting;
	
	public boolean holdLastFrame;
	public boolean expired;
	/** Spawned without holding the script (BattleUnit's 5-argument constructor). */
	public boolean instant;
	/** Checked against map tiles when moving (GameCanvas.canOccupy); nothing clears it. */
	public boolean collidable = true;
	/** Cleared by GameCanvas.isPathClear on each actor the hero passes; nothing sets or reads it. */
	public boolean pendingFlag;
	
	public byte action;
	public byte actionCount;
	
	public Animation actionSet;
	public FrameSet frameSet;
	public SpriteBuffer frame;
	
	
	public boolean frameEnded;	
	public int tickAcc;
	public int frameIndex;
	
	/**
	 * An effectId of -1 means no status icon is shown; subclasses count effectTime down and reset
	 * it to -1 when time runs out.
	 */
	public int effectId = -1;
	public int effectTime;
	
	public String scriptName;
	public String imageNameB;
	public boolean cached;
	
	/**
	 * The actor counts as moving when either axis has shifted by more than half of moveRange since
	 * lastX/lastY; for example, a moveRange of 8 needs a shift of more than 4 px.
	 */
	public boolean isMoving()
	{
		return ((Math.abs(x-lastX)>moveRange>>1)||(Math.abs(y-lastY)>moveRange>>1));
	}
	
	
	  /**
	   * Loads one image per name, with a palette swap wherever the palette name is not "0". The
	   * joined palette names are added to the cache key, so differently coloured versions of one
	   * animation get separate cache entries.
	   */
	  public void loadActions(String name, String[] imageNames, String[] paletteNames) {
			Image[] images = new Image[imageNames.length];

			String paletteId = "";

			for (int i = 0; i < imageNames.length; i++) {
				// When paletteNames is given, it must be at least as long as imageNames.
				if (paletteNames != null && !(paletteNames[i].equals("0"))) {
					paletteId += paletteNames[i];
					// Stage 0 and 9 actors load through ImageUtil.
					if (stage == 0 || stage == 9) {
						images[i] = ImageUtil.loadImageWithPalette("/action/"
								+ imageNames[i] + ".p", "/action/" + paletteNames[i]
								+ ".pt");
					} else {
						images[i] = Keys.loadWithPalette("/action/"
								+ imageNames[i] + ".p", "/action/" + paletteNames[i]
								+ ".pt");
					}
				} else {
					if (stage == 0 || stage == 9) {
						images[i] = ImageUtil
								.loadImage("/action/" + imageNames[i] + ".p");
					} else {
						images[i] = Keys.getImage("/action/" + imageNames[i] + ".p");
					}
				}
			}
			String key = "/action/" + name + ".n";
			// A cache hit reuses the stored Animation and marks the actor as cached; a miss loads
			// it from key with the images built above.
			if (Keys.cache.containsKey(key + paletteId)) {
				actionSet = (Animation) Keys.cache.get(key + paletteId);
				cached = true;
			} else {
				actionSet = Animation.load(key, images);
				// animations of stage 0 and 9 actors are not kept in the cache
				if (stage == 0 || stage == 9) {
				} else {
					Keys.cache.put(key + paletteId, actionSet);
				}
				cached = false;
			}

			// Frame set 0 is the default until a subclass picks another action or direction.
			frameSet = actionSet.frameSets[0];
			width = actionSet.width;
			height = actionSet.height;
		}
	
	
	public abstract void update();
	public abstract void paint(Graphics gfx,int viewportX,int viewportY,int offsetX,int offsetY);
	public abstract boolean collidesWith(int collX,int collY,int collWidth,int collHeight);
	public abstract void setDirection(byte dir);
	public abstract void reset();
	public abstract void moveByVelocity();
	public abstract void moveBy(int dx,int dy);
	public abstract void setAction(byte action);
	public abstract void nextFrame();
	public abstract void release();

}
