/*
 * Tests JeusMPUtility end to end in one JVM. Before all tests, one MBeanServer holding a Counter
 * is placed in JeusJMXPropertyValues. Each test exports a JeusMP connector for it, either on a
 * port of its own or on the shared base port under a path. It then connects a client logged in as
 * admin and stops the server in finally. Counter and its interface are also used by
 * MEJBUtilityTest.
 */
package jeus.management.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static jeus.management.TestSupport.basePort;
import static jeus.management.TestSupport.awaitNotEmpty;
import static jeus.management.TestSupport.freePort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;

import org.junit.BeforeClass;
import org.junit.Test;

import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.util.properties.JeusJMXPropertyValues;

public class JeusMPUtilityTest {

	/**
	 * By the standard MBean naming rule, Counter implementing CounterMBean exposes the attribute
	 * Value and the operation add. The interface is public so the MBeanServer can introspect it.
	 */
	public interface CounterMBean {
		int getValue();

		void setValue(int value);

		int add(int amount);
	}

	/**
	 * Extends NotificationBroadcasterSupport so setValue can notify listeners. Its methods are
	 * synchronized because connector threads may call them at once.
	 */
	public static class Counter extends javax.management.NotificationBroadcasterSupport implements CounterMBean {
		private int value;

		public synchronized int getValue() {
			return value;
		}

		public synchronized void setValue(int value) {
			this.value = value;
			// The new value doubles as the sequence number, so setValue(4) sends sequence 4.
			sendNotification(new Notification("counter.set", this, value));
		}

		public synchronized int add(int amount) {
			return value += amount;
		}
	}


	static ObjectName counterName;

	@BeforeClass
	public static void setUp() throws Exception {
		// Defines the admin user with the password secret that userEnv logs in with.
		System.setProperty("jeus.security.user.admin", "secret");
		MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		counterName = new ObjectName("test:type=Counter");
		mbs.registerMBean(new Counter(), counterName);
		// Connectors serve the MBeanServer in this static field, so it is set before any test
		// exports one.
		JeusJMXPropertyValues.mBeanServer = mbs;
	}

	/**
	 * Supplies the subject's principal and credential under the keys of JeusSecurityClientHandler.
	 */
	static Hashtable userEnv(String user, String password) {
		Hashtable env = new Hashtable();
		env.put(JeusSecurityClientHandler.JEUS_SUBJECT_PRINCIPAL, user);
		env.put(JeusSecurityClientHandler.JEUS_SUBJECT_CREDENTIAL, password);
		return env;
	}

	@Test
	public void ownPortConnectorServesTheMBeanServer() throws Exception {
		int port = freePort();
		// Base port 0 and a null path give a connector on the given port alone.
		JMXConnectorServer server = JeusMPUtility.exportJeusMPConnector(port, 0, null, new Hashtable());
		try {
			JMXConnector client = JeusMPUtility.createJeusMPClient("jmxmp", "127.0.0.1", port, null, userEnv("admin", "secret"), 0);
			MBeanServerConnection mbsc = client.getMBeanServerConnection();
			mbsc.setAttribute(counterName, new Attribute("Value", new Integer(5)));
			assertEquals(new Integer(5), mbsc.getAttribute(counterName, "Value"));
			client.close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void onePortConnectorIsReachedByItsPath() throws Exception {
		int basePort = basePort();
		// Port 0 with a base port and a path puts the connector behind the shared port, and its
		// address keeps the path.
		JMXConnectorServer server = JeusMPUtility.exportJeusMPConnector(0, basePort, "/one", new Hashtable());
		try {
			assertEquals("/one", server.getAddress().getURLPath());
			JMXConnector client = JeusMPUtility.createJeusMPClient("jmxmp", "127.0.0.1", basePort, "/one", userEnv("admin", "secret"), 0);
			assertTrue(client.getMBeanServerConnection().isRegistered(counterName));
			client.close();
		} finally {
			server.stop();
		}
	}

	@Test
	public void clientInvokesQueriesAndReceivesNotifications() throws Exception {
		int port = freePort();
		JMXConnectorServer server = JeusMPUtility.exportJeusMPConnector(port, 0, null, new Hashtable());
		try {
			JMXConnector client = JeusMPUtility.createJeusMPClient("jmxmp", "127.0.0.1", port, null, userEnv("admin", "secret"), 0);
			MBeanServerConnection mbsc = client.getMBeanServerConnection();
			final List received = new ArrayList();
			NotificationListener listener = new NotificationListener() {
				public void handleNotification(Notification n, Object handback) {
					synchronized (received) {
						received.add(n.getType() + ":" + handback);
						received.notifyAll();
					}
				}
			};
			// The handback "hb" comes back with each notification, so the one entry expected is
			// counter.set:hb.
			mbsc.addNotificationListener(counterName, listener, null, "hb");
			mbsc.setAttribute(counterName, new Attribute("Value", new Integer(1)));
			// setValue left 1, so adding 2 returns 3.
			assertEquals(new Integer(3), mbsc.invoke(counterName, "add", new Object[] { new Integer(2) }, new String[] { "int" }));
			// Only the Counter matches test:* here; the created MBean is registered later and
			// unregistered again.
			assertEquals(Collections.singleton(counterName), mbsc.queryNames(new ObjectName("test:*"), null));
			assertEquals("Value", mbsc.getMBeanInfo(counterName).getAttributes()[0].getName());
			ObjectName created = new ObjectName("test:type=Counter,name=created");
			mbsc.createMBean(Counter.class.getName(), created);
			assertTrue(JeusJMXPropertyValues.mBeanServer.isRegistered(created));
			mbsc.unregisterMBean(created);
			assertTrue(!JeusJMXPropertyValues.mBeanServer.isRegistered(created));
			awaitNotEmpty(received);
			assertEquals("[counter.set:hb]", received.toString());
			client.close();
		} finally {
			server.stop();
		}
	}
}
