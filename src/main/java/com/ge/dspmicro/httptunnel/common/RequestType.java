package com.ge.dspmicro.httptunnel.common;

/**
 * The requests named by the ConnectionRequest header, and the server responses sent back to a device.
 */
public enum RequestType {
	INIT_SESSION,
	DEVICE_SEND_DATA,
	DEVICE_RECEIVE_DATA,
	CLOSE_SESSION,
	DEVICE_LISTEN,
	SERVER_CONFIG_INIT,
	SERVER_CONFIG_CLOSE,
	CREATE_DEVICE_SESSION,
	DESTROY_DEVICE_SESSION,
	/** A header value that names no request. */
	UNKNOWN;

	/**
	 * @param connectionRequest the value of the ConnectionRequest header
	 * @return the request of that name, or UNKNOWN
	 */
	public static RequestType getConnectionRequest(String connectionRequest){
		for (RequestType requestType : values()){
			if (requestType.name().equals(connectionRequest)){
				return requestType;
			}
		}
		return UNKNOWN;
	}
}
