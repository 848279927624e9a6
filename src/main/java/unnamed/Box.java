package unnamed;

/**
 * A rectangle relative to a sprite's position: the attack, hurt and bounds boxes of a SpriteBuffer.
 */
public class Box {
	/**
	 * Read from .n files as shorts, so x and y may be negative.
	 */
	public int x;
	public int y;
	public int w;
	public int h;
}
