package com.ge.dspmicro.httptunnel.server.impl;

import com.ge.dspmicro.httptunnel.common.RequestType;
import com.ge.dspmicro.httptunnel.common.ServerSocketSession;
import com.ge.dspmicro.httptunnel.common.SocketSession;
import com.ge.dspmicro.httptunnel.common.TunnelExchange;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTunnelHandler implements HttpRequestHandler {

	private static Logger _logger = LoggerFactory.getLogger( HttpTunnelHandler.class );
	private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();
	private DeviceSessionManager deviceSessionManager;

	/**
	 * @param deviceSessionManager
	 */
	public HttpTunnelHandler( DeviceSessionManager deviceSessionManager ) {
		this.deviceSessionManager = deviceSessionManager;

		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.handler.created" );
			_logger.debug( dbgMsg );
		}
	}

	@Override
	public void handle( HttpRequest request, HttpResponse response, HttpContext context ) {
		Header connectionRequestType = request.getFirstHeader( "ConnectionRequest" );
		if ( connectionRequestType == null ) {
			String headers = "\n\tConnection Request: " + connectionRequestType; //$NON-NLS-1$
			headersMissing( response, headers );
			return;
		}
		RequestType requestType = RequestType.getConnectionRequest( connectionRequestType.getValue() );
		switch ( requestType ) {
		case INIT_SESSION:
			initConnection( request, response );
			break;
		case DEVICE_SEND_DATA:
			deviceSendsData( request, response );
			break;
		case DEVICE_RECEIVE_DATA:
			deviceReceiveData( request, response );
			break;
		case CLOSE_SESSION:
			closeConnection( request, response );
			break;
		case DEVICE_LISTEN:
			deviceListening( request, response, context );
			break;
		case SERVER_CONFIG_INIT:
			openServerSockets( request, response );
			break;
		case SERVER_CONFIG_CLOSE:
			closeServerSockets( request, response );
			break;
		case CREATE_DEVICE_SESSION:
			createDeviceSession( request, response );
			break;
		case DESTROY_DEVICE_SESSION:
			destroyDeviceSession( request, response );
			break;
		default:
			response.setStatusCode( HttpStatus.SC_BAD_REQUEST );
			response.setReasonPhrase( "Request Not found" ); //$NON-NLS-1$
		}
	}

	private void destroyDeviceSession( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.destroyDeviceSession" );
			_logger.debug( dbgMsg );
		}
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		if ( deviceIdHeader == null ) {
			String headers = "\n\tDevice ID: " + deviceIdHeader; //$NON-NLS-1$
			headersMissing( response, headers );
			return;
		}
		String deviceId = deviceIdHeader.getValue();
		DeviceSession deviceSession = deviceSessionManager.getDeviceSession( deviceId );

		if ( deviceSession == null ) {
			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHandler.DeviceSession.Not.Found", deviceId );
				_logger.debug( dbgMsg );
			}
			return;
		}
		deviceSessionManager.destroyDeviceSession( deviceId );
		response.setStatusCode( HttpStatus.SC_OK );
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.DeviceSession.Destroyed", deviceId );
			_logger.debug( dbgMsg );
		}
	}

	protected void createDeviceSession( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.createDeviceSession" );
			_logger.debug( dbgMsg );
		}

		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		Header deviceNameHeader = request.getFirstHeader( "DeviceName" );
		if ( deviceIdHeader != null && deviceNameHeader != null ) {

			String deviceName = deviceNameHeader.getValue();
			String deviceId = deviceIdHeader.getValue();
			DeviceSession deviceSession = deviceSessionManager.getDeviceSession( deviceId );
			if ( deviceSession != null ) {
				String reason = _resources.getString( "HttpTunnelHandler.devicesession.already.exists", deviceName, deviceId );
				response.setStatusCode( HttpStatus.SC_OK );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}

			deviceSessionManager.createDeviceSession( deviceName, deviceId );
			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHandler.DeviceSession.Created", deviceName, deviceId );
				_logger.debug( dbgMsg );
			}
			return;
		}

		String headers = "\n\tDevice Name: " + deviceNameHeader + "\n\tDevice ID: " + deviceIdHeader; //$NON-NLS-1$ //$NON-NLS-2$
		headersMissing( response, headers );
	}

	protected void initConnection( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.initConnection" );
			_logger.debug( dbgMsg );
		}
		Header sessionUuidHeader = request.getFirstHeader( "SessionID" );
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		Header tunnelProtocolHeader = request.getFirstHeader( "TunnelingProtocol" );
		if ( sessionUuidHeader != null && deviceIdHeader != null && tunnelProtocolHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			String tunnelProtocol = tunnelProtocolHeader.getValue();
			UUID socketSessionUuid = UUID.fromString( sessionUuidHeader.getValue() );
			deviceSessionManager.createSocketSession( socketSessionUuid, tunnelProtocol, deviceId );
			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHandler.session.initialized", tunnelProtocol, deviceId );
				_logger.debug( dbgMsg );
			}
			return;
		}

		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tSession UUID: " + sessionUuidHeader + "\n\tTunnel Protocol: " + tunnelProtocolHeader; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		headersMissing( response, headers );
	}

	protected void deviceSendsData( HttpRequest request, HttpResponse response ) {
		Header sessionUuidHeader = request.getFirstHeader( "SessionID" );
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		if ( sessionUuidHeader != null && deviceIdHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			UUID socketSessionUuid = UUID.fromString( sessionUuidHeader.getValue() );
			byte[] entityContent = getRequestByteArrayData( request );

			if ( entityContent == null ) {
				String reason = _resources.getString( "HttpTunnelHandler.deviceSendsData.no.data" );
				response.setStatusCode( HttpStatus.SC_NO_CONTENT );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}

			SocketSession socketSession = deviceSessionManager.getSocketSession( deviceId, socketSessionUuid );
			if ( socketSession == null ) {
				String reason = _resources.getString( "HttpTunnelHandler.deviceSendsData.no.session.found", deviceId ); //$NON-NLS-1$
				response.setStatusCode( HttpStatus.SC_NO_CONTENT );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}
			socketSession.writeOut( entityContent );
			response.setStatusCode( HttpStatus.SC_OK );
			return;
		}

		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tSession UUID: " + sessionUuidHeader; //$NON-NLS-1$ //$NON-NLS-2$
		headersMissing( response, headers );
	}

	protected void deviceReceiveData( HttpRequest request, HttpResponse response ) {
		Header sessionUuidHeader = request.getFirstHeader( "SessionID" );
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		if ( sessionUuidHeader != null && deviceIdHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			UUID socketSessionUuid = UUID.fromString( sessionUuidHeader.getValue() );

			SocketSession socketSession = deviceSessionManager.getSocketSession( deviceId, socketSessionUuid );
			if ( socketSession == null ) {
				String reason = _resources.getString( "HttpTunnelHandler.deviceReceiveData.no.session.found", deviceId ); //$NON-NLS-1$
				response.setStatusCode( HttpStatus.SC_NO_CONTENT );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}

			byte[] dataBytes = socketSession.getData();
			if ( dataBytes == null ) {
				noContentAvailable( response );
				return;
			}
			ByteArrayEntity byteEntity = new ByteArrayEntity( dataBytes );
			response.setEntity( byteEntity );
			response.setStatusCode( HttpStatus.SC_OK );
			return;
		}
		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\t Session UUID: " + sessionUuidHeader; //$NON-NLS-1$ //$NON-NLS-2$
		headersMissing( response, headers );
	}

	public void noContentAvailable( HttpResponse response ) {
		String reason = _resources.getString( "HttpTunnelHandler.no.content" ); //$NON-NLS-1$
		response.setStatusCode( HttpStatus.SC_NO_CONTENT );
		response.setReasonPhrase( reason );
		if ( _logger.isDebugEnabled() ) {
			_logger.debug( reason );
		}
	}

	protected void closeConnection( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.closeConnection" );
			_logger.debug( dbgMsg );
		}

		Header sessionUuidHeader = request.getFirstHeader( "SessionID" );
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		if ( sessionUuidHeader != null && deviceIdHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			UUID socketSessionUuid = UUID.fromString( sessionUuidHeader.getValue() );
			String clientReason = getRequestStringData( request );
			deviceSessionManager.destroySocketSession( deviceId, socketSessionUuid );
			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHandler.client.request", clientReason );
				_logger.debug( dbgMsg );
			}
			return;
		}

		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tSession Uuid: " + sessionUuidHeader; //$NON-NLS-1$ //$NON-NLS-2$
		headersMissing( response, headers );
	}

	public byte[] getRequestByteArrayData( HttpRequest request ) {
		byte[] entityContent = null;
		if ( request instanceof HttpEntityEnclosingRequest ) {
			HttpEntity entity = ( (HttpEntityEnclosingRequest) request ).getEntity();
			try {
				entityContent = EntityUtils.toByteArray( entity );
			} catch ( IOException e ) {
				_logger.error( "HttpTunnelHeader.error.RequestData" );
			}
		}
		return entityContent;
	}

	public String getRequestStringData( HttpRequest request ) {
		String clientReason = null;
		if ( request instanceof HttpEntityEnclosingRequest ) {
			HttpEntity entity = ( (HttpEntityEnclosingRequest) request ).getEntity();
			try {
				clientReason = EntityUtils.toString( entity, Consts.UTF_8 );
			} catch ( ParseException | IOException e ) {
				_logger.error( "HttpTunnelHeader.error.RequestData" );
			}
		}
		return clientReason;
	}

	protected void deviceListening( HttpRequest request, HttpResponse response, HttpContext context ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.deviceListening" );
			_logger.debug( dbgMsg );
		}
		final HttpConnection conn = getHttpConnection( context );

		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		if ( deviceIdHeader == null ) {
			String headers = "\n\tDevice ID: " + deviceIdHeader; //$NON-NLS-1$
			headersMissing( response, headers );
			return;
		}

		String deviceId = deviceIdHeader.getValue();

		deviceSessionManager.updateSessionClientConnect( deviceId );

		TunnelExchange serverResponse = getTunnelExchange( deviceId );

		if ( serverResponse == null ) {
			String reason = _resources.getString( "HttpTunnelHandler.no.server.exchange", deviceId ); //$NON-NLS-1$
			response.setStatusCode( HttpStatus.SC_NO_CONTENT );
			response.setReasonPhrase( reason );
			if ( _logger.isDebugEnabled() ) {
				_logger.debug( reason );
			}
			return;
		}

		response.setStatusCode( HttpStatus.SC_OK );
		response.setHeader( "ServerResponse", serverResponse.getRequestType().toString() );
		response.setHeader( "SessionID", serverResponse.getSessionUuid().toString() );
		if ( serverResponse.getReason() != null ) {
			response.setHeader( "RequestReason", serverResponse.getReason() );
		}
		if ( serverResponse.getTunnelingProtocol() != null ) {
			response.setHeader( "TunnelingProtocol", serverResponse.getTunnelingProtocol() );
		}
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.client.listen", conn );
			_logger.debug( dbgMsg );
		}
	}

	public HttpConnection getHttpConnection( HttpContext context ) {
		final HttpCoreContext coreContext = HttpCoreContext.adapt( context );
		return coreContext.getConnection( HttpConnection.class );
	}

	/**
	 * Check if there is something for the device
	 * 
	 * @param deviceId
	 * @return TunnelExchange
	 */
	protected TunnelExchange getTunnelExchange( String deviceId ) {
		return deviceSessionManager.getServerExchange( deviceId );
	}

	/**
	 * Creates new server sockets that by default are listening on any address
	 * and on all local interfaces.
	 * 
	 * @param request
	 * @param response
	 */
	protected void openServerSockets( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.openServerSockets" );
			_logger.debug( dbgMsg );
		}
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		Header tunnelProtocolHeader = request.getFirstHeader( "TunnelingProtocol" );
		if ( deviceIdHeader != null && tunnelProtocolHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			String tunnelProtocol = tunnelProtocolHeader.getValue();
			String clientReason = getRequestStringData( request );

			ServerTunnelProtocolConfig protocolConfig = deviceSessionManager.getServerSocketConfig( deviceId, tunnelProtocol );
			// No ServerSocket config means that we need to create server
			// socket. If one exists we return here.
			if ( protocolConfig != null ) {
				String reason = _resources.getString( "HttpTunnelHandler.openServerSockets.ServerSocketExists", //$NON-NLS-1$
						tunnelProtocol );
				response.setStatusCode( HttpStatus.SC_OK );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}

			ServerSocket ss = getNewServerSocket();
			if ( ss == null ) {
				String reason = _resources.getString( "HttpTunnelHandler.error.openingServerSocket.response" ); //$NON-NLS-1$
				response.setStatusCode( HttpStatus.SC_INTERNAL_SERVER_ERROR );
				response.setReasonPhrase( reason );
				if ( _logger.isDebugEnabled() ) {
					_logger.debug( reason );
				}
				return;
			}

			Hashtable<String, String> configs = new Hashtable<String, String>();
			configs.put( "com.ge.dspmicro.httptunnel.server.protocol.name", tunnelProtocol );
			configs.put( "com.ge.dspmicro.httptunnel.server.protocol.port", Integer.toString( ss.getLocalPort() ) );
			ServerTunnelProtocolConfig tunnelProtocolConfig = new ServerTunnelProtocolConfig( configs );
			deviceSessionManager.addServerSocketProtocolConfig( deviceId, tunnelProtocolConfig );
			ServerSocketSession ssSession = deviceSessionManager.startServerSocketSession( ss, tunnelProtocolConfig.getProtocol(), deviceId );
			deviceSessionManager.addServerSocketSession( deviceId, tunnelProtocol, ssSession );

			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHeader.ServerSocket.Opened", deviceId, clientReason, tunnelProtocolConfig.toString() );
				_logger.debug( dbgMsg );
			}
			return;
		}

		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tProtocol Name: " + tunnelProtocolHeader;
		headersMissing( response, headers );
	}

	/**
	 * Opens a server socket on a free port.
	 * 
	 * @return ServerSocket, or null if it could not be opened
	 */
	public ServerSocket getNewServerSocket() {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket( 0 );
		} catch ( IOException e ) {
			String errMsg = _resources.getString( "HttpTunnelHandler.error.openingServerSocket", e.getMessage() );
			_logger.error( errMsg );
		}
		return ss;
	}

	/**
	 * Closes the server socket session for the given protocol of this device
	 * and removes its configuration.
	 * 
	 * @param request
	 * @param response
	 */
	protected void closeServerSockets( HttpRequest request, HttpResponse response ) {
		if ( _logger.isDebugEnabled() ) {
			String dbgMsg = _resources.getString( "HttpTunnelHandler.request.closeServerSockets" );
			_logger.debug( dbgMsg );
		}
		Header deviceIdHeader = request.getFirstHeader( "DeviceId" );
		Header tunnelProtocolHeader = request.getFirstHeader( "TunnelingProtocol" );
		if ( deviceIdHeader != null && tunnelProtocolHeader != null ) {
			String deviceId = deviceIdHeader.getValue();
			String tunnelProtocol = tunnelProtocolHeader.getValue();
			String clientReason = getRequestStringData( request );
			deviceSessionManager.removeServerSocketSession( deviceId, tunnelProtocol );
			deviceSessionManager.removeServerSocketConfig( deviceId, tunnelProtocol );

			response.setStatusCode( HttpStatus.SC_OK );
			if ( _logger.isDebugEnabled() ) {
				String dbgMsg = _resources.getString( "HttpTunnelHeader.ServerSocket.Closed", deviceId, clientReason, tunnelProtocol );
				_logger.debug( dbgMsg );
			}
			return;
		}

		String headers = "\n\tDevice ID: " + deviceIdHeader + "\n\tProtocol Name: " + tunnelProtocolHeader; //$NON-NLS-1$ //$NON-NLS-2$
		headersMissing( response, headers );
	}

	private void headersMissing( HttpResponse response, String headers ) {
		String reason = _resources.getString( "HttpTunnelHandler.missing.header.information", headers ); //$NON-NLS-1$
		response.setStatusCode( HttpStatus.SC_BAD_REQUEST );
		// A reason phrase is one line, so the line breaks and tabs of the header listing become spaces.
		response.setReasonPhrase( reason.replaceAll( "\\s+", " " ) );
		if ( _logger.isDebugEnabled() ) {
			_logger.debug( reason );
		}
	}
}
