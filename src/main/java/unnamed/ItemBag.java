package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Holds gold and a Vector mixing Equipment, TextItem and ColorText entries. For the two stack
 * types, index is the stack's count, capped at stackSize.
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
	public boolean addConsumables(Animation2 anim_t, int amount) {
		int remaining = amount;
		for (int j = 0; j < items.size(); j++)
			if (items.elementAt(j) instanceof TextItem) {
				TextItem textitem = (TextItem) items.elementAt(j);
				if (textitem.owner.type != anim_t.type)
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
				items.addElement(new TextItem(anim_t, stackSize));
			else
				return false;

		if (remaining > 0 && items.size() < maxSlots) {
			items.addElement(new TextItem(anim_t, remaining));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same merge rules as addConsumables, keyed on owner.id for ColorText entries.
	 */
	public boolean addStones(GemType gemtype_t, int amount) {
		int remaining = amount;

		for (int j = 0; j < items.size(); j++)
			if (items.elementAt(j) instanceof ColorText) {
				ColorText coltxt = (ColorText) items.elementAt(j);
				if (coltxt.owner.id != gemtype_t.id)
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
				items.addElement(new ColorText(gemtype_t, stackSize));
			else
				return false;

		if (remaining > 0 && items.size() < maxSlots) {
			items.addElement(new ColorText(gemtype_t, remaining));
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
	public void removeByItemType(ItemInfo itemtype_t) {
		for (int i = 0; i < items.size(); i++) {
			Object obj = items.elementAt(i);
			if (obj instanceof Equipment && ((Equipment) obj).def.kind == itemtype_t.kind) {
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
	 * Format: gold int, entry count int, then a tag byte per entry. Tag 1 reads a type byte and a
	 * count byte, and any other tag reads a kind byte and a count byte. These index
	 * GameCanvas.consumableDefs and stoneDefs. On error the trace is printed and the bag read so far
	 * is returned.
	 */
	public static ItemBag load(DataInputStream datainputstream) {
		ItemBag itembag = new ItemBag();
		try {
			itembag.gold = datainputstream.readInt();
			int count = datainputstream.readInt();
			for (int j = 0; j < count; j++) {
				// entry tag: 0 = equipment, 1 = typed stack, otherwise kind stack
				byte tag = datainputstream.readByte();
				if (tag == 0) {
					Equipment equipment = Equipment.load(datainputstream);
					itembag.items.addElement(equipment);
					continue;
				}
				if (tag == 1) {
					byte typeIndex = datainputstream.readByte();
					byte stackCount = datainputstream.readByte();
					TextItem textitem = new TextItem(GameCanvas.consumableDefs[typeIndex], stackCount);
					itembag.items.addElement(textitem);
					continue;
				}
				byte kindIndex = datainputstream.readByte();
				byte kindCount = datainputstream.readByte();
				ColorText coltxt = new ColorText(GameCanvas.stoneDefs[kindIndex], kindCount);
				itembag.items.addElement(coltxt);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return itembag;
	}

	public void save(DataOutputStream dataoutputstream) {
		try {
			dataoutputstream.writeInt(gold);
			dataoutputstream.writeInt(items.size());
			for (int i = 0; i < items.size(); i++) {
				Object obj = items.elementAt(i);
				if (obj instanceof Equipment) {
					dataoutputstream.writeByte(0);
					((Equipment) obj).save(dataoutputstream);
				} else if (obj instanceof TextItem) {
					dataoutputstream.writeByte(1);
					TextItem textitem = (TextItem) obj;
					// load looks this value up in GameCanvas.consumableDefs, so the type must equal
					// the pool index.
					dataoutputstream.writeByte(textitem.owner.type);
					// The count is written as one byte and read back signed, so it round-trips
					// only up to 127. stackSize 20 stays inside that.
					dataoutputstream.writeByte((byte) textitem.count);
				} else if (obj instanceof ColorText) {
					dataoutputstream.writeByte(2);
					ColorText coltxt = (ColorText) obj;
					dataoutputstream.writeByte(coltxt.owner.id);
					dataoutputstream.writeByte((byte) coltxt.count);
				}
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
