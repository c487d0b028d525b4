package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import javax.obex.HeaderSet;

public class ObexHeaderParser {
	
	/**
	 * Headers start at headerIndex in the packet data, and the response code is always copied from
	 * the packet, even when there are no headers.
	 */
	public static ObexHeaderSet readResponse(ObexPacket packet, int headerIndex) throws IOException {
		ObexHeaderSet headers = null;
		byte[] data = packet.getData();
		int len = 0;
		// If headerIndex is past the end of the data, len is zero or negative and an empty header
		// set is returned.
		if (data.length > 0)
			len = data.length - headerIndex;
		if (len > 0) {
			byte[] headerData = new byte[len];
			System.arraycopy(data, headerIndex, headerData, 0, len);
			headers = ObexHeaderParser.parseHeaders(headerData);
		} else {
			headers = new ObexHeaderSet();
		}
		headers.setResponseCode(packet.getCode());
		return headers;
	}
	
	public static ObexHeaderSet parseHeaders(byte[] headers) {
		ObexHeaderSet headerSet = new ObexHeaderSet();
		parseHeaderAt(headers, 0, headerSet);
		return headerSet;
	}

	/**
	 * Reads one header at idx and then recurses to the next one; truncated or badly sized input
	 * ends parsing quietly and keeps the headers already read.
	 */
	private static void parseHeaderAt(byte[] headers, int idx,
			ObexHeaderSet headerSet) {
		if (idx < 0 || idx >= headers.length)
			return;
		// read header id
		int headerId = headers[idx] & 0xFF;
		idx++;
		// get the binary representation of the header
		// to get info about the format of the header data
		String header = Integer.toBinaryString(headerId);
		while (header.length() < 8) {
			header = "0" + header;
		}
		if (header.startsWith("00")) {
			// unicode type header
			// <String len (2 bytes)><data bytes
			// unicode string, padded with zero byte>
			int len = 0;
			byte[] data = null;
			byte[] lenData = new byte[2];
			if (headers.length - idx < 2)
				return;
			System.arraycopy(headers, idx, lenData, 0, 2);
			idx += 2;
			len = BtUtils.readUnsignedShort(lenData);
			// The length field counts the id byte and its own two bytes, so 0x0009 leaves 6 bytes
			// of data.
			len -= 3; // Decrement the header ID and length (3 bytes).
			if (len < 0 || len > headers.length - idx)
				return;
			data = new byte[len];
			System.arraycopy(headers, idx, data, 0, len);
			idx = idx + len; // skip data
			// UTF-16 big-endian text; a trailing zero terminator is dropped.
			int end = data.length;
			if (end >= 2 && data[end - 2] == 0 && data[end - 1] == 0)
				end -= 2;
			headerSet.setHeader(headerId, new String(data, 0, end, StandardCharsets.UTF_16BE));
		} else if (header.startsWith("01")) {
			// byte sequence type header
			// <data len (2 bytes)><data bytes>
			byte[] lenData = new byte[2];
			if (headers.length - idx < 2)
				return;
			System.arraycopy(headers, idx, lenData, 0, 2);
			idx += 2;
			int len = BtUtils.readUnsignedShort(lenData);
			len -= 3; // Decrement the header ID and length (3 bytes).
			if (len < 0 || len > headers.length - idx)
				return;
			byte[] data = new byte[len];
			System.arraycopy(headers, idx, data, 0, len);
			idx += len; // skip data
			if (headerId == HeaderSet.TYPE) {
				// Type header - read as string
				String ret = null;
				try {
					int length = data.length;
					// Check if there is a null terminator inserted at the end
					if (length > 0 && data[length-1] == 0) {
						ret = new String(data, 0, length - 1, "iso-8859-1");						
					}
					else {
						ret = new String(data, "iso-8859-1");
					}
				}
				catch (UnsupportedEncodingException e) {
					ret = new String(data);
				}
				headerSet.storeHeader(headerId, ret);
			}
			else {
				headerSet.storeHeader(headerId, data);
			}
		} else if (header.startsWith("10")) {
			// byte type header
			// <data byte>
			if (idx >= headers.length)
				return;
			byte data = headers[idx];
			idx++;
			// Stored without checks, as in the byte sequence branch, so that a standard id that
			// setHeader does not take, such as the session sequence number, is kept.
			headerSet.storeHeader(headerId, new Byte(data));
		} else if (header.startsWith("11")) {
			// 4 byte type header
			// <4 byte data>
			byte[] data = new byte[4];
			if (headers.length - idx < 4)
				return;
			System.arraycopy(headers, idx, data, 0, 4);
			idx = idx + 4; // skip data
			long val = BtUtils.readUnsignedInt(data);
			if (headerId == HeaderSet.TIME_4_BYTE) {
				// seconds since 1 January 1970, UTC, kept as the Calendar that this header holds
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(val * 1000);
				headerSet.setHeader(headerId, time);
			} else
				// stored without checks, so that an id that setHeader does not take is kept
				headerSet.storeHeader(headerId, new Long(val));
		}
		if (idx < headers.length)
			parseHeaderAt(headers, idx, headerSet);
	}

}
