package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.server.api.HttpTunnelException;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checked protocol name and socket port for one tunnel protocol. Any invalid value throws from the
 * constructor, so no partial config is ever returned.
 */
public class ServerTunnelProtocolConfig {
    public static final String PROPKEY_PROTOCOL = "com.ge.dspmicro.httptunnel.server.protocol.name";
    public static final String PROPKEY_SOCKET_PORT = "com.ge.dspmicro.httptunnel.server.protocol.port";
    
    private static Logger _logger = LoggerFactory.getLogger(ServerTunnelProtocolConfig.class);
    private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

    private String protocol;
    private int socketPort;

    public ServerTunnelProtocolConfig(Hashtable<String, String> configs) {
        // The protocol is checked first, so a missing protocol is reported even when the port is
        // also bad.
        setProtocol(configs.get(PROPKEY_PROTOCOL));
        setSocketPort(configs.get(PROPKEY_SOCKET_PORT));

        if (_logger.isDebugEnabled()) {
            _logger.debug(this.toString());
        }
    }

    private void setSocketPort(String socketPort) {
        if (socketPort == null || socketPort.length() == 0 ) {
            String errMsg = _resources.getString("ServerTunnelProtocolConfig.no.config", PROPKEY_SOCKET_PORT);
            throw new HttpTunnelException(errMsg);
        }
        try {
            this.socketPort = Integer.parseInt(socketPort);
        } catch (NumberFormatException e) {
            String errMsg = _resources.getString("ServerTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT);
            throw new HttpTunnelException(errMsg);
        }
        // Outside 1 to 65535 is rejected, so the default "0" must be replaced. Below 1024 is only
        // warned about and still accepted.
        if (this.socketPort < 1 || this.socketPort > 65535) {
            String errMsg = _resources.getString("ServerTunnelProtocolConfig.bad.config", PROPKEY_SOCKET_PORT);
            throw new HttpTunnelException(errMsg);
        } else if (this.socketPort < 1024) {
            String warnMsg = _resources.getString("ServerTunnelProtocolConfig.privileged.port", this.socketPort);
            _logger.warn(warnMsg);
        }
    }

    private void setProtocol(String protocol) {
        if (protocol == null || protocol.length() == 0 ) {
            String errMsg = _resources.getString("ServerTunnelProtocolConfig.no.config", PROPKEY_PROTOCOL);
            throw new HttpTunnelException(errMsg);
        }
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getSocketPort() {
        return socketPort;
    }

    @Override
    public String toString() {
        return "HttpTunnel Configuratios: \n\t Protocol: "+
                protocol + "\n\t Socket Port: "+
                socketPort ;
    }
}
