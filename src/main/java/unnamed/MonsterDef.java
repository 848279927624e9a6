package unnamed;

/**
 * One row of /enemy.tbd (GameCanvas.loadMonsterDefs, kept in GameCanvas.monsterDefs, row i for sort
 * id 200 + i): the stats template of a BattleUnit (monsters, boss attacks, the hero). name,
 * description, imageNames, paletteNames and type are copied from the /npc.tbd row of the same id.
 * A unit of level L gets base + (L - 1) * growth for each stat that has a growth.
 */
public class MonsterDef {

	public short id;
	public String name;
	public String description;
	public String[] imageNames;
	public String[] paletteNames;
	/** The actor stage (5 monster, 6 boss). */
	public byte type;
	/** Base HP. */
	public int maxHp;
	/** Base MP (the hero's energy). */
	public int maxMp;
	/** Base defense. */
	public short attack;
	/** Crit chance in percent. */
	public byte defense;
	/** Base skill (dodge) chance. */
	public short speed;
	/** Kill experience in percent of the level's base. */
	public int exp;
	/** Energy a unit must gather before it may use an action skill. */
	public byte level;
	/** Gold dropped (plus or minus 15%). */
	public int price;
	/** HP growth per level. */
	public short width;
	/** MP growth per level. */
	public short height;
	/** Defense growth per level. */
	public short offsetX;
	/** Skill chance growth per level. */
	public short offsetY;
	/** Ticks between automatic attacks. */
	public int flags;
	/** Per action skill (actions 4 + i): chance in percent to use it. */
	public byte[] actionIds;
	/** Per action skill: attack growth per level. */
	public byte[] actionCounts;
	/** Per action skill: base attack. */
	public short[] actionDamages;
	/** Per action skill: range (also the aim spread of automatic attacks). */
	public short[] actionRanges;
	/** Solid: blocks other units. */
	public boolean ranged;
	/** Facing rule when attacking: 0 along the larger axis, else by quadrant. */
	public byte tier;
	/** Loot: indices into GameCanvas.stoneDefs and the chance in percent of each. */
	public byte[] extraIds;
	public byte[] extraCounts;
	/** Distance within which the unit notices the hero. */
	public short extraValue;
}
