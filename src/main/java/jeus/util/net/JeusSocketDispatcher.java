package jeus.util.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

import jeus.io.Acceptor;
import jeus.io.SocketListener;
import jeus.util.properties.JeusNetPropertyValues;

/**
 * Shares one base port among listeners. From the first registration on it listens on the base
 * port (system property jeus.baseport, default 9736) of the local host address, reads the id
 * that each connecting client sends first, and hands the socket to the listener of that id. A
 * socket with an unknown id is closed.
 */
public class JeusSocketDispatcher {

	private static final HashMap handlers = new HashMap();
	private static Acceptor acceptor;

	public static void registerHandler(VirtualListener listener) throws IOException {
		synchronized (handlers) {
			if (acceptor == null) {
				int basePort = Integer.getInteger("jeus.baseport", 9736).intValue();
				acceptor = new Acceptor(basePort, new SocketListener() {
					public void onSocket(Socket socket) throws IOException {
						dispatch(socket);
					}
				}, 100, JeusNetPropertyValues.getByName(JeusNetPropertyValues.LOCAL_HOSTADDRESS), true);
				Thread thread = new Thread(acceptor, "JeusSocketDispatcher[" + basePort + "]");
				thread.setDaemon(true);
				thread.start();
			}
			handlers.put(listener.getId(), listener);
		}
	}

	public static void unregisterHandler(VirtualListener listener) {
		synchronized (handlers) {
			if (handlers.get(listener.getId()) == listener) {
				handlers.remove(listener.getId());
			}
		}
	}

	private static void dispatch(Socket socket) throws IOException {
		String id = new DataInputStream(socket.getInputStream()).readUTF();
		VirtualListener listener;
		synchronized (handlers) {
			listener = (VirtualListener) handlers.get(id);
		}
		if (listener == null) {
			// the acceptor closes the refused socket
			throw new IOException("No listener for the id " + id);
		}
		listener.onSocket(socket);
	}
}
