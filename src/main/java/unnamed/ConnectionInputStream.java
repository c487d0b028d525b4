/*
 * Reads bytes for one connection id by handing each read, and each available query, to the object
 * returned by CH.gch() together with that id. Closing only sets a flag, after which read,
 * available and skip throw IOException. Mark and reset are not supported.
 */
package unnamed;

import com.jsrsoft.eb.nw.CH;

import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends InputStream {

	private boolean closed = false;
	private CH channel = null;
	private int connectionId = 0;
	
	public ConnectionInputStream(int id) {
		connectionId = id;
		channel = CH.gch();
	}
	
	public int read() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			return channel.readByte(connectionId);
	}

	/**
	 * A null buffer fails with NullPointerException at buffer.length before channel is called.
	 */
	public int read(byte[] buffer) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			return channel.readBytes(connectionId, buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			return channel.readBytes(connectionId, buffer, offset, length);
	}

	public int available() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			return channel.available(connectionId);
	}

	/**
	 * Only flips the flag and makes no call on channel, so the closed checks in the other methods
	 * are what stop further use.
	 */
	public void close() throws IOException {
		closed = true;
	}

	public void mark(int readlimit) {
		// not supported
	}

	public boolean markSupported() {
		return false;
	}

	public synchronized void reset() throws IOException {
		throw new IOException("This stream does not support mark and reset");
	}

	/**
	 * The inherited skip reads into a scratch buffer through this class's read methods, so skipped
	 * bytes are consumed from channel like any other read.
	 */
	public long skip(long n) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			return super.skip(n);
	}



}
