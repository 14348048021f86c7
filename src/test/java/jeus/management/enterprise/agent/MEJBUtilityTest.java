/*
 * Tests MEJBUtility, which reaches several MBeanServers by name, against servers started in this
 * JVM. Before all tests, two MBeanServers each get a Counter tagged with the JMXManager key A or
 * B. A is exported by JeusMP on a port of its own, and B on the shared base port under the path
 * /B. Their addresses fill the name-to-URL map that each test passes in its environment. Tests
 * change static MEJBUtility state, so each test starts with no local server and ends with retrying
 * enabled and every held utility cleared.
 */
package jeus.management.enterprise.agent;

import static jeus.management.TestSupport.basePort;
import static jeus.management.TestSupport.awaitNotEmpty;
import static jeus.management.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.management.JMXManagerException;
import jeus.management.remote.JeusMPUtility;
import jeus.management.remote.JeusMPUtilityTest.Counter;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.Subject;
import jeus.security.spi.LoginService;
import jeus.util.JeusRuntimeException;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * MEJBUtility against JeusMP servers and a standard JMXMP server started in this JVM.
 */
public class MEJBUtilityTest {

	/**
	 * Set once by startServers and shared by every test; the B side is reached through the
	 * one-port dispatcher.
	 */
	static MBeanServer mbsA, mbsB;
	static JMXConnectorServer serverA, serverB;
	static JMXServiceURL urlA, urlB;

	/**
	 * Builds the name every test uses for a server's Counter. counter("A") gives
	 * test:type=Counter,JMXManager=A, whose JMXManager value is the key that MEJBUtility is
	 * expected to route by.
	 */
	static ObjectName counter(String server) throws Exception {
		return new ObjectName("test:type=Counter,JMXManager=" + server);
	}

	static MBeanServer newServer(String name) throws Exception {
		MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		mbs.registerMBean(new Counter(), counter(name));
		return mbs;
	}

	/** Exports a JeusMP connector of its own for the MBeanServer, on the port given. */
	static JMXConnectorServer export(MBeanServer mbs, int port) throws Exception {
		// exportJeusMPConnector takes no MBeanServer argument and serves the one held in this
		// static field, so the field must be set just before each export.
		JeusJMXPropertyValues.mBeanServer = mbs;
		Hashtable env = new Hashtable();
		env.put("jmx.remote.x.server.reuse.address", "true");
		// Base port 0 and a null path ask for a connector on the given port alone. The retry test
		// calls this again on a port it has just freed.
		return JeusMPUtility.exportJeusMPConnector(port, 0, null, env);
	}

	@BeforeClass
	public static void startServers() throws Exception {
		// The user admin with password secret, which the environments below log in with.
		System.setProperty("jeus.security.user.admin", "secret");
		mbsA = newServer("A");
		serverA = export(mbsA, freePort());
		urlA = serverA.getAddress();
		mbsB = newServer("B");
		JeusJMXPropertyValues.mBeanServer = mbsB;
		serverB = JeusMPUtility.exportJeusMPConnector(0, basePort(), "/B", new Hashtable());
		urlB = serverB.getAddress();
	}

	@AfterClass
	public static void stopServers() throws IOException {
		serverA.stop();
		serverB.stop();
	}

	@Before
	public void noLocalServer() {
		// Only the tests of the local server set these, so each test first removes them to keep a
		// local server out of the next test's results.
		MEJBUtility.setMBeanServer(null);
		MEJBUtility.setServerName(null);
	}

	@After
	public void clear() {
		// Re-enables retrying after the retry test turns it off, and drops the utilities that
		// getMEJBUtility holds, so the next test builds fresh ones.
		MEJBUtility.setNotRetry(false);
		MEJBUtility.clear();
	}

	/**
	 * JMXServiceURLs maps server names to URLs. UseJeusMP is added only when the servers speak
	 * JeusMP. The security key makes the principal and credentials of the environment the
	 * credential of the utility.
	 */
	static Hashtable env(Map urls, boolean jeusMP) {
		Hashtable env = new Hashtable();
		env.put("JMXServiceURLs", urls);
		if (jeusMP) {
			env.put("UseJeusMP", "true");
		}
		env.put(JeusSecurityClientHandler.USE_JNDI_SECURITY_KEY, "true");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		return env;
	}

