package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Fills serviceRecord with the attributes of the first matching record on its host device, waiting
 * at most SEARCH_TIMEOUT_MS.
 */
public class ServiceSearcher implements DiscoveryListener {

	private ServiceRecordImpl serviceRecord = null;
	private int[] attributeIds = null;
	private static final int SEARCH_TIMEOUT_MS = 10000; // ms
	private Object lock = new Object();
	private boolean found = false;
	
	public ServiceSearcher(ServiceRecordImpl serviceRecord, int[] attributeIds) {
		this.serviceRecord  = serviceRecord;
		this.attributeIds = attributeIds;
	}

	/**
	 * Returns true only if servicesDiscovered saw at least one record before the wait ended; a
	 * BluetoothStateException is printed and gives false.
	 */
	public boolean search() throws BluetoothStateException {
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = BluetoothConstants.L2CAP_UUID;
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		try {
			RemoteDevice device = serviceRecord.getHostDevice();
			agent.searchServices(attributeIds, uuidSet, device, this);
			// wait for 10 seconds
			try {
				synchronized(lock) {
					// Waits until the first record arrives, the search completes, or 10000 ms
					// pass, whichever comes first.
					lock.wait(SEARCH_TIMEOUT_MS);
				}
			} catch (InterruptedException e) {
			}
		} catch (BluetoothStateException e) {
			e.printStackTrace();
		}
		return found; 
	}
	
	public void deviceDiscovered(RemoteDevice arg0, DeviceClass arg1) {
		// not used
	}

	public void inquiryCompleted(int arg0) {
		// not used
	}

	public void servicesDiscovered(int xId, ServiceRecord[] rec) {
		if (rec != null && rec.length > 0) {
			// Only the first record is copied; any others in the same callback are ignored.
			int[] ids = rec[0].getAttributeIDs();
			for (int i = 0; i < ids.length; i++) {
				DataElement attribute = rec[0].getAttributeValue(ids[i]);
				serviceRecord.putAttribute(ids[i], attribute);
			}
			found = true;
			synchronized(lock) {
				lock.notify();
			}
		}
	}

	public void serviceSearchCompleted(int arg0, int arg1) {
		synchronized(lock) {
			lock.notify();
		}
	}

}
