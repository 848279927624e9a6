package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener {
    private GameCanvas parentCanvas;
    private Thread gameThread;
    public static Font font = ScreenConfig.font;
    private static int fontHeight = GameCanvas.font.getHeight();
    private byte state;
    private byte nextState;
    private Image logoImage;
    private Image arrowImage2;
    private Image buttonBarImage;
    private Image boxImage;
    private TextPager activeWidget;
    private Animation[] animations;
    private Image backgroundImage;
    private Image bottomBarImage;
    private TextPager dialogAlt;
    ArgReader renderer;
    private String[] archiveTitles = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
    private String[] archiveInfos = {"", ""};
    private byte[] saveFlags = {-1, -1};
    private Image archiveIcon;
    String[] modeNames = {"Auto", "player"};
    private byte captionMode;
    private TextPager captionBox;
    private Actor[] actors;
    public int selectedIndex;
    private int[] tileIndices;
    private int mapWidth;
    private int mapHeight;
    public Vector bagItems = new Vector<>(5, 1);
    public Vector events = new Vector<>(20, 5);
    public Vector effects2 = new Vector<>(10, 2);
    private boolean captionAbove;
    private int captionOffset;
    public int barX = 182;
    private final int boxWidth = 146;
    private final int bannerHeight = GameCanvas.font.getHeight() + 10;
    private int bannerSlide;
    private byte difficulty;
    private Image backImage;
    static String currentMusic = "/fight2.mid";
    private short animTick;
    private byte actionIndex;
    int cursorX = 0;
    int cursorY = 0;
    int cursorRow;
    int pageCount;
    private Image[] arrowImages;
    private Image hunjingImage;
    private Image imgItemIcons;
    private Image digitSprites;
    private Image backBuffer;
    private Image panelImage;
    private Image cursorImage;
    private Image arrowImage;
    private Animation frame;
    private TextPager dialog;
    RecordStore2 recordStore;
    private static final String[] menuLabels;
    private TextPager confirmPopup;
    private boolean dragging;
    private int groundY = 106;
    private int labelX = 220;
    private int frameSkip = 4;
    public boolean captionVisible;
    public int captionIndex;
    public int captionKind;
    public String captionText;
    TextPager fadePopup;
    Dialog bannerBar;
    boolean choiceCancelable;
    TextPager bodyDialog;
    String bodyTitle;
    Image imgTitleEdge;
    private Image coinImage;
    private String caption;
    private int bodyOffset;
    private int bodyWidth;
    public Companion player;
    public boolean heroLocked;
    private int badgeTimer;
    private int badgeCount;
    private int panelWidth;
    private int panelHeight2;
    private int commandWidth;
    private boolean actionPending;
    private String[] commandLabels;
    byte actionKind;
    private int itemCount;
    private int totalPrice;
    private boolean inputStarted;
    private Vector bagList;
    public static String dataPath;
    private Animation extraSprite;
    private boolean finishing;
    private int blinkTimer;
    private int blinkPhase;
    private boolean dropsEnabled;
    public boolean flagM8;
    private int delayTicks;

    /**
     * Each label gets its own framed row of itemHeight. The clip is narrowed to that row so a long
     * label cannot draw over its neighbours.
     */
    void drawTextList(Graphics graphics, String[] labels, int width, int itemHeight, int x, int y, int selected) {
        for(int i = 0; i < labels.length; ++i) {
            drawFrame(graphics, x, y + i * itemHeight, width, itemHeight, true);
            graphics.setClip(x, y + i * itemHeight, width, itemHeight);
            // Shift binds looser than minus, so this centres the label as (width - textWidth) / 2:
            // a width of 100 and a text width of 40 give an offset of 30. The selected row flashes
            // between two colours on a 10-tick cycle; the other rows stay in the fixed colour.
            GraphicsUtil.drawDefaultOutlinedString(graphics, labels[i], x + (width - font.stringWidth(labels[i]) >> 1), y + i * itemHeight + (itemHeight - font.getHeight() >> 1), selected == i ? GraphicsUtil.tickCount % 10 > 5 ? 16711680 : 0 : 0, -1);
        }
    }

    // Draws the items 8 per row; past row 6 the grid scrolls so the cursor row stays visible.
    void drawItemGrid(Graphics graphics, int x, int y, Vector items) {
        for(int index = 0; index < items.size(); ++index) {
            Object item = items.elementAt(index);
            int col = index % 8;
            int row = index / 8;
            int cellSize = 18;
            int countOffset = 18;
            if (item instanceof TextItem) {
                byte iconIndex = ((TextItem)item).owner.iconIndex;
                int textIndex = ((TextItem)item).index;
                // Once the cursor row passes 6, only rows cursorRow-6 through cursorRow are drawn,
                // shifted up. For example, cursorRow 9 draws rows 3..9 in screen slots 0..6.
                // Otherwise only the first seven rows (0..6) are drawn.
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, player.itemIconImage, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                        // Stack counts are drawn for every list except bagList. The same rule
                        // holds in the ColorText branch.
                        if (items != bagList) {
                            drawNumber(graphics, digitSprites, (long) textIndex, x + col * cellSize + countOffset, y + (row - cursorRow + 6) * cellSize + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, player.itemIconImage, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                    if (items != bagList) {
                        drawNumber(graphics, digitSprites, (long) textIndex, x + col * cellSize + countOffset, y + row * cellSize + 13, 1, 0, 4, 1);
                    }
                }
            } else if (item instanceof ColorText) {
                byte iconIndex = ((ColorText) item).owner.iconId;
                int colorIndex = ((ColorText)item).index;
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, hunjingImage, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                        if (items != bagList) {
                            drawNumber(graphics, digitSprites, (long) colorIndex, x + col * cellSize + countOffset, y + (row - cursorRow + 6) * cellSize + 13, 1, 0, 4, 1);
                        }
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, hunjingImage, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                    if (items != bagList) {
                        drawNumber(graphics, digitSprites, (long) colorIndex, x + col * cellSize + countOffset, y + row * cellSize + 13, 1, 0, 4, 1);
                    }
                }
            } else if (item instanceof Equipment) {
                byte iconIndex = ((Equipment)item).owner.iconIndex;
                if (cursorRow > 6) {
                    if (row >= cursorRow - 6 && row <= cursorRow) {
                        drawImageClip(graphics, imgItemIcons, x + col * cellSize, y + (row - cursorRow + 6) * cellSize, iconIndex * 17, 0, 17, 17);
                    }
                } else if (row < 7) {
                    drawImageClip(graphics, imgItemIcons, x + col * cellSize, y + row * cellSize, iconIndex * 17, 0, 17, 17);
                }
            }
        }
    }

    void drawInventory(Graphics graphics) {
        drawFrame(graphics, badgeTimer, badgeCount, panelWidth, panelHeight2, false);
        frame.draw(graphics, 7, 120, 160);
        // When inputStarted is false the grid shows bagList; when it is true it shows the player's
        // inventory. Opcodes 58 and 59 set this flag.
        if (!inputStarted) {
            drawItemGrid(graphics, badgeTimer + 12 + 1, badgeCount + 48 + 1, bagList);
        } else {
            drawItemGrid(graphics, badgeTimer + 12 + 1, badgeCount + 48 + 1, player.inventory.items);
        }

        if (pageCount > 1) {
            // The scroll marker moves along a 117-pixel track. For example, cursorRow 2 with
            // pageCount 5 places it 2*117/4 = 58 pixels down. With one page the divisor would be
            // zero, so the else branch pins the marker at the top.
            drawImageClip(graphics, arrowImage, badgeTimer + 156 + 1, badgeCount + 48 + 1 + cursorRow * 117 / (pageCount - 1), 0, 0, 8, 8);
        } else {
            drawImageClip(graphics, arrowImage, badgeTimer + 156 + 1, badgeCount + 48 + 1, 0, 0, 8, 8);
        }

        if (GraphicsUtil.tickIndex % 8 < 5) {
            // The cursor is visible for 5 of every 8 ticks. Its column is animTick % 8 and its row
            // is cursorRow, with each cell 18 pixels wide.
            drawImageClip(graphics, cursorImage, badgeTimer + 12 + 1 + (animTick % 8) * 18, badgeCount + 48 + 1 + cursorRow * 18, 0, 0, 17, 17);
        }

        if (actionPending) {
            if (actionKind == 0 || actionKind == 2) {
                String goldText = new StringBuffer().append("\u603b\u4ef7\uff1a").append(totalPrice).toString();
                String countText = new StringBuffer().append("\u6570\u91cf\uff1a").append(itemCount).toString();
                // Both texts are centred on the 240-pixel-wide screen. Shift binds looser than
                // minus, so this is (240 - width) / 2.
                int goldX = 240 - font.stringWidth(goldText) >> 1;
                int countX = 240 - font.stringWidth(countText) >> 1;
                int boxW = font.stringWidth(goldText) + 30;
                int lineH = 10 + fontHeight;
                int boxX = 240 - boxW >> 1;
                // This centres a block four lines tall on the 320-pixel screen; a lineH of 20
                // gives boxY = (320 - 80) / 2 = 120. The framed box holds the two text lines, and
                // the command list is drawn 5 pixels below it.
                int boxY = 320 - (lineH << 2) >> 1;
                drawFrame(graphics, boxX, boxY, boxW, lineH << 1, true);
                graphics.setClip(boxX, boxY, boxW, lineH << 1);
                int textY = boxY + (lineH - font.getHeight() >> 1);
                GraphicsUtil.drawDefaultOutlinedString(graphics, goldText, goldX, textY, 15460705, 0);
                GraphicsUtil.drawDefaultOutlinedString(graphics, countText, countX, textY + lineH, 255, -1);
                drawTextList(graphics, commandLabels, commandWidth + 16, lineH, 240 - commandWidth - 10 >> 1, boxY + (lineH << 1) + 5, actionIndex);

                // These two arrows bracket the count text, one on each side. They jitter by up to
                // 2 pixels with tickIndex % 3, and the transforms 2 and 0 point them in opposite
                // directions.
                GraphicsUtil.drawTransformedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2, (240 + font.stringWidth(countText) >> 1) + 3 + GraphicsUtil.tickIndex % 3, textY + lineH + 7);
                GraphicsUtil.drawTransformedRegion(graphics, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 0, countX - arrowImages[0].getWidth() - 3 - GraphicsUtil.tickIndex % 3, textY + lineH + 7);
            } else
                if (actionKind == 1) {
                    drawMessageBox(graphics, commandLabels, commandWidth, 50);
                }
        } else if (dialog != null) {
            drawFrame(graphics, badgeTimer + 12, cursorY - 13, panelWidth - 24, 72, false);
            dialog.draw(graphics, cursorX, cursorY);
        }

        drawNumber(graphics, digitSprites, (long) player.inventory.money, badgeTimer + 110, badgeCount + 192, 1, 0, 9, 0);
    }

    void drawDialog(Graphics graphics) {
        if (bodyDialog != null) {
            int rowHeight = fontHeight + 4;
            // rowHeight is rounded up to an even value so that rowHeight / 2 below loses nothing.
            if ((rowHeight & 1) != 0) {
                rowHeight++;
            }
            int boxHeight = bodyDialog.getTotalHeight() + 8 + rowHeight / 2;
            // The box sits on the bottom edge of the screen. captionAbove lifts it by
            // captionOffset.
            int topY = captionAbove ? 320 - boxHeight - captionOffset : 320 - boxHeight;

            int edgeX;
            if (coinImage != null) {
                edgeX = 240 - coinImage.getWidth() - 5;
                drawImageClip(graphics, coinImage, edgeX, topY - coinImage.getHeight(), 0, 0, coinImage.getWidth(), coinImage.getHeight());
            }

            drawImageClip(graphics, imgTitleEdge, 10, topY - fontHeight / 2 - 15, 0, 0, imgTitleEdge.getWidth(), imgTitleEdge.getHeight());
            drawImageClip(graphics, imgTitleEdge, 1, topY - fontHeight / 2 - 8, 0, 0, imgTitleEdge.getWidth(), imgTitleEdge.getHeight());
            drawFrame(graphics, 0, topY, 240, boxHeight, true);
            ScreenConfig.prepareGraphics(graphics);
            bodyDialog.draw(graphics, 10, topY + 4 + fontHeight / 2);
            // The clip is reset to the full screen after the pager draws, so the title above the
            // box is not cut off.
            graphics.setClip(0, 0, 240, 320);
            GraphicsUtil.drawOutlinedString(graphics, bodyTitle, 5, topY - fontHeight / 2 - 10, -1, 0, (byte)1);
        }
    }

    void drawPopup(Graphics graphics) {
        if (captionBox != null) {
            int offsetX = 0;
            int offsetY = 0;
            ScreenConfig.prepareGraphics(graphics);
            if (captionMode == 0) {
                ScreenConfig.drawBackground(graphics, 0);
                captionBox.draw(graphics, 10, 25);
            } else if (captionMode == 1) {
                int textX = 10;
                int textY = (320 - captionBox.getTotalHeight()) / 2 - 10;
                // The frame is as tall as the smaller of the pager's visible height and its full
                // text height, plus 30 pixels of margin.
                drawFrame(graphics, 0, textY - 15, 240, (captionBox.height < captionBox.getTotalHeight() ? captionBox.height : captionBox.getTotalHeight()) + 30, true);
                captionBox.draw(graphics, textX, textY);
            }
        }

        // The clip is reset even when there is no caption box, so later drawing always starts
        // unclipped.
        graphics.setClip(0, 0, 240, 320);
    }

    public void drawMenu(Graphics graphics) {
        // (240 - labelX) >> 1 centres the panel; with labelX 220 it starts at x 10. The panel is
        // tall enough for frameSkip lines of text.
        drawFrame(graphics, 240 - labelX >> 1, groundY - 5, labelX, fontHeight * frameSkip + 10, false);
        confirmPopup.draw(graphics, (240 - labelX) / 2 + 5, groundY);
        drawFrame(graphics, 100 - font.stringWidth(menuLabels[0]) - 3, groundY + fontHeight * frameSkip + 10 - 2, font.stringWidth(menuLabels[0]) + 6, fontHeight + 4, false);
        drawFrame(graphics, 137, groundY + fontHeight * frameSkip + 10 - 2, font.stringWidth(menuLabels[0]) + 6, fontHeight + 4, false);
        ScreenConfig.prepareGraphics(graphics);
        // Only the highlighted button blinks. dragging true highlights the first label, and false
        // highlights the second.
        GraphicsUtil.drawDefaultOutlinedString(graphics, menuLabels[0], 100 - font.stringWidth(menuLabels[0]), groundY + fontHeight * frameSkip + 10, dragging ? GraphicsUtil.tickIndex % 4 < 2 ? 5003506 : 16777215 : 16777215, 0);
        GraphicsUtil.drawDefaultOutlinedString(graphics, menuLabels[1], 140, groundY + fontHeight * frameSkip + 10, dragging ? 16777215 : GraphicsUtil.tickIndex % 4 < 2 ? 5003506 : 16777215, 2);
    }

    public void drawPanel(Graphics graphics) {
        drawScene(graphics);
        int nextY;
        if (fadePopup != null) {
            int pageWidth = fadePopup.getWidth();
            int pageHeight = fadePopup.getTotalHeight();
            int popupX = (240 - pageWidth) >> 1;
            int popupY = 50;
            // The banner goes 30 pixels below the popup, or at y 80 when there is no popup.
            nextY = popupY + pageHeight + 30;
            drawFrame(graphics, popupX - 10, popupY - 10, pageWidth + 20, pageHeight + 20, true);
            ScreenConfig.prepareGraphics(graphics);
            fadePopup.draw(graphics, popupX, popupY);
        } else {
            nextY = 80;
        }

        if (bannerBar != null) {
        	ScreenConfig.prepareGraphics(graphics);
            int barW = bannerBar.getWidth();
            int barH = bannerBar.getHeight();
            int popupX = (240 - barW) >> 1;
            drawFrame(graphics, popupX - 30, nextY - 15, barW + 60, barH + 30, true);
            drawBar(graphics, bannerBar, popupX, nextY, (byte)0);
        }

        if (choiceCancelable) {
        }
    }

    private void drawHud(Graphics graphics) {
    	extraSprite.drawFrame(graphics, blinkPhase, blinkTimer, 120, 160);
        if (ScreenConfig.isMirrored()) {
            // In mirrored layout the back image sits at the right edge and bobs leftward.
            // Otherwise it sits at the left edge, flipped by transform 2, and bobs rightward.
            // Either way it moves by tickCount / 4 % 3.
            GraphicsUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, (240 - backImage.getWidth() - 8) - (GraphicsUtil.tickCount / 4 % 3), 320 - backImage.getHeight() - 8);
        } else {
            GraphicsUtil.drawTransformedRegion(graphics, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + GraphicsUtil.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
        }
    }

    public void drawBar(Graphics graphics, Dialog bar, int x, int y, byte mode) {
        // With no items there is nothing to draw. This return also keeps drawBarFill from dividing
        // by a zero item count.
        if (bar.getItemCount() <= 0) {
            return;
        }
        ScreenConfig.prepareGraphics(graphics);
        int[] bgColors = new int[]{13947468, 0, 2};
        int[] fgColors = new int[]{16777215, 0, 2};
        int barWidth = bar.getWidth();
        int barHeight = bar.getHeight();
        int startX = x;
        int startY = y;
        graphics.setColor(8612255);
        int segmentHeight = bar.getRowHeight();
        int rowY = startY + bar.getCursorRow() * segmentHeight;
        graphics.drawRect(startX - 5, rowY, barWidth + 9, segmentHeight - 1);
        graphics.fillRect(startX - 3, rowY + 2, barWidth + 6, segmentHeight - 4);
        bar.draw(graphics, startX, startY, bgColors, fgColors, mode);
        drawBarFill(graphics, bar, startX, startY, barWidth, barHeight);
    }

    private void drawBarFill(Graphics graphics, Dialog bar, int x, int y, int width, int height) {
        ScreenConfig.prepareGraphics(graphics);
        int barLeft = x + width + 7;
        int barTop = y;
        int frameWidth = 6;
        int frameHeight = height;
        GraphicsUtil.fillBox(graphics, barLeft, barTop, frameWidth, frameHeight, 13817549, -1, true);
        int fillWidth = 4;
        int innerHeight = frameHeight - 2;
        // The thumb is at least 3 pixels tall, and it is clamped so it never runs past the track.
        // For example, innerHeight 58 with 4 items gives a step of 14; index 3 puts it at 43, and
        // 43 + 14 = 57 stays within 58.
        int stepHeight = innerHeight / bar.getItemCount();
        if (stepHeight < 3) {
            stepHeight = 3;
        }
        int fillOffsetX = 1;
        int fillY = bar.getSelectedIndex() * innerHeight / bar.getItemCount();
        if (fillY + stepHeight > innerHeight) {
            fillY = innerHeight - stepHeight;
        }
        GraphicsUtil.fillBox(graphics, barLeft + fillOffsetX, barTop + fillY + 1, fillWidth, stepHeight, 5725285, -1, true);
    }

    // Runs a script library function by its id, reading its arguments from the vector.
    public Value executeOpcode(Vector vector, int opcode) {
        // Java evaluates method arguments left to right, so each case reads its values from the
        // vector in the same order as the parameters it passes. Reordering the reads changes which
        // script value lands in which parameter. Opcodes that return nothing leave result null.
        Value result = null;

        switch (opcode) {
            case 32:
                setHint(ArgReader.readString(vector));
                break;
            case 33:
                setCaption(ArgReader.readString(vector));
                break;
            case 34:
                startScene();
                break;
            case 35:
                showPopup(ArgReader.readString(vector));
                break;
            case 36:
                onResize(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 37:
                result = new Command(randomInt(ArgReader.readInt(vector), ArgReader.readInt(vector)));
                break;
            case 38:
                releaseHudImages();
                setCharacter(ArgReader.readString(vector), ArgReader.readString(vector), ArgReader.readString(vector));
                break;
            case 39:
                showMessage(ArgReader.readString(vector));
                break;
            case 40:
                showMessageAt(ArgReader.readString(vector), ArgReader.readInt(vector));
                break;
            case 41:
                String music = ArgReader.readString(vector);
                // The music restarts only when the script names a different track from the current
                // one.
                if (!music.equals(currentMusic)) {
                    currentMusic = music;
                    playMusic();
                }
                break;
            case 42:
                disposeScene();
                break;
            case 43:
                onPointerPress(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 44:
                showChoices(ArgReader.readString(vector), (NestedArray) ArgReader.readObject(vector), ArgReader.readBoolean(vector));
                break;
            case 45:
                result = new Command(getChoiceIndex());
                break;
            case 46:
                addTask(ArgReader.readString(vector), ArgReader.readString(vector));
                break;
            case 47:
                loadStage(ArgReader.readString(vector));
                break;
            case 48:
                addMoney(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 49:
                giveItem(ArgReader.readInt(vector));
                break;
            case 50:
                addItem(ArgReader.readInt(vector));
                break;
            case 51:
                giveGift(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 52:
                showSubtitle(ArgReader.readString(vector));
                break;
            case 53:
                setBusy(ArgReader.readBoolean(vector));
                break;
            case 54:
                killActor(ArgReader.readInt(vector));
                break;
            case 55:
                setActorFlag(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 56:
                setActorState(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 57:
                useSkill(ArgReader.readInt(vector));
                break;
            case 58:
                // Opens the grid screen (state 51) on bagList with a cleared action and the cursor
                // at the start. Opcode 59 does the same for the player's inventory.
                reloadHudImages();
                inputStarted = false;
                actionPending = false;
                animTick = 0;
                showTip(bagList);
                state = 51;
                break;
            case 59:
                reloadHudImages();
                inputStarted = true;
                actionPending = false;
                animTick = 0;
                showTip(player.inventory.items);
                state = 51;
                break;
            case 60:
                heroLocked = ArgReader.readBoolean(vector);
                break;
            case 61:
                requestStage(ArgReader.readString(vector));
                break;
            case 62:
                moveHeroX(ArgReader.readInt(vector));
                break;
            case 63:
                moveHeroY(ArgReader.readInt(vector));
                break;
            case 64:
                moveActorTo(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 65:
                restoreCamera(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 66:
                panCamera(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 67:
                waitFrames(ArgReader.readInt(vector));
                break;
            case 68:
                scrollText(ArgReader.readInt(vector));
                break;
            case 69:
                refreshText();
                break;
            case 70:
            case 128:
                break;
            case 71:
                dropsEnabled = ArgReader.readBoolean(vector);
                break;
            case 72:
                moveCursor(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 73:
                setWaitTime(ArgReader.readInt(vector));
                break;
            case 74:
                setSelectionEnabled(ArgReader.readBoolean(vector));
                break;
            case 75:
                setActorLayer(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 76:
                setShake(ArgReader.readBoolean(vector), ArgReader.readInt(vector));
                break;
            case 77:
                sellItem(ArgReader.readInt(vector));
                break;
            case 78:
                unequipSlot(ArgReader.readInt(vector));
                break;
            case 79:
                clearActorFlag(ArgReader.readInt(vector));
            case 80:
                openTask(ArgReader.readInt(vector));
                break;
            case 81:
                result = new Result(recordStore.getGongWuRecord(ArgReader.readInt(vector)));
                break;
            case 82:
                result = new Result(recordStore.getLevelRecord(ArgReader.readInt(vector)));
                break;
            case 83:
                completeTask(ArgReader.readInt(vector));
                break;
            case 84:
                result = new Result(recordStore.getTalkRecord(ArgReader.readInt(vector)));
                break;
            case 85:
                recordStore.initWrite(ArgReader.readInt(vector));
                break;
            case 86:
                result = new Result(recordStore.getRecord(ArgReader.readInt(vector)));
                break;
            case 87:
                setActorFrame(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 88:
                // Writes the automatic slot (index 0). It records the current stage and caption,
                // saves the slot titles, then saves the game under "yitian" followed by the first
                // mode name.
                saveFlags[0] = (byte) Companion.currentStage;
                archiveInfos[0] = caption;
                saveSaveNames("yitian_recordTitle");
                saveGame(new StringBuffer().append("yitian").append(modeNames[0]).toString());
                break;
            case 89:
                removeMapScript(ArgReader.readString(vector));
                break;
            case 90:
                setActorPos(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 91:
                result = new Command(getItemCount(ArgReader.readInt(vector)));
                break;
            case 92:
                closeSubScreen();
                break;
            case 96:
                spawnActor(ArgReader.readInt(vector), ArgReader.readInt(vector), parseAnchor(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 97:
                setPosition(ArgReader.readInt(vector), ArgReader.readInt(vector), parseAnchor(ArgReader.readString(vector)));
                break;
            case 98:
                setActorAnchor(ArgReader.readInt(vector), parseAnchor(ArgReader.readString(vector)));
                break;
            case 99:
                openSubScreen(ArgReader.readInt(vector));
                break;
            case 100:
                startSingleEntity(parseAnchor(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 101:
                queueMoves((NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector), (NestedArray) ArgReader.readObject(vector));
                break;
            case 102:
                loadEntities((NestedArray) ArgReader.readObject(vector), parseAnchor(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 103:
                queueMove(ArgReader.readInt(vector), parseAnchor(ArgReader.readString(vector)), ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 104:
                setEntityText(ArgReader.readInt(vector), ArgReader.readString(vector), ArgReader.readInt(vector));
                break;
            case 107:
                setMapScript(ArgReader.readInt(vector), ArgReader.readInt(vector), ArgReader.readString(vector));
                break;
            case 108:
                scrollTextBy(ArgReader.readInt(vector), ArgReader.readBoolean(vector));
                break;
            case 109:
                removeEntityById(ArgReader.readInt(vector));
                break;
            case 110:
                setSpriteFrame(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 111:
                removeActor(ArgReader.readInt(vector));
                break;
            case 112:
                result = new Command(getYear());
                break;
            case 113:
                result = new Command(getMonth());
                break;
            case 114:
                result = new Command(getDay());
                break;
            case 115:
                result = new Command(getHour());
                break;
            case 116:
                result = new Command(getMinute());
                break;
            case 117:
                flagM8 = ArgReader.readBoolean(vector);
                break;
            case 118:
                // The option is applied, the state is refreshed, and only then are the options
                // saved.
                ScreenConfig.setOption(ArgReader.readInt(vector));
                updateState();
                ScreenConfig.saveOptions();
                break;
            case 119:
                // The script's argument indexes a three-entry table, so it must be 0..2. The
                // alternate layout uses melodyA in place of melodyB.
                int[] melodyA = new int[]{9, 9, 10};
                int[] melodyB = new int[]{9, 10, 9};
                if (ScreenConfig.isAltLayout()) {
                    melodyB = melodyA;
                }
                ScreenConfig.setOption(melodyB[ArgReader.readInt(vector)]);
                updateState();
                ScreenConfig.saveOptions();
                break;
            case 120:
                resetMenuFlags();
                break;
            case 121:
                player.inventory.update(ArgReader.readInt(vector), ArgReader.readInt(vector));
                break;
            case 129:
                setActorStateDone(ArgReader.readInt(vector));
                break;
            case 130:
                showCaption(ArgReader.readInt(vector), ArgReader.readString(vector));
                break;
            case 131:
                initStory();
                break;
            default:
                try {
                    // An unknown opcode is only logged; the script keeps running and receives
                    // null.
                    throw new Exception(new StringBuffer().append("No Such Func In Lib: ").append(opcode).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
        }

        return result;
    }

    void initStory() {
        backgroundImage = GraphicsUtil.loadImage(new StringBuffer().append(dataPath).append("bg_0.p").toString());
        // The pager's height is three quarters of the space below the background image, minus 20.
        dialogAlt = new TextPager("\t\t\u5f20\u65e0\u5fcc\u8fd4\u56de\u4e86\u5149\u660e\u9876\uff01\u660e\u6559\u4f17\u4eba\u611f\u6fc0\u5f20\u65e0\u5fcc\u4e4b\u524d\u7684\u4e49\u4e3e\uff0c\u4e00\u8d77\u62e5\u6234\u5f20\u65e0\u5fcc\u6210\u4e3a\u4e86\u660e\u6559\u7684\u7b2c35\u4ee3\u6559\u4e3b...", 220, (((320 - backgroundImage.getHeight()) * 3) >> 2) - 20, fontHeight / 10, 300, font);
        delayTicks = 0;
        // delayTicks is cleared before the state switch, so the new state starts counting from
        // zero.
        state = 127;
    }

    void showCaption(int kind, String text) {
        // The caption is stored here and drawn elsewhere; clearCaption undoes all three fields and
        // resets captionIndex.
        captionVisible = true;
        captionKind = kind;
        captionText = text;
    }

    void clearCaption() {
        captionText = null;
        captionIndex = 0;
        captionVisible = false;
    }
}
