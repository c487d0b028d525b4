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
 * Fills serviceRecord with the attributes of the record on its host device that has its
 * ServiceRecordHandle (attribute 0x0000), waiting at most SEARCH_TIMEOUT_MS.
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
	 * Returns true only if servicesDiscovered saw the record with this handle before the wait ended; a
	 * BluetoothStateException is printed and gives false.
	 */
	public boolean search() throws BluetoothStateException {
		UUID[] uuidSet = new UUID[1];
		uuidSet[0] = BluetoothConstants.L2CAP_UUID;
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		try {
			RemoteDevice device = serviceRecord.getHostDevice();
			// wait for 10 seconds
			try {
				synchronized(lock) {
					// Started under the lock, so that the search cannot report before the wait begins.
					agent.searchServices(attributeIds, uuidSet, device, this);
					// Waits until the record with this handle arrives, the search completes, or 10000 ms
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
		DataElement handle = serviceRecord.getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
		for (int r = 0; rec != null && handle != null && r < rec.length; r++) {
			DataElement other = rec[r].getAttributeValue(BluetoothConstants.SERVICE_RECORD_HANDLE);
			// Only the record with this record's handle is copied; the others describe other services.
			if (other == null || other.getLong() != handle.getLong())
				continue;
			int[] ids = rec[r].getAttributeIDs();
			for (int i = 0; i < ids.length; i++) {
				DataElement attribute = rec[r].getAttributeValue(ids[i]);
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
