/*
 * Gives the JMX generic connector its server side of the JEUS profile: each call returns a new
 * JeusSecurityServerHandler built from the asked profile name and the server environment.
 */
package jeus.management.remote.profile.jeus;

import java.util.Map;

import com.sun.jmx.remote.generic.ProfileServer;
import com.sun.jmx.remote.generic.ProfileServerProvider;

import jeus.management.remote.security.JeusSecurityServerHandler;

/**
 * Server side of the JEUS/PLAIN profile, found through
 * jmx.remote.profile.provider.pkgs = jeus.management.remote.profile.
 */
public class ServerProvider implements ProfileServerProvider {
	public ProfileServer createProfile(String profile, Map env) {
		return new JeusSecurityServerHandler(profile, env);
	}
}
