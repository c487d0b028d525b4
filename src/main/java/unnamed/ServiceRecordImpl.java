/*
 * Holds a Bluetooth service record as a map from attribute id to DataElement, either parsed from
 * raw service-discovery bytes or filled in locally. The byte-array constructor parses through a
 * shared offset cursor: parseAttributes reads the outer sequence header, then reads attribute ids
 * and values in turn, and readDataElement recurses for sequences and alternatives. A null device
 * marks the record as local. Only local records accept setAttributeValue, and only remote records
 * can be populated through ServiceSearcher. getConnectionURL combines the scheme and channel taken
 * from the protocol descriptor list with the device address and the security options.
 */
package unnamed;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public class ServiceRecordImpl implements ServiceRecord, BluetoothConstants {
	private byte[] recordBytes;
	private HashMap attributes;
	/**
	 * Read cursor into recordBytes. Every read method advances it, so the reads must run strictly
	 * in stream order.
	 */
	public int offset = 0;
	/**
	 * Maps a 3-bit size index 0 to 4 to a value size of 1, 2, 4, 8 or 16 bytes. For
	 * variable-length types, index 5, 6 or 7 minus 5 selects a length field of 1, 2 or 4 bytes.
	 */
	public byte sizeTable[] = {1, 2, 4, 8, 16};
	private int[] attributeIds;
	private boolean local = false;
	private RemoteDevice device = null;
	private int recordHandle = 0;
	private int serverChannel = 0;
	private UUID uuid = null;

	public ServiceRecordImpl(RemoteDevice device, byte recordBytes[], int[] attributeIds) {

		this.device = device;
		this.recordBytes = recordBytes;
		this.attributeIds = attributeIds;
		attributes = new HashMap();
		
		// Parsing runs whether or not a device is given, so recordBytes must not be null.
		parseAttributes();
		if(this.device == null) {
			//this record is created on local machine
			this.local = true;
		}
	}
	
	public ServiceRecordImpl(RemoteDevice device) {
		this.device = device;
		attributes = new HashMap();
		if(device == null) {
			//this record is created on local machine
			this.local = true;
		}
	}
	
	/**
	 * These values are stored apart from the attribute map and are not added to it.
	 */
	public void setServiceInfo(int recordHandle, int serverChannel, UUID uuid) {
		this.recordHandle = recordHandle;
		this.serverChannel = serverChannel;
		this.uuid = uuid;
	}
	
	public int getRecordHandle() {
		return recordHandle;
	}
	
	public int getServerChannel() {
		return serverChannel;
	}
	
	public UUID getUuid() { 
		return uuid;
	}

	private void parseAttributes() {
		attributes.clear();
		offset = 0;
		// The first byte describes the outer sequence. For example, 0x35 0x0A is type 6 with index
		// 5, so a 1-byte length of 10 follows; offset is then 2 and limit is 12.
		byte byte1 = recordBytes[offset++];
		int size = getElementLength(byte1);
		int limit =  offset + size;
		while(offset<limit){
			int attrId = readAttributeId();
			// An attribute id that ends exactly at the limit, with no room left for a value, is
			// dropped.
			if(offset < limit) {
				DataElement dataElement = readDataElement();
				// If an id appears twice, the later value replaces the earlier one.
				attributes.put(new Integer(attrId), dataElement);
			}
		}
	}

	/**
	 * Searches every attribute value, including values nested inside sequences and alternatives,
	 * through matchesUuid.
	 */
	public boolean containsUuid(UUID uuid) {
		Collection col = attributes.values();
		if(col == null){
			return false;
		}
		for(Iterator it = col.iterator();it.hasNext();) {
			DataElement elem = (DataElement)it.next();
			if(matchesUuid(uuid, elem)){
				return true;
			}
		}
		return false;
	}
	
	private boolean matchesUuid(UUID uuid, DataElement elem) {
		int dataType = elem.getDataType();
		switch(dataType) {
			case DataElement.UUID:
				return uuid.equals(elem.getValue());
			// Sequences and alternatives fall through to a recursive search of their children. Any
			// other type does not match.
			case DataElement.DATSEQ:
			case DataElement.DATALT:
				Enumeration enu = (Enumeration)elem.getValue();
				while(enu.hasMoreElements()) {
					elem = (DataElement)enu.nextElement();
					if(matchesUuid(uuid, elem)) {
						return true;
					}
				}
		}//switch
		return false;
	}
	
	private DataElement readDataElement() {
		byte byte1 = recordBytes[offset++];
		byte type = getElementType(byte1);
		// For variable-length types, getElementLength also reads the length field, so offset
		// already points at the value bytes when this returns.
		int size = getElementLength(byte1);
		DataElement dataElement = null;
		switch(type){
		case 0:
			dataElement = new DataElement(DataElement.NULL);
			break;
		case 1:
			if(size == 1) {
				// The mask keeps the value unsigned in the long.
				long value = ((long) readUnsigned(1))&0x0FF;
				dataElement = new DataElement(DataElement.U_INT_1, value);
			} else if (size == 2) {
				long value = ((long) readUnsigned(2))&0x0FFFF;
				dataElement = new DataElement(DataElement.U_INT_2, value);
			} else if (size == 4) {
				long value = ((long) readUnsigned(4))&0x0FFFFFFFFL;
				dataElement = new DataElement(DataElement.U_INT_4, value);
			} else if (size == 8) {
				// 8-byte and 16-byte unsigned values are kept as raw byte arrays.
				byte temp[] = new byte[8];
				for(int i=0; i<8; i++) {
					temp[i] = recordBytes[offset++];
				}
				//Sets an 8-byte(or 16-byte) integer
				dataElement = new DataElement(DataElement.U_INT_8, temp);
			} else if (size == 16) {
				byte temp[] = new byte[16];
				for(int i=0; i<16; i++) {
					temp[i] = recordBytes[offset++];
				}
				//Sets an 8-byte(or 16-byte) integer
				dataElement = new DataElement(DataElement.U_INT_16, temp);
			}
			break;
		case 2:
			if(size == 1) {
				// Casting to byte or short extends the sign, so 0xFF becomes -1 and 0xFFFF becomes
				// -1.
				int value = (byte) readUnsigned(1);
				dataElement = new DataElement(DataElement.INT_1, value);
			} else if (size == 2) {
				int value = (short) readUnsigned(2);
				dataElement = new DataElement(DataElement.INT_2, value);
			} else if (size == 4) {
				int value = readUnsigned(4);
				dataElement = new DataElement(DataElement.INT_4, value);
			} else if (size == 8) {
				// Java evaluates the left read first, so the high word comes first. For example,
				// 00000001 then 00000002 gives 0x100000002.
				long value = ((long) readUnsigned(4) << 32) | (readUnsigned(4) & 0x0FFFFFFFFL);
				dataElement = new DataElement(DataElement.INT_8, value);
			} else if (size == 16) {
				byte temp[] = new byte[16];
				for(int i=0; i<16; i++) {
					temp[i] = recordBytes[offset++];
				}
				//Sets an 8-byte(or 16-byte) integer
				dataElement = new DataElement(DataElement.INT_16, temp);
			}
			break;
		case 3:
			// 16-bit and 32-bit UUIDs are built from their numeric value.
			if(size == 2 || size == 4) {
				long value = ((long) readUnsigned(size))&0x0FFFFFFFFL;
				dataElement = new DataElement(DataElement.UUID,
				  new UUID(value));
			} else if (size == 16) {
				// Each of the 16 bytes becomes two hex digits, for example 0x0A becomes "0a",
				// giving 32 characters for the long-form UUID.
				String value = "";
				for(int i=0; i<16; i++) {
					String temp = Integer.toHexString(readUnsigned(1));
					while(temp.length()<2) {
						temp = "0"+temp;
					}
					value = value + temp;
				}
				dataElement = new DataElement(DataElement.UUID,
				  new UUID(value, false));
			}
			break;
		case 4:
			byte temp[] = new byte[size];
			for(int i=0; i<size; i++) {
				temp[i] = recordBytes[offset++];
			}
			// The bytes are decoded with the platform default charset.
			String value = new String(temp);
			dataElement = new DataElement(DataElement.STRING,
				value);
			break;
		case 5:
			// Reads one byte, and any nonzero value is true.
			long value2 = ((long) readUnsigned(1))&0x0FF;
			dataElement = new DataElement(DataElement.BOOL, value2!=0);
			break;
		case 6:
			// Child elements are read until offset reaches the end of this sequence's content, so
			// the children's lengths must add up exactly to size.
			int limit = offset + size;
			dataElement = new DataElement(DataElement.DATSEQ);
			while(offset<limit) {
				DataElement dataE = readDataElement();
				dataElement.addElement(dataE);
			}
			break;
		case 7:
			limit = offset + size;
			dataElement = new DataElement(DataElement.DATALT);
			while(offset<limit) {
				DataElement dataE = readDataElement();
				dataElement.addElement(dataE);
			}
			break;
		case 8:
			temp = new byte[size];
			for(int i=0; i<size; i++) {
				temp[i] = recordBytes[offset++];
			}
			value = new String(temp);
			dataElement = new DataElement(DataElement.URL,
				value);
			break;
		default:
			// Unknown types read no value bytes.
			dataElement = new DataElement(0);
		}
		return dataElement;
	}

	/**
	 * The id is encoded as an element of its own. For example, 0x09 is type 1 with index 1, so 2
	 * bytes of id follow.
	 */
	private int readAttributeId() {
		byte byte1 = recordBytes[offset++];
		int size = getElementLength(byte1);
		return readUnsigned(size);
	}

	private byte getElementType(byte typeByte) {
		// The top 5 bits hold the type.
		return (byte) ((typeByte >>> 3) & 0x1F);
	}

	private int getElementLength(byte typeByte) {
		byte type = getElementType(typeByte);

		// The low 3 bits hold the size index. For types 4, 6, 7 and 8 the length field is read
		// here, which advances offset. Type 0 has length 0.
		byte sizeIndex = (byte) (typeByte & 0x07);
		switch (type) {
			case 0:
				return 0;
			case 1:
			case 2:
			case 3:
				return sizeTable[sizeIndex];
			case 4:
				sizeIndex = sizeTable[sizeIndex - 5];
				return readUnsigned(sizeIndex);
			case 5:
				return sizeIndex;
			case 6:
				sizeIndex = sizeTable[sizeIndex - 5];
				return readUnsigned(sizeIndex);
			case 7:
				sizeIndex = sizeTable[sizeIndex - 5];
				return readUnsigned(sizeIndex);
			case 8:
				sizeIndex = sizeTable[sizeIndex - 5];
				return readUnsigned(sizeIndex);
		}
		return 0;
	}

	/**
	 * Builds the value big-endian, so 0x01 0x02 gives 258. Four bytes fill the int, so values of
	 * 0x80000000 and above come back negative and callers mask them into a long.
	 */
	private int readUnsigned(int numOfBytes){
		int result = 0;
		for(int i=0; i<numOfBytes; i++) {
			int x = 0x0FF & recordBytes[offset++];
			result = (result << 8) | x;
		}
		return result;
	}

	/**
	 * Ids outside 0 to 0xFFFF throw. An id that is in range but absent returns null.
	 */
	public DataElement getAttributeValue(int attributeId) {
		if (attributeId<0||attributeId>0x0FFFF)
		throw new IllegalArgumentException(
		"Attribute ID out of range: " + attributeId );
		return (DataElement) attributes.get(new Integer(attributeId));
	}

	public RemoteDevice getHostDevice() {
		return device;
	}

	/**
	 * Copies the keys into an array, with x starting at -1 for the pre-increment, then sorts the
	 * ids in ascending order.
	 */
	public int[] getAttributeIDs() {
		int size = attributes.size();
		Iterator it = attributes.keySet().iterator();
		int[] attrIDs = new int[size];
		int x = -1;
		while(it.hasNext()) {
			Integer temp = (Integer) it.next();
			attrIDs[++x] = temp.intValue();
		}
		sortIds(attrIDs);
		return attrIDs;
	}

	/**
	 * Sorts in place by exchange, in O(n²) time.
	 */
	private void sortIds(int[] ids) {
		for(int i=0; i<ids.length-1; i++) {
			for(int j=i+1; j<ids.length; j++) {
				if(ids[i] > ids[j]) {
					int temp = ids[i];
					ids[i] = ids[j];
					ids[j] = temp;
				}
			}
		}
	}

	/**
	 * Checks run in this order: null ids, local record, empty set, duplicates, id range, then the
	 * system limit. After that the search result from ServiceSearcher is returned.
	 */
	public boolean populateRecord(int[] attrIDs) throws IOException {
		if(attrIDs == null) {
			throw new NullPointerException("Attribute IDs is null");
		}
		if(device == null) {
			throw new RuntimeException("Cannot populate record. "+
				"ServiceRecord describes a service on the local device.");
		}
		if (attrIDs.length == 0) {
			throw new IllegalArgumentException("Zero length Attribute set "+
				"specified");
		}
		if (hasDuplicates(attrIDs)) {
			throw new IllegalArgumentException("Duplicates exists in "+
				"Attribute Set");
		}
		for(int i=0; i<attrIDs.length; i++) {
			if(attrIDs[i] < 0 || attrIDs[i]>0x0FFFF) {
				throw new IllegalArgumentException("Illegal Service Attribute ID "+
				Integer.toHexString(attrIDs[i]));
			}
		}
		// With no such property there is no limit. A value that is not a number throws
		// NumberFormatException.
		String max = LocalDevice.getProperty("bluetooth.sd.attr.retrievable.max");
		if(max != null) {
			max = max.trim();
			int maxReturnable = Integer.parseInt(max);
			if (attrIDs.length > maxReturnable) {
				throw new IllegalArgumentException("Number of attribute IDs "+
				"specified exceeds system specified limit.");
			}
		}
		ServiceSearcher searcher = new ServiceSearcher(this, attrIDs);
		return searcher.search();
	}

	/**
	 * Uses a linear search through a Vector, so the check takes O(n²) time.
	 */
	private boolean hasDuplicates(int[] attrIDs) {
		if (attrIDs == null) {
			return false;
		}
		Vector vec = new Vector();
		for (int i = 0; i < attrIDs.length; i++) {
			Integer integer = new Integer(attrIDs[i]);
			if (vec.contains(integer)) {
				return true;
			}
			vec.addElement(integer);
		}
		return false;
	}

	public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {
		String result = null;
		if (requiredSecurity != ServiceRecord.NOAUTHENTICATE_NOENCRYPT
			&& requiredSecurity != ServiceRecord.AUTHENTICATE_NOENCRYPT
			&& requiredSecurity != ServiceRecord.AUTHENTICATE_ENCRYPT) {
			throw new IllegalArgumentException("Invalid value for security");
		}
		String prefix = getProtocolScheme();
		if(prefix == null) {
			return null;
		}
		result = prefix;
		try {
			if(local) {
				result = result + LocalDevice.getLocalDevice().getBluetoothAddress();
			} else {
				result = result + device.getBluetoothAddress();
			}
			result = result + ":";
			long channel = getChannel();
			// A channel of -1 means getChannel found no usable descriptor.
			if(channel == -1) {
				return null;
			}
			result = result +channel;

			if (requiredSecurity == ServiceRecord.NOAUTHENTICATE_NOENCRYPT)
				result = result+ ";authenticate=false;encrypt=false";
			if (requiredSecurity == ServiceRecord.AUTHENTICATE_NOENCRYPT)
				result = result+ ";authenticate=true;encrypt=false";
			if (requiredSecurity == ServiceRecord.AUTHENTICATE_ENCRYPT)
				result = result+ ";authenticate=true;encrypt=true";

			if (mustBeMaster)
				result = result+ ";master=true";
			else
				result = result+ ";master=false";
			
		} catch (Throwable t) {
			// the URL cannot be formed, for example when the local device is not available
			return null;
		}
		return result;
	}

	private Vector toVector(Enumeration enu) {
		Vector vec = new Vector();
		while(enu.hasMoreElements()) {
			vec.addElement(enu.nextElement());
		}
		return vec;
	}
	
	/**
	 * Returns the second item of a protocol descriptor. For example, [RFCOMM UUID, 5] gives 5, and
	 * a descriptor with fewer than two items gives -1.
	 */
	private long getLongValue(Vector sequence) {
		if(sequence.size() < 2) {
			return -1;
		}
		Object elem  = sequence.elementAt(1);
		if(!(elem instanceof DataElement)) {
			return -1;
		}
		return ((DataElement)elem).getLong();
	}

	public String getProtocolScheme() {
		String prefix = null;
		Object temp = attributes.get(new Integer(PROTOCOL_DESCRIPTOR_LIST));
		if(temp == null) {
			return null;
		}
		if(!(temp instanceof DataElement)) {
			return null;
		}
		DataElement dataElement = (DataElement) temp;
		if(dataElement.getDataType() != DataElement.DATSEQ) {
			return null;
		}
		Enumeration enu = (Enumeration) dataElement.getValue();
		Vector vec = new Vector();
		while(enu.hasMoreElements()) {
			temp = enu.nextElement();
			if(!(temp instanceof DataElement)) {
				return null;
			}
			vec.addElement(((DataElement)temp).getValue());
		}
		
		if(!(vec.lastElement() instanceof Enumeration)) {
			return null;
		}
		Enumeration enu2 = (Enumeration) vec.lastElement();
		Vector vec2 = toVector(enu2);
		// Any error here, such as an empty last protocol entry, leaves prefix null.
		try{
			DataElement dElement2 = (DataElement)vec2.firstElement();
			if(dElement2.getDataType() != DataElement.UUID) {
				return prefix;
			}
			UUID tempId = (UUID)dElement2.getValue();

			if(tempId.equals(BluetoothConstants.L2CAP_UUID)) {
				prefix = "btl2cap" + "://";
			} else if(tempId.equals(BluetoothConstants.RFCOMM_UUID)) {
				prefix = "btspp" + "://";
			} else if(tempId.equals(BluetoothConstants.OBEX_UUID)) {
				prefix = "btgoep" + "://";
			}

		}catch(Throwable t) {
		}
		return prefix;
	}

	public long getChannel() {
		long result = -1;
		Object temp = attributes.get(new Integer(PROTOCOL_DESCRIPTOR_LIST));

		if(temp == null) {
			return -1;
		}
		if(!(temp instanceof DataElement)) {
			return -1;
		}
		DataElement dataElement = (DataElement) temp;
		if(dataElement.getDataType() != DataElement.DATSEQ) {
			return -1;
		}
		Enumeration enu = (Enumeration) dataElement.getValue();
		Vector vec = new Vector();
		while(enu.hasMoreElements()) {
			temp = enu.nextElement();
			if(!(temp instanceof DataElement)) {
				return -1;
			}
			vec.addElement(((DataElement)temp).getValue());
		}
		// Scans the protocol entries from last to first and stops at the first positive second
		// item. If none is positive, the result is the value from entry 0.
		for(int i=vec.size()-1; i>=0;--i) {
			result = getLongValue(toVector((Enumeration) vec.elementAt(i)));
			if(result > 0){
				break;
			}
		}
		return result;
	}

	public void setDeviceServiceClasses(int classes) {
	}

	/**
	 * Works only on local records and refuses to change the record handle. A null value removes
	 * the attribute and returns true only if it was present.
	 */
	public boolean setAttributeValue(int attrID, DataElement attrValue) {
		if (attrID<0||attrID>0x0FFFF) {
			throw new IllegalArgumentException(
			"Attribute ID out of range: " + attrID );
		}
		if(attrID == SERVICE_RECORD_HANDLE) {
			throw new IllegalArgumentException(
			"Permission denied. Service Record Handle cannot be modified");
		}
		if(!local) {
			throw new RuntimeException(
			"Permission denied. Cannot modify attributes of remote service record");
		}
		Integer temp = new Integer(attrID);
		if(attrValue == null) {
			if(attributes.containsKey(temp)) {
				attributes.remove(temp);
				return true;
			}
			return false;
		}
		attributes.put(temp, attrValue);
		return true;
	}

	/**
	 * Stores the value with no range, handle or local check, for either kind of record.
	 */
	public void putAttribute(int attrID, DataElement attrValue) {
		Integer temp = new Integer(attrID);
		attributes.put(temp, attrValue);
	}
	
	public byte[] toByteArray() { 
		// The encoding is delegated to ServiceRecordEncoder.
		return (new ServiceRecordEncoder()).encode(this);
	}

}
