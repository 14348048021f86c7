/*
 * Stand-in for the application server's sign-in service: the server's own code identity.
 */
package jeus.security.base;

/**
 * The identity that the server's own code runs under. The sign-in service always lets it in.
 */
public class CodeSubject extends Subject {

	private static final long serialVersionUID = 1L;

	public static final String CODE_PRINCIPAL_NAME = "codeSubject";

	public CodeSubject() {
		super(CODE_PRINCIPAL_NAME, null);
	}
}
