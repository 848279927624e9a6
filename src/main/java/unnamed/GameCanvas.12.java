package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
  extends Canvas
  implements Runnable, ScriptHost
{ private GameCanvas parentCanvas;
  public static Font font = Keys.defaultFont;
  private static int fontHeight = font.getHeight();
  private byte state = 0;
  private byte nextState = 0;
  private Image logoImage;
  private Image arrowImage2;
  private Image buttonBarImage;
  private Image boxImage;
  private TextBox activeWidget;
  private Animation[] animations;
  private Image backgroundImage;
  private Image bottomBarImage;
  private TextBox dialogAlt;
  ArgReader renderer;
  private String hint;
  private byte mode = 0;
  private Image archiveIcon;
  String[] modeNames = { "Auto", "player" };
  private byte captionMode;
  private TextBox captionBox;
  private Vector messageBoxes = new Vector();
  private Vector messageKinds = new Vector();
  private byte animMode;
  private int camStepX;
  private int camStepY;
  private boolean mapLoaded;
  private int camTargetX;
  private int camTargetY;
  private int cellWidth;
  private int cellHeight;
  private int animCount;
  private int animLimit;
  private int gridRight;
  private int scrollTarget;
  private Actor[] actors;
  private int[] actorTargets;
  private int[] actorX;
  private int[] actorY;
  private int[] actorDelay;

  /**
   * Sets the follow-up script hint only when every live enemy on the map is defeated; actors at
   * stage 0 or 9 and non-enemies are ignored. Any live enemy returns early with no hint.
   */
  void checkStageClear()
  {
    if (mapId == 101)
    {
      if (ArgReader.getVar("ST").intValue() == 102)
      {
        for (int i = 0; i < actors2.size(); i++)
        {
          Actor actor = (Actor)actors2.elementAt(i);
          if ((actor.stage != 9) && (actor.stage != 0) && (actor instanceof Enemy) && !((Enemy)actor).isDefeated()) {
            return;
          }
        }
        setHint("101s3.s");
      }
    }
    else if ((mapId == 115) && (ArgReader.getVar("ST").intValue() == 1151))
    {
      for (int i = 0; i < actors2.size(); i++)
      {
        Actor actor = (Actor)actors2.elementAt(i);
        if ((actor.stage != 9) && (actor.stage != 0) && (actor instanceof Enemy) && !((Enemy)actor).isDefeated()) {
          return;
        }
      }
      setHint("115s1.s");
    }
  }

  /**
   * Draws 16 black bands, 320 / 20; even rows use offset A and odd rows use offset B, so the two
   * offsets slide alternate bands in from opposite sides.
   */
  void drawStripes(Graphics graphics)
  {
    graphics.setColor(0);
    int rowHeight = 20;
    int rows = 320 / rowHeight;
    for (int row = 0; row < rows; row++)
    {
      // Rows step 21 pixels but each band is only 18 tall, leaving a gap of 3 between bands; the
      // clip keeps the fill inside the band.
      graphics.setClip(row % 2 == 0 ? stripeOffsetA : stripeOffsetB, row * (rowHeight + 1), 240, rowHeight - 2);
      graphics.fillRect(row % 2 == 0 ? stripeOffsetA : stripeOffsetB, row * (rowHeight + 1), 240, rowHeight - 2);
    }
  }

  static int stripeOffsetA;

  static int stripeOffsetB;
  boolean bossActive;

  // Slides the stripe halves together (bossActive) or apart, switching state when done.
  void scrollStripes() {
    if (bossActive)
    {
      // Checking A before B means the state change happens on B's finishing step, so both halves
      // should start the same distance apart to meet together.
      if (stripeOffsetA < -20) {
        stripeOffsetA += 20;
      }
      else
      {
        stripeOffsetA = 0;
      }

      if (stripeOffsetB > 20) {
        stripeOffsetB -= 20;
      }
      else
      {
        stripeOffsetB = 0;
        state = 126;
      }
    } else {
      if (stripeOffsetA > -180) {
        stripeOffsetA -= 60;
      }
      else {
        stripeOffsetA = -240;
      }
      if (stripeOffsetB < 180) {
        stripeOffsetB += 60;
      }
      else {
        stripeOffsetB = 240;
        state = 30;
        if (renderer != null)
        {
          renderer.resume();
        }
      }
    }
  }
  public void setHint(String hint) {
    this.hint = hint;
  }

  /**
   * Shows the loading screen: it resets battle and level counters, picks a random tip and opens
   * the stripes at offset 0 in state 20.
   */
  public void showCaption(String text)
  {
    Keys.clearKeys();


    this.caption = text;
    this.bounceFrames = 0;
    this.bodyOffset = font.stringWidth(text);
    // The caption starts one full text width to the left so it can slide in from off-screen.
    this.bodyWidth = (-this.bodyOffset);
    try {
      resetBattleState();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    this.dialogTimer = -1;
    this.lastTileY = -1;
    this.clearCounter = 0;
    this.levelComplete = false;
    // The random tip index uses randomInt(0, tips.length); this stays in range only if the upper
    // bound is exclusive.
    this.captionBox = new TextBox("{fc=205281,bc=0}" + tips[randomInt(0, tips.length)], 210, 100, font.getHeight() / 3, font.getHeight(), font);

    this.captionBox.centerVertically();
    stripeOffsetB = 0; stripeOffsetA = 0;

    this.state = 20;
  }

  /**
   * Keys are cleared before loading so a press held during the transition is not handled by the
   * new scene.
   */
  public void startScene()
  {
    Keys.clearKeys();
    loadStage(mapId + ".sm");
    this.isLoaded = true;
    loadMapImages();
    this.acceptingInput = false;
    this.levelComplete = true;
    this.bossActive = false;
    this.player.moveMode = 1;

    // In mode 1 the script reader pauses right after the scene loads.
    if (this.mode == 1)
      this.renderer.suspend();
  }

  public void showPopup(String mapName)
  {
    this.map = new MapView(240, 320);
    this.map.load(mapName, true);

    this.renderer.suspend();
  }

  public void onResize(int width, int height)
  {
  }

  public int randomInt(int min, int max)
  {
    return Util.randomInt(min, max);
  }

  /**
   * Resolves a portrait: an explicit name gives "<name>.p"; otherwise a few fixed speaker names
   * map to files. One name returns the archive icon with no load, and unknown names give null. A
   * failed load is printed and also yields null.
   */
  private Image loadPortrait(String name, String portrait) {
    String fileName = null;
    Image image = null;
    if ((portrait != null) && (!portrait.equals("")))
      fileName = portrait + ".p";
    else if (name.equals("张无忌")) {
      return this.archiveIcon;
    }
    else if (name.equals("小昭"))
      fileName = "xz.p";
    else if (name.equals("宋青书"))
      fileName = "sqs.p";
    else if (name.equals("灭绝"))
      fileName = "mjst.p";
    else if (name.equals("灭绝师太"))
      fileName = "mjst.p";
    else if (name.equals("张翠山"))
      fileName = "zwj.p";
    else if (name.equals("火工头陀")) {
      fileName = "hgtt.p";
    }

    if (fileName != null)
      try
      {
        image = Util.loadImage("/pic/" + fileName);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    else {
      image = null;
    }

    return image;
  }

  public void setCharacter(String title, String text, String portrait) {
    this.bodyTitle = title;
    this.coinImage = loadPortrait(title, portrait);
    this.bodyDialog = new TextBox(text, 210, 2, font, font.getHeight(), this.textStyle);

    this.state = 50;
    if (this.renderer != null)
      this.renderer.suspend();
  }

  public void showMessage(String text)
  {
    showBox(text, 0, (byte)0);
    this.renderer.suspend();
  }

  public void showMessageAt(String text, int duration)
  {
    showBox(text, duration, (byte)1);
    this.renderer.suspend();
  }

  public void addTask(String title, String detail)
  {
    this.lineTexts.insertElementAt(title, 0);
    this.listEntries.insertElementAt(detail, 0);
    if (Keys.rightSoftKeyOpensMenu())
      requestStage("当前任务已更新。请使用右软键查看");
    else
      requestStage("当前任务已更新。请使用左软键查看");
  }

  public void showChoices(String prompt, ArgList options, boolean cancelable)
  {
    String[] labels = new String[options.size()];
    for (int i = 0; i < labels.length; i++)
      labels[i] = ((StringArg)options.get(i)).stringValue();
    showChoiceList(prompt, labels, cancelable);
    this.renderer.suspend();
  }

  public int getChoiceIndex()
  {
    return this.choiceIndex;
  }

  public void showChoiceList(String prompt, String[] options, boolean cancelable) {
    if (prompt == null)
      this.fadePopup = null;
    else if (prompt.length() == 0)
      this.fadePopup = null;
    else {
      this.fadePopup = new TextBox(prompt, 180, 80, font.getHeight() / 3, font.getHeight(), font);
    }

    int itemHeight = fontHeight + 5;
    this.bannerBar = new ChoiceList(options, 170, itemHeight, 3, font, true);
    this.choiceCancelable = cancelable;
    this.choiceIndex = -1;
    this.state = 25;
  }

  /**
   * Only one box shows at a time; later boxes queue with their kind in two parallel vectors, which
   * must stay the same length.
   */
  void showBox(String text, int duration, byte kind)
  {
    this.effectTimer = duration;
    this.elapsedTime = 0L;
    TextBox box = null;
    if (kind == 0) {
      box = new TextBox(text, 220, 270, font.getHeight() / 10, font.getHeight(), font);
    }
    else if (kind == 1) {
      box = new TextBox(text, 220, 106, font.getHeight() / 10, font.getHeight(), font);
      box.centerVertically();
    }
    // Queue the box if another one is still showing
    if (this.captionBox == null) {
      this.captionBox = box;
      this.captionMode = kind;
    }
    else {
      this.messageBoxes.addElement(box);
      this.messageKinds.addElement(new Byte(kind));
    }
    // Saves the state to return to only when not already in message state 70, so queued messages
    // don't record 70 as their return state.
    if (this.state != 70)
      this.nextState = this.state;
    this.state = 70;
  }

  public void disposeScene()
  {
    if ((sceneLoaded > 0) && (bgMusic != null))
    {
      bgMusic.close();
      bgMusic = null;
    }
  }

  public void onPointerPress(int x, int y, boolean flag)
  {
    if (this.map != null)
      this.map.setFlag(x, y, flag);
  }

  /**
   * Money is clamped to 0..99,999,999 after adding. For example, 99,999,990 + 50 stores
   * 99,999,999. A negative amount is shown with its own minus sign after the loss text.
   */
  public void addMoney(int amount, boolean notify)
  {
    this.player.bag.money += amount;

    if (this.player.bag.money > 99999999) {
      this.player.bag.money = 99999999;
    }
    if (this.player.bag.money < 0) {
      this.player.bag.money = 0;
    }
    if (notify) {
      if (amount > 0) {
        showBox("{fc=s0,bc=-1}得到  {fc=s3,bc=0}" + amount + "{fc=s0,bc=0}G", 0, (byte)1);
      }
      else
      {
        showBox("{fc=s0,bc=-1}失去  {fc=s3,bc=0}" + amount + "{fc=s0,bc=0}G", 0, (byte)1);
      }

      this.renderer.suspend();
    }
  }

  public void giveItem(int id)
  {
    this.player.bag.add(new Equipment(heroDefs[id]));
  }

  public void addItem(int id)
  {
    this.player.bag.add(heroDefs[id]);
  }

  /**
   * Equips the first matching Equipment in the bag into the slot defined for that id; nothing
   * happens if none is carried.
   */
  public void sellItem(int id)
  {
    Equipment found = null;
    for (int i = 0; i < this.player.bag.items.size(); i++) {
      Object item = this.player.bag.items.elementAt(i);
      if ((item instanceof Equipment) && (((Equipment)item).def.id == id)) {
        found = (Equipment)item;
        break;
      }
    }
    if (found != null)
      this.player.equip(heroDefs[id].slot, found);
  }

  public void unequipSlot(int slot)
  {
    if (this.player.equipped[slot] != null)
      this.player.equip((byte)slot, null);
  }

  public void giveGift(int id, int count, boolean notify)
  {
    this.player.bag.add(effectPool[id], count);
    onItemGained(effectPool[id], count, true);

    if (notify) {
      showBox("{fc=s0,bc=-1}得到  {fc=s3,bc=0}" + count + "{fc=s0,bc=-1}个{fc=s0,bc=-1}" + effectPool[id].name + "!", 0, (byte)1);
      if (this.renderer != null)
        this.renderer.suspend();
    }
  }

  /**
   * Returns the stack count of the first ItemStack for this item id, read from its index field, or
   * 0 when none is held.
   */
  public int getItemCount(int id)
  {
    int count = 0;

    int i = 0; for (int size = this.player.bag.items.size(); i < size; i++) {
      Object item = this.player.bag.items.elementAt(i);
      if (((item instanceof ItemStack)) && 
        (((ItemStack)item).owner.id == id)) {
        count = ((ItemStack)item).index;
        break;
      }
    }

    return count;
  }
  public void showSubtitle(String text) {
    addMessage(text);
  }
  /**
   * Does not check for null, unlike setActorLayer, so an unknown id throws.
   */
  public void killActor(int id) {
    Actor actor = findEntityById(id);
    actor.setMode((byte)3);
  }

  public void setActorLayer(int id, int range) {
    Actor actor = findEntityById(id);
    if (actor != null) actor.moveRange = range;
  }

  /**
   * Centres the camera on (x, y) for a 240x320 screen; for example (300, 400) targets (180, 240).
   * With remember set, the current camera is saved in cellWidth/cellHeight for restoreCamera.
   */
  public void moveActorTo(int x, int y, int step, boolean remember)
  {
    this.animMode = 0;
    this.camTargetX = (x - 120);
    this.camTargetY = (y - 160);
    this.camStepX = step;
    this.camStepY = step;
    if (remember) {
      this.cellWidth = this.cameraX;
      this.cellHeight = this.selectedIndex;
    }

    this.state = 40;

    this.renderer.suspend();
  }

  public void restoreCamera(int step, boolean remember)
  {
    this.animMode = 0;
    this.camTargetX = this.cellWidth;
    this.camTargetY = this.cellHeight;
    this.camStepX = step;
    this.camStepY = step;
    if (remember) {
      this.cellWidth = this.cameraX;
      this.cellHeight = this.selectedIndex;
    }

    this.state = 40;

    this.renderer.suspend();
  }

  /**
   * The step count is the larger axis distance divided by step, using integer division; for
   * example dx=50, dy=10, step=4 gives 12 steps and leaves 2 pixels unpanned.
   */
  public void panCamera(int dx, int dy, int step, boolean remember)
  {
    this.animMode = 1;
    this.camStepX = (dx > 0 ? step : -step);
    if (dx == 0) this.camStepX = 0;
    this.camStepY = (dy > 0 ? step : -step);
    if (dy == 0) this.camStepY = 0;
    this.animLimit = (Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / step : Math.abs(dy) / step);

    this.animCount = 0;
    if (remember) {
      this.cellWidth = this.cameraX;
      this.cellHeight = this.selectedIndex;
    }

    this.state = 40;

    this.renderer.suspend();
  }

  /**
   * Re-entering while already waiting (state 90) neither restarts the wait nor suspends the script
   * again.
   */
  public void waitFrames(int frames) {
    if (this.state != 90) {
      startWait(frames);
      this.renderer.suspend();
    }
  }

  void setShake(boolean above, int offset) {
    this.captionAbove = above;
    this.captionOffset = offset;
  }
  /**
   * Saves the previous position before moving so restoreCamera can return to it.
   */
  public void moveCursor(int x, int y) {
    this.cellWidth = this.cameraX;
    this.cellHeight = this.selectedIndex;
    this.cameraX = x;
    this.selectedIndex = y;
    this.map.scrollTo(this.cameraX, this.selectedIndex);
  }

  private void startWait(int frames)
  {
    Keys.clearKeys();

    this.gridRight = 0;
    this.scrollTarget = frames;
    this.state = 90;
  }

  private void setSelectionEnabled(boolean enabled)
  {
    this.mapLoaded = enabled;
  }

  void setWaitTime(int time) {
    this.effectTimer = time;
    this.nextState = this.state;
    this.state = 60;

    this.renderer.suspend();
  }

  public void scrollText(int duration) {
    scrollTextBy(duration, 2);
  }

  private void scrollTextBy(int duration, int strength) {
    if (this.map != null)
      if (duration == -1) {
        // -1 means run practically forever
        this.map.startEffect(1000000000, strength);
      }
      else
        this.map.startEffect(duration, strength);
  }

  public void refreshText()
  {
    if (this.map != null)
      this.map.stopEffect();
  }

  /**
   * There is at most one script per tile: an existing entry is replaced, and an empty or null
   * script removes it.
   */
  public void setMapScript(int x, int y, String script)
  {
    boolean found = false;
    if (script == null) script = "";
    for (int i = 0; i < this.mapScripts.size(); i++) {
      MapScript entry = (MapScript)this.mapScripts.elementAt(i);
      if ((entry.x == x) && (entry.y == y)) {
        found = true;
        if (script.length() == 0) {
          this.mapScripts.removeElementAt(i);
        } else {
          entry.script = script;
        }
        break;
      }
    }
    if ((!found) && (script.length() > 0))
      this.mapScripts.addElement(new MapScript(x, y, script));
  }

  public void removeMapScript(String script)
  {
    int i = 0;
    // The index is not advanced after a removal, because the next element shifts into slot i.
    while (i < this.mapScripts.size()) {
      MapScript entry = (MapScript)this.mapScripts.elementAt(i);
      if (entry.script.equals(script)) {
        this.mapScripts.removeElementAt(i);

        System.out.println("mapScripts=" + script);
        continue;
      }
      i++;
    }
  }

  public String getMapScript(int x, int y) {
    String script = null;

    for (int i = 0; i < this.mapScripts.size(); i++) {
      MapScript entry = (MapScript)this.mapScripts.elementAt(i);
      if ((entry.x == x) && (entry.y == y)) {
        script = entry.script;
        break;
      }
    }

    return script;
  }

  public void openTask(int id) {
    startTask(id);
    this.renderer.suspend();
  }

  private void startTask(int id) {
    Task task = this.recordStore.getTask(id);
    if (task == null) {
      System.out.println("No Such Task: " + id);
      return;
    }
    this.dragging = true;
    this.pendingSelection = new TaskView(task);
    this.confirmPopup = new TextBox(task.description, this.labelX - 10, this.frameSkip, font, fontHeight, null);

    this.state = 22;
  }

  public void completeTask(int id) {
    showTaskReward(this.recordStore.getTask(id));
    this.recordStore.finishTask(id);
    applyActions((Npc)this.focusActor, ((NpcDef)((Npc)this.focusActor).room).actions);
  }

  private void showTaskReward(Task task) {
    String text = "奖励：";
    if (task.attack > 0) text = text + task.attack + "经验, ";
    // Only the experience part is built into text; the rest of the reward string goes unused.
    if (task.defense > 0) new StringBuffer().append(text).append(task.defense).append("G, ").toString();
  }

  /**
   * An enemy with a follow-up script hands off to that script and is not killed here; otherwise it
   * dies and the stage-clear check runs. Experience and gold are granted in both cases, and gold
   * here is not clamped.
   */
  void onActorDone(Enemy enemy)
  {
    if (enemy.stage == 6) this.acceptingInput = false;
    if (enemy.imageNameA != null) {
      setHint(enemy.imageNameA);
    }
    else {
      enemy.setMode((byte)3);
      checkStageClear();
    }
    this.player.gainExp(enemy.getRequiredExp());
    this.player.bag.money += enemy.dropGold();
  }

  private void setActorFrame(int id, int frame) {
    Actor actor = findEntityById(id);
    ((Npc)actor).setAnimState(frame);
  }

  private void setActorPos(int id, int x, int y) {
    Actor actor = findEntityById(id);
    actor.destX = x;
    actor.destY = y;
  }

  /**
   * When the sort id is not found, the loops leave def (or enemyDef) at the last array entry
   * rather than null, so the error branches only trigger on empty arrays.
   */
  public void spawnActor(int id, int sortId, byte direction, int x, int y)
  {
    this.mapId = ArgReader.getVar("MAP").intValue();

    NpcDef def = null;
    for (int i = 0; i < actionTypes.length; i++) {
      def = actionTypes[i];
      if (def.sortId == sortId) {
        break;
      }
    }
    if (def == null) try {
        throw new Exception("No Such SortID: " + sortId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    Object actor = null;
    // Kinds 0, 5 and 6 create enemies using a matching EnemyDef; all other kinds create NPCs that
    // also take the move direction.
    switch (def.kind) {
    case 0:
    case 5:
    case 6:
      EnemyDef enemyDef = null;
      for (int j = 0; j < itemTypes.length; j++) {
        enemyDef = itemTypes[j];
        if (enemyDef.sortId == sortId) {
          break;
        }
      }
      if (enemyDef == null) try {
          throw new Exception("No Such SortID: " + sortId);
        } catch (Exception e) {
          e.printStackTrace();
        }
      actor = new Enemy(id, enemyDef, x, y);
      break;
    default:
      actor = new Npc(id, def, x, y);
      ((Npc)actor).setMoveDir(direction);
    }

    if (actor != null) {
      ((Actor)actor).setDirection(direction);

      addSprite((Actor)actor);
      if ((!((Actor)actor).instant) && (this.renderer != null))
        this.renderer.suspend();
    }
  }

  void setSpriteFrame(int sortId, int level) {
    for (int i = 0; i < this.actors2.size(); i++) {
      Actor actor = (Actor)this.actors2.elementAt(i);
      if (actor.sortId == sortId) {
        ((Enemy)actor).level = ((byte)level);
        ((Enemy)actor).loadStats();
      }
    }
  }

  // Picks the NPC's marker from the states of the tasks listed in the action grid
  private void applyActions(Npc npc, String actions) {
    short[][] grid = Util.parseShortGrid(actions);
    boolean matched = false;
    for (int i = 0; i < grid[0].length; i++) {
      switch (this.recordStore.taskStates[grid[0][i]]) {
      case 0:
        if ((grid[1][i] != 0) && (grid[1][i] != 1)) break;
        matched = true;
        npc.animState = 0; break;
      case 1:
        if ((grid[1][i] != 0) && (grid[1][i] != 1)) break;
        matched = true;
        npc.animState = 1; break;
      case 2:
        if ((grid[1][i] != 0) && (grid[1][i] != 2)) break;
        matched = true;
        npc.animState = 2; break;
      case 3:
        if ((grid[1][i] != 0) && (grid[1][i] != 2)) break;
        matched = true;
        npc.animState = 3; break;
      // State 5 sets the marker and continues to the next entry, so a later matching entry can
      // still overwrite it; if none matches, the last reset below may win.
      case 5:
        npc.animState = 5;
        continue;
      }

      // The first matching entry decides the marker; a non-matching entry resets it to -1 before
      // the next one is tried.
      if (matched) {
        return;
      }
      npc.animState = -1;
    }
  }

  public void setPosition(int x, int y, byte direction)
  {
    this.player.tileX = x; this.player.tileY = y;
    this.player.setDirection(direction);
    this.player.syncPosition();
    if (this.ally != null) {
      this.ally.tileX = x; this.ally.tileY = y;
      this.ally.setDirection(direction);
      this.ally.syncPosition();
    }
    updateCamera2();
  }

  /**
   * The player is taken out of the actor list while the battle is set up and added back last, so
   * it is not reset with the other actors; all cooldowns are set to -1.
   */
  public void removeActor(int stage)
  {
    this.player.detach();
    this.actors2.removeElement(this.player);
    startBattle(stage);
    for (int i = 0; i < cooldowns.length; i++)
      cooldowns[i] = -1;
    addSprite(this.player);
  }

  public void setActorState(int id, byte direction) {
    Actor actor = findEntityById(id);
    if (actor != null)
      actor.setDirection(direction);
  }

  public void setBusy(boolean busy) {
    this.busy = busy;
  }

  private void allocActorArrays(int count) {
    this.actors = new Actor[count];
    this.actorTargets = new int[count];
    this.actorX = new int[count];
    this.actorY = new int[count];
    this.actorDelay = new int[count];
  }

  public void queueMove(int id, int anchor, int x, int y)
  {
    allocActorArrays(1);
    this.actors[0] = findEntityById(id);
    this.actorTargets[0] = anchor;
    this.actorX[0] = x; this.actorY[0] = y;
    this.actorDelay[0] = 0;

    this.state = 100;
    this.renderer.suspend();
  }

  public void queueMoves(ArgList ids, ArgList anchors, ArgList xs, ArgList ys) {
    int count = ids.size();
    allocActorArrays(count);
    for (int j = 0; j < count; j++) {
      this.actors[j] = findEntityById(((IntArg)ids.get(j)).intValue());
      this.actorTargets[j] = parseAnchor(((StringArg)anchors.get(j)).stringValue());
      this.actorX[j] = ((IntArg)xs.get(j)).intValue();
      this.actorY[j] = ((IntArg)ys.get(j)).intValue();
      this.actorDelay[j] = 0;
    }

    this.state = 100;
    this.renderer.suspend();
  }

  /**
   * Unrecognised names, including "d", map to anchor 1.
   */
  private byte parseAnchor(String name) {
    name = name.toLowerCase();
    if (name.compareTo("u") == 0) return 0;
    if (name.compareTo("l") == 0) return 2;
    if (name.compareTo("r") == 0) return 3;

    return 1;
  }

  public MapView map;
  public int cameraX;
  public int selectedIndex;
  private int[] tileIndices;
  static NpcDef[] actionTypes;
  static EnemyDef[] itemTypes;
  static EquipDef[] heroDefs;
  static ItemDef[] effectPool;
  private Vector actors2 = new Vector(100, 20);
  public Vector effects2 = new Vector(10, 2);
  private int clearCounter;
  boolean levelComplete;
  private boolean captionAbove;
  private int captionOffset;
  public boolean acceptingInput;
  private final int boxWidth = 146;
  private final int bannerHeight = font.getHeight() + 10;
  private int bannerSlide;
  private byte phase2;
  private byte difficulty;
  private Image backImage;
  static Sound bgMusic;
  static byte sceneLoaded;
  private boolean autoMode;
  private Vector lineTexts;
  private Vector listEntries;
  public static int[] cooldowns;
  private Vector mapScripts = new Vector(5);
  private int dialogTimer;
  private int lastTileY;
  TaskBook recordStore;
  private TaskView pendingSelection;
  private TextBox confirmPopup;
  private boolean dragging;
  private Actor focusActor;
  private int labelX = 220; private int frameSkip = 4;
  long effectTimer;
  long elapsedTime;
  TextBox fadePopup;
  ChoiceList bannerBar;
  int choiceIndex;
  boolean choiceCancelable;
  TextBox bodyDialog;
  String bodyTitle;
  private Image coinImage;
  TextStyle textStyle;
  private String caption;
  private int bodyOffset;
  private int bounceFrames;
  private int captionX;
  private int bodyWidth;
  private int mapId;
  public Player player;
  Companion ally;
  public boolean isLoaded;
  private int badgeCount;
  private int commandWidth;
  private boolean busy;
  private int totalPrice;
}
