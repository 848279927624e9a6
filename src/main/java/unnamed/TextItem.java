/*
 * Holds an entry tied to an Animation2 owner and a count; describe places the owner's name between
 * two fixed brace-marked strings. New items start unselected and hidden.
 */
package unnamed;

public class TextItem
{

    public TextItem(Animation2 owner, int count)
    {
        selected = false;
        visible = false;
        this.owner = owner;
        this.count = count;
    }

    public String describe()
    {
        return (new StringBuffer("{fc=s0,bc=0}")).append(owner.name).append("{default}").toString();
    }

    public Animation2 owner;
    public BattleUnit target;
    public int count;
    public short secondsLeft;
    public long timestamp;
    public boolean selected;
    public boolean visible;
}
