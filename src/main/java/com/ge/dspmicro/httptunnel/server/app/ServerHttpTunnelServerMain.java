/*
 * Starts the tunnel server from the command line. The arguments are the port, the keystore path
 * and the keystore type, and the keystore password is read from the console. The TLS context and
 * port are handed to the server before init. The main thread then parks on a shared lock until the
 * shutdown hook clears the active flag and notifies it. That wakes main to destroy the server,
 * while the hook joins main so the process stays up until teardown finishes.
 */
package com.ge.dspmicro.httptunnel.server.app;

import com.ge.dspmicro.httptunnel.server.impl.HttpTunnelServerImpl;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerHttpTunnelServerMain {
	
	/**
	 * Monitor shared by the main thread's wait and the shutdown hook's notifyAll.
	 */
	protected static Object lock = new Object();
	protected static boolean active;
	
	private static String keystoreFilePath;
	private static String keystoreType;
	
	public static void main(String[] args){
		
		// Any missing or empty argument ends the process with status -1 before anything is
		// created.
		if(args == null || args.length < 3 || args[0] == null || args[0].length()==0 ||  args[1] == null || args[1].length()==0 || args[2] == null || args[2].length()==0){
			System.out.println("Failed to load Server Configurations");
			System.exit(-1);
		}
		
		active = true;
		int serverPort = Integer.parseInt(args[0]);
		keystoreFilePath = args[1];
		keystoreType = args[2];
		
		Hashtable<String, String> serverConfigs = new Hashtable<String, String>();
		// The port travels to init as a string property in this table.
		serverConfigs.put("com.ge.dspmicro.httptunnel.server.port", Integer.toString(serverPort));
		//create server and init
		HttpTunnelServerImpl tunnelServer = new HttpTunnelServerImpl();
		SSLContext serverSSLContext = getSSLContext();
		tunnelServer.setSslContext(serverSSLContext);
		tunnelServer.init(serverConfigs);
		addShutdownHook();
		System.out.println("Server Started.\nListening on Port " + serverPort);
		while(active){
			try{
				synchronized (lock){
					// Wakes when the hook notifies; destroy then runs on this thread while the
					// hook waits in join.
					lock.wait();
					System.out.println("Shutting down Server");
					tunnelServer.destroy();
				}
			}
			catch(InterruptedException e){
				// An interrupt after shutdown has begun stays silent; otherwise the message prints
				// and the loop waits again.
				if (active){
					System.out.println("Interruption while wait terminating command");
				}
			}
		}


	}
	
	/**
	 * Configure TLS certificates
	 * @return the TLS context built from the keystore
	 */
	private static SSLContext getSSLContext(){
		
		File keystoreFile = new File(keystoreFilePath);
		FileInputStream fileIS = null;
		SSLContext sslContext = null;
		try {
		fileIS = new FileInputStream(keystoreFile);
		KeyStore keystore = KeyStore.getInstance(keystoreType);
		Console console = System.console();
		// The same password unlocks both the keystore and its private keys in kmfactory.init.
		char[] pw = console.readPassword("Enter Keystore password:");
		
			keystore.load(fileIS, pw);
			KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmfactory.init(keystore, pw);
			KeyManager[] keymanagers = kmfactory.getKeyManagers();
			sslContext = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source make the context use the platform
			// defaults, so only the server's own key material is configured here.
			sslContext.init(keymanagers, null, null);
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException | KeyManagementException e) {
			System.out.println("Unable to start server. " + e.getMessage());
			// Any keystore or TLS setup failure ends the process, so a null context is never
			// returned to main.
			System.exit(-1);
		}
		
	
		try {
			if(fileIS != null){
				fileIS.close();
			}
		} catch (IOException e1) {
			System.out.println("Problem closing stream");
		}
		
		return sslContext;
	}
	
	/**
	 * Used for a graceful shutdown.
	 */
	private static void addShutdownHook(){
		// Captured here because inside the hook Thread.currentThread would be the hook thread
		// itself.
		final Thread mainThread = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				System.out.println("\tTermination received");
				// Cleared before notifying so the main loop ends after its destroy instead of
				// waiting again.
				active = false;
				synchronized (lock) {
					lock.notifyAll();
				}
				// The JVM halts once this hook returns, so it waits for the main thread's destroy.
				try {
					mainThread.join();
				} catch (InterruptedException e) {
					System.out.println("Interruption while wait terminating command");
				}
			}
		});
	}

}
