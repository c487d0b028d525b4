/*
 * Stand-in for the vendor's native Bluetooth stack (see README): the control center. Its
 * properties are the JVM's system properties; bt.inquiry.ms is how long an inquiry lasts.
 */
package com.jsrsoft.bt.bcc;

public class BCC {
	private static final BCC instance = new BCC();

	private static AuthorizationListener authorizationListener = null;

	private BCC() {
	}

	public static BCC getBluetoothControlCenter() {
		return instance;
	}

	public String getProperty(String name) {
		return System.getProperty(name);
	}

	public int getDeviceDiscoveryTimeout() {
		return Integer.getInteger("bt.inquiry.ms", 2000);
	}

	public static AuthorizationListener getAuthorizationListener() {
		return authorizationListener;
	}

	public static void setAuthorizationListener(AuthorizationListener listener) {
		authorizationListener = listener;
	}
}
