package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One piece of equipment in the bag or in a hero slot: its definition plus the weapon procs,
 * which start from the definition and grow with soul-stone strengthening. The procs are the
 * hero's on-hit effects while the piece is in slot 0 (Companion.equip):
 * fire (fireChance % chance, fireSeconds seconds, fireDamage damage per second),
 * ice (iceChance % chance, iceSeconds seconds),
 * poison (poisonChance % chance, poisonSeconds seconds, poisonDamage damage per second),
 * critBonus = crit bonus in percent of the base crit chance, lifeSteal = life steal in percent.
 * enhanceType is the soul-stone colour code (1 fire, 2 ice, 3 poison, 4 crit, 5 life steal) the
 * piece carries, 0 for none; only a stone of that colour can strengthen it further.
 */
public class Equipment {

	public ItemInfo def;
	/** The stats text shown under the name; rebuilt by refreshStats. */
	public String description;

	public byte fireChance;
	public short fireSeconds;
	public short fireDamage;
	public byte iceChance;
	public short iceSeconds;
	public byte poisonChance;
	public short poisonSeconds;
	public short poisonDamage;
	public byte critBonus;
	public byte lifeSteal;

	public byte enhanceType;
	/** Set when strengthening reaches the cap; the piece takes no more stones. */
	public boolean maxed;

	/**
	 * The definition's three proc groups give the starting procs: ice, fire and poison.
	 */
	public Equipment(ItemInfo def) {
		this.def = def;
		iceChance = def.iceChance;
		iceSeconds = def.iceSeconds;
		fireChance = def.fireChance;
		fireSeconds = def.fireSeconds;
		fireDamage = def.fireDamage;
		poisonChance = def.poisonChance;
		poisonSeconds = def.poisonSeconds;
		poisonDamage = def.poisonDamage;
		// Later checks win, so a definition with several procs takes poison over fire over ice.
		if (iceChance > 0)
			enhanceType = 2;
		if (fireChance > 0)
			enhanceType = 1;
		if (poisonChance > 0)
			enhanceType = 3;
		refreshStats();
	}

	/** The name, coloured by the soul-stone colour it carries (as ColorText does for stones). */
	public String name() {
		if (enhanceType == 0)
			return "{fc=s0,bc=0}" + def.name + "{default}";
		return "{fc=s" + enhanceType + ",bc=-1}" + def.name + "{default}";
	}

	/** Rebuilds description from the definition's bonuses and the current procs. */
	public void refreshStats() {
		StringBuffer sb = new StringBuffer();
		appendBonus(sb, "\u751f\u547d", def.hpBonus);
		appendBonus(sb, "\u5185\u529b", def.mpBonus);
		appendBonus(sb, "\u653b\u51fb", def.attack);
		appendBonus(sb, "\u9632\u5fa1", def.defense);
		appendBonus(sb, "\u95ea\u907f", def.dodgeBonus);
		if (fireChance > 0)
			sb.append("\n\u707c\u70e7 ").append(fireChance).append("% ").append(fireSeconds)
					.append("\u79d2 \u6bcf\u79d2").append(fireDamage);
		if (iceChance > 0)
			sb.append("\n\u51b0\u51bb ").append(iceChance).append("% ").append(iceSeconds).append("\u79d2");
		if (poisonChance > 0)
			sb.append("\n\u6bd2\u6027 ").append(poisonChance).append("% ").append(poisonSeconds)
					.append("\u79d2 \u6bcf\u79d2").append(poisonDamage);
		if (critBonus > 0)
			sb.append("\n\u66b4\u51fb +").append(critBonus).append('%');
		if (lifeSteal > 0)
			sb.append("\n\u5438\u8840 ").append(lifeSteal).append('%');
		// trim drops the trailing space of the last bonus and the leading newline when there are
		// no bonuses.
		description = sb.toString().trim();
	}

	private static void appendBonus(StringBuffer sb, String label, int value) {
		// Zero bonuses are left out. Negative values carry their own minus sign: 5 appends "+5 ",
		// -3 appends "-3 ".
		if (value != 0)
			sb.append(label).append(value > 0 ? "+" : "").append(value).append(' ');
	}

	/**
	 * Format: byte def.kind (the index in GameCanvas.equipDefs), byte enhanceType, boolean maxed,
	 * then the procs in field order (byte, short, short, byte, short, byte, short, short, byte,
	 * byte).
	 */
	public void save(DataOutputStream dos) throws IOException {
		// save and load must keep this exact field order and these widths. kind is written as one
		// byte, so it must fit -128..127, because load indexes equipDefs with the signed byte.
		dos.writeByte(def.kind);
		dos.writeByte(enhanceType);
		dos.writeBoolean(maxed);
		dos.writeByte(fireChance);
		dos.writeShort(fireSeconds);
		dos.writeShort(fireDamage);
		dos.writeByte(iceChance);
		dos.writeShort(iceSeconds);
		dos.writeByte(poisonChance);
		dos.writeShort(poisonSeconds);
		dos.writeShort(poisonDamage);
		dos.writeByte(critBonus);
		dos.writeByte(lifeSteal);
	}

	public static Equipment load(DataInputStream dis) throws IOException {
		// The constructor starts from the definition's procs and enhanceType; the saved values
		// below replace them.
		Equipment e = new Equipment(GameCanvas.equipDefs[dis.readByte()]);
		e.enhanceType = dis.readByte();
		e.maxed = dis.readBoolean();
		e.fireChance = dis.readByte();
		e.fireSeconds = dis.readShort();
		e.fireDamage = dis.readShort();
		e.iceChance = dis.readByte();
		e.iceSeconds = dis.readShort();
		e.poisonChance = dis.readByte();
		e.poisonSeconds = dis.readShort();
		e.poisonDamage = dis.readShort();
		e.critBonus = dis.readByte();
		e.lifeSteal = dis.readByte();
		// Needed because the constructor built description from the definition's procs, not the
		// saved ones.
		e.refreshStats();
		return e;
	}
}
