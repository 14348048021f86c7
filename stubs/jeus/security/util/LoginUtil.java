/*
 * Stand-in for the application server's sign-in service: logs the server's code identity in and
 * out.
 */
package jeus.security.util;

import jeus.security.base.CodeSubject;
import jeus.security.spi.LoginService;
import jeus.util.JeusRuntimeException;

public class LoginUtil {

	public static void loginCodeSubjectWithRuntimeException() {
		try {
			LoginService.login(new CodeSubject());
		} catch (Exception e) {
			throw new JeusRuntimeException(e);
		}
	}

	public static void logoutWithRuntimeException() {
		try {
			LoginService.logout();
		} catch (Exception e) {
			throw new JeusRuntimeException(e);
		}
	}
}
