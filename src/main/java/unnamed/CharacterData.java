/*
 * Plain data holder of a name plus numeric stats and rewards, with no behaviour.
 */
package unnamed;

public class CharacterData {
    public short health;
    public byte level;
    public String name;
    public byte rank;
    public int experience;
    public short expReward;
    public short goldReward;
}
