package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet animation read from a ".n" file: composite frames (SpriteBuffer) built from
 * pieces of the sheet images, and frame sets (FrameSet) that sequence the composite frames.
 * Instances are shared between actors (Keys.cache), so they hold no per-actor state.
 *
 * .n layout (DataInputStream, big-endian, uncompressed; every number a short unless marked byte):
 * <pre>
 * width, height                                          -> width, height
 * moduleCount, moduleCount x { x, y, w, h }              sheet regions (clip rects in an image)
 * bufferCount, bufferCount x {                           -> spriteBuffers[i] = new SpriteBuffer(size)
 *     size, size x { byte imageIndex, moduleIndex, byte transform, offsetX, offsetY }
 *     boxA, boxB, boxC: 3 x { x, y, w, h } }
 * setCount, setCount x {                                 -> frameSets[i] = new FrameSet(frameCount)
 *     frameCount, frameCount x { bufferIndexes, offsetX, offsetY, byte attackActive, byte targetable } }
 * </pre>
 * A piece draws module moduleIndex of images[imageIndex] with the Sprite transform in transform (0..7)
 * at offsetX, offsetY from the drawing position. attackActive and targetable are 0 or 1.
 */
public class Animation
{

    public Animation()
    {
    }

    /**
     * imgs is kept by reference, so callers may swap its entries later. A missing or short file is
     * logged and gives null, as ImageUtil.loadImage does.
     */
    public static Animation load(String path, Image imgs[])
    {
        Animation ret = new Animation();
        try
        {
            // A missing resource gives a null stream, and the first read below then throws, which
            // the catch turns into a null result.
            InputStream is = ret.getClass().getResourceAsStream(path);
            DataInputStream in = new DataInputStream(is);
            ret.images = imgs;
            ret.width = in.readShort();
            ret.height = in.readShort();
            // Four shorts per module (x, y, w, h), so module k starts at entry k << 2; module 3
            // uses entries 12..15.
            ret.modules = new short[in.readShort() * 4];
            for(int i = 0; i < ret.modules.length; i++)
                ret.modules[i] = in.readShort();

            ret.spriteBuffers = new SpriteBuffer[in.readShort()];
            for(int i = 0; i < ret.spriteBuffers.length; i++)
            {
                SpriteBuffer buf = new SpriteBuffer(in.readShort());
                for(int j = 0; j < buf.size; j++)
                {
                    buf.imageIndex[j] = in.readByte();
                    buf.moduleIndex[j] = in.readShort();
                    buf.transform[j] = in.readByte();
                    buf.offsetX[j] = in.readShort();
                    buf.offsetY[j] = in.readShort();
                }
                readBox(in, buf.boxA);
                readBox(in, buf.boxB);
                readBox(in, buf.boxC);
                ret.spriteBuffers[i] = buf;
            }

            ret.frameSets = new FrameSet[in.readShort()];
            for(int i = 0; i < ret.frameSets.length; i++)
            {
                FrameSet set = new FrameSet(in.readShort());
                for(int j = 0; j < set.frameCount; j++)
                {
                    set.bufferIndexes[j] = in.readShort();
                    set.offsetX[j] = in.readShort();
                    set.offsetY[j] = in.readShort();
                    set.attackActive[j] = in.readByte() != 0;
                    set.targetable[j] = in.readByte() != 0;
                }
                ret.frameSets[i] = set;
            }
            // count always equals frameSets.length once loading succeeds.
            ret.count = ret.frameSets.length;
            in.close();
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("loadAnimation Error :")).append(path).toString());
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    private static void readBox(DataInputStream in, Box box)
        throws java.io.IOException
    {
        box.x = in.readShort();
        box.y = in.readShort();
        box.w = in.readShort();
        box.h = in.readShort();
    }

    /**
     * Draws one composite frame with its pieces placed relative to x, y.
     */
    public void draw(Graphics g, SpriteBuffer buf, int x, int y)
    {
        draw(g, buf, x, y, false);
    }

    /**
     * Draws frame (taken modulo the set's frameCount) of frame set set, moved by the frame's
     * offset.
     */
    public void draw(Graphics g, int set, int frame, int x, int y)
    {
        draw(g, set, frame, x, y, false);
    }

    /**
     * As draw(g, set, frame, x, y), mirrored left to right around x when mirror is set.
     */
    public void draw(Graphics g, int set, int frame, int x, int y, boolean mirror)
    {
        FrameSet fs = frameSets[set];
        // Java's % keeps the dividend's sign, so frame -1 with frameCount 4 gives -1 and the next
        // line wraps it to 3. A frameCount of 0 throws ArithmeticException.
        int f = frame % fs.frameCount;
        if(f < 0)
            f += fs.frameCount;
        // The frame offset flips with the mirror so the whole frame mirrors around x, not just its
        // pieces.
        int dx = mirror ? -fs.offsetX[f] : fs.offsetX[f];
        draw(g, spriteBuffers[fs.bufferIndexes[f]], x + dx, y + fs.offsetY[f], mirror);
    }

    /**
     * Draws the still composite frame spriteBuffers[index].
     */
    public void draw(Graphics g, int index, int x, int y)
    {
        draw(g, spriteBuffers[index], x, y, false);
    }

    private void draw(Graphics g, SpriteBuffer buf, int x, int y, boolean mirror)
    {
        for(int i = 0; i < buf.size; i++)
        {
            // Pieces whose image is missing or null are skipped, and the module rect is clamped to
            // the image, so a sheet smaller than its modules still draws.
            if(images == null || buf.imageIndex[i] >= images.length || images[buf.imageIndex[i]] == null)
                continue;
            Image img = images[buf.imageIndex[i]];
            int m = buf.moduleIndex[i] << 2;
            // Clamping keeps the region inside the image, as drawRegion requires. Module x = -2, w
            // = 10 on a 6-pixel-wide image gives sx = 0, w = min(8, 6) - 0 = 6.
            int sx = Math.max(modules[m], 0);
            int sy = Math.max(modules[m + 1], 0);
            int w = Math.min(modules[m] + modules[m + 2], img.getWidth()) - sx;
            int h = Math.min(modules[m + 1] + modules[m + 3], img.getHeight()) - sy;
            // The module lies wholly outside the image, so there is nothing to draw.
            if(w <= 0 || h <= 0)
                continue;
            int t = buf.transform[i];
            int dx = buf.offsetX[i];
            if(mirror)
            {
                t = MIRRORED[t];
                // Transforms 4..7 swap width and height, so the drawn width is h there. Mirroring
                // then puts the piece's far edge at -dx: offsetX 5, w 10, t 0 covers 5..15, and
                // mirrored it gets dx = -15 and covers -15..-5.
                dx = -dx - (t < 4 ? w : h);
            }
            g.drawRegion(img, sx, sy, w, h, t, x + dx, y + buf.offsetY[i], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The MIDP transform that mirrors transform t left to right. */
    private static final int MIRRORED[] = {
        2, 3, 0, 1, 5, 4, 7, 6
    };

    public FrameSet frameSets[];
    public SpriteBuffer spriteBuffers[];
    public Image images[];
    /** x, y, w, h of each module, four entries per module. */
    private short modules[];
    public int width;
    public int height;
    public int count;
}
