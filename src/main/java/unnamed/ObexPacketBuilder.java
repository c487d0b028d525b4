/*
 * Builds OBEX request packets as byte arrays: an opcode byte, a two-byte total length, then any
 * fixed fields for the operation, then the encoded headers. Each build method puts the fixed
 * fields into a ByteArrayOutputStream. appendHeaders encodes the HeaderSet and checks the result
 * against a static maximum packet length that all instances share. buildPacket then adds the
 * opcode and length in front. encodeHeaders chooses each header's wire form from the top two bits
 * of its id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.obex.HeaderSet;

public final class ObexPacketBuilder {
	/**
	 * Static, so setMaxPacketLength changes the header size limit for every builder. It also
	 * changes the size that buildConnectPacket and buildRequest advertise.
	 */
	private static int maxPacketLength = ObexConstants.MAX_LENGTH;

	public static void setMaxPacketLength(int length) {
		maxPacketLength = length;
	}

	public static int getMaxPacketLength() {
		return maxPacketLength;
	}

	public ByteArrayOutputStream appendHeaders(ByteArrayOutputStream out,
			HeaderSet headers) throws IOException {
		byte[] temp = encodeHeaders(headers);
		// If the encoding is null or empty, the stream is returned unchanged, so the packet has no
		// headers.
		if ((temp != null) && (temp.length > 0)) {
			// The 3 reserves room for the opcode and length bytes that buildPacket adds later. For
			// example, 4 connect bytes plus 100 header bytes gives 4 + 3 + 100 = 107, which is
			// allowed when the limit is 255.
			int currSize = out.size() + 3;
			if ((currSize + temp.length) > maxPacketLength) {
				throw new IOException("Headers exceeds max packet length. "
						+ "Header bytes length: " + temp.length);
			}
			for (int i = 0; i < temp.length; i++)
				out.write(temp[i]);
		}
		return out;
	}

	public byte[] buildPacket(byte opCode, ByteArrayOutputStream headerAccum) {
		byte[] headers = headerAccum.toByteArray();
		int packetSize = headers.length;
		// The length field counts the 3 prefix bytes as well. For example, 10 header bytes make a
		// 13-byte packet whose length field holds 13. The length field is filled from the first
		// two bytes returned by BtUtils.toBytes.
		byte[] packet = new byte[packetSize + 3];
		packet[0] = opCode;
		byte[] temp = BtUtils.toBytes(packetSize + 3);
		packet[1] = temp[0];
		packet[2] = temp[1];
		System.arraycopy(headers, 0, packet, 3, packetSize);
		return packet;
	}

	public byte[] buildConnectPacket(HeaderSet headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Connect fields come before the headers: a version byte, a flags byte of 0, then two
		// bytes of maxPacketLength.
		out.write(ObexConstants.OBEX_VERSION);
		out.write(0);
		byte[] temp = BtUtils.toBytes(maxPacketLength);
		out.write(temp[0]);
		out.write(temp[1]);
		return buildPacket(ObexConstants.CONNECT, appendHeaders(out, headers));
	}

	public byte[] buildDisconnectPacket(HeaderSet headers) throws IOException {
		return buildPacket(ObexConstants.DISCONNECT, appendHeaders(new ByteArrayOutputStream(),
			headers));
	}

	public byte[] buildSetPathPacket(HeaderSet headers, boolean backup, boolean create)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bit 0 is set when backup is requested, and bit 1 is set when create is false. For
		// example, backup=true with create=false gives 3. A zero byte follows the flags byte.
		int flags = 0;
		if (backup)
			flags += 1;
		if (!create)
			flags += 2;
		out.write((byte) flags);
		out.write(0);
		return buildPacket(ObexConstants.SETPATH, appendHeaders(out, headers));
	}

	public byte[] buildPutPacket(HeaderSet headers) throws IOException {
		return buildPacket(ObexConstants.PUT, appendHeaders(new ByteArrayOutputStream(),
			headers));
	}

	public byte[] buildGetPacket(HeaderSet headers) throws IOException {
		return buildPacket(ObexConstants.GET,
			appendHeaders(new ByteArrayOutputStream(), headers));
	}

	public byte[] buildGetFinalPacket(HeaderSet headers) throws IOException {
		return buildPacket((byte) ObexConstants.GET_FINAL,
			appendHeaders(new ByteArrayOutputStream(), headers));
	}

	public byte[] buildPutFinalPacket(HeaderSet headers) throws IOException {
		return buildPacket(ObexConstants.PUT_FINAL,
			appendHeaders(new ByteArrayOutputStream(), headers));
	}

	public byte[] buildAbortPacket() throws IOException {
		return buildPacket(ObexConstants.ABORT, appendHeaders(new ByteArrayOutputStream(),
			new ObexHeaderSet()));
	}

	/**
	 * Writes the same version, flags and maximum-length fields as a connect packet, but with the
	 * opcode the caller gives.
	 */
	public byte[] buildRequest(byte opcode, HeaderSet headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ObexConstants.OBEX_VERSION);
		out.write(0);
		byte[] temp = BtUtils.toBytes(maxPacketLength);
		out.write(temp[0]);
		out.write(temp[1]);
		return buildPacket(opcode, appendHeaders(out, headers));
	}

	/**
	 * Returns a fixed 3-byte packet: the low 8 bits of headerValue, then a length of 0x0003, with
	 * no headers.
	 */
	public byte[] buildHeaderOnlyPacket(int headerValue) {
		byte[] temp = new byte[3];
		temp[0] = (byte) headerValue;
		temp[1] = 0;
		temp[2] = 0x03;
		return temp;
	}

	private byte[] encodeHeaders(HeaderSet headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null id list encodes as an empty array.
		int[] ids = headers.getHeaderList();
		byte[] data;

		if (ids == null) return new byte[0];
		for (int i = 0; i < ids.length; i++) {
			out.write(ids[i]);
			
			// The cast requires the HeaderSet to be an ObexHeaderSet.
			Object tmp = ((ObexHeaderSet)headers).getHeaderValue(ids[i]);
			// The id is padded to 8 binary digits so its top two bits can be tested as a prefix.
			// For example, 0x01 becomes "00000001" and is sent as text, while 0x42 becomes
			// "01000010" and is sent as a byte sequence.
			String num = Integer.toBinaryString(ids[i]);

			// the top two bits of the header id select the value encoding
			while (num.length() < 8)
				num = "0"+num;
			// The length written counts the id byte, the two length bytes and the value. For
			// example, "ab" is 4 bytes plus a 2-byte terminator, so the length is 6 + 3 = 9.
			if (num.startsWith("00")) {
				String tmpStr = (String) tmp;
				// UTF-16 big-endian text, ended by two zero bytes
				data = tmpStr.getBytes("UTF-16BE");
				byte[] tmp2 = new byte[data.length + 2];
				System.arraycopy(data, 0, tmp2, 0, data.length);
				tmp2[tmp2.length - 2] = 0;
				tmp2[tmp2.length - 1] = 0;
				data = tmp2;
				out.write(BtUtils.toBytes(data.length + 3));
				out.write(data);
				out.flush();
			} else if (num.startsWith("01")) {
				// The TYPE header is sent as ISO-8859-1 text with one zero byte at the end. Any
				// other byte-sequence header must hold a byte[] and is written as it is.
				if (ids[i] == HeaderSet.TYPE) {
					byte[] tmpArray = ((String) tmp).getBytes("iso-8859-1");
					data = new byte[tmpArray.length + 1];
					System.arraycopy(tmpArray, 0, data, 0,
						tmpArray.length);
					data[data.length-1] = 0;
				} else {
					data = (byte[]) tmp;
				}
				out.write(BtUtils.toBytes(data.length + 3));
				out.write(data);
				out.flush();
			} else if (num.startsWith("10")) {
				// A one-byte value follows the id directly, with no length field.
				int b = ((Byte) tmp).byteValue();
				out.write(b);
				out.flush();
			} else if (num.startsWith("11")) {
				// the 4-byte time, a Calendar, goes as seconds since 1 January 1970, UTC
				long l = (tmp instanceof Calendar) ? ((Calendar) tmp).getTimeInMillis() / 1000
						: ((Long) tmp).longValue();
				// Written by BtUtils.toBytes(long) directly after the id, with no length field.
				out.write(BtUtils.toBytes(l));
				out.flush();
			}
		}

		return out.toByteArray();
	}
}
