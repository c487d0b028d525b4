package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

/**
 * Client side OBEX session over an RFCOMM stream connection.
 * Closing the session only marks it as closed; further requests then fail with an IOException.
 */
public class ClosableConnection implements ClientSession {
	/**
	 * The builder used for making request packets.
	 */
	private ObexPacketBuilder headerEncoder = new ObexPacketBuilder ();

	/**
	 * The stream we can receive data from the server session.
	 */
	private DataInputStream input = null;

	/**
	 * The stream we can send data data to the server session.
	 */
	private DataOutputStream output = null;

	// Internal state variables relating to the ClientSession.
	private long connectionId = -1;
	/**
	 * Set only by a successful CONNECT and cleared by a successful DISCONNECT; every other request
	 * requires it.
	 */
	private boolean connected = false;
	private String address = null;
	private boolean authenticateEnabled = false;
	private boolean encryptEnabled = false;
	private boolean masterEnabled = false;
	private int channel = 0;
	/**
	 * While true, ensureReady refuses new requests until clearOperation is called.
	 */
	private boolean operationInProgress = false;
	private int operationType = 0;

	/**
	 * Only this flag is set by close; the underlying streams are not closed here.
	 */
	private boolean closed = false;

	/**
	 * Creates the closable connection through the RFCOMM channel indicated by the channel parameter.
	 * @param address The bluetooth address to connect to.
	 * @param channel The channel to connect to.
	 * @param authenticate Whether or not to use authentication on the client side.
	 * @param encrypt Whether or not to encrypt the connection from the client side.
	 * @param master Whether or not the client device's role should be master for this connection.
	 */
	public ClosableConnection (String address, int channel, boolean authenticate, boolean encrypt, boolean master) throws IOException {
		// Save the connection parameters.
		this.address = address;
		this.authenticateEnabled = authenticate;
		this.encryptEnabled = encrypt;
		this.masterEnabled = master;
		this.channel = channel;

		// Open up a stream connection, and keep the data streams only.
		StreamConnection con = (StreamConnection)Connector.open("btspp://" + address + ":" + this.channel + ";authenticate=" + authenticate + ";encrypt=" + encrypt + ";master=" + master);
		input = con.openDataInputStream();
		output = con.openDataOutputStream();
	}

	// ------------------------ ClientSession Methods --------------------------
	/**
	 * This is not implemented.
	 */
	public void setAuthenticator(Authenticator authenticator) {}

	/**
	 * This method creates a HeaderSet object for use with the Operation interface sendHeaders and getReceivedHeaders methods.
	 * @return a HeaderSet object
	 */
	public HeaderSet createHeaderSet() {
		return new ObexHeaderSet ();
	}

	/**
	 * This method allows the session connection ID to be set.
	 * @param cid The connection ID to set
	 */
	public void setConnectionID (long cid) {
		connectionId = cid;
	}

	/**
	 * This method returns the current connection ID of the session. By default the connection ID will be -1 indicating that it is unused.
	 * @return The connection ID that has either been assigned to the session by a server, or set by the client
	 */
	public long getConnectionID () {
		return connectionId;
	}

	/**
	 * Connects to the server via an OBEX CONNECT operation. This method sends a CONNECT request to the server.
	 * If the server accepts the connection, it will send an OBEX success response with some informational headers,
	 * which are returned. This method will block until a response is received from the server.
	 * @param request The headers to transmit to the server
	 * @return The headers transmitted by the server as a reply and the response code returned by the server
	 * @exception IOException if the session is closed or already connected, or on a transport error.
	 * @see javax.obex.Operation
	 * @see javax.obex.HeaderSet
	 * @see javax.obex.ResponseCodes
	 */
	public HeaderSet connect(HeaderSet request) throws IOException {
		// Throw an IOException if the connection is closed already.
		if (closed) throw new IOException ("Cannot invoke method. This session has already been closed");
		// Check it's not connected already.
		if (connected) throw new IOException ("Session is already connected. Please disconnect before invoking connect.");
		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();

		// Send the connect packet to the session and wait for the response. The response should read as follows: OpCode, 2 bytes of length,
		// obex version, flags, and max packet size as 2 bytes, and anything after that assumed to be headers.
		sendBytes (headerEncoder.buildConnectPacket (request));
		// The reply is read on the calling thread, so this call blocks until the server answers.
		ObexPacket responsePacket = readResponse ();
		byte[] response = responsePacket.getBody ();
		// Only an OK reply connects the session; any other code still returns the parsed headers
		// without connecting.
		if (responsePacket.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
			// The response back is SUCCESS. Use the lower of the server's and our own max packet length.
			if (response == null || response.length < 4) throw new IOException ("Invalid CONNECT response packet");
			byte[] lengthBytes = new byte[2];
			// Bytes 2 and 3 of the body hold the server's maximum packet size, read as an unsigned
			// short.
			lengthBytes[0] = response[2]; lengthBytes[1] = response[3];
			// For example, bytes 0x01 0x00 give 256.
			int remoteMtu = BtUtils.readUnsignedShort (lengthBytes);
			// The packet size limit lives in ObexPacketBuilder and is only ever lowered here, so
			// both sides can accept every packet sent.
			if (remoteMtu < ObexPacketBuilder.getMaxPacketLength ()) ObexPacketBuilder.setMaxPacketLength (remoteMtu);
			// And set connected
			this.connected = true;
		}
		// Finally make and return the response header set for the operation (4 marks a CONNECT response).
		HeaderSet headerSet = ObexHeaderParser.readResponse (responsePacket, 4);
		// If we are connected, and the server returned a header with a connection ID (0xCB), use that.
		if (connected) {
			// The ID is only taken when connected, so a refused CONNECT leaves connectionId
			// unchanged.
			Object connIdHeader = headerSet.getHeader (ObexConstants.CONNECTION_ID);
			// A connection ID header with another value type would throw ClassCastException here.
			if (connIdHeader != null) connectionId = ((Long)connIdHeader).longValue ();
		}
		return headerSet;
	}

