package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Tickable {

    private GameCanvas parentCanvas;

    private Thread thread;
    public static Font font = ResourceCache.defaultFont;
    private byte state;
    private Image canvasImage;
    private TextPanel dialogItem;
    private int actorTargets[];
    public GameMap map;
    public int cameraX;
    public int selectedIndex;
    private int tileIndices[];
    private int markers[][];
    private int mapWidth;
    private int mapHeight;
    static SkillType[] effectPool;
    private Vector actors2 = new Vector(100, 20);
    private Vector actors3 = new Vector(20, 10);
    public Vector effects2 = new Vector(10, 2);
    private int clearCounter;
    private boolean captionAbove;
    private int captionOffset;
    public boolean acceptingInput;
    public String alarmLabel;
    public int maxHealth;
    public int health;
    public int barY = font.getHeight();
    public int barX = 182;
    public boolean quitRequested;
    private byte bannerTimer;
    private final int bannerHeight = font.getHeight() + 10;
    private int bannerSlide;
    private int bannerTextOffset;
    private String bannerText;
    private Vector bubbles = new Vector(10);
    private boolean bubblesActive;
    private byte subState;
    static MidiPlayer bgMusic;
    private boolean rePaint;
    private Image[] counterImages;
    private Image arrowImage;
    private Image panelImage;
    private Image[] buttonImages;
    private int dialogTimer;
    private int frameSkip = 4;
    private String caption;
    private int bodyWidth;
    private byte slideOffset;
    public Player2 player;
    private int badgeTimer;
    private int badgeCount;
    private boolean busy;
    public static Image digitsImage;
    public static String titleText;
    public int panelHeight = fontHeight + 6;

    void drawLoading(final Graphics graphics) {
        ResourceCache.clearScreen(graphics, 0);
        graphics.setColor(-1);
        String s = "\u8f7d\u5165\u4e2d";
        // The trailing dots grow through a cycle of ten counter values. With clearCounter % 10 at
        // 0–2, 3–5, 6–8 and 9 there are 0, 1, 2 and 3 dots.
        if (this.clearCounter % 10 > 2) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (this.clearCounter % 10 > 5) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        if (this.clearCounter % 10 > 8) {
            s = new StringBuffer().append(s).append(".").toString();
        }
        // The centring uses the text width without dots, less 10, so the string does not shift as
        // the dots appear.
        graphics.drawString(s, 240 - font.stringWidth("\u8f7d\u5165\u4e2d") - 10 >> 1, 210, 0);
        graphics.setColor(3359317);
        graphics.fillRect(1, 237, 238, 5);
        graphics.setColor(7176089);
        // The progress fill reaches the full 238 pixels at clearCounter = 20. Larger values
        // overdraw past the track.
        graphics.fillRect(1, 237, 238 * this.clearCounter / 20, 5);
    }

    void drawUnits(final Graphics graphics) {
        if (this.player.quakeActive) {
            for (int i = 0; i < 5; ++i) {
                final Animation animation = this.player.quakeAnimation;
                final int frame = this.player.quakeFrame;
                final Player2 player = this.player;
                final int n = Player2.quakePoints[i][0] - (this.player.quakeAnimation.width >> 1);
                final int randomInt = ImageUtil.randomInt(-20, 20);
                final Player2 player2 = this.player;
                animation.drawFrame(graphics, 1, frame, n + randomInt, Player2.quakePoints[i][1] - (this.player.quakeAnimation.height >> 1) + ImageUtil.randomInt(-30, 30));
            }
            drawFlash(graphics, 0, 0, 240, 320, 1);
        } else if (this.player.burstActive) {
            // Burst sub-effects 1–4 play one after another, and only once sub-effect 0 has
            // finished. Sub-effect 0 itself is drawn in drawScene beneath the sprites.
            if (this.player.burstFrames[0] >= this.player.burstLengths[0]) {
                if (this.player.burstFrames[1] < this.player.burstLengths[1]) {
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[1], 64, 140);
                }
                else if (this.player.burstFrames[2] < this.player.burstLengths[2]) {
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[2], 164, 140);
                }
                else if (this.player.burstFrames[3] < this.player.burstLengths[3]) {
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[3], 114, 190);
                }
                else if (this.player.burstFrames[4] < this.player.burstLengths[4]) {
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[4], 114, 160);
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[4], 64, 140);
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[4], 164, 140);
                    this.player.effectAnimations[3].drawFrame(graphics, 2, this.player.burstFrames[4], 114, 190);
                }
            }
            drawFlash(graphics, 0, 0, 240, 320, 0);
        } else if (this.player.skillId == 10 || (this.player.skillId >= 4 && this.player.skillId <= 7 && this.player.charging)) {
            drawFlash(graphics, 0, 0, 240, 320, 2);
        }
        if (this.player.auraActive) {
            this.player.effectAnimations[2].drawFrame(graphics, 0, this.player.auraFrame, 120, 160);
        }
        if (this.player.activeUnit != null && !this.player.activeUnit.isFinished()) {
            // dropMode 0 draws the trail with the first animation and transform 1. Any other mode
            // uses secondAnimation with transform 25.
            if (((UnitSprite)this.player.activeUnit).dropMode == 0) {
                if (((UnitSprite)this.player.activeUnit).trailLength > 0 && ((UnitSprite)this.player.activeUnit).trailFrame < ((UnitSprite)this.player.activeUnit).trailLength) {
                    this.player.activeUnit.animation.drawFrame(graphics, 1, ((UnitSprite)this.player.activeUnit).trailFrame, ((UnitSprite)this.player.activeUnit).startX - this.cameraX, this.player.activeUnit.startY - this.selectedIndex);
                    this.player.activeUnit.animation.drawFrame(graphics, 1, ((UnitSprite)this.player.activeUnit).trailFrame, this.player.activeUnit.endX - this.cameraX, this.player.activeUnit.endY - this.selectedIndex);
                }
            }
            else if (((UnitSprite)this.player.activeUnit).trailLength > 0 && ((UnitSprite)this.player.activeUnit).trailFrame < ((UnitSprite)this.player.activeUnit).trailLength) {
                this.player.activeUnit.secondAnimation.drawFrame(graphics, 25, ((UnitSprite)this.player.activeUnit).trailFrame, ((UnitSprite)this.player.activeUnit).startX - this.cameraX, this.player.activeUnit.startY - this.selectedIndex);
                this.player.activeUnit.secondAnimation.drawFrame(graphics, 25, ((UnitSprite)this.player.activeUnit).trailFrame, this.player.activeUnit.endX - this.cameraX, this.player.activeUnit.endY - this.selectedIndex);
            }
            if (this.player.activeUnit.hitLength > 0 && this.player.activeUnit.hitFrame < this.player.activeUnit.hitLength) {
                this.player.activeUnit.animation.drawFrame(graphics, 0, this.player.activeUnit.hitFrame, this.player.activeUnit.x - this.cameraX, this.player.activeUnit.y - this.selectedIndex);
            }
            if (this.player.activeUnit.castLength > 0 && this.player.activeUnit.castFrame < this.player.activeUnit.castLength) {
                this.player.activeUnit.animation.drawFrame(graphics, 0, this.player.activeUnit.castFrame, this.player.activeUnit.x - this.cameraX, this.player.activeUnit.y - this.selectedIndex);
            }
            if (this.player.activeUnit.volleyLength > 0) {
                for (int j = 0; j < 9; ++j) {
                    // The volley has nine shots in three groups of three. The first shot of each
                    // group is never drawn here. A later shot appears only once the shot before it
                    // has passed a third of volleyLength.
                    if (this.player.activeUnit.volleyProgress[j] < this.player.activeUnit.volleyLength && j % 3 > 0 && this.player.activeUnit.volleyProgress[j - 1] >= this.player.activeUnit.volleyLength / 3) {
                        this.player.activeUnit.animation.drawFrame(graphics, 0, this.player.activeUnit.volleyProgress[j], this.player.activeUnit.volleyPositions[j][0] - this.cameraX, this.player.activeUnit.volleyPositions[j][1] - this.selectedIndex);
                    }
                }
            }
            if (this.player.activeUnit.impactLength > 0 && this.player.activeUnit.impactFrame < this.player.activeUnit.impactLength) {
                this.player.activeUnit.secondAnimation.drawFrame(graphics, 0, this.player.activeUnit.impactFrame, this.player.activeUnit.x - this.cameraX, this.player.activeUnit.y - this.selectedIndex);
            }
        }
    }

    void drawScene(final Graphics graphics) {
        if (this.map != null) {
            this.map.drawBackground(graphics, 0, 0);
            if (this.player.burstActive) {
                if (this.player.burstFrames[0] < this.player.burstLengths[0]) {
                    this.player.effectAnimations[3].drawFrame(graphics, 0, this.player.burstFrames[0], 114, 160);
                }
                else {
                    this.player.effectAnimations[3].drawStill(graphics, 0, 114, 160);
                }
            }
            this.drawSprites(graphics);
            this.map.drawForeground(graphics, 0, 0);
            for (int i = 0; i < this.effects2.size(); ++i) {
                ((Hitbox)this.effects2.elementAt(i)).draw(graphics, this.cameraX, this.selectedIndex, 0, 0);
            }
            this.drawUnits(graphics);
            drawMessages(graphics);
            ResourceCache.resetClip(graphics);
            // The banner takes precedence over the status bar, and the status bar takes precedence
            // over the caption.
            if (this.bannerTimer > 0) {
                this.drawBanner(graphics);
            }
            else if (this.acceptingInput) {
                this.drawStatusBar(graphics);
            }
            else {
                ImageUtil.drawDefaultOutlinedString(graphics, this.caption, 240 + this.bodyWidth, 0, 0, 16777215);
            }
            if (this.player.comboCount > 1 && this.player.comboTimer < 40) {
                ImageUtil.drawImageTransformed(graphics, this.panelImage, 240 - this.panelImage.getWidth() - 10, 40, 0);
                this.drawNumber(graphics, this.counterImages[1], (long)this.player.comboCount, 240 - this.panelImage.getWidth() + 15, 36, 1, 0, 3, 1);
            }
            if (this.quitRequested) {
                this.drawMinimap(graphics);
            }
            this.drawHud(graphics, 5);
            // The button strip slides down by 4 pixels per frame while busy and returns by 2,
            // clamped between 0 and 48 pixels.
            if (this.state != 70) {
                if (this.busy) {
                    if (this.slideOffset < 48) {
                        this.slideOffset += 4;
                    }
                    else {
                        this.slideOffset = 48;
                    }
                }
                else if (this.slideOffset > 0) {
                    this.slideOffset -= 2;
                }
                else {
                    this.slideOffset = 0;
                }
                // The slot row is hidden when the SMALL setting is 1. ConfigStore must hold a
                // value for this key, or intValue would fail.
                if (ConfigStore.get("SMALL").intValue() != 1) {
                    this.paintSlots(graphics, 320 - this.buttonImages[0].getHeight() - 2 + this.slideOffset);
                }
            }
            // Two black bars of height captionOffset cover the top and bottom of the screen.
            if (this.captionAbove) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 240, this.captionOffset);
                graphics.fillRect(0, 0, 240, this.captionOffset);
                graphics.setClip(0, 320 - this.captionOffset, 240, this.captionOffset);
                graphics.fillRect(0, 320 - this.captionOffset, 240, this.captionOffset);
            }
        }
        this.drawTitle(graphics);
    }

    void drawTitle(final Graphics graphics) {
        if (GameCanvas.titleText != null) {
            ResourceCache.resetClip(graphics);
            graphics.setColor(16711680);
            graphics.drawString(GameCanvas.titleText, 240 - GameCanvas.font.stringWidth(GameCanvas.titleText) >> 1, 20, 0);
        }
    }

    private void drawMinimap(final Graphics graphics) {
        int n = 240 - this.mapWidth >> 1;
        int n2 = 320 - this.mapHeight >> 1;
        final int n3 = 15;
        // scroll an oversized minimap so the player stays in view
        if (this.mapWidth > 240 - n3) {
            // The world-to-minimap scale is mapWidth / map.pixelWidth. Multiplying before dividing
            // keeps integer precision. For a player at x = 800 on a 1600-pixel map drawn 400 wide,
            // this gives 200.
            n -= this.player.x * this.mapWidth / this.map.pixelWidth - (this.mapWidth >> 1);
            if (n > n3) {
                n = n3;
            }
            else if (this.mapWidth - 240 + n < n3) {
                n = 240 - this.mapWidth - n3;
            }
        }
        if (this.mapHeight > 320 - n3) {
            n2 -= this.player.y * this.mapHeight / this.map.pixelHeight - (this.mapHeight >> 1);
            if (n2 > n3) {
                n2 = n3;
            }
            else if (320 - n2 - this.mapHeight > n3) {
                n2 = 320 - this.mapHeight - n3;
            }
        }
        ResourceCache.resetClip(graphics);
        ImageUtil.drawRgbTransformed(graphics, this.tileIndices, n, n2, this.mapWidth, this.mapHeight, 0, true);
        graphics.setColor(16777215);
        for (int i = 0; i < this.markers.length; ++i) {
            // The markers pulse between 4- and 6-pixel outlines every four ticks.
            if (ImageUtil.tickIndex % 8 < 4) {
                graphics.drawRoundRect(n + this.markers[i][0] - 2, n2 + this.markers[i][1] - 2, 4, 4, 2, 2);
            }
            else {
                graphics.drawRoundRect(n + this.markers[i][0] - 3, n2 + this.markers[i][1] - 3, 6, 6, 3, 3);
            }
        }
        graphics.setColor(16776960);
        final int n4 = n + this.player.x * this.mapWidth / this.map.pixelWidth;
        final int n5 = n2 + this.player.y * this.mapHeight / this.map.pixelHeight;
        // The player dot cycles through three sizes over six ticks. The final branch always
        // matches, since tickIndex % 6 is below 6 when tickIndex is non-negative.
        if (ImageUtil.tickIndex % 6 < 2) {
            graphics.drawRoundRect(n4 - 1, n5 - 1, 2, 2, 1, 1);
        }
        else if (ImageUtil.tickIndex % 6 < 4) {
            graphics.drawRoundRect(n4 - 2, n5 - 2, 4, 4, 2, 2);
        }
        else if (ImageUtil.tickIndex % 6 < 6) {
            graphics.drawRoundRect(n4 - 3, n5 - 3, 6, 6, 4, 4);
        }
        for (int j = 0; j < this.actors2.size(); ++j) {
            final Sprite sprite = (Sprite)this.actors2.elementAt(j);
            final int n6 = sprite.x * this.mapWidth / this.map.pixelWidth;
            final int n7 = sprite.y * this.mapHeight / this.map.pixelHeight;
            if (!sprite.hidden) {
                if (sprite.stage == 6 || sprite.stage == 5) {
                    graphics.setColor(16711680);
                    graphics.fillRect(n + n6 - 1, n2 + n7 - 1, 3, 3);
                }
                else if (sprite.stage == 1) {
                    graphics.setColor(0);
                    graphics.fillRect(n + n6 - 1, n2 + n7 - 1, 3, 3);
                }
                else if (sprite.stage == 11) {
                    graphics.setColor(7095536);
                    graphics.fillRect(n + n6 - 2, n2 + n7 - 2, 4, 4);
                }
                else if (sprite.stage == 10) {
                    graphics.setColor(-1);
                    graphics.fillRect(n + n6 - 2, n2 + n7 - 2, 4, 4);
                }
                else if (sprite.stage == 3) {
                    graphics.setColor(-1);
                    if (ImageUtil.tickIndex % 8 < 4) {
                        graphics.drawRoundRect(n + n6 - 2, n2 + n7 - 2, 4, 4, 2, 2);
                    }
                    else {
                        graphics.drawRoundRect(n + n6 - 3, n2 + n7 - 3, 6, 6, 3, 3);
                    }
                }
            }
        }
    }

    private void drawBanner(final Graphics graphics) {
        drawPanel(graphics, 162 - this.bannerSlide, 3, this.bannerSlide << 1, this.bannerHeight, true);
        graphics.setClip(93, 3, 138, this.bannerHeight);
        // The text is clipped to the banner's box while bannerTextOffset scrolls it leftward from
        // the right edge.
        ImageUtil.drawDefaultOutlinedString(graphics, this.bannerText, 235 - this.bannerTextOffset, 3 + (this.bannerHeight - GameCanvas.font.getHeight() >> 1), -1, 0);
    }

    private void drawStatusBar(final Graphics graphics) {
        ImageUtil.drawDefaultOutlinedString(graphics, this.alarmLabel, 240 - GameCanvas.font.stringWidth(this.alarmLabel), 1, 0, 16777215);
        graphics.setClip(this.barX, this.barY, 57, 9);
        graphics.setColor(4013368);
        graphics.fillRect(this.barX + 1, this.barY + 1, 55, 7);
        graphics.setColor(16776960);
        // maxHealth must be non-zero. The fill width is health * 55 / maxHealth, so health is
        // expected to stay between 0 and maxHealth to fit inside the 57-pixel clip.
        graphics.fillRect(this.barX + 1, this.barY + 1, this.health * 55 / this.maxHealth, 7);
        graphics.setColor(15976556);
        graphics.drawLine(this.barX + 1, this.barY + 1, this.barX + this.health * 55 / this.maxHealth, this.barY + 1);
        graphics.drawLine(this.barX + 1, this.barY + 8 - 1, this.barX + this.health * 55 / this.maxHealth, this.barY + 8 - 1);
        graphics.setColor(15960172);
        graphics.drawLine(this.barX + 1, this.barY, this.barX + 56 - 1, this.barY);
        graphics.drawLine(this.barX + 1, this.barY + 8, this.barX + 56 - 1, this.barY + 8);
        graphics.drawLine(this.barX, this.barY + 1, this.barX, this.barY + 8 - 1);
        graphics.drawLine(this.barX + 56, this.barY + 1, this.barX + 56, this.barY + 8 - 1);
    }

    private void drawMessages(final Graphics graphics) {
        if (this.bubblesActive) {
            drawScreenBuffer(graphics, 0, 320 - this.panelHeight - this.buttonImages[4].getHeight(), 0);
            for (int i = 0; i < this.bubbles.size(); ++i) {
                final TextPanel textPanel = (TextPanel) this.bubbles.elementAt(i);
                textPanel.draw(graphics, textPanel.pad, 320 - this.panelHeight - this.buttonImages[4].getHeight() + 3);
            }
        }
    }

    private void drawSprites(Graphics graphics) {
        // The draw order is fixed in passes. First come stages 14 and 3 and stage-7 hitboxes with
        // direction 12. Next come the depth-sorted sprites, then stages 12 and 4, and last the
        // remaining stage-7 hitboxes. Sprites in later passes always cover earlier ones.
        int countToDraw = actors3.size();
        if (countToDraw <= 0) {
            return;
        }
        for (int i = 0; i < countToDraw; ++i) {
            Sprite actor = (Sprite) actors3.elementAt(i);
            if (actor != null && (actor.stage == 14 || actor.stage == 3 || (actor.stage == 7 && ((Hitbox) actor).direction == 12))) {
                actor.draw(graphics, cameraX, selectedIndex, 0, 0);
            }
        }
        // selection sort by bottom edge while drawing, so lower sprites are drawn over higher ones
        for (int i = 0; i < countToDraw; ++i) {
            Sprite sprite = (Sprite) actors3.elementAt(i);

            if (!(sprite == null || sprite.stage == 4 || sprite.stage == 12)) {
                int minY = sprite.y + sprite.height;
                int indexWithMinY = i;

                if (i < countToDraw - 1) {
                    for (int j = i + 1; j < countToDraw; ++j) {
                        Sprite actorJ = (Sprite) actors3.elementAt(j);
                        if (actorJ != null && actorJ.stage != 4 && actorJ.stage != 12) {
                            int currentY = actorJ.y + actorJ.height;
                            if (currentY < minY) {
                                minY = currentY;
                                indexWithMinY = j;
                            }
                        }
                    }

                    if (indexWithMinY != i) {
                        Object actorAtIndex = actors3.elementAt(indexWithMinY);
                        actors3.setElementAt(actorAtIndex, i);
                        actors3.setElementAt(sprite, indexWithMinY);
                    }
                }

                Sprite currentSprite = (Sprite) actors3.elementAt(i);
                // Stage 14 and stage 7 sprites are excluded here because the first and last passes
                // already draw them. Stage 3 is not excluded, so it is drawn twice.
                if (!(currentSprite.stage == 14 || currentSprite.stage == 7)) {
                    if (currentSprite.stage == 8) {
                        // Stage 8 is cast to Projectile without a check, so every stage-8 sprite
                        // in actors3 must be a Projectile. In the same way, every stage-7 sprite
                        // must be a Hitbox.
                        Projectile arrow = (Projectile) currentSprite;
                        // blink during the last frames
                        if (arrow.hitTimer < 60) {
                            // The skip hides the arrow for two ticks out of every four.
                            if (ImageUtil.tickIndex % 4 >= 2) {
                                continue;
                            }
                        }
                        currentSprite.draw(graphics, cameraX, selectedIndex, 0, 0);
                    } else {
                        currentSprite.draw(graphics, cameraX, selectedIndex, 0, 0);
                    }
                }
            }
        }

        for (int k = 0; k < countToDraw; k++) {
            Sprite sprite = (Sprite) actors3.elementAt(k);

            if (sprite != null && (sprite.stage == 12 || sprite.stage == 4)) {
                sprite.draw(graphics, cameraX, selectedIndex, 0, 0);
            }
        }
        for (int i3 = 0; i3 < countToDraw; ++i3) {
            final Sprite e3 = (Sprite)this.actors3.elementAt(i3);
            if (e3 != null && e3.stage == 7 && ((Hitbox)e3).direction != 12) {
                e3.draw(graphics, this.cameraX, this.selectedIndex, 0, 0);
            }
        }
    }

    /**
     * This draws the (n3, n4) region of the image, sized n5 by n6, at (n, n2) by clipping. The
     * graphics clip is left set afterwards.
     */
    public static void drawImageClip(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        graphics.setClip(n, n2, n5, n6);
        graphics.drawImage(image, n - n3, n2 - n4, 20);
    }

    int drawNumber(final Graphics graphics, final Image image, long n, final int n2, final int n3, final int n4, final int row, final int n5, final int align) {
        int n6 = 0;
        // Negative values are clamped to zero and drawn as a single "0" digit.
        if (n < 0L) {
            n = 0L;
        }
        int padding = 0;
        // The digit strip is assumed to hold ten equal cells, 0 through 9, left to right. The
        // image is split into n4 equal rows, and the row argument picks one of them.
        final int digitWidth = image.getWidth() / 10;
        final int digitHeight = image.getHeight() / n4;
        int n7 = 1;
        // array[0] ends as the leading digit, array[1] as its place value
        final long[] array = {n, 1L};
        // Strips one digit per pass while scaling the place value up. For n = 4071 it ends with
        // array[0] = 4, array[1] = 1000 and n7 = 4 digits.
        while (array[0] > 9L) {
            ++n7;
            final long[] array2 = array;
            final int n8 = 0;
            array2[n8] /= 10L;
            final long[] array3 = array;
            final int n9 = 1;
            array3[n9] *= 10L;
        }
        // A value with more digits than the n5 slots is drawn as n5 overflow glyphs (cell 1 of a
        // three-cell arrowImage) instead of its digits. Every one of them is drawn at the same
        // (n2, n3).
        if (n7 > n5) {
            for (int i = 0; i < n5; ++i) {
                this.drawGlyph(graphics, this.arrowImage, n2, n3, 3, 1, align);
            }
        }
        else {
            for (int j = 0; j < n7; ++j) {
                if (j == 0) {
                    switch (align) {
                        case 0: {
                            n6 = n2;
                            break;
                        }
                        case 1: {
                            // Right alignment ends the run at n2. Each digit takes digitWidth plus
                            // a 1-pixel gap, so with 8-pixel digits a 3-digit number starts at n2
                            // - 27.
                            n6 = n2 - (digitWidth + 1) * n7;
                            break;
                        }
                        case 2: {
                            n6 = n2 - ((digitWidth + 1) * n7 >> 1);
                            break;
                        }
                    }
                    drawImageClip(graphics, image, n6, n3, (int)(array[0] * digitWidth), row * digitHeight, digitWidth, digitHeight);
                }
                else {
                    final long[] array4 = array;
                    final int n10 = 1;
                    // The place value drops by ten before each later digit. With n = 4071, j = 1
                    // reads 4071 / 100 % 10 = 0, and j = 3 reads 4071 / 1 % 10 = 1.
                    array4[n10] /= 10L;
                    switch (align) {
                        case 0: {
                            n6 = n2 + (digitWidth + 1) * j;
                            break;
                        }
                        case 1: {
                            n6 = n2 + (digitWidth + 1) * (j - n7);
                            break;
                        }
                        case 2: {
                            n6 = n2 - ((digitWidth + 1) * n7 >> 1) + (digitWidth + 1) * j;
                            break;
                        }
                    }
                    drawImageClip(graphics, image, n6, n3, (int)(n / array[1] % 10L * digitWidth), row * digitHeight, digitWidth, digitHeight);
                }
            }
        }
        // The returned width includes the trailing 1-pixel gap. It is computed from the real digit
        // count even when overflow glyphs were drawn instead.
        return n7 * (digitWidth + 1);
    }

    int drawGlyph(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int index, final int align) {
        final int glyphWidth = image.getWidth() / n3;
        final int glyphHeight = image.getHeight();
        int n4 = 0;
        switch (align) {
            case 0: {
                n4 = n;
                break;
            }
            case 1: {
                n4 = n - glyphWidth;
                break;
            }
            case 2: {
                n4 = n - (glyphWidth >> 1);
                break;
            }
        }
        drawImageClip(graphics, image, n4, n2, index * glyphWidth, 0, glyphWidth, glyphHeight);
        return glyphWidth;
    }

    public void drawTiledBar(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // Nothing is drawn when the maximum is zero or negative, which avoids division by zero.
        // Nothing is drawn either when the value exceeds the maximum.
        if (n2 < n || n2 <= 0) {
            return;
        }
        final int n8 = image.getWidth() / 3;
        final int n9 = image.getHeight();
        // This is the number of whole cell-width segments for a value scaled to n3 pixels. For
        // 50/100 over 39 pixels with 10-pixel cells: 1950 / 1000 = 1 full segment, and the
        // remainder is 19 - 10 = 9 pixels.
        final int n10 = n * n3 / (n2 * n8);
        int i;
        for (i = 0; i < n10; ++i) {
            ImageUtil.drawTransformedRegion(graphics, image, n4, n5, n8, n9, 0, i * n8 + n6, n7);
        }
        // The last segment covers the leftover pixels, so the filled length is exactly n * n3 /
        // n2.
        ImageUtil.drawTransformedRegion(graphics, image, n4, n5, n * n3 / n2 - i * n8, n9, 0, i * n8 + n6, n7);
    }

    public void drawHud(final Graphics graphics, final int n) {
        graphics.setClip(0, 0, 100, 100);
        graphics.drawImage(this.player.portrait, 7, n - 2, 0);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.hp, this.player.maxHp, 39, 0, 0, 36, 18);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.mp, this.player.maxMp, 39, 6, 0, 36, 25);
        this.drawTiledBar(graphics, this.buttonImages[1], this.player.exp, this.player.maxExp, 24, 12, 0, 51, 30);
        this.drawNumber(graphics, this.counterImages[0], (long)this.player.level, 51, 30, 1, 0, 2, 1);
        if (this.player.gainTimer > 0) {
            // The digits strip has eleven cells: the digits plus the "/" character.
            final int glyphWidth = GameCanvas.digitsImage.getWidth() / 11;
            final int n2 = 5;
            final String s = new StringBuffer().append("/").append(this.player.gainAmount).toString();
            // The gain label rises 5 pixels for each tick that gainTimer counts down from 10,
            // starting at y = 21. The bonus label below does the same from 40.
            final int n3 = 21 - (10 - this.player.gainTimer) * 5;
            ImageUtil.drawImageText(graphics, GameCanvas.digitsImage, s, n2, n3, glyphWidth, 0);
        }
        else if (this.player.bonusTimer > 0) {
            final int glyphWidth = GameCanvas.digitsImage.getWidth() / 11;
            final int n4 = 5;
            final String s2 = new StringBuffer().append("/").append(this.player.bonusAmount).toString();
            final int n5 = 21 - (40 - this.player.bonusTimer) * 5;
            ImageUtil.drawImageText(graphics, GameCanvas.digitsImage, s2, n4, n5, glyphWidth, 0);
        }
    }
}
