/*
 * Runs RFCOMM streams end to end inside one JVM. A notifier is opened with Connector, a future
 * waits in acceptAndOpen, and the client opens the URL of the notifier's own service record. Tests
 * cover bytes in both directions, end of stream after a close, the remote device behind an
 * accepted connection with its authentication and authorization, and a refusing listener. They
 * also cover channels nobody serves. After each test the static AuthorizationListener is cleared,
 * so one test's listener does not reach the next.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jsrsoft.bt.bcc.BCC;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SppTest {

	@AfterEach
	void noListener() {
		BCC.setAuthorizationListener(null);
	}

	/**
	 * acceptAndOpen blocks until a client arrives, so it runs on the common pool. An IOException
	 * is wrapped, which makes the future complete exceptionally and its get throw.
	 */
	private static CompletableFuture<StreamConnection> accept(StreamConnectionNotifier server) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return server.acceptAndOpen();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Connects without authentication or encryption, using the URL of the record that the local
	 * device keeps for this notifier.
	 */
	private static StreamConnection client(StreamConnectionNotifier server) throws IOException {
		ServiceRecord record = LocalDevice.getLocalDevice().getRecord(server);
		return (StreamConnection) Connector.open(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
	}

	/**
	 * A client of the server's record, and the connection that the server accepted for it.
	 */
	private static StreamConnection[] connect(StreamConnectionNotifier server) throws Exception {
		// The accept is started before the client opens, and the ten-second limit keeps a lost
		// connection from hanging the test.
		CompletableFuture<StreamConnection> accepted = accept(server);
		return new StreamConnection[] { client(server), accepted.get(10, TimeUnit.SECONDS) };
	}

	@Test
	void bytesGoBothWaysBetweenServerAndClient() throws Exception {
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(
				"btspp://localhost:1a2b3c4d5e6f40718293a4b5c6d7e8f9;name=Echo");
		StreamConnection[] ends = connect(server);
		StreamConnection client = ends[0];
		StreamConnection served = ends[1];

		DataOutputStream toServer = client.openDataOutputStream();
		toServer.writeUTF("ping");
		// The flush pushes the UTF bytes out before the other end blocks in readUTF.
		toServer.flush();
		assertEquals("ping", served.openDataInputStream().readUTF());
		served.openDataOutputStream().writeInt(42);
		DataInputStream fromServer = client.openDataInputStream();
		assertEquals(42, fromServer.readInt());

		// closing one end ends the stream of the other
		served.close();
		assertEquals(-1, fromServer.read());
		client.close();
		server.close();
	}

	@Test
	void aServerWithoutNameAndAShortUuidOpens() throws Exception {
		// ABCD1234 has eight hex digits, a 32-bit short UUID, and the URL gives no name parameter.
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:ABCD1234");
		StreamConnection[] ends = connect(server);
		ends[0].openOutputStream().write(7);
		assertEquals(7, ends[1].openInputStream().read());
		ends[0].close();
		server.close();
	}

	@Test
	void theAcceptedConnectionKnowsItsClientAndCanBeAuthorized() throws Exception {
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=Auth");
		StreamConnection[] ends = connect(server);
		StreamConnection served = ends[1];

		// The client runs in this JVM, so the peer of the accepted connection is the local device,
		// with the address and name expected below.
		RemoteDevice device = RemoteDevice.getRemoteDevice(served);
		assertEquals("00000000a11c", device.getBluetoothAddress());
		assertEquals("Tester", device.getFriendlyName(true));
		assertFalse(device.isAuthenticated());
		assertTrue(device.authenticate());
		assertTrue(device.isAuthenticated());

		// Without a listener authorize gives false, and with one that accepts only this record and
		// device it gives true.
		assertFalse(device.authorize(served), "no AuthorizationListener");
		assertFalse(device.isAuthorized(served));
		ServiceRecord offered = LocalDevice.getLocalDevice().getRecord(server);
		// The record is compared by identity, so the listener approves only the very object that
		// the local device holds for this server.
		BCC.setAuthorizationListener((remote, record) -> record == offered && remote.equals(device));
		assertTrue(device.authorize(served));
		assertTrue(device.isAuthorized(served));

		served.close();
		// Once closed, the connection no longer maps to a remote device.
		assertThrows(IOException.class, () -> RemoteDevice.getRemoteDevice(served));
		ends[0].close();
		server.close();
	}

	@Test
	void aRefusingListenerEndsTheConnectionOfAnAuthorizingServer() throws Exception {
		// The refusing listener is set before the notifier opens with authorize=true. The accept
		// future then fails, wrapped, hence Exception.class, and the client reads end of stream.
		BCC.setAuthorizationListener((remote, record) -> false);
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open(
				"btspp://localhost:1102;authorize=true");
		CompletableFuture<StreamConnection> accepted = accept(server);
		StreamConnection client = client(server);
		assertThrows(Exception.class, () -> accepted.get(10, TimeUnit.SECONDS));
		assertEquals(-1, client.openInputStream().read());
		server.close();
	}

	@Test
	void openingAChannelThatNobodyServesFails() throws Exception {
		// No server listens on channel 99 of 00000000a11c, and 0000000000ff is expected not to be
		// in range, so both opens fail.
		assertThrows(IOException.class, () -> Connector.open("btspp://00000000a11c:99"));
		assertThrows(IOException.class, () -> Connector.open("btspp://0000000000ff:1"));
		StreamConnectionNotifier server = (StreamConnectionNotifier) Connector.open("btspp://localhost:1103");
		StreamConnection client = client(server);
		server.close();
		client.close();
		// a closed server no longer accepts
		assertThrows(IOException.class, () -> client(server));
		assertThrows(IOException.class, server::acceptAndOpen);
	}
}
