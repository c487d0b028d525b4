package javax.bluetooth;

public class UUID {
	/**
	 * Defaults hold the Bluetooth base UUID words. Short UUIDs overwrite only the first word, so,
	 * for example, 0x1101 expands to 00001101 followed by the base suffix.
	 */
	private int  iUUIDMask1 = 0x0000;
	private int  iUUIDMask2 = 0x1000; 
	private int  iUUIDMask3 = 0x80000080;
	private int  iUUIDMask4 = 0x5F9B34FB;
	/**
	 * Byte length of the short or full form: 2, 4 or 16. Equality ignores it, so a short UUID
	 * equals its full 128-bit form.
	 */
	private int uuidSize=0;

 /**
 * Constructs a 16-bit or 32-bit UUID from a long value. Values up to
 * 0xFFFF give a 16-bit UUID, larger values a 32-bit UUID.
 * @param uuidValue long value of UUID
 * @exception IllegalArgumentException if <code>uuidValue</code>
 * is negative or greater than 0xFFFFFFFF.
 */
	public UUID(long uuidValue){
		if(uuidValue<0 || uuidValue>0xFFFFFFFFL)
			throw new IllegalArgumentException("UUID Out of Range : "+uuidValue);
		if(uuidValue<=0xFFFF)
			uuidSize=2;
		else
			uuidSize=4;
		// The range check above ensures the value fits 32 bits. Values of 0x80000000 and up become
		// negative ints but keep the same bits.
		iUUIDMask1 = (int)(uuidValue&0xFFFFFFFF);
	}
 /**
 * UUID objects can be constructed using a short (16-bit or 32-bit) UUID
 * or a 128-bit UUID. This constructor expects a string value which contains
 * the hex representation of a UUID.
 * (Example 1002 is a 16-bit UUID and 00001000800000000002 is a
 * 128-bit UUID)
 * @param uuid  a string representation of a UUID
 * @param shortUUID  if false, uuid represents 128-bit UUID, if true
 * uuid represents a 16-bit or 32-bit UUID
 * @exception IllegalArgumentException if <code>uuid</code> is empty,
 * starts with 0x, is too long or is not a valid hex string.
 * @exception NullPointerException if the <code>uuid</code> is <code>null</code>
 */
  public UUID(java.lang.String uuid,boolean shortUUID)
  {
  	   if(uuid==null)
  	 	 throw new NullPointerException("UUID is null");
  	 	 
  	 uuid = uuid.trim();
  	 
  	 int len = uuid.length();
  	 
  	 if(len==0)
  	 	throw new IllegalArgumentException("UUID Length can't be 0");
  	 
  	 // Only a lowercase "0x" prefix is rejected here. "0X" later fails the hex parse.
  	 if(uuid.startsWith("0x"))
  	  	 throw new IllegalArgumentException("UUID string shouldn't start with 0x");
  	   
     if(!shortUUID){
     	if(len > 32)
  	 		throw new IllegalArgumentException("UUID Length shouldn't be greater than 32");
  	 	uuidSize = 16;
     	// Left-pads to 32 digits, e.g. "1101" becomes 28 zeros then "1101", so missing high digits
     	// are zero rather than base-UUID words.
     	do{
     	if(uuid.length()<32)
  	 		uuid = "0" + uuid;
     	}while(uuid.length()<32);
     
     	try{
     		// Each 8-digit group is parsed as a long, so values above 0x7FFFFFFF are accepted and
     		// then narrowed to the same 32 bits.
     		iUUIDMask1 = (int)Long.parseLong(uuid.substring(0,8),16);
     		iUUIDMask2 = (int)Long.parseLong(uuid.substring(8,16),16); 
     		iUUIDMask3 = (int)Long.parseLong(uuid.substring(16,24),16);
     		iUUIDMask4 = (int)Long.parseLong(uuid.substring(24,32),16);
     	}catch(NumberFormatException ex){
     		throw new IllegalArgumentException("Invalid UUID String : "+uuid);
     	}
     }else{
     	if(len > 8)
  	 		throw new IllegalArgumentException("UUID Length shouldn't be greater than 8 for shortuuid");
  	 	long value;
  	 	try{
  	 		// Parsed as a long, as the 128-bit branch does, so 8-digit values of 80000000 and
  	 		// above are accepted, as the long constructor accepts them.
  	 		value = Long.parseLong(uuid,16);
  	 	}catch(NumberFormatException ex){
  	 		throw new IllegalArgumentException("Invalid UUID String : "+uuid);
  	 	}
  	 	iUUIDMask1 = (int)value;
  	 	
  	 	if(value<=0xFFFF)
  	 		uuidSize=2;
  	 	else
  	 		uuidSize=4;
     }
  }

