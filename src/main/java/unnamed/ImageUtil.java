/*
 * Static helpers shared by the drawing code: transformed and clipped image, region and raw-pixel
 * drawing, outlined, glyph-strip and word-wrapped text, rectangle tests, random numbers, string
 * splitting and resource image loading. Most drawing methods set the Graphics clip to the
 * destination rectangle and leave it set, so callers that need a wider clip must reset it. The
 * static block fixes font, lineHeight and a character width from Keys.defaultFont, and the text
 * helpers measure with these. tick and hasTicked keep a global frame counter that animations read
 * to choose frames.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageUtil
{

    public ImageUtil()
    {

    }

    /**
     * Stores the ARGB value the device reports for the single pixel of a new blank 1 by 1 mutable
     * image.
     */
    public static void initTransparentPixel()
    {
        transparentPixel = getRgbPixels(Image.createImage(1, 1), 0, 0, 1, 1)[0];
    }

    /**
     * tickIndex advances on every second call, so animations step at half the call rate.
     * lastTickIndex keeps the value from before this call so hasTicked can tell whether this call
     * advanced it. Example: calls 1, 2, 3 and 4 leave tickIndex at 0, 1, 1 and 2.
     */
    public static void tick()
    {
        tickCount++;
        lastTickIndex = tickIndex;
        if(tickCount % 2 == 0)
            tickIndex++;
    }

    /**
     * Maps 1 to 3, 3 to 1, 0 to 2 and 2 to 0; any other input gives 0.
     */
    public static int mapTransform(int type)
    {
        int ret;
        switch(type)
        {
        default:
            ret = 0;
            break;

        case 1:
            ret = 3;
            break;

        case 3:
            ret = 1;
            break;

        case 2:
            ret = 0;
            break;

        case 0:
            ret = 2;
            break;
        }
        return ret;
    }

    /**
     * True only between a tick call that advanced tickIndex and the next tick call.
     */
    public static boolean hasTicked()
    {
        return lastTickIndex != tickIndex;
    }

    /**
     * In the MIDP Sprite constants, transforms 4 and above turn the region by 90 or 270 degrees,
     * so the clip swaps width and height to match the drawn footprint. The clip stays set after
     * the call, and drawing uses the shared anchor field.
     */
    public static void drawTransformedRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transformType, int dstX, int dstY)
    {
        if(transformType < 4)
            g.setClip(dstX, dstY, width, height);
        else
            g.setClip(dstX, dstY, height, width);
        g.drawRegion(image, srcX, srcY, width, height, transformType, dstX, dstY, anchor);
    }

    /**
     * Returns sw * sh ARGB values row by row with scan length sw, so pixel (x, y) of the region
     * sits at index y * sw + x.
     */
    public static int[] getRgbPixels(Image image, int sx, int sy, int sw, int sh)
    {
        int rgbData[] = new int[sw * sh];
        image.getRGB(rgbData, 0, sw, sx, sy, sw, sh);
        return rgbData;
    }

    /**
     * Applies the transform in software to a row-major ARGB block of width by height, setting the
     * clip the same way as drawTransformedRegion. TRANS_NONE falls to the default case and draws
     * rgbData as it is.
     */
    public static void drawRgbTransformed(Graphics g, int rgbData[], int dstX, int dstY, int width, int height, int transformType, boolean processAlpha)
    {
        if(transformType < 4)
            g.setClip(dstX, dstY, width, height);
        else
            g.setClip(dstX, dstY, height, width);
        switch(transformType)
        {
        // Each case writes a new buffer and leaves rgbData untouched. TRANS_MIRROR_ROT180 reverses
        // row order, TRANS_MIRROR reverses each row, and TRANS_ROT180 does both.
        case Sprite.TRANS_MIRROR_ROT180:
        {
            int size = width * height;
            int newRgb[] = new int[size];
            for(int i = 0; i < height; i++)
            {
                int y = height - i - 1;
                // Source row i lands at row height - i - 1; whole rows move with arraycopy because
                // pixels inside a row keep their order.
                System.arraycopy(rgbData, i * width, newRgb, y * width, width);
            }

            g.drawRGB(newRgb, 0, width, dstX, dstY, width, height, processAlpha);
            break;
        }

        case Sprite.TRANS_MIRROR:
        {
            int size = width * height;
            int newRgb[] = new int[size];
            for(int i = 0; i < height; i++)
            {
                for(int l = 0; l < width; l++)
                {
                    int x = width - l - 1;
                    // Example: with width 3, the row [a, b, c] becomes [c, b, a].
                    newRgb[i * width + l] = rgbData[i * width + x];
                }

            }

            g.drawRGB(newRgb, 0, width, dstX, dstY, width, height, processAlpha);
            break;
        }

        case Sprite.TRANS_ROT180:
        {
            int size = width * height;
            int newRgb[] = new int[size];
            for(int i = 0; i < height; i++)
            {
                int y = height - i - 1;
                for(int l = 0; l < width; l++)
                {
                    int x = width - l - 1;
                    // Output pixel (l, i) takes source pixel (width - l - 1, height - i - 1), the
                    // point mirrored through the centre.
                    newRgb[i * width + l] = rgbData[y * width + x];
                }

            }

            g.drawRGB(newRgb, 0, width, dstX, dstY, width, height, processAlpha);
            break;
        }

        // TRANS_ROT90 and TRANS_ROT270 turn columns into rows, so the output stride and drawn
        // width are height, not width.
        case Sprite.TRANS_ROT90:
        {
            int size = width * height;
            int newRgb[] = new int[size];
            for(int i = 0; i < width; i++)
            {
                for(int l = 0; l < height; l++)
                {
                    int y = height - l - 1;
                    // Output row i is source column i read bottom up. Example: width 2, height 3
                    // and source rows [a b], [c d], [e f] give output rows [e c a] and [f d b].
                    newRgb[i * height + l] = rgbData[y * width + i];
                }

            }

            g.drawRGB(newRgb, 0, height, dstX, dstY, height, width, processAlpha);
            break;
        }

        case Sprite.TRANS_ROT270:
        {
            int size = width * height;
            int newRgb[] = new int[size];
            for(int i = 0; i < width; i++)
            {
                for(int l = 0; l < height; l++)
                {
                    int x = width - i - 1;
                    // Output row i is source column width - i - 1 read top down, so the same 2 by
                    // 3 example gives rows [b d f] and [a c e].
                    newRgb[i * height + l] = rgbData[l * width + x];
                }

            }

            g.drawRGB(newRgb, 0, height, dstX, dstY, height, width, processAlpha);
            break;
        }

        default:
            g.drawRGB(rgbData, 0, width, dstX, dstY, width, height, processAlpha);
            break;
        }
    }

    /**
     * Frames are laid out row-major, as many per row as fit across the image width. Example: a 64
     * pixel wide image with 16 pixel frames has 4 columns, so frame 6 starts at (32, frameHeight).
     * An image narrower than frameWidth makes columns 0, and the modulo then throws
     * ArithmeticException.
     */
    public static void drawTiledFrame(Graphics g, Image image, int frameIndex, int frameWidth, int frameHeight, int transformType, int dstX, int dstY)
    {
        int columns = image.getWidth() / frameWidth;
        int srcX = (frameIndex % columns) * frameWidth;
        int srcY = (frameIndex / columns) * frameHeight;
        drawTransformedRegion(g, image, srcX, srcY, frameWidth, frameHeight, transformType, dstX, dstY);
    }

    /**
     * TRANS_NONE goes straight to drawImage. Both paths leave the clip set to the image's
     * footprint at the destination.
     */
    public static void drawImageTransformed(Graphics g, Image image, int dstX, int dstY, int transformType)
    {
        if(transformType == Sprite.TRANS_NONE)
        {
            g.setClip(dstX, dstY, image.getWidth(), image.getHeight());
            g.drawImage(image, dstX, dstY, anchor);
        } else
        {
            drawTransformedRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transformType, dstX, dstY);
        }
    }

    /**
     * Returns a value from min up to max - 1, or -1 when the range is empty or reversed. Example:
     * min 3 and max 7 give one of 3, 4, 5 or 6.
     */
    public static int randomInt(int min, int max)
    {
        return max <= min ? -1 : min + Math.abs(random.nextInt()) % (max - min);
    }

    /**
     * Splits on every separator and keeps empty pieces, so the result always has at least one
     * element. Examples: "a,,b" gives a, an empty string and b; "a," gives a and an empty string;
     * an empty input gives one empty string.
     */
    public static String[] splitString(String s, char separator)
    {
        int pos = 0;
        int end = 0;
        String result[] = null;
        Vector sv = new Vector();
        do
        {
            end = s.indexOf(separator, pos);
            if(end == -1)
            {
                sv.addElement(s.substring(pos));
                result = new String[sv.size()];
                sv.copyInto(result);
                break;
            }
            sv.addElement(s.substring(pos, end));
            pos = end + 1;
        } while(true);
        return result;
    }

    /**
     * A negative strokeColor draws plain text. Style 1 stamps the stroke at the four side
     * neighbours, style 2 stamps one copy up and to the left, and style 0 or any other value draws
     * no stroke. The text is drawn last so it sits over the stroke, and the colour is left at
     * textColor.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int textColor, int strokeColor, byte strokeStyle)
    {
        if(strokeColor < 0)
        {
            g.setColor(textColor);
            g.drawString(text, x, y, anchor);
            return;
        }
        g.setColor(strokeColor);
        switch(strokeStyle)
        {
        case 0:
            break;

        case 2:
            g.drawString(text, x - 1, y - 1, anchor);
            break;

        case 1:
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            break;
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Uses stroke style 1, the four-neighbour outline.
     */
    public static void drawDefaultOutlinedString(Graphics g, String text, int x, int y, int textColor, int strokeColor)
    {
        drawOutlinedString(g, text, x, y, textColor, strokeColor, (byte)1);
    }

    /**
     * Draws each character from a horizontal strip of fixed-width glyphs by clipping one
     * glyphWidth cell and shifting the whole strip left. Characters step right by glyphWidth plus
     * spacing.
     */
    public static void drawImageText(Graphics g, Image image, String text, int x, int y, int glyphWidth, int spacing)
    {
        int character = 0;
        for(int i = 0; i < text.length(); i++)
        {
            // For a one-character string, String.hashCode equals the char value.
            character = text.substring(i, i + 1).hashCode();
            int glyphX = i * (glyphWidth + spacing) + x;
            // glyph strip starts at '0' - 1
            character -= 47;
            g.setClip(glyphX, y, glyphWidth, image.getHeight());
            // Example: with glyphWidth 8, the character '3' (51) gives index 4, so the strip is
            // drawn 32 pixels to the left and its columns 32 to 39 show through the clip.
            g.drawImage(image, glyphX - character * glyphWidth, y, anchor);
        }

    }

    /**
     * Edges are inclusive, so rectangles that only touch still count as overlapping. Example: x1 0
     * with w1 10 and x2 10 overlap horizontally because 10 <= 0 + 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        return y2 + h2 < y1 || y2 > y1 + h1 ? false : x2 + w2 >= x1 && x2 <= x1 + w1;
    }

    /**
     * Box x and y are offsets from each owner's position; both boxes are moved into shared
     * coordinates and then tested with rectsOverlap.
     */
    public static boolean boxesOverlap(int x1, int y1, Box box1, int x2, int y2, Box box2)
    {
        return rectsOverlap(x1 + box1.x, y1 + box1.y, box1.w, box1.h, x2 + box2.x, y2 + box2.y, box2.w, box2.h);
    }

    /**
     * Reads to the end of the stream in 64-byte chunks and, on success, closes the stream it was
     * given, so callers must not reuse that stream.
     */
    public static byte[] readAllBytes(InputStream is)
        throws IOException
    {
        byte data[] = null;
        byte buffer[] = new byte[64];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while((bytesRead = is.read(buffer)) != -1) 
        {
            baos.write(buffer, 0, bytesRead);
        }
        data = baos.toByteArray();
        baos.close();
        is.close();
        return data;
    }

    public static void printError(Exception e)
    {
        e.printStackTrace();
    }

    /**
     * Rebuilds an image from a resource that holds a 4-byte body length followed by the body,
     * placing the body between the fixed PNG_HEADER and PNG_TRAILER bytes before decoding. On any
     * failure, a missing resource included, it prints the path and returns null.
     */
    public static Image loadImage(String path)
    {
        Image ret = null;
        try
        {
            java.io.DataInputStream is = new java.io.DataInputStream("".getClass().getResourceAsStream(path));
            byte buffer[] = new byte[4];
            is.readFully(buffer);
            // Joins the four prefix bytes big-endian, each masked so it counts as unsigned.
            int len = ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16) + ((buffer[2] & 255) << 8) + (buffer[3] & 255);
            int bs = len / 100;
            int mo = len % 100;
            byte data[] = new byte[PNG_HEADER.length + len + PNG_TRAILER.length];
            System.arraycopy(PNG_HEADER, 0, data, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, data, data.length - PNG_TRAILER.length, PNG_TRAILER.length);
            // the body is stored in 100-byte blocks in reverse order, remainder first
            int si = PNG_HEADER.length + len;
            // Example: len 250 gives bs 2 and mo 50; the 50 remainder bytes fill body offsets 200
            // to 249, then the blocks fill 100 to 199 and 0 to 99.
            if(mo != 0)
            {
                si -= mo;
                is.readFully(data, si, mo);
            }
            // si ends exactly at PNG_HEADER.length, the start of the body.
            for(int i = bs - 1; i >= 0; i--)
            {
                si -= 100;
                is.readFully(data, si, 100);
            }

            is.close();
            ret = Image.createImage(data, 0, data.length);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("loadPImage Error :")).append(path).toString());
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Loads the body exactly as loadImage does, then overwrites part of it with a second resource
     * before decoding. Returns null on any failure.
     */
    public static Image loadImageWithPalette(String iName, String pName)
    {
        Image result = null;
        try
        {
            java.io.DataInputStream is = new java.io.DataInputStream("".getClass().getResourceAsStream(iName));
            byte buffer[] = new byte[4];
            is.readFully(buffer);
            int len = ((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16) + ((buffer[2] & 255) << 8) + (buffer[3] & 255);
            int bs = len / 100;
            int mo = len % 100;
            byte data[] = new byte[PNG_HEADER.length + len + PNG_TRAILER.length];
            System.arraycopy(PNG_HEADER, 0, data, 0, PNG_HEADER.length);
            System.arraycopy(PNG_TRAILER, 0, data, data.length - PNG_TRAILER.length, PNG_TRAILER.length);
            // the body is stored in 100-byte blocks in reverse order, remainder first
            int si = PNG_HEADER.length + len;
            if(mo != 0)
            {
                si -= mo;
                is.readFully(data, si, mo);
            }
            for(int i = bs - 1; i >= 0; i--)
            {
                si -= 100;
                is.readFully(data, si, 100);
            }

            is.close();
            // the palette file, minus its 4-byte prefix, replaces the bytes from offset 41
            byte pltData[] = readAllBytes("".getClass().getResourceAsStream(pName));
            // The palette's remaining bytes must fit between offset 41 and the end of data, or
            // arraycopy throws and the method returns null.
            System.arraycopy(pltData, 4, data, 41, pltData.length - 4);
            result = Image.createImage(data, 0, data.length);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("loadPtImage Error :")).append(iName).toString());
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * A negative borderColor means a plain filled rectangle. Otherwise squareCorners chooses a full
     * border rectangle or four edge strips that leave the corners unpainted.
     */
    public static void fillBox(Graphics g, int x, int y, int w, int h, int color, int borderColor, boolean squareCorners)
    {
        // The interior is inset one pixel on each side, so the border covers only the outer ring
        // of the w by h box; drawRect with w - 1 and h - 1 spans those same w by h pixels.
        if(borderColor >= 0)
        {
            g.setColor(color);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
            g.setColor(borderColor);
            if(squareCorners)
            {
                g.drawRect(x, y, w - 1, h - 1);
            } else
            {
                g.fillRect(x + 1, y, w - 2, 1);
                g.fillRect(x + 1, y + h - 1, w - 2, 1);
                g.fillRect(x, y + 1, 1, h - 2);
                g.fillRect(x + w - 1, y + 1, 1, h - 2);
            }
        } else
        {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * Measures with the shared font, not with any font set on a Graphics.
     */
    public static final int textWidth(String text)
    {
        return font.stringWidth(text);
    }

    /**
     * Draws each wrapped line lineHeight pixels below the one before and returns the line count,
     * or 0 when wrapping yields nothing. The anchor parameter goes through alignOffset for each
     * line and hides the static anchor field here.
     */
    public static int drawWrappedText(String text, int x, int y, int anchor, Graphics g, int color, int maxWidth, char splitChar)
    {
        Vector lines = wrapText(text, font, maxWidth, splitChar);
        if(lines.isEmpty())
        {
            return 0;
        }
        int lineCount = lines.size();
        g.setColor(color);
        for(int i = 0; i < lineCount; i++)
        {
            String line = lines.elementAt(i).toString();
            drawAnchoredString(g, line, x, y + i * lineHeight, anchor);
        }

        return lineCount;
    }

    /**
     * Appends splitChar so the final line is always flushed by the split branch. Each line ends
     * either before the first character that makes it wider than maxWidth or at a split char,
     * which is dropped. Example: with '|' as split, "a|b" gives "a" and "b", while "a|" gives "a"
     * and an empty line. Exceptions are swallowed and the lines found so far are returned.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, char splitChar)
    {
        Vector lines = new Vector();
        try
        {
            String t = (new StringBuffer(String.valueOf(text))).append(splitChar).toString();
            int savePos = 0;
            int beginPos = savePos;
            for(int i = 0; i < t.length(); i++)
            {
                char c = t.charAt(i);
                boolean isSplit = c == splitChar;
                // Spaces, commas, the split char and any char at or above 255 set savePos, but these
                // marks have no effect: savePos is reset to i whenever a line is cut, so lines break
                // at the overflowing character.
                if((c == ' ' || c == ',') && isLatin1(c) || isSplit || !isLatin1(c))
                {
                    savePos = i;
                }
                boolean needWrap = font.stringWidth(t.substring(beginPos, i + 1)) > maxWidth;
                if(needWrap || isSplit)
                {
                    if(needWrap)
                    {
                        savePos = i;
                    }
                    // On overflow, the overflowing character becomes the first character of the
                    // next line.
                    lines.addElement(t.substring(beginPos, savePos));
                    if(isSplit)
                    {
                        beginPos = savePos + 1;
                    } else
                    {
                        beginPos = savePos;
                    }
                }
            }

        }
        catch(Exception exception) { }
        return lines;
    }

    /**
     * True for char values below 255.
     */
    public static boolean isLatin1(char c)
    {
        return c < 255;
    }

    /**
     * Measures the text, shifts the point by alignOffset, and then draws with anchor 0, which MIDP
     * treats as TOP | LEFT.
     */
    public static void drawAnchoredString(Graphics g, String text, int x, int y, int anchor)
    {
        int width = textWidth(text);
        int height = lineHeight;
        int xh[] = alignOffset(anchor, width, height);
        g.drawString(text, x + xh[0], y + xh[1], 0);
    }

    /**
     * Returns the negated {x, y} shift that turns an anchor point into a top-left point. Only the
     * eight listed combinations move the point; any other anchor, TOP | LEFT included, gives {0,
     * 0}. Example: HCENTER | VCENTER with width 40 and height 12 gives {-20, -6}.
     */
    public static int[] alignOffset(int anchor, int width, int height)
    {
        int xh[] = new int[2];
        int dx = 0;
        int dy = 0;
        switch(anchor)
        {
        default:
            break;

        case Graphics.HCENTER | Graphics.BOTTOM:
            dx = width >> 1;
            dy = height;
            break;

        case Graphics.RIGHT | Graphics.VCENTER:
            dx = width;
            dy = height >> 1;
            break;

        case Graphics.RIGHT | Graphics.TOP:
            dx = width;
            break;

        case Graphics.LEFT | Graphics.VCENTER:
            dy = height >> 1;
            break;

        case Graphics.RIGHT | Graphics.BOTTOM:
            dx = width;
            dy = height;
            break;

        case Graphics.LEFT | Graphics.BOTTOM:
            dy = height;
            break;

        case Graphics.HCENTER | Graphics.TOP:
            dx = width >> 1;
            break;

        case Graphics.HCENTER | Graphics.VCENTER:
            dx = width >> 1;
            dy = height >> 1;
            break;
        }
        xh[0] = -dx;
        xh[1] = -dy;
        return xh;
    }

    /**
     * Parses rows split by ';' and values split by ','. The grid is indexed [column][row], and its
     * column count comes from the first row. Example: "1,2;3,4;5,6" gives a 2 by 3 grid with
     * grid[1][2] = 6. A later row with more values than the first throws, and one with fewer
     * leaves zeros.
     */
    public static short[][] parseShortGrid(String s)
    {
        String rows[] = splitString(s, ';');
        String cols[] = splitString(rows[0], ',');
        short grid[][] = new short[cols.length][rows.length];
        for(int y = 0; y < rows.length; y++)
        {
            cols = splitString(rows[y], ',');
            for(int x = 0; x < cols.length; x++)
            {
                grid[x][y] = Short.parseShort(cols[x]);
            }

        }

        return grid;
    }

    /**
     * Set from Keys.defaultFont in the static block and used for all text measuring here.
     */
    public static Font font;
    /**
     * loadImage and loadImageWithPalette wrap every loaded body in these bytes, and their lengths
     * fix where the body starts and ends.
     */
    public static final byte PNG_HEADER[] = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 
        0, 13, 73, 72, 68, 82
    };
    public static final byte PNG_TRAILER[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    /**
     * Advanced only by tick(); AnimatedSprite reads tickIndex modulo a frame count to choose its
     * frame.
     */
    public static int tickCount = 0;
    public static int tickIndex = 0;
    public static int lastTickIndex = 0;
    /**
     * Seeded from the clock when the class loads, so sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Width of one fixed character in the shared font, measured once when the class loads.
     */
    public static final int cjkCharWidth;
    /**
     * Shared font height, used as the step between wrapped lines and as the height in alignOffset.
     */
    public static final int lineHeight;
    public static int transparentPixel;
    public static int defaultValue = 3;
    /**
     * Anchor for the drawImage, drawRegion and drawString calls in this class, except in
     * drawAnchoredString.
     */
    public static int anchor = Graphics.TOP | Graphics.LEFT;
    private static final int tanTable[] = {
        0, 174, 349, 524, 699, 874, 1051, 1227, 1405, 1583, 
        1763, 1943, 2125, 2308, 2493, 2679, 2867, 3057, 3249, 3443, 
        3639, 3838, 4040, 4244, 4452, 4663, 4877, 5095, 5317, 5543, 
        5773, 6008, 6248, 6494, 6745, 7002, 7265, 7535, 7812, 8097, 
        8390, 8692, 9004, 9325, 9656, 10000, 10355, 10723, 11106, 11503, 
        11917, 12348, 12799, 13270, 13763, 14281, 14825, 15398, 16003, 16642, 
        17320, 18040, 18807, 19626, 20503, 21445, 22460, 23558, 24750, 26050, 
        27474, 29042, 30776, 32708, 34874, 37320, 40107, 43314, 47046, 51445, 
        56712, 63137, 71153, 81443, 95143, 114300, 143006, 190811, 286362, 572899
    };
    private static final short sinTable[] = {
        0, 174, 349, 524, 698, 872, 1045, 1219, 1392, 1564, 
        1736, 1908, 2079, 2249, 2419, 2588, 2756, 2924, 3090, 3255, 
        3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 
        5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6156, 6293, 
        6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 
        7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 
        8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 
        9397, 9455, 9511, 9563, 9612, 9659, 9703, 9744, 9781, 9816, 
        9848, 9877, 9902, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 
        10000
    };

    /**
     * The transparent pixel is read before the font is touched. Keys.defaultFont must already be
     * set, or textWidth and getHeight fail here.
     */
    static 
    {
        initTransparentPixel();
        font = Keys.defaultFont;
        // Both final fields are computed from the font assigned just above, so that assignment
        // must come first.
        cjkCharWidth = textWidth("\u4E2D");
        lineHeight = font.getHeight();
    }

}
