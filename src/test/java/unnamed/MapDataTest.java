/*
 * Checks the run-length decoder and GameEngine.parseMapData on a hand-built map of 2 columns by 3
 * rows with 16 by 8 pixel tiles. The header helper writes the shared fields. Each test then writes
 * its tile layer and a trailing record, and reads back the pixel size and passability.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MapDataTest {

	@Test
	public void decompressCopiesLiteralsAndRepeatsRuns() {
		// Traced: 2 copies the next three bytes 7, 8, 9; -3 repeats 5 four times; -128 adds
		// nothing; 0 copies the single byte 1.
		byte[] packed = { 2, 7, 8, 9, -3, 5, -128, 0, 1 };
		assertArrayEquals(new byte[] { 7, 8, 9, 5, 5, 5, 5, 1 }, Decompressor.decompress(packed));
	}

	static DataOutputStream header(ByteArrayOutputStream bytes, int layerType) throws Exception {
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(layerType);
		out.writeByte(0); // no tile images
		out.writeShort(16);
		out.writeShort(8);
		out.writeShort(2); // columns
		out.writeShort(3); // rows
		out.writeInt(0x123456);
		return out;
	}

	@Test
	public void layerZeroReadsFourBytesPerTileColumnMajor() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = header(bytes, 0);
		for (int i = 0; i < 6; i++) {
			// Four bytes per tile, in column-major order. Only tile 4 sets 8 in its last byte.
			out.write(new byte[] { 1, (byte) i, 0, (byte) (i == 4 ? 8 : 0) });
		}
		out.writeByte(1);
		out.writeInt(42);
		out.writeUTF("gate");
		GameEngine map = new GameEngine(240, 320);
		map.parseMapData(bytes.toByteArray(), false);
		// 2 columns × 16 = 32 pixels wide, and 3 rows × 8 = 24 pixels high.
		assertEquals(32, map.pixelWidth);
		assertEquals(24, map.pixelHeight);
		// Tile 4 in column-major order is column 1, row 1, and it carries the blocked bit.
		assertFalse(map.isPassable(1, 1));
		assertTrue(map.isPassable(0, 1));
		map.setPassable(1, 1, true);
		assertTrue(map.isPassable(1, 1));
	}

	@Test
	public void layerOneReadsFlagsThenUnsignedFrameCounts() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = header(bytes, 1);
		// One flag byte per tile. The last tile (index 5, column 1, row 2) carries 8, so that tile
		// is expected to be blocked.
		out.write(new byte[] { 0, 0, 0, 0, 0, 8 });
		out.writeByte(200); // 200 animated frames: the count is unsigned
		for (int i = 0; i < 200; i++) {
			// Each frame is five bytes: one byte and two shorts.
			out.writeByte(0x12);
			out.writeShort(i);
			out.writeShort(-i);
		}
		out.writeByte(0);
		out.writeByte(1);
		out.writeInt(42);
		out.writeUTF("gate");
		GameEngine map = new GameEngine(240, 320);
		map.parseMapData(bytes.toByteArray(), false);
		// The sizes are set only once the whole file, past all 200 frames, has been read.
		assertEquals(32, map.pixelWidth);
		assertFalse(map.isPassable(1, 2));
	}
}
