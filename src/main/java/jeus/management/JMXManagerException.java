package jeus.management;

/**
 * Failure to set up the management of MBean servers.
 */
public class JMXManagerException extends Exception {

	public JMXManagerException(String message) {
		super(message);
	}

	public JMXManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
