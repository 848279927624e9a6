package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Unpacks the run-length format of the /map and /stage files (PackBits): the data is a sequence of
 * blocks, each a header byte n followed by its body.
 *   n = 0..127:    the next n + 1 bytes are copied as they are.
 *   n = -127..-1:  the next byte is repeated 1 - n times.
 *   n = -128:      no body; skipped.
 */
public class Decompressor {

	public static byte[] decompress(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		int i = 0;
		while (i < data.length) {
			// Bytes are signed, so the header covers -128..127.
			int header = data[i++];
			if (header >= 0) {
				// A truncated block throws IndexOutOfBoundsException here, or at data[i++] below.
				out.write(data, i, header + 1);
				i += header + 1;
			} else if (header != -128) {
				byte b = data[i++];
				// Header -3 followed by 7 writes 7 four times.
				for (int k = 0; k < 1 - header; k++) {
					out.write(b);
				}
			}
		}
		return out.toByteArray();
	}
}
