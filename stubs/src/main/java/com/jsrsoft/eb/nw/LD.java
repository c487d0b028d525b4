/*
 * Stand-in for the vendor's native Bluetooth stack (see README): the one local adapter of this JVM.
 * Its settings are the system properties bt.address, bt.name and bt.class; on first use it listens
 * on a loopback port and publishes its entry in the radio range.
 */
package com.jsrsoft.eb.nw;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Random;

public class LD {
	private static LD instance = null;

	private final String address;

	private final String name;

	private final int deviceClass;

	private final ServerSocket server;

	private boolean discoverable = false;

	private LD() throws IOException {
		String setting = System.getProperty("bt.address");
		address = (setting != null) ? setting.trim().toLowerCase() : Air.hex(new Random().nextLong() & 0xFFFFFFFFFFFFL);
		name = System.getProperty("bt.name", "Device " + address);
		deviceClass = Integer.decode(System.getProperty("bt.class", "0x000100"));
		Air.dir().mkdirs();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> CH.gch().serve(server), "bt-radio");
		acceptor.setDaemon(true);
		acceptor.start();
		publish();
	}

	public static synchronized LD gld() throws EBException {
		if (instance == null) {
			try {
				instance = new LD();
			} catch (IOException | RuntimeException e) {
				throw new EBException("The local device cannot be started: " + e.getMessage());
			}
		}
		return instance;
	}

	private synchronized void publish() throws IOException {
		Properties entry = new Properties();
		entry.setProperty("address", address);
		entry.setProperty("name", name);
		entry.setProperty("class", Integer.toString(deviceClass));
		entry.setProperty("port", Integer.toString(server.getLocalPort()));
		entry.setProperty("discoverable", Boolean.toString(discoverable));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		entry.store(bytes, null);
		Air.write(new File(Air.dir(), address + ".dev"), bytes.toByteArray());
	}

	public String gba() {
		return address;
	}

	public String getFa() {
		return name;
	}

	public int getDc() {
		return deviceClass;
	}

	public boolean setID(boolean on) throws EBException {
		discoverable = on;
		try {
			publish();
		} catch (IOException e) {
			throw new EBException("Discoverable mode cannot be published: " + e.getMessage());
		}
		return true;
	}

	public boolean isID() {
		return discoverable;
	}
}
