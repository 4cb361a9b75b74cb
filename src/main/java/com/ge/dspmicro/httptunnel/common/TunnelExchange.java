/*
 * Value object put on a device's exchange queue. It holds the request type, the socket session it
 * concerns, an optional reason and the protocol, all set by the constructor and only read back
 * afterwards.
 */
package com.ge.dspmicro.httptunnel.common;

import java.util.UUID;

/**
 * An event queued for a device, handed to it on its next listen.
 */
public class TunnelExchange {

	private RequestType requestType;
	private UUID sessionUuid;
	/**
	 * ServerSocketSession passes null here for INIT_SESSION, so readers must allow a missing
	 * reason.
	 */
	private String reason;
	private String tunnelingProtocol;

	public TunnelExchange(RequestType requestType, UUID sessionUuid, String reason, String tunnelingProtocol){
		this.requestType = requestType;
		this.sessionUuid = sessionUuid;
		this.reason = reason;
		this.tunnelingProtocol = tunnelingProtocol;
	}

	public RequestType getRequestType(){
		return requestType;
	}

	public UUID getSessionUuid(){
		return sessionUuid;
	}

	public String getReason(){
		return reason;
	}

	public String getTunnelingProtocol(){
		return tunnelingProtocol;
	}
}
