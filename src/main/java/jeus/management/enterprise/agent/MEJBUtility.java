/*
 * Routes each JMX call of the MBeanServerConnection interface to a remote MBean server, chosen by
 * the "JMXManager" key property of the target ObjectName. Callers get a shared instance per JNDI
 * environment from getMEJBUtility, and the static setters decide what later instances are built
 * from. Each instance holds a checker made by the installed factory, and the checker supplies the
 * remote connections and caches them. Calls aimed at one MBean go through findServer; queries,
 * counts and domain lists without a target visit every remote server and merge the results. On an
 * I/O failure the cached connection is dropped and the call is retried on a fresh one, and clear
 * closes every instance and empties the cache.
 */
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;

import jeus.management.JMXManagerException;
import jeus.management.JeusMBeanServerAccessController;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.Subject;
import jeus.util.ErrorMsgManager;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

/**
 * This class provides a way to perform Java Management Extensions(JMX) operations on an MBeanServer belongs to specific JMX Manager. 
 * <p>
 * For those who want to use JMX operations of 'JMXManager' which is MBeanServer on JeusServer, 
 * Every caller(role) must get the instance of MEJBUtility and then perform their operations. The code would be like:
 * 
 * <code>
 * MEJBUtility utility;
 * utility = MEJBUtility.getMEJBUtility();
 * ObjectName o = new ObjectName("domain:type=MEJBUtilityTest,JMXManager=" + dedicatedNodeObjectName.toString());
 * ObjectName o2 = new ObjectName("domain:type=MEJBUtilityTest2,JMXManager=" + dedicatedNodeObjectName.toString());
 * JMXMTestMBean mejbu = (JMXMTestMBean) MBeanServerInvocationHandler.newProxyInstance(utility, o,JMXMTestMBean.class, false);
 * ...
 * utility.createMBean(JMXMTest.class.toString(), o);
 * 
 * mejbu.setValue("MEJBUtility test value");
 * </code>
 * 
 * For MEJBUtility, ObjectName of target MBean should contain key property with name key to JMXManager. 
 * To get all MBeans registered on all JMXManager, developer can get the name of MBeanServer from getRemoteMBeanServerNames.
 */
public class MEJBUtility implements MBeanServerConnection {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management");
	/**
	 * Maps a copied JNDI environment to its shared instance. Writes happen under the class lock.
	 * The first read in getMEJBUtility happens outside it, so the table is a synchronized one.
	 */
	private static Hashtable utilityMap = new Hashtable();

	public final static String JEUS_SECURITY_SUBJECT_KEY = "JeusSecuritySubject";

	/**
	 * Set once by closeConnection and never reset. Every forwarding method tests it first, so a
	 * closed instance rejects all calls with MBSCAlreadyClosedException.
	 */
	private boolean isClosed;
	/**
	 * Read only when an instance is constructed, so setMBeanServer has to run before the first
	 * getMEJBUtility call for that call to see it. May be null, and then no access-controlled
	 * wrapper is built.
	 */
	private static MBeanServer localMBeanServer;
	private static String localMBeanServerName;
	/**
	 * Package-visible so that isInCluster can consult it. While it is null, every node counts as
	 * part of the working cluster.
	 */
	static ClusterChecker clusterChecker;
	/**
	 * Holds a non-null marker for threads that asked invoke not to retry. Being thread-local, one
	 * thread's setting never affects calls made on other threads.
	 */
	private static final ThreadLocal doNotRetry = new ThreadLocal();

	/**
	 * Source of every remote connection and JMXConnector for this instance. Its cache entries are
	 * dropped after failures, and closeConnection shuts it down.
	 */
	private MBeanServerChecker mbeanServerChecker;
	/**
	 * Keeps the server passed to the constructor, not the access-controlled wrapper. Only
	 * getDefaultDomain reads it.
	 */
	private MBeanServer server;
	/**
	 * The private copy made in getMEJBUtility, which is also this instance's key in utilityMap.
	 * getCredential reads the subject from it.
	 */
	private Hashtable jndiEnv;

