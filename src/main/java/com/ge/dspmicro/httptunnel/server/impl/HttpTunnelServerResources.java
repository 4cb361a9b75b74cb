package com.ge.dspmicro.httptunnel.server.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the Server's messages by key, from the HttpTunnelServerMessages resource bundle.
 */
public class HttpTunnelServerResources {

	private static final String BUNDLE_NAME = "com.ge.dspmicro.httptunnel.server.impl.HttpTunnelServerMessages"; //$NON-NLS-1$
	private static final HttpTunnelServerResources _instance = new HttpTunnelServerResources();

	private ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	public static HttpTunnelServerResources getInstance() {
		return _instance;
	}

	/**
	 * @param key the message key
	 * @param args the values of {0}, {1}.. in the message
	 * @return the message
	 */
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
