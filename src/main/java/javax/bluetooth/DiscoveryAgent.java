/*
 * Runs device inquiries and service searches through one shared instance. Starting an inquiry sets
 * the static inquiry field under the class lock. The inquiry thread clears that field through
 * deviceDiscoveryCompleted, so only one inquiry runs at a time. Each search takes the next
 * transaction id and returns it at once. Its work runs on a new thread, which reports the matched
 * records before the completion code.
 */
package javax.bluetooth;

import com.jsrsoft.eb.nw.DA;
import com.jsrsoft.eb.nw.DL;
import com.jsrsoft.eb.nw.EBException;
import com.jsrsoft.eb.nw.RD;

import java.util.Vector;

import unnamed.InquiryThread;
import unnamed.ServiceFinder;
import unnamed.ServiceRecordImpl;

/**
 * Finds devices by inquiry and their services by service search. One inquiry runs at a time; each
 * search runs on a thread of its own.
 */
public class DiscoveryAgent {
	public static final int NOT_DISCOVERABLE = 0;

	public static final int GIAC = 0x9E8B33;

	public static final int LIAC = 0x9E8B00;

	public static final int CACHED = 0x00;

	public static final int PREKNOWN = 0x01;

	static final DiscoveryAgent cfDiscoveryAgentInstance = new DiscoveryAgent();

	/**
	 * Set by startInquiry and cleared by deviceDiscoveryCompleted, both under the class lock.
	 */
	private static InquiryThread inquiry = null;

	private static int lastTransId = 0;

	private DiscoveryAgent() {
	}

	/**
	 * CACHED gives the devices found by inquiries; no device is preknown.
	 */
	public RemoteDevice[] retrieveDevices(int option) {
		if (option == CACHED)
			return InquiryThread.getDiscoveredDevices();
		else if (option == PREKNOWN)
			return null;
		throw new IllegalArgumentException("Invalid option: " + option);
	}

	public boolean startInquiry(int accessCode, DiscoveryListener listener) throws BluetoothStateException {
		synchronized (DiscoveryAgent.class) {
			// A second start throws until the running inquiry's thread has called
			// deviceDiscoveryCompleted.
			if (inquiry != null)
				throw new BluetoothStateException("An inquiry is already running");
			inquiry = new InquiryThread(listener);
			inquiry.start();
		}
		return true;
	}

	public boolean cancelInquiry(DiscoveryListener listener) {
		// The field is read once, so it being cleared between the test and the call cannot cause a
		// null dereference; with no inquiry running the answer is false.
		InquiryThread running = inquiry;
		return running != null && running.cancel(listener);
	}

	/**
	 * Called by the inquiry thread when its inquiry has ended.
	 */
	public static void deviceDiscoveryCompleted() {
		synchronized (DiscoveryAgent.class) {
			inquiry = null;
		}
	}

	/**
	 * Asks the device for its records and reports those that hold every UUID of uuidSet.
	 */
	public int searchServices(final int[] attrSet, final UUID[] uuidSet, final RemoteDevice btDev,
			final DiscoveryListener discListener) throws BluetoothStateException {
		final int transId;
		synchronized (DiscoveryAgent.class) {
			// The first search gets 1, the next 2, and so on.
			transId = ++lastTransId;
		}
		final Vector records = new Vector();
		final DL collector = new DL() {
			public boolean dd(RD rd) {
				return false;
			}

			// Each record's bytes are parsed, keeping only the attrSet attributes. A record
			// missing any UUID of uuidSet is dropped, and an empty uuidSet keeps every record.
			public boolean sd(long trans, byte[] bytes) {
				ServiceRecordImpl record = new ServiceRecordImpl(btDev, bytes, attrSet);
				for (int i = 0; i < uuidSet.length; i++) {
					if (!record.containsUuid(uuidSet[i]))
						return true;
				}
				records.addElement(record);
				return true;
			}
		};
		new Thread() {
			public void run() {
				int respCode = DiscoveryListener.SERVICE_SEARCH_NO_RECORDS;
				try {
					DA.gda().ss(collector, btDev.getAddressAsLong(), transId);
					// servicesDiscovered is called only when at least one record matched;
					// otherwise the code stays NO_RECORDS.
					if (!records.isEmpty()) {
						ServiceRecord[] found = new ServiceRecord[records.size()];
						records.copyInto(found);
						discListener.servicesDiscovered(transId, found);
						respCode = DiscoveryListener.SERVICE_SEARCH_COMPLETED;
					}
				} catch (EBException e) {
					respCode = DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE;
				}
				discListener.serviceSearchCompleted(transId, respCode);
			}
		}.start();
		return transId;
	}

	public String selectService(UUID uuid, int security, boolean master) throws BluetoothStateException {
		return new ServiceFinder(uuid, security, master).findConnectionUrl();
	}
}
