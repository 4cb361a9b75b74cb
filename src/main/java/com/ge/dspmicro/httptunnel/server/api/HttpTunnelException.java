package com.ge.dspmicro.httptunnel.server.api;

/**
 * Thrown when the http tunneling Server cannot be configured or started
 */
public class HttpTunnelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HttpTunnelException(String message) {
		super(message);
	}

	public HttpTunnelException(String message, Throwable cause) {
		super(message, cause);
	}
}
