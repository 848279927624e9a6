/*
 * Plain data holder with public fields only; ItemBag merges consumable stacks whose defs share the
 * same type.
 */
package unnamed;

public class Animation2 {

	public byte type;
	public byte category;
	public String name;
	public byte healPercent;
	public String description;
	public int price;
	public byte attackBonus;
	public byte mpPercent;
	public byte defenseBonus;
	public byte iconIndex;
	public short duration;
}
