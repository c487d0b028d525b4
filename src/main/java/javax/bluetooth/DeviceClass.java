package javax.bluetooth;

/**
 * The class of device record: service classes, major and minor device class.
 */
public class DeviceClass {
	private int record;

	public DeviceClass(int record) {
		this.record = record;
	}

	/**
	 * The bits stay in place and are not shifted. A major class of 1 reads as 0x100.
	 */
	public int getServiceClasses() {
		return record & 0xFFE000;
	}

	public int getMajorDeviceClass() {
		return record & 0x001F00;
	}

	public int getMinorDeviceClass() {
		return record & 0x0000FC;
	}
}
