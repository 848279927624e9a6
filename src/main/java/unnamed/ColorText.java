package unnamed;

// A bag stack of one soul stone: its GemType and the count.
public class ColorText {
    /**
     * The stone's definition.
     */
    GemType owner;
    public int count;
    byte colorCode;

    public ColorText(GemType gem, int count) {
        this.owner = gem;
        this.count = count;
    }

    // Returns the stone's name tagged with its attribute colour and sets colorCode.
    public String buildText() {
        if(owner.critBonus>0) {
            colorCode=4;
            return "{fc=s4,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.lifeSteal>0) {
            colorCode=5;
            return "{fc=s5,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.poisonChance>0) {
            colorCode=3;
            return "{fc=s3,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.iceChance>0) {
            colorCode=2;
            return "{fc=s2,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.fireChance>0) {
            colorCode=1;
            return "{fc=s1,bc=-1}"+ owner.name +"{default}";
        }
        else {
            return "{fc=s0,bc=0}"+ owner.name +"{default}";
        }
    }
}
