/*
 * Checks how the server port and each protocol's name and socket port are validated. Each case
 * builds a table from key/value pairs and matches the HttpTunnelException message exactly, so any
 * change to a message breaks these tests. The configs helper is also used by the other tests in
 * this package.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ge.dspmicro.httptunnel.server.api.HttpTunnelException;

import java.util.Hashtable;

import org.junit.Test;

public class ConfigRulesTest {

	private static final String PORT = HttpTunnelServerConfigs.PROPKEY_SERVER_PORT;
	private static final String NAME = ServerTunnelProtocolConfig.PROPKEY_PROTOCOL;
	private static final String SOCKET_PORT = ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT;

	@Test
	public void serverPortMustBeAPortNumber() {
		// With no pairs, the table is empty.
		assertRejected("No value for " + PORT, true);
		assertRejected("The value of " + PORT + " is not a number", true, PORT, "ssl");
		// 70000 is above 65535, so it must be rejected for its range even though it parses as a
		// number.
		assertRejected("Port 70000 is not between 0 and 65535", true, PORT, "70000");
		assertEquals(8443, new HttpTunnelServerConfigs(configs(PORT, "8443")).getServerPort());
	}

	@Test
	public void protocolNeedsANameAndAPortNumber() {
		// The socket port is invalid too, but the expected message names the missing name, so the
		// name must be checked first.
		assertRejected("No value for " + NAME, false, SOCKET_PORT, "70000");
		assertRejected("No value for " + SOCKET_PORT, false, NAME, "ssh");
		assertRejected("The value of " + SOCKET_PORT + " is not a valid port", false, NAME, "ssh", SOCKET_PORT, "x");
		assertRejected("The value of " + SOCKET_PORT + " is not a valid port", false, NAME, "ssh", SOCKET_PORT, "70000");
		ServerTunnelProtocolConfig config = new ServerTunnelProtocolConfig(configs(NAME, "ssh", SOCKET_PORT, "22"));
		assertEquals(22, config.getSocketPort());
	}

	/**
	 * server picks which constructor runs: the server configs or a protocol config.
	 */
	private static void assertRejected(String message, boolean server, String... keyValues) {
		try {
			if (server) {
				new HttpTunnelServerConfigs(configs(keyValues));
			} else {
				new ServerTunnelProtocolConfig(configs(keyValues));
			}
			// fail throws an AssertionError, which the HttpTunnelException catch does not take, so
			// an accepted config fails the test.
			fail("accepted " + String.join(",", keyValues));
		} catch (HttpTunnelException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Reads arguments as key, value, key, value. An odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Hashtable<String, String> configs(String... keyValues) {
		Hashtable<String, String> configs = new Hashtable<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			configs.put(keyValues[i], keyValues[i + 1]);
		}
		return configs;
	}
}
