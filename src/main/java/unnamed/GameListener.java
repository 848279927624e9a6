package unnamed;

import java.util.Vector;

/**
 * Exposes a byte type and builds a Value from a vector and index.
 */
public interface GameListener {

	public abstract byte getScriptMode();

	public abstract void setScriptMode(byte type);

	public abstract Value callLibrary(Vector vector, int index);
}
