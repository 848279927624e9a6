package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类
 * 负责游戏的主要交互逻辑、渲染和游戏状态管理
 */
public class GameCanvas extends Canvas implements Runnable, Tickable {
    /**
     * 上一个游戏画布
     */
    private GameCanvas parentCanvas;

    /**
     * 当前游戏状态
     */
    private byte state;

    /**
     * 下一个游戏状态
     */
    private byte nextState;

    /**
     * 箭头图片
     */
    private Image arrowImage2;

    /**
     * 按钮栏图片
     */
    private Image buttonBarImage;

    /**
     * 对话框图片
     */
    private Image boxImage;

    /**
     * 当前文本面板
     */
    private TextPanel activeWidget;

    /**
     * 背景图片
     */
    private Image backgroundImage;

    /**
     * 底部栏图片
     */
    private Image bottomBarImage;

    /**
     * 对话框中的次要文本面板
     */
    private TextPanel dialogAlt;

    /**
     * 配置存储
     */
    ConfigStore renderer;

    /**
     * 存档名称
     */
    private String[] archiveTitles = { "自动存档", "玩家存档" };

    /**
     * 存档信息
     */
    private String[] archiveInfos = { "", "" };

    /**
     * 存档标志
     */
    private byte[] saveFlags = { -1, -1 };

    /**
     * 存档图标图片
     */
    private Image archiveIcon;

    /**
     * 演员实体数组
     */
    private Actor[] actors;

    /**
     * 目标类型数组
     */
    private int[] actorTargets;

    /**
     * 演员X坐标数组
     */
    private int[] actorX;

    /**
     * 演员Y坐标数组
     */
    private int[] actorY;

    /**
     * 演员延迟数组
     */
    private int[] actorDelay;

    /**
     * 是否跟随英雄
     */
    private boolean followHero;

    /**
     * 相机X坐标
     */
    public int cameraX;

    /**
     * 地图索引数组
     */
    private int[] tileIndices;

    /**
     * 基础类型定义数组
     */
    static MonsterType[] actionTypes;

    /**
     * 单位类型数组
     */
    static UnitType[] itemTypes;

    /**
     * 技能数组
     */
    static SkillType[] effectPool;

    /**
     * 掉落物品类型数组
     */
    static DropType[] dropTypes;

    /**
     * 技能数据数组
     */
    static ActionDef[] skillDefs;

    /**
     * 按ID查找的实体列表
     */
    private Vector actors2 = new Vector(100, 20);

    /**
     * 待处理实体的候选列表
     */
    private Vector actors3 = new Vector(20, 10);

    /**
     * 存储物品的容器
     */
    public Vector bagItems = new Vector(5, 1);

    /**
     * 存储事件的容器
     */
    public Vector events = new Vector(20, 5);

    /**
     * 栏X坐标
     */
    public int barX = 182;

    /**
     * 阶段
     */
    private byte phase2;

    /**
     * 难度
     */
    private byte difficulty;

    /**
     * 缓冲图像
     */
    private Image backBuffer;

    /**
     * 文本行列表
     */
    private Vector lineTexts;

    /**
     * 列表项列表
     */
    private Vector listEntries;

    /**
     * 槽位数据：前4项为属性值，其后为技能索引
     */
    public static int[] cooldowns;

    /**
     * 槽位加成
     */
    private int[] slotBonus = new int[2];

    /**
     * 跳帧
     */
    private int frameSkip = 4;

    /**
     * 标题x坐标
     */
    private int captionX;

    /**
     * 身体宽度
     */
    private int bodyWidth;

    /**
     * 玩家实例
     */
    public Player2 player;

    /**
     * 次要玩家
     */
    SecondaryPlayer ally;

    /**
     * 命令宽度
     */
    private int commandWidth;

    /**
     * 总价
     */
    private int totalPrice;

