package unnamed;

import javax.bluetooth.ServiceRecord;

/**
 * A notifier that offers its service under a service record.
 */
public interface RecordNotifierConnection {
	/**
	 * The record under which the notifier offers its service.
	 */
	public ServiceRecord getServiceRecord();
}
