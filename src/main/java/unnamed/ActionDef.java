package unnamed;

/**
 * Per-level definition copied into a unit's stats by Player2.loadStats; frameCount there becomes
 * the unit's sortId.
 */
public class ActionDef {

	public String name;
	public String imageName;
	public String[] imageNames;
	public String[] paletteNames;	
	public short frameCount;

	public byte elementType;
	public int hitPoints;
	public short energyMax;

	public short attackRange;
	public short cooldown;
	public short skillChance;
	public byte critChance;

	public byte poisonChance;
	public byte flags;
	public byte blockChance;
	public short evade;

	public short attack;
	public short defense;
	public short bonusDamage;
	public short bonusDefense;	
	public short bonusSpeed;
	public short energyCap;
	public short speed;
	
}
