/*
 * Hands body bytes from the server connection thread, which pushes them in with appendData, to the
 * handler reading through read, which blocks on a private lock while the queue is empty.
 * markEndOfBody flags the queue as finished, after which read drains what is left and then returns
 * -1. close only sets a flag: later reads throw while the producer can still append.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class ObexInputStream extends InputStream {
	private boolean closed = false;

	private ClosableConnection connection = null;

	private ObexOperation operation = null;

	private ByteQueue buffer = new ByteQueue();

	private Object lock = new Object();

	public ObexInputStream(ObexOperation operation,
			ClosableConnection connection) {
		this.operation = operation;
		this.connection = connection;
	}

	public int read() throws IOException {
		if (closed) {
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}

		byte[] b = new byte[1];
		int retVal = read(b, 0, b.length);
		if (retVal == -1) {
			return -1;
		}

		return b[0] & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		if (closed) {
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}

		return read(b, 0, b.length);
	}

	/**
	 * Returns as soon as any bytes are queued, at most len of them, rather than filling the
	 * buffer. Example: with 5 bytes queued and len 8 it copies 5 into b from off and returns 5.
	 */
	public int read(byte[] b, int off, int len) throws IOException {

		if (closed) {
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}

		if (b == null) {
			throw new NullPointerException("Buffer is null");
		}

		if ((off < 0) || (len < 0)) {
			throw new IndexOutOfBoundsException("Either offset or length is null");
		}

		if ((off + len) > b.length) {
			throw new IndexOutOfBoundsException("Offset + length is greater than the buffer length");
		}

		if (len == 0) {
			return 0;
		}

		int bytesToRead = 0;

		// Loops because one wake-up may bring nothing for this reader; an empty finished queue
		// means end of stream.
		while ((bytesToRead = available()) <= 0) {
			if (buffer.isFinished()) {
				return -1;
			}
			waitForData();
		}

		byte[] data = null;

		if (bytesToRead < len) {
			data = this.buffer.remove(bytesToRead);
		} else {
			data = this.buffer.remove(len);
		}

		int dataLen = data.length;

		System.arraycopy(data, 0, b, off, dataLen);
		return dataLen;
	}

	public int available() throws IOException {
		if (closed) {
			throw new IOException("Cannot invoke method. This stream has already been closed");
		}

		return buffer.size();
	}

	public void close() throws IOException {
		this.closed = true;
	}

	/**
	 * The queue is filled outside the lock, then one waiting reader is woken.
	 */
	public void appendData(byte[] data) {
		buffer.append(data, 0, data.length);
		synchronized (lock) {
			lock.notify();
		}
	}

	public void markEndOfBody() {
		this.buffer.markFinished();
		synchronized (lock) {
			lock.notify();
		}
	}

	private void waitForData() throws InterruptedIOException {
		try {
			synchronized (this.lock) {
				// checked under the lock, so that data or the end arriving since the caller
				// looked is not missed
				if (buffer.size() <= 0 && !buffer.isFinished())
					this.lock.wait();
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while waiting for data");
		}
	}

}
