package unnamed;

/**
 * Plain record of loaded fields; no validation here.
 */
public class RecordData {
    public String label;
    public byte kind;
    public byte level;
    public short height;
    public byte flags;
    public short width;
    public short power;
    public String text;
    public String[] options;
}
