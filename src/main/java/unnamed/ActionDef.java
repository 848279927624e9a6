package unnamed;

/**
 * Per-level definition of the pet (/pet.tbd), copied into its stats by Player2.loadStats; the
 * Player2 constructor takes its sortId.
 */
public class ActionDef {

	public String name;
	public String portraitName;
	public String[] imageNames;
	public String[] paletteNames;	
	public short sortId;

	public byte elementType;
	public int hitPoints;
	public short iceSeconds;

	public short attackRange;
	public short fusionRate;
	public short dodgeChance;
	public byte critChance;

	public byte poisonChance;
	public byte fireChance;
	public byte iceChance;
	public short poisonDamage;

	public short attack;
	public short defense;
	public short poisonSeconds;
	public short fireSeconds;	
	public short fireDamage;
	public short energyCap;
	public short teleportRange;
	
}
