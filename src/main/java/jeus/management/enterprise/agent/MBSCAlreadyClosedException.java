package jeus.management.enterprise.agent;

import java.io.IOException;

/**
 * Thrown by a MEJBUtility whose connections were closed by MEJBUtility.clear().
 */
public class MBSCAlreadyClosedException extends IOException {
	public MBSCAlreadyClosedException(String message) {
		super(message);
	}
}
