/*
 * Lets JMXConnectorFactory make connectors for jmxmp service URLs: it checks the URL's protocol,
 * then returns this package's JMXMPConnector for that URL and environment.
 */
package jeus.management.remote.protocol.jmxmp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import jeus.management.remote.jmxmp.JMXMPConnector;

/**
 * Client provider of the "jmxmp" protocol, found by JMXConnectorFactory through
 * jmx.remote.protocol.provider.pkgs = jeus.management.remote.protocol.
 */
public class ClientProvider implements JMXConnectorProvider {

	public JMXConnector newJMXConnector(JMXServiceURL url, Map env) throws IOException {
		// A URL of any other protocol is refused with MalformedURLException.
		if (!"jmxmp".equals(url.getProtocol())) {
			throw new MalformedURLException("Protocol not jmxmp: " + url.getProtocol());
		}
		return new JMXMPConnector(url, env);
	}
}
