package unnamed;

/**
 * One row of /npc.tbd (GameCanvas.loadNpcDefs, kept in GameCanvas.npcDefs): an NPC, object,
 * pickup or the map side of a monster. Rows from id 200 on also give /enemy.tbd its names and
 * images.
 */
public class ItemDef {

	/** The sort id scripts and spawns look rows up by (Actor.sortId). */
	public short id;
	/** Base name of the .n animation; also shown as a boss name. */
	public String name;
	public String description;
	/**
	 * Index i pairs with paletteNames[i]; keep the two arrays the same length.
	 */
	public String[] imageNames;
	/** One per image, "0" for none. */
	public String[] paletteNames;
	/** The actor stage it spawns as: 0 hero, 5 monster, 6 boss, 1 NPC, 4 object, 8 pickup. */
	public byte type;
	/** NPC task grid "taskId,role;..." (role 0 both, 1 giver, 2 receiver) for the quest markers. */
	public String taskGrid;
}
