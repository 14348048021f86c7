package jeus.management.remote.generic;

import javax.management.remote.message.Message;

/**
 * Receives the messages and the failure of a connection once it is registered with it.
 */
public interface MessageReader {
	void readMessage(Message msg);

	void connectionException(Exception ex);
}
