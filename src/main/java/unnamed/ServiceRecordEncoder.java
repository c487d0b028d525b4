package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.UUID;

/**
 * Writes a service record as SDP bytes: a sequence of attribute id (U_INT_2) and value pairs in
 * ascending id order, as ServiceRecordImpl reads it back.
 */
public class ServiceRecordEncoder {

	public byte[] encode(ServiceRecordImpl record) {
		ByteArrayOutputStream attributes = new ByteArrayOutputStream();
		// Attributes are written in the order getAttributeIDs gives them.
		int[] ids = record.getAttributeIDs();
		for (int i = 0; i < ids.length; i++) {
			// The id is written as U_INT_2, so an id above 0xFFFF throws IllegalArgumentException.
			writeElement(attributes, new DataElement(DataElement.U_INT_2, ids[i]));
			writeElement(attributes, record.getAttributeValue(ids[i]));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole record is wrapped in one DATSEQ with its size.
		writeSized(out, DataElement.DATSEQ, attributes.toByteArray());
		return out.toByteArray();
	}

	/**
	 * The type constants of DataElement are the SDP type descriptors with size index 0; the
	 * integer types carry their own size index.
	 */
	private void writeElement(ByteArrayOutputStream out, DataElement element) {
		int type = element.getDataType();
		Object value = element.getValue();
		switch (type) {
		case DataElement.NULL:
			out.write(type);
			break;
		case DataElement.BOOL:
			out.write(type);
			// A BOOL is one byte, 1 or 0.
			out.write(((Boolean) value).booleanValue() ? 1 : 0);
			break;
		case DataElement.U_INT_8:
		case DataElement.U_INT_16:
		case DataElement.INT_16:
			// The size index is already in the type: U_INT_8 (0x0B) has index 3, meaning 8 bytes.
			// The bytes follow as given.
			out.write(type);
			out.write((byte[]) value, 0, ((byte[]) value).length);
			break;
		case DataElement.UUID:
			byte[] uuid = ((UUID) value).toByteArray();
			// The UUID's size descriptor is combined with the type.
			out.write(type | ((UUID) value).getUuidSizeDescriptor());
			out.write(uuid, 0, uuid.length);
			break;
		case DataElement.STRING:
		case DataElement.URL:
			// A null STRING is written as an empty one: 0x25 0x00. Bytes use the platform default
			// charset.
			writeSized(out, type, (value == null) ? new byte[0] : ((String) value).getBytes());
			break;
		case DataElement.DATSEQ:
		case DataElement.DATALT:
			// Nested elements are encoded first, so their total length is known before the header.
			ByteArrayOutputStream elements = new ByteArrayOutputStream();
			for (Enumeration e = (Enumeration) value; e.hasMoreElements();)
				writeElement(elements, (DataElement) e.nextElement());
			writeSized(out, type, elements.toByteArray());
			break;
		default:
			out.write(type);
			// For integers, the low three bits give the size: U_INT_2 (0x09) takes 1 << 1 = 2
			// bytes, and INT_4 (0x12) takes 4.
			writeNumber(out, element.getLong(), 1 << (type & 0x07));
		}
	}

	/**
	 * A string, url or sequence with its length in 1, 2 or 4 bytes (size index 5, 6 or 7).
	 */
	private void writeSized(ByteArrayOutputStream out, int type, byte[] data) {
		// A 300-byte string gets 0x26, then the length 0x01 0x2C, then the data.
		if (data.length <= 0xFF) {
			out.write(type | 5);
			writeNumber(out, data.length, 1);
		} else if (data.length <= 0xFFFF) {
			out.write(type | 6);
			writeNumber(out, data.length, 2);
		} else {
			out.write(type | 7);
			writeNumber(out, data.length, 4);
		}
		out.write(data, 0, data.length);
	}

	private void writeNumber(ByteArrayOutputStream out, long value, int bytes) {
		// Writes big-endian, the most significant byte first. Bits above the given width are
		// dropped.
		for (int i = bytes - 1; i >= 0; i--)
			out.write((int) (value >>> (8 * i)));
	}
}
