/*
 * Base class that caches connections to named MBean servers. It keeps a name-to-connection map, a
 * name-to-connector map and a set of all connections, and seeds the local MBeanServer under this
 * server's own name. Subclasses decide how new names are found and connected. This class serves
 * lookups, connects on demand through getEntity, and evicts or closes entries. The isConnecting
 * flag, coordinated through this object's monitor, lets one thread connect at a time while others
 * wait and recheck the caches.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

public abstract class MBeanServerChecker {
	protected final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");

	/**
	 * Maps each name to its MBeanServerConnection, including the local server under serverName,
	 * which has no connector entry.
	 */
	protected HashMap cachedMBeanServer;
	protected HashMap cachedConnector;
	/**
	 * Holds every cached connection, the local one included; subclasses return this set from
	 * getRemoteMBeanServers.
	 */
	protected HashSet cachedMBeanServerSet;

	/**
	 * True while one thread is connecting; other threads wait on this object until it is cleared
	 * and they are notified.
	 */
	protected boolean isConnecting;
	protected Hashtable jndiEnv;
	private MBeanServer server;
	protected String serverName;

	public MBeanServerChecker(String serverName, MBeanServer server, Hashtable jndiEnv) {
		this.server = server;
		this.serverName = serverName;
		
		cachedMBeanServer = new HashMap();
		cachedConnector = new HashMap();

		if(serverName != null && server != null) {
			cachedMBeanServer.put(serverName, server);
		}
		
		// The set is built after seeding, so the local server, if there is one, belongs to it from
		// the start.
		cachedMBeanServerSet = new HashSet(cachedMBeanServer.values());
		
		this.jndiEnv = jndiEnv;
	}

	public abstract List checkNewMBeanServer();

	public String[] getRemoteMBeanServerNames(boolean checkConnection) throws MBSCAlreadyClosedException {
		// Refreshes the caches first, so newly configured servers appear in the result.
		getRemoteMBeanServers();

		if (checkConnection) {
			// Loops over a copied array because removeMBeanServerCached changes cachedConnector
			// during the loop.
			Map.Entry list[] = (Map.Entry[]) cachedConnector.entrySet().toArray(new Map.Entry[0]);
			for (int i = 0; i < list.length; i++) {
				Map.Entry entry = list[i];
				String serverName = (String) entry.getKey();
				try {
					((MBeanServerConnection) cachedMBeanServer.get(serverName)).getMBeanCount();
				} catch (IOException e) {
					// A server whose getMBeanCount call fails with IOException is evicted and its
					// connector closed.
					removeMBeanServerCached(serverName);
				}
			}
		}

		// Names come from cachedConnector, so the local server, which never gets a connector, is
		// not listed.
		return (String[]) cachedConnector.keySet().toArray(new String[0]);
	}

	public abstract Set getRemoteMBeanServers();

	public MBeanServerConnection getRemoteMBeanServer(String dedicatedJMXManagerName) {
		// A null name selects the local server, and this server's own name also returns it without
		// touching the remote caches.
		if (dedicatedJMXManagerName == null) {
			if (server != null) { 
				return server;
			}
			else {
				throw new JeusRuntimeException("This JVM does not have local MBeanServer");
			}
		} else if (serverName != null && serverName.equals(dedicatedJMXManagerName)) {
			return server;
		}

		return (MBeanServerConnection) getEntity(dedicatedJMXManagerName, cachedMBeanServer);
	}

	public JMXConnector getRemoteJMXConnector(String dedicatedJMXManagerName) {
		// The local name has no connector, so null is returned.
		if (serverName != null && serverName.equals(dedicatedJMXManagerName)) {
			return null;
		}

		return (JMXConnector) getEntity(dedicatedJMXManagerName, cachedConnector);
	}

	/**
	 * Returns the cached object or connects on demand. If no thread is connecting, this one sets
	 * the flag and calls connectServer; otherwise it waits, rechecks the map and loops. Any
	 * exception, including a failed connect, comes out as a JeusRuntimeException.
	 */
	private Object getEntity(String dedicatedJMXManagerName, Map map) {
		// Fast path taken without the lock; a hit returns at once with no waiting.
		Object sc = map.get(dedicatedJMXManagerName);
		if (sc != null) {
			return sc;
		}

		synchronized(this) {
			// Only the thread that set the flag clears it.
			boolean connecting = false;
			try {
				while (true) {
					if (!isConnecting) {
						isConnecting = connecting = true;
						
						connectServer(dedicatedJMXManagerName);

						// Re-reads the given map, which connectServer has just filled for this
						// name.
						return map.get(dedicatedJMXManagerName);
					} else {
						try {
							wait();
						} catch (InterruptedException e) {
							logger.log(Level.FINEST,"This thread is interrupted", e);
						}
						// After waking, another thread may already have connected this name; if it
						// has not, the loop tries to take the flag or waits again.
						sc = map.get(dedicatedJMXManagerName);
						if (sc != null) {
							return sc;
						}
					}
				}
			} catch (Exception e) {
				throw new JeusRuntimeException(JeusMessage_JMXRemote.JMX_06, dedicatedJMXManagerName, e);
			} finally {
				if (connecting) {
					isConnecting = false;
				}
				// Waking all waiters lets each one recheck its own name and lets one of them take
				// the freed flag.
				notifyAll();
			}
		}
	}

	protected abstract void connectServer(String dedicatedJMXManagerName) throws Exception;

	/**
	 * Removes the first entry whose connection equals svr and closes its connector; an IOException
	 * on close is only logged.
	 */
	public synchronized void removeMBeanServerCached(MBeanServerConnection svr) throws MBSCAlreadyClosedException {
		cachedMBeanServerSet.remove(svr);
		
		for (Iterator i = cachedMBeanServer.keySet().iterator(); i.hasNext(); ) {
			String serverName = (String) i.next();
			Object server = cachedMBeanServer.get(serverName);
			
			if (server.equals(svr)) {
				cachedMBeanServer.remove(serverName);
				
				JMXConnector con = (JMXConnector) cachedConnector.remove(serverName);

				try {
					if (con != null) {
						con.close();
					}
				} catch (IOException ex) {
					if (logger.isLoggable(JeusMessage_JMXRemote.JMX_09_LEVEL)) {
						logger.log(JeusMessage_JMXRemote.JMX_09_LEVEL, JeusMessage_JMXRemote.JMX_09, ex);
					}
				}
				
				// Stopping right after the removal keeps the key-set iterator from advancing over
				// a map that has just changed.
				break;
			}
		}
	}

	/**
	 * Evicts by name: drops the connection from both the map and the set, then closes the
	 * connector if one was cached.
	 */
	private synchronized void removeMBeanServerCached(String serverName) throws MBSCAlreadyClosedException {
		Object removedObject = cachedMBeanServer.remove(serverName);
		cachedMBeanServerSet.remove(removedObject);
		JMXConnector con = (JMXConnector) cachedConnector.remove(serverName);
		try {
			if (con != null) {
				con.close();
			}
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_09_LEVEL)) {
				logger.log(JeusMessage_JMXRemote.JMX_09_LEVEL, JeusMessage_JMXRemote.JMX_09, ex);
			}
		}
	}

	/**
	 * Closes every cached connector, logging any close failures, and nulls all three caches. The
	 * local MBeanServer is not closed, since it has no connector.
	 */
	public void closeConnection() {
		cachedMBeanServerSet = null;
		cachedMBeanServer = null;
		
		if (cachedConnector != null) {
			Iterator connectors = cachedConnector.values().iterator();
			
			while (connectors.hasNext()) {
				JMXConnector connector = (JMXConnector) connectors.next();

				try {
					connector.close();
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_JMXRemote.JMX_09_LEVEL)) {
						logger.log(JeusMessage_JMXRemote.JMX_09_LEVEL, JeusMessage_JMXRemote.JMX_09, e);
					}
				}
			}
		}

		cachedConnector = null;
	}
}
