package unnamed;

/**
 * One row of /enemy.tbd (GameCanvas.loadMonsterDefs, kept in GameCanvas.monsterDefs, row i for sort
 * id 200 + i): the stats template of a BattleUnit (monsters, boss attacks, the hero). name,
 * description, imageNames, paletteNames and type are copied from the /npc.tbd row of the same id.
 * A unit of level L gets base + (L - 1) * growth for each stat that has a growth.
 */
public class MonsterDef {

	/**
	 * Sort id: the row at index i of GameCanvas.monsterDefs has id 200 + i, so monsterDefs[id -
	 * 200] finds a unit's template.
	 */
	public short id;
	public String name;
	public String description;
	/**
	 * Parallel to paletteNames: one palette per image. A missing palette reads as "0".
	 */
	public String[] imageNames;
	public String[] paletteNames;
	/** The actor stage (0 hero, 5 monster, 6 boss). */
	public byte type;
	/** Base HP. */
	public int maxHp;
	/** Base MP (the hero's energy). */
	public int maxMp;
	/** Base defense. */
	public short baseDefense;
	/** Crit chance in percent. */
	public byte critChance;
	/** Base skill (dodge) chance. */
	public short dodgeChance;
	/** Kill experience in percent of the level's base. */
	public int expPercent;
	/** Energy a unit must gather before it may use an action skill. */
	public byte skillEnergy;
	/** Gold dropped (plus or minus 15%). */
	public int gold;
	/** HP growth per level. */
	public short hpGrowth;
	/** MP growth per level. */
	public short mpGrowth;
	/** Defense growth per level. */
	public short defenseGrowth;
	/** Skill chance growth per level. */
	public short dodgeGrowth;
	/** Ticks between re-aims of walkToward (BattleUnit.retargetTimer). */
	public int retargetInterval;
	/** Per action skill (actions 4 + i): chance in percent to use it. */
	public byte[] actionChances;
	/** Per action skill: attack growth per level. */
	public byte[] actionAttackGrowth;
	/** Per action skill: base attack. */
	public short[] actionAttacks;
	/** Per action skill: range (range 0 is also the aim spread of walkToward). */
	public short[] actionRanges;
	/** Solid: blocks other units. */
	public boolean solid;
	/** Facing rule when attacking: 0 along the larger axis, else by quadrant. */
	public byte facingRule;
	/** Loot: indices into GameCanvas.stoneDefs and the chance in percent of each. */
	public byte[] lootIds;
	/**
	 * Parallel to lootIds. A loot entry written without a chance gets 0 here, so that stone never
	 * drops.
	 */
	public byte[] lootChances;
	/** Distance within which the unit notices the hero. */
	public short sightRange;
}
