package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * One PUT or GET, on the server (served by an ObexServerConnection) or on the client (sent by a
 * ClosableConnection). The server loop and the handler share its one input and one output stream.
 */
public class ObexOperation implements Operation {
	/**
	 * The request opcode, as given by the caller.
	 */
	private int type = 0;

	private boolean serverSide = false;

	private ObexHeaderSet receivedHeaders = null;

	private ClosableConnection session = null;

	private ObexServerConnection serverConnection = null;

	private ObexInputStream inputStream = null;

	private ObexOutputStream outputStream = null;

	/**
	 * -1 means no connection id has been set.
	 */
	private long connectionId = -1;

	public ObexOperation(int type, boolean serverSide, ObexHeaderSet headers,
			ObexServerConnection serverConnection) {
		// A server operation has a serverConnection and a null session. A client operation has the
		// reverse. send and receivePacket pick one by serverSide.
		this(type, serverSide, headers);
		this.serverConnection = serverConnection;
	}

	public ObexOperation(int type, boolean serverSide, ObexHeaderSet headers,
			ClosableConnection session) {
		this(type, serverSide, headers);
		this.session = session;
	}

	private ObexOperation(int type, boolean serverSide, ObexHeaderSet headers) {
		this.type = type;
		this.serverSide = serverSide;
		this.receivedHeaders = headers;
		// the response is kept with the received headers: the reply's code on the client, and on
		// the server CONTINUE until the final OK
		if (serverSide)
			headers.setResponseCode(ResponseCodes.OBEX_HTTP_CONTINUE);
	}

	public int getOperationType() {
		return type;
	}

	/**
	 * True exactly when the operation runs on the server.
	 */
	public boolean isSingleResponseMode() {
		return serverSide;
	}

	/**
	 * The code of the next packet the output stream sends: the response on the server, the
	 * request's opcode on the client.
	 */
	public int getResponseOpcode() throws IOException {
		return serverSide ? getResponseCode() : type;
	}

	/**
	 * On the client, this replaces the code of the reply that was received.
	 */
	public void setResponseOpcode(int code) {
		receivedHeaders.setResponseCode(code);
	}

	public int getResponseCode() throws IOException {
		return receivedHeaders.getResponseCode();
	}

	public HeaderSet getReceivedHeaders() throws IOException {
		return receivedHeaders;
	}

	public long getConnectionID() {
		return connectionId;
	}

	public void setConnectionID(long id) {
		connectionId = id;
	}

	public ClosableConnection getClientSession() {
		return session;
	}

	public ObexServerConnection getServerConnection() {
		return serverConnection;
	}

	public void send(byte[] packet) throws IOException {
		if (serverSide)
			serverConnection.writePacket(packet);
		else
			session.sendBytes(packet);
	}

	public ObexPacket receivePacket() throws IOException {
		return serverSide ? serverConnection.readPacket() : session.readResponse();
	}

	/**
	 * Created lazily under the lock, so the server loop and the handler get the same stream.
	 */
	public synchronized ObexInputStream getObexInputStream() {
		if (inputStream == null)
			inputStream = new ObexInputStream(this, session);
		return inputStream;
	}

	public InputStream openInputStream() throws IOException {
		return getObexInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(getObexInputStream());
	}

	/**
	 * Created once under the lock, for the same reason as the input stream.
	 */
	public synchronized ObexOutputStream getObexOutputStream() {
		if (outputStream == null)
			outputStream = new ObexOutputStream(this, session);
		return outputStream;
	}

	public OutputStream openOutputStream() throws IOException {
		return getObexOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(getObexOutputStream());
	}

	/**
	 * Closing the output stream ends the operation: a client PUT sends its final packet, a server
	 * GET lets its last body go.
	 */
	public void close() throws IOException {
		// If no output stream was opened, one is created here so it can be closed. The operation
		// ends either way.
		getObexOutputStream().close();
	}
}
