package com.ge.dspmicro.httptunnel.common;

import java.util.Date;

/**
 * Owner of the device sessions that a SessionTimeoutManager watches.
 */
public interface ISessionTimeoutManagerCallback {

	/**
	 * Called when the device has been idle past the timeout.
	 */
	void sessionTimeout(String deviceId);

	/**
	 * @return the last time the device connected, or null for an unknown device
	 */
	Date getSessionLastConnectionTime(String deviceId);
}
