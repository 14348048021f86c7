/*
 * Gives the JMX generic connector its client side of the JEUS profile: each call returns a new
 * JeusSecurityClientHandler built from the asked profile name and the client environment.
 */
package jeus.management.remote.profile.jeus;

import java.util.Map;

import com.sun.jmx.remote.generic.ProfileClient;
import com.sun.jmx.remote.generic.ProfileClientProvider;

import jeus.management.remote.security.JeusSecurityClientHandler;

/**
 * Client side of the JEUS/PLAIN profile, found through
 * jmx.remote.profile.provider.pkgs = jeus.management.remote.profile.
 */
public class ClientProvider implements ProfileClientProvider {
	public ProfileClient createProfile(String profile, Map env) {
		return new JeusSecurityClientHandler(profile, env);
	}
}
