/*
 * Tests the local device as configured by this JVM's system properties: its address, name, class,
 * discoverable modes and a property read before first use. It then checks, through a second JVM,
 * that devices in range see each other and that a killed JVM stops answering inquiries. The last
 * test updates the record of an OBEX server and watches it through a local service search, then
 * checks that closing the server withdraws it. All tests share the one LocalDevice of this JVM.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.net.URLClassLoader;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.jupiter.api.Test;

class LocalDeviceTest {

	@Test
	void theLocalDeviceHasTheSettingsOfItsJvm() throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		// Address, name and class are the values this test JVM was started with.
		assertEquals("00000000a11c", local.getBluetoothAddress());
		assertEquals("Tester", local.getFriendlyName());
		DeviceClass cod = local.getDeviceClass();
		// Service, major and minor parts together make the class 0x5A020C (0x5A0000 | 0x0200 |
		// 0x0C).
		assertEquals(0x5A0000, cod.getServiceClasses());
		assertEquals(0x0200, cod.getMajorDeviceClass());
		assertEquals(0x0C, cod.getMinorDeviceClass());
		assertEquals("1500", LocalDevice.getProperty("bt.inquiry.ms"));

		// a class loader of its own has LocalDevice as a new program has it, before getLocalDevice
		URL classes = LocalDevice.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent keeps the loader from delegating, so the class and its static state load
		// anew.
		try (URLClassLoader fresh = new URLClassLoader(new URL[] { classes }, null)) {
			assertEquals("Tester", fresh.loadClass(LocalDevice.class.getName())
					.getMethod("getProperty", String.class).invoke(null, "bt.name"));
		}
	}

	/**
	 * Each mode is set and read back. The access codes outside the allowed range are rejected, and
	 * the device is left not discoverable for the tests that follow.
	 */
	@Test
	void discoverableModes() throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		assertEquals(DiscoveryAgent.GIAC, local.getDiscoverable());
		local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, local.getDiscoverable());
		// the radio keeps only on or off
		local.setDiscoverable(DiscoveryAgent.LIAC + 1);
		// LIAC + 1 is still an inquiry access code, so it is accepted and reads back as GIAC.
		assertEquals(DiscoveryAgent.GIAC, local.getDiscoverable());
		// One past the top of the access code range, and 1, which is neither NOT_DISCOVERABLE nor
		// an access code, are both refused.
		assertThrows(IllegalArgumentException.class, () -> local.setDiscoverable(0x9E8B40));
		assertThrows(IllegalArgumentException.class, () -> local.setDiscoverable(1));
		local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
	}

	@Test
	void twoJvmsSeeEachOthersStateUntilOneEnds() throws Exception {
		Peer peer = Peer.start();
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		Recorder found = new Recorder();
		agent.startInquiry(DiscoveryAgent.GIAC, found);
		assertEquals(DiscoveryListener.INQUIRY_COMPLETED, found.completion());
		assertNotNull(found.device(peer.address));
		assertEquals("Peer", found.device(peer.address).getFriendlyName(false));

		// a JVM killed at once leaves its entry behind, but no longer answers
		peer.kill();
		// The second inquiry runs after the kill, so the peer's leftover entry must not be
		// reported.
		Recorder after = new Recorder();
		agent.startInquiry(DiscoveryAgent.GIAC, after);
		assertEquals(DiscoveryListener.INQUIRY_COMPLETED, after.completion());
		// The peer needs no stop here; kill has already ended its process.
		assertNull(after.device(peer.address));
	}

	/**
	 * Registers a btgoep server, updates its record and checks that a local search sees the
	 * change. Only the server's own record may be updated, and once the server is closed the
	 * record is gone.
	 */
	@Test
	void updateRecordRepublishesTheRecordOfAnObexServer() throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		UUID uuid = new UUID("0b5e55400a1b4c2d9e8f001122334455", false);
		SessionNotifier server = (SessionNotifier) Connector.open("btgoep://localhost:" + uuid + ";name=Update");
		// The acceptor ignores the exception it gets when the server is closed at the end.
		Thread acceptor = new Thread(() -> {
			try {
				server.acceptAndOpen(new ServerRequestHandler());
			} catch (Exception e) {
			}
		});
		acceptor.start();
		ServiceRecordImpl record = (ServiceRecordImpl) local.getRecord(server);
		// Updating before registration would have no published record to replace, so the test
		// waits.
		while (!ConnectionRegistry.hasRecord(record))
			Thread.sleep(10); // registered on the first acceptAndOpen
		record.setAttributeValue(0x0300, new DataElement(DataElement.STRING, "updated"));
		local.updateRecord(record);

		Recorder found = new Recorder();
		// Searching the local address lets this JVM find its own published record.
		local.getDiscoveryAgent().searchServices(null, new UUID[] { uuid }, new RemoteDevice(local.getBluetoothAddress()), found);
		assertEquals(DiscoveryListener.SERVICE_SEARCH_COMPLETED, found.completion());
		assertEquals("updated", found.records.get(0).getAttributeValue(0x0300).getValue());
		// A record obtained from a search is not one of this device's server records, so
		// updateRecord refuses it.
		assertThrows(IllegalArgumentException.class, () -> local.updateRecord(found.records.get(0)));
		assertThrows(NullPointerException.class, () -> local.getRecord(null));

		server.close();
		Recorder gone = new Recorder();
		local.getDiscoveryAgent().searchServices(null, new UUID[] { uuid }, new RemoteDevice(local.getBluetoothAddress()), gone);
		// Closing the notifier withdraws its record, so the same search now finds none.
		assertEquals(DiscoveryListener.SERVICE_SEARCH_NO_RECORDS, gone.completion());
	}
}
