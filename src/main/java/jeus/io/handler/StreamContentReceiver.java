package jeus.io.handler;

import jeus.io.impl.StreamHandlerImpl;

/**
 * Receives what a StreamHandlerImpl reads from its socket.
 */
public interface StreamContentReceiver {
	/**
	 * One complete object read from the socket.
	 */
	void receiveContent(Object obj, StreamHandlerImpl streamReader, byte[] outOfBandData);

	/**
	 * The end of the stream or a read error; given once, after which nothing more is read.
	 */
	void receiveException(Exception exception, StreamHandlerImpl streamReader);

	/**
	 * A write has been sent whole.
	 */
	void writeDone();
}
