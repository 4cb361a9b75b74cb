/*
 * A factory component: each factory configuration makes its own instance, which publishes an
 * IServerTunnelProtocol. On activation it turns the configuration properties into a checked
 * ServerTunnelProtocolConfig, which getProtocolConfig returns. HttpTunnelServerService binds these
 * services through its multiple reference and registers each config with the running server. The
 * component is not immediate, so an instance is activated only when a consumer such as that
 * binding gets the service.
 */
package com.ge.dspmicro.httptunnel.server.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.httptunnel.server.api.IServerTunnelProtocol;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = ServerTunnelProtocolService.SERVICE_PID,
        designateFactory = ServerTunnelProtocolService.Configuration.class,
        configurationPolicy = ConfigurationPolicy.require)
public class ServerTunnelProtocolService implements IServerTunnelProtocol {
    public static final String SERVICE_PID = "com.ge.dspmicro.httptunnel.server.protocol";

    private static Logger _logger = LoggerFactory.getLogger(ServerTunnelProtocolService.class);

    private ServerTunnelProtocolConfig tunnelProtocolConfig;

    @Activate
    public void activate(ComponentContext ctx) {
        // If the name or port is bad, the config constructor throws here, so this instance cannot
        // be activated and has no config to give.
        setProperties(ctx);

        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Started");
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // After deactivation getProtocolConfig returns null until the next activation.
        tunnelProtocolConfig = null;
        if (_logger.isDebugEnabled()) {
            _logger.debug(ctx.getBundleContext().getBundle().getSymbolicName() + " Service Stopped");
        }
    }

    private void setProperties(ComponentContext ctx) {
        Dictionary<String, Object> origDictionary = ctx.getProperties();

        Hashtable<String, String> tunnelProtocolProps = new Hashtable<>();

        for (Enumeration<String> keys = origDictionary.keys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            // Every property value is turned into a string, including the entries the framework
            // adds. The config class then reads only its two keys.
            tunnelProtocolProps.put(key, origDictionary.get(key).toString());
        }

        tunnelProtocolConfig = new ServerTunnelProtocolConfig(tunnelProtocolProps);
    }

    @Override
    public ServerTunnelProtocolConfig getProtocolConfig() {
        return tunnelProtocolConfig;
    }

    /**
     * Each factory configuration becomes a separate instance. Two with the same protocol name
     * overwrite each other in the server's map, and the one bound last wins.
     */
    @Meta.OCD(name = "%httpTunnelProtocol.name")
    interface Configuration {

        @Meta.AD(
                name = "%protocol.name",
                description = "%protocol.description",
                id = ServerTunnelProtocolConfig.PROPKEY_PROTOCOL,
                deflt = "dds",
                required = true)
        String protocol();

        @Meta.AD(
                name = "%socketPort.name",
                description = "%socketPort.description",
                id = ServerTunnelProtocolConfig.PROPKEY_SOCKET_PORT,
                deflt = "0",
                required = true)
        String socketPort();

    }
}
