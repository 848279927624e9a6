package unnamed;

public class FrameSet
{

    /**
     * All per-frame arrays are parallel and hold exactly frameCount entries.
     */
    public FrameSet(short frameCount)
    {
        this.frameCount = frameCount;
        imageIndexes = new short[frameCount];
        offsetX = new short[frameCount];
        offsetY = new short[frameCount];
        enabled = new boolean[frameCount];
        mirrored = new boolean[frameCount];
        dirty = false;
    }

    public short frameCount;
    public short imageIndexes[];
    public short offsetX[];
    public short offsetY[];
    public boolean enabled[];
    public boolean mirrored[];
    public boolean dirty;
}
