/*
 * Checks the OBEX header encoding. Header sets of each value type are built into PUT packets by
 * ObexPacketBuilder, and one packet is read back through ObexHeaderParser with every header
 * compared. A second test checks which IDs and value types setHeader and getHeader accept.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;

import javax.obex.HeaderSet;

import org.junit.jupiter.api.Test;

class ObexHeaderTest {

	@Test
	void headersOfEachEncodingSurviveAPacket() throws Exception {
		ObexPacketBuilder builder = new ObexPacketBuilder();
		ObexHeaderSet name = new ObexHeaderSet();
		// Two characters, one outside Latin-1, show the UTF-16 encoding in the bytes below. The
		// NAME header is 9 bytes: id, 2-byte length, 4 bytes of text and 2 terminator bytes, and
		// with the 3-byte packet prefix that gives the length 12.
		name.setHeader(HeaderSet.NAME, "\u00e4\u20ac");
		// text goes as UTF-16 with a zero terminator
		assertArrayEquals(new byte[] { (byte) 0x82, 0, 12, 1, 0, 9, 0, (byte) 0xE4, 0x20, (byte) 0xAC, 0, 0 },
				builder.buildPutFinalPacket(name));
		// Without the final bit the same PUT opcode is 0x02 instead of 0x82.
		assertEquals(0x02, builder.buildPutPacket(name)[0]);

		ObexHeaderSet headers = new ObexHeaderSet();
		headers.setHeader(HeaderSet.NAME, "Gr\u00fc\u00dfe \u20ac.txt");
		headers.setHeader(HeaderSet.TYPE, "text/plain");
		// The largest unsigned 4-byte value checks that LENGTH passes without a sign being lost.
		headers.setHeader(HeaderSet.LENGTH, 0xFFFFFFFFL);
		headers.setHeader(HeaderSet.TARGET, new byte[] { 1, 2, 3 });
		// In OBEX the top two bits of a header ID give its encoding, and 0xB0 is a one-byte
		// header.
		headers.setHeader(0xB0, Byte.valueOf((byte) 7));
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(1700000000000L);
		headers.setHeader(HeaderSet.TIME_4_BYTE, time);
		// standard headers that setHeader does not take: a session sequence number and a 4-byte id
		headers.putHeader(0x93, Byte.valueOf((byte) 1));
		headers.putHeader(0xCF, 5L);
		byte[] packet = builder.buildPutFinalPacket(headers);
		// The 2-byte length after the opcode must count the whole packet, including itself and the
		// opcode.
		assertEquals(packet.length, BtUtils.readUnsignedShort(new byte[] { packet[1], packet[2] }));

		// The packet is rebuilt as the reader would receive it, from the opcode, the total length
		// and the bytes after the 3-byte prefix.
		ObexPacket read = new ObexPacket(packet[0] & 0xFF, packet.length);
		byte[] body = new byte[packet.length - 3];
		System.arraycopy(packet, 3, body, 0, body.length);
		read.setBody(body);
		// The opcode byte is read here as the response code, which is why 0x82 comes back below.
		ObexHeaderSet parsed = ObexHeaderParser.readResponse(read, 0);
		assertEquals(0x82, parsed.getResponseCode());
		assertEquals("Gr\u00fc\u00dfe \u20ac.txt", parsed.getHeader(HeaderSet.NAME));
		assertEquals("text/plain", parsed.getHeader(HeaderSet.TYPE));
		assertEquals(0xFFFFFFFFL, parsed.getHeader(HeaderSet.LENGTH));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) parsed.getHeader(HeaderSet.TARGET));
		assertEquals(Byte.valueOf((byte) 7), parsed.getHeader(0xB0));
		assertEquals(time.getTimeInMillis(), ((Calendar) parsed.getHeader(HeaderSet.TIME_4_BYTE)).getTimeInMillis());
		assertEquals(Byte.valueOf((byte) 1), parsed.getHeaderValue(0x93));
		assertEquals(5L, parsed.getHeaderValue(0xCF));
	}

	@Test
	void setHeaderChecksIdsAndTypes() throws Exception {
		ObexHeaderSet headers = new ObexHeaderSet();
		// A set with no headers gives null for its list, not an empty array.
		assertNull(headers.getHeaderList());
		// 0x10 is rejected both when setting and when getting.
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(0x10, "x"));
		// A value whose type does not match the encoding of the header ID is refused, as is a
		// negative value for a 4-byte header.
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(HeaderSet.NAME, 1L));
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(HeaderSet.COUNT, -1L));
		assertThrows(IllegalArgumentException.class, () -> headers.getHeader(0x10));
		headers.setHeader(HeaderSet.NAME, "x");
		// Setting null removes the header, so the next get returns null.
		headers.setHeader(HeaderSet.NAME, null);
		assertNull(headers.getHeader(HeaderSet.NAME));
	}
}
