package jeus.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Takes the sockets that an Acceptor accepts.
 */
public interface SocketListener {
	void onSocket(Socket socket) throws IOException;
}
