package unnamed;

/**
 * Plain data holder of a name, a description, option strings and small numeric fields, with no
 * behaviour.
 */
public class RecordData {
    public String description;
    public byte kind;
    public byte iconIndex;
    public short energyCost;
    public byte flags;
    public short cooldown;
    public short power;
    public String name;
    public String[] options;
}
