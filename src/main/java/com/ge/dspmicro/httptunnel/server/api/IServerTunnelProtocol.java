package com.ge.dspmicro.httptunnel.server.api;

import com.ge.dspmicro.httptunnel.server.impl.ServerTunnelProtocolConfig;

/**
 * A tunneling protocol whose sessions the Server connects to a local socket port
 */
public interface IServerTunnelProtocol {

	/**
	 * @return the protocol name and socket port of this protocol
	 */
	ServerTunnelProtocolConfig getProtocolConfig();

}
