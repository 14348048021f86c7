package jeus.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

/**
 * Opens client sockets through java.nio channels, so a Selector can serve them. Given a URL path,
 * it first sends the path, which the one-port dispatcher on the other side reads to choose the
 * listener.
 */
public class Connector {

	/**
	 * @param urlPath the listener's path on a one-port dispatcher, or null for a port of its own
	 * @param connectTimeout milliseconds to wait for the connection, 0 for no limit
	 * @param readTimeout the socket's read timeout, 0 for none
	 */
	public Socket connect(String host, int port, String urlPath, int connectTimeout, int readTimeout) throws IOException {
		SocketChannel channel = SocketChannel.open();
		Socket socket = channel.socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
			socket.setSoTimeout(readTimeout);
			if (urlPath != null) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(urlPath);
				out.flush();
			}
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		return socket;
	}
}
