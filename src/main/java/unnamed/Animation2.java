package unnamed;

/**
 * ItemBag merges TextItem stacks whose owners share the same type.
 */
public class Animation2 {

	public byte type;
	public byte category;
	public String label;
	public byte quality;
	public String text;
	public int value;
	public byte count;
	public byte itemLevel;
	public byte mode;
	public byte stateFlag;
	public short param;
}
