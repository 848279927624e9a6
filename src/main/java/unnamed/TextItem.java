package unnamed;

public class TextItem
{

    public TextItem(Animation2 owner, int codeIndex)
    {
        selected = false;
        visible = false;
        this.owner = owner;
        index = codeIndex;
    }

    /**
     * The owner's name is wrapped between style markup and a {default} reset.
     */
    public String describe()
    {
        return (new StringBuffer("{fc=s0,bc=0}")).append(owner.label).append("{default}").toString();
    }

    public Animation2 owner;
    public BattleUnit style;
    public int index;
    public short code;
    public long timestamp;
    public boolean selected;
    public boolean visible;
}
