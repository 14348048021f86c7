/*
 * Picks which connection checker to build from the JNDI environment. An environment without the
 * service-URL map is rejected, the JeusMP variant is chosen when its key is present, and the plain
 * JMXMP checker is chosen otherwise.
 */
package jeus.management.enterprise.agent;

import java.util.Hashtable;

import javax.management.MBeanServer;

import jeus.management.JMXManagerException;

public class DefaultMBeanServerCheckerFactory implements MBeanServerCheckerFactory {
	public MBeanServerChecker createMBeanServerChecker(String serverName, MBeanServer server, Hashtable jndiEnv) throws JMXManagerException {
		try {
			if (!jndiEnv.containsKey(JmxMPMBeanServerChecker.JMXServiceURL_KEY)) {
				throw new JMXManagerException("No JMXServiceURL key : " + jndiEnv);
			}
			
			if (jndiEnv.containsKey(JeusMPMBeanServerChecker.USE_JEUSMP_KEY)) {
				return new JeusMPMBeanServerChecker(serverName, server, jndiEnv);
			}
			else {
				return new JmxMPMBeanServerChecker(serverName, server, jndiEnv);
			}
		}
		catch (Exception ex) {
			throw new JMXManagerException("Exception occurred during initializing MBeanServerConnection", ex);
		}
	}
}
