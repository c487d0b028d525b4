package unnamed;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * A DiscoveryListener that keeps what it is told, for the tests to wait on.
 */
class Recorder implements DiscoveryListener {
	/**
	 * These are Vectors so that the reporting thread can fill them while the test reads them.
	 */
	final List<RemoteDevice> devices = new Vector<>();

	final List<DeviceClass> classes = new Vector<>();

	final List<ServiceRecord> records = new Vector<>();

	/**
	 * The capacity is 1, so add throws if a second completion arrives before the first is taken.
	 */
	private final BlockingQueue<Integer> completions = new ArrayBlockingQueue<>(1);

	public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		devices.add(device);
		classes.add(cod);
	}

	public void inquiryCompleted(int discType) {
		completions.add(discType);
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		for (ServiceRecord record : servRecord)
			records.add(record);
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		completions.add(respCode);
	}

	/**
	 * The code that ended the inquiry or search; after an inquiry, once its thread has let the
	 * next one start.
	 */
	int completion() throws InterruptedException {
		// Gives null after 20 s, which fails the unboxing with a NullPointerException.
		Integer code = completions.poll(20, TimeUnit.SECONDS);
		Thread.sleep(100);
		return code;
	}

	/**
	 * Compares addresses exactly, so case matters; gives null when no device has the address.
	 */
	RemoteDevice device(String address) {
		for (RemoteDevice device : devices) {
			if (device.getBluetoothAddress().equals(address))
				return device;
		}
		return null;
	}
}
