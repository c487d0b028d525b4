package javax.bluetooth;

import java.util.Vector;

/**
 * One value of a service record attribute. The type constants are the SDP type descriptors of the
 * value; integers up to 8 bytes are kept as a long, longer ones as their bytes.
 */
public class DataElement {
	public static final int NULL = 0x00;

	public static final int U_INT_1 = 0x08;

	public static final int U_INT_2 = 0x09;

	public static final int U_INT_4 = 0x0A;

	public static final int U_INT_8 = 0x0B;

	public static final int U_INT_16 = 0x0C;

	public static final int INT_1 = 0x10;

	public static final int INT_2 = 0x11;

	public static final int INT_4 = 0x12;

	public static final int INT_8 = 0x13;

	public static final int INT_16 = 0x14;

	public static final int URL = 0x40;

	public static final int UUID = 0x18;

	public static final int BOOL = 0x28;

	public static final int STRING = 0x20;

	public static final int DATSEQ = 0x30;

	public static final int DATALT = 0x38;

	/**
	 * One of the type constants, fixed at construction.
	 */
	private int valueType;

	/**
	 * Holds the value of integer types up to 8 bytes, which are kept as a long. Stays 0 for all
	 * other types.
	 */
	private long longValue = 0;

	/**
	 * The elements of a sequence or alternative, or the object value of the other types.
	 */
	private Object value = null;

	public DataElement(int valueType) {
		// Only NULL, DATSEQ and DATALT can be made without a value. The two container types start
		// with an empty Vector.
		if (valueType != NULL && valueType != DATSEQ && valueType != DATALT)
			throw new IllegalArgumentException("Invalid type for an element without value: " + valueType);
		this.valueType = valueType;
		if (valueType != NULL)
			value = new Vector();
	}

	public DataElement(int valueType, boolean bool) {
		if (valueType != BOOL)
			throw new IllegalArgumentException("Invalid type for a boolean value: " + valueType);
		this.valueType = valueType;
		value = Boolean.valueOf(bool);
	}

	/**
	 * The value must fit the type. For example, 200 fits U_INT_1 but not INT_1, because (byte) 200
	 * is -56. U_INT_8 and the 16-byte types are not taken as a long.
	 */
	public DataElement(int valueType, long value) {
		boolean inRange;
		switch (valueType) {
		case U_INT_1:
			inRange = value >= 0 && value <= 0xFF;
			break;
		case U_INT_2:
			inRange = value >= 0 && value <= 0xFFFF;
			break;
		case U_INT_4:
			inRange = value >= 0 && value <= 0xFFFFFFFFL;
			break;
		case INT_1:
			// A signed type fits when casting the value to it and back gives the same value.
			inRange = value == (byte) value;
			break;
		case INT_2:
			inRange = value == (short) value;
			break;
		case INT_4:
			inRange = value == (int) value;
			break;
		case INT_8:
			inRange = true;
			break;
		default:
			throw new IllegalArgumentException("Invalid type for a long value: " + valueType);
		}
		if (!inRange)
			throw new IllegalArgumentException("Value " + value + " out of range for type " + valueType);
		this.valueType = valueType;
		this.longValue = value;
	}

	/**
	 * A STRING may be null: a service opened without a name has one.
	 */
	public DataElement(int valueType, Object value) {
		boolean valid;
		switch (valueType) {
		case STRING:
			// STRING accepts null; URL does not.
			valid = value == null || value instanceof String;
			break;
		case URL:
			valid = value instanceof String;
			break;
		case UUID:
			valid = value instanceof UUID;
			break;
		case U_INT_8:
			// Integers of 8 and 16 bytes must be given as exactly that many bytes.
			valid = value instanceof byte[] && ((byte[]) value).length == 8;
			break;
		case U_INT_16:
		case INT_16:
			valid = value instanceof byte[] && ((byte[]) value).length == 16;
			break;
		default:
			throw new IllegalArgumentException("Invalid type for an object value: " + valueType);
		}
		if (!valid)
			throw new IllegalArgumentException("Invalid value for type " + valueType + ": " + value);
		this.valueType = valueType;
		this.value = value;
	}

	/**
	 * Only for DATSEQ and DATALT. For any other type the value is not a Vector, and this call
	 * throws.
	 */
	public void addElement(DataElement elem) {
		((Vector) value).addElement(elem);
	}

	public int getDataType() {
		return valueType;
	}

	/**
	 * Gives 0 for types whose value is not held as a long.
	 */
	public long getLong() {
		return longValue;
	}

	/**
	 * An Enumeration of the elements for DATSEQ and DATALT, a Boolean for BOOL.
	 */
	public Object getValue() {
		// Containers give a new Enumeration on each call, so the elements can be walked more than
		// once.
		if (value instanceof Vector)
			return ((Vector) value).elements();
		return value;
	}
}
