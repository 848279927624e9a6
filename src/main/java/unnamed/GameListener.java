package unnamed;

import java.util.Vector;

/**
 * The script host: keeps ArgReader's run state (getScriptMode/setScriptMode: 0 idle, 1 running,
 * 2 suspended, 3 finished) and runs library call index with its argument vector (callLibrary).
 */
public interface GameListener {

	public abstract byte getScriptMode();

	public abstract void setScriptMode(byte type);

	public abstract Value callLibrary(Vector vector, int index);
}
