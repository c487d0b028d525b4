/*
 * Stand-in for the vendor's native Bluetooth stack (see README): the radio range. It is the folder
 * bt.air, shared by the JVMs on this machine, one JVM a device. Each device publishes there an
 * entry ADDRESS.dev (address, name, class, port, discoverable) and a file ADDRESS.HANDLE.sdp for
 * each service record it offers; its links are TCP connections to its port on the loopback address.
 */
package com.jsrsoft.eb.nw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

final class Air {
	private Air() {
	}

	static File dir() {
		String dir = System.getProperty("bt.air");
		return (dir != null) ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "bt-air");
	}

	static String hex(long address) {
		return String.format("%012x", address);
	}

	/**
	 * Replaces the file at once, so that another JVM never reads half of it; it goes when this JVM
	 * exits.
	 */
	static void write(File file, byte[] bytes) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), bytes);
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		file.deleteOnExit();
	}

	/**
	 * The published entry of a device, or null when there is none.
	 */
	static Properties entry(String address) {
		return load(new File(dir(), address.toLowerCase() + ".dev"));
	}

	private static Properties load(File file) {
		Properties entry = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			entry.load(in);
			return entry;
		} catch (IOException e) {
			return null;
		}
	}

	static List<Properties> entries() throws EBException {
		File[] files = dir().listFiles((d, name) -> name.endsWith(".dev"));
		if (files == null)
			throw new EBException("The radio range " + dir() + " cannot be read");
		List<Properties> entries = new ArrayList<>();
		for (File file : files) {
			Properties entry = load(file);
			if (entry != null)
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * The service records a device has published, ordered by file name.
	 */
	static File[] records(String address) {
		File[] files = dir().listFiles((d, name) -> name.startsWith(address + ".") && name.endsWith(".sdp"));
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	static int port(Properties entry) {
		return Integer.parseInt(entry.getProperty("port"));
	}

	/**
	 * A device is in range while its JVM answers on its port.
	 */
	static boolean alive(Properties entry) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port(entry)), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
