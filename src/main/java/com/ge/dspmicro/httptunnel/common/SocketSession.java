package com.ge.dspmicro.httptunnel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.UUID;

/**
 * One TCP connection of a tunnel: gathers what the peer sends until the device fetches it, and
 * writes what the device sends.
 */
public class SocketSession implements Runnable {

	private Socket socket;
	private String tunnelingProtocol;
	private AbstractHttpTunnel tunnel;
	private UUID socketSessionUuid;
	private String deviceId;
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean destroyed;

	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel tunnel, String deviceId){
		this(socket, tunnelingProtocol, tunnel, UUID.randomUUID(), deviceId);
	}

	public SocketSession(Socket socket, String tunnelingProtocol, AbstractHttpTunnel tunnel, UUID socketSessionUuid, String deviceId){
		this.socket = socket;
		this.tunnelingProtocol = tunnelingProtocol;
		this.tunnel = tunnel;
		this.socketSessionUuid = socketSessionUuid;
		this.deviceId = deviceId;
	}

	@Override
	public void run(){
		byte[] buffer = new byte[8192];
		try {
			InputStream in = socket.getInputStream();
			int count;
			while ((count = in.read(buffer)) != -1){
				synchronized (received){
					received.write(buffer, 0, count);
				}
			}
		} catch (IOException e) {
			// the socket is closed or broken; reported below as closed
		}
		if (!destroyed){
			tunnel.socketClosed(socketSessionUuid, deviceId);
		}
	}

	/**
	 * @return the bytes received since the last call, or null when there are none
	 */
	public byte[] getData(){
		synchronized (received){
			if (received.size() == 0){
				return null;
			}
			byte[] data = received.toByteArray();
			received.reset();
			return data;
		}
	}

	/**
	 * A failed write closes the socket, which the peer's side then reports as closed.
	 */
	public void writeOut(byte[] data){
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			close();
		}
	}

	/**
	 * Closes the socket without reporting it as closed.
	 */
	public void destroy(){
		destroyed = true;
		close();
	}

	private void close(){
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public String getTunnelingProtocol(){
		return tunnelingProtocol;
	}

	public UUID getSocketSessionUuid(){
		return socketSessionUuid;
	}
}
