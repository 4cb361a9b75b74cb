package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.UUID;

/**
 * Opens the tunnel's sockets and server sockets, and takes the calls back from their sessions.
 */
public abstract class AbstractHttpTunnel {

	private static final String HOST = "localhost"; //$NON-NLS-1$

	/**
	 * Called by a ServerSocketSession for each connection it accepts.
	 * @return the UUID of the new socket session
	 */
	public abstract UUID newServerSocketConnection(Socket socket, String tunnelingProtocol, String deviceId);

	public abstract void createExchange(RequestType requestType, UUID socketSessionUuid, String reason, String tunnelingProtocol, String deviceId);

	/**
	 * Called by a SocketSession when its peer closes the socket.
	 */
	public abstract void socketClosed(UUID socketSessionUuid, String deviceId);

	public abstract void logSocketUnknownHostException(String host);

	public abstract void logSocketIOException(int socketPort, String host);

	/**
	 * Connects a socket to the port on this machine.
	 * @return the socket, or null when it cannot connect
	 */
	public Socket openPort(int socketPort){
		try {
			return new Socket(HOST, socketPort);
		} catch (UnknownHostException e) {
			logSocketUnknownHostException(HOST);
		} catch (IOException e) {
			logSocketIOException(socketPort, HOST);
		}
		return null;
	}

	public ServerSocketSession startServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, String deviceId){
		ServerSocketSession serverSocketSession = new ServerSocketSession(serverSocket, tunnelingProtocol, this, deviceId);
		new Thread(serverSocketSession).start();
		return serverSocketSession;
	}

	public void removeServerSocketSession(Map<String, ServerSocketSession> serverSocketSessionMap, String tunnelingProtocol){
		ServerSocketSession serverSocketSession = serverSocketSessionMap.remove(tunnelingProtocol);
		if (serverSocketSession != null){
			serverSocketSession.closeServerSocket();
		}
	}
}
