package javax.obex;

/**
 * The OBEX response codes, with the final bit set.
 */
public class ResponseCodes {
	/**
	 * Each code has the final bit 0x80 set: OK 0xA0 is 0x20 | 0x80.
	 */
	public static final int OBEX_HTTP_CONTINUE = 0x90;

	public static final int OBEX_HTTP_OK = 0xA0;

	public static final int OBEX_HTTP_BAD_REQUEST = 0xC0;

	public static final int OBEX_HTTP_NOT_FOUND = 0xC4;

	public static final int OBEX_HTTP_INTERNAL_ERROR = 0xD0;

	public static final int OBEX_HTTP_NOT_IMPLEMENTED = 0xD1;

	/**
	 * Holds constants only, so it cannot be instantiated.
	 */
	private ResponseCodes() {
	}
}
