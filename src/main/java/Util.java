import java.io.IOException;
import java.io.InputStream;

final class Util {
	/**
	 * Header bit {@code bit} of a frame's 5-byte header: byte bit>>3, bit bit%8.
	 */
	static boolean hasField(int bit, byte[] frame) {
		return ((frame[bit >> 3] >> (bit % 8)) & 1) == 1;
	}

	/**
	 * 4 bytes at {@code offset}, high byte first.
	 */
	static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Milliseconds cut to an int, as a frame carries them in 4 bytes.
	 */
	static int currentTime() {
		return (int) System.currentTimeMillis();
	}

	/**
	 * Reads the resource into buffer, up to its length.
	 */
	static void loadResource(String name, byte[] buffer) throws IOException {
		InputStream in = Util.class.getResourceAsStream(name);
		try {
			int n = 0;
			int read;
			while (n < buffer.length && (read = in.read(buffer, n, buffer.length - n)) > 0) {
				n += read;
			}
		} finally {
			in.close();
		}
	}
}
