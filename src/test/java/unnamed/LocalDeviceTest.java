package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;

import org.junit.jupiter.api.Test;

class LocalDeviceTest {

	@Test
	void theLocalDeviceHasTheSettingsOfItsJvm() throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		assertEquals("00000000a11c", local.getBluetoothAddress());
		assertEquals("Tester", local.getFriendlyName());
		DeviceClass cod = local.getDeviceClass();
		assertEquals(0x5A0000, cod.getServiceClasses());
		assertEquals(0x0200, cod.getMajorDeviceClass());
		assertEquals(0x0C, cod.getMinorDeviceClass());
		assertEquals("1500", LocalDevice.getProperty("bt.inquiry.ms"));
	}

	@Test
	void discoverableModes() throws Exception {
		LocalDevice local = LocalDevice.getLocalDevice();
		local.setDiscoverable(DiscoveryAgent.GIAC);
		assertEquals(DiscoveryAgent.GIAC, local.getDiscoverable());
		local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
		assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, local.getDiscoverable());
		// the radio keeps only on or off
		local.setDiscoverable(DiscoveryAgent.LIAC + 1);
		assertEquals(DiscoveryAgent.GIAC, local.getDiscoverable());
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
		Recorder after = new Recorder();
		agent.startInquiry(DiscoveryAgent.GIAC, after);
		assertEquals(DiscoveryListener.INQUIRY_COMPLETED, after.completion());
		assertNull(after.device(peer.address));
	}
}
