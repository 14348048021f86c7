/*
 * Creates a generic JMX connector for service URLs whose protocol is "jmxmp", checked without
 * regard to case at construction and again on each connect. Each connect merges the environment
 * given at construction with the one passed to the call, adds a resolved client class loader, and
 * hands the merged map to the generic superclass.
 */
package jeus.management.remote.jmxmp;

import com.sun.jmx.remote.opt.util.EnvHelp;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.GenericConnector;

/**
 * Generic connector bound to a "jmxmp" service URL.
 */
public class JMXMPConnector extends GenericConnector implements Serializable {
	
	private static final long serialVersionUID = 7098019344073706637L;
	private JMXServiceURL address;
	/**
	 * Transient, so after deserialization it is null and connect uses only the map passed to the
	 * call.
	 */
	private transient Map env;
	
	private static final String protocolName = "jmxmp";
	
	public JMXMPConnector(JMXServiceURL address) throws IOException {
		this(address, null);
	}
	
	public JMXMPConnector(JMXServiceURL address, Map env)
			throws IOException {
		super(env);
		this.env = env;
		this.address = address;
		validateAddress();
	}
	
	private void validateAddress() throws IOException {
		if (address == null)
			throw new IllegalArgumentException("JMXServiceURL must not be null");
		if (!protocolName.equalsIgnoreCase(address.getProtocol()))
			throw new MalformedURLException("Unknown protocol: " + address.getProtocol());
	}
	
	public void connect(Map env) throws IOException {
		validateAddress();
		// The entries go into a fresh map, so neither caller's map is changed; call entries go in
		// last and win, e.g. construction {k=a} plus call {k=b} gives {k=b}.
		Map newEnv = new HashMap();
		if (this.env != null)
			newEnv.putAll(this.env);
		if (env != null)
			newEnv.putAll(env);
		
		final ClassLoader defaultClassLoader = EnvHelp.resolveClientClassLoader(newEnv);
		newEnv.put("jmx.remote.default.class.loader", defaultClassLoader);
		super.connect(newEnv);
	}
	
	public String toString() {
		return (getClass().getName() + ": JMXServiceURL=" + address);
	}
}
