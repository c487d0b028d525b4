package javax.bluetooth;

import java.io.IOException;

/**
 * Thrown when the Bluetooth system cannot do what was asked in its present state.
 */
public class BluetoothStateException extends IOException {
	/**
	 * Carries only a message, for example the reason startInquiry gives when an inquiry is already
	 * running.
	 */
	public BluetoothStateException(String msg) {
		super(msg);
	}
}