    /**
     * 根据命令列表加载实体
     * @param commands 命令列表
     * @param targetType 目标类型
     * @param startX 起始X
     * @param startY 起始Y
     */
    public void loadEntities(NestedArray commands, int targetType, int startX, int startY) {
        int count = commands.size();
        allocActorArrays(count);

        for (int i = 0; i < count; i++) {
            // Ids -1 and -2 resolve to the player and the ally; an unknown id leaves a null entry
            // in actors.
            actors[i] = findEntityById(((Command) commands.get(i)).getValue());
            actorTargets[i] = targetType;
            actorX[i] = startX;
            actorY[i] = startY;
            actorDelay[i] = 0;
        }

        // State 100 is set for the loaded actors before the renderer is flushed.
        state = 100;
        renderer.flush();
    }

    /**
     * 初始化初始实体
     */
    private void initSingleEntity(int type, int x, int y, boolean followHero) {
        allocActorArrays(1);
        actors[0] = this.player;
        actorTargets[0] = type;
        actorX[0] = x;
        actorY[0] = y;
        actorDelay[0] = 0;
        this.followHero = followHero;
        state = 100;
    }

    public void startSingleEntity(int type, int x, int y, boolean followHero) {
        initSingleEntity(type, x, y, followHero);
        renderer.flush();
    }

