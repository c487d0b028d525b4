/*
 * Stand-in for the vendor's native Bluetooth stack (see README): RFCOMM links. A link is a TCP
 * connection on the loopback address to the port of the device it goes to; its first bytes name
 * the caller's address and the server channel, and the device answers 1 when a server listens on
 * that channel, or 0. Server channels are numbered from 1 for each device.
 */
package com.jsrsoft.eb.nw;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class CH {
	private static final CH instance = new CH();

	/**
	 * Put in the queue of a server channel when it closes, to end a waiting accept.
	 */
	private static final Link CLOSED = new Link(null, null);

	private final Map<Integer, Link> links = new ConcurrentHashMap<>();

	private final Map<Integer, BlockingQueue<Link>> servers = new ConcurrentHashMap<>();

	private int nextLink = 1;

	private int nextChannel = 1;

	private static class Link {
		final Socket socket;

		final String peer;

		Link(Socket socket, String peer) {
			this.socket = socket;
			this.peer = peer;
		}
	}

	private CH() {
	}

	public static CH gch() {
		return instance;
	}

	/**
	 * Takes the next server channel of this device and listens on it.
	 */
	public synchronized int listen() {
		int channel = nextChannel++;
		servers.put(channel, new LinkedBlockingQueue<Link>());
		return channel;
	}

	/**
	 * Waits for a client on the channel and gives the id of its link.
	 */
	public int accept(int channel) throws IOException {
		BlockingQueue<Link> queue = servers.get(channel);
		if (queue == null)
			throw new IOException("Server channel " + channel + " is not listening");
		Link link;
		try {
			link = queue.take();
		} catch (InterruptedException e) {
			throw new IOException("Accept interrupted");
		}
		if (link == CLOSED) {
			queue.offer(CLOSED);
			throw new IOException("Server channel " + channel + " is closed");
		}
		return add(link);
	}

	public void closeServer(int channel) {
		BlockingQueue<Link> queue = servers.remove(channel);
		if (queue != null)
			queue.offer(CLOSED);
	}

	/**
	 * Opens a link to the server channel of a device in range, this one included.
	 */
	public int connect(String address, int channel) throws IOException {
		address = address.toLowerCase();
		Properties entry = Air.entry(address);
		if (entry == null)
			throw new IOException("Device " + address + " is not in range");
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), Air.port(entry));
		socket.setTcpNoDelay(true);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeUTF(LD.gld().gba());
		out.writeInt(channel);
		out.flush();
		if (socket.getInputStream().read() != 1) {
			socket.close();
			throw new IOException("No service on channel " + channel + " of " + address);
		}
		return add(new Link(socket, address));
	}

	/**
	 * Answers the links that other devices open to this one; run by the local device.
	 */
	void serve(ServerSocket server) {
		while (true) {
			Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			new Thread(() -> answer(socket)).start();
		}
	}

	private void answer(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String peer = in.readUTF();
			BlockingQueue<Link> queue = servers.get(in.readInt());
			if (queue == null) {
				socket.getOutputStream().write(0);
				socket.close();
				return;
			}
			socket.getOutputStream().write(1);
			queue.offer(new Link(socket, peer));
		} catch (IOException e) {
			// a device that only checked that this one is in range
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private synchronized int add(Link link) {
		int id = nextLink++;
		links.put(id, link);
		return id;
	}

	private Link link(int id) throws IOException {
		Link link = links.get(id);
		if (link == null)
			throw new IOException("Link " + id + " is closed");
		return link;
	}

	public void close(int id) throws IOException {
		Link link = links.remove(id);
		if (link != null)
			link.socket.close();
	}

	/**
	 * The device at the other end of a link.
	 */
	public RD getPeer(int id) throws IOException {
		return RD.of(link(id).peer);
	}

	public int readByte(int id) throws IOException {
		return in(id).read();
	}

	public int readBytes(int id, byte[] buffer, int offset, int length) throws IOException {
		return in(id).read(buffer, offset, length);
	}

	public int available(int id) throws IOException {
		return in(id).available();
	}

	public void writeByte(int id, int b) throws IOException {
		out(id).write(b);
	}

	public void writeBytes(int id, byte[] buffer, int offset, int length) throws IOException {
		out(id).write(buffer, offset, length);
	}

	private InputStream in(int id) throws IOException {
		return link(id).socket.getInputStream();
	}

	private OutputStream out(int id) throws IOException {
		return link(id).socket.getOutputStream();
	}
}
