package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One piece of equipment in the bag or in a hero slot: its definition plus the weapon procs,
 * which start from the definition and grow with soul-stone strengthening. The procs are the
 * hero's on-hit effects while the piece is in slot 0 (Companion.equip):
 * fire (attackPercent % chance, attackExtra seconds, attackPlus damage per second),
 * ice (dodgePercent % chance, dodgeExtra seconds),
 * poison (critPercent % chance, critExtra seconds, critPlus damage per second),
 * resistPercent = crit bonus in percent of the base crit chance, hpPercent = life steal in percent.
 * enhanceType is the soul-stone colour code (1 fire, 2 ice, 3 poison, 4 crit, 5 life steal) the
 * piece carries, 0 for none; only a stone of that colour can strengthen it further.
 */
public class Equipment {

	public ItemInfo def;
	/** The stats text shown under the name; rebuilt by refreshStats. */
	public String description;

	public byte attackPercent;
	public short attackExtra;
	public short attackPlus;
	public byte dodgePercent;
	public short dodgeExtra;
	public byte critPercent;
	public short critExtra;
	public short critPlus;
	public byte resistPercent;
	public byte hpPercent;

	public byte enhanceType;
	/** Set when strengthening reaches the cap; the piece takes no more stones. */
	public boolean maxed;

	/**
	 * The definition's three proc groups give the starting procs: (tier, range) ice,
	 * (cooldown, duration, maxHealth) fire, (flags, offsetX, offsetY) poison.
	 */
	public Equipment(ItemInfo def) {
		this.def = def;
		dodgePercent = def.tier;
		dodgeExtra = def.range;
		attackPercent = def.cooldown;
		attackExtra = def.duration;
		attackPlus = def.maxHealth;
		critPercent = def.flags;
		critExtra = def.offsetX;
		critPlus = def.offsetY;
		if (dodgePercent > 0)
			enhanceType = 2;
		if (attackPercent > 0)
			enhanceType = 1;
		if (critPercent > 0)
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
		appendBonus(sb, "\u751f\u547d", def.weight);
		appendBonus(sb, "\u5185\u529b", def.durability);
		appendBonus(sb, "\u653b\u51fb", def.attack);
		appendBonus(sb, "\u9632\u5fa1", def.defense);
		appendBonus(sb, "\u95ea\u907f", def.speed);
		if (attackPercent > 0)
			sb.append("\n\u707c\u70e7 ").append(attackPercent).append("% ").append(attackExtra)
					.append("\u79d2 \u6bcf\u79d2").append(attackPlus);
		if (dodgePercent > 0)
			sb.append("\n\u51b0\u51bb ").append(dodgePercent).append("% ").append(dodgeExtra).append("\u79d2");
		if (critPercent > 0)
			sb.append("\n\u6bd2\u6027 ").append(critPercent).append("% ").append(critExtra)
					.append("\u79d2 \u6bcf\u79d2").append(critPlus);
		if (resistPercent > 0)
			sb.append("\n\u66b4\u51fb +").append(resistPercent).append('%');
		if (hpPercent > 0)
			sb.append("\n\u5438\u8840 ").append(hpPercent).append('%');
		description = sb.toString().trim();
	}

	private static void appendBonus(StringBuffer sb, String label, int value) {
		if (value != 0)
			sb.append(label).append(value > 0 ? "+" : "").append(value).append(' ');
	}

	/**
	 * Format: byte def.kind (the index in GameCanvas.equipDefs), byte enhanceType, boolean maxed,
	 * then the procs in field order (byte, short, short, byte, short, byte, short, short, byte,
	 * byte).
	 */
	public void save(DataOutputStream dos) throws IOException {
		dos.writeByte(def.kind);
		dos.writeByte(enhanceType);
		dos.writeBoolean(maxed);
		dos.writeByte(attackPercent);
		dos.writeShort(attackExtra);
		dos.writeShort(attackPlus);
		dos.writeByte(dodgePercent);
		dos.writeShort(dodgeExtra);
		dos.writeByte(critPercent);
		dos.writeShort(critExtra);
		dos.writeShort(critPlus);
		dos.writeByte(resistPercent);
		dos.writeByte(hpPercent);
	}

	public static Equipment load(DataInputStream dis) throws IOException {
		Equipment e = new Equipment(GameCanvas.equipDefs[dis.readByte()]);
		e.enhanceType = dis.readByte();
		e.maxed = dis.readBoolean();
		e.attackPercent = dis.readByte();
		e.attackExtra = dis.readShort();
		e.attackPlus = dis.readShort();
		e.dodgePercent = dis.readByte();
		e.dodgeExtra = dis.readShort();
		e.critPercent = dis.readByte();
		e.critExtra = dis.readShort();
		e.critPlus = dis.readShort();
		e.resistPercent = dis.readByte();
		e.hpPercent = dis.readByte();
		e.refreshStats();
		return e;
	}
}