	/**
	 * Disconnects from the server via an OBEX DISCONNECT operation. This method sends a disconnect packet
	 * to the server to disconnect from the server.
	 * <P>
	 * If the operation is successful, the client ends the OBEX session. This method will block until it receives a reply from the server.
	 * @param request The headers to transmit to the server
	 * @return The headers transmitted by the server as a reply; never null
	 * @exception IOException if the session is closed, not connected or busy, or on a transport error.
	 * @see javax.obex.HeaderSet
	 * @see javax.obex.ResponseCodes
	 */
	public HeaderSet disconnect(HeaderSet request) throws IOException {
		// Throw an exception if the connection is invalid
		ensureReady ();

		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();
		// Add the connection ID header (0xCB)
		if (connectionId != -1) request.setHeader (ObexConstants.CONNECTION_ID, new Long (connectionId));

		// Send the disconnect packet to the session and wait for the response.
		sendBytes (headerEncoder.buildDisconnectPacket (request));
		// The reply is read even if the server refuses, and the session stays connected unless the
		// code is OK.
		ObexPacket responsePacket = readResponse ();
		if (responsePacket.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
			connected = false;
		}
		// The connection ID keeps its value after disconnecting and is sent again on later
		// requests.
		return ObexHeaderParser.readResponse (responsePacket, 0);
	}

	/**
	 * Updates the path of the folder browsing. Upon success, the current directory on the server will change.
	 * This method will block until the server replies.
	 * @param request The headers to send to the server.
	 * @param backup Whether or not to go up one level before applying name in the request headers.
	 * @param create The create flag of the request.
	 * @return the headers received from the server; never null
	 * @exception IOException if the session is closed, not connected or busy, or on a transport error.
	 * @see javax.obex.HeaderSet
	 */
	public HeaderSet setPath(HeaderSet request, boolean backup, boolean create) throws IOException {
		// Throw an exception if the connection is invalid
		ensureReady ();

		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();
		// Add the connection ID header (0xCB)
		if (connectionId != -1) request.setHeader (ObexConstants.CONNECTION_ID, new Long (connectionId));

		// Send the setpath request, block on response
		sendBytes (headerEncoder.buildSetPathPacket (request, backup, create));

		// Return the response.
		return ObexHeaderParser.readResponse (readResponse (), 0);
	}

	/**
	 * Deletes an object on the server. This method will block until the reply is received from the server.
	 * @param request The headers containing the relevant header which denotes the information of the object to delete
	 * @return the headers received from the server; never null
	 * @exception IOException if the session is closed, not connected or busy, or on a transport error.
	 */
	public HeaderSet delete(HeaderSet request) throws IOException {
		// Throw an exception if the connection is invalid
		ensureReady ();

		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();
		// Add the connection ID header (0xCB)
		if (connectionId != -1) request.setHeader (ObexConstants.CONNECTION_ID, new Long (connectionId));

		// Send the delete request, a final PUT without a body, block on response
		sendBytes (headerEncoder.buildPutFinalPacket (request));

		// Return the response.
		return ObexHeaderParser.readResponse (readResponse (), 0);
	}

