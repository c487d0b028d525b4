package unnamed;

import javax.bluetooth.UUID;

/**
 * The int values are the IDs of the standard service record attributes; the UUID values are the
 * standard Bluetooth short UUIDs, and L2CAP_UUID is the one ServiceSearcher searches for.
 */
public interface BluetoothConstants {

	public static final int SERVICE_RECORD_HANDLE = 0x0000; 
	public static final int SERVICE_CLASS_ID_LIST = 0x0001; 
	public static final int PROTOCOL_DESCRIPTOR_LIST = 0x0004; 
	public static final int SERVICE_NAME = 0x0100; 
	public static final int BROWSE_GROUP_LIST = 0x0005; 
	public static final UUID L2CAP_UUID = new UUID(0x0100L);
	public static final UUID RFCOMM_UUID = new UUID(0x0003L);
	public static final UUID OBEX_UUID = new UUID(0x0008L);
	public static final UUID SERIAL_PORT_UUID = new UUID(0x1101L);
	public static final UUID PUBLIC_BROWSE_UUID = new UUID(0x1002L);
}