	/**
	 * Read by the constructor, so replacing it through setMBeanServerCheckerFactory changes only
	 * instances built afterwards. Cached instances keep their checker.
	 */
	private static MBeanServerCheckerFactory mbeanServerCheckerFactory;
	// Uses JeusMBeanServerCheckerFactory when it can be loaded, otherwise the default factory.
	static {
		Class c = null;
		try {
			c = MEJBUtility.class.getClassLoader().loadClass("jeus.management.enterprise.agent.JeusMBeanServerCheckerFactory");
		} catch (ClassNotFoundException e) {}
		// The default factory is chosen only when the class is not found. When it is found but
		// cannot be instantiated, the stack trace is printed and this block assigns nothing.
		if (c != null)
			try {
				mbeanServerCheckerFactory = (MBeanServerCheckerFactory) c.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		else
			mbeanServerCheckerFactory = new DefaultMBeanServerCheckerFactory();
	}

	/**
	 * Called only from getMEJBUtility under the class lock, once for each distinct environment.
	 */
	private MEJBUtility(MBeanServer server, String serverName, Subject subject, Hashtable jndiEnv) throws JMXManagerException {
		if (logger.isLoggable(JeusMessage_JMXRemote.JMX_1_LEVEL))
			logger.log(JeusMessage_JMXRemote.JMX_1_LEVEL, JeusMessage_JMXRemote.JMX_1, subject);
		// The field is assigned before the parameter is reassigned below. The field therefore
		// keeps the raw server, and only the checker receives the wrapper that carries the
		// subject.
		this.server = server;
		if (server != null)
			server = new JeusMBeanServerAccessController(subject, server);
		this.jndiEnv = jndiEnv;
		// The checker is given the wrapped server when a local server exists, or null otherwise,
		// together with the local server name and the copied environment.
		mbeanServerChecker = mbeanServerCheckerFactory.createMBeanServerChecker(serverName, server, jndiEnv);
	}

	/**
	 * Get the instance of MEJBUtility for an empty jndi environment.
	 * 
	 * @return MEJBUtility shared for the empty jndi environment
	 * 
	 * @throws JMXManagerException
	 */
	public static MEJBUtility getMEJBUtility() throws JMXManagerException {
		// A null environment becomes an empty table in the overload, so every caller of this
		// method shares one instance. That holds as long as putSubject adds the same entries each
		// time.
		return getMEJBUtility(null);
	}

	/**
	 * Get the instance of MEJBUtility for the provided jndi properties. 
	 * One instance is created and cached for each distinct jndi environment.
	 * 
	 * @param jndiEnv Hashtable contains jndi properties to access remote MBeanServers, may be null.
	 * 
	 * @return MEJBUtility contains MBeanServerConnections of the provided MBeanServer
	 * 
	 * @throws JMXManagerException
	 */
	public static MEJBUtility getMEJBUtility(Hashtable jndiEnv) throws JMXManagerException {
		// The caller's table is copied, so putSubject never writes into it. Later changes the
		// caller makes to its own table also cannot alter a key already stored in utilityMap,
		// whose hash depends on the table's contents.
		if (jndiEnv == null)
			jndiEnv = new Hashtable();
		else
			jndiEnv = new Hashtable(jndiEnv);
		// Runs before the lookup, so whatever putSubject adds to the copy is part of the key.
		// Environments that differ only in that entry map to different instances.
		Subject s = JeusSecurityClientHandler.putSubject(jndiEnv);
		// A first lookup without the lock, so the usual path of an existing instance costs no
		// class lock. Hashtable's own synchronization keeps this read consistent with writes made
		// under the lock.
		MEJBUtility util = (MEJBUtility) utilityMap.get(jndiEnv);
		if (util == null) {
			synchronized (MEJBUtility.class) {
				// Checked again under the lock because another thread may have created and stored
				// an instance between the unlocked miss and this point. Without it, two instances
				// could be built for one environment.
				util = (MEJBUtility) utilityMap.get(jndiEnv);
				if (util == null) {
					util = new MEJBUtility(localMBeanServer, localMBeanServerName, s, jndiEnv);
					utilityMap.put(jndiEnv, util);
				}
			}
		}
		return util;
	}

	/**
	 * Get the names of MBeanServers on Active JeusServers.
	 * 
	 * @return string array contains names of MBeanServers - they can be 'JMXManager' values of JMXManagers.
	 * @throws MBSCAlreadyClosedException
	 */
	public synchronized String[] getRemoteMBeanServerNames(boolean checkConnection) throws MBSCAlreadyClosedException {
		// Unlike the other accessors it does not test isClosed itself, so any
		// MBSCAlreadyClosedException here comes from the checker. It is synchronized on the
		// instance, the same lock closeConnection takes.
		return mbeanServerChecker.getRemoteMBeanServerNames(checkConnection);
	}

	/**
	 * Get the remote MBeanServer on the provided JeusServer
	 * 
	 * @param dedicatedJMXManagerName String value of JMXManager
	 * @return the MBeanServerConnection of the remote JeusServer
	 * @throws IOException if remote MBeanServer is not reachable
	 */
	public MBeanServerConnection getRemoteMBeanServer(String dedicatedJMXManagerName) throws IOException {
		// Every method that targets a single manager reaches the checker through here, so the
		// closed test also guards the retry path inside those methods.
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		return mbeanServerChecker.getRemoteMBeanServer(dedicatedJMXManagerName);
	}

	/**
	 * Answers true whenever no ClusterChecker has been installed. Without one, no node is ever
	 * treated as outside the working cluster.
	 */
	static boolean isInCluster(String nodeName) {
		if (clusterChecker != null)
			return clusterChecker.isInWorkingCluster(nodeName);
		else
			return true;
	}

	/**
	 * Get the remote JMXConnector on the node that JMXManager belongs to
	 * 
	 * @param dedicatedJMXManagerName String value of JMXManager
	 * @return the JMXConnector of the remote node
	 * @throws MBSCAlreadyClosedException if the connections are already closed
	 */
	public synchronized JMXConnector getRemoteJMXConnector(String dedicatedJMXManagerName) throws MBSCAlreadyClosedException {
		// Synchronized on the instance, so it cannot run at the same time as closeConnection on
		// this instance.
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		return mbeanServerChecker.getRemoteJMXConnector(dedicatedJMXManagerName);
	}

	/**
	 * Picks the target server from the ObjectName alone. For example,
	 * "domain:type=Test,JMXManager=node1" yields "node1" and goes to
	 * getRemoteMBeanServer("node1"), while "domain:type=Test" has no such key and raises
	 * InstanceNotFoundException. A null name raises IllegalArgumentException.
	 */
	private MBeanServerConnection findServer(ObjectName name) throws IOException, InstanceNotFoundException {
		if (name == null)
			throw new IllegalArgumentException("The ObjectName object is null");
		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null)
			return getRemoteMBeanServer(dedicatedJMXManager);
		throw new InstanceNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JMXRemote.JMX_07));
	}

	/**
	 * Queries the MBeanServer of the JMXManager given in the name, or all remote MBeanServers
	 * when the name has no JMXManager key.
	 */
	public Set queryNames(ObjectName name, QueryExp query) throws IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		// A null name, or a name without the key, is a query over all remote servers, and the
		// result is their union. Duplicate ObjectNames from several servers collapse into one
		// entry in the HashSet.
		if (name == null || name.getKeyProperty("JMXManager") == null) {
			HashSet names = new HashSet();
			Iterator servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
			int retryCount = 0;
			// At most one restart. If the first pass fails, retryCount becomes 1 and every server
			// is queried again from a fresh set. If the second pass also fails, its I/O failure
			// propagates to the caller.
			while (servers.hasNext() && retryCount <= 1) {
				MBeanServerConnection svr = (MBeanServerConnection) servers.next();
				try {
					names.addAll(svr.queryNames(name, query));
				} catch (NotSerializableException ex) {
					throw ex;
				} catch (IOException e) {
					if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
						logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
					if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
						logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, e);
					// Drops the broken connection from the checker's cache, so the fresh set
					// fetched below can hold a new connection for that server.
					mbeanServerChecker.removeMBeanServerCached(svr);
					if (retryCount == 1)
						throw e;
					names = new HashSet();
					servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
					retryCount++;
				}
			}
			return names;
		}
		// With the key present only that one manager is asked. A failed call is retried exactly
		// once on a new connection, and a second failure goes to the caller.
		MBeanServerConnection server = getRemoteMBeanServer(name.getKeyProperty("JMXManager"));
		try {
			return server.queryNames(name, query);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException e) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, e);
			// The manager name is looked up again after the cache entry is removed, so the retry
			// uses a newly obtained connection rather than the failed one.
			mbeanServerChecker.removeMBeanServerCached(server);
			server = getRemoteMBeanServer(name.getKeyProperty("JMXManager"));
			return server.queryNames(name, query);
		}

	}

	/**
	 * isRegistered in MBeanServerConnection does not declare InstanceNotFoundException. A name
	 * without the key is therefore reported as a JeusRuntimeException and not as false.
	 */
	public boolean isRegistered(ObjectName name) throws IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		try {
			MBeanServerConnection svr = findServer(name);
			try {
				return svr.isRegistered(name);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				svr = findServer(name);
				return svr.isRegistered(name);
			}
		} catch (InstanceNotFoundException ex) {
			// Wraps the error from findServer for a name without the JMXManager key, including the
			// case of a failed second lookup during the retry.
			throw new JeusRuntimeException(ex);
		}
	}

	/**
	 * Adds up the counts of every remote server. Unlike queryNames, no restart count is kept, so
	 * each I/O failure starts a new full pass, and the loop ends only once a pass gets through its
	 * whole set.
	 */
	public Integer getMBeanCount() throws IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		int i = 0;
		Iterator servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
		while (servers.hasNext()) {
			MBeanServerConnection svr = (MBeanServerConnection) servers.next();
			try {
				i += svr.getMBeanCount().intValue();
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				// The sum is reset so servers counted before the failure are not added twice. For
				// example, A=10 is counted, then B fails; the new pass counts A=10 and B=5, so the
				// result is 15 and not 25.
				i = 0;
				servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
			}
		}
		return new Integer(i);
	}

	/**
	 * Follows the single-target pattern: route by key, try once, and on an I/O failure evict the
	 * connection, look up the manager again and make one more attempt. Exceptions thrown by the
	 * remote MBean itself are not caught, so they reach the caller without a retry.
	 */
	public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection server = findServer(name);
		try {
			return server.getMBeanInfo(name);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(server);
			server = findServer(name);
			return server.getMBeanInfo(name);
		}
	}

	/**
	 * Same single-retry routing as getMBeanInfo. A missing attribute or an error inside the MBean
	 * is passed through without a second attempt.
	 */
	public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			return svr.getAttribute(name, attribute);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			return svr.getAttribute(name, attribute);
		}
	}

	/**
	 * Same single-retry routing. The returned list comes from the remote server unchanged, so
	 * attributes that could not be read are simply absent from it.
	 */
	public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			return svr.getAttributes(name, attributes);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			return svr.getAttributes(name, attributes);
		}
	}

	/**
	 * Same single-retry routing. If the first request reached the server and only the reply was
	 * lost, the retry writes the same value a second time.
	 */
	public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			svr.setAttribute(name, attribute);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			svr.setAttribute(name, attribute);
		}
	}

	/**
	 * Same single-retry routing. The list returned names only the attributes the remote server
	 * reports as set.
	 */
	public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			return svr.setAttributes(name, attributes);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			return svr.setAttributes(name, attributes);
		}
	}

	/**
	 * Same single-retry routing, with one difference: a thread that called setNotRetry(true) gets
	 * the first I/O failure directly. A retry sends the operation again, so an operation whose
	 * reply was lost could otherwise run twice on the target.
	 */
	public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			return svr.invoke(name, operationName, params, signature);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			// Tested before the logging and eviction, so an opted-out thread also leaves the
			// cached connection in place.
			if (doNotRetry.get() != null)
				throw ex;
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			return svr.invoke(name, operationName, params, signature);
		}
	}

	/**
	 * Answers from the local server kept by the constructor, with no remote call and no closed
	 * test. Returns null when no local server was set before this instance was built.
	 */
	public String getDefaultDomain() {
		if (server != null)
			return server.getDefaultDomain();
		else
			return null;
	}

	/**
	 * Concatenates the domain arrays of every remote server without removing duplicates. Two
	 * servers that both report "JMImplementation" produce it twice.
	 */
	public String[] getDomains() throws IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		ArrayList domainList = new ArrayList();
		Iterator servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
		while (servers.hasNext()) {
			MBeanServerConnection svr = (MBeanServerConnection) servers.next();
			try {
				String domains[] = svr.getDomains();
				for (int i = 0; i < domains.length; i++) {
					domainList.add(domains[i]);
				}
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
				// The list is discarded together with the iterator, so domains gathered before the
				// failure are not repeated in the next full pass. As in getMBeanCount, the number
				// of restarts is not limited.
				domainList = new ArrayList();
			}
		}
		return (String[]) domainList.toArray(new String[domainList.size()]);
	}

	/**
	 * This overload in the interface does not declare InstanceNotFoundException, so a name without
	 * the key surfaces as JeusRuntimeException. The MBean is created on the manager named in its
	 * own ObjectName.
	 */
	public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		try {
			MBeanServerConnection server = findServer(name);
			try {
				return server.createMBean(className, name);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(server);
				server = findServer(name);
				return server.createMBean(className, name);
			}
		} catch (InstanceNotFoundException ex) {
			// Also covers a lookup failure during the retry, because the whole routing and retry
			// block sits inside this try.
			throw new JeusRuntimeException(ex);
		}
	}

	/**
	 * This overload declares InstanceNotFoundException, so a missing key or an unknown loader is
	 * thrown as is. A retry after a lost reply can meet InstanceAlreadyExistsException if the
	 * first attempt did create the MBean.
	 */
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection server = findServer(name);
		try {
			return server.createMBean(className, name, loaderName);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(server);
			server = findServer(name);
			return server.createMBean(className, name, loaderName);
		}
	}

	/**
	 * Same wrapping of InstanceNotFoundException as the two-argument form. The params are sent to
	 * the remote server, so one that cannot be serialized ends the call without a retry.
	 */
	public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		try {
			MBeanServerConnection server = findServer(name);
			try {
				return server.createMBean(className, name, params, signature);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(server);
				server = findServer(name);
				return server.createMBean(className, name, params, signature);
			}
		} catch (InstanceNotFoundException ex) {
			throw new JeusRuntimeException(ex);
		}
	}

	/**
	 * Like the loader form above: InstanceNotFoundException passes through unchanged, and one
	 * retry follows an I/O failure.
	 */
	public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection server = findServer(name);
		try {
			return server.createMBean(className, name, loaderName, params, signature);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(server);
			server = findServer(name);
			return server.createMBean(className, name, loaderName, params, signature);
		}
	}

	/**
	 * Same single-retry routing. If the first request unregistered the MBean but its reply was
	 * lost, the retry meets InstanceNotFoundException.
	 */
	public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			svr.unregisterMBean(name);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			svr.unregisterMBean(name);
		}
	}

	/**
	 * Same single-retry routing, returning the remote server's ObjectInstance for the name.
	 */
	public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection server = findServer(name);
		try {
			return server.getObjectInstance(name);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(server);
			server = findServer(name);
			return server.getObjectInstance(name);
		}
	}

	/**
	 * With the key, only that manager is asked, with one retry. Otherwise every server is asked
	 * and the results are merged, with the same unlimited restart on failure as getDomains.
	 */
	public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		HashSet names = new HashSet();
		if (name != null) {
			String dedicatedJMXManager = name.getKeyProperty("JMXManager");
			if (dedicatedJMXManager != null) {
				MBeanServerConnection server = getRemoteMBeanServer(dedicatedJMXManager);
				try {
					return server.queryMBeans(name, query);
				} catch (NotSerializableException ex) {
					throw ex;
				} catch (IOException ex) {
					if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
						logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
					if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
						logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
					mbeanServerChecker.removeMBeanServerCached(server);
					server = getRemoteMBeanServer(dedicatedJMXManager);
					return server.queryMBeans(name, query);
				}
			}
		}
		// Also reached when the name is null. The null is passed through to each server as the
		// query pattern.
		Iterator servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
		while (servers.hasNext()) {
			MBeanServerConnection svr = (MBeanServerConnection) servers.next();
			try {
				names.addAll(svr.queryMBeans(name, query));
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				servers = mbeanServerChecker.getRemoteMBeanServers().iterator();
				names = new HashSet();
			}
		}
		return names;
	}

	/**
	 * A listener object must be registered on exactly one manager, so the key is required here
	 * instead of fanning out. After the MBean registration, the same listener and filter are also
	 * attached to that manager's JMXConnector, so it receives connection notifications as well.
	 */
	public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		if (name == null)
			throw new IllegalArgumentException("The ObjectName object is null");
		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			try {
				svr.addNotificationListener(name, listener, filter, handback);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				// The retry goes through findServer, which reads the same key, so it reaches the
				// same manager as the first attempt.
				svr = findServer(name);
				svr.addNotificationListener(name, listener, filter, handback);
			}
			// Runs only after the MBean registration succeeded. The lookup is synchronized and
			// tests isClosed again, and a null connector is skipped.
			JMXConnector connector = getRemoteJMXConnector(dedicatedJMXManager);
			if (connector != null)
				connector.addConnectionNotificationListener(listener, filter, handback);
		} else {
			// A name without the key raises IllegalArgumentException here, while findServer would
			// raise InstanceNotFoundException for the same name.
			throw new IllegalArgumentException("The ObjectName object for MEJBUtility should contain JMXManager property key to perform this operation");
		}
	}

	/**
	 * The listener here is itself an MBean named by ObjectName. It is registered with the MBean on
	 * the target manager only, so no connector listener is added.
	 */
	public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			svr.addNotificationListener(name, listener, filter, handback);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			svr.addNotificationListener(name, listener, filter, handback);
		}
	}

	/**
	 * Mirrors the listener-object add: it removes from the MBean, then from the manager's
	 * JMXConnector. A ListenerNotFoundException from the first step stops the call before the
	 * connector step.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		if (name == null)
			throw new IllegalArgumentException("The ObjectName object is null");
		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			try {
				svr.removeNotificationListener(name, listener);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				svr = findServer(name);
				svr.removeNotificationListener(name, listener);
			}
			// Removes the connection listener that addNotificationListener attached through the
			// same connector lookup.
			JMXConnector connector = getRemoteJMXConnector(dedicatedJMXManager);
			if (connector != null)
				connector.removeConnectionNotificationListener(listener);
		} else {
			throw new IllegalArgumentException("The ObjectName object for MEJBUtility should contain JMXManager property key to perform this operation");
		}
	}

	/**
	 * The overload matching on listener, filter and handback. For a name without the key it throws
	 * InstanceNotFoundException rather than the IllegalArgumentException used by the two-argument
	 * form.
	 */
	public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		if (name == null)
			throw new IllegalArgumentException("The ObjectName object is null");
		String dedicatedJMXManager = name.getKeyProperty("JMXManager");
		if (dedicatedJMXManager != null) {
			MBeanServerConnection svr = getRemoteMBeanServer(dedicatedJMXManager);
			try {
				svr.removeNotificationListener(name, listener, filter, handback);
			} catch (NotSerializableException ex) {
				throw ex;
			} catch (IOException ex) {
				if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
					logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
				if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
					logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
				mbeanServerChecker.removeMBeanServerCached(svr);
				svr = findServer(name);
				svr.removeNotificationListener(name, listener, filter, handback);
			}
			JMXConnector connector = getRemoteJMXConnector(dedicatedJMXManager);
			if (connector != null)
				connector.removeConnectionNotificationListener(listener, filter, handback);
		} else {
			// Builds the same localized message that findServer uses for a missing key.
			throw new InstanceNotFoundException(ErrorMsgManager.getLocalizedString(JeusMessage_JMXRemote.JMX_07));
		}
	}

	/**
	 * Same single-retry routing for a listener named by ObjectName. No connector listener is
	 * involved, so there is nothing more to remove.
	 */
	public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			svr.removeNotificationListener(name, listener);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			svr.removeNotificationListener(name, listener);
		}
	}

	/**
	 * As above, but the listener, filter and handback triple must match the one the remote server
	 * registered.
	 */
	public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			svr.removeNotificationListener(name, listener, filter, handback);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			svr.removeNotificationListener(name, listener, filter, handback);
		}
	}

	/**
	 * Same single-retry routing. The class check runs on the remote server against the MBean's own
	 * class.
	 */
	public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException {
		if (isClosed)
			throw new MBSCAlreadyClosedException("JMX Connectors are already closed");
		MBeanServerConnection svr = findServer(name);
		try {
			return svr.isInstanceOf(name, className);
		} catch (NotSerializableException ex) {
			throw ex;
		} catch (IOException ex) {
			if (logger.isLoggable(JeusMessage_JMXRemote.JMX_08_LEVEL))
				logger.log(JeusMessage_JMXRemote.JMX_08_LEVEL, JeusMessage_JMXRemote.JMX_08);
			if (logger.isLoggable(JeusMessage_JMXRemote._80_LEVEL))
				logger.log(JeusMessage_JMXRemote._80_LEVEL, JeusMessage_JMXRemote._80, ex);
			mbeanServerChecker.removeMBeanServerCached(svr);
			svr = findServer(name);
			return svr.isInstanceOf(name, className);
		}
	}

	/**
	 * Retrieve all instances of MEJBUtility, and clear MBeanServerConnections for remote MBeanServers.
	 */
	public static synchronized void clear() {
		// Holds the class lock that getMEJBUtility creates instances under, so no instance is
		// added between the snapshot and the clearing. Takes a snapshot so that the connections
		// are closed before the map is emptied. Instances
		// still held by callers stay closed and throw MBSCAlreadyClosedException. The next
		// getMEJBUtility call builds a new instance.
		MEJBUtility[] utilities = (MEJBUtility[]) utilityMap.values().toArray(new MEJBUtility[0]);
		// Each closeConnection takes that instance's lock, so it waits for a running
		// getRemoteMBeanServerNames or getRemoteJMXConnector on the same instance.
		for (int index = 0; index < utilities.length; index++) {
			utilities[index].closeConnection();
		}
		utilityMap.clear();
	}

	/**
	 * Setting the flag first makes forwarding methods that start after this point fail fast, while
	 * the checker is still closing its connections. Calls already past their test continue on
	 * whatever connection they hold.
	 */
	private synchronized void closeConnection() {
		isClosed = true;
		mbeanServerChecker.closeConnection();
	}

	public Object getCredential() {
		// Read from this instance's copied environment, where putSubject stored it.
		// Returns null when that key is absent.
		return jndiEnv.get(JeusSecurityClientHandler.JEUS_SUBJECT);
	}

	/**
	 * Affects only instances built after this call. Instances already cached keep the checker made
	 * from the earlier server until clear is called.
	 */
	public static void setMBeanServer(MBeanServer mBeanServer) {
		localMBeanServer = mBeanServer;
	}

	/**
	 * Passed to the checker factory at construction, so like setMBeanServer it must precede the
	 * first getMEJBUtility call to take effect there.
	 */
	public static void setServerName(String jmxMgrName) {
		localMBeanServerName = jmxMgrName;
	}

	/**
	 * Sets the ClusterChecker implementation that
	 * checks if the provided node is in working cluster.
	 * 
	 * @param checker
	 */
	public static void setClusterChecker(ClusterChecker checker) {
		// Static and unsynchronized. Every later isInCluster call on any thread consults the new
		// checker.
		clusterChecker = checker;
	}

	/**
	 * Replaces the factory chosen by the static initializer. Existing instances keep their
	 * checkers, so calling clear afterwards lets the next getMEJBUtility use the new factory.
	 */
	public static void setMBeanServerCheckerFactory(MBeanServerCheckerFactory factory) {
		mbeanServerCheckerFactory = factory;
	}

	// Marks the current thread so that invoke does not retry after an I/O failure.
	public static void setNotRetry(boolean notRetry) {
		// The ThreadLocal object itself serves as the marker value, since invoke only tests
		// whether the value is null. Passing false clears it for this thread.
		if (notRetry)
			doNotRetry.set(doNotRetry);
		else
			doNotRetry.set(null);
	}
}
