/*
 * Holds OBEX protocol numbers shared by the streams and the server loop: request opcodes, where
 * the 0x80 bit marks a final packet as in PUT and PUT_FINAL, response codes, header identifiers
 * and length limits.
 */
package unnamed;

public class ObexConstants {
	public static final int MAX_LENGTH = 0xFFFE;

	public static final int MAX_BYTE = 0xFF;

	public static final byte OBEX_VERSION = 0x10;

	public static final byte CONNECT = (byte) 0x80;

	public static final byte DISCONNECT = (byte) 0x81;

	public static final byte PUT = (byte) 0x02;

	public static final byte PUT_FINAL = (byte) 0x82;

	public static final byte GET = (byte) 0x03;

	public static final int GET_FINAL = 0x83;

	public static final byte SETPATH = (byte) 0x85;

	public static final byte ABORT = (byte) 0xFF;

	public static final byte BODY = (byte) 0x48;

	public static final byte END_OF_BODY = (byte) 0x49;

	public static final int RESPONSE_OK = 0xa0;

	public static final int RESPONSE_CONTINUE = 0x90;

	public static final int CONNECTION_ID = 0xcb;

	public static final int FLAGS_NONE = 0;
}
