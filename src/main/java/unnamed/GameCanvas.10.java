package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen that draws the status, inventory, companion, ally and list pages inside a tiled
 * frame. Layout is hard-coded for a 240x320 screen, so every centring step below subtracts from
 * 240 or 320 and halves.
 */
public class GameCanvas extends Canvas implements Runnable, Tickable {
    private GameCanvas parentCanvas;
    public static Font font = ResourceCache.defaultFont;
    private static int fontHeight = GameCanvas.font.getHeight();
    private byte nextState;
    private byte mode;
    public int selectedIndex;
    public Vector collidables = new Vector(20, 10);
    private byte difficulty;
    private byte currentPage;
    private byte pauseRow;
    private short animTick;
    private byte messageChoice;
    int cursorX = 0;
    int cursorY = 0;
    int cursorRow;
    int pageCount;
    Image selectionStrip;
    private Image imgItemIcons;
    private Image digitSprites;
    private Image separatorImage;
    private Image panelImage;
    private Image[] buttonImages;
    public Image frameTiles;
    public Image[] cornerSprites;
    private Image cursorImage;
    private Image arrowImage;
    private Image buttonPressedImage;
    private Animation frame;
    private boolean equipMode;
    private String currentLine;
    private TextPager dialog;
    private Vector lineTexts;
    private Vector listEntries;
    private byte fuseSlot;
    public static int[] cooldowns;
    private int[] slotBonus = new int[2];
    private int bodyWidth;
    public Companion player;
    Player2 ally;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight2;
    private int commandWidth;
    private Vector equipList;
    private Vector fuseCandidatesAlt;
    private Vector fuseCandidates;
    private Vector foodList;
    private boolean cursorActive;
    private boolean actionPending;
    private boolean cooling;
    private String[] commandLabels;
    boolean fusingGem;
    boolean foodMode;
    byte fusePhase;
    
