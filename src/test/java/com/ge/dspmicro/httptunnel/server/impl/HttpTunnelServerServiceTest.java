/*
 * Drives HttpTunnelServerService as a component: its SSL supplier is set, a protocol is bound,
 * then it is activated and deactivated. The ComponentContext is a proxy that answers only
 * getProperties. One test checks that INIT_SESSION connects to a bound protocol's local port and
 * that DEVICE_SEND_DATA bytes arrive there. Another checks that requests are still served after
 * activation from a daemon thread group. A third reads the component descriptor.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.UUID;

import org.junit.Test;
import org.osgi.service.component.ComponentContext;

/**
 * The components activated and bound in the order SCR uses.
 */
public class HttpTunnelServerServiceTest {

	@Test
	public void initSessionReachesTheBoundProtocolPort() throws Exception {
		HttpTunnelServerService service = new HttpTunnelServerService();
		service.setSSLContext(() -> null);
		// Port 0 gets a free port from the OS. The protocol config points at it, so the tunnel's
		// connection lands on this listener.
		try (ServerSocket protocolPort = new ServerSocket(0)) {
			ServerTunnelProtocolService protocol = new ServerTunnelProtocolService();
			protocol.activate(context(ServerTunnelProtocolConfig.PROPKEY_PROTOCOL, "dds",
					ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT, Integer.toString(protocolPort.getLocalPort())));
			service.addTunnelProtocolConfig(protocol);
			int port = TunnelRequestsTest.freePort();
			service.activate(context(HttpTunnelServerConfigs.PROPKEY_SERVER_PORT, Integer.toString(port)));
			try {
				// The device must exist before INIT_SESSION can name it.
				TunnelRequestsTest.send(port, "CREATE_DEVICE_SESSION", null, "DeviceId", "42", "DeviceName", "pump");
				String sessionId = UUID.randomUUID().toString();
				TunnelRequestsTest.send(port, "INIT_SESSION", null, "DeviceId", "42", "SessionID", sessionId, "TunnelingProtocol", "dds");
				// accept blocks until the server connects to the protocol port, which shows that
				// INIT_SESSION opened the connection.
				try (Socket tunnelled = protocolPort.accept()) {
					TunnelRequestsTest.send(port, "DEVICE_SEND_DATA", "hello", "DeviceId", "42", "SessionID", sessionId);
					byte[] hello = new byte[5];
					// One read must return all five bytes for this to pass.
					assertEquals(5, tunnelled.getInputStream().read(hello));
					assertEquals("hello", new String(hello, "UTF-8"));
				}
			} finally {
				service.deactivate(null);
			}
		}
	}

	/**
	 * The timeout turns a server that stopped answering into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void keepsServingAfterIdleWorkersEndWhenActivatedInADaemonThreadGroup() throws Exception {
		// A daemon thread group can be destroyed once its last thread ends, after which no thread
		// can be added to it. Serving must therefore not depend on starting new threads in this
		// group later.
		ThreadGroup configAdminGroup = new ThreadGroup("Configuration Admin");
		configAdminGroup.setDaemon(true);
		HttpTunnelServerService service = new HttpTunnelServerService();
		service.setSSLContext(() -> null);
		int port = TunnelRequestsTest.freePort();
		Thread activator = new Thread(configAdminGroup,
				() -> service.activate(context(HttpTunnelServerConfigs.PROPKEY_SERVER_PORT, Integer.toString(port))));
		activator.start();
		// join makes the activator thread end before any request, so the group is left with only
		// the server's own threads.
		activator.join();
		try {
			// A connection that ends, as curl's does, and a pause in which its idle worker ends too.
			new Socket("localhost", port).close();
			Thread.sleep(2000);
			assertEquals(200, TunnelRequestsTest.send(port, "CREATE_DEVICE_SESSION", null, "DeviceId", "42", "DeviceName", "pump").getResponseCode());
		} finally {
			service.deactivate(null);
		}
	}

	@Test
	public void configChangesReachModifiedInsteadOfARestart() throws Exception {
		// The descriptor is found under OSGI-INF by the service's PID.
		try (InputStream in = getClass().getResourceAsStream("/OSGI-INF/" + HttpTunnelServerService.SERVICE_PID + ".xml")) {
			String descriptor = TunnelRequestsTest.read(in);
			// modified="modified" declares a modified method, so Declarative Services hands
			// configuration changes to it instead of deactivating and reactivating the component.
			assertTrue(descriptor, descriptor.contains("modified=\"modified\""));
		}
	}

	private static ComponentContext context(String... keyValues) {
		// Copies the String table into an Object-valued one, the type getProperties returns.
		Hashtable<String, Object> properties = new Hashtable<String, Object>(ConfigRulesTest.configs(keyValues));
		return (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(), new Class<?>[] { ComponentContext.class },
				(proxy, method, args) -> {
					// Any other call on the context throws, so an unexpected use of it fails the
					// test.
					if (!method.getName().equals("getProperties")) {
						throw new UnsupportedOperationException(method.getName());
					}
					return properties;
				});
	}
}
