package unnamed;

import java.util.Vector;

/**
 * Exposes a byte type and builds a Value from a vector and index.
 */
public interface GameListener {

	public abstract byte getType();

	public abstract void setType(byte type);

	public abstract Value createEntry(Vector vector, int index);
}
