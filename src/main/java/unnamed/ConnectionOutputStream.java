/*
 * Writes bytes for one connection id straight to the object from CH.gch(), with no buffering in
 * this class, so flush only checks that the stream is still open. Close can be called repeatedly,
 * and it calls flush before setting the flag, so the first close does not throw.
 */
package unnamed;

import com.jsrsoft.eb.nw.CH;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends OutputStream {

	private boolean closed = false;
	private CH channel = null;
	private int connectionId = 0;
	
	public ConnectionOutputStream(int id) {
		connectionId = id;
		channel = CH.gch();
	}
	
	public void write(int b) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			channel.writeByte(connectionId, b);
	}

	public void write(byte[] buffer) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else
			channel.writeBytes(connectionId, buffer, 0, buffer.length);
	}

	/**
	 * Checks run in order: closed, null buffer, negative offset or length, then an end past the
	 * buffer. For a 10-byte buffer, offset 8 with length 3 gives 11, which is refused.
	 */
	public void write(byte[] buffer, int offset, int length) throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
		else if (buffer == null)
			throw new NullPointerException("Buffer is null");
		else if (offset < 0 || length < 0)
			throw new IndexOutOfBoundsException("Either offset or length is null");
		else if (offset + length > buffer.length)
			throw new IndexOutOfBoundsException("Offset + length is greater than the buffer length");
		else
			channel.writeBytes(connectionId, buffer, offset, length);
	}

	public void close() throws IOException {
		if (!closed) {
			flush();
			closed = true;
		}
	}

	public void flush() throws IOException {
		if (closed)
			throw new IOException("Cannot invoke method. This stream has already been closed");
	}
}