	/**
	 * Pairs names[i] with urls[i]; the walk goes by the length of names, so urls must be at least
	 * as long.
	 */
	static Map urls(String[] names, JMXServiceURL[] urls) {
		Map map = new HashMap();
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], urls[i]);
		}
		return map;
	}

	static Map urlsAB() {
		return urls(new String[] { "A", "B" }, new JMXServiceURL[] { urlA, urlB });
	}

	@Test
	public void oneUtilityPerEqualEnvironment() throws Exception {
		// Two environments with equal contents must give back the same instance, while one
		// differing credential gives a new one.
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urlsAB(), true));
		assertSame(utility, MEJBUtility.getMEJBUtility(env(urlsAB(), true)));
		assertEquals(Subject.makeSubject("admin", "secret"), utility.getCredential());
		Hashtable other = env(urlsAB(), true);
		other.put(Context.SECURITY_CREDENTIALS, "other");
		assertNotSame(utility, MEJBUtility.getMEJBUtility(other));
		Hashtable noSecurityKey = env(urlsAB(), true);
		noSecurityKey.remove(JeusSecurityClientHandler.USE_JNDI_SECURITY_KEY);
		// Without the security key, the credential is expected from the logged-in subject; the
		// login is undone in finally so it does not reach other tests.
		LoginService.login(Subject.makeSubject("admin", "secret"));
		try {
			assertEquals(Subject.makeSubject("admin", "secret"), MEJBUtility.getMEJBUtility(noSecurityKey).getCredential());
		} finally {
			LoginService.logout();
		}
		try {
			MEJBUtility.getMEJBUtility(new Hashtable());
			fail("an environment without JMXServiceURLs must be refused");
		} catch (JMXManagerException expected) {
		}
	}

	@Test
	public void routesSingleMBeanCallsByTheJMXManagerKey() throws Exception {
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urlsAB(), true));
		utility.setAttribute(counter("A"), new Attribute("Value", new Integer(10)));
		utility.setAttribute(counter("B"), new Attribute("Value", new Integer(20)));
		assertEquals(new Integer(10), mbsA.getAttribute(counter("A"), "Value"));
		assertEquals(new Integer(20), utility.getAttribute(counter("B"), "Value"));
		// add returns the new sum: A holds 10, so adding 3 gives 13.
		assertEquals(new Integer(13), utility.invoke(counter("A"), "add", new Object[] { new Integer(3) }, new String[] { "int" }));
		try {
			utility.getAttribute(new ObjectName("test:type=Counter"), "Value");
			fail("a name without the JMXManager key names no server");
		} catch (InstanceNotFoundException expected) {
		}
		try {
			utility.getAttribute(null, "Value");
			fail("a null name must be refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void plainCheckerReachesAStandardJMXMPServer() throws Exception {
		MBeanServer mbsC = newServer("C");
		// C is a standard JMXMP server made by the JMX remote factory, not by JeusMP, so its
		// utility is built without UseJeusMP.
		JMXConnectorServer serverC = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("jmxmp", "127.0.0.1", freePort()), null, mbsC);
		serverC.start();
		try {
			MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urls(new String[] { "C" }, new JMXServiceURL[] { serverC.getAddress() }), false));
			utility.setAttribute(counter("C"), new Attribute("Value", new Integer(7)));
			assertEquals(new Integer(7), mbsC.getAttribute(counter("C"), "Value"));
		} finally {
			// Clears before stopping, so the utility connected to C is closed while C still runs.
			MEJBUtility.clear();
			serverC.stop();
		}
	}

	@Test
	public void queriesCoverTheLocalAndEveryReachableServer() throws Exception {
		MBeanServer local = newServer("local");
		MEJBUtility.setMBeanServer(local);
		MEJBUtility.setServerName("local");
		Map urls = urlsAB();
		// Down names a free port where nothing listens. The expected results leave it out, so an
		// unreachable server must be skipped rather than fail the query.
		urls.put("Down", new JMXServiceURL("jmxmp", "127.0.0.1", freePort()));
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urls, true));

		assertEquals(new HashSet(Arrays.asList(new ObjectName[] { counter("local"), counter("A"), counter("B") })),
				utility.queryNames(new ObjectName("test:*"), null));
		assertEquals(3, utility.queryMBeans(new ObjectName("test:*"), null).size());
		// The count is the sum over the local, A and B servers, each of which also holds its own
		// MBeanServerDelegate.
		int count = local.getMBeanCount().intValue() + mbsA.getMBeanCount().intValue() + mbsB.getMBeanCount().intValue();
		assertEquals(new Integer(count), utility.getMBeanCount());
		// Domains are not merged: each of the three servers adds its own "test", so it appears
		// three times.
		assertEquals(3, Collections.frequency(Arrays.asList(utility.getDomains()), "test"));
	}

	@Test
	public void remoteServerNamesDropAServerThatStopped() throws Exception {
		// E is exported on a free port of its own, so stopping it leaves A and B running.
		JMXConnectorServer serverE = export(newServer("E"), freePort());
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urls(new String[] { "A", "E" }, new JMXServiceURL[] { urlA, serverE.getAddress() }), true));
		List names = Arrays.asList(utility.getRemoteMBeanServerNames(true));
		assertEquals(new HashSet(Arrays.asList(new String[] { "A", "E" })), new HashSet(names));
		assertTrue(utility.getRemoteMBeanServer("E").isRegistered(counter("E")));
		assertTrue(utility.getRemoteJMXConnector("E") != null);

		serverE.stop();
		assertEquals(Arrays.asList(new String[] { "A" }), Arrays.asList(utility.getRemoteMBeanServerNames(true)));
	}

	@Test
	public void retriesOnceAfterAFailedConnectionUnlessToldNotTo() throws Exception {
		MBeanServer mbsF = newServer("F");
		int port = freePort();
		JMXConnectorServer serverF = export(mbsF, port);
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urls(new String[] { "F" }, new JMXServiceURL[] { serverF.getAddress() }), true));
		assertEquals(new Integer(0), utility.getAttribute(counter("F"), "Value"));

		// Stopping F and exporting it again on the same port breaks the utility's connection. The
		// next read still gets 0 because the failed call is retried once over a new connection.
		serverF.stop();
		serverF = export(mbsF, port);
		assertEquals(new Integer(0), utility.getAttribute(counter("F"), "Value"));

		serverF.stop();
		// With retrying off, the failure of the dropped connection reaches the caller as an
		// IOException.
		MEJBUtility.setNotRetry(true);
		try {
			utility.invoke(counter("F"), "add", new Object[] { new Integer(1) }, new String[] { "int" });
			fail("the failed invoke must not be retried");
		} catch (IOException expected) {
		}
		MEJBUtility.setNotRetry(false);
		try {
			utility.invoke(counter("F"), "add", new Object[] { new Integer(1) }, new String[] { "int" });
			fail("the server is down");
		} catch (JeusRuntimeException expected) {
			// the retry dropped the connection and found no server to connect to
		}
	}

	@Test
	public void listenerAddedByKeyReceivesNotificationsUntilRemoved() throws Exception {
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urlsAB(), true));
		final List received = new ArrayList();
		NotificationListener listener = new NotificationListener() {
			public void handleNotification(Notification n, Object handback) {
				synchronized (received) {
					// Only counter.set notifications count. Counter.setValue sends the new value
					// as the sequence number, so setting 4 records 4.
					if (n.getType().equals("counter.set")) {
						received.add(new Long(n.getSequenceNumber()));
						received.notifyAll();
					}
				}
			}
		};
		utility.addNotificationListener(counter("B"), listener, null, null);
		utility.setAttribute(counter("B"), new Attribute("Value", new Integer(4)));
		awaitNotEmpty(received);
		utility.removeNotificationListener(counter("B"), listener);
		utility.setAttribute(counter("B"), new Attribute("Value", new Integer(5)));
		// Gives a notification of the second set time to arrive; a list holding only 4 shows that
		// the removed listener heard nothing more.
		Thread.sleep(500);
		assertEquals(Arrays.asList(new Object[] { new Long(4) }), received);
	}

	@Test
	public void localServerAnswersThroughTheAccessControllerOfTheSubject() throws Exception {
		MBeanServer local = newServer("local");
		MEJBUtility.setMBeanServer(local);
		MEJBUtility.setServerName("local");
		// With a local server set, a name whose JMXManager key is the local server name goes to it
		// instead of a remote one.
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urlsAB(), true));
		utility.setAttribute(counter("local"), new Attribute("Value", new Integer(9)));
		assertEquals(new Integer(9), local.getAttribute(counter("local"), "Value"));
		assertEquals(local.getDefaultDomain(), utility.getDefaultDomain());

		// This environment has the URLs but no security key or principal, and the local server is
		// then expected to refuse the call with a SecurityException.
		Hashtable noSubject = new Hashtable();
		noSubject.put("JMXServiceURLs", urlsAB());
		try {
			MEJBUtility.getMEJBUtility(noSubject).getAttribute(counter("local"), "Value");
			fail("without a subject the local server refuses the call");
		} catch (SecurityException expected) {
		}
	}

	@Test
	public void clearClosesHeldUtilities() throws Exception {
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env(urlsAB(), true));
		utility.getAttribute(counter("A"), "Value");
		MEJBUtility.clear();
		try {
			utility.getAttribute(counter("A"), "Value");
			fail("a cleared utility must refuse calls");
		} catch (MBSCAlreadyClosedException expected) {
		}
		assertNotSame(utility, MEJBUtility.getMEJBUtility(env(urlsAB(), true)));
	}
}
