/*
 * Variant of the JMXMP checker that keeps all of the inherited caching and connection logic. The
 * only change is that each connector's environment is built through JeusMPUtility from the shared
 * JNDI environment and the target URL.
 */
package jeus.management.enterprise.agent;

import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.remote.JMXServiceURL;
import javax.naming.NamingException;

import jeus.management.remote.JeusMPUtility;

public class JeusMPMBeanServerChecker extends JmxMPMBeanServerChecker {
	/**
	 * The key only has to be present, whatever its value, for the factory to pick this class.
	 */
	public static final String USE_JEUSMP_KEY = "UseJeusMP";

	public JeusMPMBeanServerChecker(String serverName, MBeanServer server, Hashtable jndiEnv) throws NamingException {
		super(serverName, server, jndiEnv);
	}

	protected Hashtable getConnectorEnv(JMXServiceURL url) {
		return JeusMPUtility.createJeusMPEnv(jndiEnv, url, 0);
	}
}
