package unnamed;

/**
 * One row of /spriteStone.tbd (GameCanvas.loadStoneDefs, kept in GameCanvas.stoneDefs): a soul
 * stone. A stone has one attribute; the attribute whose first value is above 0 gives its
 * ColorText colour code, and strengthening (colour code 1..5) copies or grows the matching values
 * on a weapon's Equipment: 1 fire (chance, chanceBonus, chanceCap), 2 ice (minAmount, maxAmount),
 * 3 poison (weight, weightBonus, weightCap), 4 crit (rarity), 5 life steal (category).
 */
public class GemType {

	/** Also the index in GameCanvas.stoneDefs and the icon cell; fusing two of an even id gives id + 1. */
	public byte id;
	public String name;
	public String description;
	/** Crit bonus in percent (colour 4). */
	public byte rarity;
	/** Life steal in percent (colour 5). */
	public byte category;
	/** Ice: chance in percent and seconds (colour 2). */
	public byte minAmount;
	public short maxAmount;
	/** Fire: chance in percent, seconds and damage per second (colour 1). */
	public byte chance;
	public short chanceBonus;
	public short chanceCap;
	/** Poison: chance in percent, seconds and damage per second (colour 3). */
	public byte weight;
	public short weightBonus;
	public short weightCap;
	/** Price. */
	public int value;
}
