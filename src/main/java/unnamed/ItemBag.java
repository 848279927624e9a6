package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Holds gold and a Vector mixing Equipment, TextItem and ColorText entries. For the two stack
 * types, count is the stack's size, capped at stackSize.
 */
public class ItemBag {

	public Vector items;
	public int gold = 5000;
	public int maxSlots = 56;
	public int stackSize = 20;

	public ItemBag() {
		items = new Vector();
	}

	/**
	 * First tops up stacks whose owner has the same type, then adds new stacks. Returns false when
	 * slots run out, but anything already added stays. Example with stackSize 20: an existing 15
	 * plus amount 10 gives a full 20 and a new stack of 5. An amount of 0 with no matching stack
	 * returns false.
	 */
	public boolean addConsumables(Animation2 def, int amount) {
		int remaining = amount;
		for (int j = 0; j < items.size(); j++)
			if (items.elementAt(j) instanceof TextItem) {
				TextItem textitem = (TextItem) items.elementAt(j);
				if (textitem.owner.type != def.type)
					continue;
				if (textitem.count <= stackSize - remaining) {
					textitem.count += remaining;
					return true;
				}
				remaining = (textitem.count + remaining) - stackSize;
				textitem.count = stackSize;
			}

		// Uses strict >, so a remainder of exactly stackSize skips this loop and becomes the final
		// stack below.
		for (; remaining > stackSize; remaining -= stackSize)
			if (items.size() < maxSlots)
				items.addElement(new TextItem(def, stackSize));
			else
				return false;

		if (remaining > 0 && items.size() < maxSlots) {
			items.addElement(new TextItem(def, remaining));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same merge rules as addConsumables, keyed on owner.id for ColorText entries.
	 */
	public boolean addStones(GemType gem, int amount) {
		int remaining = amount;

		for (int j = 0; j < items.size(); j++)
			if (items.elementAt(j) instanceof ColorText) {
				ColorText coltxt = (ColorText) items.elementAt(j);
				if (coltxt.owner.id != gem.id)
					continue;
				if (coltxt.count <= stackSize - remaining) {
					coltxt.count += remaining;
					return true;
				}
				remaining = (coltxt.count + remaining) - stackSize;
				coltxt.count = stackSize;
			}

		for (; remaining > stackSize; remaining -= stackSize)
			if (items.size() < maxSlots)
				items.addElement(new ColorText(gem, stackSize));
			else
				return false;

		if (remaining > 0 && items.size() < maxSlots) {
			items.addElement(new ColorText(gem, remaining));
			return true;
		} else {
			return false;
		}
	}

	public void removeStack(TextItem textitem) {
		items.removeElement(textitem);
	}

	public void reduceStack(TextItem textitem, int amount) {
		textitem.count = textitem.count - amount;
		if (textitem.count <= 0)
			items.removeElement(textitem);
	}

	public void reduceStones(ColorText coltxt, int amount) {
		coltxt.count = coltxt.count - amount;
		if (coltxt.count <= 0)
			items.removeElement(coltxt);
	}

	/**
	 * Reduces only the first stack of this kind. The break after removeElementAt keeps the shifted
	 * indices from being walked.
	 */
	public void reduceStonesById(int kind, int amount) {
		for (int k = 0; k < items.size(); k++) {
			Object obj = items.elementAt(k);
			if (obj instanceof ColorText) {
				ColorText coltxt = (ColorText) obj;
				if (coltxt.owner.id == kind) {
					coltxt.count -= amount;
					if (coltxt.count <= 0)
						items.removeElementAt(k);
					break;
				}
			}
		}

	}

	public boolean addEntry(Equipment equipment) {
		if (equipment != null) {
			items.addElement(equipment);
			return true;
		} else {
			return false;
		}
	}

	public void removeEntry(Equipment equipment) {
		items.removeElement(equipment);
	}

	/**
	 * Removes only the first Equipment whose def.kind matches.
	 */
	public void removeByItemType(ItemInfo def) {
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof Equipment && ((Equipment) obj).def.kind == def.kind) {
				items.removeElementAt(i);
				break;
			}
		}

	}

	public void removeAt(int i) {
		items.removeElementAt(i);
	}

	/**
	 * Returns the first entry whose owner or def equals obj, or null if none does.
	 */
	public Object findItem(Object obj) {
		for (int i = 0; i < items.size(); i++) {
			Object entry = items.elementAt(i);
			if (entry instanceof TextItem && ((TextItem) entry).owner.equals(obj))
				return entry;
			if (entry instanceof Equipment && ((Equipment) entry).def.equals(obj))
				return entry;
			if (entry instanceof ColorText && ((ColorText) entry).owner.equals(obj))
				return entry;
		}

		return null;
	}

	/**
	 * Format: gold int, entry count int, then a tag byte per entry. Tag 0 reads an Equipment
	 * (Equipment.load), tag 1 reads a type byte and a count byte, and any other tag reads a kind
	 * byte and a count byte. The type and kind bytes index
	 * GameCanvas.consumableDefs and stoneDefs. On error the trace is printed and the bag read so far
	 * is returned.
	 */
	public static ItemBag load(DataInputStream dis) {
		ItemBag bag = new ItemBag();
		try {
			bag.gold = dis.readInt();
			int count = dis.readInt();
			for (int j = 0; j < count; j++) {
				// entry tag: 0 = equipment, 1 = typed stack, otherwise kind stack
				byte tag = dis.readByte();
				if (tag == 0) {
					Equipment equipment = Equipment.load(dis);
					bag.items.addElement(equipment);
					continue;
				}
				if (tag == 1) {
					byte typeIndex = dis.readByte();
					byte stackCount = dis.readByte();
					TextItem textitem = new TextItem(GameCanvas.consumableDefs[typeIndex], stackCount);
					bag.items.addElement(textitem);
					continue;
				}
				byte kindIndex = dis.readByte();
				byte kindCount = dis.readByte();
				ColorText coltxt = new ColorText(GameCanvas.stoneDefs[kindIndex], kindCount);
				bag.items.addElement(coltxt);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return bag;
	}

	public void save(DataOutputStream dos) {
		try {
			dos.writeInt(gold);
			dos.writeInt(items.size());
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if (obj instanceof Equipment) {
					dos.writeByte(0);
					((Equipment) obj).save(dos);
				} else if (obj instanceof TextItem) {
					dos.writeByte(1);
					TextItem textitem = (TextItem) obj;
					// load looks this value up in GameCanvas.consumableDefs, so the type must equal
					// the pool index.
					dos.writeByte(textitem.owner.type);
					// The count is written as one byte and read back signed, so it round-trips
					// only up to 127. stackSize 20 stays inside that.
					dos.writeByte(textitem.count);
				} else if (obj instanceof ColorText) {
					dos.writeByte(2);
					ColorText coltxt = (ColorText) obj;
					dos.writeByte(coltxt.owner.id);
					dos.writeByte(coltxt.count);
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
