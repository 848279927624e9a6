/*
 * Holds one frame as size parallel per-part arrays (image, module, transform, offsets) plus three
 * boxes; Enemy and Player2 use boxC for collision, markers and icons.
 */
package unnamed;

public class SpriteBuffer {
	public short size;

	public byte[] imageIndex;
	public short[] moduleIndex;

	public byte[] transform;
	public short[] offsetX;
	public short[] offsetY;

	public Box boxA;
	public Box boxB;
	public Box boxC;

	public SpriteBuffer(short size) {
		this.size = size;

		imageIndex = new byte[size];
		moduleIndex = new short[size];

		transform = new byte[size];
		offsetX = new short[size];
		offsetY = new short[size];

		boxA = new Box();
		boxB = new Box();
		boxC = new Box();
	}
}
