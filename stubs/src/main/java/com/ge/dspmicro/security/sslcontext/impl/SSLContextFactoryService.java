/*
 * Stand-in: registers an ISSLContextFactoryService when its bundle starts. The context is built from
 * the keystore named by the framework properties com.ge.dspmicro.security.sslcontext.keystore.path,
 * .type and .password; the password also unlocks the key.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SSLContextFactoryService implements ISSLContextFactoryService, BundleActivator {

	private static final String PROPKEY_PREFIX = "com.ge.dspmicro.security.sslcontext.keystore."; //$NON-NLS-1$

	private String keystorePath;
	private String keystoreType;
	private char[] password;

	@Override
	public void start(BundleContext context) {
		keystorePath = context.getProperty(PROPKEY_PREFIX + "path"); //$NON-NLS-1$
		keystoreType = context.getProperty(PROPKEY_PREFIX + "type"); //$NON-NLS-1$
		password = context.getProperty(PROPKEY_PREFIX + "password").toCharArray(); //$NON-NLS-1$
		context.registerService(ISSLContextFactoryService.class, this, null);
	}

	@Override
	public void stop(BundleContext context) {
		// the framework unregisters the service
	}

	@Override
	public SSLContext createServerSSLContext() {
		try (InputStream in = new FileInputStream(keystorePath)) {
			KeyStore keystore = KeyStore.getInstance(keystoreType);
			keystore.load(in, password);
			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmfactory.init(keystore, password);
			SSLContext sslContext = SSLContext.getInstance("TLS"); //$NON-NLS-1$
			sslContext.init(kmfactory.getKeyManagers(), null, null);
			return sslContext;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to build the SSL context from " + keystorePath, e); //$NON-NLS-1$
		}
	}
}
