/*
 * Holds one device's state, shared between request threads and a timeout checker. The getters
 * return the live concurrent maps and queue themselves, so callers add and remove entries directly
 * and every caller sees the same data. The timeout checker compares serverLastCheck against its
 * limit, and updateServerConnectTime pushes that time forward.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The server sockets, socket sessions, protocol configs and queued exchanges of one device. The maps
 * are concurrent, so entries can be removed while their key sets are walked.
 */
public class DeviceSession {

	private String deviceName;
	private String deviceId;
	/**
	 * Keyed by tunneling protocol, the key that AbstractHttpTunnel.removeServerSocketSession
	 * removes by.
	 */
	private Map<String, ServerSocketSession> serverSocketSessions = new ConcurrentHashMap<String, ServerSocketSession>();
	/**
	 * Keyed by the UUID that names each socket session in exchanges and request headers.
	 */
	private Map<UUID, SocketSession> socketSessionMap = new ConcurrentHashMap<UUID, SocketSession>();
	private Map<String, ServerTunnelProtocolConfig> protocolConfigServerSockets = new ConcurrentHashMap<String, ServerTunnelProtocolConfig>();
	/**
	 * Unbounded FIFO queue, so exchanges reach the device in the order they were queued.
	 */
	private LinkedBlockingQueue<TunnelExchange> exchangeQueue = new LinkedBlockingQueue<TunnelExchange>();
	/**
	 * Volatile so that a time written by a request thread is seen by the timeout thread. It starts
	 * at creation, so a new device gets a full timeout before it counts as idle.
	 */
	private volatile Date serverLastCheck = new Date();

	public DeviceSession(String deviceName, String deviceId){
		this.deviceName = deviceName;
		this.deviceId = deviceId;
	}

	public String getDeviceName(){
		return deviceName;
	}

	public Map<String, ServerSocketSession> getServerSocketSessions(){
		return serverSocketSessions;
	}

	public Map<UUID, SocketSession> getSocketSessionMap(){
		return socketSessionMap;
	}

	public Map<String, ServerTunnelProtocolConfig> getProtocolConfigServerSockets(){
		return protocolConfigServerSockets;
	}

	public LinkedBlockingQueue<TunnelExchange> getExchangeQueue(){
		return exchangeQueue;
	}

	/**
	 * @return the last time the device connected
	 */
	public Date getServerLastCheck(){
		return serverLastCheck;
	}

	public void updateServerConnectTime(){
		serverLastCheck = new Date();
	}
}
