/*
 * Holds per-frame data for one animation sequence as parallel arrays, each frameCount long and
 * indexed by frame tick, giving a sprite buffer index, a draw offset and two flags per frame.
 */
package unnamed;

public class FrameSet
{

    public FrameSet(short frameCount)
    {
        this.frameCount = frameCount;
        bufferIndexes = new short[frameCount];
        offsetX = new short[frameCount];
        offsetY = new short[frameCount];
        attackActive = new boolean[frameCount];
        targetable = new boolean[frameCount];
        dirty = false;
    }

    public short frameCount;
    public short bufferIndexes[];
    public short offsetX[];
    public short offsetY[];
    public boolean attackActive[];
    public boolean targetable[];
    public boolean dirty;
}
