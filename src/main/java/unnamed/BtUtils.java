package unnamed;

/**
 * Byte order and string helpers. Multi-byte numbers are big-endian, as OBEX and SDP send them.
 */
public class BtUtils {

	/**
	 * An empty string is not a hex string. Both letter cases count as digits.
	 */
	public static boolean isHexString(String s) {
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			if (Character.digit(s.charAt(i), 16) == -1)
				return false;
		}
		return true;
	}

	/**
	 * The first two bytes as an unsigned number, 0 to 65535.
	 */
	public static int readUnsignedShort(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/**
	 * The first four bytes as an unsigned number.
	 */
	public static long readUnsignedInt(byte[] b) {
		// The first byte is cast to long before the shift, so FF FF FF FF gives 4294967295, not
		// -1.
		return ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	/**
	 * The low two bytes of the value, as packet and header lengths are sent.
	 */
	public static byte[] toBytes(int value) {
		// Higher bits are dropped: 70000 (0x11170) becomes 0x11 0x70.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * The low four bytes of the value, as 4-byte headers are sent.
	 */
	public static byte[] toBytes(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * A service name as it is registered: without surrounding blanks; null stays null.
	 */
	public static String normalizeName(String name) {
		// Names are compared after trimming.
		return (name == null) ? null : name.trim();
	}
}
