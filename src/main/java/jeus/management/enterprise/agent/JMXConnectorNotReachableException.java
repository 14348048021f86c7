/*
 * Checked exception for an unreachable JMX connector; getRemoteMBeanServers logs it only at
 * FINEST.
 */
package jeus.management.enterprise.agent;

public class JMXConnectorNotReachableException extends Exception {
	public JMXConnectorNotReachableException(String message) {
		super(message);
	}
}
