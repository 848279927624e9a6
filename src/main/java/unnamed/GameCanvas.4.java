package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, GameListener {
    private GameCanvas parentCanvas;
    // 画布状态
    private byte state;

    // 默认URL
    private String downloadUrl = "http://portal.example/gamecms/go/jpgd";

    private TextPager activeWidget;
    private TextPager dialogAlt;

    // 当前运行状态
    private byte mode;
    private boolean mapLoaded;
    public GameEngine map;
    // 画面左上角x坐标
    public int cameraX;
    // 画面左上角y坐标
    public int selectedIndex;

    private int[] tileIndices;

    // 场景中的全部角色
    private Vector actors3 = new Vector(20, 10);
    public Vector collidables = new Vector(20, 10);
    public Vector events = new Vector(20, 5);
    public Vector effects2 = new Vector(10, 2);

    private byte subState;
    // 体力不足时自动使用道具
    private boolean musicOn;
    // 灵力不足时自动使用道具
    private boolean autoMode;
    private Image cursorImage;
    private Image backImage;
    private Image overlayImage;
    // 快捷栏物品编号
    public static int[] cooldowns;
    // 快捷栏道具数量
    private int[] slotBonus = new int[2];
    // 生效中的道具
    Vector activeItems;
    // 地图脚本
    private Vector mapScripts = new Vector(5);
    // 上次所在格子的列
    private int dialogTimer;
    // 上次所在格子的行
    private int lastTileY;
    private int stepValue = 4;
    // 关卡号
    public static int battleStage;
    // 各关卡的x坐标
    public static int[] slotX;
    // 各关卡的y坐标
    public static int[] slotY;
    // 选关游标
    public static Actor cursorSprite;
    // 伙伴
    public static Actor companionActor;
    // 升阶动画阶段(2,1,0)
    public static int coins;
    public static byte pathProgress;
    // 各关卡的方向编码
    public static byte[] pathCodes;
    // 下降中
    public static boolean stepBlocked;
    // 剩余机会次数
    public static byte chancesLeft;
    // 下降速度
    public static int columnCount;
    // 重力
    public static int gravity;
    // 落出画面后的处理阶段
    public static int fallPhase;
    private int bodyWidth;

    // 主角
    public Companion player;
    // 同伴
    Player2 ally;
    // 能否移动
    boolean canMoveHero;
    private int commandWidth;
    private boolean equipMode;
    // 主角靠近屏幕底部
    private boolean busy;
    private int itemCount;
    private int totalPrice;
    /** 四周权重 */
    private static final int[] neighbourWeights;
    /**
     * 各朝向两侧的格子偏移
     */
    public static final int[][][][] sideOffsets;

    /**
     * 主角进入新的格子时执行该格子的地图脚本
     */
    void updateTileInfo() {
        if (mode == 0) {
            int tileX = (player.x + (player.width >> 1)) / map.tileWidth;
            int tileY = (player.y + (player.height >> 1)) / map.tileHeight;
            if (tileX != dialogTimer || tileY != lastTileY) {
                dialogTimer = tileX;
                lastTileY = tileY;
                String script = getMapScript(tileX, tileY);
                if (script != null) {
                    setHint(script);
                }
            }
        }
    }

    /**
     * 更新主角、同伴与敌人
     */
    private void updateWorld() {
        // When the hero is walking and blocked head-on, it is nudged 6 pixels sideways toward the
        // more open side, so it slides around corners. Facing 0/1 shifts along x and facing 2/3
        // along y.
        if (!moveActor(player, 12, 6) && canMoveHero && player.action == 1) {
            int stepX = 6;
            if (!canOccupy(player, player.velX, player.velY)) {
                int sideStep = findStepDirection();
                switch (player.dir) {
                    case 0:
                    case 1:
                        if (isPathClear(player, stepX * sideStep, 0)) {
                            player.moveBy(stepX * sideStep, 0);
                        }
                        break;
                    case 2:
                    case 3:
                        if (isPathClear(player, 0, stepX * sideStep)) {
                            player.moveBy(0, stepX * sideStep);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        if (ArgReader.readArg("SMALL").getInt() == 1) {
            boolean visibleX = player.isVisibleIn(cameraX, selectedIndex, 240, 320);

            // In the SMALL layout the camera climbs 4 pixels per frame, clamped so the
            // 320-pixel-high view never passes the map bottom; once the player drops out of view,
            // falling starts and accelerates by gravity each frame.
            if (!stepBlocked) {
                // 画面随主角上移
                selectedIndex += 4;
                if (selectedIndex > map.heightPx - 320) {
                    selectedIndex = map.heightPx - 320;
                }
                map.scrollTo(cameraX, selectedIndex);
                if (!visibleX) {
                    columnCount += gravity;
                    player.y += columnCount;
                    stepBlocked = true;
                }
                // coins counts down 2, 1, 0 as the cursor animation plays: at 2 the player is
                // hidden and snapped to the stage's y, at 1 the cursor finishes, and at 0 the
                // player is shown again.
                if (coins == 2) {
                    player.inactive = true;
                    cursorSprite.inactive = false;

                    if (cursorSprite.ready) {
                        cursorSprite.inactive = true;
                        coins = 1;
                        cursorSprite.x = player.x;
                        cursorSprite.y = slotY[battleStage];
                        player.y = slotY[battleStage];
                        // Stage 17 has no next stage, so slotX and slotY at battleStage + 1 are
                        // only read below it.
                        if (battleStage != 17) {
                            switch (pathCodes[battleStage + 1]) {
                                case 0:
                                    companionActor.setDirection((byte) 0);
                                    break;
                                case 1:
                                    companionActor.setDirection((byte) 1);
                                    break;
                                case 2:
                                    companionActor.setDirection((byte) 2);
                                    break;
                                default:
                                    break;
                            }
                            // 伙伴移到下一关的位置
                            companionActor.x = slotX[battleStage + 1] - 10;
                            companionActor.y = slotY[battleStage + 1] + 10;
                        }
                    }
                } else if (coins == 1) {
                    cursorSprite.inactive = false;

                    if (cursorSprite.ready) {
                        cursorSprite.inactive = true;
                        coins = 0;
                        player.inactive = false;
                    }
                } else if (coins == 0) {
                    // When coins is 0, climbing is blocked until pathProgress matches the current
                    // stage's path code; on the last stage the companion is hidden and the end
                    // script runs.
                    if (pathProgress != pathCodes[battleStage]) {
                        stepBlocked = true;
                    } else if (battleStage == pathCodes.length - 1) {
                        companionActor.inactive = true;
                        stepBlocked = false;
                        setHint("5051.s");
                    }
                }
            } else {
                // 主角下落
                columnCount += gravity;
                player.y += columnCount;
                if (!visibleX) {
                    if (fallPhase == 0) {
                        stepBlocked = false;
                        // Shows the fall message once with the remaining chances; the next time
                        // the player is off screen, fallPhase 1 either ends the run (no chances
                        // left) or reruns the retry script, then resets to 0.
                        showBox("失足跌落山崖!\n还有" + chancesLeft + "次机会", 0, (byte) 1);
                        fallPhase = 1;
                    } else if (fallPhase == 1) {
                        if (chancesLeft <= 0) {
                            setHint("5051.s");
                            stepBlocked = false;
                        } else {
                            stepBlocked = false;
                            mapScripts.removeAllElements();
                            setHint("5050.s");
                            player.inactive = false;
                        }
                        fallPhase = 0;
                    }
                }
            }
        } else {
            updateCamera2();
        }

        if (player != null && mode == 0) {
            // busy is set when the hero's feet are more than 292 pixels below the camera top,
            // which is within 28 pixels of the 320-pixel bottom edge.
            if (player.y + player.actionSet.bottomOffset - selectedIndex > 292) {
                busy = true;
            } else {
                busy = false;
            }
        }

        if (ally != null && !ally.inactive) {
            updatePursuit();

            if (canMoveActor((Actor) ally)) {
                ally.moveByVelocity();
            }
        }

        for (int i = 0; i < collidables.size(); i++) {
            BattleUnit enemy2 = (BattleUnit) collidables.elementAt(i);
            if (!enemy2.isRemoved()) {
                if (!enemy2.selected) {
                    enemy2.checkSelected(player.x + (player.width >> 1), player.y + (player.height >> 1));
                }
                if (GraphicsUtil.hasTicked()) {
                    handleWalkerTouch(enemy2);
                    steerTowardPlayer(enemy2);
                }
                handleIdleWalker(enemy2);
            }
        }
        // Dead event actors keep moving until moveActor returns false, and are then marked
        // removed.
        for (int i = 0; i < events.size(); i++) {
            Enemy2 enemy = (Enemy2) (Actor) events.elementAt(i);
            if (!tryAssignTarget(enemy)) {
                if (enemy.dead) {
                    if (!moveActor(enemy, 12, 6)) {
                        enemy.removed = true;
                    }
                } else {
                    enemy.moveByVelocity();
                }
            }
        }

        tickActors();

        for (int i = 0; i < effects2.size(); i++) {
            Enemy2 enemy = (Enemy2) effects2.elementAt(i);
            if (!tryAssignFallbackTarget(enemy)) {
                enemy.moveBy(enemy.offsetX, enemy.offsetY);
                enemy.update();
                enemy.advanceFrame();
            }
        }
    }

    /**
     * 推进所有角色的动画帧
     */
    public void tickActors() {
        for (int i = 0; i < actors3.size(); i++) {
            ((Actor) actors3.elementAt(i)).advanceFrame();
        }
    }

    /**
     * 根据两侧可通行格子的权重决定侧移方向
     */
    private int findStepDirection() {
        int tileX = (player.x + player.width / 2) / map.tileWidth;
        int tileY = (player.y + player.height / 2) / map.tileHeight;
        int blockedA = 0;
        int blockedB = 0;

        // Side A uses sideOffsets[dir][0] and side B uses sideOffsets[dir][1]. The k-th offset on
        // each side is weighted by neighbourWeights[k], so both offset lists must be no longer
        // than the weights array.
        for (int k = 0; k < sideOffsets[player.dir][0].length; k++) {
            int nx = tileX + sideOffsets[player.dir][0][k][0];
            int ny = tileY + sideOffsets[player.dir][0][k][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isWalkable(nx, ny)) {
                blockedA += neighbourWeights[k];
            }
        }

        for (int k = 0; k < sideOffsets[player.dir][1].length; k++) {
            int nx = tileX + sideOffsets[player.dir][1][k][0];
            int ny = tileY + sideOffsets[player.dir][1][k][1];
            if (nx >= 0 && ny >= 0 && nx < map.columns && ny < map.rows && map.isWalkable(nx, ny)) {
                blockedB += neighbourWeights[k];
            }
        }

        // Each side needs a walkable weight of at least 11 to count; if neither reaches it, the
        // result is 0 and the sidestep in updateWorld becomes a zero move. Ties go to side A (-1).
        if (blockedA < 11 && blockedB < 11) {
            return 0;
        }
        if (blockedA >= blockedB) {
            return -1;
        }
        return 1;
    }

    // 使用道具
    void applyItemEffect(TextItem item, BattleUnit target) {
        item.style = target;
        item.code = item.owner.duration;
        item.timestamp = System.currentTimeMillis();
        TextItem prev = null;
        if (activeItems.size() > 0) {
            prev = (TextItem) activeItems.lastElement();
        }
        if (target.stage == 0) {
            for (int i = 0; i < player.skillPoints.length; i++) {
                if (cooldowns[4 + i] == item.owner.itemId) {
                    byte iconIndex = item.owner.iconIndex;
                    player.setSlotIcon(player.slotIconX, player.slotIconY, i, iconIndex, player.slotWidth, player.slotHeight);
                    player.resetSlot(i);
                    break;
                }
            }
        }
        StringBuffer buffer = new StringBuffer();
        if (target.stage != 0 && target.stage == 9) {
            buffer.append("小昭");
        }

        switch (item.owner.effectKind) {
            case 0:
                buffer.append("吃下了" + item.owner.itemName);
                int heal = item.owner.hpPercent * player.maxHpTotal / 100;

                if (target.stage == 0) {
                    player.hp += heal;
                    if (player.hp > player.maxHpTotal) {
                        // When healing overflows the cap, heal is reduced to the amount actually
                        // gained. For example, with max 100, hp 90 and heal 30: hp becomes 120,
                        // heal becomes 100 - 90 = 10, and hp is set to 100.
                        heal = (short) (player.maxHpTotal - (player.hp - heal));
                        player.hp = player.maxHpTotal;
                    }
                } else if (target.stage == 9) {
                    ally.hp += heal;
                    if (ally.hp > ally.maxHp) {
                        heal = (short) (ally.maxHp - (ally.hp - heal));
                        ally.hp = ally.maxHp;
                    }
                }
                if (heal > 0) {
                    buffer.append("，体力恢复了" + heal);
                }
                if (item.owner.attackBonus > 0) {
                    // The attack buff only applies when the previous active item hit the same
                    // target and had a smaller bonus, so the first attack item used gives no buff.
                    // It grants attackBonus percent of base attack, with a minimum of 1.
                    if (prev != null && prev.style.stage == target.stage && item.owner.attackBonus > prev.owner.attackBonus) {
                        if (target.stage == 0) {
                            player.bonus[2] = item.owner.attackBonus * player.attack / 100 > 0 ? item.owner.attackBonus * player.attack / 100 : 1;
                            player.attackTotal = player.attack + player.bonus[2] + player.gearBonus[2] + player.itemBonus[2];
                            buffer.append("，臂力提升" + player.bonus[2]);
                        } else if (target.stage == 9) {
                            ally.score = item.owner.attackBonus * ally.attack / 100 > 0 ? item.owner.attackBonus * ally.attack / 100 : 1;
                            buffer.append("，臂力提升" + ally.score);
                        }
                    }
                }
                break;
            case 2:
                player.restoreAll();
                buffer.append("在生死关头使用了" + item.owner.itemName + ",体力和灵力全额恢复！");
                break;
            case 1:
                buffer.append("使用了" + item.owner.itemName);
                int restore = item.owner.energyPercent * player.maxEnergyTotal / 100;

                player.energy += restore;
                if (player.energy > player.maxEnergyTotal) {
                    restore = (short) (player.maxEnergyTotal - (player.energy - restore));
                    player.energy = player.maxEnergyTotal;
                }
                if (restore > 0) {
                    buffer.append("，灵力恢复了" + restore);
                }
                // Unlike attack, the defense buff also applies when no item is active. It grants
                // defenseBonus percent of base defense, with a minimum of 1, and recomputes
                // defenseTotal.
                if (item.owner.defenseBonus > 0 && (prev == null || item.owner.defenseBonus > prev.owner.defenseBonus)) {
                    player.bonus[3] = item.owner.defenseBonus * player.defense / 100 > 0 ? item.owner.defenseBonus * player.defense / 100 : 1;
                    player.defenseTotal = player.defense + player.bonus[3] + player.gearBonus[3] + player.itemBonus[3];
                    buffer.append("，根骨提升" + player.bonus[3]);
                }
                break;
            default:
                break;
        }
        requestStage(buffer.toString());
        activeItems.addElement(item);
        // In state 80 the item was used from the equipment screen, so that mode is left and its
        // HUD images are released.
        if (state == 80) {
            equipMode = false;
            releaseHudImages();
        }
    }

    // 使用快捷栏中的道具
    void useQuickSlot(int slot) {
        // Slots 4 and 5 are the two item quick slots, and slotBonus[slot - 4] holds their counts.
        // A slot is usable only when it holds an item id and its skill point gauge is at least 10.
        if (cooldowns[slot] > -1) {
            if (player.skillPoints[slot - 4] < 10) {
                return;
            }
            byte kind = -1;
            for (int i = 0; i < player.inventory.items.size(); i++) {
                Object obj = player.inventory.items.elementAt(i);
                if (!(obj instanceof TextItem)) {
                    continue;
                }
                TextItem item = (TextItem) obj;
                if (item.owner.itemId == cooldowns[slot]) {
                    applyItemEffect(item, player);
                    player.inventory.consumeItem(item, 1);
                    slotBonus[slot - 4]--;
                    if (slotBonus[slot - 4] == 0) {
                        kind = item.owner.effectKind;
                        clearSlot(cooldowns[slot], false);
                    }
                    break;
                }
            }
            // Only when the slot has just emptied is it refilled with the first inventory item of
            // the same effect kind. The count is then summed over every inventory entry with that
            // item id, each entry's index holding its stack size.
            if (kind >= 0) {
                // 用同类道具补充快捷栏
                byte itemId = -1;
                int inventoryIndex = -1;
                int j = 0;
                while (j < player.inventory.items.size()) {
                    Object obj = player.inventory.items.elementAt(j);
                    if (!(obj instanceof TextItem) || ((TextItem) obj).owner.effectKind != kind) {
                        j++;
                    } else {
                        itemId = ((TextItem) obj).owner.itemId;
                        inventoryIndex = j;
                        cooldowns[slot] = itemId;
                        slotBonus[slot - 4] = ((TextItem) obj).index;
                        player.setSlotIcon(player.slotIconX, player.slotIconY,
                                slot - 4, ((TextItem) obj).owner.iconIndex, player.slotWidth, player.slotHeight);
                        break;
                    }
                }
                if (itemId >= 0) {
                    for (int i = 0; i < player.inventory.items.size(); i++) {
                        Object obj = player.inventory.items.elementAt(i);
                        if (obj instanceof TextItem && ((TextItem) obj).owner.itemId == itemId && i != inventoryIndex) {
                            slotBonus[slot - 4] += ((TextItem) obj).index;
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    // 从快捷栏中移除指定物品
    void clearSlot(int itemId, boolean checkBonus) {
        int limit = 3;
        for (int i = 0; i < 6; i++) {
            if (checkBonus) {
                // With checkBonus true, only slots 0 to 3 are cleared; otherwise only item slots 4
                // and 5 are cleared and their counts reset.
                if (i <= limit && cooldowns[i] == itemId) {
                    cooldowns[i] = -1;
                }
            } else if (i >= 4 && cooldowns[i] == itemId) {
                cooldowns[i] = -1;
                slotBonus[i - 4] = 0;
            }
        }
    }

    // 更新快捷栏中的道具数量
    void adjustSlotBonus(Animation2 anim, int delta, boolean reset) {
        for (int i = 0; i < 2; i++) {
            if (cooldowns[4 + i] == anim.itemId) {
                // When reset is true, delta is added to the slot count; otherwise delta is
                // subtracted, and at zero or below the slot is cleared and refilled from the
                // inventory in the same way as useQuickSlot.
                if (reset) {
                    slotBonus[i] += delta;
                } else {
                    slotBonus[i] -= delta;
                    if (slotBonus[i] <= 0) {
                        slotBonus[i] = 0;
                        clearSlot(cooldowns[4 + i], false);
                        byte itemId = -1;
                        int inventoryIndex = -1;
                        int j = 0;
                        while (j < player.inventory.items.size()) {
                            Object obj = player.inventory.items.elementAt(j);
                            if (!(obj instanceof TextItem) || ((TextItem) obj).owner.effectKind != anim.effectKind) {
                                j++;
                            } else {
                                itemId = ((TextItem) obj).owner.itemId;
                                inventoryIndex = j;
                                cooldowns[4 + i] = itemId;
                                slotBonus[i] = ((TextItem) obj).index;
                                player.setSlotIcon(player.slotIconX, player.slotIconY, i, ((TextItem) obj).owner.iconIndex, player.slotWidth, player.slotHeight);
                                break;
                            }
                        }
                        if (itemId >= 0) {
                            for (j = 0; j < player.inventory.items.size(); j++) {
                                Object obj = player.inventory.items.elementAt(j);
                                if (obj instanceof TextItem && ((TextItem) obj).owner.itemId == itemId && j != inventoryIndex) {
                                    slotBonus[i] += ((TextItem) obj).index;
                                }
                            }
                        }
                        return;
                    }
                }
                return;
            }
        }
    }

    // 自动使用道具
    private void autoUseItems() {
        if ((cooldowns[4] > -1 || cooldowns[5] > -1) && !player.isDead()) {
            // Item ids below 4 are treated as health items and ids 4 to 7 as energy items. Each
            // one fires automatically below 25% of max, with slot 4 tried before slot 5.
            if (musicOn && player.hp < 25 * player.maxHp / 100) {
                if (cooldowns[4] < 4) {
                    useQuickSlot(4);
                } else if (cooldowns[5] < 4) {
                    useQuickSlot(5);
                }
            }
            if (autoMode && player.energy < 25 * player.maxEnergy / 100) {
                if (cooldowns[4] >= 4 && cooldowns[4] < 8) {
                    useQuickSlot(4);
                } else if (cooldowns[5] >= 4 && cooldowns[5] < 8) {
                    useQuickSlot(5);
                }
            }
        }
    }

    // 每秒减少生效中道具的剩余时间，到期后取消加成
    void updateEffects2() {
        if (activeItems.size() > 0) {
            for (int i = 0; i < activeItems.size(); i++) {
                TextItem item = (TextItem) activeItems.elementAt(i);
                // Each active item loses one unit of code per elapsed second. When it reaches
                // zero, the buff it granted to the player or ally is cleared and the item is
                // removed.
                if (item.code > 0 && System.currentTimeMillis() - item.timestamp >= 1000L) {
                    item.timestamp = System.currentTimeMillis();
                    item.code--;
                    if (item.code <= 0) {
                        if (item.style.stage == 0) {
                            if (item.owner.effectKind == 0) {
                                player.bonus[2] = 0;
                            } else {
                                player.bonus[3] = 0;
                            }
                        } else {
                            ally.score = 0;
                        }
                        // Removing the item while iterating by index shifts later items down, so
                        // the item right after it is not checked until the next call.
                        activeItems.removeElement(item);
                        if (activeItems.size() < 1) {
                            return;
                        }
                    }
                }
            }
        }
    }

    // 画面跟随主角
    private void updateCamera2() {
        if (map != null) {
            if (!mapLoaded) {
                // Centers the 240x320 view on the player and clamps it to the map edges. The
                // camera is left unchanged once mapLoaded is true.
                cameraX = player.x - 120;
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX > map.widthPx - 240) {
                    cameraX = map.widthPx - 240;
                }
                selectedIndex = player.y - 160;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                } else if (selectedIndex > map.heightPx - 320) {
                    selectedIndex = map.heightPx - 320;
                }
                map.scrollTo(cameraX, selectedIndex);
                return;
            }
        }
    }

    private boolean canOccupy(Actor actor, int deltaX, int deltaY) {
        // A zero move counts as not occupiable, so isPathClear also rejects it.
        if (deltaX == 0 && deltaY == 0) {
            return false;
        }
        int newMapX = actor.x + deltaX;
        int newMapY = actor.y + deltaY;

        // The top bound keeps 18 pixels of margin above newMapY. Edges that touch the map border
        // are rejected.
        if (newMapX <= 0
                || newMapY - 18 <= 0
                || newMapX + actor.width >= map.widthPx
                || newMapY + actor.height >= map.heightPx) {
            return false;
        }
        if (actor.collidable) {
            // Every tile under the actor's box, edges included, must be walkable; non-collidable
            // actors skip the tile check.
            int fromCol = newMapX / map.tileWidth;
            int fromRow = newMapY / map.tileHeight;
            int toCol = (newMapX + actor.width) / map.tileWidth;
            int toRow = (newMapY + actor.height) / map.tileHeight;
            for (int col = fromCol; col <= toCol; col++) {
                for (int row = fromRow; row <= toRow; row++) {
                    if (!map.isWalkable(col, row)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private boolean canMoveActor(Actor actor) {
        return isPathClear(actor, actor.velX, actor.velY);
    }

    public boolean isPathClear(Actor actor, int deltaX, int deltaY) {
        if (!canOccupy(actor, deltaX, deltaY)) {
            return false;
        }
        int checkX = actor.x + deltaX;
        int checkY = actor.y + deltaY;

        for (int i = 0; i < actors3.size(); i++) {
            Actor other = (Actor) actors3.elementAt(i);
            if (other != actor && !other.inactive) {
                // Which other actor stages block movement depends on the moving actor's stage. The
                // hero ignores most non-solid stages, and solid flags decide for stages 5 and 6.
                if (actor.stage == 0) {
                    // 主角
                    switch (other.stage) {
                        case 3:
                        case 4:
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                            continue;
                        case 5:
                        case 6:
                            if (!((BattleUnit) other).template.solid) {
                                continue;
                            }
                            break;
                        default:
                            break;
                    }
                    if (GraphicsUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                            other.x, other.y, other.width, other.height)) {
                        return false;
                    }
                    // pendingFlag is cleared on each actor the hero checks without overlapping.
                    other.pendingFlag = false;
                } else if (actor.stage != 5 && actor.stage != 6) {
                    if (actor.stage == 7) {
                        // 按碰撞框检测
                        switch (other.stage) {
                            case 0:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                            case 14:
                                break;
                            default:
                                // Stage 7 tests its hitbox, offset from the target position,
                                // rather than its full size.
                                if (GraphicsUtil.rectsOverlap(checkX + actor.frames.hitbox.x, checkY + actor.frames.hitbox.y,
                                        actor.frames.hitbox.width, actor.frames.hitbox.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    } else if (actor.stage == 9) {
                        // 同伴
                        switch (other.stage) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                break;
                            default:
                                if (GraphicsUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    } else if (actor.moveRange > 0) {
                        switch (other.stage) {
                            case 1:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                break;
                            default:
                                if (GraphicsUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                                        other.x, other.y, other.width, other.height)) {
                                    return false;
                                }
                                break;
                        }
                    }
                } else {
                    switch (other.stage) {
                        case 0:
                            // Stages 5 and 6 pass through the hero only when their sortId is 203
                            // and they are in action 5.
                            if (actor.sortId == 203 && actor.action == 5) {
                                continue;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                            continue;
                        default:
                            break;
                    }
                    if (GraphicsUtil.rectsOverlap(checkX, checkY, actor.width, actor.height,
                            other.x, other.y, other.width, other.height)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
