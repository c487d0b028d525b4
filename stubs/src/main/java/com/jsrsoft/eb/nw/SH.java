/*
 * Stand-in for the vendor's native Bluetooth stack (see README): the local SDP server. A
 * registered record is published in the radio range, where a search from any device finds it, until
 * it is withdrawn or this JVM exits.
 */
package com.jsrsoft.eb.nw;

import java.io.File;
import java.io.IOException;

public class SH {
	private static final SH instance = new SH();

	private int nextHandle = 1;

	private SH() {
	}

	public static SH gsh() {
		return instance;
	}

	private static File file(int handle) throws EBException {
		return new File(Air.dir(), LD.gld().gba() + "." + handle + ".sdp");
	}

	/**
	 * Publishes the SDP bytes of a record and gives its handle.
	 */
	public synchronized int r(byte[] record, int version, byte[] uuid, String name) throws EBException {
		int handle = nextHandle++;
		try {
			Air.write(file(handle), record);
		} catch (IOException e) {
			throw new EBException("The service record cannot be registered: " + e.getMessage());
		}
		return handle;
	}

	/**
	 * Withdraws the record of the handle.
	 */
	public void r1(int handle, byte[] record, int version, byte[] uuid, String name) throws EBException {
		file(handle).delete();
	}
}
