package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.obex.HeaderSet;

/**
 * This class implements the <code>javax.obex.HeaderSet</code> OBEX HeaderSet
 * interface. It is an object that represents the set of headers being sent in
 * the OBEX operation. Header values are kept in a table keyed by the header
 * identifier.
 * <P>
 * The upper two bits of a header identifier give the type of the header:
 * <OL>
 * <LI><CODE>0x00 - Null terminated Unicode text, prefixed with 2 byte unsigned
 * integer</CODE> <BR>
 * <LI><CODE>0x40 - byte sequence, prefixed with 2 byte unsigned integer</CODE>
 * <BR>
 * <LI><CODE>0x80 - 1 byte quantity</CODE> <BR>
 * <LI><CODE>0xC0 - 4 byte quantity</CODE> <BR>
 * </OL>
 * @see <CODE>javax.obex.HeaderSet</CODE>
 */
public final class ObexHeaderSet implements HeaderSet {

    /**
     * Keys are Integer header ids; storing a header again with the same id replaces the earlier
     * value.
     */
    private Hashtable headers = new Hashtable();
	private int responseCode = 0;

    /**
	 * Adds a header to end of the collection of headers. If there is already an
	 * existing header with the same id, it overwrites the existing header with
	 * this new value. This method does not perform any validation on the header
	 * and its corresponding value. This method is equivalent to the method
	 * <code>setHeader</code>, minus validations.
	 *
	 * @param id
	 *            header identifier to be added
	 * @param value
	 *            the value corresponding to the header
	 */
    public void putHeader(int id, Object value) {
		headers.put(new Integer(id), value);
    }

	/**
	 * Gets the header value corresponding to the header identifier. This method
	 * is equivalent to the <code>getHeader</code> method, minus validations.
	 *
	 * @param headerId
	 *            the requested header
	 * @return the requested header value
	 */
	public Object getHeaderValue(int headerId) throws IOException {
		return headers.get(new Integer(headerId));
    }

	/**
	 * Stores a header value, without performing any validation.
	 * @param id header id
	 * @param value header value
	 */
	public void storeHeader(int id, Object value) {
		// Unlike setHeader, does no id or type checks, so the parser can keep byte sequences under
		// any id, including ids setHeader would reject.
		headers.put(new Integer(id), value);
	}
	
    /**
	 * Sets the value of the header. A <code>null</code> value removes the header.
	 *
	 * @param id
	 *            the identifier of the header to set
	 * @param value
	 *            the header value
	 *
	 * @exception IllegalArgumentException
	 *                if <code>headerID</code> is an invalid header identifier
	 *                or <code>headerID</code> and <code>headerValue</code>
	 *                differ in type
	 */
	public void setHeader(int id, Object value) {
		// The id must be a known header or inside one of the four user-defined ranges, otherwise
		// IllegalArgumentException is thrown.
		if (!isKnownHeader(id) && !isUserDefinedHeader(id)) {
			throw new IllegalArgumentException("Invalid Header ID");
		} else {
			// A null value removes the header and returns before any type check.
			if (value == null) {
				headers.remove(new Integer(id));
				return;
			}
			switch (id) {
			case HeaderSet.NAME:
			case HeaderSet.DESCRIPTION:
			case HeaderSet.TYPE:
				if (!(value instanceof String)) {
					throw new IllegalArgumentException("Invalid Header Value type. String expected");
				}
				break;
			case HeaderSet.COUNT:
			case HeaderSet.LENGTH:
				{
					if (!(value instanceof Long)) {
						throw new IllegalArgumentException("Invalid Header Value type. Long expected");
					}
					long val = ((Long)value).longValue();
					// The value must fit in an unsigned 32-bit number: 0 through 4294967295.
					if (val < 0 || val > 0xFFFFFFFFL) {
						throw new IllegalArgumentException("Header value of type Long out of allowed range");
					}
				}
				break;
			case HeaderSet.TARGET:
			case HeaderSet.HTTP:
			case HeaderSet.WHO:
			case HeaderSet.APPLICATION_PARAMETER:
			case HeaderSet.OBJECT_CLASS:
				if (!(value instanceof byte[])) {
					throw new IllegalArgumentException("Invalid Header Value type. Byte array expected");
				}
				break;
			case HeaderSet.TIME_ISO_8601:
			case HeaderSet.TIME_4_BYTE:
				if (!(value instanceof Calendar)) {
					throw new IllegalArgumentException("Invalid Header Value type. Calendar expected");
				}
				break;
			default:
				// User-defined ids take the type given by their top two bits: 0x30-0x3F text,
				// 0x70-0x7F bytes, 0xB0-0xBF Byte, 0xF0-0xFF Long.
				if (id >= 0x30 && id <= 0x3f) { 
					// Text value
					if (!(value instanceof String)) {
						throw new IllegalArgumentException("Invalid Header Value type. String expected");					
					}
				}
				else if (id >= 0x70 && id <= 0x7f) {
					// Byte sequence type
					if (!(value instanceof byte[])) {
						throw new IllegalArgumentException("Invalid Header Value type. Byte array expected");
					}
				}
				else if (id >= 0xb0 && id <= 0xbf) {
					// 1 byte value
					if (!(value instanceof Byte)) {
						throw new IllegalArgumentException("Invalid Header Value type. Byte expected");					
					}
				}
				else if (id >= 0xf0 && id <= 0xff) {
					// 4 byte value
					if (!(value instanceof Long)) {
						throw new IllegalArgumentException("Invalid Header Value type. Long expected");
					}
				}
				break;
			}
		}
		headers.put(new Integer(id), value);
	}

