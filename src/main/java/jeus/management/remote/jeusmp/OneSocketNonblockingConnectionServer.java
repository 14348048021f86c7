package jeus.management.remote.jeusmp;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.util.Queue;
import jeus.util.net.JeusSocketDispatcher;
import jeus.util.net.VirtualListener;

/**
 * Does not listen itself. The shared-port dispatcher hands sockets to onSocket, and accept takes
 * them from the queue.
 */
public class OneSocketNonblockingConnectionServer implements MessageConnectionServer, VirtualListener {

	/**
	 * @serial Address of the server
	 */
	private JMXServiceURL addr;

	/**
	 * @serial Environment map
	 */
	private Map env;

	/**
	 * Queue of connections created
	 */
	private final Queue queue = new Queue();

	/**
	 * Set by stop, so that a waiting accept fails instead of waiting for ever.
	 */
	private boolean stopped;

    /**
     * Listener ID. I.e. the path part of the URL.
     */
	private String id;

	/**
	 * Constructor for OneSocketNonblockingConnectionServer
	 * @param url  JMXServiceURL for the server
	 * @param env  environment map
	 */
	public OneSocketNonblockingConnectionServer(JMXServiceURL url, Map env) {
		addr = url;
		this.env = env;
		// The URL path is the id returned by getId for this listener.
		id = url.getURLPath();
	}

	public void start(Map env) throws IOException {
		// Registration happens first, so sockets may arrive before the environment maps are
		// merged.
		JeusSocketDispatcher.registerHandler(this);

		Map newEnv = new HashMap();
		if (this.env != null) {
			newEnv.putAll(this.env);
		}
		if (env != null) {
			// The map passed to start is applied last, so its entries override the constructor's.
			newEnv.putAll(env);
		}
		this.env = newEnv;
	}

	/**
	 * Accepting the connection
	 * @return  SocketConnection instance of created connection
	 * @exception IOException occured by connection fail
	 */
	public MessageConnection accept() throws IOException {
		Socket socket;
		synchronized (queue) {
			try {
				socket = (Socket) queue.getFront();
				while (socket == null) {
					if (stopped) {
						throw new IOException("The connection server is stopped.");
					}
					queue.wait();
					socket = (Socket) queue.getFront();
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting yields null instead of an exception.
				return null;
			}
			return new SocketNonblockingConnection(socket);
		}
	}

	public void stop() throws IOException {
		JeusSocketDispatcher.unregisterHandler(this);
		synchronized (queue) {
			stopped = true;
			queue.notifyAll();
			for (Socket socket; (socket = (Socket) queue.getFront()) != null;) {
				try {
					socket.shutdownInput();
				} catch (IOException ioe) {
				} catch (UnsupportedOperationException uoe) {
				}
				try {
					socket.shutdownOutput();
				} catch (IOException ioe) {
				} catch (UnsupportedOperationException uoe) {
				}
				try {
					socket.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	public JMXServiceURL getAddress() {
		return addr;
	}

    public String getId() {
        return id;
    }

    public void onSocket(Socket socket) throws IOException {
        synchronized (queue) {
            queue.add(socket);
            // Each queued socket wakes one waiting accept.
            queue.notify();
        }
    }
}
