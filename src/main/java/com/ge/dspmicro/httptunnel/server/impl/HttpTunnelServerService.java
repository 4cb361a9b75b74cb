/*
 * A Declarative Services component that owns one HttpTunnelServerImpl and drives its life cycle.
 * On activation it copies the component properties into a string table, gives the server an SSL
 * context from the bound factory, and starts it. On deactivation it destroys the server. Each
 * bound IServerTunnelProtocol service has its config added to the wrapped server, and removed
 * again when the service is unbound. A configuration change while active is only warned about,
 * never applied.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.server.api.IHttpTunnelServer;
import com.ge.dspmicro.httptunnel.server.api.IServerTunnelProtocol;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts only once a configuration exists, because of the require policy, and then at once, as it
 * serves whether or not its service is used.
 */
@Component(name = HttpTunnelServerService.SERVICE_PID,
        designate = HttpTunnelServerService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require,
        immediate = true)
public class HttpTunnelServerService implements IHttpTunnelServer {
    public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.server";

    private static Logger _logger = LoggerFactory.getLogger(HttpTunnelServerService.class);
    private static HttpTunnelServerResources _resources = HttpTunnelServerResources.getInstance();

    /**
     * Created with this component object, so protocol services bound before activation already
     * have their configs stored in the server's map.
     */
    private HttpTunnelServerImpl tunnelServer = new HttpTunnelServerImpl();
    private ISSLContextFactoryService sslContextFactory;

    @Activate
    public void activate(ComponentContext ctx) {
        Dictionary<String, Object> origDictionary = ctx.getProperties();

        Hashtable<String, String> httpTunnelProps = new Hashtable<>();

        // Every value is turned into a string with toString, including the entries the framework
        // itself adds, such as component.id.
        for (Enumeration<String> keys = origDictionary.keys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            httpTunnelProps.put(key, origDictionary.get(key).toString());
        }

        // The context has to be set before init, because init builds the server from it. The
        // mandatory static reference makes sure the factory is bound before activate runs.
        tunnelServer.setSslContext(sslContextFactory.createServerSSLContext());
        tunnelServer.init(httpTunnelProps);

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        tunnelServer.destroy();
        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    @Modified
    public void modified(ComponentContext ctx) {
        // Because a modified method exists, the framework keeps the component active on a
        // configuration change and does not restart it. The server goes on using the old port.
        String warnMsg = _resources.getString("HttpTunnelServerService.configs.modify");
        _logger.warn(warnMsg);
    }

    /**
     * The '*' type makes this an optional, dynamic reference with any number of bindings. Binds
     * and unbinds can therefore happen while the server runs. By name, bnd pairs this method with
     * removeTunnelProtocolConfig as its unbind.
     */
    @Reference(type = '*')
    public void addTunnelProtocolConfig(IServerTunnelProtocol tunnelProtocol) {
        tunnelServer.addTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
    }

    public void removeTunnelProtocolConfig(IServerTunnelProtocol tunnelProtocol) {
        tunnelServer.removeTunnelProtocolConfig(tunnelProtocol.getProtocolConfig());
    }

    @Override
    public Map<String, String> getDevices() {
        return tunnelServer.getDevices();
    }

    /**
     * A mandatory static reference, which bnd pairs with unsetSSLContext by name. Losing the
     * factory deactivates the component before the unset call.
     */
    @Reference
    public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
        this.sslContextFactory = sslContextFactory;
    }

    /**
     * Only clears the field. A server that was already built keeps the SSL context it was given.
     */
    public void unsetSSLContext(ISSLContextFactoryService sslcf) {
        sslContextFactory = null;
    }

    /**
     * Metatype for the single-instance configuration, with one required port value typed as a
     * string.
     */
    @Meta.OCD(name = "%httpTunnelServer.name")
    interface Configuration {
        @Meta.AD(
                name = "%serverPort.name",
                description = "%serverPort.description",
                id = "com.ge.dspmicro.httptunnel.server.port",
                required = true)
        String serverPort();
    }
}
