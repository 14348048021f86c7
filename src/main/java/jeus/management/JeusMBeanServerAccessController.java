package jeus.management;

import java.security.AccessController;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;

import com.sun.jmx.remote.opt.security.MBeanServerAccessController;

import jeus.security.base.Subject;

/**
 * Checks the caller of each MBeanServer call, then forwards it to the wrapped server. The caller
 * is the subject given to the constructor, else the authenticated subject that a connector runs
 * the request under. A call with no caller is refused with SecurityException.
 */
public class JeusMBeanServerAccessController extends MBeanServerAccessController {

	private final Subject subject;

	/**
	 * For a connector server, which sets the wrapped server itself.
	 */
	public JeusMBeanServerAccessController() {
		this(null, null);
	}

	public JeusMBeanServerAccessController(Subject subject, MBeanServer server) {
		this.subject = subject;
		if (server != null) {
			setMBeanServer(server);
		}
	}

	/*
	 * The connector server looks up class loaders itself, outside the caller's context, to read
	 * a request's arguments: these lookups are no caller's call and are not checked.
	 */
	public ClassLoaderRepository getClassLoaderRepository() {
		return getMBeanServer().getClassLoaderRepository();
	}

	public ClassLoader getClassLoaderFor(ObjectName name) throws InstanceNotFoundException {
		return getMBeanServer().getClassLoaderFor(name);
	}

	public ClassLoader getClassLoader(ObjectName name) throws InstanceNotFoundException {
		return getMBeanServer().getClassLoader(name);
	}

	protected void checkRead() {
		checkCaller();
	}

	protected void checkWrite() {
		checkCaller();
	}

	private void checkCaller() {
		if (subject == null && javax.security.auth.Subject.getSubject(AccessController.getContext()) == null
				&& !isConnectorNotificationSupport()) {
			throw new SecurityException("Access denied: the call has no authenticated caller");
		}
	}

	/**
	 * The connector server's notification support listens to the MBeans for all its clients in
	 * its own name, outside any caller's context: its calls are let through.
	 */
	private static boolean isConnectorNotificationSupport() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (int i = 0; i < stack.length; i++) {
			if (stack[i].getClassName().startsWith("com.sun.jmx.remote.opt.internal.")) {
				return true;
			}
		}
		return false;
	}
}