	/**
	 * Initiates the GET operation for the client. This method requests data from the server. This method returns
	 * an Operation object to use to manipulate the data transfer. You must call the close() method on any Operation
	 * object returned from this method; another request before that fails with an IOException.
	 * <P>
	 * If the server answers with CONTINUE, the remaining packets are read by a background thread.
	 * @param request The headers describing the object to get.
	 * @return The Operation for this GET request.
	 * @exception IOException If connection error
	 * @see javax.obex.Operation
	 * @see javax.obex.HeaderSet
	 * @see javax.obex.ResponseCodes
	 */
	public Operation get(HeaderSet request) throws IOException {
		// Throw an exception if the connection is invalid
		ensureReady ();

		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();
		// Add the connection ID header (0xCB)
		if (connectionId != -1) request.setHeader (ObexConstants.CONNECTION_ID, new Long (connectionId));

		// Send the get request, block on response
		sendBytes (headerEncoder.buildGetPacket (request));
		// The first reply is read before the operation is created, so its headers and code become
		// the operation's received headers.
		final ObexHeaderSet headerSet = ObexHeaderParser.readResponse (readResponse (), 0);
		final ObexOperation operation = new ObexOperation (ObexConstants.GET, false, headerSet, this);
		// Set before any background reading starts, so no other request can interleave with this
		// GET.
		operationInProgress = true;
		operationType = ObexConstants.GET;

		// If it's a GET, multi packet operation then to follow we will
		// have to read packets until there are none left - to avoid any unnecessary IO blocking for the Operation end-user.
		if (headerSet.getResponseCode () == ResponseCodes.OBEX_HTTP_CONTINUE) {
			// If the operation/packet has to be continued, then immediately send a GET with no outgoing headers for the response.
			sendBytes (headerEncoder.buildGetFinalPacket (new ObexHeaderSet ()));
			// Set the response code to OK on the returned headers.
			headerSet.setResponseCode (ResponseCodes.OBEX_HTTP_OK);

			Runnable responseReader = new Runnable () {
				private ObexOperation op = null;
				private ClosableConnection session = null;
				private ObexInputStream bodyStream = null;
				public void run () {
					// Until a final response is returned by the server, we know we are receiving body headers for the operation - so grab the byte[] from them and
					// append them to the input stream of the Operation.
					packetLoop:
					while (true) {
						byte[] b = null;
						try {
							ObexPacket packet = session.readResponse ();
							ObexHeaderSet h = ObexHeaderParser.readResponse (packet, 0);
							// Get data from the Body (0x48) and End of Body (0x49) headers
							b = (byte[])h.getHeaderValue (ObexConstants.BODY);
							if (b != null) bodyStream.appendData (b);
							b = (byte[])h.getHeaderValue (ObexConstants.END_OF_BODY);
							if (b != null) bodyStream.appendData (b);
							int code = packet.getResponseCode ();
							if (code == ResponseCodes.OBEX_HTTP_CONTINUE) {
								// Send a get packet with no headers immediately to receive the next input packet for a multi-packet operation.
								sendBytes (headerEncoder.buildGetFinalPacket (new ObexHeaderSet ()));
							} else {
								// Any other reply is the final response, OK or not, and its code becomes the operation's:
								// free the session, then mark the end of the body, so that a reader at the end can send
								// the next request.
								op.setResponseOpcode (code);
								session.clearOperation ();
								bodyStream.markEndOfBody ();
								break packetLoop;
							}
						} catch (IOException ex) {
							// On an I/O error the operation fails: as on a final response, the session
							// is freed and the body ends.
							op.setResponseOpcode (ResponseCodes.OBEX_HTTP_INTERNAL_ERROR);
							session.clearOperation ();
							bodyStream.markEndOfBody ();
							break packetLoop;
						}
					}
				}
				{
					// The instance initializer runs before the thread starts, so run always sees
					// these fields set.
					op = operation;
					session = operation.getClientSession();
					bodyStream = operation.getObexInputStream();
				}
			};

			new Thread (responseReader).start ();
			// Gives the reader thread a chance to start before the operation is returned.
			Thread.yield ();
		} else {
			// If the packet returned from this GET initiation is OK, then don't use multiple packets,
			// just grab the result of the first request and close the stream. Also clear the operation of the connection
			// as it wasn't a multi-packet GET.
			if (headerSet.getResponseCode () == ResponseCodes.OBEX_HTTP_OK) {
				ObexInputStream in = operation.getObexInputStream ();
				// Get data from the Body (0x48) or End of Body (0x49) header
				byte[] b = null;
				// If both headers are present only the End of Body data is kept.
				Object tmp = headerSet.getHeaderValue (ObexConstants.BODY);
				if (tmp != null) b = (byte[])tmp;
				Object tmp1 = headerSet.getHeaderValue (ObexConstants.END_OF_BODY);
				if (tmp1 != null) b = (byte[])tmp1;
				if (b != null) in.appendData (b);
				// And mark end of body
				in.markEndOfBody ();
				// A reply other than OK or CONTINUE leaves the operation in progress, so the
				// session stays busy until it is closed.
				operation.getClientSession ().clearOperation ();
			}
		}
		return operation;
	}

