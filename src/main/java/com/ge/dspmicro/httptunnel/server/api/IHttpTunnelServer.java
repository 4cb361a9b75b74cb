package com.ge.dspmicro.httptunnel.server.api;

import java.util.Map;

/**
 * This is the interface to the DSPMicro http tunneling Server
 */
public interface IHttpTunnelServer {
	
	/**
	 * This returns the list of client session devices
	 * @return map of device information that is key:deviceName|deviceId|tunnelingProtocol and value:remotePort
	 */
	Map<String, String> getDevices();
	
}
