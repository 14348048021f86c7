package jeus.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

/**
 * Listens on a port and hands each accepted socket to its SocketListener until stopped. The
 * sockets come from java.nio channels, so a Selector can serve them.
 */
public class Acceptor implements Runnable {

	private final ServerSocketChannel serverChannel;
	private final SocketListener listener;
	private Thread runner;

	/**
	 * Binds the port at once, so that a port in use fails here.
	 * @param bindAddress the interface to listen on, or null for every interface
	 */
	public Acceptor(int port, SocketListener listener, int backlog, InetAddress bindAddress, boolean reuseAddress) throws IOException {
		this.listener = listener;
		serverChannel = ServerSocketChannel.open();
		try {
			serverChannel.socket().setReuseAddress(reuseAddress);
			serverChannel.socket().bind(new InetSocketAddress(bindAddress, port), backlog);
		} catch (IOException e) {
			serverChannel.close();
			throw e;
		}
	}

	public int getLocalPort() {
		return serverChannel.socket().getLocalPort();
	}

	public void run() {
		synchronized (this) {
			runner = Thread.currentThread();
		}
		while (serverChannel.isOpen()) {
			Socket socket = null;
			try {
				socket = serverChannel.accept().socket();
				listener.onSocket(socket);
			} catch (IOException e) {
				// a socket the listener refused is closed; a closed channel ends the loop
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ioe) {
					}
				}
			}
		}
	}

	/**
	 * Closes the port. The socket is released only once the accepting thread has left accept, so
	 * this waits for that thread: the port can be bound again when stop returns.
	 */
	public void stop() {
		try {
			serverChannel.close();
		} catch (IOException e) {
		}
		Thread thread;
		synchronized (this) {
			thread = runner;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
