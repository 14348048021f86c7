package jeus.io.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import jeus.io.Acceptor;
import jeus.io.Connector;
import jeus.io.Selector;
import jeus.io.SocketListener;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.impl.StreamHandlerImpl;
import jeus.util.JeusRuntimeException;

/**
 * Makes the java.nio based parts. The Object arguments are taken for callers that pass them and
 * are not used: plain sockets need no factory or properties.
 */
public class JeusIOComponentCreator implements IOComponentCreator {

	public static final IOComponentCreator DEFAULT_CREATOR = new JeusIOComponentCreator();

	/**
	 * One daemon thread serves every item of the selector, whatever the count and flag.
	 */
	public Selector createSelector(String name, int count, boolean flag) {
		try {
			return new Selector(name);
		} catch (IOException e) {
			throw new JeusRuntimeException("Failed to open the selector " + name, e);
		}
	}

	public Connector createConnector(Object socketFactory, Object properties) {
		return new Connector();
	}

	public Connector createOnePortConnector(Object properties) {
		return new Connector();
	}

	public StreamHandlerImpl createStreamHandler(Socket socket, StreamContentReceiver receiver, ClassLoader classLoader, Object properties, Object attachment) throws IOException {
		return new StreamHandlerImpl(receiver, classLoader);
	}

	public Acceptor createAcceptor(int port, SocketListener listener, Object properties, int backlog, InetAddress bindAddress, String reuseAddress) throws IOException {
		return new Acceptor(port, listener, backlog, bindAddress, Boolean.valueOf(reuseAddress).booleanValue());
	}
}
