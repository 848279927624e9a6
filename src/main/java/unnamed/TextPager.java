/*
 * Lays out text containing inline {...} tags into wrapped lines and then pages or scrolls them on
 * screen. layoutText walks the text once with a look-ahead: charWidthAt parses any tag at the next
 * position into currentTag and tagEnd, so the loop can consume it on reaching that '{'. Each
 * stored line is a Vector of ColorTag and String entries, and drawLine replays them, switching
 * colour or drawing an icon from the static inlineIcons set. ColorTag.parse uses that same set to
 * validate image ids. scrollUp and scrollDown move whole pages through scrollIndex, while
 * autoScroll slides all lines through scrollOffset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
    private int color;
    private int background;
    public int lineHeight;
    public int linesPerPage = 1;
    public int scrollIndex;
    public int scrollOffset;
    public int scrollStep;
    public int width;
    public int height;
    /**
     * Index of the '}' that closes the tag last parsed by charWidthAt; layoutText jumps there
     * after consuming the tag.
     */
    private int tagEnd = 0;
    /**
     * For a single line this ends as the line's pixel width, icons included; centerHorizontally
     * uses it.
     */
    public int textWidth;
    public int tickerX;
    public boolean onFirstPage;
    public boolean atEnd;
    public boolean scrolling;
    public boolean scrollDone;
    public boolean moving;
    private Font font;
    private Vector lines = new Vector();
    /**
     * Shared by all pagers and by ColorTag.parse. While it is null, id tags are rejected and no
     * icons are drawn.
     */
    public static AnimatedSprite inlineIcons;
    /**
     * Tag parsed by the latest charWidthAt call, or null when that position held no valid tag.
     */
    ColorTag currentTag;
    private int offsetX;
    private boolean centered;

    public TextPager(String text, int width, int height, int step, int offset, Font font) {
        this.lineHeight = font.getHeight();
        this.layoutText(text, width, font);
        // This form shows every line at once. When their total height exceeds the box, scrolling
        // is enabled and autoScroll moves the lines from the start offset.
        this.linesPerPage = this.lines.size();
        this.width = width;
        this.height = height;
        this.scrollStep = step;
        if(this.lines.size() * this.lineHeight > height) {
            this.scrolling = true;
            this.scrollOffset = offset;
        }

    }

    /**
     * Centers single-line text horizontally; text with more lines per page keeps its position.
     */
    public void centerHorizontally() {
        this.centered = true;
        if(this.linesPerPage <= 1) {
            // Example: width 120 and textWidth 80 give offsetX 20.
            this.offsetX = this.width - this.textWidth >> 1;
        }

    }

    public TextPager(String text, int width, int lineCount, Font f, int lineHeight) {
        this.lineHeight = lineHeight;
        // Pages hold lineCount lines, so the box height is lineCount times lineHeight.
        this.linesPerPage = lineCount;
        this.width = width;
        this.height = lineCount * lineHeight;
        this.layoutText(text, width, f);
    }

    public TextPager(String text, int width, int lineCount, Font f, int lineHeight, AnimatedSprite cache) {
        this(text, width, lineCount, f, lineHeight);
        this.width = width;
        this.height = lineCount * lineHeight;
        inlineIcons = cache;
    }

    // Splits the text into wrapped lines of strings and {...} tags
    public void layoutText(String text, int width, Font f) {
        this.font = f;
        boolean colorSet = false;
        // The running colour carries from line to line and is inserted before the first text on
        // each line, so drawLine starts every line in the right colour.
        ColorTag currentColor = new ColorTag(-1, 0);
        this.lines.removeAllElements();
        Vector currentLine = new Vector();
        StringBuffer sb = new StringBuffer();
        // The appended newline makes the break logic flush the last line.
        String fullText = new StringBuffer().append(text).append('\n').toString();
        int xpos = 0;
        boolean breakLine = false;
        this.currentTag = null;
        this.tagEnd = 0;
        // Primes the look-ahead so a tag at position 0 is already parsed when the loop reaches it.
        this.charWidthAt(fullText, 0);

        for(int i = 0; i < fullText.length(); ++i) {
            char ch = fullText.charAt(i);
            switch (ch) {
                case '\n':
                    if (i + 1 < fullText.length()) {
                        // Primes the tag look-ahead for the first character of the next line.
                        this.charWidthAt(fullText, i + 1);
                    }

                    breakLine = true;
                    break;
                case '{':
                    // A '{' that did not parse as a tag is kept as text.
                    if (this.currentTag == null) {
                        sb.append('{');
                    } else {
                        // Pending text is flushed before the tag so the tag takes effect at its
                        // place in the line.
                        if (sb.length() > 0) {
                            xpos += f.stringWidth(sb.toString());
                            this.textWidth = xpos;
                            if (!colorSet) {
                                colorSet = true;
                                currentLine.addElement(currentColor);
                            }

                            currentLine.addElement(sb.toString());
                            sb = new StringBuffer();
                        }

                        if (this.currentTag.hasImage()) {
                            currentLine.addElement(this.currentTag);
                            xpos += this.linkWidth(this.currentTag.imageId);
                            this.textWidth = xpos;
                        } else {
                            currentColor = new ColorTag(this.currentTag);
                            currentLine.addElement(this.currentTag);
                            colorSet = true;
                        }

                        // Skips to the closing brace; the loop increment then moves past it.
                        i = this.tagEnd;
                    }

                    // Breaks before the next character would cross the width, as measured by
                    // charWidthAt, which also primes the next tag. Wrapping is per character, not
                    // per word. Example: width 100, xpos 0, 30 pixels of pending text and an
                    // 8-pixel next character fit, so no break.
                    if (this.exceeds(xpos + f.stringWidth(sb.toString()), this.charWidthAt(fullText, i + 1), width)) {
                        breakLine = true;
                    }
                    break;
                default:
                    sb.append(ch);
                    if (this.exceeds(xpos + f.stringWidth(sb.toString()), this.charWidthAt(fullText, i + 1), width)) {
                        breakLine = true;
                    }
            }

            // Flushes the line and resets colorSet so the next line gets the running colour again.
            if (breakLine) {
                xpos = 0;
                if (sb.length() > 0) {
                    if (!colorSet) {
                        colorSet = true;
                        currentLine.addElement(currentColor);
                    }

                    currentLine.addElement(sb.toString());
                    this.textWidth += f.stringWidth(sb.toString());
                    sb = new StringBuffer();
                }

                this.lines.addElement(currentLine);
                colorSet = false;
                currentLine = new Vector();
                breakLine = false;
            }
        }

        // Text ending in a newline leaves a trailing empty line, which is dropped; empty text
        // therefore ends with no lines.
        if (((Vector)this.lines.elementAt(this.lines.size() - 1)).isEmpty()) {
            this.lines.removeElementAt(this.lines.size() - 1);
        }

        this.scrollIndex = 0;
        this.onFirstPage = true;
        // atEnd here means all lines fit in one page.
        if (this.linesPerPage >= this.lines.size()) {
            this.atEnd = true;
        } else {
            if (!this.centered) {
            }

            this.atEnd = false;
        }

    }

    private boolean exceeds(int xpos, int charw, int maxw) {
        return xpos + charw > maxw;
    }

    private int linkWidth(int id) {
        // Each icon counts as 18 pixels wide, whatever its id.
        return 18;
    }

    private int linkHeight(int id) {
        // Icons are 16 pixels high; drawLine lifts each by this amount so its bottom sits at the
        // font height.
        return 16;
    }

    // Width of the character at pos; a '{' parses the tag up to the matching '}'
    public int charWidthAt(String s, int pos) {
        char c = s.charAt(pos);
        switch (c) {
            case '\n':
                return 0;
            case '{':
                // Without a closing '}' the '{' is a plain character.
                this.tagEnd = s.indexOf('}', pos);
                this.currentTag = this.tagEnd < 0 ? null : ColorTag.parse(s.substring(pos + 1, this.tagEnd));
                if (this.currentTag == null) {
                    return this.font.charWidth('{');
                } else {
                    // A colour tag takes no width; an image tag counts as one icon width.
                    return this.currentTag.hasImage() ? this.linkWidth(this.currentTag.imageId) : 0;
                }
            default:
                return this.font.charWidth(c);
        }
    }

    /**
     * Goes back a whole page; on the first page it does nothing.
     */
    public void scrollUp() {
        this.scrollDone = false;
        if (this.onFirstPage) {
        } else {
            // Example with 10 lines, 4 per page: index 8 goes to 4, then to 0, which sets
            // onFirstPage.
            if (this.scrollIndex > 0) {
                this.scrollIndex -= this.linesPerPage;
            }

            if (this.scrollIndex <= 0) {
                this.scrollIndex = 0;
                this.onFirstPage = true;
            } else {
                this.onFirstPage = false;
            }

            if (this.scrollIndex + this.linesPerPage >= this.lines.size()) {
                this.atEnd = true;
            } else {
                this.atEnd = false;
            }

        }
    }

    public void scrollDown() {
        this.scrollDone = false;
        // Example with 10 lines, 4 per page: 0 goes to 4, then to 8 with atEnd set because 12 >=
        // 10; a further call only sets scrollDone.
        if (this.scrollIndex + this.linesPerPage < this.lines.size()) {
            this.scrollIndex += this.linesPerPage;
            this.atEnd = this.scrollIndex + this.linesPerPage >= this.lines.size();
            if (this.scrollIndex <= 0) {
                this.onFirstPage = true;
            } else {
                this.onFirstPage = false;
            }
        } else {
            this.atEnd = true;
            this.scrollDone = true;
        }

    }

    public void autoScroll() {
        this.scrollDone = false;
        if (!this.scrolling) {
        } else {
            this.scrollOffset -= this.scrollStep;
            // Wraps once the last line has gone above the top. With 5 lines of 12 pixels it wraps
            // at -60, restarts height pixels down and flags scrollDone until the next call.
            if (this.scrollOffset <= -this.lines.size() * this.lineHeight) {
                this.scrollOffset = this.height;
                this.scrollDone = true;
            }

        }
    }

    public void handleInput() {
        // Up pages back, and down or fire pages forward.
        if (Keys.isUp()) {
            this.scrollUp();
        } else if (!Keys.isDown() && !Keys.isFirePressed(true)) {
        } else {
            this.scrollDown();
        }
    }

    public void drawLine(Graphics g, int line, int x, int y) {
        // color and background persist in fields between strings; the ColorTag at the start of
        // each line sets them afresh.
        Vector currentLine = (Vector)this.lines.elementAt(line);

        for(int i = 0; i < currentLine.size(); ++i) {
            Object o = currentLine.elementAt(i);
            if (o instanceof ColorTag) {
                ColorTag ct = (ColorTag)o;
                if (ct.hasImage()) {
                    if (inlineIcons == null) {
                    } else {
                        // The icon's bottom is aligned to the font height, and x then moves on by
                        // the icon width.
                        inlineIcons.drawFrame(g, ct.imageId, x + 1, y + this.font.getHeight() - this.linkHeight(i));
                        Keys.resetGraphics(g);
                        x += this.linkWidth(ct.imageId);
                    }
                } else {
                    this.color = ct.color;
                    this.background = ct.bgColor;
                }
            } else {
                String text = (String)o;
                ImageUtil.drawDefaultOutlinedString(g, text, x, y, this.color, this.background);
                x += this.font.stringWidth(text);
            }
        }

    }

    public void draw(Graphics g, int x, int y) {
        // Clips drawing to the box, enlarged by one pixel in each direction.
        g.setClip(x, y, this.width + 1, this.height + 1);

        // Draws at most linesPerPage lines from scrollIndex, each shifted by offsetX and
        // scrollOffset.
        for(int i = 0; i < this.linesPerPage; ++i) {
            if (this.scrollIndex + i < this.lines.size()) {
                this.drawLine(g, this.scrollIndex + i, x + this.offsetX, y + this.scrollOffset);
                y += this.getLineHeight();
            }
        }

    }

    public int getLineHeight() {
        return this.lineHeight;
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Height of one page, not of all lines.
     */
    public int getTotalHeight() {
        return this.lineHeight * this.linesPerPage;
    }
}
