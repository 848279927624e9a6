package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, Tickable
{
	 /**
	  * These three panels are drawn as the rows of the options page. All three must exist before
	  * paintOptions runs.
	  */
	 static TextPanel[] overlays = new TextPanel[3];
	public static String dataPath;
   private GameCanvas parentCanvas;
   public static Font font = DeviceConfig.defaultFont;
   private static int fontHeight = font.getHeight();
   private byte state;
   private byte nextState;
   private Image logoImage;
   private Image arrowImage2;
   private Image buttonBarImage;
   private Image boxImage;
   private TextPanel activeWidget;
   private byte phase;
   private byte[] animFrames;
   private Animation[] animations;
   private Image backgroundImage;
   private Image bottomBarImage;
  private TextPanel dialogAlt;
   private int pendingDelay;
   private byte selIndex;
   private String[] archiveTitles = {"自动存档", "玩家存档"};
    private String[] archiveInfos = {"", ""};
    private byte[] saveFlags = {-1, -1};
   private Image archiveIcon;
    public GameMap map;
    public int selectedIndex;
    private int[] tileIndices;
    public Vector effects = new Vector(10, 2);
    private Image[] backgrounds;
private Image menuSpriteSheet;
   private Animation cursorAnimation;
   private byte menuCursor;
    private byte pageIndex;
   private byte phase2;
     private byte difficulty;
   private Image musicIcon;
   private Image musicBgImage;
   private Image backImage;
    static byte sceneLoaded = 0;
    /**
     * The brightness steps indexed by sceneLoaded run from 0 to 4. The options page shows a right
     * arrow only while sceneLoaded is below the last index.
     */
    static final byte[] starLevels = new byte[] { 0, 25, 50, 75, 100 };
   private boolean musicOn;
   private boolean autoMode;
   private Image[] arrowImages;
  private Image cursorImage;
  private int bodyWidth;
    public Image[] tex_smoke;
    public byte[] flower_cool;
    public int[] wait_smoke_x;
    public int[] wait_smoke_y;
    public byte[] cur_cool_smoke_x;
    public byte[] cur_cool_smoke_y;
    public int[] flower_action;
    public byte[] cool_smoke;
    private int delayTicks;
    /**
     * Every state has to paint the whole 240x320 screen itself. Unknown states paint nothing and
     * leave the previous frame visible.
     */
    public void paintScreen(Graphics graphics1) {
    	DeviceConfig.prepare(graphics1);
        switch(this.state) {
        case 0 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           // This centres the logo vertically, then lifts it 30 pixels. (320 - h) >> 1 shifts the
           // whole difference, because minus binds tighter than shift.
           graphics1.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight() >> 1) - 30, 17);
        }
        case 6-> {
           this.paintTitle(graphics1);
        }
        case 1, 2 -> {
           if (this.nextState == 10) {
              graphics1.drawImage(this.backgrounds[0], 0, 0, 20);
           }

           this.drawFrame(graphics1, 0, 0, 240, 320, true);
           if(DeviceConfig.isTouch()) {
              // The back arrow sits bottom-right on touch devices and mirrored bottom-left
              // otherwise. It shakes by tickCount / 4 % 3, so it moves 0-2 pixels every four
              // ticks.
              Tools.drawRegion(graphics1, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - Tools.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
            }else {
           Tools.drawRegion(graphics1, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + Tools.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
            }
           this.activeWidget.draw(graphics1, 20, 20);
        }
        case 3 -> {
           if (this.nextState == 10) {
              graphics1.drawImage(this.backgrounds[0], 0, 0, 20);
           }

           this.paintOptions(graphics1);
        }
        case 7 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           graphics1.setClip(0, 0, 240, 320);
           this.drawFormation(graphics1, 240, 320);
        }
        case 8 -> { //Exit
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           graphics1.drawImage(this.arrowImage2, 240 - this.arrowImage2.getWidth() >> 1, 320 - this.arrowImage2.getHeight() >> 1, 0);
           Tools.drawWrappedText("你确定要访问游戏频道^并退出游戏吗？", 120, 160 - font.getHeight(), 17, graphics1, 16777215, 120, '^');
           graphics1.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(DeviceConfig.isTouch()) {
              // Touch and key layouts swap the two labels, so confirm is on the left for touch and
              // on the right for keys. The right label is right-aligned by subtracting its own
              // width.
              graphics1.drawString("确认", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
              graphics1.drawString("返回", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("返回"), 320 - font.getHeight() - 5, Tools.anchor);
           }else {
           graphics1.drawString("返回", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
           graphics1.drawString("确认", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, Tools.anchor);
           }
        }
        case 9 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           Tools.drawWrappedText("是否退出", 120, 160 - font.getHeight() * 2, 17, graphics1, 16777215, 120, '^');
           graphics1.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(DeviceConfig.isTouch()) {
              graphics1.drawString("否", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
              // The right-hand label is offset by the width of the other word. The two words have
              // the same width in this font, so the alignment still holds.
              graphics1.drawString("是", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, Tools.anchor);
           }else {
           graphics1.drawString("是", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
           graphics1.drawString("否", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, Tools.anchor);
           }
        }
        case 10 -> {
           this.paintCarousel(graphics1);
        }
        case 11 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           graphics1.drawImage(this.arrowImage2, 240 - this.arrowImage2.getWidth() >> 1, 320 - this.arrowImage2.getHeight() >> 1, 0);
           Tools.drawWrappedText("更多精彩游戏^尽在游戏频道^games.example", 120, 160 - font.getHeight() * 2, 17, graphics1, 16777215, 120, '^');
           graphics1.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(DeviceConfig.isTouch()) {
              graphics1.drawString("确认", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
              graphics1.drawString("退出", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("退出"), 320 - font.getHeight() - 5, Tools.anchor);
           }else {
           graphics1.drawString("退出", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
           graphics1.drawString("确认", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("确认"), 320 - font.getHeight() - 5, Tools.anchor);
           }
        }
        case 12 -> {
           // The banner top is (320 - h) >> 2 minus 10. The animations below are anchored at 160
           // minus that same value, so they move together with the banner.
           graphics1.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight() >> 2) - 10, 0);
           this.animations[0].draw(graphics1, 0, Tools.tickIndex, 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           if (this.phase < 3) {
              this.animations[0].draw(graphics1, this.phase, this.animFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           } else if (this.phase == 3) {
              this.animations[2].draw(graphics1, 0, this.animFrames[0], 120, 160 + 30);
              this.animations[0].drawFrameAt(graphics1, 33, 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
           } else if (this.phase == 4) {
              this.animations[0].draw(graphics1, 3, this.animFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              this.animations[1].draw(graphics1, 0, this.animFrames[1], 120, 160 + 70);
           } else {
              if (this.phase == 5) {
                 this.animations[3].draw(graphics1, 0, this.animFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              if (this.phase == 6) {
                 this.animations[4].draw(graphics1, 0, this.animFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              if (this.phase == 7) {
                 this.animations[4].draw(graphics1, 1, this.animFrames[0], 120, 160 - (320 - this.backgroundImage.getHeight() >> 2) - 10);
              }

              this.animations[1].draw(graphics1, 1, Tools.tickCount, 120, 160 + 70);
           }

           graphics1.setColor(0);
           // Two black bands cover everything above and below an opening centred on the banner.
           // pendingDelay narrows each band, so a growing value opens the view outward.
           graphics1.setClip(0, 0, 240, (320 + this.backgroundImage.getHeight() >> 2) - this.pendingDelay - 10);
           graphics1.fillRect(0, 0, 240, (320 + this.backgroundImage.getHeight() >> 2) - this.pendingDelay - 10);
           // The lower band starts where the opening ends, and its height (960 - h) >> 2 -
           // pendingDelay reaches past the bottom of the screen.
           graphics1.setClip(0, this.pendingDelay + (320 + this.backgroundImage.getHeight() >> 2) - 10, 240, (960 - this.backgroundImage.getHeight() >> 2) - this.pendingDelay);
           graphics1.fillRect(0, this.pendingDelay + (320 + this.backgroundImage.getHeight() >> 2) - 10, 240, (960 - this.backgroundImage.getHeight() >> 2) - this.pendingDelay);
           if (this.phase > 3) {
              this.dialogAlt.draw(graphics1, 10, (320 - this.backgroundImage.getHeight() >> 2) + this.backgroundImage.getHeight() - 5);
           }

           // The clip is reset before the bottom bar, because the band drawing above left it
           // narrowed.
           graphics1.setClip(0, 0, 240, 320);
           graphics1.setColor(0);
           graphics1.fillRect(0, 320 - this.bottomBarImage.getHeight() - 3, 240, this.bottomBarImage.getHeight() + 3);
           this.drawImageClip(graphics1, this.bottomBarImage, 240 - this.bottomBarImage.getWidth() - 3, 320 - this.bottomBarImage.getHeight() - 3, 0, 0, this.bottomBarImage.getWidth(), this.bottomBarImage.getHeight());
        }
        case 13 -> {
           if (this.nextState == 10) {
              // This state can be entered before backgrounds is loaded, so the background is drawn
              // only when it exists. Returning to the game redraws the map scene instead.
              if (this.backgrounds != null && this.backgrounds[0] != null) {
                 graphics1.drawImage(this.backgrounds[0], 0, 0, 20);
              }
           } else if (this.nextState == 81 && this.map != null) {
              this.drawScene(graphics1);
           }

           this.paintArchiveSlots(graphics1);//存档界面
        }case 18 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           Tools.drawWrappedText("是否返回主菜单？", 120, 160 - font.getHeight() * 2, 17, graphics1, 16777215, 120, '^');
           graphics1.drawImage(this.boxImage, 120, 320 - this.boxImage.getHeight() - font.getHeight() - 10, 17);
           if(DeviceConfig.isTouch()) {
              graphics1.drawString("是", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
              graphics1.drawString("否", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("否"), 320 - font.getHeight() - 5, Tools.anchor);
           }else {
           graphics1.drawString("否", 240 - this.boxImage.getWidth() >> 1, 320 - font.getHeight() - 5, Tools.anchor);
           graphics1.drawString("是", 240 - (240 - this.boxImage.getWidth() >> 1) - font.stringWidth("是"), 320 - font.getHeight() - 5, Tools.anchor);
           }
        }
        case 19 -> {
           graphics1.setColor(0);
           graphics1.fillRect(0, 0, 240, 320);
           Tools.drawWrappedText("[游戏暂停]", 120, 160 - font.getHeight(), 17, graphics1, 16777215, 120, '^');
           if(DeviceConfig.isTouch()) {
              graphics1.drawString("返回", 235 - font.stringWidth("返回"), 320 - font.getHeight() - 5, Tools.anchor);
           }else {
           graphics1.drawString("返回", 5, 320 - font.getHeight() - 5, Tools.anchor);
           }
        }
        case 20 -> {
           drawLoading(graphics1);
        }
        case 21 -> {
           this.drawScene(graphics1);
           this.drawStripes(graphics1);
        } case 22, 30, 40, 90, 100, 50, 51, 60, 70, 80, 81, 126 -> {
           this.drawScene(graphics1);
           if (this.state == 80) {
              this.paintCurrentPage(graphics1);
           } else if (this.state == 81) {
              this.paintSlotStrip(graphics1);
           } else if (this.state == 51) {
              this.drawInventory(graphics1);
           } else if (this.state == 50) {
              this.drawDialog(graphics1);
           } else if (this.state == 70) {
              if (this.nextState == 80) {
                 this.paintCurrentPage(graphics1);
              }

              this.drawPopup(graphics1);
           } else if (this.state == 22) {
              this.drawMenu(graphics1);
           } else if (this.state == 126) {
              this.drawHud(graphics1);
           } else if (this.state == 60) {
              if (this.nextState == 80) {
                 this.paintCurrentPage(graphics1);
              } else if (this.nextState == 81) {
                 this.paintSlotStrip(graphics1);
              }
           }
        }
        case 25 -> {
           this.drawPanel(graphics1);
        }
        case 125-> {
           this.drawMinimap(graphics1);
        } case 127 -> {
           this.paintDialogFade(graphics1);
        }
        default -> {
        }
     }
  }
    private void paintTitle(Graphics graphics1) {
        graphics1.setColor(0);
        graphics1.fillRect(0, 0, 240, 320);
        graphics1.drawImage(this.logoImage, 120, (320 - this.logoImage.getHeight() >> 1) - 30, 17);
        graphics1.drawImage(buttonBarImage, 120, 320 - buttonBarImage.getHeight() - 10, 17);
     }
    /**
     * The 16 petal textures are loaded from dataPath. dataPath must be set before this runs. The
     * 20-entry arrays are parallel and indexed by petal slot.
     */
    private void initFlowers() {
        tex_smoke = new Image[16];
        flower_cool = new byte[20];
        wait_smoke_x = new int[20];
        wait_smoke_y = new int[20];
        cur_cool_smoke_x = new byte[20];
        cur_cool_smoke_y = new byte[20];
        flower_action = new int[20];
        cool_smoke = new byte[20];
        for (int i = 0; i < tex_smoke.length; i++) {
            this.tex_smoke[i] = Tools.loadImage(dataPath+"hua" + i + ".p");
        }
    }

    // 随机从顶部或左侧放出一片花瓣，占用第一个空位
    private void spawnFlower() {
        // The top and left spawns use two separate random draws, so a tick may spawn nothing. At
        // most one petal is placed per call, in the first free slot. When all 20 slots are busy,
        // nothing spawns.
        if (Tools.randomInt(0, 10) > 8) {
            for (int i = 0; i < flower_cool.length; i++) {
                if (flower_cool[i] == 0) {
                    // Petals from the top start at y = 0, which is left over from the reset in
                    // paintFlowers. Petals from the left start at x = 0 the same way.
                    wait_smoke_x[i] = Tools.randomInt(0, 240);
                    cur_cool_smoke_x[i] = (byte) (Tools.randomInt(2, 4));
                    cur_cool_smoke_y[i] = (byte) (Tools.randomInt(1, 4));
                    flower_cool[i] = (byte) Tools.randomInt(1, 3);
                    cool_smoke[i] = (byte) Tools.randomInt(2, 3);
                    break;
                }
            }
        } else if (Tools.randomInt(0, 10) < 1) {
            for (int i = 0; i < flower_cool.length; i++) {
                if (flower_cool[i] == 0) {
                    wait_smoke_y[i] = Tools.randomInt(0, 320);
                    cur_cool_smoke_x[i] = (byte) Tools.randomInt(1, 4);
                    cur_cool_smoke_y[i] = (byte) Tools.randomInt(2, 4);
                    flower_cool[i] = (byte) Tools.randomInt(1, 3);
                    cool_smoke[i] = (byte) Tools.randomInt(2, 3);
                    break;
                }
            }
        }
    }

    private void paintFlowers(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < flower_cool.length; i++) {
            if (flower_cool[i] != 0) {
                flower_action[i]++;
                // Kinds 1-4 pick texture bases 0, 4, 8 and 12. spawnFlower only produces kinds 1
                // and 2, because randomInt(1, 3) is stored here.
                switch (flower_cool[i]) {
                case 1:
                    // The frame is flower_action / cool_smoke % 3, so each kind uses three frames
                    // from its own group of four textures. The position is advanced inside the
                    // call, so drawing also moves the petal one step.
                    g.drawImage(tex_smoke[flower_action[i] / cool_smoke[i] % 3], wait_smoke_x[i] += cur_cool_smoke_x[i],
                            wait_smoke_y[i] += cur_cool_smoke_y[i],
                            0);
                    break;
                case 2:
                    g.drawImage(tex_smoke[4 + flower_action[i] / cool_smoke[i] % 3], wait_smoke_x[i] += cur_cool_smoke_x[i],
                            wait_smoke_y[i] += cur_cool_smoke_y[i], 0);
                    break;
                case 3:
                    g.drawImage(tex_smoke[8 + flower_action[i] / cool_smoke[i] % 3], wait_smoke_x[i] += cur_cool_smoke_x[i],
                            wait_smoke_y[i] += cur_cool_smoke_y[i], 0);
                    break;
                case 4:
                    g.drawImage(tex_smoke[12 + flower_action[i] / cool_smoke[i] % 3], wait_smoke_x[i] += cur_cool_smoke_x[i],
                            wait_smoke_y[i] += cur_cool_smoke_y[i], 0);
                    break;
                }
            }
            // A petal is freed once it passes the right or bottom edge. Velocities are always
            // positive, so petals never leave by the top or left. The check also runs on free
            // slots, where x and y are reset to 0.
            if (wait_smoke_x[i] >= 240 || wait_smoke_y[i] >= 320) {
                flower_cool[i] = (byte) 0;
                wait_smoke_x[i] = 0;
                wait_smoke_y[i] = 0;
                flower_action[i] = 0;
            }
        }
    }
   private void paintCarousel(Graphics graphics1) {
          graphics1.drawImage(this.backgrounds[0], 0, 0, 20);
          int itemWidth = this.menuSpriteSheet.getWidth();
          // The sprite sheet stacks 7 menu items vertically, and menuCursor picks the row.
          // menuCursor must stay in 0-6.
          int itemHeight = this.menuSpriteSheet.getHeight() / 7;
          int itemX = 240 - itemWidth >> 1;
          int itemY = 320 - itemHeight - 10;
          int leftArrowX = itemX - this.arrowImages[1].getWidth() - 30;
          int rightArrowX = itemX + itemWidth + 30;
          cursorAnimation.draw(graphics1, 0, Tools.tickIndex, 60, itemY+9);
          cursorAnimation.draw(graphics1, 1, Tools.tickIndex, 60+111, itemY+9);
          Tools.drawRegion(graphics1,this.menuSpriteSheet, 0, this.menuCursor * itemHeight, itemWidth, itemHeight, 0, 240 - itemWidth >> 1, itemY);
            paintFlowers(graphics1);
     }
     void paintArchiveSlots(Graphics graphics1) {
          int top = 2;
          int gap = 2;
          // Each slot is (320 - 2*2 - 2) >> 1 = 157 pixels tall. Shift binds looser than minus, so
          // the whole difference is halved.
          int slotHeight = 320 - (top << 1) - gap >> 1; // 高度：320 - 上下边距 - 间隔，两栏平分
          int margin = 2;
          for (int slot = 0; slot < 2; slot++) {
             // Slot 0 starts at y=2 and slot 1 at 2 + 159 = 161, so the two frames leave a 2-pixel
             // gap and end at 318.
             int slotY = top + slot * (slotHeight + gap);
             this.drawFrame(graphics1, margin, slotY, 240 - (margin << 1), slotHeight, true);
             // A flag of -1 marks an empty slot, and both slots start that way. Only filled slots
             // draw the icon and the save-point text.
             if (this.saveFlags[slot] != -1) {
                this.drawImageClip(graphics1, this.archiveIcon, margin + 5, slotY + (slotHeight - this.archiveIcon.getHeight() >> 1), 0, 0, this.archiveIcon.getWidth(), this.archiveIcon.getHeight());
                graphics1.setClip(margin, slotY, 240 - (margin << 1), slotHeight);
                Tools.drawBorderedString(graphics1, this.archiveTitles[slot], 240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, -1, 0);
                Tools.drawBorderedString(graphics1, "存档点：", margin + 5 + this.archiveIcon.getWidth() + (240 - (margin << 1) - 10 - this.archiveIcon.getWidth() - font.stringWidth(this.archiveInfos[slot]) >> 1), slotY + 4 + fontHeight + (slotHeight - 8 - fontHeight - (fontHeight << 1) >> 1), '\uff00', -1);
                // The selected slot blinks by switching between two colours every half of a
                // 10-tick cycle. Unselected slots use -1 for the first colour argument.
                Tools.drawBorderedString(graphics1, this.archiveInfos[slot], margin + 5 + this.archiveIcon.getWidth() + (240 - (margin << 1) - 10 - this.archiveIcon.getWidth() - font.stringWidth(this.archiveInfos[slot]) >> 1), slotY + 8 + (fontHeight << 1) + (slotHeight - 8 - fontHeight - (fontHeight << 1) >> 1), this.selIndex == slot ? (Tools.tickCount % 10 > 5 ? '\uff00' : '\uffff') : -1, this.selIndex == slot ? 16777215 : 0);
             } else {
                // The clip is narrowed to the title's own box before drawing it, then widened to
                // the whole slot for the placeholder text.
                graphics1.setClip(240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, font.stringWidth(this.archiveTitles[slot]), fontHeight);
                Tools.drawBorderedString(graphics1, this.archiveTitles[slot], 240 - font.stringWidth(this.archiveTitles[slot]) >> 1, slotY + 4, -1, 0);
                graphics1.setClip(margin, slotY, 240 - (margin << 1), slotHeight);
                Tools.drawBorderedString(graphics1, "暂无存档", 240 - font.stringWidth("暂无存档") >> 1, slotY + 8 + font.getHeight() + (slotHeight - 8 - (font.getHeight() << 1) >> 1), this.selIndex == slot ? (Tools.tickCount % 10 > 5 ? 16711680 : '\uffff') : 16711680, this.selIndex == slot ? 16777215 : 0);
             }
          }
   }
    private void paintDialogFade(Graphics graphics1) {
          graphics1.setColor(0);
          graphics1.fillRect(0, 0, 240, 320);
          // The dialog is drawn at 320 + delayTicks, so it stays off-screen unless delayTicks is
          // negative. The banner is then drawn over it after the clip is reset.
          this.dialogAlt.draw(graphics1, 10, 320 + this.delayTicks);
          graphics1.setClip(0, 0, 240, 320);
          graphics1.drawImage(this.backgroundImage, 0, (320 - this.backgroundImage.getHeight() >> 2) - 10, 0);
       }
		 private void paintOptions(Graphics graphics1) {
    	    int textOffset = 30;
    	    int rowTop = 10;
    	    int panelX = 20;
    	    this.drawFrame(graphics1, 0, 0, 240, 320, true);
    	    graphics1.setClip(0, 0, 240, 320);
    	    graphics1.setColor(8929314);
    	    // Each page occupies a third of the screen, so the highlight sits at pageIndex * 320 /
    	    // 3: 3, 109 and 216 for pages 0-2. The panel rows below step by 106.
    	    graphics1.fillRect(3, this.pageIndex * 320 / 3 + 3, 234, 100);
    	    for(int row = 0; row < 3; ++row) {
    	       overlays[row].draw(graphics1, panelX, 106 * row + rowTop);
    	    }
    	   // The graphics context is prepared again because the panel draws may have changed the
    	   // clip or colour.
    	   DeviceConfig.prepare(graphics1);
    	    Tools.drawBorderedString(graphics1, this.musicOn ? "是" : "否", 240 - font.stringWidth("是") >> 1, 213 - textOffset, 0, -1);
    	    Tools.drawBorderedString(graphics1, this.autoMode  ? "是" : "否", 240 - font.stringWidth("是") >> 1, 320 - textOffset, 0, -1);
    	    
    	    int step = 20;
    	    // The bar has four 9-pixel cells spaced 20 pixels apart, spanning 3*20 + 9 = 69
    	    // pixels, so it starts at (240 - 69) >> 1 = 85.
    	    int barX = 240 - 3 * step - 9 >> 1;
    	    int barY = 106 - textOffset-10;
    	
    	    for(int level = 0; level < 4; ++level) {
    	       // The background cell is always drawn. A cell is filled in when its index is below
    	       // sceneLoaded, so sceneLoaded 0-4 lights 0-4 cells.
    	       this.drawImageClip(graphics1, this.musicBgImage, barX + level * 20, barY, level * 9, 0, 9, 14);
    	       if (level < sceneLoaded) {
    	          this.drawImageClip(graphics1, this.musicIcon, barX + level * 20, barY, level * 9, 0, 9, 14);
    	       }
    	    }
    	 
    	    int leftArrowX = (240 - font.stringWidth("是") >> 1) - 10 - this.arrowImages[1].getWidth() - Tools.tickIndex % 3;
    	    int rightArrowX = (240 + font.stringWidth("是") >> 1) + 10 + Tools.tickIndex % 3;
    	    int spare = 0;
    	    switch(this.pageIndex) {
    	    case 0:
    	       // The left arrow shows only above the minimum and the right arrow only below the
    	       // maximum, so each arrow marks a direction that is still allowed.
    	       if (sceneLoaded > 0) {
    	          Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, barX - 15 - this.arrowImages[1].getWidth() - Tools.tickIndex % 3, barY + (14 - this.arrowImages[1].getHeight() >> 1));
    	       }
    	    
    	       if (sceneLoaded < starLevels.length - 1) {
    	          Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, barX + 24 + step * 3 + Tools.tickIndex % 3, barY + (14 - this.arrowImages[1].getHeight() >> 1));
    	       }
    	       break;
    	    case 1:
    	       int arrowY = 213 - textOffset + (font.getHeight() - this.arrowImages[1].getHeight() >> 1);
    	       Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, leftArrowX, arrowY);
    	       Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, rightArrowX, arrowY);
    	        break;
    	    case 2:
    	       // barY is reused here as the arrow row for the third page. The volume bar has
    	       // already been drawn, so changing it does not move the bar.
    	       barY = 320 - textOffset + (font.getHeight() - this.arrowImages[1].getHeight() >> 1);
    	       Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 0, leftArrowX, barY);
    	       Tools.drawRegion(graphics1, this.arrowImages[1], 0, 0, this.arrowImages[1].getWidth(), this.arrowImages[1].getHeight(), 2, rightArrowX, barY);
    	       break;
    	    default:
    	    	break;
    	    }
    	  
    	    if(DeviceConfig.isTouch()) {
    	    Tools.drawRegion(graphics1, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 240 - backImage.getWidth() - 8 - Tools.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);
    	    }else {
    	    	 Tools.drawRegion(graphics1, backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 2, 8 + Tools.tickCount / 4 % 3, 320 - backImage.getHeight() - 8);  
    	    	
    	    }
    	 }
}
