/*
 * Exercises OBEX sessions end to end within one JVM. Each test opens a btgoep server on its own
 * UUID, with a thread that accepts clients into a queue, and connects a ClientSession through the
 * URL of the server's record. Requests travel to a ServerRequestHandler on the server's thread, so
 * the tests read what the handler saw from blocking queues with timeouts. The tests cover put,
 * get, setpath, delete and disconnect, the default handler's replies, a refused connect and a link
 * dropped during a get.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.jupiter.api.Test;

class ObexTest {

	/**
	 * A handler that keeps what it is given: the headers of each request, and the body of each put.
	 */
	static class Files extends ServerRequestHandler {
		/**
		 * Put, setpath, delete and disconnect all add their request headers here in arrival order,
		 * and the test polls them in that same order.
		 */
		final BlockingQueue<HeaderSet> requests = new LinkedBlockingQueue<>();

		/**
		 * One entry per completed put, holding its whole body.
		 */
		final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<>();

		/**
		 * The body is read to its end before OK is returned, so a large put is only queued once
		 * all of its packets have arrived.
		 */
		public int onPut(Operation op) {
			try (InputStream in = op.openInputStream()) {
				requests.add(op.getReceivedHeaders());
				bodies.add(in.readAllBytes());
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException e) {
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}

		/**
		 * "late" is answered late and empty.
		 */
		public int onGet(Operation op) {
			try (OutputStream out = op.openOutputStream()) {
				Object name = op.getReceivedHeaders().getHeader(HeaderSet.NAME);
				// For "late" nothing is written, so the client reads an empty body after the
				// delay.
				if (name.equals("late"))
					Thread.sleep(300);
				else
					out.write(("content of " + name).getBytes());
				return ResponseCodes.OBEX_HTTP_OK;
			} catch (IOException | InterruptedException e) {
				return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
			}
		}

		public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
			requests.add(request);
			// A backup request is answered NOT_FOUND, so the test can tell the two setpath forms
			// apart by their codes.
			return backup ? ResponseCodes.OBEX_HTTP_NOT_FOUND : ResponseCodes.OBEX_HTTP_OK;
		}

		public int onDelete(HeaderSet request, HeaderSet reply) {
			requests.add(request);
			return ResponseCodes.OBEX_HTTP_OK;
		}

		public void onDisconnect(HeaderSet request, HeaderSet reply) {
			requests.add(request);
		}
	}

	/**
	 * Opens an OBEX server that serves each client with the handler, and a client session to it.
	 */
	private static ClientSession open(String uuid, ServerRequestHandler handler, BlockingQueue<Connection> served)
			throws IOException {
		// The UUID string may carry further URL parameters, as the authorize test does.
		SessionNotifier server = (SessionNotifier) Connector.open("btgoep://localhost:" + uuid + ";name=Files");
		Thread acceptor = new Thread(() -> {
			try {
				while (true)
					served.add(server.acceptAndOpen(handler));
			} catch (IOException e) {
			}
		});
		// The acceptor loops until an IOException; as a daemon it does not keep the JVM alive
		// after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
		// The client URL is taken from the server's own record, not built by hand.
		ServiceRecord record = LocalDevice.getLocalDevice().getRecord(server);
		return (ClientSession) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
	}

	private static HeaderSet named(ClientSession session, String name) {
		HeaderSet headers = session.createHeaderSet();
		headers.setHeader(HeaderSet.NAME, name);
		return headers;
	}

	/**
	 * Sends a put with NAME and TYPE headers and the given body, then returns the response code,
	 * which is read only after the operation is closed.
	 */
	private static int put(ClientSession session, String name, byte[] body) throws IOException {
		HeaderSet headers = named(session, name);
		headers.setHeader(HeaderSet.TYPE, "text/plain");
		Operation op = session.put(headers);
		OutputStream out = op.openOutputStream();
		out.write(body);
		// The output stream is closed before the operation so that the last body packet is sent.
		out.close();
		op.close();
		return op.getResponseCode();
	}

	/**
	 * Reads the whole body of a get and asserts OK before returning it as a string.
	 */
	private static String get(ClientSession session, String name) throws IOException {
		Operation op = session.get(named(session, name));
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		op.openInputStream().transferTo(content);
		op.close();
		assertEquals(ResponseCodes.OBEX_HTTP_OK, op.getResponseCode());
		return content.toString();
	}

	@Test
	void aSessionCarriesEveryRequestToTheHandler() throws Exception {
		Files files = new Files();
		BlockingQueue<Connection> served = new LinkedBlockingQueue<>();
		ClientSession session = open("0b5e55100a1b4c2d9e8f001122334455", files, served);
		// A null header set is allowed for connect.
		assertEquals(ResponseCodes.OBEX_HTTP_OK, session.connect(null).getResponseCode());

		assertEquals(ResponseCodes.OBEX_HTTP_OK, put(session, "small.txt", "few bytes".getBytes()));
		// The handler runs on the server thread, so each check waits up to 10 seconds for what it
		// queued.
		HeaderSet request = files.requests.poll(10, TimeUnit.SECONDS);
		assertEquals("small.txt", request.getHeader(HeaderSet.NAME));
		assertEquals("text/plain", request.getHeader(HeaderSet.TYPE));
		assertArrayEquals("few bytes".getBytes(), files.bodies.poll(10, TimeUnit.SECONDS));

		// An OBEX packet length is 16 bits, at most 65535 bytes, so 200000 bytes must span at
		// least four PUT packets.
		byte[] large = RecordTest.bytes(200000, 0);
		assertEquals(ResponseCodes.OBEX_HTTP_OK, put(session, "large.bin", large));
		assertEquals("large.bin", files.requests.poll(10, TimeUnit.SECONDS).getHeader(HeaderSet.NAME));
		assertArrayEquals(large, files.bodies.poll(10, TimeUnit.SECONDS));

		assertEquals("content of a.txt", get(session, "a.txt"));
		// The handler's delay must not break the get; it ends OK with an empty body.
		assertEquals("", get(session, "late"));

		assertEquals(ResponseCodes.OBEX_HTTP_OK, session.setPath(named(session, "dir"), false, true).getResponseCode());
		assertEquals("dir", files.requests.poll(10, TimeUnit.SECONDS).getHeader(HeaderSet.NAME));
		// backup=true makes the handler answer NOT_FOUND; its queued request is then polled and
		// dropped so the next poll sees the delete.
		assertEquals(ResponseCodes.OBEX_HTTP_NOT_FOUND, session.setPath(null, true, false).getResponseCode());
		files.requests.poll(10, TimeUnit.SECONDS);
		assertEquals(ResponseCodes.OBEX_HTTP_OK, session.delete(named(session, "old.txt")).getResponseCode());
		assertEquals("old.txt", files.requests.poll(10, TimeUnit.SECONDS).getHeader(HeaderSet.NAME));

		Operation open = session.put(named(session, "open.txt"));
		// While one put is open on the session, a second operation must fail.
		assertThrows(IOException.class, () -> session.put(named(session, "second.txt")));
		open.close();

		// The first served connection is the server end of this session; its remote device is this
		// JVM, so the addresses match.
		RemoteDevice client = RemoteDevice.getRemoteDevice(served.poll(10, TimeUnit.SECONDS));
		assertEquals(LocalDevice.getLocalDevice().getBluetoothAddress(), client.getBluetoothAddress());

		HeaderSet bye = session.createHeaderSet();
		bye.setHeader(HeaderSet.DESCRIPTION, "bye");
		assertEquals(ResponseCodes.OBEX_HTTP_OK, session.disconnect(bye).getResponseCode());
		HeaderSet disconnect = files.requests.poll(10, TimeUnit.SECONDS);
		while (disconnect.getHeader(HeaderSet.DESCRIPTION) == null)
			disconnect = files.requests.poll(10, TimeUnit.SECONDS); // the put left open
		assertEquals("bye", disconnect.getHeader(HeaderSet.DESCRIPTION));
		session.close();
	}

	/**
	 * A plain ServerRequestHandler answers NOT_IMPLEMENTED to get, setpath and delete, and a put
	 * through it fails. Raw packets then show that a setpath during a get is refused with one
	 * reply each time. The last lines check that a connection ID does not carry over between
	 * handlers.
	 */
	@Test
	void theDefaultHandlerImplementsOnlyConnect() throws Exception {
		ClientSession session = open("0b5e55200a1b4c2d9e8f001122334455", new ServerRequestHandler(),
				new LinkedBlockingQueue<>());
		assertEquals(ResponseCodes.OBEX_HTTP_OK, session.connect(null).getResponseCode());
		Operation get = session.get(named(session, "g"));
		// The get has no body, so the first read is at end of stream.
		assertEquals(-1, get.openInputStream().read());
		get.close();
		assertEquals(ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, get.getResponseCode());
		// A refused put surfaces as an IOException, unlike the get, which gives a response code.
		assertThrows(IOException.class, () -> put(session, "p", "body".getBytes()));
		// the session takes the next request
		assertEquals(ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, session.setPath(named(session, "d"), false, true).getResponseCode());
		assertEquals(ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, session.delete(named(session, "f")).getResponseCode());

		// a SETPATH in the middle of a GET is refused, with one reply
		ClosableConnection raw = (ClosableConnection) session;
		// The GET packet is sent bypassing the session's operation API, so the server is left
		// mid-GET after its CONTINUE reply.
		raw.sendBytes(new ObexPacketBuilder().buildGetPacket(named(session, "g")));
		assertEquals(ResponseCodes.OBEX_HTTP_CONTINUE, raw.readResponse().getResponseCode());
		assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, session.setPath(named(session, "d"), false, true).getResponseCode());
		// A second identical setpath gets its own BAD_REQUEST, so the session stays in step with
		// the server and no reply is left over from the first.
		assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, session.setPath(named(session, "d"), false, true).getResponseCode());

		// each handler has a connection ID of its own
		new ServerRequestHandler().setConnectionID(7);
		// A new handler starts with connection ID -1, whatever was set on another.
		assertEquals(-1, new ServerRequestHandler().getConnectionID());
	}

	/**
	 * A connect refused by the handler leaves the session unable to start operations, though
	 * header sets can still be created. A server requiring authorization, with no listener to ask,
	 * fails the connect outright.
	 */
	@Test
	void aRefusedConnectLeavesTheClientUnconnected() throws Exception {
		ClientSession session = open("0b5e55300a1b4c2d9e8f001122334455", new ServerRequestHandler() {
			public int onConnect(HeaderSet request, HeaderSet reply) {
				return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
			}
		}, new LinkedBlockingQueue<>());
		assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, session.connect(null).getResponseCode());
		// After the refused connect, starting a put throws.
		assertThrows(IOException.class, () -> session.put(named(session, "x")));
		assertNotNull(session.createHeaderSet());

		// a server that must authorize, with no listener to ask, refuses the client
		ClientSession unasked = open("0b5e55500a1b4c2d9e8f001122334455;authorize=true", new ServerRequestHandler(),
				new LinkedBlockingQueue<>());
		// Here the failure is an exception, not a response code.
		assertThrows(IOException.class, () -> unasked.connect(null));
	}

	/**
	 * The handler blocks until released, and meanwhile the server end of the link is closed. The
	 * client's pending read must end at -1 with INTERNAL_ERROR rather than hang.
	 */
	@Test
	void aGetWhoseLinkDropsEndsWithAnError() throws Exception {
		CountDownLatch dropped = new CountDownLatch(1);
		BlockingQueue<Connection> served = new LinkedBlockingQueue<>();
		ClientSession session = open("0b5e55600a1b4c2d9e8f001122334455", new ServerRequestHandler() {
			public int onGet(Operation op) {
				try {
					// Holds the get open until the test has checked the client's side.
					dropped.await();
				} catch (InterruptedException e) {
				}
				return ResponseCodes.OBEX_HTTP_OK;
			}
		}, served);
		session.connect(null);
		Operation get = session.get(named(session, "g"));
		// Closing the served connection drops the link under the pending get.
		served.poll(10, TimeUnit.SECONDS).close();
		// The preemptive timeout fails the test if the read hangs instead of ending.
		assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> get.openInputStream().read()));
		assertEquals(ResponseCodes.OBEX_HTTP_INTERNAL_ERROR, get.getResponseCode());
		// Releases the blocked handler thread once the checks are done.
		dropped.countDown();
	}
}
