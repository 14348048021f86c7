/*
 * Stand-in for the application server's sign-in service: its refusal.
 */
package jeus.security.base;

/**
 * A login was refused.
 */
public class SecurityException extends Exception {
	public SecurityException(String message) {
		super(message);
	}
}
