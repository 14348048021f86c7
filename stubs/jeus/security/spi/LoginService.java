/*
 * Stand-in for the application server's sign-in service. A user's password is the system
 * property jeus.security.user.<principal name>; there is no user store.
 */
package jeus.security.spi;

import java.util.LinkedList;

import jeus.security.base.CodeSubject;
import jeus.security.base.SecurityException;
import jeus.security.base.Subject;

/**
 * Logs subjects in on the current thread. Logins nest: logout() brings back the subject that was
 * current before.
 */
public class LoginService {

	private static final ThreadLocal logins = new ThreadLocal() {
		protected Object initialValue() {
			return new LinkedList();
		}
	};

	/**
	 * Checks the subject's credential against the password in the system property
	 * jeus.security.user.&lt;principal name&gt;; a CodeSubject is always let in. The subject is
	 * then this thread's current one.
	 */
	public static void login(Subject subject) throws SecurityException {
		if (!(subject instanceof CodeSubject)) {
			String name = subject.getPrincipal().getName();
			String password = System.getProperty("jeus.security.user." + name);
			if (password == null || !subject.equals(Subject.makeSubject(name, password))) {
				throw new SecurityException("Login refused for " + name);
			}
		}
		((LinkedList) logins.get()).addFirst(subject);
	}

	public static void logout() {
		LinkedList stack = (LinkedList) logins.get();
		if (!stack.isEmpty()) {
			stack.removeFirst();
		}
	}

	/**
	 * This thread's current subject, or null when none is logged in.
	 */
	public static Subject getCurrentSubject() {
		LinkedList stack = (LinkedList) logins.get();
		return stack.isEmpty() ? null : (Subject) stack.getFirst();
	}
}
