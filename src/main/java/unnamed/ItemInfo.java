package unnamed;

/**
 * Plain item description. ItemBag matches equipment to it by kind.
 */
public class ItemInfo {

	public byte kind;
	public byte subKind;
	public String name;
	public String description;
	public byte level;
	public String iconPath;
	public int price;
	public short attack;
	public short defense;
	public short speed;
	public short weight;
	public short durability;
	public byte rarity;
	public byte slot;
	public byte tier;
	public short range;
	public byte cooldown;
	public short duration;
	public short maxHealth;
	public byte flags;
	public short offsetX;
	public short offsetY;
}
