/*
 * Draws one frame set of a shared Animation sheet, choosing the frame from the global
 * ImageUtil.tickIndex so sprites on the same set stay in step. drawAt reads setIndex and caches
 * the chosen frame set, tick and buffer in public fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{

    public AnimatedSprite()
    {
    }

    public int getCount()
    {
        return sheet.count;
    }

    /**
     * setIndex is stored before drawing, so later drawAt calls keep using it.
     */
    public void drawFrame(Graphics g, int index, int x, int y)
    {
        setIndex = index;
        drawAt(g, x, y);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        frameSet = sheet.frameSets[setIndex];
        // Example: tickIndex 7 with 3 frames gives frame 1.
        frameTick = ImageUtil.tickIndex % frameSet.frameCount;
        buffer = sheet.spriteBuffers[frameSet.bufferIndexes[frameTick]];
        sheet.draw(g, buffer, x + frameSet.offsetX[frameTick], y + frameSet.offsetY[frameTick]);
    }

    Animation sheet;
    public int setIndex;
    public FrameSet frameSet;
    public SpriteBuffer buffer;
    public int frameTick;
}
