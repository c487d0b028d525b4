/*
 * Stand-in for the vendor's native Bluetooth stack (see README): a device in range, as its entry
 * in the radio range shows it. Authentication pairs without a PIN and is remembered by this JVM.
 */
package com.jsrsoft.eb.nw;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class RD {
	private static final Set<Long> paired = new HashSet<>();

	private final long address;

	private final String name;

	private final int deviceClass;

	RD(Properties entry) {
		address = Long.parseLong(entry.getProperty("address"), 16);
		name = entry.getProperty("name");
		deviceClass = Integer.parseInt(entry.getProperty("class"));
	}

	/**
	 * A device known by its address alone: it has left the range.
	 */
	RD(long address) {
		this.address = address;
		name = null;
		deviceClass = 0;
	}

	static RD of(String address) {
		Properties entry = Air.entry(address);
		return (entry != null) ? new RD(entry) : new RD(Long.parseLong(address, 16));
	}

	public long ga() {
		return address;
	}

	public String gf() {
		return name;
	}

	public int gc() {
		return deviceClass;
	}

	public boolean ae(byte[] pin) {
		return ad(address, 0, pin);
	}

	public static boolean ad(long address, int mode, byte[] pin) {
		synchronized (paired) {
			paired.add(address);
		}
		return true;
	}

	public boolean i1a() {
		synchronized (paired) {
			return paired.contains(address);
		}
	}
}
