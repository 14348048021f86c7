package jeus.management.remote.protocol.jmxmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnectorServer;

/**
 * Server provider of the "jmxmp" protocol, found by JMXConnectorServerFactory through
 * jmx.remote.protocol.provider.pkgs = jeus.management.remote.protocol. The connector server
 * serves through the SynchroMessageConnectionServer that the environment holds under
 * com.sun.jmx.remote.generic.synchro.server.
 */
public class ServerProvider implements JMXConnectorServerProvider {

	public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url, Map env, MBeanServer mbs) throws IOException {
		if (!"jmxmp".equals(url.getProtocol())) {
			throw new MalformedURLException("Protocol not jmxmp: " + url.getProtocol());
		}
		return new GenericConnectorServer(env, mbs);
	}
}
