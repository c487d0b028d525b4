package unnamed;

import javax.bluetooth.UUID;

/**
 * The UUID values are the standard Bluetooth short UUIDs; L2CAP_UUID is the one ServiceSearcher
 * searches for.
 */
public interface BluetoothConstants {

	public static final int PROTOCOL_ZERO = 0x0000; 
	public static final int PROTOCOL_ONE = 0x0001; 
	public static final int PROTOCOL_FOUR = 0x0004; 
	public static final int PROTOCOL_256 = 0x0100; 
	public static final int PROTOCOL_FIVE = 0x0005; 
	public static final UUID L2CAP_UUID = new UUID(0x0100L);
	public static final UUID RFCOMM_UUID = new UUID(0x0003L);
	public static final UUID OBEX_UUID = new UUID(0x0008L);
	public static final UUID SERIAL_PORT_UUID = new UUID(0x1101L);
	public static final UUID PUBLIC_BROWSE_UUID = new UUID(0x1002L);
}
