package jeus.util.net;

import jeus.io.SocketListener;

/**
 * A listener on the shared base port, told apart from the others by its id.
 */
public interface VirtualListener extends SocketListener {
	String getId();
}