	/**
	 * Initiates the PUT operation for the client.
	 * <p>
	 * You must call the close() method on any Operation object that is returned by this method.
	 * @param request The headers describing the object to put.
	 * @return The Operation for this PUT request.
	 * @exception IOException If connection error
	 * @see javax.obex.Operation
	 * @see javax.obex.HeaderSet
	 * @see javax.obex.ResponseCodes
	 */
	public Operation put(HeaderSet request) throws IOException {
		// Throw an exception if the connection is invalid
		ensureReady ();

		// Make a new request if the passed in headerset is null.
		if (request == null) request = new ObexHeaderSet ();
		// Add the connection ID header (0xCB)
		if (connectionId != -1) request.setHeader (ObexConstants.CONNECTION_ID, new Long (connectionId));

		// Send the put request, block on response
		sendBytes (headerEncoder.buildPutPacket (request));
		// The PUT is opened with a non-final packet, and the server's reply is read before the
		// operation is created.
		ObexHeaderSet headerSet = ObexHeaderParser.readResponse (readResponse (), 0);

		// A CONTINUE reply is recorded as OK on the returned headers.
		if (headerSet.getResponseCode () == ResponseCodes.OBEX_HTTP_CONTINUE) {
			headerSet.setResponseCode (ResponseCodes.OBEX_HTTP_OK);
		}

		// Create the operation used to send data to the server.
		ObexOperation operation = new ObexOperation (ObexConstants.PUT, false, headerSet, this);
		// The session stays busy until clearOperation is called; the operation is expected to do
		// this on close.
		operationInProgress = true;
		operationType = ObexConstants.PUT;
		return operation;
	}

	/**
	 * Marks this session as closed. Further requests on it fail with an IOException.
	 */
	public void close() throws IOException {
		// This only blocks further requests; it does not close the streams or tell the server.
		closed = true;
	}

	/**
	 * Returns whether or not this session has been closed.
	 * @return True if the session is closed (ie, invalid to use), false if the session is still open.
	 */
	public boolean isClosed () {
		return closed;
	}

	// --------------------- End of ClientSession methods -------------------------------

	// ---------------------- Internal Use Methods --------------------------------------
	public void clearOperation () {
		// Called when a PUT or GET ends so the session accepts new requests again.
		operationInProgress = false;
		operationType = 0;
	}

	public int getOperationType () {
		return operationType;
	}

	public boolean isOperationInProgress () {
		return operationInProgress;
	}

	/**
	 * Throws an IOException if the session is closed, not connected, or still busy with a PUT/GET operation.
	 */
	private void ensureReady () throws IOException {
		// The checks run in this order, so a closed session reports closed even if it is also
		// busy.
		if (closed) throw new IOException ("Cannot invoke method. This session has already been closed");
		if (!connected) throw new IOException ("Session is not connected. Please connect before invoking other operations.");
		if (operationInProgress) throw new IOException ("PUT/GET operation already in progress. Please close the operation before invoking this method.");
	}

	/**
	 * Sends a byte array to the obex server.
	 */
	public void sendBytes (byte[] b) throws IOException {
		// Flushing at once keeps the request from sitting in the buffer while a blocking read
		// waits for its reply.
		output.write (b);
		output.flush ();
	}

	/**
	 * Reads a single response packet from the obex server.
	 */
	public ObexPacket readResponse () throws IOException {
		// Get the response code
		int responseCode = input.read () & 0x00FF;

		// Get the length of the packet
		byte[] lengthBytes = new byte[2];
		// readFully throws EOFException if the stream ends before both length bytes arrive.
		input.readFully (lengthBytes, 0, 2);
		int packetLength = BtUtils.readUnsignedShort (lengthBytes);
		// The length counts the code byte and the two length bytes, so anything below 3 cannot be
		// a valid packet.
		if (packetLength < 3) throw new IOException ("Invalid response packet length: " + packetLength);

		// Read the headers for the packet (the packet length is the total length of the response including responseCode and length bytes, so we must take 3 off that
		// in order to make the byte array).

		// Note: You cant use one read call, as the input stream may return fewer bytes than asked for. We then have
		// to use a loop to read in the packet.
		ObexPacket packet = new ObexPacket (responseCode, packetLength);

		// For example, a length of 10 leaves 7 body bytes.
		byte[] headerBytes = new byte[packetLength - 3];
		int i = 0;
		int z = headerBytes.length;
		while (z > 0) {
			// read may return fewer bytes than asked, so the loop continues until every byte has
			// arrived.
			int read = input.read (headerBytes, i, z);
			if (read < 0) throw new IOException ("Connection closed before the end of the response packet");
			z -= read; i += read;
		}
		packet.setBody (headerBytes);

		return packet;
	}
	// ----------------------- End of Internal use methods ------------------------------
}
