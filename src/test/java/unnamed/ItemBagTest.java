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
        MidpTestSupport.setUpDevice();
        ItemInfo sword = new ItemInfo();
        sword.kind = 0;
        sword.name = "sword";
        sword.attack = 12;
        // fire proc: 20% for 3 s, 5 a second
        sword.cooldown = 20;
        sword.duration = 3;
        sword.maxHealth = 5;
        ItemInfo ring = new ItemInfo();
        ring.kind = 1;
        ring.name = "ring";
        GameCanvas.equipDefs = new ItemInfo[] {sword, ring};
        GameCanvas.consumableDefs = new Animation2[] {new Animation2(), new Animation2()};
        GameCanvas.consumableDefs[1].type = 1;
        GameCanvas.stoneDefs = new GemType[] {new GemType(), new GemType()};
        GameCanvas.stoneDefs[1].id = 1;
    }

    @Test
    public void equipmentTakesItsProcsFromTheDefAndRoundTrips() throws Exception {
        Equipment sword = new Equipment(GameCanvas.equipDefs[0]);
        assertEquals(20, sword.attackPercent);
        assertEquals(3, sword.attackExtra);
        assertEquals(5, sword.attackPlus);
        assertEquals(1, sword.enhanceType);
        // a strengthened piece
        sword.attackPercent = 30;
        sword.resistPercent = 15;
        sword.maxed = true;
        sword.refreshStats();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sword.save(new DataOutputStream(bytes));
        Equipment back = Equipment.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertSameEquipment(sword, back);
    }

    @Test
    public void bagRoundTripsEquipmentStacksAndGold() {
        ItemBag bag = new ItemBag();
        bag.gold = 1234;
        Equipment sword = new Equipment(GameCanvas.equipDefs[0]);
        sword.critPercent = 7;
        sword.critExtra = 2;
        sword.critPlus = 4;
        sword.refreshStats();
        bag.addEntry(sword);
        bag.addEntry(new Equipment(GameCanvas.equipDefs[1]));
        bag.addTypedStack(GameCanvas.consumableDefs[1], 25);
        bag.addKindStack(GameCanvas.stoneDefs[1], 3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bag.save(new DataOutputStream(bytes));
        ItemBag back = ItemBag.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(1234, back.gold);
        assertEquals(5, back.items.size());
        assertSameEquipment(sword, (Equipment) back.items.elementAt(0));
        assertSameEquipment((Equipment) bag.items.elementAt(1), (Equipment) back.items.elementAt(1));
        for (int i = 2; i < 4; i++) {
            TextItem stack = (TextItem) back.items.elementAt(i);
            assertSame(GameCanvas.consumableDefs[1], stack.owner);
            assertEquals(((TextItem) bag.items.elementAt(i)).index, stack.index);
        }
        ColorText stones = (ColorText) back.items.elementAt(4);
        assertSame(GameCanvas.stoneDefs[1], stones.owner);
        assertEquals(3, stones.index);
    }

    // Two part stacks of 15 take 10 more as 5 + 5, never a third stack.
    @Test
    public void anAmountOverTwoPartStacksIsAddedOnce() {
        ItemBag bag = new ItemBag();
        bag.items.addElement(new TextItem(GameCanvas.consumableDefs[1], 15));
        bag.items.addElement(new TextItem(GameCanvas.consumableDefs[1], 15));
        bag.items.addElement(new ColorText(GameCanvas.stoneDefs[1], 15));
        bag.items.addElement(new ColorText(GameCanvas.stoneDefs[1], 15));
        bag.addTypedStack(GameCanvas.consumableDefs[1], 10);
        bag.addKindStack(GameCanvas.stoneDefs[1], 10);
        assertEquals(4, bag.items.size());
        assertEquals(20, ((TextItem) bag.items.elementAt(1)).index);
        assertEquals(20, ((ColorText) bag.items.elementAt(3)).index);
    }

    private static void assertSameEquipment(Equipment expected, Equipment actual) {
        assertSame(expected.def, actual.def);
        assertEquals(expected.attackPercent, actual.attackPercent);
        assertEquals(expected.attackExtra, actual.attackExtra);
        assertEquals(expected.attackPlus, actual.attackPlus);
        assertEquals(expected.dodgePercent, actual.dodgePercent);
        assertEquals(expected.dodgeExtra, actual.dodgeExtra);
        assertEquals(expected.critPercent, actual.critPercent);
        assertEquals(expected.critExtra, actual.critExtra);
        assertEquals(expected.critPlus, actual.critPlus);
        assertEquals(expected.resistPercent, actual.resistPercent);
        assertEquals(expected.hpPercent, actual.hpPercent);
        assertEquals(expected.enhanceType, actual.enhanceType);
        assertEquals(expected.maxed, actual.maxed);
        assertEquals(expected.description, actual.description);
        assertTrue(actual.name().indexOf(expected.def.name) >= 0);
    }
}
