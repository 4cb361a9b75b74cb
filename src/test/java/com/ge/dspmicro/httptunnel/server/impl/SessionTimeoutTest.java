/*
 * Runs a SessionTimeoutManager with a 300 ms timeout over two devices. One device is touched every
 * 50 ms; after about a second the untouched device must be destroyed and the touched one kept.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;

import org.junit.Test;

public class SessionTimeoutTest {

	@Test
	public void idleDeviceIsDestroyedAndListeningOneSpared() throws InterruptedException {
		DeviceSessionManager manager = new DeviceSessionManager(new HttpTunnelServerImpl());
		manager.createDeviceSession("pump", "idle");
		manager.createDeviceSession("valve", "listening");
		// 300 ms timeout → check every 30 ms; 20 × 50 ms ≈ 1 s is over three timeouts for the idle
		// device.
		SessionTimeoutManager timeoutManager = new SessionTimeoutManager(manager, 300);
		timeoutManager.addSession("idle");
		timeoutManager.addSession("listening");
		new Thread(timeoutManager).start();
		try {
			for (int i = 0; i < 20; i++) {
				manager.updateSessionClientConnect("listening");
				Thread.sleep(50);
			}
			assertNull(manager.getDeviceSession("idle"));
			assertNotNull(manager.getDeviceSession("listening"));
		} finally {
			timeoutManager.stopSessionTimeoutManager();
			manager.destroy();
		}
	}
}
