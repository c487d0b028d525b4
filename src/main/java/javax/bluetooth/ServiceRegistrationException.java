package javax.bluetooth;

import java.io.IOException;

/**
 * Thrown when a service record cannot be registered or updated.
 */
public class ServiceRegistrationException extends IOException {
	/**
	 * Carries only a message.
	 */
	public ServiceRegistrationException(String msg) {
		super(msg);
	}
}
