/*
 * Tests Animation.load and its draw methods on a small animation file built in memory and two 4x4
 * RGB sheets in which every pixel has its own colour, so the colour of a drawn pixel tells which
 * sheet and which sheet coordinate it came from. setUpDevice prepares the MIDP environment once.
 * load builds new sheets and registers the file as a resource before every test, so a test that
 * nulls a sheet leaves the others unchanged. The file helpers write the layout the loader reads:
 * size, modules, composites with their pieces and boxes, then frame sets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest
{

    static final int WHITE = 0xffffffff;

    Image sheets[];
    Animation anim;

    @BeforeClass
    public static void setUpDevice()
    {
        MidpTestSupport.setUpDevice();
    }

    @Before
    public void load() throws Exception
    {
        sheets = new Image[] { sheet(1), sheet(2) };
        anim = Animation.load(MidpTestSupport.putResource("/action/animation_test.n", file()), sheets);
    }

    /** Distinct opaque colour of pixel x,y of sheet n. */
    static int color(int n, int x, int y)
    {
        // Sheet number goes in bits 16-23, x in bits 8-15 and y in bits 4-7, with full alpha and
        // bit 0 set. Since x and y stay below 4, the fields never overlap. Example: color(1, 2, 0)
        // is 0xff010201, which never equals the white of an untouched canvas pixel.
        return 0xff000000 | n << 16 | x << 8 | y << 4 | 1;
    }

    static Image sheet(int n)
    {
        int rgb[] = new int[16];
        // The 16 pixels run row by row: index i is pixel i % 4, i / 4. Passing processAlpha false
        // to createRGBImage keeps them opaque.
        for(int i = 0; i < rgb.length; i++)
            rgb[i] = color(n, i % 4, i / 4);
        return Image.createRGBImage(rgb, 4, 4, false);
    }

    static int pixel(Image img, int x, int y)
    {
        int rgb[] = new int[1];
        // Reads the single pixel at x,y into rgb, with a scan length of 1.
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** width 16, height 24; 3 modules, 3 composite frames, 2 frame sets of 3 and 4 frames. */
    static byte[] file() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(16);
        out.writeShort(24);
        // module 2 reaches past the 4x4 sheets
        writeShorts(out, new int[] { 3, 0, 0, 2, 2, 2, 0, 1, 1, 2, 2, 5, 5 });
        out.writeShort(3);
        // pieces: image, module, transform, dx, dy
        writeBuffer(out, new int[][] { { 0, 0, 0, 0, 0 } });
        writeBuffer(out, new int[][] { { 0, 1, 0, 0, 0 } });
        writeBuffer(out, new int[][] { { 0, 0, 0, 1, 1 }, { 1, 0, 2, 5, 0 }, { 1, 2, 0, 0, 5 } });
        out.writeShort(2);
        // frames: composite, dx, dy, enabled, mirrored
        writeSet(out, new int[][] { { 0, 0, 0, 1, 0 }, { 1, 3, 4, 0, 1 }, { 0, 6, 0, 0, 0 } });
        writeSet(out, new int[][] { { 1, 0, 0, 0, 0 }, { 1, 1, 0, 0, 0 }, { 2, 0, 0, 1, 1 }, { 0, 0, 0, 0, 0 } });
        return bytes.toByteArray();
    }

    static void writeShorts(DataOutputStream out, int v[]) throws IOException
    {
        for(int i = 0; i < v.length; i++)
            out.writeShort(v[i]);
    }

    static void writeBuffer(DataOutputStream out, int pieces[][]) throws IOException
    {
        // Each piece is written as byte image index, short module, byte transform, short dx and
        // short dy.
        out.writeShort(pieces.length);
        for(int i = 0; i < pieces.length; i++)
        {
            out.writeByte(pieces[i][0]);
            out.writeShort(pieces[i][1]);
            out.writeByte(pieces[i][2]);
            out.writeShort(pieces[i][3]);
            out.writeShort(pieces[i][4]);
        }
        // boxA, boxB, boxC
        writeShorts(out, new int[] { 0, 0, 4, 4, 1, 1, 2, 2, -4, -20, 8, 20 });
    }

    static void writeSet(DataOutputStream out, int frames[][]) throws IOException
    {
        out.writeShort(frames.length);
        for(int i = 0; i < frames.length; i++)
        {
            // Three shorts (composite, dx, dy), then two bytes.
            writeShorts(out, new int[] { frames[i][0], frames[i][1], frames[i][2] });
            out.writeByte(frames[i][3]);
            out.writeByte(frames[i][4]);
        }
    }

    @Test
    public void loadReadsTheWholeFile()
    {
        assertEquals(2, anim.count);
        assertEquals(4, anim.frameSets[1].frameCount);
        assertEquals(true, anim.frameSets[0].targetable[1]);
        assertEquals(2, anim.frameSets[1].bufferIndexes[2]);
        assertEquals(3, anim.spriteBuffers[2].size);
        assertEquals(-20, anim.spriteBuffers[2].boxC.y);
        assertEquals(24, anim.height);
        // load keeps this very array, which the null-sheet case in
        // compositeDrawsEachPieceFromItsSheetRegion relies on.
        assertSame(sheets, anim.images);
        // A missing resource makes load return null.
        assertNull(Animation.load("/action/missing.n", sheets));
    }

    @Test
    public void drawsFrameModuloFrameCountAtItsOffset()
    {
        // A new mutable image is all white, so WHITE marks pixels that no piece touched.
        Image canvas = Image.createImage(20, 20);
        // frame 4 of a 3-frame set is frame 1: composite 1 (sheet pixel 2,0) moved by 3,4
        anim.draw(canvas.getGraphics(), 0, 4, 10, 10);
        assertEquals(color(1, 2, 0), pixel(canvas, 13, 14));
        // The origin stays white because the only piece is one pixel, placed at the frame's
        // offset.
        assertEquals(WHITE, pixel(canvas, 10, 10));
        // mirrored around x = 10: the 1-pixel piece lands at 10 - 3 - 1
        anim.draw(canvas.getGraphics(), 0, 1, 10, 10, true);
        // Mirroring leaves the y offset alone, so the pixel stays on row 14.
        assertEquals(color(1, 2, 0), pixel(canvas, 6, 14));
    }

    @Test
    public void compositeDrawsEachPieceFromItsSheetRegion()
    {
        Image canvas = Image.createImage(20, 20);
        // Draws composite 2 directly, without a frame set. Piece 0 is module 0 of sheet 1 moved by
        // 1,1, so sheet pixels 0,0 and 1,1 land at 11,11 and 12,12.
        anim.draw(canvas.getGraphics(), 2, 10, 10);
        assertEquals(color(1, 0, 0), pixel(canvas, 11, 11));
        assertEquals(color(1, 1, 1), pixel(canvas, 12, 12));
        // transform 2 mirrors the 2x2 region
        assertEquals(color(2, 1, 0), pixel(canvas, 15, 10));
        assertEquals(color(2, 0, 1), pixel(canvas, 16, 11));
        // the oversized module is clamped to the sheet's 2x2 corner
        assertEquals(color(2, 2, 2), pixel(canvas, 10, 15));
        assertEquals(color(2, 3, 3), pixel(canvas, 11, 16));
        // Only 2 columns of module 2 are drawn, so 12,15 stays white.
        assertEquals(WHITE, pixel(canvas, 12, 15));
        // a missing sheet image is skipped
        sheets[1] = null;
        canvas = Image.createImage(20, 20);
        anim.draw(canvas.getGraphics(), 2, 10, 10);
        assertEquals(color(1, 0, 0), pixel(canvas, 11, 11));
        assertEquals(WHITE, pixel(canvas, 15, 10));
    }
}
