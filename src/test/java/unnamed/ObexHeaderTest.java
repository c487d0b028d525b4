package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import javax.obex.HeaderSet;

import org.junit.jupiter.api.Test;

class ObexHeaderTest {

	@Test
	void headersOfEachEncodingSurviveAPacket() throws Exception {
		ObexHeaderSet headers = new ObexHeaderSet();
		headers.setHeader(HeaderSet.NAME, "a.txt");
		headers.setHeader(HeaderSet.TYPE, "text/plain");
		headers.setHeader(HeaderSet.LENGTH, 0xFFFFFFFFL);
		headers.setHeader(HeaderSet.TARGET, new byte[] { 1, 2, 3 });
		headers.setHeader(0xB0, Byte.valueOf((byte) 7));
		ObexPacketBuilder builder = new ObexPacketBuilder();
		byte[] packet = builder.buildPacket((byte) 0x82, builder.appendHeaders(new ByteArrayOutputStream(), headers));
		assertEquals(packet.length, BtUtils.readUnsignedShort(new byte[] { packet[1], packet[2] }));

		ObexPacket read = new ObexPacket(packet[0] & 0xFF, packet.length);
		byte[] body = new byte[packet.length - 3];
		System.arraycopy(packet, 3, body, 0, body.length);
		read.setBody(body);
		ObexHeaderSet parsed = ObexHeaderParser.readResponse(read, 0);
		assertEquals(0x82, parsed.getResponseCode());
		assertEquals("a.txt", parsed.getHeader(HeaderSet.NAME));
		assertEquals("text/plain", parsed.getHeader(HeaderSet.TYPE));
		assertEquals(0xFFFFFFFFL, parsed.getHeader(HeaderSet.LENGTH));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) parsed.getHeader(HeaderSet.TARGET));
		assertEquals(Byte.valueOf((byte) 7), parsed.getHeader(0xB0));
	}

	@Test
	void setHeaderChecksIdsAndTypes() throws Exception {
		ObexHeaderSet headers = new ObexHeaderSet();
		assertNull(headers.getHeaderList());
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(0x10, "x"));
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(HeaderSet.NAME, 1L));
		assertThrows(IllegalArgumentException.class, () -> headers.setHeader(HeaderSet.COUNT, -1L));
		assertThrows(IllegalArgumentException.class, () -> headers.getHeader(0x10));
		headers.setHeader(HeaderSet.NAME, "x");
		headers.setHeader(HeaderSet.NAME, null);
		assertNull(headers.getHeader(HeaderSet.NAME));
	}
}
