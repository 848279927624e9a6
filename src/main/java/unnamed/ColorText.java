package unnamed;

// Holds a reference to a GemType for colored display purposes.
// Computes a tier-based color tag (s0-s5) for the gem name.
public class ColorText {
    /**
     * The gem whose tiers and name are shown.
     */
    GemType owner;
    public int index;
    byte colorCode;

    public ColorText(GemType gem, int value) {
        this.owner = gem;
        this.index = value;
    }

    // Returns the color-tagged gem name based on tier level
    public String buildText() {
        if(owner.rarity>0) {
            colorCode=4;
            return "{fc=s4,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.category>0) {
            colorCode=5;
            return "{fc=s5,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.weight>0) {
            colorCode=3;
            return "{fc=s3,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.minAmount>0) {
            colorCode=2;
            return "{fc=s2,bc=-1}"+ owner.name +"{default}";
        }
        else if(owner.chance>0) {
            colorCode=1;
            return "{fc=s1,bc=-1}"+ owner.name +"{default}";
        }
        else {
            return "{fc=s0,bc=0}"+ owner.name +"{default}";
        }
    }
}
