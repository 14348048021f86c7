package jeus.util.properties;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Describes this machine on the network. The system property jeus.net.host (for example
 * 127.0.0.1) replaces the address and name that InetAddress.getLocalHost() gives.
 */
public class JeusNetPropertyValues {
	public static final String LOCAL_HOSTADDRESS;
	public static final String LOCAL_FULL_HOSTNAME;

	static {
		String host = System.getProperty("jeus.net.host");
		String address = host;
		String name = host;
		if (host == null) {
			try {
				InetAddress local = InetAddress.getLocalHost();
				address = local.getHostAddress();
				name = local.getCanonicalHostName();
			} catch (UnknownHostException e) {
				address = "127.0.0.1";
				name = "localhost";
			}
		}
		LOCAL_HOSTADDRESS = address;
		LOCAL_FULL_HOSTNAME = name;
	}

	public static InetAddress getByName(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}
}
