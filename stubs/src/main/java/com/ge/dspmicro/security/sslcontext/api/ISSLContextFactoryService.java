/*
 * Stand-in: the SSL context factory service of another bundle, which no registry serves. Only the
 * member that the tunnel server calls.
 */
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {

	/**
	 * @return the TLS context the server listens with
	 */
	SSLContext createServerSSLContext();
}
