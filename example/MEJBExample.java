/*
 * Builds three MBean servers, each holding one Counter MBean, and reaches all of them through one
 * MEJBUtility. Two servers are exported over JeusMP connectors, and the third becomes
 * MEJBUtility's local server. The utility's environment maps the names serverA and serverB to
 * their connector addresses and gives user admin with the password set in the system properties.
 * It then reads, sets and rereads each counter, and lists every counter and remote server name.
 */
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.naming.Context;

import jeus.management.enterprise.agent.MEJBUtility;
import jeus.management.remote.JeusMPUtility;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.util.properties.JeusJMXPropertyValues;

/**
 * Manages MBeans on three servers through MEJBUtility: a local MBeanServer, one exported on a
 * JeusMP port of its own and one exported on the shared base port.
 */
public class MEJBExample {

	public interface CounterMBean {
		int getValue();

		void setValue(int value);
	}

	public static class Counter implements CounterMBean {
		private int value;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed so that the number
	 * can be bound again later.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The JMXManager key carries the server's name, e.g. example:type=Counter,JMXManager=serverA.
	 * main builds the same name again to reach each server's counter.
	 */
	static ObjectName counter(String server) throws Exception {
		return new ObjectName("example:type=Counter,JMXManager=" + server);
	}

	/**
	 * MBeanServerFactory.newMBeanServer keeps no reference to the new server, so each call gives a
	 * separate server with its own counter.
	 */
	static MBeanServer newServer(String name) throws Exception {
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		server.registerMBean(new Counter(), counter(name));
		return server;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("jeus.net.host", "127.0.0.1");
		// The port chosen here is read back through Integer.getInteger when serverB is exported.
		System.setProperty("jeus.baseport", String.valueOf(freePort()));
		System.setProperty("jeus.security.user.admin", "secret");

		// Each export follows right after this static field is set to a new server; the export
		// call itself is given no server.
		JeusJMXPropertyValues.mBeanServer = newServer("serverA");
		// serverA gets a port of its own, with base port 0 and no path.
		JMXConnectorServer connectorA = JeusMPUtility.exportJeusMPConnector(freePort(), 0, null, new Hashtable());
		JeusJMXPropertyValues.mBeanServer = newServer("serverB");
		// serverB gets no port of its own; it shares the base port under the path /serverB.
		JMXConnectorServer connectorB = JeusMPUtility.exportJeusMPConnector(0, Integer.getInteger("jeus.baseport").intValue(), "/serverB", new Hashtable());
		MEJBUtility.setMBeanServer(newServer("local"));
		MEJBUtility.setServerName("local");

		Map urls = new HashMap();
		urls.put("serverA", connectorA.getAddress());
		urls.put("serverB", connectorB.getAddress());
		Hashtable env = new Hashtable();
		env.put("JMXServiceURLs", urls);
		env.put("UseJeusMP", "true");
		env.put(JeusSecurityClientHandler.USE_JNDI_SECURITY_KEY, "true");
		env.put(Context.SECURITY_PRINCIPAL, "admin");
		env.put(Context.SECURITY_CREDENTIALS, "secret");
		MEJBUtility utility = MEJBUtility.getMEJBUtility(env);

		String[] servers = { "local", "serverA", "serverB" };
		for (int i = 0; i < servers.length; i++) {
			ObjectName name = counter(servers[i]);
			Object before = utility.getAttribute(name, "Value");
			// Sets 10 for local, 20 for serverA and 30 for serverB. before is 0 on a fresh
			// counter, since Counter's int field starts at 0.
			utility.setAttribute(name, new Attribute("Value", Integer.valueOf(10 * (i + 1))));
			// The local server has no remote connector, so only the two remote ones are asked for
			// a connection id.
			System.out.println(servers[i] + " (" + (servers[i].equals("local") ? "local" : utility.getRemoteJMXConnector(servers[i]).getConnectionId()) + "): Value " + before + " -> " + utility.getAttribute(name, "Value"));
		}
		System.out.println("Counters on all servers: " + utility.queryNames(new ObjectName("example:*"), null));
		System.out.println("Remote servers: " + java.util.Arrays.asList(utility.getRemoteMBeanServerNames(true)));

		// MEJBUtility's connections are closed first, while both connector servers are still
		// running.
		MEJBUtility.clear();
		connectorA.stop();
		connectorB.stop();
	}
}
