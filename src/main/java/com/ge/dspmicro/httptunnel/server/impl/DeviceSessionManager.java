package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.AbstractHttpTunnel;
import com.ge.dspmicro.httptunnel.common.ISessionTimeoutManagerCallback;
import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SessionTimeoutManager;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is responsible for managing the List of Devices and their corresponding external socket connections.
 * </p><p>
 * It is responsible for managing the Server Sockets for each device.  It associates each ServerSocket with a protocol.
 * It also opens and closes connections on all the TCP Sockets that are set by the remote clients.
 * </p><p>
 * In instances where remote clients are communicating, it will create server exchanges, which contain request and response data to be 
 * passed back to the clients.
 * </p>
 * 
 */


public class DeviceSessionManager extends AbstractHttpTunnel implements ISessionTimeoutManagerCallback{
	
	private static final String DEVICE_PROPERTIES_FILE = "device.properties";
	
	private static Logger _logger = LoggerFactory.getLogger(DeviceSessionManager.class);
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();
	
	/*
	 * Each device (deviceId) has a session associated with it.  This will contain the Server Sockets and Socket Sessions for
	 * that device, which are stored in the DeviceSession.
	 */
	private Map<String, DeviceSession> deviceSessionMap = new ConcurrentHashMap<String, DeviceSession>();
	
	private HttpTunnelServerImpl serverCallback;
	/**
	 * 600000 ms is 10 minutes of idle time before a device session is destroyed.
	 */
	private long timeout = 600000L;
	private SessionTimeoutManager sessionTimeoutManager;
	
	public DeviceSessionManager(HttpTunnelServerImpl serverCallback){
		this.serverCallback = serverCallback;		
		sessionTimeoutManager = new SessionTimeoutManager(this, timeout);
		new Thread(sessionTimeoutManager).start();
	}
	
	/**
	 * The timeout manager is stopped first so that no timeout callback can tear down a device
	 * while this loop walks the sessions.
	 */
	public void destroy(){
		if (sessionTimeoutManager != null){
			sessionTimeoutManager.stopSessionTimeoutManager();
			sessionTimeoutManager = null;
		}
		
		//destroy all devices and their associated server and socket sessions
		for(String deviceId : deviceSessionMap.keySet()){
			DeviceSession deviceSession = deviceSessionMap.get(deviceId);
			Map<String,ServerSocketSession> serverSocketSessionMap = deviceSession.getServerSocketSessions();
			
			//remove the Server Socket Sessions
			for(String protocolName : serverSocketSessionMap.keySet()){
				removeServerSocketSession(serverSocketSessionMap, protocolName);
			}
			
			//Destroy the Socket Sessions
			Map<UUID, SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
			for (UUID socketSessionUuid : socketSessionMap.keySet()){
				destroySocketSession(deviceId, socketSessionUuid);
			}
			deviceSession.getExchangeQueue().clear();
			
			//Clear protocol/ServerSocket configs for device
			// Protocol configs are cleared before updateProperties, so getDevices returns nothing
			// and device.properties is rewritten with no entries.
			deviceSession.getProtocolConfigServerSockets().clear();
		}	
		//Clear the properties file
		updateProperties();
	}
	
	/**
	 * Called by the SessionTimeoutManager when a device has been idle past the timeout.
	 */
	public void sessionTimeout(String deviceId) {
		String infoMsg = _resources.getString("DeviceSessionManager.device.session.timeout", deviceId);
		_logger.info(infoMsg);
		destroyDeviceSession(deviceId);
		
	}
	
	/**
	 * Returns null for an unknown deviceId.
	 */
	public Date getSessionLastConnectionTime(String deviceId) {
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		if (deviceSession != null){
			return deviceSession.getServerLastCheck();
		}
		return null;
	}
	
	/**
	 * Unknown devices are ignored.
	 */
	public void updateSessionClientConnect(String deviceId) {
		DeviceSession deviceSession = getDeviceSession(deviceId);
		if (deviceSession != null){
			deviceSession.updateServerConnectTime();
		}
	}
	
	
	public void createSocketSession(UUID sessionUuid, String tunnelingProtocol, String deviceId){
		
		// The protocol name is lower-cased before lookup, matching the lower-case keys used by the
		// per-device maps in this class.
		ServerTunnelProtocolConfig protocolConfig = serverCallback.getProtocolConfigSockets().get(tunnelingProtocol.toLowerCase());
		if (protocolConfig == null){			
			String reason= _resources.getString("HttpTunnelServerImpl.server.request.configproblem", tunnelingProtocol);
			if (_logger.isDebugEnabled()){
				String dbgMsg= _resources.getString("HttpTunnelServerImpl.problem.response.to.device", reason);
				_logger.debug(dbgMsg);
			}
			// A failure is reported back to the device as a queued CLOSE_SESSION exchange carrying
			// the reason. Nothing is thrown to the caller.
			createExchange(RequestType.CLOSE_SESSION, sessionUuid, reason, tunnelingProtocol, deviceId);
			return;
		}
		int socketPort = protocolConfig.getSocketPort();
		Socket socket = openPort(socketPort);
		if (socket == null){
			String reason= _resources.getString("HttpTunnelServerImpl.server.request.socketproblem", Integer.toString(socketPort));
			if (_logger.isDebugEnabled()){
				String dbgMsg= _resources.getString("HttpTunnelServerImpl.problem.response.to.device", reason);
				_logger.debug(dbgMsg);
			}
			createExchange(RequestType.CLOSE_SESSION, sessionUuid, reason, tunnelingProtocol, deviceId);
			return;
		}
			
		SocketSession socketSession = getNewSocketSession(socket, tunnelingProtocol, sessionUuid, deviceId);
		// Assumes a session already exists for the device; createExchange above makes the same
		// assumption.
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		Map<UUID,SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
		socketSessionMap.put(sessionUuid, socketSession);
		new Thread(socketSession).start();
		
	}
	
