package unnamed;

/**
 * One row of /spriteStone.tbd (GameCanvas.loadStoneDefs, kept in GameCanvas.stoneDefs): a soul
 * stone. A stone has one attribute; the attribute whose first value is above 0 gives its
 * ColorText colour code, and strengthening (colour code 1..5) copies or grows the matching values
 * on a weapon's Equipment: 1 fire, 2 ice, 3 poison, 4 crit (critBonus), 5 life steal (lifeSteal).
 */
public class GemType {

	/** Also the index in GameCanvas.stoneDefs and the icon cell; fusing two of an even id gives id + 1. */
	public byte id;
	public String name;
	public String description;
	/** Crit bonus in percent (colour 4). */
	public byte critBonus;
	/** Life steal in percent (colour 5). */
	public byte lifeSteal;
	/** Ice: chance in percent and seconds (colour 2). */
	public byte iceChance;
	/**
	 * Each value has the same type as its Equipment field, so strengthening copies it without
	 * narrowing.
	 */
	public short iceSeconds;
	/** Fire: chance in percent, seconds and damage per second (colour 1). */
	public byte fireChance;
	public short fireSeconds;
	public short fireDamage;
	/** Poison: chance in percent, seconds and damage per second (colour 3). */
	public byte poisonChance;
	public short poisonSeconds;
	public short poisonDamage;
	public int price;
}
