package unnamed;

import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * This is an internal class that is used for discovering services.
 * <p>It employs a simple blocking algorithm to find devices and services.
 * The method <code>findConnectionUrl()</code> starts an inquiry for all devices
 * using the <code>GIAC</code> access code and then searches the found devices.</p>
 */
public class ServiceFinder implements DiscoveryListener {
	/**
	 * A hardcoded way to control the inquiry timeout.
	 */
	private static final int INQUIRY_TIMEOUT_MS = 30000;
	/**
	 * A hardcoded way to control the service search timeout.
	 */
	private static final int SERVICE_SEARCH_TIMEOUT_MS = 10000;

	/**
	 * The UUID of the service to find.
	 */
	private UUID serviceUuid = null;

	/**
	 * The security options for formatting the connection URL that will be returned once the service search is finished.
	 */
	private int security = 0;

	/**
	 * Passed as the master flag when formatting the connection URL.
	 */
	private boolean master = false;

	/**
	 * This lock will be used to have this ServiceFinder thread wait until the inquiry has completed (or timed out).
	 */
	private Object inquiryLock = new Object();

	/**
	 * This lock will be used to have this ServiceFinder thread wait for the service search to complete (as above).
	 */
	private Object searchLock = new Object();

	/**
	 * A string that will hold the connection URL that will be returned from the findConnectionUrl() call.
	 */
	private String connectionUrl = null;

	/**
	 * An array of search UUIDs used for the service search on the remote devices.
	 */
	private UUID[] searchUuids = null;

	/**
	 * A vector of the devices that have been discovered during the inquiry.
	 */
	private Vector devices = new Vector ();

	/**
	 * Constructor. Simply inits the registration properties of this ServiceFinder (to be used during the findConnectionUrl() call).
	 * @param serviceUuid The UUID of the service to connect to.
	 * @param security This field is used to format the connection URL when it is returned.
	 * @param master This field is as above.
	 */
	public ServiceFinder(UUID serviceUuid, int security, boolean master) {
		// The security value and the master flag are only used to format the URL returned
		// once a service is found.
		this.serviceUuid = serviceUuid;
		this.security = security;
		this.master = master;
	}

	/**
	 * Runs an inquiry and then searches each discovered device for the service UUID until
	 * a matching service is found. This method blocks while doing so.
	 * @return the connection URL of the first matching service, or null if the inquiry could
	 * 		   not be started or no matching service was found.
	 */
	public String findConnectionUrl() throws BluetoothStateException {
		// Reset the result and build the search UUID list.
		this.connectionUrl = null;
		// The search uses a single UUID, the service this finder was built for.
		searchUuids = new UUID [1];
		searchUuids [0] = serviceUuid;

		// Start the inquiry and wait for the results, the inquiryCompleted() method call will notify this
		// ServiceFinder class that the inquiry has completed and we can begin service searching.
		devices.clear();
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		try {
			synchronized(inquiryLock) {
				// Started under the lock, so that its completion cannot be reported before the wait
				// begins. If the inquiry cannot be started, null is returned at once.
				if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) return null;
				// The wait ends on notify from inquiryCompleted or after 30 seconds, whichever
				// comes first; an interrupt just ends the wait early.
				inquiryLock.wait(INQUIRY_TIMEOUT_MS);
			}
		} catch (InterruptedException ex) {}
		// End of inquiry

		for (int i = 0; i < devices.size(); i ++) {
			try {
				RemoteDevice dev = (RemoteDevice)devices.elementAt(i);
				// Wait until the search reports a service, completes or times out.
				try {
					synchronized (searchLock) {
						// Started under the lock, so that it cannot report before the wait begins. A
						// null attribute set asks only for the default attributes of each service record.
						agent.searchServices (null, searchUuids, dev, this);
						// The wait ends when a service is reported, when the search completes, or
						// after 10 seconds.
						searchLock.wait(SERVICE_SEARCH_TIMEOUT_MS);
					}
					// The first device that yields a URL ends the loop; the remaining devices are
					// not searched.
					if (connectionUrl != null) break;
				} catch (InterruptedException ex) {}
			} catch (BluetoothStateException ex) {
				// A failed search on one device is printed and the loop moves on to the next
				// device.
				ex.printStackTrace();
			}
		}

		return connectionUrl;
	}

	// -------------------------- DiscoveryListener Methods -------------------------------
	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		// Duplicate reports of the same device are ignored, so each device is searched once.
		if (!devices.contains(device)) devices.add (device);
	}

	public void inquiryCompleted(int discType) {
		synchronized(inquiryLock) {
			// findConnectionUrl holds the lock from the start of the inquiry until it waits, so
			// this notify cannot come before the wait.
			inquiryLock.notify();
		}
	}

	public void servicesDiscovered(int transId, ServiceRecord[] records) {
		if ((records != null) && (records.length > 0)) {
			try {
				// Only the first record is used; if formatting its URL throws, connectionUrl keeps
				// its earlier value.
				connectionUrl = records[0].getConnectionURL(this.security, this.master);
			} catch (Throwable t) {
				System.out.println ("Error while retrieving connection URL. " + t.getMessage());
			}
			synchronized(searchLock) {
				// Empty results do not notify; the wait then ends on serviceSearchCompleted or the
				// timeout.
				searchLock.notify();
			}
		}
	}

	public void serviceSearchCompleted(int transId, int respCode) {
		// Ends the wait for this device whether or not a service was found.
		synchronized(searchLock) {
			searchLock.notify();
		}
	}
	// ----------------------- End of DiscoveryListener Methods --------------------------
}
