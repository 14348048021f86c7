/*
 * Discovers remote MBean servers from a name-to-JMXServiceURL map held in the JNDI environment and
 * connects to each name not yet cached. getRemoteMBeanServers asks checkNewMBeanServer for
 * uncached names, which also claims the shared isConnecting flag. It then logs in, calls
 * connectServer for each name, and finally clears the flag, wakes waiters and logs out.
 * connectServer fills the three caches inherited from the base class, and getConnectorEnv is the
 * hook subclasses override to change the connector environment.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.NamingException;

import jeus.security.util.LoginUtil;
import jeus.util.message.JeusMessage_JMXRemote;

public class JmxMPMBeanServerChecker extends MBeanServerChecker {
	/**
	 * The JNDI environment must hold the name-to-URL map under this key; the factory rejects
	 * environments without it.
	 */
	public static Object JMXServiceURL_KEY = "JMXServiceURLs";

	private Map jmxServiceUrls;

	public JmxMPMBeanServerChecker(String serverName, MBeanServer server, Hashtable jndiEnv) throws NamingException {
		super(serverName, server, jndiEnv);
		// The map is read once here; the casts in checkNewMBeanServer and connectServer require
		// String keys and JMXServiceURL values.
		jmxServiceUrls = (Map) jndiEnv.get(JMXServiceURL_KEY);
	}

	/**
	 * Returns configured names that have no cached connector, skipping this server's own name. If
	 * another thread is already connecting, waits for it to finish and returns an empty list so
	 * only that thread connects. The flag is checked and set under this object's lock.
	 */
	public synchronized List checkNewMBeanServer() {
		if (isConnecting) {
			try {
				while (isConnecting) {
					wait();
				}
			} catch (InterruptedException e) {
				logger.log(Level.FINEST,"This thread is interrupted", e);
			}

			return Collections.EMPTY_LIST;
		}

		ArrayList list = new ArrayList();
		for (Iterator i = jmxServiceUrls.keySet().iterator(); i.hasNext(); ) {
			String name = (String) i.next();
			if (!cachedConnector.containsKey(name)) {
				if (serverName != null && name.equals(serverName)) {
					continue;
				}

				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_05_LEVEL)) {
					logger.log(JeusMessage_JMXRemote.JMX_05_LEVEL, JeusMessage_JMXRemote.JMX_05, name);
				}

				// The flag is set only when at least one name is returned, so an empty result
				// leaves it clear and the caller has nothing to reset.
				isConnecting = true;
				list.add(name);
			}
		}

		return list;
	}
	
	public Set getRemoteMBeanServers() {
		// An empty list means either nothing is new or another thread was connecting; in both
		// cases the current set is returned without logging in.
		List newServerNames = checkNewMBeanServer();
		if (newServerNames.isEmpty()) return cachedMBeanServerSet;

		// Connections are made under a code-subject login, which the finally block undoes.
		LoginUtil.loginCodeSubjectWithRuntimeException();

		try {
			for (Iterator ne = newServerNames.iterator(); ne.hasNext();) {
				String name = (String)ne.next();
				try {
					// Each name is tried on its own, so one failure is logged and the loop moves
					// on to the next name.
					connectServer(name);
				}
				catch(JMXConnectorNotReachableException e) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "The node or container " + name + " is not reachable", e);
					}
				}
				catch(NamingException e) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "The node or container " + name + " is not reachable", e);
					}
				}
				catch (Exception e) {
					logger.log(JeusMessage_JMXRemote.JMX_03_LEVEL, JeusMessage_JMXRemote.JMX_03, name, e);
				}
			}
		}
		catch (Exception ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_04_LEVEL)) {
				logger.log(JeusMessage_JMXRemote.JMX_04_LEVEL, JeusMessage_JMXRemote.JMX_04, ex);
			}
		}
		finally {
			// This runs even when a connect throws, so threads waiting in checkNewMBeanServer or
			// getEntity are woken to recheck the flag.
			isConnecting = false;
			synchronized(this) {
				notifyAll();
			}
			LoginUtil.logoutWithRuntimeException();
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "before return mbean server set");
			for (Iterator iterator = cachedMBeanServerSet.iterator(); iterator.hasNext(); ) {
				MBeanServerConnection mBeanServerConnection = (MBeanServerConnection) iterator.next();
				logger.log(Level.FINER, "cached mbean server : " + mBeanServerConnection);
			}
		}
		
		return cachedMBeanServerSet;
	}

	/**
	 * Synchronized, so connects started from getRemoteMBeanServers and from getEntity run one at a
	 * time on this object's lock.
	 */
	protected synchronized void connectServer(String dedicatedJMXManagerName) throws Exception {
		JMXServiceURL url = (JMXServiceURL) jmxServiceUrls.get(dedicatedJMXManagerName);
		// JMXConnectorFactory.connect returns an already connected connector, and a second connect
		// call on a connected JMXConnector has no effect.
		JMXConnector connector = JMXConnectorFactory.connect(url, getConnectorEnv(url));

		if (logger.isLoggable(JeusMessage_JMXRemote.JMX_05_LEVEL)) {
			logger.log(JeusMessage_JMXRemote.JMX_05_LEVEL, JeusMessage_JMXRemote.JMX_05, dedicatedJMXManagerName);
		}

		MBeanServerConnection sc;
		try {
			connector.connect();
			sc = connector.getMBeanServerConnection();
		} 
		catch (IOException ex) {
			// On an I/O failure the connector is closed and the original exception rethrown.
			// Nothing is cached for this name, so it is offered again on the next check.
			try {
				connector.close();
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_09_LEVEL)) {
					logger.log(JeusMessage_JMXRemote.JMX_09_LEVEL, JeusMessage_JMXRemote.JMX_09, e);
				}
			}

			throw ex;
		}

		// The name goes into both maps and the connection into the set; the base class removal
		// methods undo all three together.
		cachedConnector.put(dedicatedJMXManagerName, connector);
		cachedMBeanServer.put(dedicatedJMXManagerName, sc);
		cachedMBeanServerSet.add(sc);
	}

	/**
	 * The plain JMXMP variant passes the whole JNDI environment to the connector unchanged.
	 */
	protected Hashtable getConnectorEnv(JMXServiceURL url) {
		return jndiEnv;
	}
}