	/**
	 * Returns the tunneling protocol of the removed session, or null if no session has that UUID.
	 * The device itself must exist.
	 */
	public String destroySocketSession(String deviceId, UUID socketSessionUuid) {
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		SocketSession socketSession = deviceSession.getSocketSessionMap().remove(socketSessionUuid);
		if (socketSession != null){
			socketSession.destroy();
			return socketSession.getTunnelingProtocol();
		}
		return null;
	}
	
	public SocketSession getSocketSession(String deviceId, UUID socketSessionUuid){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		return deviceSession.getSocketSessionMap().get(socketSessionUuid);		
	}
	
	public TunnelExchange getServerExchange(String deviceId){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		if (deviceSession == null){
			String dbgMsg = _resources.getString("DeviceSessionManager.deviceSession.not.found", deviceId);
			_logger.debug(dbgMsg);
			return null;
		}	
		LinkedBlockingQueue<TunnelExchange> exchangeQueue = deviceSession.getExchangeQueue();
		if (_logger.isDebugEnabled()){
			String dbgMsg = _resources.getString("DeviceSessionManager.get.exchange", deviceId);
			_logger.debug(dbgMsg);
		}
		TunnelExchange serverResponse = null;
		try {
			// Waits up to 60 seconds for an exchange. It returns null when that time runs out or
			// the wait is interrupted, so callers must handle null.
			serverResponse = exchangeQueue.poll(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			String errMsg = _resources.getString("DeviceSessionManager.dequeue.error");
			_logger.error(errMsg);
		}
		return serverResponse;		
	}
	
	public ServerTunnelProtocolConfig getServerSocketConfig(String deviceId, String tunnelProtocol){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		return deviceSession.getProtocolConfigServerSockets().get(tunnelProtocol.toLowerCase());
	}
	
	public void addServerSocketProtocolConfig(String deviceId, ServerTunnelProtocolConfig tunnelProtocolConfig){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		deviceSession.getProtocolConfigServerSockets().put(tunnelProtocolConfig.getProtocol().toLowerCase(), tunnelProtocolConfig);
		// Every config change rewrites device.properties from the current state of all devices.
		updateProperties();
	}
	
	public void addServerSocketSession(String deviceId, String tunnelProtocol, ServerSocketSession ssSession){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		deviceSession.getServerSocketSessions().put(tunnelProtocol.toLowerCase(), ssSession);
	}
	
	public void removeServerSocketSession(String deviceId, String tunnelProtocol){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		removeServerSocketSession(deviceSession.getServerSocketSessions(), tunnelProtocol.toLowerCase());
	}
	
public DeviceSession getDeviceSession(String deviceId){
		
		return deviceSessionMap.get(deviceId);
	}

	public void createDeviceSession(String deviceName, String deviceId){
		DeviceSession deviceSession = new DeviceSession(deviceName, deviceId);
		deviceSessionMap.put(deviceId, deviceSession);
		sessionTimeoutManager.addSession(deviceId);
	}
	
	public void destroyDeviceSession(String deviceId){
		sessionTimeoutManager.removeSession(deviceId);
		// The device is removed from the timeout manager first, then from the map, so neither
		// timeouts nor lookups reach it during teardown. The deviceId must be one that is present.
		DeviceSession deviceSession = deviceSessionMap.remove(deviceId);
		deviceSession.getExchangeQueue().clear();
		deviceSession.getProtocolConfigServerSockets().clear();
		
		Map<String,ServerSocketSession> serverSocketSessionMap = deviceSession.getServerSocketSessions();
		
		
		//remove the Server Socket Sessions
		for(String protocolName : serverSocketSessionMap.keySet()){
			ServerSocketSession serverSocketSession = serverSocketSessionMap.remove(protocolName); 
			serverSocketSession.closeServerSocket();
		}
		
		//Destroy the Socket Sessions
		Map<UUID, SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
		for (UUID sessionUuid : socketSessionMap.keySet()){
			SocketSession socketSession = socketSessionMap.remove(sessionUuid);
			socketSession.destroy();
		}
	}
	
	@Override
	public ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol,
			String deviceId) {
		
		return super.startServerSocketSession(serverSocket, tunnelingProtocol, deviceId);
	}

