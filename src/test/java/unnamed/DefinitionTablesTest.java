/*
 * Checks the private table loaders of GameCanvas and Companion. Each test writes a small table in
 * the big-endian layout a loader reads, registers it as a resource, calls the loader through
 * reflection and compares the loaded fields by their text. The loaders fill static arrays, so
 * tests share that state. The enemy test loads the npc table first because monster rows take their
 * names and images from the npc rows of the same id. The last test runs initResources on the
 * shipped resources and checks the rows and indices the game reads.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The definition-table loaders (issue 8: each on a small table the test writes, in the layout the
 * loader reads; issue 11: a new game's tables from the shipped resources).
 */
@RunWith(MidletRunner.class)
public class DefinitionTablesTest {

    /**
     * One canvas serves every test that calls canvas(). The loaders write static arrays such as
     * GameCanvas.npcDefs, so loaded data carries over between tests.
     */
    static GameCanvas canvas;

    static GameCanvas canvas() {
        if (canvas == null)
            canvas = new GameCanvas();
        return canvas;
    }

    /** One table row; Byte/Short/Integer/String fields are written as byte/short/int/UTF. */
    static Object[] row(Object... fields) {
        // Returns the varargs array itself. It only groups the fields of one row.
        return fields;
    }

    static byte[] table(Object[]... rows) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table is an int row count followed by the fields of every row back to back, with no
        // row lengths, so each row must list its fields in exactly the loader's order. The boxed
        // type sets the width: Byte 1 byte, Short 2, Integer 4, and anything else is cast to
        // String and written as UTF. A bare literal such as 200 is an Integer.
        out.writeInt(rows.length);
        for (Object[] r : rows)
            for (Object f : r) {
                if (f instanceof Byte) out.writeByte((Byte) f);
                else if (f instanceof Short) out.writeShort((Short) f);
                else if (f instanceof Integer) out.writeInt((Integer) f);
                else out.writeUTF((String) f);
            }
        return bytes.toByteArray();
    }

    /** Writes the table as resource path and runs owner's private loader on it. */
    static void load(Object owner, String loader, String path, byte[] table) throws Exception {
        // putResource registers the bytes under path. getDeclaredMethod finds only a loader
        // declared on owner's own class that takes the path as its one parameter.
        MidpTestSupport.putResource(path, table);
        Method m = owner.getClass().getDeclaredMethod(loader, String.class);
        m.setAccessible(true);
        m.invoke(owner, path);
    }

    static void invoke(Object owner, String method) throws Exception {
        // Same lookup for a method with no parameters, run for its effect on owner.
        Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(owner);
    }

    /**
     * The casts give a Byte or Short box, so table writes 1 or 2 bytes. s(200) is a short column,
     * where 200 alone would be written as an int.
     */
    static byte b(int v) { return (byte) v; }
    static short s(int v) { return (short) v; }

    static void loadNpcTable() throws Exception {
        // Row layout: short id, name, description, image list, byte type, task grid. An image list
        // holds name,palette entries split by ';'. Ids 200 and 201 are the rows the enemy test
        // copies from.
        load(canvas(), "loadNpcDefs", "/t/npc.tbd", table(
            row(s(7), "npc", "Elder", "npc,2;obj", b(1), "0,1;2,2"),
            row(s(200), "zwj", "Hero", "zwj;zwj_jdg", b(0), "0,9"),
            row(s(201), "boss", "Demon", "boss,3", b(6), "0,9")));
    }

    /** Asserts owner's fields: name, expected value, name, expected value, ... (arrays as "[a, b]"). */
    static void has(Object owner, Object... nameValue) throws Exception {
        for (int i = 0; i < nameValue.length; i += 2) {
            Object v = MidpTestSupport.field(owner, (String) nameValue[i]);
            // Arrays become "[a, b]" text and anything else goes through String.valueOf, so a
            // short field matches the expected int 7 by text. The field name serves as the failure
            // message.
            String text = v instanceof Object[] ? Arrays.toString((Object[]) v)
                : v instanceof byte[] ? Arrays.toString((byte[]) v)
                : v instanceof short[] ? Arrays.toString((short[]) v) : String.valueOf(v);
            assertEquals((String) nameValue[i], String.valueOf(nameValue[i + 1]), text);
        }
    }

    @Test
    public void npcTableFillsItemDefs() throws Exception {
        loadNpcTable();
        assertEquals(3, GameCanvas.npcDefs.length);
        // a missing palette reads as "0"
        has(GameCanvas.npcDefs[0], "id", 7, "name", "npc", "description", "Elder",
            "imageNames", "[npc, obj]", "paletteNames", "[2, 0]", "type", 1, "taskGrid", "0,1;2,2");
        // npcDefs keeps table order, so index 2 is the third row, id 201.
        has(GameCanvas.npcDefs[2], "id", 201, "name", "boss", "type", 6);
    }

    @Test
    public void enemyTableFillsMonsterDefsWithNamesAndImagesOfTheNpcRowsFromId200() throws Exception {
        loadNpcTable();
        // Enemy columns: short id, int maxHp and maxMp, short baseDefense, byte critChance, short
        // dodgeChance, int expPercent, byte skillEnergy, int gold, four short growths, int
        // retargetInterval, the action string, byte solid, byte facingRule, the loot string and
        // short sightRange. The action string holds one chance,growth,attack,range group per
        // action, split by ';'. The loot string holds one id,chance group per entry.
        load(canvas(), "loadMonsterDefs", "/t/enemy.tbd", table(
            row(s(200), 200, 100, s(5), b(6), s(300), 110, b(30), 0, s(31), s(11), s(2), s(21), 10,
                "100,5,20,40", b(0), b(0), "0,0", s(100)),
            row(s(201), 400, 50, s(7), b(8), s(250), 300, b(40), 99, s(60), s(12), s(3), s(22), 25,
                "40,3,20,60;30,4,25,80", b(1), b(2), "1,30;3", s(160))));
        assertEquals(2, GameCanvas.monsterDefs.length);
        // Row 200 takes its name, images and type 0 from npc row 200. Its byte 0 reads as not
        // solid.
        has(GameCanvas.monsterDefs[0], "id", 200, "name", "zwj", "imageNames", "[zwj, zwj_jdg]",
            "type", 0, "solid", false);
        // a loot entry without a chance gets 0
        has(GameCanvas.monsterDefs[1], "id", 201, "name", "boss", "description", "Demon",
            "imageNames", "[boss]", "paletteNames", "[3]", "type", 6, "maxHp", 400, "maxMp", 50,
            "baseDefense", 7, "critChance", 8, "dodgeChance", 250, "expPercent", 300, "skillEnergy", 40, "gold", 99,
            "hpGrowth", 60, "mpGrowth", 12, "defenseGrowth", 3, "dodgeGrowth", 22, "retargetInterval", 25,
            "actionChances", "[40, 30]", "actionAttackGrowth", "[3, 4]", "actionAttacks", "[20, 25]",
            "actionRanges", "[60, 80]", "solid", true, "facingRule", 2, "lootIds", "[1, 3]",
            "lootChances", "[30, 0]", "sightRange", 160);
    }

    @Test
    public void petTableFillsActionDefs() throws Exception {
        // After the byte sortId and four strings come shorts attackRange, energyCap, fusionRate
        // and defense, int hitPoints, short dodgeChance, byte critChance, and shorts teleportRange
        // and attack. Then follow the fire (chance,seconds,damage), ice (chance,seconds) and
        // poison (chance,seconds,damage) strings and byte elementType.
        load(canvas(), "loadPetDefs", "/t/pet.tbd", table(
            row(b(99), "xz_face", "xz", "xz,1;xz2", s(40), s(30), s(60), s(3), 200, s(210), b(5),
                s(220), s(20), "5,2,1", "6,20", "7,3,4", b(2)),
            row(b(98), "p", "q", "r", s(1), s(1), s(1), s(1), 1, s(1), b(1), s(1), s(1), "8", "9", "10", b(0))));
        has(GameCanvas.petDefs[0], "sortId", 99, "portraitName", "xz_face", "name", "xz",
            "imageNames", "[xz, xz2]", "paletteNames", "[1, 0]", "attackRange", 40, "energyCap", 30,
            "fusionRate", 60, "defense", 3, "hitPoints", 200, "dodgeChance", 210, "critChance", 5,
            "teleportRange", 220, "attack", 20, "fireChance", 5, "fireSeconds", 2, "fireDamage", 1,
            "iceChance", 6, "iceSeconds", 20, "poisonChance", 7, "poisonSeconds", 3, "poisonDamage", 4,
            "elementType", 2);
        // The second row's strings hold only a chance, so seconds and damage read as 0.
        has(GameCanvas.petDefs[1], "sortId", 98, "fireChance", 8, "fireSeconds", 0, "fireDamage", 0,
            "iceChance", 9, "iceSeconds", 0, "poisonChance", 10, "poisonSeconds", 0, "poisonDamage", 0);
    }

    @Test
    public void soulStoneTableFillsGemTypes() throws Exception {
        // Stone row: byte id, name, description, bytes critBonus and lifeSteal, then the ice, fire
        // and poison strings in that order, and an int price. This order puts ice first, unlike
        // the pet table.
        load(canvas(), "loadStoneDefs", "/t/spriteStone.tbd", table(
            row(b(0), "Red", "fire stone", b(4), b(6), "11,2", "12,3,5", "13,4,6", 100),
            row(b(1), "Blue", "ice stone", b(0), b(0), "21", "22", "23", 300)));
        has(GameCanvas.stoneDefs[0], "id", 0, "name", "Red", "description", "fire stone",
            "critBonus", 4, "lifeSteal", 6, "iceChance", 11, "iceSeconds", 2, "fireChance", 12,
            "fireSeconds", 3, "fireDamage", 5, "poisonChance", 13, "poisonSeconds", 4, "poisonDamage", 6, "price", 100);
        // Parts missing from a status string load as 0.
        has(GameCanvas.stoneDefs[1], "id", 1, "iceChance", 21, "iceSeconds", 0, "fireChance", 22,
            "fireSeconds", 0, "fireDamage", 0, "poisonChance", 23, "poisonSeconds", 0, "poisonDamage", 0, "price", 300);
    }

    @Test
    public void equipTableFillsItemInfos() throws Exception {
        // Equip row: byte kind, name, byte iconIndex, weapon sheet, icon path, int price, and five
        // short bonuses (hp, mp, attack, defense, dodge). Then come bytes slot and rarity, the
        // ice, fire and poison strings, and byte level.
        load(canvas(), "loadEquipDefs", "/t/equip.tbd", table(
            row(b(0), "Sword", b(3), "zwj_chunyang", "icon0", 150, s(11), s(12), s(13), s(14), s(15),
                b(0), b(1), "21,22", "31,32,33", "41,42,43", b(25)),
            row(b(1), "Armour", b(4), "sheet", "icon1", 250, s(0), s(0), s(0), s(5), s(0),
                b(1), b(2), "0", "0", "0", b(30))));
        // level is the strengthening cap
        has(GameCanvas.equipDefs[0], "kind", 0, "name", "Sword", "iconIndex", 3,
            "weaponSheet", "zwj_chunyang", "iconPath", "icon0", "price", 150, "hpBonus", 11,
            "mpBonus", 12, "attack", 13, "defense", 14, "dodgeBonus", 15, "slot", 0, "rarity", 1,
            "iceChance", 21, "iceSeconds", 22, "fireChance", 31, "fireSeconds", 32, "fireDamage", 33,
            "poisonChance", 41, "poisonSeconds", 42, "poisonDamage", 43, "level", 25);
        // A "0" string gives 0 for the chance and for every part it leaves out.
        has(GameCanvas.equipDefs[1], "kind", 1, "name", "Armour", "price", 250, "defense", 5,
            "slot", 1, "iceChance", 0, "iceSeconds", 0, "level", 30);
    }

    @Test
    public void itemTableFillsAnimation2s() throws Exception {
        // Item row: byte type, name, byte category, description, int price, bytes healPercent,
        // attackBonus, mpPercent and defenseBonus, short duration, byte iconIndex.
        load(canvas(), "loadConsumableDefs", "/t/item.tbd", table(
            row(b(0), "Bun", b(0), "heals", 20, b(40), b(5), b(0), b(0), s(30), b(0)),
            row(b(1), "Pill", b(2), "revives", 500, b(1), b(2), b(3), b(4), s(45), b(8))));
        has(GameCanvas.consumableDefs[0], "type", 0, "name", "Bun", "healPercent", 40, "attackBonus", 5);
        has(GameCanvas.consumableDefs[1], "type", 1, "name", "Pill", "category", 2, "description", "revives",
            "price", 500, "healPercent", 1, "attackBonus", 2, "mpPercent", 3, "defenseBonus", 4, "duration", 45, "iconIndex", 8);
    }

    @Test
    public void skillTableFillsCompanionRecordData() throws Exception {
        // The loader is a private instance method of Companion: build one on the shipped tables.
        invoke(canvas(), "initResources");
        Companion hero = new Companion(0);
        // Skill row: byte kind, name, description, byte iconIndex, shorts cooldown, energyCost and
        // power, byte flags, then comma-separated options loaded as an array. skillRecords is
        // static, so this load replaces whatever it held before.
        load(hero, "loadSkillDefs", "/t/skill.tbd", table(
            row(b(0), "Quake", "shakes", b(3), s(10), s(20), s(80), b(1), "3,500,20"),
            row(b(1), "Heal", "heals", b(4), s(15), s(30), s(0), b(0), "30")));
        has(Companion.skillRecords[0], "kind", 0, "name", "Quake", "description", "shakes", "iconIndex", 3,
            "cooldown", 10, "energyCost", 20, "power", 80, "flags", 1, "options", "[3, 500, 20]");
        has(Companion.skillRecords[1], "name", "Heal", "options", "[30]");
    }

    static void assertArt(String name, String[] images) {
        // Each name needs an /action/<name>.n animation, and each image name needs an
        // /action/<image>.p resource.
        assertNotNull(name + ".n", DefinitionTablesTest.class.getResourceAsStream("/action/" + name + ".n"));
        for (int i = 0; i < images.length; i++)
            assertNotNull(images[i] + ".p", DefinitionTablesTest.class.getResourceAsStream("/action/" + images[i] + ".p"));
    }

    @Test
    public void aNewGameLoadsEveryShippedTableWithTheEntriesTheCodeIndexes() throws Exception {
        // Runs the loaders on the shipped resources, with a fresh canvas rather than the shared
        // one.
        invoke(new GameCanvas(), "initResources");
        ItemDef[] npc = GameCanvas.npcDefs;
        // The rows at these indices must carry the same number as their id, so lookup by index and
        // lookup by id agree.
        for (int k : new int[] {23, 25, 54, 62, 63}) {
            assertEquals(k, npc[k].id);    // 25, 54 by index; 23, 62, 63 by id (spawnMonster)
            assertArt(npc[k].name, npc[k].imageNames);
        }
        MonsterDef[] enemy = GameCanvas.monsterDefs;
        // There must be more than 18 rows, since enemy[18] is read below.
        assertTrue(enemy.length > 18);
        for (int i = 0; i < enemy.length; i++) {
            assertEquals(200 + i, enemy[i].id); // monsterDefs[sortId - 200]
            // Every image needs its own palette name.
            assertEquals(enemy[i].imageNames.length, enemy[i].paletteNames.length);
            assertArt(enemy[i].name, enemy[i].imageNames);
        }
        boolean box = false;
        // Some npc row with id 218 must share enemy row 18's name, matching sort id 200 + 18.
        for (int i = 0; i < npc.length; i++)
            box |= npc[i].id == 218 && npc[i].name.equals(enemy[18].name);
        assertTrue("npc id 218", box);
        assertTrue(GameCanvas.equipDefs.length >= 26); // equipDefs[12..25] are boss drops
        assertEquals(0, GameCanvas.equipDefs[0].slot);
        assertTrue(GameCanvas.consumableDefs.length >= 9);
        assertEquals(8, GameCanvas.consumableDefs[8].type);
        assertEquals(2, GameCanvas.consumableDefs[8].category); // revive
        assertEquals(3, GameCanvas.petDefs.length);       // pet levels
        // Stone ids equal their index. Every loot id of every enemy must also be below the stone
        // count, since loot ids index stoneDefs.
        for (int i = 0; i < GameCanvas.stoneDefs.length; i++)
            assertEquals(i, GameCanvas.stoneDefs[i].id);
        for (int i = 0; i < enemy.length; i++)
            for (int j = 0; j < enemy[i].lootIds.length; j++)
                assertTrue(enemy[i].lootIds[j] < GameCanvas.stoneDefs.length);
        new Companion(0); // createHero: loads /skill.tbd
        // The shipped table has eleven skills, each with at least one option.
        assertEquals(11, Companion.skillRecords.length);
        for (int i = 0; i < 11; i++)
            assertTrue(Companion.skillRecords[i].options.length > 0);
        // A fresh RecordStore2 reads /task.tbd in its constructor. Every task needs a non-empty
        // offer text and a level of at least 1.
        CharacterData[] tasks = (CharacterData[]) MidpTestSupport.field(new RecordStore2(), "tasks");
        assertTrue(tasks.length > 0);
        for (int i = 0; i < tasks.length; i++)
            assertTrue(tasks[i].name.length() > 0 && tasks[i].level > 0);
    }
}
