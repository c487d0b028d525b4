/*
 * Checks how Connector and the two URL parsers read Bluetooth URLs. Connector refuses other
 * schemes and malformed URLs. ServerUrlParser splits a server URL into ADDRESS, UUID and
 * parameters, and GoepUrlParser splits a client URL into ADDRESS, CHANNEL and parameters, with
 * defaults for absent flags.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;

import org.junit.jupiter.api.Test;

class UrlTest {

	@Test
	void connectorOpensOnlyItsSchemes() {
		IOException e = assertThrows(IOException.class, () -> Connector.open("socket://localhost:80"));
		// The message names the scheme that was refused.
		assertTrue(e.getMessage().contains("socket"));
		// A URL without // gives IOException, while a bad UUID or a five-digit address gives
		// IllegalArgumentException.
		assertThrows(IOException.class, () -> Connector.open("btspp:localhost:1101"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("btspp://localhost:0x1101"));
		assertThrows(IllegalArgumentException.class, () -> Connector.open("btgoep://12345:1"));
	}

	@Test
	void serverAndClientUrlsGiveTheirParts() {
		Hashtable server = ServerUrlParser.parseUrl("localhost:1101;name=Echo;authorize=true;master=yes");
		assertEquals("localhost", server.get("ADDRESS"));
		assertEquals("1101", server.get("UUID"));
		assertEquals("Echo", server.get("name"));
		assertEquals("true", server.get("authorize"));
		// master=yes is not true, so it is stored as false.
		assertEquals("false", server.get("master"));

		Hashtable client = GoepUrlParser.parseConnectionUrl("00000000A11C:5;authenticate=true");
		assertEquals("00000000A11C", client.get("ADDRESS"));
		assertEquals("5", client.get("CHANNEL"));
		assertEquals("true", client.get("authenticate"));
		// encrypt is absent from the URL, so it is filled with false.
		assertEquals("false", client.get("encrypt"));

		// Rejected are a URL with no colon part, a g in the address, five as UUID, a parameter
		// without a value, and a non-numeric channel.
		assertThrows(IllegalArgumentException.class, () -> ServerUrlParser.parseUrl("localhost"));
		assertThrows(IllegalArgumentException.class, () -> ServerUrlParser.parseUrl("00000000a11g:5"));
		assertThrows(IllegalArgumentException.class, () -> ServerUrlParser.parseUrl("00000000a11c:five"));
		assertThrows(IllegalArgumentException.class, () -> GoepUrlParser.parseConnectionUrl("localhost:1101;name"));
		assertThrows(IllegalArgumentException.class, () -> GoepUrlParser.parseConnectionUrl("localhost:xyz"));
	}
}
