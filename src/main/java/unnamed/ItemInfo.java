/*
 * Plain data holder with public fields and no behaviour; ItemBag matches Equipment entries through
 * kind and compares Equipment defs against this object with equals.
 */
package unnamed;

public class ItemInfo {

	public byte kind;
	public byte iconIndex;
	public String name;
	public String weaponSheet;
	public byte level;
	public String iconPath;
	public int price;
	public short attack;
	public short defense;
	public short dodgeBonus;
	public short hpBonus;
	public short mpBonus;
	public byte rarity;
	public byte slot;
	public byte iceChance;
	public short iceSeconds;
	public byte fireChance;
	public short fireSeconds;
	public short fireDamage;
	public byte poisonChance;
	public short poisonSeconds;
	public short poisonDamage;
}
