package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.server.api.HttpTunnelException;
import com.ge.dspmicro.httptunnel.server.api.IHttpTunnelServer;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one HTTP tunnel server. Fields are filled by init and cleared by destroy;
 * deviceSessionManager is null outside that span, so getDevices needs init first.
 */
public class HttpTunnelServerImpl implements IHttpTunnelServer {
    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerImpl.class);
    private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

    private HttpTunnelServerConfigs httpTunnelConfigs;
    private int port;
    private HttpServer tunnelServer;
    private String serverInfo = "HttpTunnelServer/1.1";
    private HttpTunnelHandler handler;
    /**
     * Concurrent because protocol configs are added and removed by reference callbacks while the
     * server may be running.
     */
    private Map<String, ServerTunnelProtocolConfig> protocolConfigSockets = new ConcurrentHashMap<>();
    private DeviceSessionManager deviceSessionManager;
    private SSLContext sslContext;

    public void init(Hashtable<String,String> configs) {
        httpTunnelConfigs = new HttpTunnelServerConfigs(configs);

        port = httpTunnelConfigs.getServerPort();
        deviceSessionManager = new DeviceSessionManager(this);

        handler = new HttpTunnelHandler(deviceSessionManager);
        // Must follow the handler and session manager, and setSslContext must come earlier,
        // because getServer reads those fields when it builds the server.
        // The server's worker thread group takes the daemon state of the caller's group, and a daemon
        // group is destroyed once its idle workers end, after which no connection is served. The
        // caller's group is a daemon one when Configuration Admin activates the service, so it is
        // not a daemon while the server is built.
        ThreadGroup callerGroup = Thread.currentThread().getThreadGroup();
        boolean daemonGroup = callerGroup.isDaemon();
        callerGroup.setDaemon(false);
        tunnelServer = getServer();
        callerGroup.setDaemon(daemonGroup);

        try {
            tunnelServer.start();
        } catch (IOException e) {
            String errMsg = _resources.getString("HttpTunnelServerImpl.error.server.start", Integer.toString(port));
            // Start failure, such as a port already in use, is rethrown unchecked with the port in
            // the message.
            throw new HttpTunnelException(errMsg , e);
        }

        String infoMsg = _resources.getString("HttpTunnelServerImpl.server.started", Integer.toString(port));
        _logger.info(infoMsg);
    }

    /**
     * The "*" pattern sends every request path to the single handler.
     */
    protected HttpServer getServer() {
        return ServerBootstrap.bootstrap()
                .setSslContext(sslContext)
                .setListenerPort(port)
                .setServerInfo(serverInfo)
                .registerHandler("*", handler)
                .create();
    }

    public void destroy() {
        httpTunnelConfigs = null;
        if (tunnelServer != null) {
            // The server stops before the session manager is destroyed, so no request reaches a
            // destroyed manager.
            tunnelServer.stop();
            tunnelServer = null;
        }
        handler = null;
        if (deviceSessionManager != null) {
            deviceSessionManager.destroy();
            deviceSessionManager = null;
        }
        protocolConfigSockets.clear();
        
        String infoMsg = _resources.getString("HttpTunnelServerImpl.server.stopped");
        _logger.info(infoMsg);
    }

    public void setSslContext(SSLContext serverSSLContext) {
        sslContext = serverSSLContext;
    }

    public void addTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig) {

        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelServerImpl.config.added", tunnelProtocolConfig.toString());
            _logger.debug(dbgMsg);
        }

        // Keyed by lowercased protocol, so "DDS" and "dds" share one entry and the later add
        // replaces the earlier.
        protocolConfigSockets.put(tunnelProtocolConfig.getProtocol().toLowerCase(), tunnelProtocolConfig);
    }

    public void removeTunnelProtocolConfig(ServerTunnelProtocolConfig tunnelProtocolConfig) {
        if (_logger.isDebugEnabled()) {
            String dbgMsg = _resources.getString("HttpTunnelServerImpl.config.removed", tunnelProtocolConfig.toString());
            _logger.debug(dbgMsg);
        }
        // Removes by protocol name alone, whichever config currently holds that name.
        protocolConfigSockets.remove(tunnelProtocolConfig.getProtocol().toLowerCase());
    }

    public Map<String, ServerTunnelProtocolConfig> getProtocolConfigSockets() {
        // The live map, not a copy.
        return protocolConfigSockets;
    }

    @Override
    public Map<String, String> getDevices() {
        return deviceSessionManager.getDevices();
    }
}
