/*
 * Tests each request type against an HttpTunnelServerImpl on a free port, with device 42 named
 * pump created before every test. The static send makes one HTTP request per call:
 * ConnectionRequest names the request, further headers come as name/value pairs, and a body is
 * added only when given. Ports opened by SERVER_CONFIG_INIT are read from server.getDevices()
 * under name|id|protocol. Reverse-tunnel tests connect to such a port, then learn the session id
 * from DEVICE_LISTEN. The static helpers are also used by HttpTunnelServerServiceTest.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each request type against a running server, with plain HTTP (no SSL context) and real sockets.
 */
public class TunnelRequestsTest {

	/**
	 * JUnit builds a new instance per test, so each test gets its own server.
	 */
	private HttpTunnelServerImpl server = new HttpTunnelServerImpl();
	private int port;

	@Before
	public void startServerWithDevice() throws IOException {
		// freePort closes its probe socket first, so another process could take the port before
		// init binds it.
		port = freePort();
		server.init(ConfigRulesTest.configs(HttpTunnelServerConfigs.PROPKEY_SERVER_PORT, Integer.toString(port)));
		// Every test relies on device 42 existing.
		assertEquals(200, send("CREATE_DEVICE_SESSION", null, "DeviceId", "42", "DeviceName", "pump").getResponseCode());
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	@Test
	public void createDeviceSessionAgainSaysItExists() throws IOException {
		HttpURLConnection again = send("CREATE_DEVICE_SESSION", null, "DeviceId", "42", "DeviceName", "pump");
		assertEquals(200, again.getResponseCode());
		// The reason comes back as the HTTP status message while the code stays 200.
		assertEquals("Device session for pump (42) already exists", again.getResponseMessage());
	}

	@Test
	public void serverConfigInitOpensAndRecordsAPort() throws IOException {
		int sshPort = openPort("ssh");
		// The key joins device name, id and protocol with "|"; the value is the port as text.
		assertEquals(Integer.toString(sshPort), server.getDevices().get("pump|42|ssh"));
		// The same entry is also written to device.properties in the working directory.
		assertTrue(readDeviceProperties().contains("pump|42|ssh=" + sshPort));
		new Socket("localhost", sshPort).close();
		// A second open for the same protocol is refused with a message, not opened again.
		HttpURLConnection again = send("SERVER_CONFIG_INIT", "again", "DeviceId", "42", "TunnelingProtocol", "ssh");
		assertEquals("A server socket for protocol ssh exists", again.getResponseMessage());
	}

	@Test
	public void reverseTunnelCarriesDataBothWays() throws Exception {
		// Connecting to the opened port makes the server accept it and queue an INIT_SESSION
		// exchange, which the next DEVICE_LISTEN returns as headers.
		try (Socket outside = new Socket("localhost", openPort("ssh"))) {
			HttpURLConnection listen = send("DEVICE_LISTEN", null, "DeviceId", "42");
			assertEquals("INIT_SESSION", listen.getHeaderField("ServerResponse"));
			assertEquals("ssh", listen.getHeaderField("TunnelingProtocol"));
			String sessionId = listen.getHeaderField("SessionID");

			outside.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
			// receive polls because the socket session's reading thread may not have stored the
			// bytes yet.
			assertEquals("ping", receive(sessionId));
			assertEquals(200, send("DEVICE_SEND_DATA", "pong", "DeviceId", "42", "SessionID", sessionId).getResponseCode());
			byte[] pong = new byte[4];
			// One read must return all four bytes.
			assertEquals(4, outside.getInputStream().read(pong));
			assertEquals("pong", new String(pong, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void emptyOrUnknownSessionDataAnswersNoContent() throws Exception {
		try (Socket outside = new Socket("localhost", openPort("ssh"))) {
			String sessionId = send("DEVICE_LISTEN", null, "DeviceId", "42").getHeaderField("SessionID");
			// 204 when the session has nothing buffered.
			HttpURLConnection nothing = send("DEVICE_RECEIVE_DATA", null, "DeviceId", "42", "SessionID", sessionId);
			assertEquals(204, nothing.getResponseCode());
			assertEquals("No data was sent", send("DEVICE_SEND_DATA", null, "DeviceId", "42", "SessionID", sessionId).getResponseMessage());
			// A random UUID matches no socket session of the device.
			HttpURLConnection unknown = send("DEVICE_SEND_DATA", "x", "DeviceId", "42", "SessionID", UUID.randomUUID().toString());
			assertEquals("No socket session found for device 42", unknown.getResponseMessage());
		}
	}

	@Test
	public void peerCloseIsToldOnTheNextListen() throws IOException {
		Socket outside = new Socket("localhost", openPort("ssh"));
		String sessionId = send("DEVICE_LISTEN", null, "DeviceId", "42").getHeaderField("SessionID");
		outside.close();
		HttpURLConnection listen = send("DEVICE_LISTEN", null, "DeviceId", "42");
		// The peer's close ends the socket session's read loop. The tunnel then reports it, and
		// the device learns of it as CLOSE_SESSION on the same session id.
		assertEquals("CLOSE_SESSION", listen.getHeaderField("ServerResponse"));
		assertEquals(sessionId, listen.getHeaderField("SessionID"));
		assertEquals("The connection was closed by the peer", listen.getHeaderField("RequestReason"));
	}

	@Test
	public void closeSessionClosesTheSocket() throws IOException {
		try (Socket outside = new Socket("localhost", openPort("ssh"))) {
			String sessionId = send("DEVICE_LISTEN", null, "DeviceId", "42").getHeaderField("SessionID");
			assertEquals(200, send("CLOSE_SESSION", "done", "DeviceId", "42", "SessionID", sessionId).getResponseCode());
			// -1 is end of stream: the server closed its side of the socket.
			assertEquals(-1, outside.getInputStream().read());
		}
	}

	@Test
	public void initSessionProblemsAreToldOnTheNextListen() throws IOException {
		// With no config for dds, INIT_SESSION still answers 200; the failure arrives as a
		// CLOSE_SESSION with a reason on the next listen.
		HttpURLConnection listen = initSessionAndListen("dds");
		assertEquals("CLOSE_SESSION", listen.getHeaderField("ServerResponse"));
		assertEquals("No configuration for protocol dds", listen.getHeaderField("RequestReason"));

		// freePort leaves nothing listening, so connecting to this port fails.
		int closedPort = freePort();
		// Registered as "DDS" while INIT_SESSION asks for "dds"; the assertion below expects a
		// match regardless of case.
		server.addTunnelProtocolConfig(new ServerTunnelProtocolConfig(ConfigRulesTest.configs(
				ServerTunnelProtocolConfig.PROPKEY_PROTOCOL, "DDS", ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT, Integer.toString(closedPort))));
		listen = initSessionAndListen("dds");
		assertEquals("Unable to connect to port " + closedPort, listen.getHeaderField("RequestReason"));
	}

	@Test
	public void serverConfigCloseFreesThePort() throws Exception {
		int sshPort = openPort("ssh");
		assertEquals(200, send("SERVER_CONFIG_CLOSE", "bye", "DeviceId", "42", "TunnelingProtocol", "ssh").getResponseCode());
		// The port closes only once the accept thread wakes, so this polls.
		assertRefused(sshPort);
		assertFalse(readDeviceProperties().contains("ssh"));
	}

	@Test
	public void destroyDeviceSessionClosesItsPortsAndSockets() throws Exception {
		int sshPort = openPort("ssh");
		try (Socket outside = new Socket("localhost", sshPort)) {
			send("DEVICE_LISTEN", null, "DeviceId", "42");
			assertEquals(200, send("DESTROY_DEVICE_SESSION", null, "DeviceId", "42").getResponseCode());
			// Destroying the device closes its socket sessions, which the peer sees as end of
			// stream.
			assertEquals(-1, outside.getInputStream().read());
		}
		assertRefused(sshPort);
		// The device no longer exists, so listen answers 204.
		assertEquals(204, send("DEVICE_LISTEN", null, "DeviceId", "42").getResponseCode());
	}

	@Test
	public void badRequestsAnswer400WithTheReason() throws IOException {
		// No ConnectionRequest header at all.
		HttpURLConnection noRequest = send(null, null, "DeviceId", "42");
		assertEquals(400, noRequest.getResponseCode());
		assertTrue(noRequest.getResponseMessage().startsWith("Missing header information:"));
		// Device 43 without a DeviceName header.
		HttpURLConnection noName = send("CREATE_DEVICE_SESSION", null, "DeviceId", "43");
		assertEquals(400, noName.getResponseCode());
		assertTrue(noName.getResponseMessage().contains("Device Name: null"));
		// A name that matches no RequestType maps to UNKNOWN and gets 400.
		HttpURLConnection unknown = send("OPEN_SESAME", null, "DeviceId", "42");
		assertEquals(400, unknown.getResponseCode());
		assertEquals("Request Not found", unknown.getResponseMessage());
	}

	private HttpURLConnection initSessionAndListen(String protocol) throws IOException {
		String sessionId = UUID.randomUUID().toString();
		assertEquals(200, send("INIT_SESSION", null, "DeviceId", "42", "SessionID", sessionId, "TunnelingProtocol", protocol).getResponseCode());
		HttpURLConnection listen = send("DEVICE_LISTEN", null, "DeviceId", "42");
		assertEquals(sessionId, listen.getHeaderField("SessionID"));
		return listen;
	}

	private int openPort(String protocol) throws IOException {
		assertEquals(200, send("SERVER_CONFIG_INIT", "test", "DeviceId", "42", "TunnelingProtocol", protocol).getResponseCode());
		// If the key is missing, parseInt gets null and throws NumberFormatException.
		return Integer.parseInt(server.getDevices().get("pump|42|" + protocol));
	}

	private String receive(String sessionId) throws Exception {
		// Up to 50 tries 50 ms apart, about 2.5 s. Returns null if no data came, which fails the
		// caller's assertEquals.
		for (int i = 0; i < 50; i++) {
			HttpURLConnection data = send("DEVICE_RECEIVE_DATA", null, "DeviceId", "42", "SessionID", sessionId);
			if (data.getResponseCode() == 200) {
				return read(data.getInputStream());
			}
			Thread.sleep(50);
		}
		return null;
	}

	HttpURLConnection send(String request, String body, String... headers) throws IOException {
		return send(port, request, body, headers);
	}

	static HttpURLConnection send(int port, String request, String body, String... headers) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		if (request != null) {
			conn.setRequestProperty("ConnectionRequest", request);
		}
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			// setDoOutput must come before getOutputStream; writing a body turns the request from
			// GET into POST.
			conn.setDoOutput(true);
			conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		// Sends the request and reads the status without throwing on 4xx, so tests can inspect
		// error codes and messages.
		conn.getResponseCode();
		return conn;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static int freePort() throws IOException {
		// Port 0 picks a free ephemeral port; try-with-resources closes the socket before its
		// number is used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String readDeviceProperties() throws IOException {
		// Relative path, resolved against the working directory the tests run in.
		return new String(Files.readAllBytes(Paths.get("device.properties")), StandardCharsets.UTF_8);
	}

	/**
	 * A server socket closed while its thread is in accept closes once that thread wakes.
	 */
	private static void assertRefused(int closedPort) throws Exception {
		// 50 tries 50 ms apart, about 2.5 s.
		for (int i = 0; i < 50; i++) {
			try {
				// A successful connect means the port still listens, so close it and retry.
				new Socket("localhost", closedPort).close();
			} catch (ConnectException e) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("port " + closedPort + " still open");
	}
}
