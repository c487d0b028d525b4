package unnamed;

/**
 * One OBEX packet as read: its code (the opcode of a request, the response code of a reply) and
 * the bytes after the length field.
 */
public class ObexPacket {
	private int code;

	private byte[] body = new byte[0];

	/**
	 * The length is not kept. The body stays empty until setBody or setData is called.
	 */
	public ObexPacket(int code, int length) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * All three getters give the same code. Use the name that fits a request or a reply.
	 */
	public int getOpcode() {
		return code;
	}

	public int getResponseCode() {
		return code;
	}

	public byte[] getData() {
		return body;
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * setData and setBody write the same field.
	 */
	public void setData(byte[] body) {
		this.body = body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