 /**
 * Returns the string representation of this UUID. The string
 * contains only hexadecimal digits. The UUID is returned as
 * a 128-bit representation (32 hex digits). If this was
 * constructed from a 16-bit UUID, you may need to readjust
 * the UUID string appropriately.
 * @return hexadecimal string representation of this UUID
 */
	public String toString(){
		return getHexString(iUUIDMask1,8) +
							getHexString(iUUIDMask2,8) +
							getHexString(iUUIDMask3,8) +
							getHexString(iUUIDMask4,8);
	}
	/**
	 * Zero-pads to at least the given width. Negative ints already yield 8 digits, so no word
	 * exceeds 8.
	 */
	private String getHexString(int val,int digits)throws NumberFormatException{
		String s= Integer.toHexString(val);
		while(s.length()<digits)
			s = "0" + s;
		return s;
	}
 /**
 * Compares a UUID to another object for equality. If <code>obj</code>
 * is a <code>UUID</code> and has the same value as this <code>UUID
 * </code> then the method returns <code>true</code>.
 * @param obj Object to be compared to another UUID object
 * @return <code>true</code> if this UUID object has the same value
 * as <code>obj</code>, otherwise it returns <code>false</code>
 */
	public boolean equals(Object obj){
		if(obj instanceof UUID){
			UUID tmp = (UUID)obj;
			if((this.iUUIDMask1 == tmp.iUUIDMask1) &&
			   (this.iUUIDMask2 == tmp.iUUIDMask2) &&
		       (this.iUUIDMask3 == tmp.iUUIDMask3) &&
		       (this.iUUIDMask4 == tmp.iUUIDMask4)   )
		       return true;
		   else
		   	   return false;
		}else
			return false;
	}
 /**
 * Returns a hash code value for this UUID object.
 * @return hash code value of this object
 */
	public int hashCode(){
		return iUUIDMask1;
	}
 
 /**
 * Returns a byte array representation of the UUID object.
 *
 */
public byte[] toByteArray()
{
		String str = toString();
		byte [] retBytes = null;
		retBytes = new byte[uuidSize];
		// A 16-bit UUID takes digits 4 to 7 of the string, the low half of the first word. Other
		// sizes take leading bytes: 4 from the first word, 16 for the whole UUID.
		if(uuidSize==2){
			for(int i=0; i<uuidSize ; i++)
		  			retBytes[i] = (byte)Integer.parseInt(str.substring(4+i*2,4+i*2+2),16);
			return retBytes;
		}else{
		for(int i=0; i<uuidSize ; i++)
		  retBytes[i] = (byte)Integer.parseInt(str.substring(i*2,i*2+2),16);
		return retBytes;
		}
}

/**
 * Always 16 bytes big-endian, whatever the original size. Short UUIDs come out expanded with the
 * base words.
 */
public byte[] to128ByteArray(){
		String str = toString();
		byte [] retBytes = null;
		retBytes = new byte[16];
		
		for(int i=0; i<16 ; i++)
		  retBytes[i] = (byte)Integer.parseInt(str.substring(i*2,i*2+2),16);
		return retBytes;
}

public int getUuidSize() {
	return uuidSize;
}



// size descriptor: 1 for 16-bit, 2 for 32-bit, 4 for 128-bit UUIDs
public int getUuidSizeDescriptor(){
	// Any size other than 2 or 4 is reported as 4, the 128-bit code.
	if(uuidSize==2)
		return 1;
	else if(uuidSize==4)
		return 2;
	else
		return 4;
}

}
