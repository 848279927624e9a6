package unnamed;

import static org.junit.Assert.*;
import static unnamed.MidletTest.nextFrame;
import static unnamed.MidletTest.state;
import static unnamed.MidletTest.waitFor;
import static unnamed.WorldTest.dismiss;
import static unnamed.WorldTest.field;
import static unnamed.WorldTest.global;
import static unnamed.WorldTest.idle;
import static unnamed.WorldTest.press;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Plays the field part of the shipped world (resgen/world.py maps 2, 3 and 5050; scripts 2.s,
 * 3.s, bossdead.s, ending.s, woodman.s, 5050.s, 5051.s) through WorldTest's game, one test per job
 * of JOBS.md. The field: arrival (7,3), the woodcutter at (224,192), beasts 10-13, the cave gate
 * row 10. The cave: arrival (7,2), boss 20 (sortId 233), the way out row 11. The quick slots are
 * tried in the town (map 1), where no beast's loot reaches the bag while it is counted.
 */
@RunWith(MidletRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

	static GameCanvas canvas;

	// WorldTest's game (a new game once it is back at the main menu) with Xiaozhao as the pet,
	// on `map` (1 the town, 2 the field, 3 the cave).
	static GameCanvas game(int map) throws Exception {
		// A game that has gone back to the main menu (state 10) cannot be played on, so
		// WorldTest's canvas is dropped and WorldTest.game() is left to start a new game.
		if (WorldTest.canvas != null && state(WorldTest.canvas) == 10) {
			WorldTest.canvas = null;
		}
		canvas = WorldTest.game();
		// There is no pet yet: xz.s brings Xiaozhao, and the first choice takes her on.
		if (canvas.ally == null) {
			run("xz.s");
			dismiss(50);
			WorldTest.choose(0);
			dismiss(50);
			idle();
		}
		if (global("MAP") != map) {
			run(map == 1 ? "totown.s" : map == 2 ? "tofield.s" : "tocave.s");
			// Going to the cave opens a message (state 70) that has to be closed before the cave
			// is loaded.
			if (map == 3) {
				waitFor(canvas, 70);
				dismiss(70);
			}
		}
		arrive(map);
		return canvas;
	}

	// Waits for the map's script to be done (a script that loads a map ends before it starts).
	static void arrive(int map) throws Exception {
		// Gives up after 200 frames and lets the assert below report the map that was reached.
		for (int i = 0; i < 200 && global("MAP") != map; i++) {
			nextFrame();
		}
		idle();
		assertEquals(map, global("MAP"));
	}

	static void run(String script) throws Exception {
		canvas.setHint(script);
		// setHint only queues the script. Wait up to 100 frames for the loop to take it from
		// pendingScript, then 20 more so it can get going.
		for (int i = 0; i < 100 && field("pendingScript") != null; i++) {
			nextFrame();
		}
		for (int i = 0; i < 20; i++) {
			nextFrame();
		}
	}

	static BattleUnit unit(int id) throws Exception {
		Vector actors = (Vector) field("actors2");
		for (int i = 0; i < actors.size(); i++) {
			Object a = actors.elementAt(i);
			// The hero is left out even when its id matches.
			if (a instanceof BattleUnit && ((BattleUnit) a).id == id && a != canvas.player) {
				return (BattleUnit) a;
			}
		}
		return null;
	}

	// Puts the unit right below the hero (facing down, as near as movement lets it come) with 1 hp
	// and attacks with fire until it dies.
	static void kill(BattleUnit unit) throws Exception {
		// With 1 hp a single fire hit kills. The unit is moved back before every press because it
		// walks away between frames.
		unit.hp = 1;
		for (int i = 0; i < 40 && unit.hp > 0; i++) {
			canvas.player.setDirection((byte) 1);
			unit.x = canvas.player.x;
			unit.y = canvas.player.y + canvas.player.height + 1;
			press(-5);
		}
		nextFrame(); // the frame (a tick) that killed it is over: its reward is paid
		assertEquals(0, unit.hp);
	}

	static int equipment() {
		int n = 0;
		for (int i = 0; i < canvas.player.bag.items.size(); i++) {
			n += canvas.player.bag.items.elementAt(i) instanceof Equipment ? 1 : 0;
		}
		return n;
	}

	static ColorText stone(int id) {
		for (int i = 0; i < canvas.player.bag.items.size(); i++) {
			Object o = canvas.player.bag.items.elementAt(i);
			if (o instanceof ColorText && ((ColorText) o).owner.id == id) {
				return (ColorText) o;
			}
		}
		return null;
	}

	@Test
	public void p1_job08_killingABeastPaysExperienceAndGoldAndLeavesItsLoot() throws Exception {
		game(2);
		Companion hero = canvas.player;
		int exp = hero.exp, level = hero.level, gold = hero.bag.gold;
		BattleUnit beast = unit(10);
		assertEquals(201, beast.sortId);
		kill(beast);
		// A level-up can leave exp below where it was, so either a higher level or more exp counts
		// as paid.
		assertTrue(hero.level > level || hero.exp > exp);
		assertTrue(hero.bag.gold > gold);
		boolean spark = false;
		// The loot spark (id -100, stage 8) can appear some frames after the kill, so the actor
		// list is checked for up to 100 frames.
		for (int i = 0; i < 100 && !spark; i++) {
			nextFrame();
			Vector actors = (Vector) field("actors2");
			for (int j = 0; j < actors.size(); j++) {
				Actor a = (Actor) actors.elementAt(j);
				spark |= a.id == -100 && a.stage == 8;
			}
		}
		assertTrue(spark); // the kill's loot (dropLoot): the spark, and what it rolled
		assertTrue(beast.done); // gone until it respawns
	}

	@Test
	public void p1b_job10_thePetsStrikeLowersABeastsHealth() throws Exception {
		game(2);
		Player2 pet = canvas.ally;
		BattleUnit beast = unit(12);
		int hp = beast.hp;
		// The beast is put back beside the pet every frame until the first strike lands, for at
		// most 200 frames.
		for (int i = 0; i < 200 && beast.hp == hp; i++) {
			beast.x = pet.x + pet.width + 1; // held beside the pet
			beast.y = pet.y;
			nextFrame();
		}
		assertTrue(beast.hp < hp);
	}

	@Test
	public void p2_job08_aSkillCostsEnergyAndStartsItsCooldown() throws Exception {
		game(2);
		Companion hero = canvas.player;
		assertEquals(0, GameCanvas.quickSlots[0]); // start.s learnt skill 0 into slot 0
		WorldTest.settle();
		// Full energy, so the 20 that skill 0 costs can surely be paid.
		hero.mp = hero.totalMaxMp;
		int energy = hero.mp;
		press(49); // 1
		assertEquals(energy - 20, hero.mp);
		// Its charge is still below 20, so the cooldown has begun.
		assertTrue(hero.charge[0] < 20);
		press(49); // cooling down: nothing
		assertEquals(energy - 20, hero.mp);
	}

	@Test
	public void p3_job09_theHashQuickSlotAndAutoRestoreHeal() throws Exception {
		game(1); // no beasts: no loot picked up meanwhile
		Companion hero = canvas.player;
		// The bag may already hold buns, so the count is read after adding and every later check
		// is relative to it.
		hero.bag.addConsumables(GameCanvas.consumableDefs[0], 3);
		int buns = canvas.getItemCount(0);
		for (int i = 0; i < 40 && state(canvas) != 80; i++) {
			press(-7); // the menu (once the skill's action is over)
		}
		press(-4); // the item page: bind the bun to the # slot
		WorldTest.bindBun();
		press(-7);
		press(-7);
		assertEquals(30, state(canvas));
		// Waits until the slot's charge reaches 10, when the item can be used again.
		for (int i = 0; i < 40 && hero.itemCharge[0] < 10; i++) {
			nextFrame();
		}
		// Half health, so a heal shows up as a gain.
		hero.hp = hero.totalMaxHp / 2;
		int hp = hero.hp;
		press(35); // #
		assertEquals(buns - 1, canvas.getItemCount(0));
		assertTrue(hero.hp > hp);
		for (int i = 0; i < 40 && hero.itemCharge[0] < 10; i++) {
			nextFrame();
		}
		hero.hp = hero.totalMaxHp / 5; // under 25%: auto-restore (on in a new game)
		for (int i = 0; i < 10 && canvas.getItemCount(0) == buns - 1; i++) {
			nextFrame();
		}
		assertEquals(buns - 2, canvas.getItemCount(0));
		assertTrue(hero.hp > hero.totalMaxHp / 5);
		// With only the * slot set (as the item page binds it), auto-restore takes the bun from there.
		hero.buildSlotIcon(hero.itemSheet, hero.itemSlots, 1, GameCanvas.consumableDefs[0].iconIndex, hero.itemW, hero.itemH);
		((int[]) field("itemSlotCounts"))[1] = 1;
		// The bun binding moves from slot 4 (#) to slot 5 (*), and # is left empty.
		GameCanvas.quickSlots[5] = GameCanvas.quickSlots[4];
		GameCanvas.quickSlots[4] = -1;
		for (int i = 0; i < 40 && hero.itemCharge[1] < 10; i++) {
			nextFrame();
		}
		hero.hp = hero.totalMaxHp / 5;
		for (int i = 0; i < 10 && canvas.getItemCount(0) == buns - 2; i++) {
			nextFrame();
		}
		assertEquals(buns - 3, canvas.getItemCount(0));
		// With no item active, a meat bun (5% attack for 30 s) raises attack until its time is up.
		Vector active = (Vector) field("activeItems");
		// With no other item active, the meat bun's attack bonus is the only change to
		// totalAttack.
		active.removeAllElements();
		hero.bag.addConsumables(GameCanvas.consumableDefs[1], 1);
		GameCanvas.quickSlots[5] = 1;
		for (int i = 0; i < 40 && hero.itemCharge[1] < 10; i++) {
			nextFrame();
		}
		int attack = hero.totalAttack;
		press(42); // *
		assertTrue(hero.totalAttack > attack);
		((TextItem) active.lastElement()).secondsLeft = 1; // its last second
		((TextItem) active.lastElement()).timestamp = 0;
		// One tick with one second left and a zero timestamp runs the bonus out.
		nextFrame();
		assertEquals(attack, hero.totalAttack);
	}

	@Test
	public void p4_job16_losingTheScreenPausesAndBackResumes() throws Exception {
		game(2);
		canvas.hideNotify();
		// hideNotify pauses the game (state 19). A direction key must not move the hero, and -7
		// brings back state 30.
		assertEquals(19, state(canvas));
		int x = canvas.player.x;
		press(-4);
		assertEquals(x, canvas.player.x);
		press(-7);
		assertEquals(30, state(canvas));
	}

	@Test
	public void p5_job18_theWoodcutterStartsTheClimbAnd5051sEndsIt() throws Exception {
		game(2);
		WorldTest.walk(true, 224);
		WorldTest.walk(false, 192); // down to the woodcutter
		press(-5);
		waitFor(canvas, 50); // once he has pointed at the cliff
		dismiss(50);
		WorldTest.choose(0);
		dismiss(70);
		waitFor(canvas, 30);
		// rowLanes is set only once the climb map has loaded.
		for (int i = 0; i < 100 && GameCanvas.rowLanes == null; i++) {
			nextFrame();
		}
		assertEquals(1, global("SMALL"));
		assertEquals(5050, global("MAP"));
		assertEquals(32, ((Integer) field("minimapWidth")).intValue()); // its own minimap /stage/5050.sm
		// Indexed by a row's lane (0, 1 or 2): the key that jumps to that lane.
		int[] keys = { -3, -5, -4 };
		// At most 1500 rounds. SMALL goes back to 0 when the climb ends.
		for (int i = 0; i < 1500 && global("SMALL") == 1; i++) {
			if (state(canvas) == 70) {
				press(-5); // a fall: the code reruns 5050.s
			} else if (state(canvas) == 30 && GameCanvas.jumpPhase == 0 && GameCanvas.climbRow < 17
					&& !((Boolean) field("falling")).booleanValue()
					&& GameCanvas.climbRowY[GameCanvas.climbRow + 1] + 40 < ((Integer) field("cameraY")).intValue() + 320) {
				// the next step is in view: jump to Xiaozhao's lane
				press(keys[GameCanvas.rowLanes[GameCanvas.climbRow + 1]]);
			} else {
				nextFrame();
			}
		}
		assertEquals(17, GameCanvas.climbRow); // the top
		waitFor(canvas, 70);
		dismiss(70);
		arrive(2);
		assertEquals(0, global("SMALL"));
		assertFalse(canvas.player.done);
	}

	@Test
	public void p5b_job18_aSecondClimbBeginsWithTheFullCount() throws Exception {
		game(2);
		run("5050.s");
		idle();
		assertEquals(5050, global("MAP"));
		assertEquals(5, GameCanvas.chancesLeft); // as the first climb began
		run("5051.s");
		dismiss(70);
		arrive(2);
	}

	@Test
	public void p6_job08_theBossFightsDiesAndDropsAWeaponThatIsPickedUp() throws Exception {
		game(3);
		BattleUnit boss = unit(20);
		assertEquals(6, boss.stage);
		int weapons = equipment();
		int exp = canvas.player.exp, level = canvas.player.level;
		kill(boss);
		// The BOSS global is set by bossdead.s, which runs some frames after the kill.
		for (int i = 0; i < 100 && global("BOSS") == 0; i++) {
			nextFrame(); // bossdead.s
		}
		assertEquals(1, global("BOSS"));
		// Presses only while a message or script is still open, so no extra key reaches the field.
		for (int i = 0; i < 20 && (state(canvas) == 70 || canvas.getScriptMode() != 0); i++) {
			press(-5); // its message (the key that killed may already have closed it)
		}
		idle();
		assertTrue(canvas.player.level > level || canvas.player.exp > exp);
		// The dropped weapon reaches the bag only once it is picked up, which can take up to 200
		// frames.
		for (int i = 0; i < 200 && equipment() == weapons; i++) {
			nextFrame();
		}
		assertEquals(weapons + 1, equipment());
	}

	// Presses a key in the game menu and closes the message boxes it opens.
	static void menu(int key) throws Exception {
		press(key);
		for (int i = 0; i < 5 && state(canvas) == 70; i++) {
			press(-5);
		}
	}

	@Test
	public void p7_job13_stonesStrengthenTheBossWeaponAndFuse() throws Exception {
		game(3);
		for (int i = 0; i < 40 && state(canvas) != 80; i++) {
			press(-7); // the menu (once the skill cast on arriving is over): no loot is picked up
		}
		Vector items = canvas.player.bag.items;
		// Walks backwards so that removing an element does not skip the one after it.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.elementAt(i) instanceof ColorText) {
				items.removeElementAt(i); // only the stones put in below
			}
		}
		canvas.player.bag.addStones(GameCanvas.stoneDefs[0], 3); // fire stones, as beasts drop
		Equipment weapon = null;
		for (int i = 0; i < items.size(); i++) {
			// Keeps the last slot-0 piece in the bag, which is the boss's weapon picked up by the
			// test before.
			if (items.elementAt(i) instanceof Equipment && ((Equipment) items.elementAt(i)).def.slot == 0) {
				weapon = (Equipment) items.elementAt(i);
			}
		}
		int percent = weapon.fireChance, plus = weapon.fireDamage;
		// Three pages to the right is the pet page (3), as asserted below.
		for (int i = 0; i < 3; i++) {
			press(-4);
		}
		assertEquals(3, ((Byte) field("currentPage")).intValue()); // the pet page
		menu(-5);
		for (int i = 0; i < 3 && ((Short) field("cursorIndex")).intValue() != 1; i++) {
			press(-2);
		}
		menu(-5); // strengthen: pick the stone, then the weapon
		menu(-5);
		menu(-5);
		assertEquals(1, weapon.enhanceType);
		assertTrue(weapon.fireChance > percent || weapon.fireDamage > plus);
		assertEquals(2, stone(0).count);
		for (int i = 0; i < 3 && ((Short) field("cursorIndex")).intValue() != 2; i++) {
			press(-2);
		}
		// Fusing can fail, so it is tried until both remaining fire stones are gone, at most 20
		// times.
		for (int i = 0; i < 20 && stone(0) != null; i++) {
			menu(-5); // fuse: the pet's rate decides
		}
		assertNull(stone(0));
		assertEquals(1, stone(1).count);
		for (int i = 0; i < 5 && state(canvas) != 30; i++) {
			press(-7);
		}
		idle();
	}

	@Test
	public void p8_job17_theCaveExitAfterTheBossShowsTheEndingAndTheMainMenu() throws Exception {
		game(3);
		WorldTest.walk(true, 224);
		WorldTest.walk(false, 320);
		for (int i = 0; i < 10 && state(canvas) == 30; i++) {
			press(-2); // step onto the way out, row 11 (a held key would scroll the dialog away)
		}
		waitFor(canvas, 50);
		dismiss(50);
		waitFor(canvas, 127);
		assertNotNull(field("storyPager")); // the closing story
		// 600 × 25 ms, so the closing story gets up to 15 s to play out by itself.
		for (int i = 0; i < 600 && state(canvas) == 127; i++) {
			Thread.sleep(25);
		}
		waitFor(canvas, 10);
	}

	@Test
	public void p9_job08_theHerosDeathIsGameOverAndLeadsToTheMainMenu() throws Exception {
		game(2);
		Companion hero = canvas.player;
		TextItem pills = (TextItem) hero.bag.findItem(GameCanvas.consumableDefs[8]);
		hero.bag.reduceStack(pills, pills.count); // no revive pills
		BattleUnit beast = unit(11);
		hero.hp = 1;
		// Real time rather than frames, for up to 400 × 25 ms = 10 s, until game over (state 126).
		for (int i = 0; i < 400 && state(canvas) != 126; i++) {
			beast.x = hero.x + hero.width + 1; // held beside the hero
			beast.y = hero.y;
			canvas.ally.energy = 0; // the pet holds back: its strikes would stop the beast's
			Thread.sleep(25);
		}
		assertEquals(126, state(canvas));
		press(-7);
		waitFor(canvas, 10);
	}
}