    /**
     * 通过ID查找实体
     */
    private Actor findEntityById(int id) {
        if (id == -1) return this.player;
        if (id == -2) return this.ally;

        for (int i = actors2.size() - 1; i >= 0; i--) {
            Actor e = (Actor) actors2.elementAt(i);
            if (e != null && e.id == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * 设置实体标志
     */
    private void setEntityFlag(int id, boolean flag) {
        // findEntityById returns null for an unknown id, and this dereferences it without a check.
        Actor e = findEntityById(id);
        e.disabled = flag;
    }

    /**
     * 通过ID删除实体
     */
    private void removeEntityById(int id) {
        // Removes only the last matching entry; earlier duplicates with the same id remain.
        for (int i = actors2.size() - 1; i >= 0; i--) {
            Actor e = (Actor) actors2.elementAt(i);
            if (e != null && e.id == id) {
                actors2.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * 设置实体文本
     */
    public void setEntityText(int id, String txt, int flag) {
        Actor e = findEntityById(id);
        if (e != null) {
            // An empty string is stored as null, so both clear the image name.
            if (txt != null && txt.length() == 0) txt = null;
            // Flag 0 selects imageNameA; any other value selects imageNameB.
            if (flag == 0) {
                e.imageNameA = txt;
            } else {
                e.imageNameB = txt;
            }
        }
    }

    /**
     * 获取年份
     */
    public int getYear() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.YEAR);
    }

    /**
     * 获取月份
     */
    public int getMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar months are zero-based, so 1 is added to give 1 to 12.
        return cal.get(Calendar.MONTH) + 1;
    }

    /**
     * 获取天数
     */
    public int getDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取小时
     */
    public int getHour() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // HOUR_OF_DAY gives the 24-hour value, 0 to 23.
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取分钟
     */
    public int getMinute() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.get(Calendar.MINUTE);
    }

    /**
     * 加载存档名称
     */
    private void loadSaveNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An empty store returns here without closing it, so the default titles, infos and
            // flags stay in place.
            if (store.getNumRecords() == 0) return;
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Titles, infos and flags are read in the same order saveSaveNames writes them; the
            // array lengths fix how many of each are read.
            for (int i = 0; i < archiveTitles.length; i++) {
                archiveTitles[i] = dis.readUTF();
            }
            for (int i = 0; i < archiveInfos.length; i++) {
                archiveInfos[i] = dis.readUTF();
            }
            for (int i = 0; i < saveFlags.length; i++) {
                saveFlags[i] = dis.readByte();
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存存档名称
     */
    private void saveSaveNames(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < archiveTitles.length; i++) {
                dos.writeUTF(archiveTitles[i]);
            }
            for (int i = 0; i < archiveInfos.length; i++) {
                dos.writeUTF(archiveInfos[i]);
            }
            for (int i = 0; i < saveFlags.length; i++) {
                dos.writeByte(saveFlags[i]);
            }
            byte[] data = baos.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dos.close();
            baos.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载游戏
     */
    private void loadGame(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An empty store returns here without closing it, and leaves player, ally and the
            // lists as they were.
            if (store.getNumRecords() == 0) return;
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // The record layout read here must match saveGame field for field: player, an ally
            // flag byte (1 means an ally follows), the cooldowns ints with an extra slotBonus int
            // after each entry past index 3, the ConfigStore pairs, then the text line pairs.
            // Changing either method alone shifts every later read.
            this.player = Player2.load(dis);
            if (dis.readByte() == 1) {
                this.ally = SecondaryPlayer.load(dis);
            }

            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = dis.readInt();
                // Entries 0 to 3 carry no bonus; from index 4 on, each cooldown is followed by one
                // bonus int stored at i - 4, so slotBonus must hold at least cooldowns.length - 4
                // ints or this throws.
                if (i > 3) slotBonus[i - 4] = dis.readInt();
                // A negative value marks an empty entry and is restored into cooldowns without
                // touching the player; a non-negative value past index 3 is used as an index into
                // effectPool, which must already be loaded.
                if (cooldowns[i] >= 0) {
                    if (i < 4) {
                        this.player.setStat(i, cooldowns[i]);
                    } else {
                        this.player.setSkillSlot(
                            this.player.slotX, this.player.slotY,
                            i - 4, effectPool[cooldowns[i]].name,
                            this.player.itemWidth, this.player.itemHeight
                        );
                    }
                }
            }

            int size = dis.readInt();
            for (int i = 0; i < size; i++) {
                ConfigStore.put(dis.readUTF(), new Command(dis.readInt()));
            }

            // Text lines are appended, not replaced, so loading into lists that already hold
            // entries keeps the old ones ahead of the saved ones.
            size = dis.readInt();
            for (int i = 0; i < size; i++) {
                lineTexts.addElement(dis.readUTF());
                listEntries.addElement(dis.readUTF());
            }

            dis.close();
            bais.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存游戏
     */
    private void saveGame(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // player must be non-null here; a null ally is written as flag byte 0 so loadGame
            // skips reading one.
            player.save(dos);
            if (ally != null) {
                dos.writeByte(1);
                ally.save(dos);
            } else {
                dos.writeByte(0);
            }

            for (int i = 0; i < cooldowns.length; i++) {
                dos.writeInt(cooldowns[i]);
                if (i > 3) dos.writeInt(slotBonus[i - 4]);
            }

            // entries() is read as a flat array of alternating keys and values, so its length is
            // taken as twice the pair count; for 6 elements, 3 pairs are written.
            Object[] entries = ConfigStore.entries();
            int size = entries.length / 2;
            dos.writeInt(size);
            for (int i = 0; i < size; i++) {
                dos.writeUTF((String) entries[i * 2]);
                dos.writeInt(((Command) entries[i * 2 + 1]).getValue());
            }

            // listEntries is indexed by the same i, so it must be at least as long as lineTexts.
            dos.writeInt(lineTexts.size());
            for (int i = 0; i < lineTexts.size(); i++) {
                dos.writeUTF((String) lineTexts.elementAt(i));
                dos.writeUTF((String) listEntries.elementAt(i));
            }

            byte[] data = baos.toByteArray();
            // Record 1 is the only record used: it is added when the store is empty and
            // overwritten afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            // Unlike saveSaveNames, the record store is not closed here.
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查找待处理实体
     */
    private Actor findPendingEntity() {
        for (int i = 0; i < actors3.size(); i++) {
            Actor e = (Actor) actors3.elementAt(i);
            // Only actors in stage 1, 10 or 11 that are enabled and reachable by the player
            // qualify; the first in list order is returned.
            if ((e.stage == 1 || e.stage == 11 || e.stage == 10)
                && !e.disabled && player.canReach(e)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 加载基础类型定义
     */
    private void loadItemDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            actionTypes = new MonsterType[size];
            for (int i = 0; i < size; i++) {
                actionTypes[i] = new MonsterType();
                actionTypes[i].id = dis.readShort();
                actionTypes[i].name = dis.readUTF();
                actionTypes[i].description = dis.readUTF();
                // Each entry in the list is separated by ';', and within an entry the image name
                // and palette are separated by ','. A missing palette defaults to "0", so "a,2;b"
                // gives images a and b with palettes 2 and 0.
                String[] arr = StringUtil.splitString(dis.readUTF(), ';');
                actionTypes[i].imageNames = new String[arr.length];
                actionTypes[i].paletteNames = new String[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = StringUtil.splitString(arr[j], ',');
                    actionTypes[i].imageNames[j] = arr2[0];
                    if (arr2.length > 1) {
                        actionTypes[i].paletteNames[j] = arr2[1];
                    } else {
                        actionTypes[i].paletteNames[j] = "0";
                    }
                }
                actionTypes[i].type = dis.readByte();
                actionTypes[i].extra = dis.readUTF();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载怪物定义
     */
    private void loadMonsterDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            // 单位的基础数据从 id 为 200 的条目开始，找不到时从 0 开始
            int offset = 0;
            for (int i = 0; i < actionTypes.length; i++) {
                if (actionTypes[i].id == 200) {
                    offset = i;
                    break;
                }
            }

            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            itemTypes = new UnitType[size];
            for (int i = 0; i < size; i++) {
                itemTypes[i] = new UnitType();
                itemTypes[i].id = dis.readShort();
                // actionTypes must hold at least offset + size entries, or this index is out of
                // range. The image and palette arrays are shared with the base type rather than
                // copied.
                itemTypes[i].name = actionTypes[offset + i].name;
                itemTypes[i].description = actionTypes[offset + i].description;
                itemTypes[i].imageNames = actionTypes[offset + i].imageNames;
                itemTypes[i].paletteNames = actionTypes[offset + i].paletteNames;
                itemTypes[i].type = actionTypes[offset + i].type;
                itemTypes[i].maxHp = dis.readInt();
                itemTypes[i].maxMp = dis.readInt();
                itemTypes[i].attack = dis.readShort();
                itemTypes[i].defense = dis.readByte();
                itemTypes[i].speed = dis.readShort();
                itemTypes[i].exp = dis.readInt();
                itemTypes[i].level = dis.readByte();
                itemTypes[i].price = dis.readInt();
                itemTypes[i].width = dis.readShort();
                itemTypes[i].height = dis.readShort();
                itemTypes[i].offsetX = dis.readShort();
                itemTypes[i].offsetY = dis.readShort();
                itemTypes[i].flags = dis.readInt();
                String[] arr = StringUtil.splitString(dis.readUTF(), ';');
                itemTypes[i].actionIds = new byte[arr.length];
                itemTypes[i].actionCounts = new byte[arr.length];
                itemTypes[i].actionDamages = new short[arr.length];
                itemTypes[i].actionRanges = new short[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    // Each action entry needs all four comma fields (id, count, damage, range);
                    // fewer raises an index error.
                    String[] arr2 = StringUtil.splitString(arr[j], ',');
                    itemTypes[i].actionIds[j] = Byte.parseByte(arr2[0]);
                    itemTypes[i].actionCounts[j] = Byte.parseByte(arr2[1]);
                    itemTypes[i].actionDamages[j] = Short.parseShort(arr2[2]);
                    itemTypes[i].actionRanges[j] = Short.parseShort(arr2[3]);
                }
                itemTypes[i].ranged = (dis.readByte() == 1);
                itemTypes[i].tier = dis.readByte();
                arr = StringUtil.splitString(dis.readUTF(), ';');
                itemTypes[i].extraIds = new byte[arr.length];
                itemTypes[i].extraCounts = new byte[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = StringUtil.splitString(arr[j], ',');
                    itemTypes[i].extraIds[j] = Byte.parseByte(arr2[0]);
                    // A missing count leaves the default 0.
                    if (arr2.length > 1) {
                        itemTypes[i].extraCounts[j] = Byte.parseByte(arr2[1]);
                    }
                }
                itemTypes[i].extraValue = dis.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载技能定义
     */
    private void loadSkillDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            skillDefs = new ActionDef[size];
            for (int i = 0; i < size; i++) {
                skillDefs[i] = new ActionDef();
                // The frame count is stored as a signed byte, so values above 127 read back
                // negative.
                skillDefs[i].frameCount = (short) dis.readByte();
                skillDefs[i].imageName = dis.readUTF();
                skillDefs[i].name = dis.readUTF();
                String[] arr = StringUtil.splitString(dis.readUTF(), ';');
                skillDefs[i].imageNames = new String[arr.length];
                skillDefs[i].paletteNames = new String[arr.length];
                for (int j = 0; j < arr.length; j++) {
                    String[] arr2 = StringUtil.splitString(arr[j], ',');
                    skillDefs[i].imageNames[j] = arr2[0];
                    if (arr2.length > 1) {
                        skillDefs[i].paletteNames[j] = arr2[1];
                    } else {
                        skillDefs[i].paletteNames[j] = "0";
                    }
                }
                skillDefs[i].attackRange = dis.readShort();
                skillDefs[i].manaCost = dis.readShort();
                skillDefs[i].duration = dis.readShort();
                skillDefs[i].radius = dis.readShort();
                skillDefs[i].hitPoints = dis.readInt();
                skillDefs[i].delay = dis.readShort();
                skillDefs[i].targetType = dis.readByte();
                skillDefs[i].speed = dis.readShort();
                skillDefs[i].damage = dis.readShort();
                // Only the first field is required; the later ones keep their defaults when
                // absent. For example, "3,10" sets flags 3 and effectX 10 but leaves effectY
                // unchanged.
                String[] arr2 = StringUtil.splitString(dis.readUTF(), ',');
                skillDefs[i].flags = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    skillDefs[i].effectX = Short.parseShort(arr2[1]);
                }
                if (arr2.length > 2) {
                    skillDefs[i].effectY = Short.parseShort(arr2[2]);
                }
                // The hit effect has no Y field; only the miss effect reads a third value.
                arr2 = StringUtil.splitString(dis.readUTF(), ',');
                skillDefs[i].hitEffectId = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    skillDefs[i].hitEffectX = Short.parseShort(arr2[1]);
                }
                arr2 = StringUtil.splitString(dis.readUTF(), ',');
                skillDefs[i].missEffectId = Byte.parseByte(arr2[0]);
                if (arr2.length > 1) {
                    skillDefs[i].missEffectX = Short.parseShort(arr2[1]);
                }
                if (arr2.length > 2) {
                    skillDefs[i].missEffectY = Short.parseShort(arr2[2]);
                }
                skillDefs[i].element = dis.readByte();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * 加载掉落类型定义
     */
    private void loadUnitDefs(String path) {
        InputStream is = null;
        DataInputStream dis = null;
        try {
            is = getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            int size = dis.readInt();
            dropTypes = new DropType[size];
            for (int i = 0; i < size; i++) {
                dropTypes[i] = new DropType();
                dropTypes[i].id = dis.readByte();
                dropTypes[i].name = dis.readUTF();
                dropTypes[i].description = dis.readUTF();
                dropTypes[i].rarity = dis.readByte();
                dropTypes[i].category = dis.readByte();
                String[] arr = StringUtil.splitString(dis.readUTF(), ',');
                // minAmount is parsed as a byte, while maxAmount is parsed as a short.
                dropTypes[i].minAmount = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    dropTypes[i].maxAmount = Short.parseShort(arr[1]);
                }
                arr = StringUtil.splitString(dis.readUTF(), ',');
                dropTypes[i].chance = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    dropTypes[i].chanceBonus = Short.parseShort(arr[1]);
                }
                if (arr.length > 2) {
                    dropTypes[i].chanceCap = Short.parseShort(arr[2]);
                }
                arr = StringUtil.splitString(dis.readUTF(), ',');
                dropTypes[i].weight = Byte.parseByte(arr[0]);
                if (arr.length > 1) {
                    dropTypes[i].weightBonus = Short.parseShort(arr[1]);
                }
                if (arr.length > 2) {
                    dropTypes[i].weightCap = Short.parseShort(arr[2]);
                }
                dropTypes[i].value = dis.readInt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) dis.close();
            } catch (IOException e) { e.printStackTrace(); }
            try {
                if (is != null) is.close();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

}
