/*
 * Holds the tunnel server's port, read from a property table and checked while the object is
 * built, so a constructed instance only holds a port from 0 to 65535. A missing, empty,
 * non-numeric or out-of-range value throws HttpTunnelException from the constructor; a port below
 * 1024 only draws a warning.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.server.api.HttpTunnelException;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTunnelServerConfigs {

	public static final String PROPKEY_SERVER_PORT = "com.ge.dspmicro.httptunnel.server.port"; //$NON-NLS-1$
	private static Logger _logger = LoggerFactory.getLogger( HttpTunnelServerConfigs.class );
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

	private int serverPort;

	/**
	 * Create HttpTunnel server configurations and validate them.
	 * 
	 * @param configs
	 */
	public HttpTunnelServerConfigs( Hashtable<String, String> configs ) {
		// Only the PROPKEY_SERVER_PORT entry is read; any other entry in the table is ignored.
		setServerPort( configs.get( PROPKEY_SERVER_PORT ) );
		if ( _logger.isDebugEnabled() ) {
			_logger.debug( toString() );
		}
	}

	/**
	 * Parses and validates the server port; logs a warning for a privileged
	 * port.
	 * 
	 * @param serverPort
	 */
	private void setServerPort( String serverPort ) {
		if ( serverPort == null || serverPort.length() == 0 ) {
			String errMsg = _resources.getString( "HttpTunnelServerConfigs.no.config", PROPKEY_SERVER_PORT ); //$NON-NLS-1$
			throw new HttpTunnelException( errMsg );
		}

		try {
			// parseInt accepts leading zeros but no surrounding spaces, so "08080" gives 8080
			// while " 8080" throws and is reported as a bad config.
			this.serverPort = Integer.parseInt( serverPort );
		} catch ( NumberFormatException e ) {
			String errMsg = _resources.getString( "HttpTunnelServerConfigs.bad.config", PROPKEY_SERVER_PORT ); //$NON-NLS-1$
			throw new HttpTunnelException( errMsg );
		}

		// Port 0 passes this range check and, like 80, then draws the privileged-port warning;
		// 8080 passes without any message.
		if ( this.serverPort < 0 || this.serverPort > 65535 ) {
			String errMsg = _resources.getString( "HttpTunnelServerConfigs.bad.port", this.serverPort ); //$NON-NLS-1$
			throw new HttpTunnelException( errMsg );
		}

		if ( this.serverPort < 1024 ) {
			String warnMsg = _resources.getString( "HttpTunnelServerConfigs.privileged.port", this.serverPort ); //$NON-NLS-1$
			_logger.warn( warnMsg );
		}
	}

	/**
	 * @return the serverPort
	 */
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String toString() {
		return "HttpTunnel Server Configuratios: \n\tServer Port: " + serverPort; //$NON-NLS-1$
	}
}
