/*
 * Makes the parts of the non-blocking socket layer. Selectors serve stream handlers, connectors
 * open outgoing sockets, stream handlers join a socket to its receiver and class loader, and
 * acceptors listen on a port.
 */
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

/**
 * Makes the parts of the non-blocking socket layer.
 */
public interface IOComponentCreator {

	Selector createSelector(String name, int count, boolean flag);

	Connector createConnector(Object socketFactory, Object properties);

	Connector createOnePortConnector(Object properties);

	StreamHandlerImpl createStreamHandler(Socket socket, StreamContentReceiver receiver, ClassLoader classLoader, Object properties, Object attachment) throws IOException;

	/**
	 * The reuse flag comes as text, and a port that cannot be bound fails here with IOException.
	 */
	Acceptor createAcceptor(int port, SocketListener listener, Object properties, int backlog, InetAddress bindAddress, String reuseAddress) throws IOException;
}
