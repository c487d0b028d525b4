/*
 * Stand-in for the vendor's native Bluetooth stack (see README): asked whether a client may use a
 * service.
 */
package com.jsrsoft.bt.bcc;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public interface AuthorizationListener {
	public boolean authorizeConnectionRequest(RemoteDevice device, ServiceRecord record);
}
