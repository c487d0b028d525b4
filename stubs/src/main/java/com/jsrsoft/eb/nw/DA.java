/*
 * Stand-in for the vendor's native Bluetooth stack (see README): inquiry and service search over
 * the radio range.
 */
package com.jsrsoft.eb.nw;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class DA {
	private static final DA instance = new DA();

	private static final int SCAN_MS = 100;

	private DA() {
	}

	public static DA gda() {
		return instance;
	}

	/**
	 * An inquiry: reports each other discoverable device in range once, until the listener asks to
	 * stop, and returns when the timeout has run out.
	 */
	public void rd(DL listener, int timeout) throws EBException {
		String self = LD.gld().gba();
		long end = System.currentTimeMillis() + timeout;
		Set<String> reported = new HashSet<>();
		boolean reporting = true;
		while (true) {
			if (reporting) {
				for (Properties entry : Air.entries()) {
					String address = entry.getProperty("address");
					if (address.equals(self) || reported.contains(address)
							|| !Boolean.parseBoolean(entry.getProperty("discoverable")) || !Air.alive(entry))
						continue;
					reported.add(address);
					if (!listener.dd(new RD(entry))) {
						reporting = false;
						break;
					}
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return;
			try {
				Thread.sleep(Math.min(SCAN_MS, left));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A service search: reports each record that the device has published.
	 */
	public void ss(DL listener, long address, long trans) throws EBException {
		String device = Air.hex(address);
		Properties entry = Air.entry(device);
		if (entry == null || !Air.alive(entry))
			throw new EBException("Device " + device + " is not in range");
		for (File record : Air.records(device)) {
			byte[] bytes;
			try {
				bytes = Files.readAllBytes(record.toPath());
			} catch (IOException e) {
				continue; // withdrawn meanwhile
			}
			if (!listener.sd(trans, bytes))
				return;
		}
	}
}
