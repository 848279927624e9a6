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
     * frameIndex is stored before drawing, so later drawAt calls keep using it.
     */
    public void drawFrame(Graphics g, int index, int x, int y)
    {
        frameIndex = index;
        drawAt(g, x, y);
    }

    public void drawAt(Graphics g, int x, int y)
    {
        frame = sheet.frameSets[frameIndex];
        // The frame is picked from the global tick modulo frameCount, so all sprites animate in
        // step. A frameCount of 0 throws ArithmeticException.
        frameTick = ImageUtil.tickIndex % frame.frameCount;
        image = sheet.spriteBuffers[frame.imageIndexes[frameTick]];
        sheet.draw(g, image, x + frame.offsetX[frameTick], y + frame.offsetY[frameTick]);
    }

    Animation sheet;
    public int frameIndex;
    public FrameSet frame;
    public SpriteBuffer image;
    public int frameTick;
}
