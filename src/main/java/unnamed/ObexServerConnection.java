/*
 * Runs one OBEX server session over an accepted stream on its own thread: run reads packets with
 * readPacket, dispatches on the opcode and answers each with writePacket. CONNECT, DISCONNECT,
 * SETPATH and delete requests call the ServerRequestHandler directly, while PUT and GET start it
 * through AsyncOperation and poll its result. The state field holds the operation in progress (0
 * for none, or the PUT, GET or GET_FINAL opcode) and operation its ObexOperation; PUT bodies are
 * pushed into the operation's input stream and GET replies pulled from its output stream. Any
 * IOException ends the loop and closes the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.obex.HeaderSet;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;

public final class ObexServerConnection implements Connection, Runnable {
	private static final int WAIT_TIMEOUT = 1500;

	/**
	 * Cleared by close; run checks it before reading each packet.
	 */
	private boolean running = false;

	private boolean closed = false;

	private DataInputStream inputStream = null;

	private DataOutputStream outputStream = null;

	private ServerRequestHandler handler = null;

	private ObexPacketBuilder headerCodec = new ObexPacketBuilder();

	/**
	 * Set after any CONNECT reply is written, whatever code the handler gave; a second CONNECT is
	 * refused until DISCONNECT clears it.
	 */
	private boolean connected = false;

	private int state = 0;

	private ObexOperation operation = null;

	/**
	 * The handler call of the running PUT or GET.
	 */
	private AsyncOperation async = null;

	private ServiceRecord serviceRecord = null;

	private StreamConnection streamCon = null;

	public ObexServerConnection(StreamConnection streamCon,
			ServerRequestHandler handler, ServiceRecord serviceRecord)
			throws IOException {

		this.streamCon = streamCon;
		inputStream = streamCon.openDataInputStream();
		outputStream = streamCon.openDataOutputStream();

		this.handler = handler;
		this.serviceRecord = serviceRecord;
	}

	public void start() {
		new Thread(this).start();
	}

	public void close() throws IOException {
		closed = true;
		running = false;
		streamCon.close();
	}

	/**
	 * Answers BAD_REQUEST while a PUT or GET runs, and then tells the caller that the request is
	 * done with.
	 */
	private boolean rejectIfBusy() throws IOException {
		if (state != 0)
			writePacket(headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST));
		return state != 0;
	}

	/**
	 * Returns the session to idle so PUT, GET, CONNECT and SETPATH are accepted again; async and
	 * getRequest are left as they are until the next operation replaces them.
	 */
	public void resetOperation() {
		state = 0;
		operation = null;
	}

	public boolean isClosed() {
		return closed;
	}

	public ServiceRecord getServiceRecord() {
		return serviceRecord;
	}

	public void run() {
		ObexPacket packet = null;

		running = true;
		// headers collected from the non-final GET packets
		ObexHeaderSet getRequest = null;
		while (running) {
			ObexHeaderSet reqData = null;

			try {
				packet = readPacket();

				// Opcodes arrive as 0 to 255, so the high-bit cases use int literals or the int
				// GET_FINAL; byte constants such as CONNECT are negative and would never match.
				switch (packet.getOpcode()) {
				case ObexConstants.PUT: {
					reqData = ObexHeaderParser.readResponse(packet, 0);

					// A first non-final PUT starts the handler and waits up to 1.5 s before its
					// first reply: CONTINUE if the handler's result is still -1, else that result.
					if (state == 0) {
						operation = new ObexOperation(ObexConstants.PUT, true,
								reqData, this);
						state = ObexConstants.PUT;
						async = new AsyncOperation();
						async.startPut(handler, operation);
						// give the handler time to answer before replying
						waitMillis(WAIT_TIMEOUT);
						int result = async.getResult();
						byte[] reply;
						if (result == -1) {
							reply = headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE);
						} else {
							reply = headerCodec.buildHeaderOnlyPacket(result);
						}
						writePacket(reply);
					} else if (state == ObexConstants.PUT) {
						writePacket(headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE));
					} else {
						writePacket(headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST));
						System.out
								.println("Another Operation (GET) is going on. Denying PUT");
						break;
					}

					// BODY and END_OF_BODY payloads are both appended, in that order; only a
					// PUT_FINAL marks the stream finished.
					Object oEobData = reqData
							.getHeaderValue(ObexConstants.BODY);
					if (oEobData != null) {
						byte[] eobData = (byte[]) oEobData;
						operation.getObexInputStream().appendData(eobData);
					}
					oEobData = reqData
							.getHeaderValue(ObexConstants.END_OF_BODY);
					if (oEobData != null) {
						byte[] eobData = (byte[]) oEobData;
						operation.getObexInputStream().appendData(eobData);
					}
					break;
				}
				case ObexConstants.GET: {
					reqData = ObexHeaderParser.readResponse(packet, 0);

					// A non-final GET only gathers headers: the first becomes getRequest, later
					// ones are merged into it with the newer value winning, and each is answered
					// with CONTINUE without calling the handler.
					if (state == 0) {
						getRequest = reqData;
						writePacket(headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE));
						state = ObexConstants.GET;
						break;
					}
					if (state != ObexConstants.GET) {
						writePacket(headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST));
						System.out
								.println("Another Operation (GET/PUT) is going on. Denying GET");
						break;
					}
					int[] headerList = reqData.getHeaderList();
					for (int i = 0; i < headerList.length; i++) {
						Object header = reqData.getHeader(headerList[i]);
						getRequest.setHeader(headerList[i], header);
					}
					writePacket(headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE));
					break;
				}
				case 0x80: { // CONNECT
					if (rejectIfBusy())
						break;
					if (connected) {
						byte[] rejectResponse = headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST);

						writePacket(rejectResponse);
						break;
					}

					byte[] maxConLength = packet.getData();
					// CONNECT data holds version, flags and a two-byte maximum packet length
					// before any headers, hence the 4-byte minimum and the header offset of 4.
					if (maxConLength == null || maxConLength.length < 4) {
						writePacket(headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST));
						break;
					}
					reqData = ObexHeaderParser.readResponse(packet, 4);
					ObexHeaderSet headerData = new ObexHeaderSet();
					byte[] tempLength = new byte[2];

					tempLength[0] = maxConLength[2];
					tempLength[1] = maxConLength[3];
					int packetSize = BtUtils.readUnsignedShort(tempLength);
					// The shared maximum is only ever lowered, and being static it holds for every
					// connection afterwards. Example: a client offering 1024 while the maximum is
					// larger sets it to 1024.
					if (packetSize < ObexPacketBuilder.getMaxPacketLength()) {
						ObexPacketBuilder.setMaxPacketLength(packetSize);
					}
					// The handler's return value becomes the reply opcode, and the headers it put
					// into headerData go out with it.
					int responseCode = handler.onConnect(reqData, headerData);

					byte[] connectRespPacket = headerCodec.buildRequest(
							(byte) responseCode, headerData);

					writePacket(connectRespPacket);
					connected = true;
					break;
				}
				case 0x81: { // DISCONNECT
					reqData = ObexHeaderParser.readResponse(packet, 0);
					ObexHeaderSet headerData = new ObexHeaderSet();
					handler.onDisconnect(reqData, headerData);
					// A failed reply write is swallowed here, so the loop goes on, and connected
					// is cleared either way.
					try {
						byte[] disconnectReply = headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_OK);
						writePacket(disconnectReply);
					} catch (Exception e) {
					} finally {
						connected = false;
					}

					break;
				}
				case 0x82: { // PUT (final)
					reqData = ObexHeaderParser.readResponse(packet, 0);
					Object oBodyData = reqData
							.getHeaderValue(ObexConstants.BODY);
					Object oEobData = reqData
							.getHeaderValue(ObexConstants.END_OF_BODY);

					// Last packet of a PUT begun with non-final packets: the body is finished and
					// the reply waits, with no limit, for the handler's result.
					if (state == ObexConstants.PUT) {
						if (oBodyData != null) {
							byte[] eobData = (byte[]) oBodyData;
							operation.getObexInputStream().appendData(eobData);
						}
						if (oEobData != null) {
							byte[] eobData = (byte[]) oEobData;
							operation.getObexInputStream().appendData(eobData);
						}

						operation.getObexInputStream().markEndOfBody();
						writePacket(headerCodec.buildHeaderOnlyPacket(awaitResult()));
						state = 0;
						break;
					}

					// a named PUT without any body is a delete request
					boolean isDelete = true;
					if (reqData.getHeader(HeaderSet.NAME) == null) {
						isDelete = false;
					}
					if (oBodyData != null) {
						isDelete = false;
					}
					if (reqData.getHeaderValue(ObexConstants.END_OF_BODY) != null) {
						isDelete = false;
					}
					// Example: a PUT_FINAL carrying only a NAME header goes to onDelete and gets
					// its code back, with no operation started.
					if (isDelete) {
						ObexHeaderSet headerData = new ObexHeaderSet();
						int responseCode = handler.onDelete(reqData, headerData);
						writePacket(headerCodec.buildHeaderOnlyPacket((byte) responseCode));
						break;
					}

					// A PUT that fits in one packet: the handler starts, the whole body is queued
					// and finished, and the reply waits for its result.
					operation = new ObexOperation(ObexConstants.PUT, true,
							reqData, this);
					state = ObexConstants.PUT;
					async = new AsyncOperation();
					async.startPut(handler, operation);
					if (oBodyData != null) {
						byte[] eobData = (byte[]) oBodyData;
						operation.getObexInputStream().appendData(eobData);
					}
					if (oEobData != null) {
						byte[] eobData = (byte[]) oEobData;
						operation.getObexInputStream().appendData(eobData);
					}
					operation.getObexInputStream().markEndOfBody();
					writePacket(headerCodec.buildHeaderOnlyPacket(awaitResult()));
					state = 0;
					break;
				}
				case ObexConstants.GET_FINAL: {
					// When state is neither GET nor GET_FINAL the packet's own headers form the
					// request; after non-final GETs the gathered getRequest is used and this
					// packet's headers are dropped. Either way the handler starts and the client
					// gets CONTINUE, so its next GET_FINAL asks for the first data.
					if (state != ObexConstants.GET && state != ObexConstants.GET_FINAL) {
						getRequest = ObexHeaderParser.readResponse(packet, 0);
						operation = new ObexOperation(ObexConstants.GET, true,
								getRequest, this);
						operation.setConnectionID(handler.getConnectionID());
						writePacket(headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE));
						state = ObexConstants.GET_FINAL;
						async = new AsyncOperation();
						async.startGet(handler, operation);
						break;
					}
					if (state == ObexConstants.GET) {
						operation = new ObexOperation(ObexConstants.GET, true,
								getRequest, this);
						operation.setConnectionID(handler.getConnectionID());
						writePacket(headerCodec.buildHeaderOnlyPacket(ObexConstants.RESPONSE_CONTINUE));
						state = ObexConstants.GET_FINAL;
						async = new AsyncOperation();
						async.startGet(handler, operation);
						break;
					}

					ObexOutputStream out = operation.getObexOutputStream();
					// one reply to each request: the next chunk the handler wrote; once onGet has
					// returned, what it left unsent, then its result as the final reply
					while (true) {
						// read before the stream, so that all that onGet wrote is seen once it has returned
						int result = async.getResult();
						if (out.sendIfFull()) {
							break;
						} else if (result == -1) {
							out.waitForSignal();
						} else if (out.available() > 0) {
							out.sendBufferedData(true);
							break;
						} else if (result == ResponseCodes.OBEX_HTTP_OK) {
							out.sendFinalResponse();
							break;
						} else {
							writePacket(headerCodec.buildHeaderOnlyPacket(result));
							resetOperation();
							break;
						}
					}
					break;
				}
				case 0x85: { // SETPATH
					if (rejectIfBusy())
						break;

					if (packet.getData() == null || packet.getData().length < 2) {
						writePacket(headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST));
						break;
					}

					// SETPATH data holds a flags byte and a constants byte before its headers,
					// hence the check for 2 bytes and the offset of 2.
					reqData = ObexHeaderParser.readResponse(packet, 2);
					ObexHeaderSet headerData = new ObexHeaderSet();

					boolean goUp = false;
					boolean doNotCreate = false;
					// Bit 0 asks to back up a level and bit 1 forbids creating the folder; the
					// handler gets the inverse of bit 1 as its create flag. Example: flags 0x03
					// gives goUp true and create false.
					int flags = packet.getData()[0];

					if ((flags & 0x1) != 0) {
						goUp = true;
					}

					if ((flags & 0x2) != 0) {
						doNotCreate = true;
					}

					int responseCode = handler
							.onSetPath(reqData, headerData, goUp, !doNotCreate);

					byte[] reply = headerCodec.buildHeaderOnlyPacket(responseCode);
					writePacket(reply);
					break;
				}
				// Any other opcode, ABORT included, gets BAD_REQUEST and leaves the running
				// operation as it is.
				default:
					byte[] rejectResponse = headerCodec.buildHeaderOnlyPacket(ResponseCodes.OBEX_HTTP_BAD_REQUEST);
					writePacket(rejectResponse);
				}
			} catch (IOException e) {
				// the link is gone: release it
				try {
					close();
				} catch (IOException ignored) {
				}
				break;
			}

		}

	}

	/**
	 * Waits until the handler of the running operation has returned, and gives its result.
	 */
	private int awaitResult() {
		// Polls every 10 ms with no time limit, so this connection reads no further packets until
		// the handler returns.
		while (async.getResult() == -1)
			waitMillis(10);
		return async.getResult();
	}

	/**
	 * Waits on this object's monitor; an interrupt only ends the wait early.
	 */
	private void waitMillis(int millis) {
		try {
			synchronized (this) {
				wait(millis);
			}
		} catch (InterruptedException e) {
		}
	}

	public void writePacket(byte[] buffer) throws IOException {
		outputStream.write(buffer);
		outputStream.flush();

	}

	/**
	 * Reads one packet: an opcode byte, a two-byte length that counts those 3 bytes, then length
	 * minus 3 bytes of data. Example: length 16 gives 13 data bytes. Lengths below 3 or above
	 * 0xFFFF are rejected.
	 */
	public ObexPacket readPacket() throws IOException {
		int opCode = inputStream.read() & 0xFF;

		byte[] temp = new byte[2];
		inputStream.readFully(temp, 0, 2);
		int length = BtUtils.readUnsignedShort(temp);
		if (length < 3 || length > ObexConstants.MAX_LENGTH + 1) {
			throw new IOException("Invalid OBEX packet length: " + length);
		}

		ObexPacket packet = new ObexPacket(opCode, length);

		byte[] content = new byte[length - 3];
		int toRead = content.length;
		int offset = 0;
		int read = 0;

		// Loops because one read may return fewer bytes than asked; end of stream partway through
		// a packet fails.
		while (toRead > 0) {
			read = inputStream.read(content, offset, toRead);
			if (read < 0) {
				throw new IOException("Connection closed while reading OBEX packet");
			}
			toRead -= read;
			offset += read;
		}

		packet.setData(content);
		return packet;
	}

}
