/*
 * Receives the results of DiscoveryAgent: deviceDiscovered and inquiryCompleted for an inquiry,
 * and servicesDiscovered then serviceSearchCompleted for a search. The search pair carries the
 * transaction id that searchServices returned, and DiscoveryAgent passes the SERVICE_SEARCH_ codes
 * to serviceSearchCompleted.
 */
package javax.bluetooth;

/**
 * Receives the devices found by an inquiry and the records found by a service search.
 */
public interface DiscoveryListener {
	public static final int INQUIRY_COMPLETED = 0x00;

	public static final int INQUIRY_TERMINATED = 0x05;

	public static final int INQUIRY_ERROR = 0x07;

	public static final int SERVICE_SEARCH_COMPLETED = 0x01;

	public static final int SERVICE_SEARCH_TERMINATED = 0x02;

	public static final int SERVICE_SEARCH_ERROR = 0x03;

	public static final int SERVICE_SEARCH_NO_RECORDS = 0x04;

	public static final int SERVICE_SEARCH_DEVICE_NOT_REACHABLE = 0x06;

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod);

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord);

	public void serviceSearchCompleted(int transID, int respCode);

	public void inquiryCompleted(int discType);
}
