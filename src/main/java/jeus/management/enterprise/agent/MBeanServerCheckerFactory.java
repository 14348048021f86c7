package jeus.management.enterprise.agent;

import java.util.Hashtable;

import javax.management.MBeanServer;

import jeus.management.JMXManagerException;

/**
 * Makes the MBeanServerChecker that a MEJBUtility reaches its servers through.
 */
public interface MBeanServerCheckerFactory {
	MBeanServerChecker createMBeanServerChecker(String serverName, MBeanServer server, Hashtable jndiEnv) throws JMXManagerException;
}
