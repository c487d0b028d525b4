/*
 * A first-in, first-out byte buffer: append adds bytes at the tail and remove takes bytes from the
 * head, both synchronized on the instance. A separate volatile flag lets a producer signal that no
 * more data will come.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteQueue {
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private volatile boolean finished = false;

	public synchronized  void append(byte data[], int offset, int len) {
		buffer.write(data, offset, len);
	}

	/**
	 * Copies the whole buffer, empties it and writes back the tail. For example, with 10 bytes
	 * queued, remove(4) returns bytes 0 to 3 and leaves the other 6. Throws if numBytes is zero,
	 * negative or larger than the queue.
	 */
	public synchronized  byte[] remove(int numBytes) {
		int length = buffer.size();
		if (numBytes <= 0) {
			throw new IllegalArgumentException("Number of bytes cannot be zero/negative.");
		}
		if (numBytes > length) {
			throw new IndexOutOfBoundsException("Cannot remove "+
				numBytes+" bytes. Queue size is lesser.");
		}
		byte buffer2[] = buffer.toByteArray();
		byte answer[] = new byte[numBytes];
		System.arraycopy(buffer2, 0, answer, 0, numBytes);
		buffer.reset();
		int newLength = length - numBytes;
		if (newLength > 0) {
			byte newBuffer[] = new byte[newLength];
			System.arraycopy(buffer2, numBytes, newBuffer, 0, newLength);
			// ByteArrayOutputStream writes to memory, so the declared IOException is not expected
			// here.
			try {
				buffer.write(newBuffer);
			} catch (IOException e) {}
		}
		return answer;
	}

	public int size() {
		return buffer.size();
	}

	public void markFinished() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}
}
