package unnamed;

import com.fenroto.client.DoMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable, GameListener
{
  private GameCanvas parentCanvas;
  public static Font font = Input.defaultFont;
  private static int fontHeight = font.getHeight();
  private byte state;
  private byte nextState;
  private Image panelImage;
  private Image buttonPressedImage;
  private Image arrowImage;
  private Image arrowImage2;
  private String downloadUrl = "http://portal.example/gamecms/go/jpgd";
  private TextPager activeWidget;
  private Image backgroundImage;
  private TextPager dialogAlt;
  private int pendingDelay;
  ArgReader renderer;
  private byte mode;
  private byte selIndex;
  private byte selectedRole;
  private String[] archiveTitles = {"\u81ea\u52a8\u5b58\u6863", "\u73a9\u5bb6\u5b58\u6863"};
  private byte bagItems[] = {-1, -1};
  String[] modeNames = {"Auto", "player"};
  private byte animMode;
  private int camStepX;
  private int camStepY;
  private int camTargetX;
  private int camTargetY;
  private int cellWidth;
  private int cellHeight;
  private int animCount;
  private int animLimit;
  private int gridRight;
  private int gridBottom;
  private Actor actors[];
  private int actorTargets[];
  private int actorX[];
  private int actorY[];
  private int actorDelay[];
  private boolean followHero;
  public GameEngine map;
  public int cameraX;
  public int selectedIndex;
  static SpriteData[] sprites;
  static Animation2 effectPool[];
  public Vector effects2 = new Vector(10, 2);
  public boolean quitRequested;
  private byte bannerTimer;
  private int bannerSlide;
  private int bannerTextOffset;
  private String bannerText;
  private Vector msgQueue = new Vector(10);
  private byte menuCursor;
  private byte pageIndex;
  private byte phase2;
  private byte difficulty;
  private boolean introStarted;
  private boolean coverLoaded;
  static MusicPlayer bgMusic;
  static byte sceneLoaded;
  static final byte[] starLevels = {0, 25, 50, 75, 100};
  private boolean musicOn;
  private boolean autoMode;
  static TextPager[] overlays = new TextPager[3];
  private Image buttonBarImage;
  private Image boxImage;
  private Image[] buttonImages;
  private Image backBuffer;
  private Image coinImage;
  public static int cooldowns[];
  private int dialogTimer;
  private Actor focusActor;
  private int frameSkip = 4;
  public static int battleStage;
  public static int coins;
  public static int[] panelPositions;
  public static byte pathProgress;
  public static boolean stepBlocked;
  private Image hudImage;
  private int frameCounter;
  private int menuTimer;
  private int menuOffset;
  private int mapId;
  public Companion player;
  public boolean isLoaded;
  boolean canMoveHero;
  public boolean heroLocked;
  private boolean canAutoPlay;
  private boolean bag;
  private int listOffset;
  private int listSize;
  private boolean paused;
  private boolean finishing;
  private int shakeX;
  private int shakeY;
  public boolean inputBlocked;
  public byte prevState;
  private int fadeLevel;

  // Moves the actor by its pending offset, split into steps no larger than (stepX, stepY) along its direction.
  boolean moveActor(Actor actor, int stepX, int stepY)
  {
    int dx = actor.velX;
    int dy = actor.velY;
    if (actor.stage == 0) {
      // The hero (stage 0) gets its speed bonus added away from zero on each axis, so a bonus of 2
      // turns velX -6 into -8 and velX 6 into 8.
      if (dx < 0) dx -= ((Companion)actor).speedBonus;
      else if (dx > 0) dx += ((Companion)actor).speedBonus;
      if (dy < 0) dy -= ((Companion)actor).speedBonus;
      else if (dy > 0) dy += ((Companion)actor).speedBonus;
    }
    // Small enough to finish in one move; the whole pending offset is applied at once, and a
    // blocked target cell fails the move without moving.
    if ((Math.abs(dx) <= Math.abs(stepX)) && (Math.abs(dy) <= Math.abs(stepY))) {
      if (canStep(actor)) {
        actor.moveBy(dx, dy);
        if (actor.stage == 0) updateTileInfo();
        return true;
      }
      return false;
    }
    int unitX = 0;
    int unitY = 0;
    int restX = 0;
    int restY = 0;
    int steps = 0;
    // Directions 0-3 are the four straight axes; 11, 12, 21 and 22 step a full stepY vertically
    // with half of it sideways, and 31-42 step a full stepX horizontally with half of it
    // vertically. Any other direction leaves steps and the remainders at zero, so the move returns
    // true without moving.
    switch (actor.dir) {
    case 0:
      unitX = 0;
      unitY = -stepY;
      // The pending offset and the unit step share a sign here, so steps is positive. For example,
      // dy -20 with stepY 8 gives unitY -8, steps 2 and restY -4.
      steps = dy / unitY;
      restX = 0;
      restY = dy % stepY; break;
    case 1:
      unitX = 0;
      unitY = stepY;
      steps = dy / unitY;
      restX = 0;
      restY = dy % stepY; break;
    case 2:
      unitX = -stepX;
      unitY = 0;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = 0; break;
    case 3:
      unitX = stepX;
      unitY = 0;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = 0; break;
    case 11:
      // The shift binds after the unary minus, so this is (-stepY) >> 1. For an odd stepY such as
      // 7 that gives -4, while the remainder below divides by 3.
      unitX = -stepY >> 1;
      unitY = -stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 12:
      unitX = stepY >> 1;
      unitY = -stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 21:
      unitX = -stepY >> 1;
      unitY = stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 22:
      unitX = stepY >> 1;
      unitY = stepY;
      steps = dy / unitY;
      restX = dx % (stepY >> 1);
      restY = dy % stepY; break;
    case 31:
      unitX = -stepX;
      unitY = -stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 32:
      unitX = -stepX;
      unitY = stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 41:
      unitX = stepX;
      unitY = -stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    case 42:
      unitX = stepX;
      unitY = stepX >> 1;
      steps = dx / unitX;
      restX = dx % stepX;
      restY = dy % (stepX >> 1); break;
    default:
      break;
    }

    // Each unit step is checked before it is applied, so a blocked step stops the actor partway
    // and leaves the steps already taken in place.
    for (int i = 0; i < steps; i++) {
      if (!canMoveBy(actor, unitX, unitY)) return false;
      actor.moveBy(unitX, unitY);
      if (actor.stage == 0) updateTileInfo();
    }

    // The leftover smaller than one unit is applied last, as a single step.
    if ((restY != 0) || (restX != 0)) {
      if (!canMoveBy(actor, restX, restY)) return false;
      actor.moveBy(restX, restY);
      if (actor.stage == 0) updateTileInfo();
    }
    return true;
  }

  private void updateMessage()
  {
    switch (bannerTimer) {
    case 0:
      if (msgQueue.size() > 0) {
        startBanner((String) msgQueue.elementAt(0));
        msgQueue.removeElementAt(0);
      }
      break;
    case 1:
      // Slide-in phase: the banner moves 10 per tick until it passes 63, then snaps to 73 and
      // starts scrolling its text.
      if (bannerSlide < 63) {
        bannerSlide += 10;
        break;
      }
      bannerSlide = 73;
      bannerTimer = 2;
      break;
    case 2:
      bannerTextOffset += 6;
      // Scrolling ends once the whole text plus the 146 - 8 banner margin has scrolled past.
      // Clearing bannerTimer to 0 lets the next queued message start on a later tick.
      if (bannerTextOffset > font.stringWidth(bannerText) + 146 - 8) {
        bannerTextOffset = font.stringWidth(bannerText) + 146 - 8;
        bannerTimer = 0;
        bannerText = null;
      }
      break;
    default:
      break;
    }
  }

  void updateCamera()
  {
    boolean done = false;
    // Mode 0 eases each axis toward its target by a fixed step, clamping so it never overshoots.
    // Mode 1 instead adds the step exactly animLimit times, whatever the target.
    if (animMode == 0) {
      if (cameraX < camTargetX) {
        cameraX += camStepX;
        if (cameraX > camTargetX) {
          cameraX = camTargetX;
        }
      }
      else if (cameraX > camTargetX) {
        cameraX -= camStepX;
        if (cameraX < camTargetX) {
          cameraX = camTargetX;
        }
      }
      if (selectedIndex < camTargetY) {
        selectedIndex += camStepY;
        if (selectedIndex > camTargetY) {
          selectedIndex = camTargetY;
        }
      }
      else if (selectedIndex > camTargetY) {
        selectedIndex -= camStepY;
        if (selectedIndex < camTargetY) {
          selectedIndex = camTargetY;
        }
      }
      if ((cameraX == camTargetX) && (selectedIndex == camTargetY)) done = true;
    }
    else if (animMode == 1) {
      if (animCount < animLimit) {
        animCount += 1;
        cameraX += camStepX;
        selectedIndex += camStepY;
      }
      else {
        done = true;
      }
    }
    map.scrollTo(cameraX, selectedIndex);
    refreshVisibleActors();
    // When the camera move ends, input is cleared and control goes back to state 30 with the
    // script resumed.
    if (done) {
      Input.resetKeys();
      state = 30;
      renderer.resume();
    }
  }

  void updateTimer()
  {
    gridRight += 1;
    refreshVisibleActors();
    // gridRight counts up once per tick. The wait ends once it passes gridBottom.
    if (gridRight > gridBottom) {
      state = 30;
      if (mode == 2) renderer.resume();
      Input.resetKeys();
    }
  }

  void updateActors()
  {
    refreshVisibleActors();
    boolean finished = true;
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] == null) continue;
      if (actorX[i] != 0) {
        // A per-tick speed actorX moves the actor until the distance travelled, actorDelay,
        // reaches actorY. The last tick is clamped to land exactly on actorY, which then puts the
        // actor back to action 0.
        if (actorDelay[i] < actorY[i] - actorX[i]) actorDelay[i] += actorX[i];
        else actorDelay[i] = actorY[i];
        if (actorDelay[i] >= actorY[i]) {
          actors[i].setAction((byte) 0);
        }
        else {
          actors[i].setAction((byte) 1);
          switch (actorTargets[i]) {
          case 0:
            actors[i].moveBy(0, -actorX[i]);
            break;
          case 1:
            actors[i].moveBy(0, actorX[i]);
            break;
          case 2:
            actors[i].moveBy(-actorX[i], 0);
            break;
          case 3:
            actors[i].moveBy(actorX[i], 0);
            break;
          default:
            break;
          }

          if (actors[i] == player) {
            if (followHero) updateCamera2();
            else {
              // The view is kept centred on the player in a 240x320 screen and clamped to the map
              // edges. For example, player.x 100 gives 0, and player.x 500 on a 600-wide map gives
              // 360.
              cellWidth = (player.x - 120);
              if (cellWidth < 0) cellWidth = 0;
              else if (cellWidth > map.width - 240) cellWidth = (map.width - 240);
              cellHeight = (player.y - 160);
              if (cellHeight < 0) cellHeight = 0;
              else if (cellHeight > map.height - 320) cellHeight = (map.height - 320);
            }
          }

          finished = false;
        }
      }
      else if (actorDelay[i] > 0) {
        actorDelay[i] -= 1;
        actors[i].nextFrame();
        actors[i].setAction((byte) 1);
        finished = false;
      } else {
        actors[i].setAction((byte) 0);
      }
    }
    // The per-actor arrays are dropped only after every actor is done, so a new batch can be set
    // up from scratch.
    if (finished) {
      actors = null;
      actorTargets = null;
      actorX = null;
      actorY = null;
      actorDelay = null;
      state = 30;
      if (mode == 2) renderer.resume();
      Input.resetKeys();
    }
  }

  public void hideNotify() {
    // Repeated hide calls must not overwrite prevState with 19, or the resume in state 19 would
    // return to the pause screen itself.
    if (state == 19) return;
    // Music is closed only if it is enabled (sceneLoaded, the volume level, is nonzero).
    // showNotify and the resume in state 19 reopen it.
    if (sceneLoaded != 0) {
      bgMusic.close();
      bgMusic = null;
    }
    prevState = state;
    state = 19;
  }

  protected void showNotify() {
    if ((bgMusic == null) && (state != 19))
      playMusic();
  }

  protected void keyPressed(int keyCode)
  {
    if (inputBlocked) {
      return;
    }
    Input.pressKey(keyCode);
    Input.onPressed();
  }

  protected void keyReleased(int keyCode)
  {
    if (inputBlocked) {
      return;
    }
    Input.releaseKey(keyCode);
    Input.onReleased();
  }

  public void pointerPressed(int x, int y) {
    if (buttonImages != null) {
      if (buttonImages[0] == null) return;
      for (int i = 0; i < 6; i++) {
        // Six 22-pixel touch buttons start at x 60 along the bottom edge, with their height taken
        // from the first button image. Each maps to a key code.
        if (overlaps(x, y, 1, 1, 60 + i % 6 * 22, 320 - buttonImages[0].getHeight(), 22, 22)) {
          if (i == 0) Input.simulateKey(12);
          if (i == 1) Input.simulateKey(14);
          if (i == 2) Input.simulateKey(18);
          if (i == 3) Input.simulateKey(20);
          if (i == 4) Input.simulateKey(22);
          if (i == 5) Input.simulateKey(21);
        }
      }
      if ((x > 0) && (x < 120) && (y > 0) && (y < 40)) {
        Input.simulateKey(11);
      }
    }

    // The bottom corners of the 240x320 screen act as the left (9) and right (10) soft keys.
    if ((x > 0) && (x < 50) && (y > 270) && (y < 320)) {
      Input.simulateKey(9);
    }
    else if ((x > 190) && (x < 240) && (y > 270) && (y < 320))
      Input.simulateKey(10);
  }

  public void pointerReleased(int x, int y)
  {
  }

  // True when the rectangle (x1, y1, w1, h1) intersects the rectangle (x2, y2, w2, h2).
  public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    // Edges that only touch still count as overlapping, because each comparison is strict.
    return ((y2 + h2 < y1 ? 1 : 0) | (y2 > y1 + h1 ? 1 : 0) | (x2 + w2 < x1 ? 1 : 0) | (x2 > x1 + w1 ? 1 : 0)) == 0;
  }

  public void updateInput()
  {
    // Releasing any key stops the hero walking and clears all key state, so a move lasts only
    // while a key is held.
    if (Input.anyReleased()) {
      if (state == 30) {
        if (canMoveHero) {
          canMoveHero = false;
          if (player.action == 1) player.setAction((byte) 0);
        }
      } else if (
        (state == 50) || 
        (state == 81) || 
        (state == 80))
      {
        if (player.action == 1) {
          player.setAction((byte) 0);
          canMoveHero = false;
        }
      }
      canAutoPlay = false;
      Input.resetKeys();
    }
  }

  public void updateState()
  {
    if (!Input.anyPressed()) return;
    switch (state) {
    case 30:
      // With SMALL set to 1, left, right and fire pick one of three lanes (0, 2, 1) through
      // panelPositions. This works only while coins is 0 and battleStage is below 17, and each
      // choice advances battleStage by one.
      if (ArgReader.get("SMALL").getInt() == 1) {
        if (Input.isLeft()) {
          if ((coins == 0) && (battleStage < 17))
          {
            if (!stepBlocked) {
              if (coins <= 0) coins = 2;
              battleStage += 1;
              pathProgress = 0;
              player.x = panelPositions[0];
            }
          }
        } else if (Input.isRight() && !stepBlocked) {
          if ((coins == 0) && (battleStage < 17))
          {
            if (coins <= 0) coins = 2;
            battleStage += 1;
            pathProgress = 2;
            player.x = panelPositions[2];
          }
        }
        else if ((Input.isFirePressed(true)) && 
          (!stepBlocked) && 
          (coins == 0) && (battleStage < 17))
        {
          if (coins <= 0) coins = 2;
          battleStage += 1;
          pathProgress = 1;
          player.x = panelPositions[1];
        }
      }
      else updatePlayerInput();
      break;
    case 3:
      if (Input.isUp()) {
        if (pageIndex > 0) {
          // The scroll of the page being left is reset, so returning to it starts at the top.
          overlays[pageIndex].scrollOffset = 0;
          pageIndex = (byte)(pageIndex - 1);
        }
      }
      else if (Input.isDown()) {
        if (pageIndex < 2) {
          overlays[pageIndex].scrollOffset = 0;
          pageIndex = (byte)(pageIndex + 1);
        }
      }
      else if (Input.isPressed(2, true)) {
        switch (pageIndex) {
        case 0:
          // Volume level 0 means music off, so stepping down to 0 closes the player and stepping
          // up from 0 opens a new one. Levels 1-4 map to volumes 25-100 in starLevels.
          if (sceneLoaded > 0) {
            sceneLoaded = (byte)(sceneLoaded - 1);
            if (sceneLoaded == 0) {
              bgMusic.close();
              bgMusic = null;
            } else {
              bgMusic.stop();
              bgMusic.setVolume(starLevels[sceneLoaded]);
              bgMusic.start();
            }
          }
          break;
        case 1:
          musicOn = (!musicOn);
          break;
        case 2:
          autoMode = (!autoMode);
          break;
        default:
          break;
        }
      }
      else if (Input.isPressed(3, true)) {
        switch (pageIndex) {
        case 0:
          if (sceneLoaded < starLevels.length - 1) {
            sceneLoaded = (byte)(sceneLoaded + 1);
            if (sceneLoaded == 1) {
              playMusic();
            } else {
              bgMusic.stop();
              bgMusic.setVolume(starLevels[sceneLoaded]);
              bgMusic.start();
            }
          }
          break;
        case 1:
          musicOn = (!musicOn);
          break;
        case 2:
          autoMode = (!autoMode);
          break;
        default:
          break;
        }
      }
      else if (Input.isPressed(10, true)) {
        // Leaving the settings screen saves them.
        state = nextState;
        saveSettings();
      }
      break;
    case 2:
      if (Input.isPressed(10, true)) {
        activeWidget = null;
        state = nextState;
      }
      break;
    case 1:
      if (Input.isPressed(10, true)) {
        activeWidget = null;
        state = nextState;
      }
      break;
    case 6:
      loadSettings();
      if (Input.isPressed(10, true)) {
        sceneLoaded = 0;
        saveSettings();
        state = 7;
      } else if ((Input.isFirePressed(true)) || 
        (Input.isPressed(9, true)))
      {
        // Starting with music when it was off picks volume level 2, that is 50.
        if (sceneLoaded == 0) sceneLoaded = 2;
        saveSettings();
        state = 7;
        playLogoMusic();
      }
      break;
    case 8:
      if ((Input.isPressed(9, true)) || 
        (Input.isFirePressed(true))) {
        DoMidlet.instance.gotoURL(downloadUrl);
        DoMidlet.instance.exit();
      } else if (Input.isPressed(10, true))
        state = 10;
      break;
    case 9:
      if ((Input.isPressed(9, true)) || 
        (Input.isFirePressed(true))) {
        state = nextState;
      } else if (Input.isPressed(10, true)) {
        // nextState takes on the current state here, which is 9.
        nextState = state;
        state = 11;
      }
      break;
    case 11:
      if ((Input.isPressed(9, true)) || 
        (Input.isFirePressed(true))) {
        DoMidlet.instance.gotoURL(downloadUrl);
        DoMidlet.instance.exit();
      } else if (Input.isPressed(10, true)) {
        DoMidlet.instance.exit();
      }
      break;
    case 10:
      if (introStarted) {
        if (Input.isLeft()) {
          menuCursor = (byte)(menuCursor - 1);
          // The main menu has seven entries, 0-6, and wraps in both directions.
          if (menuCursor < 0) menuCursor = 6;
          coverLoaded = true;
          difficulty = 0;
          phase2 = 1;
        } else if (Input.isRight()) {
          menuCursor = (byte)(menuCursor + 1);
          if (menuCursor > 6) menuCursor = 0;
          coverLoaded = true;
          difficulty = 0;
          phase2 = 1;
        }
        if (Input.isFirePressed(true))
        {
          switch (menuCursor) {
          case 0:
            finishing = true;
            setHint("start.s");
            initResources();
            startBattle(0);
            // A new game begins with every skill slot unset. -1 is what triggers the "set a skill"
            // message in updatePlayerInput.
            for (int i = 0; i < cooldowns.length; i++) {
              cooldowns[i] = -1;
            }
            player.buffs.entries.addElement(new TextItem(effectPool[8], 2));
            state = 20;
            break;
          case 1:
            finishing = false;
            loadSaveNames("yitian_recordTitle");
            nextState = 10;
            state = 13;
            break;
          case 2:
            activeWidget = new TextPager(helpText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
            nextState = state;
            state = 1;
            break;
          case 3:
            pageIndex = 0;
            nextState = state;
            state = 8;
            break;
          case 4:
            pageIndex = 0;
            nextState = state;
            state = 3;
            break;
          case 5:
            activeWidget = new TextPager(aboutText, 200, 280, font.getHeight() / 10, font.getHeight(), font);
            nextState = state;
            state = 2;
            break;
          case 6:
            nextState = state;
            state = 9;
            break;
          default:
            break;
          }
        }
      }
      break;
    case 12:
      if (Input.isPressed(10, true)) {
        state = 21;
        unloadStartAssets();
        finishing = false;
      }
      break;
    case 13:
      if (Input.isUp()) {
        selIndex = (byte)(selIndex - 1);
        // Archive selection wraps around both ends of archiveTitles.
        if (selIndex < 0) selIndex = (byte)(archiveTitles.length - 1);
      }
      else if (Input.isDown()) {
        selIndex = (byte)(selIndex + 1);
        if (selIndex >= archiveTitles.length) selIndex = 0;
      }
      else if ((Input.isPressed(9, true)) || 
        (Input.isFirePressed(true))) {
        // A slot whose bagItems entry is -1 is empty and can't be loaded.
        if (bagItems[selIndex] != -1) {
          selectedRole = selIndex;
          initResources();
          loadGame(new StringBuffer().append("yitian").append(modeNames[selIndex]).toString());
          mapId = ArgReader.get("MAP").getInt();
          // MAP 0 means the save is at the start. The start script runs with the role type taken
          // from the slot; otherwise the script named "<mapId>.s" runs.
          if (mapId == 0) {
            setHint("start.s");
            ArgReader.put("roleType", new Command(bagItems[selIndex]));
          }
          else
          {
            setHint(new StringBuffer().append(mapId).append(".s").toString());
          }
        }
      } else if (Input.isPressed(10, true))
        state = nextState;
      break;
    case 125:
      handleState125();
      break;
    case 126:
      handleState126();
      break;
    case 18:
      if ((Input.isPressed(9, true)) || 
        (Input.isFirePressed(true))) {
        unloadBattleUiAssets();
        loadMainMenuAssets();
        // The break skips the state-81 check below, so a single press can't act on both keys.
        break;
      }
      if (Input.isPressed(10, true))
        state = 81;
      break;
    case 22:
      handleState22();
      break;
    case 19:
      if (Input.isPressed(10, true)) {
        playMusic();
        state = prevState;
      }
      break;
    case 50:
      handleState50();
      break;
    case 80:
      handleState80();
      break;
    case 51:
      handleMenuInput();
      break;
    case 25:
      handleState25();
      break;
    case 70:
      handleState70();
      break;
    case 81:
      handleState81();
      break;
    default:
      break;
    }
  }

  void moveHeroX(int amount) {
    player.moveX(amount);
  }

  void moveHeroY(int amount) {
    player.moveY(amount);
  }

  void useSkill(int skillIndex) {
    player.skillQueued = true;
    player.castSkill(skillIndex);
    renderer.suspend();
  }

  // The action code packs the action (code / 4) and the facing direction (code % 4).
  void setActorState(int eid, int action, boolean fail) {
    Actor localActor = findEntityById(eid);
    // For example, action 9 gives action index 2 and direction 1.
    int actionIndex = action / 4;
    localActor.dir = (byte)(action % 4);
    localActor.setAction((byte)actionIndex);
    localActor.actionSet = true;
    localActor.failed = fail;
    renderer.suspend();
  }

  void clearActorFlag(int eid) {
    findEntityById(eid).failed = false;
  }

  void killActor(int eid) {
    findEntityById(eid).setAction((byte)3);
  }

  void setActorFlag(int eid, boolean enable) {
    Actor localActor = findEntityById(eid);
    localActor.active = enable;
    if (enable) localActor.activate();
  }

  private void updatePlayerInput()
  {
    canMoveHero = false;
    if ((heroLocked) || (player.isBusy())) return;
    if (player.controlLock == 0) {
      if (Input.isUp()) {
        player.setDirection((byte) 0);
        canMoveHero = true;
      } else if (Input.isDown()) {
        player.setDirection((byte) 1);
        canMoveHero = true;
      } else if (Input.isLeft()) {
        player.setDirection((byte) 2);
        canMoveHero = true;
      } else if (Input.isRight()) {
        player.setDirection((byte) 3);
        canMoveHero = true;
      }
      if (canMoveHero) {
        // While the hero walks, a focused enemy is turned back to its own moving direction.
        if ((focusActor != null) && (focusActor instanceof Enemy)) focusActor.setDirection(((Enemy)focusActor).moveDir);
        player.setAction((byte) 1);
      }
      if (isLoaded) {
        if (Input.isPressed(12, true)) {
          // Each skill key is ignored, with a message, until its cooldown slot has a skill set.
          if (cooldowns[0] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(0);
        } else if (Input.isPressed(14, true)) {
          if (cooldowns[1] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(1);
        } else if (Input.isPressed(18, true)) {
          if (cooldowns[2] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(2);
        } else if (Input.isPressed(20, true)) {
          if (cooldowns[3] == -1) {
            addMessage("{fc=s0,bc=-1}请设置技能"); return;
          }

          player.castSkill(3);
        }
      }
    }
    if (Input.isFirePressed(true)) {
      canAutoPlay = true;
      bag = false;
      if (player.controlLock == 0)
      {
        // Talking turns the facing actor toward the hero and runs its script. bag records that a
        // talk has started.
        focusActor = findPendingEntity();
        if ((focusActor != null) && (focusActor.imageNameA != null)) {
          Input.resetKeys();
          // The talked-to actor turns to face the hero.
          switch (player.dir) {
          case 0:
            focusActor.setDirection((byte) 1);
            break;
          case 1:
            focusActor.setDirection((byte) 0);
            break;
          case 2:
            focusActor.setDirection((byte) 3);
            break;
          case 3:
            focusActor.setDirection((byte) 2);
            break;
          default:
            break;
          }

          // A roaming actor (moveRange above 0) is stopped so it stays put during the talk.
          if (focusActor.moveRange > 0) focusActor.setAction((byte) 0);
          bag = true;
          setHint(focusActor.imageNameA);
        }
      }
    }
    if (Input.isPressed(11, true)) {
      quitRequested = (!quitRequested);
    }
    else if (Input.isPressed(9, true)) {
      loadUi12();
    }
    else if (Input.softKeysSwapped()) {
      if (Input.isPressed(9, true))
        enterMenuMode();
    }
    else if (Input.isPressed(10, true)) {
      enterMenuMode();
    }
    if (Input.isPressed(22, true))
      useQuickSlot(4);
    else if (Input.isPressed(21, true))
      useQuickSlot(5);
  }
}
