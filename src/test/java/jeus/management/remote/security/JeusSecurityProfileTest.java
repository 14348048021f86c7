/*
 * Tests that a JMXMP client must log in when it connects and that the MBean server access
 * controller refuses calls with no caller. The class setup gives user operator the password pw and
 * puts a fresh MBean server in the shared JeusJMXPropertyValues field. It then exports one
 * connector on a free port, which all tests reach through the static port, and the class teardown
 * stops it.
 */
package jeus.management.remote.security;

import static jeus.management.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jeus.management.JeusMBeanServerAccessController;
import jeus.management.remote.JeusMPUtility;
import jeus.security.base.CodeSubject;
import jeus.security.base.Subject;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * The JEUS/PLAIN profile at connect, and the access controller that every request passes.
 */
public class JeusSecurityProfileTest {

	static JMXConnectorServer server;
	static int port;

	@BeforeClass
	public static void export() throws Exception {
		System.setProperty("jeus.security.user.operator", "pw");
		// matchingPasswordConnects compares the remote MBean count against this same server.
		JeusJMXPropertyValues.mBeanServer = MBeanServerFactory.newMBeanServer();
		port = freePort();
		server = JeusMPUtility.exportJeusMPConnector(port, 0, null, new Hashtable());
	}

	@AfterClass
	public static void stop() throws IOException {
		server.stop();
	}

	/**
	 * The subject goes to the server in the client environment under JEUS_SUBJECT, and the tests
	 * expect a refused login to surface here as IOException.
	 */
	private static JMXConnector connect(Subject subject) throws IOException {
		Hashtable env = new Hashtable();
		env.put(JeusSecurityClientHandler.JEUS_SUBJECT, subject);
		return JeusMPUtility.createJeusMPClient("jmxmp", "127.0.0.1", port, null, env, 0);
	}

	@Test
	public void matchingPasswordConnects() throws Exception {
		JMXConnector client = connect(Subject.makeSubject("operator", "pw"));
		assertEquals(JeusJMXPropertyValues.mBeanServer.getMBeanCount(), client.getMBeanServerConnection().getMBeanCount());
		client.close();
	}

	@Test
	public void wrongPasswordIsRefusedAtConnect() throws Exception {
		try {
			connect(Subject.makeSubject("operator", "wrong")).close();
			fail("a wrong password must be refused");
		} catch (IOException expected) {
		}
	}

	@Test
	public void subjectNamedLikeTheCodeSubjectIsRefused() throws Exception {
		// Giving the name a valid password means any refusal comes from the reserved name, not
		// from a wrong password. The finally block clears the property so other tests never see
		// it.
		System.setProperty("jeus.security.user." + CodeSubject.CODE_PRINCIPAL_NAME, "x");
		try {
			connect(Subject.makeSubject(CodeSubject.CODE_PRINCIPAL_NAME, "x")).close();
			fail("only the real code subject may carry its name");
		} catch (IOException expected) {
		} finally {
			System.clearProperty("jeus.security.user." + CodeSubject.CODE_PRINCIPAL_NAME);
		}
	}

	@Test
	public void accessControllerRefusesACallWithNoCaller() throws Exception {
		final MBeanServer mbs = MBeanServerFactory.newMBeanServer();
		final JeusMBeanServerAccessController controller = new JeusMBeanServerAccessController();
		controller.setMBeanServer(mbs);
		try {
			controller.getMBeanCount();
			fail("a call with no caller must be refused");
		} catch (SecurityException expected) {
		}
		// Running inside doAs with operator's JAAS subject gives the controller a caller, so the
		// same call now succeeds.
		Object count = javax.security.auth.Subject.doAs(Subject.makeSubject("operator", "pw").toJAASSubject(), new PrivilegedExceptionAction() {
			public Object run() {
				return controller.getMBeanCount();
			}
		});
		assertEquals(mbs.getMBeanCount(), count);
		// A controller built with a subject answers with no doAs around the call.
		assertEquals(mbs.getMBeanCount(), new JeusMBeanServerAccessController(Subject.makeSubject("operator", "pw"), mbs).getMBeanCount());
	}
}
