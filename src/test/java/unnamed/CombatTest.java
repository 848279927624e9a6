package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import com.fenroto.client.DoMidlet;

// The actor classes as GameCanvas joins them: the hero of a new game against a monster of the
// shipped enemy table, with the canvas as the MIDlet's.
@RunWith(MidletRunner.class)
public class CombatTest {

	static GameCanvas newGame() throws Exception {
		// The MIDlet needs a context on this thread before it is constructed.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		DoMidlet midlet = new DoMidlet();
		midlet.canvas = new GameCanvas();
		DefinitionTablesTest.invoke(midlet.canvas, "initResources");
		DefinitionTablesTest.invoke(midlet.canvas, "loadMapImages");
		Method createHero = GameCanvas.class.getDeclaredMethod("createHero", int.class);
		createHero.setAccessible(true);
		createHero.invoke(midlet.canvas, new Integer(0));
		return midlet.canvas;
	}

	static BattleUnit monster(int level) {
		// monsterDefs[1] is the template of sort id 201.
		BattleUnit monster = new BattleUnit(9, GameCanvas.monsterDefs[1], 100, 100);
		monster.level = (short) level;
		// The level is set first so that loadStats applies base + (level - 1) * growth for it.
		monster.loadStats();
		monster.prepareSkill(0);
		return monster;
	}

	@Test
	public void heroHitByAMonsterLosesHealthAndDiesAtZero() throws Exception {
		Companion hero = newGame().player;
		BattleUnit monster = monster(1);
		hero.totalSkill = 0; // no dodge (the hero dodges by its total)
		int hp = hero.hp;
		monster.strike(hero);
		assertTrue(hero.hp < hp);
		assertFalse(hero.isDead());
		hero.hp = 1;
		monster.strike(hero);
		assertEquals(0, hero.hp);
		assertTrue(hero.isDead());
		// A unit that dies is left in action 3.
		assertEquals(3, hero.action);
	}

	@Test
	public void monsterKilledByTheHeroPaysExperienceAndLevelsUpAtTheThreshold() throws Exception {
		GameCanvas canvas = newGame();
		Companion hero = canvas.player;
		int gold = hero.bag.gold;
		BattleUnit first = monster(1);
		// With no dodge every blow lands, so the loop ends.
		first.dodgeChance = 0;
		while (!first.isDead()) {
			hero.strike(first);
		}
		assertEquals(first.getKillExp(), hero.exp);
		assertTrue(hero.bag.gold > gold);
		assertEquals(1, hero.level);
		assertTrue(hero.exp < hero.requiredExp);
		BattleUnit second = monster(1);
		second.dodgeChance = 0;
		while (!second.isDead()) {
			hero.strike(second);
		}
		// Two kills pass the 300 experience of level 1; the surplus carries over.
		assertEquals(2, hero.level);
		assertEquals(2 * first.getKillExp() - 300, hero.exp);
		// Reaching a new level refills HP to the new maximum.
		assertEquals(hero.totalMaxHp, hero.hp);
	}

	// Movement refuses a step where two bodies touch (isPathClear), so a monster comes no nearer
	// than one pixel past the hero's body; the blows of both still land there.
	@Test
	public void blowsLandBetweenUnitsThatMovementKeepsApart() throws Exception {
		GameCanvas canvas = newGame();
		Companion hero = canvas.player;
		hero.totalSkill = 0;
		hero.setDirection((byte) 3);
		Method touch = GameCanvas.class.getDeclaredMethod("handleWalkerTouch", BattleUnit.class);
		touch.setAccessible(true);
		for (int blow = 0; blow < 2; blow++) {
			BattleUnit monster = monster(1);
			// One pixel past the hero's right edge: the nearest spot that movement allows.
			monster.x = hero.x + hero.width + 1;
			monster.y = hero.y;
			monster.dodgeChance = 0;
			monster.invulnTimer = 0; // its grace after spawning is over
			int heroHp = hero.hp, monsterHp = monster.hp;
			BattleUnit striker = blow == 0 ? (BattleUnit) hero : monster;
			striker.setAction((byte) 4);
			// Three frames are enough here for the striker's blow to land.
			for (int i = 0; i < 3; i++) { // frames of the game loop
				hero.nextFrame();
				hero.checkActionEnd();
				monster.nextFrame();
				monster.checkActionEnd();
				touch.invoke(canvas, monster);
			}
			assertTrue(blow == 0 ? monster.hp < monsterHp : hero.hp < heroHp);
		}
	}

	// In its attack the hero turns to a monster that touches the side box (box 1, direction 2).
	@Test
	public void anAttackingHeroTurnsToTheMonsterAtItsSide() throws Exception {
		GameCanvas canvas = newGame();
		Companion hero = canvas.player;
		BattleUnit monster = monster(1);
		// its body ends just left of the up box, inside the left one
		monster.x = hero.x - 29 - monster.frame.boxB.x - monster.frame.boxB.w;
		monster.y = hero.y - monster.frame.boxB.y;
		// The monster must be in collidables for the attack key to find it.
		canvas.collidables.addElement(monster);
		hero.setDirection((byte) 0);
		hero.setAction((byte) 4);
		hero.onAttackKey();
		assertEquals(2, hero.dir);
	}

	@Test
	public void aSkillBoundToAnotherSlotCostsItsOwnEnergy() throws Exception {
		Companion hero = newGame().player;
		// The skill page binds skill 1 to key 1's slot 0.
		GameCanvas.quickSlots[0] = 1;
		hero.setSkillSlot(0, 1);
		int energy = hero.mp;
		assertTrue(hero.canCastSkill(0));
		assertEquals(energy - Companion.skillRecords[1].energyCost, hero.mp);
		// The two costs differ, so the drop in mp shows which skill was paid for.
		assertFalse(Companion.skillRecords[0].energyCost == Companion.skillRecords[1].energyCost);
	}
}
