/*
 * Tests inquiry, service search and service selection against one discoverable peer device,
 * started once in a second JVM for the whole class. Each test finds the peer through the shared
 * discovery agent, then searches its records by UUID, and opens the connection URL a record gives.
 * It also checks that record updates made in the peer reach both a fresh search and populateRecord
 * on an older record. The inquire, search and assertEchoes helpers hold the assertions the tests
 * repeat.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inquiry and service search against a second JVM, a discoverable device with an echo and a store
 * service.
 */
class DiscoveryTest {
	/**
	 * The peer's echo service UUID, built from the same hex string the peer registers under.
	 */
	private static final UUID ECHO = new UUID(Peer.ECHO_UUID, false);

	private static final UUID STORE = new UUID(Peer.STORE_UUID, false);

	/**
	 * One peer process serves every test in the class; it is started before all tests and stopped
	 * after them.
	 */
	private static Peer peer;

	/**
	 * Obtained once from the local device and shared by all tests, so an inquiry left running by
	 * one test would affect the next.
	 */
	private static DiscoveryAgent agent;

	@BeforeAll
	static void startPeer() throws Exception {
		peer = Peer.start();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
	}

	@AfterAll
	static void stopPeer() throws Exception {
		peer.stop();
	}

	/**
	 * Runs a general inquiry to completion and returns the peer's RemoteDevice. It fails unless
	 * the peer is found and reports the expected major device class.
	 */
	private static RemoteDevice inquire() throws Exception {
		Recorder found = new Recorder();
		agent.startInquiry(DiscoveryAgent.GIAC, found);
		assertEquals(DiscoveryListener.INQUIRY_COMPLETED, found.completion());
		RemoteDevice device = found.device(peer.address);
		assertNotNull(device);
		// The peer is started with class 0x200404, and masking with 0x1F00 keeps the major class
		// bits, giving 0x0400; the classes list is read at the same index as the device list.
		assertEquals(Peer.DEVICE_CLASS & 0x1F00, found.classes.get(found.devices.indexOf(device)).getMajorDeviceClass());
		return device;
	}

	/**
	 * Searches one device for a single UUID, with a null attribute set, and asserts how the search
	 * ends. Completed, no-records and not-reachable endings all come back through this helper.
	 */
	private static Recorder search(UUID uuid, RemoteDevice device, int completion) throws Exception {
		Recorder found = new Recorder();
		agent.searchServices(null, new UUID[] { uuid }, device, found);
		assertEquals(completion, found.completion());
		return found;
	}

	/**
	 * Opens a stream connection, writes one UTF string and expects the same string back, which
	 * only the peer's echo service does.
	 */
	private static void assertEchoes(String url) throws Exception {
		StreamConnection conn = (StreamConnection) Connector.open(url);
		DataOutputStream out = conn.openDataOutputStream();
		out.writeUTF("echo");
		out.flush();
		assertEquals("echo", new DataInputStream(conn.openInputStream()).readUTF());
		conn.close();
	}

	@Test
	void anInquiryFindsThePeerAndCachesIt() throws Exception {
		RemoteDevice device = inquire();
		assertEquals("Peer", device.getFriendlyName(false));
		// A device found by inquiry must then be listed among the cached devices.
		assertTrue(Arrays.asList(agent.retrieveDevices(DiscoveryAgent.CACHED)).contains(device));
		// Nothing is preknown in this setup, so the PREKNOWN list is null rather than empty.
		assertNull(agent.retrieveDevices(DiscoveryAgent.PREKNOWN));
	}

	@Test
	void anInquiryRunsAloneAndCanBeCancelled() throws Exception {
		Recorder found = new Recorder();
		agent.startInquiry(DiscoveryAgent.GIAC, found);
		// Only one inquiry may run at a time, so a second start while the first runs must throw.
		assertThrows(BluetoothStateException.class, () -> agent.startInquiry(DiscoveryAgent.GIAC, new Recorder()));
		assertTrue(agent.cancelInquiry(found));
		// A cancelled inquiry reports INQUIRY_TERMINATED instead of INQUIRY_COMPLETED.
		assertEquals(DiscoveryListener.INQUIRY_TERMINATED, found.completion());
	}

	@Test
	void aSearchFindsTheRecordOfAUuidAndItsUrlOpens() throws Exception {
		RemoteDevice device = inquire();
		Recorder found = search(ECHO, device, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
		// Exactly one record matches the echo UUID; the store service uses another UUID.
		assertEquals(1, found.records.size());
		ServiceRecord record = found.records.get(0);
		assertEquals(device, record.getHostDevice());
		// The name given in the peer's btspp URL comes back as attribute 0x0100 of the record.
		assertEquals("PeerEcho", record.getAttributeValue(0x0100).getValue());
		assertEchoes(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

		// A UUID that no service registers ends the search with no records, while an address with
		// no device behind it ends it as not reachable.
		search(new UUID(0xBEEFL), device, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
		search(ECHO, new RemoteDevice("0000000000ff"), DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE);
	}

	@Test
	void selectServiceGivesAUrlThatOpens() throws Exception {
		// selectService finds the peer's echo URL by UUID alone, with no device given; for an
		// unknown UUID it returns null.
		assertEchoes(agent.selectService(ECHO, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
		assertNull(agent.selectService(new UUID(0xBEEFL), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
	}

	@Test
	void anUpdatedRecordIsSeenByANewSearchAndByPopulateRecordOfEachService() throws Exception {
		RemoteDevice device = inquire();
		ServiceRecord before = search(ECHO, device, DiscoveryListener.SERVICE_SEARCH_COMPLETED).records.get(0);
		ServiceRecord store = search(STORE, device, DiscoveryListener.SERVICE_SEARCH_COMPLETED).records.get(0);
		String echoUrl = before.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		String storeUrl = store.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		// The attribute is absent until the peer is told to update.
		assertNull(before.getAttributeValue(0x0300));

		// The peer answers with this line only after it has updated both of its records.
		assertEquals("updated", peer.send("update"));
		ServiceRecord after = search(ECHO, device, DiscoveryListener.SERVICE_SEARCH_COMPLETED).records.get(0);
		assertEquals("updated", after.getAttributeValue(0x0300).getValue());
		// The old record, refreshed in place, gets the new attribute. It must then hold the same
		// IDs as a fresh search and keep its name and URL.
		assertTrue(before.populateRecord(new int[] { 0x0300 }));
		assertEquals("updated", before.getAttributeValue(0x0300).getValue());
		assertArrayEquals(after.getAttributeIDs(), before.getAttributeIDs());
		assertEquals("PeerEcho", before.getAttributeValue(0x0100).getValue());
		assertEquals(echoUrl, before.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

		// Only 0x0004 is requested here, yet the assertions below expect the new 0x0300 too, so
		// populateRecord on the store record must bring in the whole updated record.
		assertTrue(store.populateRecord(new int[] { 0x0004 }));
		assertEquals("updated", store.getAttributeValue(0x0300).getValue());
		assertEquals("PeerStore", store.getAttributeValue(0x0100).getValue());
		assertEquals(storeUrl, store.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
	}
}
