/*
 * Turns what is written for an OBEX operation into BODY packets sized to the negotiated maximum,
 * each built with the operation's response opcode and, when one is set, a connection ID header.
 * Outside single-response GET, writes push every full packet at once and read the peer's reply to
 * each. In single-response GET mode writes only queue and flush just marks the rest pending; the
 * server loop in ObexServerConnection then pulls one packet per client request with sendIfFull,
 * waitForSignal and sendBufferedData, and ends with sendFinalResponse. signalWaiters wakes that
 * loop after each write or flush.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.obex.ResponseCodes;

public class ObexOutputStream extends OutputStream {

	private boolean closed = false;

	/**
	 * With lastOpcode, fixed at construction, picks between pushing packets on each write and
	 * letting the server loop pull them one per request.
	 */
	private boolean singleResponseMode = false;

	/**
	 * Set by flush in single-response GET mode so sendIfFull may send a short last chunk; cleared
	 * by sendBufferedData.
	 */
	private boolean pending = false;

	private int lastOpcode = -1;

	private ObexPacketBuilder headerEncoder = new ObexPacketBuilder();

	private ClosableConnection connection = null;

	private ObexOperation operation = null;

	private ByteQueue buffer = new ByteQueue();

	private Object lock = new Object();

	public ObexOutputStream(ObexOperation operation,
			ClosableConnection connection) {
		this.operation = operation;
		this.singleResponseMode = operation.isSingleResponseMode();
		this.lastOpcode = operation.getOperationType();
		this.connection = connection;
	}

	public void write(int b) throws IOException {
		if (this.closed) {
			throw new IOException(
					"Cannot invoke method. This stream has already been closed");
		}

		byte[] bytes = new byte[1];
		bytes[0] = (byte) b;

		write(bytes, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		if (closed) {
			throw new IOException(
					"Cannot invoke method. This stream has already been closed");
		}

		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (this.closed) {
			throw new IOException(
					"Cannot invoke method. This stream has already been closed");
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

		buffer.append(b, off, len);

		// Outside single-response GET only whole packets go out here, and a shorter rest stays
		// queued for flush or close; inside it, writes only queue.
		if ((!this.singleResponseMode) || (this.lastOpcode != ObexConstants.GET))
			sendBufferedData(false);
		signalWaiters();
	}

	public void close() throws IOException {
		if (this.closed) {
			return;
		}

		// A streaming PUT sends its rest and then a PUT_FINAL; a single-response GET only marks
		// the rest pending; any other mode closes without sending. closed is set last, so a failed
		// send leaves the stream open.
		if ((!this.singleResponseMode) && (this.lastOpcode == ObexConstants.PUT)) {

			flush();
			sendFinalGet();
		} else {
			if ((this.singleResponseMode) && (this.lastOpcode == ObexConstants.GET)) {
				flush();
			}

		}

		this.closed = true;
	}

	public void flush() throws IOException {
		if (this.closed) {
			throw new IOException(
					"Cannot invoke method. This stream has already been closed");
		}

		if ((this.singleResponseMode) && (this.lastOpcode == ObexConstants.GET))
			this.pending = true;
		else {
			sendBufferedData(true);
		}
		signalWaiters();
	}

	/**
	 * Sends every full packet, then with partialPacketsAllowed the rest too, and tells whether
	 * anything went out; pending is cleared unless the queue was empty on entry.
	 */
	public boolean sendBufferedData(boolean partialPacketsAllowed)
			throws IOException {
		boolean hasSentPackets = false;

		int bufferSize = buffer.size();

		if (bufferSize <= 0) {
			return hasSentPackets;
		}
		int maxPacketSize = ObexPacketBuilder.getMaxPacketLength();

		int headerOverhead = 3;

		// Payload per packet is the maximum less the 3-byte packet header and the 3-byte BODY
		// header, and 7 less again for a connection ID header. Example: a maximum of 1024 gives
		// 1018 bytes, or 1011 with a connection ID.
		int bytesPerPacket = maxPacketSize - 3 - headerOverhead;

		long connID = -1L;

		if (connection != null) {
			connID = connection.getConnectionID();
		} else {
			connID = operation.getConnectionID();
		}
		if (connID != -1L) {
			// reserve space for the connection ID header
			bytesPerPacket -= 7;
		}
		while (bufferSize >= bytesPerPacket) {

			byte[] temp = buffer.remove(bytesPerPacket);
			sendPacket(temp);

			bufferSize = buffer.size();
			hasSentPackets = true;
		}

		if ((partialPacketsAllowed) && (bufferSize > 0)) {
			byte[] temp = buffer.remove(bufferSize);
			sendPacket(temp);

			hasSentPackets = true;
		}

		pending = false;
		return hasSentPackets;
	}

	/**
	 * Sends at most one packet, so each client GET gets one reply: a full packet when one is
	 * queued, else the short rest only once flush has set pending. Unlike sendBufferedData it
	 * leaves pending set.
	 */
	public boolean sendIfFull() throws IOException {
		boolean hasSentPackets = false;

		int bufferSize = buffer.size();

		if (bufferSize <= 0) {
			return hasSentPackets;
		}
		int maxPacketSize = ObexPacketBuilder.getMaxPacketLength();

		int headerOverhead = 3;

		int bytesPerPacket = maxPacketSize - 3 - headerOverhead;

		long connID = -1L;

		if (connection != null) {
			connID = connection.getConnectionID();
		} else {
			connID = operation.getConnectionID();
		}
		if (connID != -1L) {
			bytesPerPacket -= 7;
		}
		if (bufferSize >= bytesPerPacket) {
			byte[] temp = buffer.remove(bytesPerPacket);
			sendPacket(temp);

			hasSentPackets = true;
		} else if ((pending) && (bufferSize > 0)) {
			byte[] temp = buffer.remove(bufferSize);
			sendPacket(temp);

			hasSentPackets = true;
		}

		return hasSentPackets;
	}

	private void sendPacket(byte[] bytes) throws IOException {
		ObexHeaderSet headers = new ObexHeaderSet();
		headers.putHeader(ObexConstants.BODY, bytes);

		long connID = -1L;

		if (connection != null) {
			connID = connection.getConnectionID();
		} else {
			connID = operation.getConnectionID();
		}

		if (connID != -1L) {
			headers.setHeader(ObexConstants.CONNECTION_ID, new Long(
					connID));
		}

		ByteArrayOutputStream headerOut = new ByteArrayOutputStream();
		headerOut = this.headerEncoder.appendHeaders(headerOut, headers);
		byte[] headerData = this.headerEncoder.buildPacket(
				(byte) operation.getResponseOpcode(), headerOut);

		try {
			this.operation.send(headerData);
			// In single-response GET mode the packet is itself the reply to the client's request,
			// so nothing is read back; otherwise the peer must answer OK, CONTINUE or GET_FINAL,
			// and its code is kept in the operation.
			if ((!this.singleResponseMode)
					|| (this.lastOpcode != ObexConstants.GET)) {
				ObexPacket response = operation.receivePacket();
				operation.setResponseOpcode(response.getOpcode());
				if ((response.getOpcode() != ObexConstants.RESPONSE_OK) &&
						(response.getOpcode() != ObexConstants.RESPONSE_CONTINUE) &&
						(response.getOpcode() != ObexConstants.GET_FINAL)) {
					throw new IOException(
							"OBEX write failed. Response code: " + response.getOpcode());
				}
			}
		} catch (IOException e) {
			this.operation.setResponseOpcode(ResponseCodes.OBEX_HTTP_INTERNAL_ERROR);
			throw e;
		}
	}

	/**
	 * Ends a streaming PUT with a PUT_FINAL carrying an empty END_OF_BODY and the connection ID,
	 * which must be answered OK; connection must not be null, and the client session's operation
	 * is cleared whether or not this succeeds.
	 */
	private void sendFinalGet() throws IOException {
		ObexHeaderSet headers = new ObexHeaderSet();
		ByteArrayOutputStream headerOut = new ByteArrayOutputStream();

		long connID = connection.getConnectionID();
		if (connID != -1L) {
			headers.setHeader(ObexConstants.CONNECTION_ID, new Long(
					connID));
		}

		// The length 3 counts only the identifier and the two length bytes, so the header carries
		// no data.
		headerOut.write(new byte[] {
				ObexConstants.END_OF_BODY, 0, 3 });

		headerOut = this.headerEncoder.appendHeaders(headerOut, headers);
		byte[] headerData = this.headerEncoder.buildPacket(
				ObexConstants.PUT_FINAL, headerOut);
		try {
			this.operation.send(headerData);
			ObexPacket response = operation.receivePacket();

			int statusCode = response.getOpcode();
			operation.setResponseOpcode(statusCode);

			if (statusCode != ObexConstants.RESPONSE_OK)
				throw new IOException(
						"OBEX close failed. Response code: " + response.getOpcode());
		} catch (IOException e) {
			this.operation.setResponseOpcode(ResponseCodes.OBEX_HTTP_INTERNAL_ERROR);
			throw e;
		} finally {
			this.operation.getClientSession().clearOperation();
		}
	}

	/**
	 * Last reply of a server GET: OK with an empty END_OF_BODY and the operation's connection ID,
	 * with no answer awaited; the server connection's operation is reset even on failure, so new
	 * requests are accepted.
	 */
	public void sendFinalResponse() throws IOException {
		ObexHeaderSet headers = new ObexHeaderSet();
		ByteArrayOutputStream headerOut = new ByteArrayOutputStream();

		long connID = operation.getConnectionID();
		if (connID != -1L) {
			headers.setHeader(ObexConstants.CONNECTION_ID, new Long(
					connID));
		}
		headerOut.write(new byte[] {
				ObexConstants.END_OF_BODY, 0, 3 });

		headerOut = this.headerEncoder.appendHeaders(headerOut, headers);
		byte[] headerData = this.headerEncoder.buildPacket(
				(byte) ObexConstants.RESPONSE_OK, headerOut);
		try {
			this.operation.send(headerData);
			this.operation.setResponseOpcode(ObexConstants.RESPONSE_OK);
		} catch (IOException e) {
			this.operation.setResponseOpcode(ResponseCodes.OBEX_HTTP_INTERNAL_ERROR);
			throw e;
		} finally {
			this.operation.getServerConnection().resetOperation();
		}
	}

	public boolean isPending() {
		return this.pending;
	}

	public int available() throws IOException {
		return buffer.size();
	}

	/**
	 * Returns after a signal or 100 ms, whichever comes first, so a caller polling in a loop
	 * rechecks at least that often.
	 */
	public void waitForSignal() throws InterruptedIOException {
		try {
			synchronized (this.lock) {
				// bounded: a signal sent between the caller's check and this wait is lost
				this.lock.wait(100);
			}
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while waiting for a signal");
		}
	}

	public void signalWaiters() {
		synchronized (this.lock) {
			this.lock.notify();
		}
	}

	public boolean isClosed() {
		return this.closed;
	}
}