	private boolean isKnownHeader(int headerId) {
		boolean ret = false;
		switch (headerId) {
		case HeaderSet.NAME:
		case HeaderSet.DESCRIPTION:
		case HeaderSet.TYPE:
		case HeaderSet.TIME_ISO_8601:
		case HeaderSet.TARGET:
		case HeaderSet.HTTP:
		case HeaderSet.WHO:
		case HeaderSet.APPLICATION_PARAMETER:
		case HeaderSet.OBJECT_CLASS:
		case HeaderSet.COUNT:
		case HeaderSet.LENGTH:
		case HeaderSet.TIME_4_BYTE:
		// The connection ID is accepted as a known id but has no case in setHeader, so its value passes with no
		// type check.
		case ObexConstants.CONNECTION_ID:
			ret = true;
			break;
		default: ret = false; break;
		}
		return ret;
	}

	/**
	 * Only the last 16 ids of each type range count as user-defined.
	 */
	private boolean isUserDefinedHeader(int headerId) {
		if (headerId >= 0x30 && headerId <= 0x3f) { 
			// Text value
			return true;
		}
		else if (headerId >= 0x70 && headerId <= 0x7f) {
			// Byte sequence type
			return true;
		}
		else if (headerId >= 0xb0 && headerId <= 0xbf) {
			// 1 byte value
			return true;
		}
		else if (headerId >= 0xf0 && headerId <= 0xff) {
			// 4 byte value
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
     * Retrieves the header identified by <code>headerID</code>.
     *
     * @param headerID
     *            the header to read
     * @return the value for the header; <code>null</code> if the header has
     *         not been set
     * @exception IllegalArgumentException
     *                if <code>headerID</code> is an invalid header identifier
     */
    public Object getHeader(int headerID) throws IOException {
		if (!isKnownHeader(headerID) && !isUserDefinedHeader(headerID)) {
			throw new IllegalArgumentException("Invalid Header ID " + Integer.toHexString(headerID));
		} else {
			return headers.get(new Integer(headerID));
		}
    }

    /**
     * Retrieves all of the headers that have been set.
     *
     * @return an array of headers; <code>null</code> if no headers have been set
     */
    public int[] getHeaderList() throws IOException {
		Enumeration en = headers.keys();
		Vector elements = new Vector();
		while (en.hasMoreElements()) {
			elements.addElement(en.nextElement());
		}
		// An empty set gives null, not an empty array.
		if (elements.size() == 0)
			return null;
		int[] lst = new int[elements.size()];
		for (int i = 0; i < lst.length; i++) {
			lst[i] = ((Integer)elements.elementAt(i)).intValue();
		}
		return lst;
	}

    /**
     * Authentication challenges are not supported; this method does nothing.
     *
     * @param description the description of the challenge
     * @param access the access mode of the challenge
     * @param complete whether the user ID is required
     */
    public void createAuthenticationChallenge(String description, boolean access, boolean complete) {
		
    }

    /**
     * Returns the response code that was set on this header set.
     *
     * @return the response code
     */
    public int getResponseCode() throws IOException {
		return responseCode;
    }

	/**
	 * Sets the response code of this header set.
	 * 
	 * @param code the response code to be set
	 */
	public void setResponseCode(int code) {
		responseCode = code;
	}
}
