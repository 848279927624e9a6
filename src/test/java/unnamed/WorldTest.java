package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletTest.nextFrame;
import static unnamed.MidletTest.state;
import static unnamed.MidletTest.waitFor;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Plays the shipped world (resgen/world.py maps, script/*.s) from a new game, one test per job of
 * JOBS.md, in the order a player meets them. Town tiles are 32 px: the hero starts on tile (7,5),
 * Xiaozhao stands at (128,96), the elder at (352,96), the shopkeeper at (384,352), the gate to
 * the field is row 14 (columns 7, 8), the gate back is row 1 of the field.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

	/**
	 * One canvas is shared by every test, and NAME_ASCENDING with the p1..p9 prefixes fixes their
	 * order, so each test starts where the last one left the hero.
	 */
	static GameCanvas canvas;

	// A new game (intro skipped) the first time, then the game as the last test left it; no
	// script running.
	static GameCanvas game() throws Exception {
		if (canvas == null) {
			canvas = MidletTest.menu();
			MidletTest.choose(canvas, 0, 20);
			waitFor(canvas, 12);
			press(-7);
		}
		idle();
		return canvas;
	}

	static void idle() throws Exception {
		// This waits up to 400 × 25 ms = 10 s. It also waits for pendingScript to be null, so a
		// script that is queued but not yet started is waited out too.
		for (int i = 0; i < 400 && !(state(canvas) == 30 && canvas.getScriptMode() == 0 && field("pendingScript") == null); i++) {
			Thread.sleep(25);
		}
		assertEquals(30, state(canvas));
		assertEquals(0, canvas.getScriptMode());
	}

	static Object field(String name) throws Exception {
		return MidpTestSupport.field(canvas, name);
	}

	static int global(String name) {
		return ArgReader.get(name).getValue();
	}

	static void press(int key) throws Exception {
		MidletTest.press(canvas, key);
	}

	// Presses fire until the dialog (50), message (70) or other screen `state` is gone.
	static void dismiss(int state) throws Exception {
		for (int i = 0; i < 20 && state(canvas) == state; i++) {
			press(-5);
		}
		assertTrue(state(canvas) != state);
	}

	// Picks a choice of the script's choice list (25).
	static void choose(int index) throws Exception {
		assertEquals(25, state(canvas));
		// This presses down at most 9 times. If `index` is never reached, fire picks whatever is
		// selected and the caller's checks fail.
		for (int i = 0; i < 9 && canvas.choiceList.getSelectedIndex() != index; i++) {
			press(-2);
		}
		press(-5);
	}

	// Holds an arrow toward `to` (x when across, else y) until the hero is there or stops. NPCs
	// are reached by walking into them: an actor in the way stops the hero where it can talk.
	static void walk(boolean across, int to) throws Exception {
		settle();
		int at = across ? canvas.player.x : canvas.player.y;
		if (at == to) {
			return;
		}
		int sign = to > at ? 1 : -1;
		int key = across ? (sign > 0 ? -4 : -3) : (sign > 0 ? -2 : -1);
		// The loop stops once the hero reaches or passes `to`, or after 8 frames in a row without
		// moving (a wall or an actor). The hero can end past `to`, since the key is released only
		// after the check.
		nextFrame();
		canvas.keyPressed(key);
		for (int still = 0; still < 8 && (to - at) * sign > 0;) {
			nextFrame();
			int now = across ? canvas.player.x : canvas.player.y;
			still = now == at ? still + 1 : 0;
			at = now;
		}
		canvas.keyReleased(key);
		settle();
	}

	// Waits for the hero to stand still.
	static void settle() throws Exception {
		// action 0 means standing. This waits at most 30 frames, then one more.
		for (int i = 0; i < 30 && canvas.player.action != 0; i++) {
			nextFrame();
		}
		nextFrame();
	}

	static Enemy npc(int id) throws Exception {
		Vector actors = (Vector) field("actors2");
		for (int i = 0; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			// Only actors at stage 1 count. null means none, which p5 relies on once Xiaozhao
			// becomes the pet.
			if (a.id == id && a.stage == 1) {
				return (Enemy) a;
			}
		}
		return null;
	}

	// On the item page: moves the cursor to the bun and binds it to the # quick slot (slot 4).
	static void bindBun() throws Exception {
		press(-5);
		Vector items = canvas.player.bag.items;
		// This moves right, at most 20 times, until the cursor is on a TextItem of owner type 0.
		// The three fires below bind it, and the assert expects type 0 in slot 4.
		for (int i = 0; i < 20 && !(items.elementAt(((Short) field("cursorIndex")).intValue()) instanceof TextItem
				&& ((TextItem) items.elementAt(((Short) field("cursorIndex")).intValue())).owner.type == 0); i++) {
			press(-4);
		}
		press(-5);
		press(-5);
		press(-5);
		assertEquals(0, GameCanvas.quickSlots[4]);
	}

	static int records(String store) throws Exception {
		// The store is opened with create set, so a store that is missing counts as 0 records
		// instead of throwing.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		int n = rs.getNumRecords();
		rs.closeRecordStore();
		return n;
	}

	@Test
	public void p1_job04_newGameOpensTheTownWithItsCaptionHeroNpcsAndAutosave() throws Exception {
		game();
		assertEquals(1, global("MAP"));
		assertEquals("平安镇", field("caption"));
		// 16 tiles × 32 px = 512.
		assertEquals(512, canvas.map.pixelWidth);
		// 1.s's intro (camera pans 40, timed message, wait 90) handed back to the script, and its
		// scripted walk (100) took the hero from (7,4) exactly one tile down
		assertEquals(224, canvas.player.x);
		assertEquals(160, canvas.player.y);
		assertEquals(64, ((Integer) field("minimapWidth")).intValue()); // minimap /stage/1.sm
		assertEquals("elder.s", npc(1).scriptName);
		assertEquals("xz.s", npc(2).scriptName);
		assertEquals("shop.s", npc(3).scriptName);
		assertEquals(1, npc(1).markerState); // the elder's marker: a task on offer
		// The autosave holds exactly one record after a new game.
		assertEquals(1, records("yitianAuto"));
	}

	@Test
	public void p2_job05_wallsStopTheHeroAndTheGateTilesLeadToTheFieldAndBack() throws Exception {
		game();
		walk(true, 0); // the west wall, column 0
		// Column 0 is wall, so the hero stops on column 1 (x 32).
		assertEquals(32, canvas.player.x);
		press(48);
		assertTrue(canvas.minimapShown); // minimap shown
		press(48);
		walk(true, 232);
		// 470 lies past the top of row 14 (448), so the walk does not stop short of the gate.
		walk(false, 470); // onto the gate (7,14)
		idle();
		assertEquals(2, global("MAP"));
		assertEquals("镇南野外", field("caption"));
		assertEquals(384, canvas.map.pixelHeight);
		// Tile (7,3) × 32 px = (224,96).
		assertEquals(224, canvas.player.x); // placed on (7,3)
		assertEquals(96, canvas.player.y);
		walk(false, 0); // up onto the gate (7,1)
		idle();
		assertEquals(1, global("MAP"));
		assertEquals(384, canvas.player.y); // back on (7,12)
	}

	@Test
	public void p3_job06_talkingToXiaozhaoShowsHerPortraitAndHerAnswerFollowsTheChoice() throws Exception {
		game();
		walk(true, 128);
		walk(false, 0); // up to her
		press(-5);
		assertEquals(50, state(canvas));
		assertEquals("小昭", canvas.speakerName);
		assertNotNull(field("portraitImage"));
		// a roaming actor in view (op 75) is listed once a tick while she talks
		((Actor) field("focusActor")).moveRange = 8;
		nextFrame();
		assertEquals(1, ((Vector) field("roamingActors")).size());
		((Actor) field("focusActor")).moveRange = 0;
		canvas.addMessage("{"); // a lone brace is a plain character
		dismiss(50);
		choose(1);
		assertEquals(1, global("ANS"));
		assertEquals(50, state(canvas)); // her answer to "没什么"
		dismiss(50);
		idle();
		assertNull(canvas.ally);
	}

	static void toElder() throws Exception {
		walk(false, 160);
		walk(true, 352);
		walk(false, 0);
	}

	@Test
	public void p4_job07_theElderOffersTheTaskAndPaysItsRewardOnceDone() throws Exception {
		game();
		toElder();
		press(-5);
		assertEquals(22, state(canvas));
		// Choosing "no" must leave T0 at 0.
		press(-4); // no, right of yes
		press(-5);
		dismiss(70);
		idle();
		assertEquals(0, global("T0"));
		press(-5);
		assertEquals(22, state(canvas));
		press(-5); // yes
		idle();
		assertEquals(2, global("T0"));
		assertEquals(2, npc(1).markerState);
		assertEquals("消灭野兽", ((Vector) field("taskTitles")).elementAt(0));
		walk(true, 232);
		walk(false, 470); // the field: the goal is reached
		waitFor(canvas, 70);
		dismiss(70);
		idle();
		assertEquals(3, global("T0"));
		walk(false, 0);
		idle();
		assertEquals(3, npc(1).markerState);
		toElder();
		int gold = canvas.player.bag.gold;
		int level = canvas.player.level;
		int exp = canvas.player.exp;
		press(-5);
		dismiss(70); // the reward
		waitFor(canvas, 70); // once he has bowed
		dismiss(70);
		idle();
		assertEquals(5, global("T0"));
		assertEquals(gold + 50, canvas.player.bag.gold);
		// Either check passes, since a level-up may have used up the 100 exp.
		assertTrue(canvas.player.level > level || canvas.player.exp == exp + 100);
		assertEquals(0, npc(1).markerState); // the next task needs a higher level
	}

	@Test
	public void p5_job10_xiaozhaoBecomesThePetAndFollows() throws Exception {
		game();
		walk(false, 160);
		walk(true, 128);
		walk(false, 0);
		press(-5);
		dismiss(50);
		choose(0);
		dismiss(50);
		idle();
		assertEquals(1, global("PET"));
		assertNull(npc(2));
		assertNotNull(canvas.ally);
		assertTrue(((Vector) field("actors2")).contains(canvas.ally));
		int petX = canvas.ally.x;
		walk(false, 160);
		walk(true, 300);
		for (int i = 0; i < 20; i++) {
			nextFrame();
		}
		assertTrue(canvas.ally.x > petX + 60); // she follows
	}

	@Test
	public void p6_job14_theShopSellsAndBuysForMoney() throws Exception {
		game();
		walk(false, 160);
		walk(true, 384);
		walk(false, 470); // down to the shopkeeper
		int gold = canvas.player.bag.gold;
		press(-5);
		dismiss(70); // the day's gift: a bun
		choose(0);
		assertEquals(51, state(canvas));
		press(-5);
		press(-4);
		press(-4); // a count of 3
		press(-5);
		// 3 buns at 20 each is 60 gold.
		assertEquals(gold - 3 * 20, canvas.player.bag.gold);
		// Four buns: the gift and the three bought.
		assertEquals(4, canvas.getItemCount(0));
		press(-7);
		idle();
		press(-5);
		choose(1);
		assertEquals(51, state(canvas));
		Vector items = canvas.player.bag.items;
		for (int i = 0; i < 9 && ((TextItem) items.elementAt(((Short) field("cursorIndex")).intValue())).owner.type != 0; i++) {
			press(-4);
		}
		press(-5);
		press(-4); // a count of 2, at half price
		press(-5);
		// Selling 2 at half of 20 gives back 2 × 10 = 20.
		assertEquals(gold - 60 + 20, canvas.player.bag.gold);
		assertEquals(2, canvas.getItemCount(0));
		press(-7);
		idle();
	}

	@Test
	public void p7_job11_theGameMenuPagesEquipBindAQuickSlotAndShowPetAndTasks() throws Exception {
		game();
		press(-7);
		assertEquals(80, state(canvas));
		press(-5); // status page: weapon slot
		press(-5);
		press(-2); // unequip
		press(-5);
		assertNull(canvas.player.equipSlots[0]);
		press(-5);
		press(-5); // equip: the weapon from the bag
		press(-5);
		assertNotNull(canvas.player.equipSlots[0]);
		press(-7);
		press(-4); // items page: bind the bun to the # slot
		assertEquals(1, ((Byte) field("currentPage")).intValue());
		bindBun();
		press(-7);
		for (int page = 2; page <= 4; page++) {
			press(-4);
			assertEquals(page, ((Byte) field("currentPage")).intValue());
		}
		press(-5); // tasks page: the task log
		assertTrue(((Boolean) field("equipMode")).booleanValue());
		press(-7);
		press(-3);
		press(-5); // pet page
		assertTrue(((Boolean) field("equipMode")).booleanValue());
		press(-7);
		press(-7);
		idle();
	}

	// Opens the system menu (81) on entry and confirms it.
	static void system(int entry) throws Exception {
		press(-6);
		assertEquals(81, state(canvas));
		for (int i = 0; i < 9 && ((Byte) field("optionsCursor")).intValue() != entry; i++) {
			press(-2);
		}
		press(-5);
	}

	@Test
	public void p8_job12_theSystemMenuEntriesReachTheirScreensAndComeBack() throws Exception {
		game();
		system(0);
		assertEquals(30, state(canvas));
		system(1);
		assertEquals(30, state(canvas));
		assertEquals(1, records("yitianplayer"));
		// Each pair is a system-menu entry and the state it must open. Screen 9 is left with fire,
		// the rest with -7.
		int[][] screens = { { 2, 13 }, { 3, 3 }, { 4, 1 }, { 5, 18 }, { 6, 9 } };
		for (int i = 0; i < screens.length; i++) {
			system(screens[i][0]);
			assertEquals(screens[i][1], state(canvas));
			press(screens[i][1] == 9 ? -5 : -7);
			assertEquals(81, state(canvas));
			press(-7);
			assertEquals(30, state(canvas));
		}
	}

	static String snapshot() throws Exception {
		Companion p = canvas.player;
		StringBuffer s = new StringBuffer();
		s.append(p.x).append(',').append(p.y).append(" lv").append(p.level).append(" exp").append(p.exp)
				.append(" hp").append(p.hp).append(" gold").append(p.bag.gold).append(" weapon")
				.append(p.equipSlots[0].def.kind).append(" bag");
		for (int i = 0; i < p.bag.items.size(); i++) {
			Object o = p.bag.items.elementAt(i);
			s.append(' ').append(o instanceof TextItem ? ((TextItem) o).owner.type + "x" + ((TextItem) o).count : o.getClass().getName());
		}
		s.append(" pet").append(canvas.ally == null ? -1 : canvas.ally.level).append(" slots").append(GameCanvas.quickSlots[4])
				.append(',').append(GameCanvas.quickSlots[5]);
		String[] globals = { "MAP", "PET", "ANS", "T0" };
		for (int i = 0; i < globals.length; i++) {
			s.append(' ').append(globals[i]).append(global(globals[i]));
		}
		return s.append(" tasks").append(field("taskTitles")).toString();
	}

	@Test
	public void p9_job15_aSaveLoadsBackHeroBagPetSlotsVariablesAndTasks() throws Exception {
		game();
		system(1);
		String saved = snapshot();
		// The save must already hold the pet, T0 at 5 and the bun in slot 4, so that earlier tests
		// are known to have reached it.
		assertTrue(saved, saved.indexOf(" pet1 ") > 0 && saved.indexOf("T05") > 0 && saved.indexOf(" slots0,") > 0);
		// Position, ANS and slot 4 are changed before loading, so a load that restored nothing
		// would fail the comparison.
		walk(true, canvas.player.x - 40);
		ArgReader.put("ANS", new Command(7));
		GameCanvas.quickSlots[4] = -1;
		system(5); // back to the main menu, and load from there
		press(-5);
		waitFor(canvas, 10);
		MidletTest.choose(canvas, 1, 13);
		// This presses down at most 3 times to reach save slot 1.
		for (int i = 0; i < 3 && ((Byte) field("selIndex")).intValue() != 1; i++) {
			press(-2);
		}
		press(-5);
		idle();
		assertEquals(saved, snapshot());
	}

	@AfterClass
	public static void backToTheMainMenu() throws Exception {
		// The shared canvas is left on the main menu (state 10) when the class ends.
		if (canvas != null) {
			system(5);
			press(-5);
			waitFor(canvas, 10);
		}
	}
}
