/*
 * Checks how equipment and the item bag are saved, loaded and stacked, using a small set of
 * definitions put once into GameCanvas's static tables. setUp replaces equipDefs, consumableDefs
 * and stoneDefs, and every test builds its Equipment, TextItem and ColorText entries from those
 * entries. Each round trip saves into a byte array, loads from the same bytes, and compares the
 * result with assertSameEquipment or per-stack counts. The tests depend on the tables keeping the
 * values setUp gave them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemBagTest {

    @BeforeClass
    public static void setUp() {
        // setUpDevice returns at once if a device is already installed, so this call does nothing
        // when another test class ran first.
        MidpTestSupport.setUpDevice();
        ItemInfo sword = new ItemInfo();
        sword.kind = 0;
        sword.name = "sword";
        sword.attack = 12;
        // fire proc: 20% for 3 s, 5 a second
        sword.fireChance = 20;
        sword.fireSeconds = 3;
        sword.fireDamage = 5;
        ItemInfo ring = new ItemInfo();
        ring.kind = 1;
        ring.name = "ring";
        // These arrays replace the game's tables for the rest of the JVM run. Index 0 is the sword
        // and index 1 is the ring.
        GameCanvas.equipDefs = new ItemInfo[] {sword, ring};
        GameCanvas.consumableDefs = new Animation2[] {new Animation2(), new Animation2()};
        // Only consumable index 1 is used by the stacking tests below. Index 0 keeps its default
        // fields.
        GameCanvas.consumableDefs[1].type = 1;
        GameCanvas.stoneDefs = new GemType[] {new GemType(), new GemType()};
        // Stone index 1 is the one the tests stack. Index 0 keeps the default id.
        GameCanvas.stoneDefs[1].id = 1;
    }

    @Test
    public void equipmentTakesItsProcsFromTheDefAndRoundTrips() throws Exception {
        Equipment sword = new Equipment(GameCanvas.equipDefs[0]);
        assertEquals(20, sword.fireChance);
        assertEquals(3, sword.fireSeconds);
        assertEquals(5, sword.fireDamage);
        // A fresh piece is expected to start at enhanceType 1 before any strengthening.
        assertEquals(1, sword.enhanceType);
        // a strengthened piece
        sword.fireChance = 30;
        sword.critBonus = 15;
        sword.maxed = true;
        // The comparison after loading also checks description, so the piece is refreshed after
        // its fields change and before it is saved.
        sword.refreshStats();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sword.save(new DataOutputStream(bytes));
        // load must rebuild the piece from the bytes alone. Its def is expected to be the same
        // object as in equipDefs.
        Equipment back = Equipment.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertSameEquipment(sword, back);
    }

    @Test
    public void bagRoundTripsEquipmentStacksAndGold() {
        ItemBag bag = new ItemBag();
        bag.gold = 1234;
        Equipment sword = new Equipment(GameCanvas.equipDefs[0]);
        sword.poisonChance = 7;
        sword.poisonSeconds = 2;
        sword.poisonDamage = 4;
        sword.refreshStats();
        bag.addEntry(sword);
        bag.addEntry(new Equipment(GameCanvas.equipDefs[1]));
        // 25 units exceed one stack, so they are expected to land in two entries.
        bag.addConsumables(GameCanvas.consumableDefs[1], 25);
        bag.addStones(GameCanvas.stoneDefs[1], 3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bag.save(new DataOutputStream(bytes));
        ItemBag back = ItemBag.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(1234, back.gold);
        // Five entries: the two pieces, the consumables split over entries 2 and 3, and one stone
        // stack at 4. The split counts are read from the saved bag rather than fixed here.
        assertEquals(5, back.items.size());
        assertSameEquipment(sword, (Equipment) back.items.elementAt(0));
        assertSameEquipment((Equipment) bag.items.elementAt(1), (Equipment) back.items.elementAt(1));
        for (int i = 2; i < 4; i++) {
            TextItem stack = (TextItem) back.items.elementAt(i);
            assertSame(GameCanvas.consumableDefs[1], stack.owner);
            assertEquals(((TextItem) bag.items.elementAt(i)).count, stack.count);
        }
        ColorText stones = (ColorText) back.items.elementAt(4);
        assertSame(GameCanvas.stoneDefs[1], stones.owner);
        assertEquals(3, stones.count);
    }

    // Two part stacks of 15 take 10 more as 5 + 5, never a third stack.
    @Test
    public void anAmountOverTwoPartStacksIsAddedOnce() {
        ItemBag bag = new ItemBag();
        bag.items.addElement(new TextItem(GameCanvas.consumableDefs[1], 15));
        bag.items.addElement(new TextItem(GameCanvas.consumableDefs[1], 15));
        bag.items.addElement(new ColorText(GameCanvas.stoneDefs[1], 15));
        bag.items.addElement(new ColorText(GameCanvas.stoneDefs[1], 15));
        bag.addConsumables(GameCanvas.consumableDefs[1], 10);
        bag.addStones(GameCanvas.stoneDefs[1], 10);
        assertEquals(4, bag.items.size());
        // Only the second stack of each kind is checked: 15 + 5 = 20. Four entries means no third
        // stack was opened.
        assertEquals(20, ((TextItem) bag.items.elementAt(1)).count);
        assertEquals(20, ((ColorText) bag.items.elementAt(3)).count);
    }

    /**
     * Definitions are compared by identity, since loading resolves them from the static tables.
     * The name only has to contain the definition's name.
     */
    private static void assertSameEquipment(Equipment expected, Equipment actual) {
        assertSame(expected.def, actual.def);
        assertEquals(expected.fireChance, actual.fireChance);
        assertEquals(expected.fireSeconds, actual.fireSeconds);
        assertEquals(expected.fireDamage, actual.fireDamage);
        assertEquals(expected.iceChance, actual.iceChance);
        assertEquals(expected.iceSeconds, actual.iceSeconds);
        assertEquals(expected.poisonChance, actual.poisonChance);
        assertEquals(expected.poisonSeconds, actual.poisonSeconds);
        assertEquals(expected.poisonDamage, actual.poisonDamage);
        assertEquals(expected.critBonus, actual.critBonus);
        assertEquals(expected.lifeSteal, actual.lifeSteal);
        assertEquals(expected.enhanceType, actual.enhanceType);
        assertEquals(expected.maxed, actual.maxed);
        assertEquals(expected.description, actual.description);
        assertTrue(actual.name().indexOf(expected.def.name) >= 0);
    }
}