	/**
	 * Used when the local socket closes. The session is dropped and the device is told through a
	 * CLOSE_SESSION exchange with no protocol.
	 */
	public void socketClosed(UUID socketSessionUuid, String deviceId){
		destroySocketSession(deviceId, socketSessionUuid);
		String reason = _resources.getString("DeviceSessionManager.connection.closed");
		createExchange(RequestType.CLOSE_SESSION, socketSessionUuid, reason, null, deviceId);
	}
	
	/**
	 * The session UUID comes from the new SocketSession, unlike createSocketSession, where the
	 * device supplies it.
	 */
	public UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId){
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		Map<UUID,SocketSession> socketSessionMap = deviceSession.getSocketSessionMap();
		
		SocketSession socketSession = getNewSocketSession(socket, tunnelingProtocol, deviceId);
		UUID socketSessionUuid = socketSession.getSocketSessionUuid();
		socketSessionMap.put(socketSessionUuid, socketSession);
		new Thread(socketSession).start();
		if (_logger.isDebugEnabled()){
			String dbgMsg = _resources.getString("DeviceSessionManager.create.socketsession", socketSessionUuid);
			_logger.debug(dbgMsg);
		}		
		
		return socketSessionUuid;
	}
	
	public void createExchange(RequestType requestType, UUID socketSessionUuid, String reason, String tunnelingProtocol, String deviceId){
		
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		
		LinkedBlockingQueue<TunnelExchange> exchangeQueue = deviceSession.getExchangeQueue();
		
		TunnelExchange serverResponse = new TunnelExchange(requestType, socketSessionUuid, reason, tunnelingProtocol);
		exchangeQueue.add(serverResponse);
		
		if (_logger.isDebugEnabled()){
			String dbgMsg = _resources.getString("DeviceSessionManager.server.queue.add", deviceId, exchangeQueue.size(), tunnelingProtocol);
			_logger.debug(dbgMsg);
		}		
	}
	
	public void logSocketUnknownHostException(String host){
		String errMsg = _resources.getString("DeviceSessionManager.error.unknownhost", host);
		_logger.error(errMsg);
	}
	
	public void logSocketIOException(int socketPort, String host){
		String errMsg = _resources.getString("DeviceSessionManager.error.opening.socket", socketPort, host);
		_logger.error(errMsg);
	}
	
	protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, String deviceId){
		return new SocketSession(socket, tunnelingProtocol, this, deviceId);
	}
	
	protected SocketSession getNewSocketSession(Socket socket, String tunnelingProtocol, UUID sessionUuid, String deviceId){
		return new SocketSession(socket, tunnelingProtocol, this, sessionUuid, deviceId);
	}
	
	
	public void removeServerSocketConfig(String deviceId, String tunnelProtocol){
		
		DeviceSession deviceSession = deviceSessionMap.get(deviceId);
		if (deviceSession != null){
			deviceSession.getProtocolConfigServerSockets().remove(tunnelProtocol.toLowerCase());
		}
		updateProperties();
	}
	
	public Map<String, DeviceSession> getDeviceSessions(){
		return deviceSessionMap;
	}
	
	/**
	 * Synchronized so that concurrent config changes do not write the file at the same time. Each
	 * call overwrites the file in full, relative to the working directory.
	 */
	private synchronized void updateProperties(){
		 Map<String, String> devicesAvailable = getDevices();
		 Properties prop = new Properties();
		 OutputStream output = null;
		 try{
			 output = new FileOutputStream(DEVICE_PROPERTIES_FILE);
			 for(String deviceProtocol : devicesAvailable.keySet()){
				prop.setProperty(deviceProtocol, devicesAvailable.get(deviceProtocol));
			 }
			 prop.store(output, null);
		 }
		 catch(IOException e){
			 String errMsg = _resources.getString("DeviceSessionManager.error.property.update");
			 _logger.error(errMsg);
		 }
		 finally {
			 if (output != null){
				 try {
					output.close();
				} catch (IOException e) {
					String errMsg = _resources.getString("DeviceSessionManager.error.property.close");
					_logger.error(errMsg);
				}
			 }
		 }
	}
	
	public Map<String, String> getDevices(){
		 Map<String, String> deviceInfo = new HashMap<String, String>();
		 for(String deviceId : deviceSessionMap.keySet()){
			 DeviceSession deviceSession = deviceSessionMap.get(deviceId);
			 String deviceName = deviceSession.getDeviceName();
			 Map<String,ServerTunnelProtocolConfig> protocolConfigServerSockets = deviceSession.getProtocolConfigServerSockets();
			 for(String protocolName : protocolConfigServerSockets.keySet()){
				 ServerTunnelProtocolConfig protocolConfig = protocolConfigServerSockets.get(protocolName);
				 String serverSocketPort = Integer.toString(protocolConfig.getSocketPort());
				 // Example: device "pump" with id "42" and protocol "http" on port 8080 gives the
				 // key "pump|42|http" with the value "8080".
				 deviceInfo.put(deviceName + "|" + deviceId + "|" + protocolName, serverSocketPort);
			 }
		 }
		 return deviceInfo;
	 }

}
