package com.ge.dspmicro.httptunnel.common;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the added devices now and then, and reports each one idle longer than the timeout. The
 * callback may remove devices while a check walks them.
 */
public class SessionTimeoutManager implements Runnable {

	private ISessionTimeoutManagerCallback callback;
	private long timeout;
	private Set<String> deviceIds = ConcurrentHashMap.newKeySet();
	private volatile boolean active = true;
	private volatile Thread thread;

	public SessionTimeoutManager(ISessionTimeoutManagerCallback callback, long timeout){
		this.callback = callback;
		this.timeout = timeout;
	}

	public void addSession(String deviceId){
		deviceIds.add(deviceId);
	}

	public void removeSession(String deviceId){
		deviceIds.remove(deviceId);
	}

	public void stopSessionTimeoutManager(){
		active = false;
		if (thread != null){
			thread.interrupt();
		}
	}

	@Override
	public void run(){
		thread = Thread.currentThread();
		while (active){
			try {
				// Checks ten times per timeout, so a device is reported at most a tenth of it late.
				Thread.sleep(timeout / 10);
			} catch (InterruptedException e) {
				return;
			}
			for (String deviceId : deviceIds){
				Date lastConnection = callback.getSessionLastConnectionTime(deviceId);
				if (lastConnection == null){
					deviceIds.remove(deviceId);
				} else if (active && System.currentTimeMillis() - lastConnection.getTime() > timeout){
					callback.sessionTimeout(deviceId);
				}
			}
		}
	}
}