    public void paintSlots(final Graphics graphics, final int y) {
        // Six square slots, each as wide as the button image is tall, with a 1px gap between them.
        // Subtracting from 240 and halving centres the row. For example, 20px buttons give 6*20+5
        // = 125 and start at (240-125)/2 = 57.
        final int startX = 240 - (this.buttonImages[0].getHeight() * 6 + 5) >> 1;
        // The backing plate is centred horizontally, then nudged 10px right and drawn 16px above
        // the slot row.
        GraphicsUtil.drawTransformedRegion(graphics, this.buttonImages[4], 0, 0, this.buttonImages[4].getWidth(), this.buttonImages[4].getHeight(), 0, (240 - this.buttonImages[4].getWidth() >> 1) + 10, y - 16);
        for (int i = 0; i < 6; ++i) {
            // A slot blinks only when it is enabled and its cooldown is not negative. The second
            // frame of the strip shows for 4 of every 8 blink counts, and never while cooling is
            // set.
            if (this.player.slotEnabled[i] && GameCanvas.cooldowns[i] > -1) {
                drawImageClip(graphics, this.buttonImages[0], startX + i * (1 + this.buttonImages[0].getHeight()), y, (this.player.slotBlink[i] % 8 < 4 && !this.cooling) ? this.buttonImages[0].getHeight() : 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
            }
            else {
                // Disabled slots, and slots whose cooldown is -1 or lower, always show the first
                // frame with no blink.
                drawImageClip(graphics, this.buttonImages[0], startX + i * (1 + this.buttonImages[0].getHeight()), y, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
            }
            graphics.setColor(0);
            // A cooldown below zero hides the slot contents entirely, so only the empty frame and
            // the key glyph are drawn.
            if (GameCanvas.cooldowns[i] > -1) {
                // Slots 0-3 use the A colour array and bar size with a 2px inset. Slots 4 and 5
                // use the B arrays, indexed from zero by i-4, with a 1px inset.
                if (i < 4) {
                    GraphicsUtil.fillBox(graphics, this.player.slotColorA[i], startX + 2 + i * (1 + this.buttonImages[0].getHeight()), y + 2, this.player.barWidthA, this.player.barHeightA, 0, true);
                }
                else {
                    GraphicsUtil.fillBox(graphics, this.player.slotColorB[i - 4], startX + 1 + i * (1 + this.buttonImages[0].getHeight()), y + 1, this.player.barWidthB, this.player.barHeightB, 0, true);
                    // Only the last two slots show a bonus count. It is right-aligned at the
                    // slot's right edge, so slotBonus must hold exactly two entries.
                    drawNumber(graphics, this.digitSprites, this.slotBonus[i - 4], startX + i * (1 + this.buttonImages[0].getHeight()) + this.buttonImages[0].getHeight(), y + 10, 1, 0, 4, 1);
                }
            }
            // The key label over slot i is glyph i of the pressed-button sheet, which is treated
            // as 6 glyphs wide.
            drawGlyph(graphics, this.buttonPressedImage, startX + i * (1 + this.buttonImages[0].getHeight()), y, 6, i, 0);
        }
    }
    
    /**
     * Draws a 9-slice style frame from a strip of six equal tiles laid side by side: 0 top-left
     * corner, 1 bottom-right corner, 2 horizontal and vertical edge, 3 fill, 4 bottom-left corner,
     * 5 bottom edge. The flipped flag swaps which corner tile lands on the right-hand side.
     */
    public void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean flipped) {
        final int tileWidth = this.frameTiles.getWidth() / 6;
        final int tileHeight = this.frameTiles.getHeight();
        // Inner tile counts are rounded up so the fill reaches the border. For example, width 50
        // with 16px tiles gives (50-32)/16 = 1, and 1*16 < 18, so 2 columns are drawn. The last
        // tile then overlaps the right edge, which is drawn afterwards on top of it.
        int cols = (width - 2 * tileWidth) / tileWidth;
        int rows = (height - 2 * tileHeight) / tileHeight;
        if (cols * tileWidth < width - 2 * tileWidth) {
            ++cols;
        }
        if (rows * tileHeight < height - 2 * tileHeight) {
            ++rows;
        }
        // The fill is drawn first so the edges and corners drawn later cover any overhang from
        // rounding up.
        for (int i = 0; i < cols; ++i) {
            for (int j = 0; j < rows; ++j) {
                GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, 3 * tileWidth, 0, tileWidth, tileHeight, 0, x + (i + 1) * tileWidth, y + (j + 1) * tileHeight);
            }
        }
        for (int k = 0; k < cols; ++k) {
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 0, x + (k + 1) * tileWidth, y);
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, (tileWidth << 2) + tileWidth, 0, tileWidth, tileHeight, 0, x + (k + 1) * tileWidth, y + height - tileHeight);
        }
        for (int l = 0; l < rows; ++l) {
            // The same edge tile serves for the left and right sides, turned by transforms 6 and 5
            // instead of using a separate vertical tile.
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 6, x, y + (l + 1) * tileHeight);
            // The vertical step here multiplies by tileWidth, while the left edge above uses
            // tileHeight. The two sides only line up when the tiles are square.
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 1, 0, tileWidth, tileHeight, 5, x + width - tileWidth, y + (l + 1) * tileWidth);
        }
        GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth << 2, 0, tileWidth, tileHeight, 0, x, y + height - tileHeight);
        GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 0, x, y);
        // In the default layout the bottom-right corner uses tile 1 and the top-right mirrors tile
        // 0. When flipped, tile 1 moves to the top-right and the mirrored tile 0 moves to the
        // bottom-right.
        if (!flipped) {
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth, 0, tileWidth, tileHeight, 3, x + width - tileWidth, y + height - tileHeight);
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 2, x + width - tileWidth, y);
        }
        else {
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, tileWidth, 0, tileWidth, tileHeight, 2, x + width - tileWidth, y);
            GraphicsUtil.drawTransformedRegion(graphics, this.frameTiles, 0, 0, tileWidth, tileHeight, 3, x + width - tileWidth, y + height - tileHeight);
        }
    }
    
    /**
     * Stamps one corner sprite four times, mirrored with transforms 2, 1 and 3, so a single image
     * covers all four corners. index selects which cornerSprites entry is used.
     */
    public void drawCorners(final Graphics graphics, final int x, final int y, final int width, final int height, final int index) {
        final int cornerWidth = this.cornerSprites[index].getWidth();
        final int cornerHeight = this.cornerSprites[index].getHeight();
        GraphicsUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 0, x, y);
        GraphicsUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 2, x + width - cornerWidth, y);
        GraphicsUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 1, x, y + height - cornerHeight);
        GraphicsUtil.drawTransformedRegion(graphics, this.cornerSprites[index], 0, 0, cornerWidth, cornerHeight, 3, x + width - cornerWidth, y + height - cornerHeight);
    }
    
    public void paintCurrentPage(final Graphics graphics) {
        // Nothing is drawn until the page animation has been loaded.
        if (this.frame == null) {
            return;
        }
        this.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight2, false);
        switch (this.currentPage) {
            case 0: {
                // The frame index passed to draw selects the background for each page. Page 3 uses
                // frames 3 and up, shifted by animTick; page 4 uses frame 6.
                this.frame.draw(graphics, 0, 120, 160);
                this.player.portrait.draw(graphics, 1, GraphicsUtil.tickCount, this.panelX + 15, this.panelY + 102);
                // Each drawNumber and drawGlyph call returns the width it drew, and that width
                // places the next piece. This lets "a/b" pairs line up no matter how many digits
                // each value has.
                final int drawNumber = drawNumber(graphics, this.digitSprites, this.player.extraA, this.panelX + 68, this.panelY + 59 - 16, 1, 0, 10, 0);
                final int drawGlyph = drawGlyph(graphics, this.separatorImage, this.panelX + 68 + drawNumber, this.panelY + 58 - 16, 3, 1, 0);
                drawNumber(graphics, this.digitSprites, this.player.extraB, this.panelX + 68 + drawGlyph + drawNumber, this.panelY + 59 - 16, 1, 0, 10, 0);
                final int drawNumber2 = drawNumber(graphics, this.digitSprites, this.player.hp, this.panelX + 68, this.panelY + 73 - 16, 1, 0, 4, 0);
                drawGlyph(graphics, this.separatorImage, this.panelX + 68 + drawNumber2, this.panelY + 72 - 16, 3, 1, 0);
                // The second number's x reuses drawGlyph, the separator width taken from the first
                // row, rather than this row's own separator width.
                drawNumber(graphics, this.digitSprites, this.player.attack, this.panelX + 68 + drawGlyph + drawNumber2, this.panelY + 73 - 16, 1, 0, 4, 0);
                final int drawNumber3 = drawNumber(graphics, this.digitSprites, this.player.extraStat, this.panelX + 68, this.panelY + 73, 1, 0, 4, 0);
                drawGlyph(graphics, this.separatorImage, this.panelX + 68 + drawNumber3, this.panelY + 72, 3, 1, 0);
                drawNumber(graphics, this.digitSprites, this.player.defense, this.panelX + 68 + drawGlyph + drawNumber3, this.panelY + 73, 1, 0, 4, 0);
                drawNumber(graphics, this.digitSprites, this.player.magic, this.panelX + 68, this.panelY + 88, 1, 0, 4, 0);
                drawNumber(graphics, this.digitSprites, this.player.agility, this.panelX + 134, this.panelY + 88, 1, 0, 4, 0);
                // equipment slots in a 2x2 grid
                for (int i = 0; i < 4; ++i) {
                    final int unusedX = 0;
                    final int unusedY = 0;
                    int slotX;
                    // Even indices go in the left column and odd ones in the right; indices 0 and
                    // 1 form the top row. Icons are 17px cells in a horizontal strip picked by
                    // iconIndex.
                    if (i % 2 == 0) {
                        slotX = this.panelX + 78;
                    }
                    else {
                        slotX = this.panelX + 142;
                    }
                    int slotY;
                    if (i < 2) {
                        slotY = this.panelY + 98;
                    }
                    else {
                        slotY = this.panelY + 116;
                    }
                    if (this.player.equipSlots[i] != null) {
                        drawImageClip(graphics, this.imgItemIcons, slotX, slotY, this.player.equipSlots[i].def.iconIndex * 17, 0, 17, 17);
                    }
                    // On this page animTick acts as the selected equipment slot. The cursor is
                    // visible on 5 of every 8 ticks to blink.
                    if (this.cursorActive && this.animTick == i && GraphicsUtil.tickIndex % 8 < 5) {
                        drawImageClip(graphics, this.cursorImage, slotX, slotY, 0, 0, 17, 17);
                    }
                }
                break;
            }
            case 1: {
                this.frame.draw(graphics, 1, 120, 160);
                // Only one list is shown at a time. Equip mode takes priority, then gem fusing
                // (fusePhase 0 or later picks one of two candidate lists), then food, then the
                // plain inventory.
                if (this.equipMode) {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.equipList);
                }
                else if (this.fusingGem) {
                    if (this.fusePhase == 0) {
                        this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.fuseCandidates);
                    }
                    else {
                        this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.fuseCandidatesAlt);
                    }
                }
                else if (this.foodMode) {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.foodList);
                }
                else {
                    this.drawItemGrid(graphics, this.panelX + 13, this.panelY + 49, this.player.inventory.items);
                }
                // The scroll arrow moves over 117px of track. Dividing by pageCount-1 puts the
                // last page at the bottom. The single-page case is split off so the division is
                // never by zero.
                if (this.pageCount > 1) {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 49 + this.cursorRow * 117 / (this.pageCount - 1), 0, 0, 8, 8);
                }
                else {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 49, 0, 0, 8, 8);
                }
                if (this.cursorActive) {
                    if (this.cooling) {
                        // When cooling, the item at index animTick in the inventory is looked up.
                        // This assumes animTick is a valid index in that list even when another
                        // list is on screen.
                        final byte iconIndex = ((Item) this.player.inventory.items.elementAt(this.animTick)).def.iconIndex;
                        for (int j = 0; j < 2; ++j) {
                            drawImageClip(graphics, this.buttonImages[0], this.panelX + 14 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 180, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
                            // Only the two bonus slots (4 and 5) preview the selected item's skill
                            // icon, and only when fuseSlot points at one of them.
                            if (this.fuseSlot == j + 4 && GraphicsUtil.tickIndex % 8 < 5) {
                                drawImageClip(graphics, this.player.skillStrip, this.panelX + 13 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 179, iconIndex * this.player.skillStrip.getHeight(), 0, this.player.skillStrip.getHeight(), this.player.skillStrip.getHeight());
                            }
                            drawGlyph(graphics, this.buttonPressedImage, this.panelX + 12 + j * (5 + this.buttonImages[0].getHeight()), this.panelY + 178, 6, j + 4, 0);
                        }
                    }
                    if (GraphicsUtil.tickIndex % 8 < 5) {
                        // The grid is 8 items per row and 18px per cell, and shows 7 rows. From
                        // row 7 onward the cursor stays pinned to the bottom visible row.
                        if (this.cursorRow >= 7) {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 13 + this.animTick % 8 * 18, this.panelY + 49 + 108, 0, 0, 17, 17);
                        }
                        else {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 13 + this.animTick % 8 * 18, this.panelY + 49 + this.cursorRow * 18, 0, 0, 17, 17);
                        }
                    }
                    // The detail frame beside the cursor is also drawn again after the switch, so
                    // it appears above the tab highlight.
                    if (!this.actionPending && this.player.inventory.items.size() > 0) {
                        this.drawFrame(graphics, this.panelX + 12, this.cursorY - 13, this.panelWidth - 24, 72, false);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                this.frame.draw(graphics, 2, 120, 160);
                if (Companion.entries.size() > 0) {
                    // From entry 3 onward the highlight bar stays on the fourth visible row while
                    // the list scrolls under it.
                    if (this.animTick > 2) {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + 3 * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + 3 * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                    else {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + this.animTick * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + this.animTick * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                final int row = 4;
                int scrollOffset = 0;
                // A window of 4 rows scrolls once the selection goes past index 3. Each row is the
                // row image height plus 6px, which gives scrollOffset.
                if (this.animTick > row - 1) {
                    scrollOffset = (this.animTick - (row - 1)) * (this.player.rowImage.getHeight() + 6);
                }
                for (int k = 0; k < Companion.entries.size(); ++k) {
                    // An entry is drawn when it falls inside the 4-row window that ends at the
                    // selection. The second condition also keeps the first 4 rows in view before
                    // any scrolling happens.
                    if ((this.animTick - (row - 1) <= k && k < row + this.animTick - (row - 1)) || (this.animTick - (row - 1) <= k && k < row)) {
                        drawImageClip(graphics, this.player.rowImage, this.panelX + 24, this.panelY + 48 + k * (this.player.rowImage.getHeight() + 6) - scrollOffset, this.player.rowOf(Companion.entryId(k)) * this.player.rowImage.getHeight(), 0, this.player.rowImage.getHeight(), this.player.rowImage.getHeight());
                        // The clip is narrowed to the text box before each string. This is why the
                        // full screen clip is put back after page 3.
                        graphics.setClip(this.panelX + 42, this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + k * (this.player.rowImage.getHeight() + 6) - scrollOffset, GameCanvas.font.stringWidth(this.player.entryName(k)), GameCanvas.fontHeight);
                        graphics.drawString(this.player.entryName(k), this.panelX + 42, this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + k * (this.player.rowImage.getHeight() + 6) - scrollOffset, 0);
                    }
                }
                if (Companion.entries.size() > 1) {
                    // The scroll arrow travels 76px. The size check avoids dividing by zero when
                    // there is a single entry.
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43 + this.animTick * 76 / (Companion.entries.size() - 1), 0, 0, 8, 8);
                }
                else {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43, 0, 0, 8, 8);
                }
                if (this.cursorActive) {
                    if (GraphicsUtil.tickIndex % 8 < 5) {
                        // The cursor follows the selection for the first three rows (20px apart),
                        // then stays at the fourth row.
                        if (this.animTick < 3) {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 22, this.panelY + 46 + this.animTick * 20, 0, 0, 17, 17);
                        }
                        else {
                            drawImageClip(graphics, this.cursorImage, this.panelX + 22, this.panelY + 46 + 60, 0, 0, 17, 17);
                        }
                    }
                    if (this.cooling) {
                        // When cooling, four assignment slots are shown, and the one matching
                        // fuseSlot blinks with the selected companion's icon.
                        for (int l = 0; l < 4; ++l) {
                            drawImageClip(graphics, this.buttonImages[0], this.panelX + 7 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 183, 0, 0, this.buttonImages[0].getHeight(), this.buttonImages[0].getHeight());
                            if (this.fuseSlot == l && GraphicsUtil.tickIndex % 8 < 5) {
                                drawImageClip(graphics, this.player.rowImage, this.panelX + 8 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 184, this.player.rowOf(Companion.entryId(this.animTick)) * this.player.rowImage.getHeight(), 0, this.player.rowImage.getHeight(), this.player.rowImage.getHeight());
                            }
                            drawGlyph(graphics, this.buttonPressedImage, this.panelX + 8 + l * (2 + this.buttonImages[0].getHeight()), this.panelY + 183, 6, l, 0);
                        }
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                if (!this.cursorActive) {
                    this.frame.draw(graphics, 3, 120, 160);
                }
                else {
                    this.frame.draw(graphics, 3 + this.animTick, 120, 160);
                }
                // The two arrows are mirror images (transform 2) that bounce 3px inward on 3 of
                // every 5 ticks, but only while the cursor is active. They move down 20px per
                // animTick.
                GraphicsUtil.drawTransformedRegion(graphics, this.buttonImages[2], 0, 0, this.buttonImages[2].getWidth(), this.buttonImages[2].getHeight(), 0, this.panelX + this.panelWidth - this.buttonImages[2].getWidth() - 20 - ((GraphicsUtil.tickIndex % 5 < 3 && this.cursorActive) ? 3 : 0), this.panelY + 120 + 20 * this.animTick);
                GraphicsUtil.drawTransformedRegion(graphics, this.buttonImages[2], 0, 0, this.buttonImages[2].getWidth(), this.buttonImages[2].getHeight(), 2, this.panelX + 20 + ((GraphicsUtil.tickIndex % 5 < 3 && this.cursorActive) ? 3 : 0), this.panelY + 120 + 20 * this.animTick);
                if (this.ally != null) {
                    this.ally.portrait.draw(graphics, 1, GraphicsUtil.tickCount, this.panelX + 15, this.panelY + 92);
                    drawTiledBar(graphics, this.buttonImages[1], this.ally.extraA, this.ally.extraB, 69, 12, 0, this.panelX + 50, this.panelY + 42);
                    final int drawNumber4 = drawNumber(graphics, this.digitSprites, this.ally.extraA, this.panelX + 80, this.panelY + 60, 1, 0, 6, 0);
                    final int drawGlyph2 = drawGlyph(graphics, this.separatorImage, this.panelX + 80 + drawNumber4, this.panelY + 59, 3, 1, 0);
                    drawNumber(graphics, this.digitSprites, this.ally.extraB, this.panelX + 80 + drawGlyph2 + drawNumber4, this.panelY + 60, 1, 0, 6, 0);
                    final int drawNumber5 = drawNumber(graphics, this.digitSprites, this.ally.hp, this.panelX + 80, this.panelY + 77, 1, 0, 6, 0);
                    final int drawGlyph3 = drawGlyph(graphics, this.separatorImage, this.panelX + 80 + drawNumber5, this.panelY + 76, 3, 1, 0);
                    drawNumber(graphics, this.digitSprites, this.ally.maxHp, this.panelX + 80 + drawGlyph3 + drawNumber5, this.panelY + 77, 1, 0, 6, 0);
                    // status label: fire, ice or poison
                    String str = "";
                    // Only the first positive chance is shown, checked in the order stun, block,
                    // poison. With none positive the label is empty and nothing shows.
                    if (this.ally.stunChance > 0) {
                        graphics.setColor(14095419);
                        str = "\u706b";
                    }
                    else if (this.ally.blockChance > 0) {
                        str = "\u51b0";
                        graphics.setColor(5157631);
                    }
                    else if (this.ally.poisonChance > 0) {
                        str = "\u6bd2";
                        graphics.setColor(8244744);
                    }
                    graphics.setClip(this.panelX + 80, this.panelY + 85 + (20 - GameCanvas.fontHeight >> 1), GameCanvas.font.stringWidth(str), GameCanvas.fontHeight);
                    graphics.drawString(str, this.panelX + 80, this.panelY + 85 + (20 - GameCanvas.fontHeight >> 1), 0);
                }
                // Restores the full-screen clip that was narrowed for the text drawn above.
                graphics.setClip(0, 0, 240, 320);
                break;
            }
            case 4: {
                this.frame.draw(graphics, 6, 120, 160);
                if (this.listEntries.size() > 0) {
                    if (this.animTick > 2) {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + 3 * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + 3 * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                    else {
                        drawImageClip(graphics, this.buttonImages[3], this.panelX + 10, this.panelY + 46 + this.animTick * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                        drawImageClip(graphics, this.buttonImages[3], this.panelX - 10 + this.buttonImages[3].getWidth(), this.panelY + 46 + this.animTick * (this.player.rowImage.getHeight() + 6), 0, 0, this.buttonImages[3].getWidth(), this.buttonImages[3].getHeight());
                    }
                }
                graphics.setColor(-1);
                for (int line = 0; line < 4; ++line) {
                    // Past index 3 the 4 visible lines come from lineTexts starting at animTick-3,
                    // which needs lineTexts to hold at least animTick+1 entries.
                    if (this.animTick > 3) {
                        graphics.setColor(7434609);
                        this.currentLine = (String) this.lineTexts.elementAt(line + this.animTick - 3);
                        // Each line is centred in a 148px-wide column: the leftover width is
                        // halved and added to the left edge.
                        graphics.setClip(this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.currentLine) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, GameCanvas.font.stringWidth(this.currentLine), GameCanvas.fontHeight);
                        graphics.drawString(this.currentLine, this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.currentLine) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, 0);
                    }
                    else {
                        // Before scrolling, the top line is drawn in white and the rest in grey,
                        // and lines beyond listEntries are skipped.
                        if (line != 0) {
                            graphics.setColor(7434609);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        if (line < this.listEntries.size()) {
                            this.currentLine = (String) this.lineTexts.elementAt(line);
                            graphics.setClip(this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.currentLine) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, GameCanvas.font.stringWidth(this.currentLine), GameCanvas.fontHeight);
                            graphics.drawString(this.currentLine, this.panelX + 10 + (148 - GameCanvas.font.stringWidth(this.currentLine) >> 1), this.panelY + 45 + (20 - GameCanvas.fontHeight >> 1) + line * 20, 0);
                        }
                    }
                }
                if (this.listEntries.size() > 1) {
                    drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43 + this.animTick * 76 / (this.listEntries.size() - 1), 0, 0, 8, 8);
                    break;
                }
                drawImageClip(graphics, this.arrowImage, this.panelX + 157, this.panelY + 43, 0, 0, 8, 8);
                break;
            }
        }
        // highlight the active tab
        graphics.setClip(this.panelX + 41 + this.currentPage * 19, this.panelY + 20, 17, 17);
        graphics.drawImage(this.cursorImage, this.panelX + 41 + this.currentPage * 19, this.panelY + 20, 0);
        if (!this.actionPending && this.player.inventory.items.size() > 0 && this.currentPage == 1 && this.cursorActive) {
            this.drawFrame(graphics, this.panelX + 12, this.cursorY - 13, this.panelWidth - 24, 72, false);
        }
        // A pending command menu takes precedence over the dialog pager, so the two are never
        // drawn together.
        if (this.actionPending) {
            this.drawMessageBox(graphics, this.commandLabels, this.commandWidth, 16 + GameCanvas.fontHeight);
        }
        else if (this.dialog != null) {
            this.dialog.draw(graphics, this.cursorX, this.cursorY);
        }
        // The money count is drawn last on every page, in up to 9 digits.
        drawNumber(graphics, this.digitSprites, this.player.inventory.money, this.panelX + 110, this.panelY + 192, 1, 0, 9, 0);
        if (this.mode != 0) {
            return;
        }
    }
    
    void paintSlotStrip(final Graphics graphics) {
        this.drawFrame(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight2, true);
        final int unusedOffset = 0;
        // Seven entries are stacked vertically in the strip. The right half of the strip is the
        // highlighted version of each entry, picked when pauseRow matches that row.
        final int itemWidth = this.selectionStrip.getWidth() >> 1;
        final int itemHeight = this.selectionStrip.getHeight() / 7;
        // the strip holds normal and highlighted frames side by side
        for (int i = 0; i < 7; ++i) {
            int offsetY;
            // Rows are spaced 20px apart, with row 3 at offset +8. For example, row 0 lands at
            // 8-60 = -52 relative to y 140.
            if (i < 3) {
                offsetY = 8 - (3 - i) * 20;
            }
            else {
                offsetY = 8 + (i - 3) * 20;
            }
            if (this.pauseRow == i) {
                drawImageClip(graphics, this.selectionStrip, 240 - itemWidth >> 1, 140 + offsetY, itemWidth, i * itemHeight, itemWidth, itemHeight);
            }
            else {
                drawImageClip(graphics, this.selectionStrip, 240 - itemWidth >> 1, 140 + offsetY, 0, i * itemHeight, itemWidth, itemHeight);
            }
        }
    }
    
    void drawMessageBox(final Graphics graphics, final String[] labels, final int boxWidth, final int lineHeight) {
        final int left = 240 - boxWidth >> 1;
        // The box is centred on the 320px height. For example, 3 labels with lineHeight 30 start
        // at (320-90)/2 = 115.
        final int top = 320 - lineHeight * labels.length >> 1;
        for (int i = 0; i < labels.length; ++i) {
            this.drawFrame(graphics, left, top + i * lineHeight, boxWidth, lineHeight, true);
            graphics.setClip(left, top + i * lineHeight, boxWidth, lineHeight);
            // Each label is centred inside its own framed row, and the label at messageChoice is
            // drawn in a highlight colour.
            GraphicsUtil.drawDefaultOutlinedString(graphics, labels[i], left + (boxWidth - GameCanvas.font.stringWidth(labels[i]) >> 1), top + i * lineHeight + (lineHeight - GameCanvas.font.getHeight() >> 1), (this.messageChoice == i) ? 65535 : -1, -1);
        }
    }
}
