package com.ge.dspmicro.httptunnel.common;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/**
 * Accepts the connections on a port opened for a device; each one becomes a socket session that
 * the device is told of by an INIT_SESSION exchange.
 */
public class ServerSocketSession implements Runnable {

	private ServerSocket serverSocket;
	private String tunnelingProtocol;
	private AbstractHttpTunnel tunnel;
	private String deviceId;

	public ServerSocketSession(ServerSocket serverSocket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId){
		this.serverSocket = serverSocket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.tunnel = tunnel;
		this.deviceId = deviceId;
	}

	@Override
	public void run(){
		// accept fails once closeServerSocket has closed the port; a failure closes the port too.
		while (!serverSocket.isClosed()){
			try {
				Socket socket = serverSocket.accept();
				UUID socketSessionUuid = tunnel.newServerSocketConnection(socket, tunnelingProtocol, deviceId);
				tunnel.createExchange(RequestType.INIT_SESSION, socketSessionUuid, null, tunnelingProtocol, deviceId);
			} catch (IOException e) {
				closeServerSocket();
			}
		}
	}

	public void closeServerSocket(){
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
