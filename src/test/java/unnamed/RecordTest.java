/*
 * Checks that DataElement, UUID and ServiceRecordImpl keep their values and rules. One test puts
 * an element of every data type, plus a sequence nested with an alternative, into a record,
 * encodes it with toByteArray and parses the bytes back through the constructor that takes a
 * RemoteDevice. It then compares each attribute deeply. Other tests assert which constructor
 * arguments DataElement and UUID reject, and how short UUIDs relate to their 128-bit forms. The
 * last test checks the connection URLs that ServiceRecordFactory records give for each security
 * level.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.jupiter.api.Test;

class RecordTest {

	/**
	 * Fills the array with consecutive values from first, cut to a byte. For example, bytes(8,
	 * 0xF0) gives F0 to F7, and bytes(16, 0x80) gives 80 to 8F, so the high bit of the first byte
	 * is set.
	 */
	static byte[] bytes(int length, int first) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (first + i);
		return b;
	}

	/**
	 * Compares type first, then value. Enumerations, the children of DATSEQ and DATALT, are walked
	 * in step and compared recursively, and the final hasMoreElements check fails when the parsed
	 * element has extra children. Byte arrays are compared by content because array equals is
	 * identity. Any other value is compared by equals and by getLong.
	 */
	private static void assertSame(DataElement expected, DataElement actual) {
		assertEquals(expected.getDataType(), actual.getDataType());
		Object value = expected.getValue();
		if (value instanceof Enumeration) {
			Enumeration e = (Enumeration) value;
			Enumeration a = (Enumeration) actual.getValue();
			while (e.hasMoreElements())
				assertSame((DataElement) e.nextElement(), (DataElement) a.nextElement());
			assertFalse(a.hasMoreElements());
		} else if (value instanceof byte[]) {
			assertArrayEquals((byte[]) value, (byte[]) actual.getValue());
		} else {
			assertEquals(value, actual.getValue());
			assertEquals(expected.getLong(), actual.getLong());
		}
	}

	@Test
	void aRecordOfEveryTypeSurvivesEncodeAndParse() {
		// Each value sits at or near an edge of its type: U_INT_1 0xFF, INT_1 -128, INT_4
		// Integer.MIN_VALUE, three UUID sizes, a non-ASCII character, and strings of 300 and 70000
		// characters, longer than 255 and 65535.
		DataElement[] elements = {
			new DataElement(DataElement.NULL),
			new DataElement(DataElement.U_INT_1, 0xFF),
			new DataElement(DataElement.U_INT_2, 0xFFFE),
			new DataElement(DataElement.U_INT_4, 0xFFFFFFF0L),
			new DataElement(DataElement.U_INT_8, bytes(8, 0xF0)),
			new DataElement(DataElement.U_INT_16, bytes(16, 1)),
			new DataElement(DataElement.INT_1, -128),
			new DataElement(DataElement.INT_2, -2),
			new DataElement(DataElement.INT_4, Integer.MIN_VALUE),
			new DataElement(DataElement.INT_8, -0x123456789AL),
			new DataElement(DataElement.INT_16, bytes(16, 0x80)),
			new DataElement(DataElement.UUID, new UUID(0x1101)),
			new DataElement(DataElement.UUID, new UUID("ABCD1234", true)),
			new DataElement(DataElement.UUID, new UUID("0123456789abcdef0123456789abcdef", false)),
			new DataElement(DataElement.STRING, "Näme"),
			new DataElement(DataElement.STRING, "x".repeat(300)),
			new DataElement(DataElement.STRING, "y".repeat(70000)),
			new DataElement(DataElement.URL, "http://localhost/"),
			new DataElement(DataElement.BOOL, true),
			new DataElement(DataElement.BOOL, false),
		};
		// Puts an alternative inside a sequence so that containers are checked at two levels of
		// nesting.
		DataElement sequence = new DataElement(DataElement.DATSEQ);
		DataElement alternative = new DataElement(DataElement.DATALT);
		alternative.addElement(new DataElement(DataElement.U_INT_1, 1));
		sequence.addElement(alternative);
		sequence.addElement(new DataElement(DataElement.STRING, "inner"));

		ServiceRecordImpl record = new ServiceRecordImpl(null);
		// Gives IDs 0x0200 upward, one per element, while 0x0004 holds the nested sequence.
		for (int i = 0; i < elements.length; i++)
			record.putAttribute(0x0200 + i, elements[i]);
		record.putAttribute(0x0004, sequence);
		ServiceRecordImpl parsed = new ServiceRecordImpl(new RemoteDevice(1L), record.toByteArray(), null);

		// The IDs must match in the same order, since assertArrayEquals compares position by
		// position.
		assertArrayEquals(record.getAttributeIDs(), parsed.getAttributeIDs());
		for (int id : record.getAttributeIDs())
			assertSame(record.getAttributeValue(id), parsed.getAttributeValue(id));
	}

	@Test
	void dataElementsKeepTheirTypesAndRanges() {
		// Each rejected case breaks a range or type rule. 256 is above U_INT_1's 0 to 255, and -1
		// is below U_INT_4's range. 128 and -32769 fall just outside INT_1 and INT_2. The
		// remaining cases are a number for STRING, 16 bytes for the 8-byte U_INT_8, a null URL, a
		// String for UUID, no value for STRING and a boolean for INT_1.
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.U_INT_1, 256));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.U_INT_4, -1));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.INT_1, 128));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.INT_2, -32769));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.STRING, 1));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.U_INT_8, new byte[16]));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.URL, (Object) null));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.UUID, "1101"));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.STRING));
		assertThrows(IllegalArgumentException.class, () -> new DataElement(DataElement.INT_1, true));
		// a service opened without a name
		assertNull(new DataElement(DataElement.STRING, (Object) null).getValue());
	}

	@Test
	void shortAndLongUuids() {
		// ABCD1234 read as a short UUID equals the 32-bit number, keeps size 4 and gives its bytes
		// big-endian, while 1101 equals its 128-bit form on the Bluetooth base UUID and keeps size
		// 2.
		UUID high = new UUID("ABCD1234", true);
		assertEquals(new UUID(0xABCD1234L), high);
		assertEquals(4, high.getUuidSize());
		assertArrayEquals(new byte[] { (byte) 0xAB, (byte) 0xCD, 0x12, 0x34 }, high.toByteArray());
		assertEquals(new UUID("0000110100001000800000805F9B34FB", false), new UUID("1101", true));
		assertEquals(2, new UUID("1101", true).getUuidSize());
		// Rejected are a 0x prefix, nine hex digits (more than 32 bits), a non-hex digit, and
		// 0x100000000, which is one above the largest 32-bit value.
		assertThrows(IllegalArgumentException.class, () -> new UUID("0x1101", true));
		assertThrows(IllegalArgumentException.class, () -> new UUID("123456789", true));
		assertThrows(IllegalArgumentException.class, () -> new UUID("12G4", true));
		assertThrows(IllegalArgumentException.class, () -> new UUID(0x100000000L));
	}

	@Test
	void theProtocolListGivesTheSchemeAndChannelOfTheUrl() throws Exception {
		UUID uuid = new UUID(0x1234);
		// The expected URLs start with the local adapter's address, so the test reads it instead
		// of fixing one.
		String address = javax.bluetooth.LocalDevice.getLocalDevice().getBluetoothAddress();
		// Each factory sets the scheme (btgoep for OBEX and file transfer, btspp for serial port)
		// and the channel from its last argument, and the requirement constant and master flag
		// become the three parameters.
		assertEquals("btgoep://" + address + ":5;authenticate=false;encrypt=false;master=false",
				ServiceRecordFactory.createObexServiceRecord(uuid, "a", 5)
						.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		assertEquals("btgoep://" + address + ":6;authenticate=true;encrypt=true;master=true",
				ServiceRecordFactory.createFileTransferRecord(uuid, "a", 6)
						.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, true));
		assertEquals("btspp://" + address + ":7;authenticate=true;encrypt=false;master=false",
				ServiceRecordFactory.createSerialPortRecord(uuid, "a", 7)
						.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false));
		// 3 is none of the three requirement constants, and 256 is refused as a channel when the
		// record is made.
		assertThrows(IllegalArgumentException.class,
				() -> ServiceRecordFactory.createObexServiceRecord(uuid, "a", 5).getConnectionURL(3, false));
		assertThrows(IllegalArgumentException.class, () -> ServiceRecordFactory.createObexServiceRecord(uuid, "a", 256));
	}
}
