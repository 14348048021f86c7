/*
 * Tests the non-blocking JeusMP message connections over loopback: a server on its own port or
 * behind the shared base port, a client connection, and the connection the server accepts for it.
 * Messages are CloseMessages used only to carry text. Tests cover ordered delivery both ways,
 * handing reads to a MessageReader, and routing by path. They also cover reconnecting the same
 * client after a failure or a peer close, and stop ending a blocked accept.
 */
package jeus.management.remote.jeusmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static jeus.management.TestSupport.basePort;
import static jeus.management.TestSupport.awaitNotEmpty;
import static jeus.management.TestSupport.freePort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;
import javax.management.remote.message.CloseMessage;
import javax.management.remote.message.Message;

import org.junit.After;
import org.junit.Test;

import jeus.management.remote.generic.MessageReader;

/**
 * The JeusMP connections over the non-blocking socket layer, on loopback.
 */
public class SocketLayerTest {

	/**
	 * Set by the tests that use the own-port helpers. stopServer stops server after each test,
	 * while the tests on the base port stop their own.
	 */
	private MessageConnectionServer server;
	private SocketNonblockingConnection client;
	private MessageConnection accepted;

	private static MessageConnectionServer ownPortServer(int port) throws Exception {
		HashMap env = new HashMap();
		// Binds the given host rather than every local address.
		env.put("jmx.remote.server.address.wildcard", "false");
		MessageConnectionServer server = new SocketNonblockingConnectionServer(new JMXServiceURL("jmxmp", "127.0.0.1", port), env);
		server.start(env);
		return server;
	}

	/**
	 * The accepted side needs its own connect before messages pass. acceptClient can be called
	 * again to reconnect the same client.
	 */
	private void acceptClient() throws Exception {
		client.connect(new HashMap());
		accepted = server.accept();
		accepted.connect(new HashMap());
	}

	/**
	 * Starts a server on a port the system picks, connects a client to the port it publishes and
	 * accepts it.
	 */
	private void connectOverOwnPort() throws Exception {
		// Port 0 lets the system choose; the real port is read back from the server's address.
		server = ownPortServer(0);
		client = new SocketNonblockingConnection("127.0.0.1", server.getAddress().getPort(), 0);
		acceptClient();
	}

	@After
	public void stopServer() throws IOException {
		if (server != null) {
			server.stop();
		}
	}

	private static String text(Message msg) {
		return ((CloseMessage) msg).getMessage();
	}

	@Test
	public void carriesMessagesBothWaysThenToTheReader() throws Exception {
		connectOverOwnPort();
		client.writeMessage(new CloseMessage("one"));
		client.writeMessage(new CloseMessage("two"));
		// Messages arrive in the order written.
		assertEquals("one", text(accepted.readMessage()));
		assertEquals("two", text(accepted.readMessage()));
		accepted.writeMessage(new CloseMessage("back"));
		assertEquals("back", text(client.readMessage()));

		final List received = new ArrayList();
		((SocketNonblockingConnection) accepted).setMessageReader(new MessageReader() {
			public void readMessage(Message msg) {
				synchronized (received) {
					received.add(text(msg));
					received.notifyAll();
				}
			}

			public void connectionException(Exception ex) {
			}
		});
		client.writeMessage(new CloseMessage("three"));
		awaitNotEmpty(received);
		assertEquals("[three]", received.toString());
		client.close();
	}

	@Test
	public void onePortConnectionReachesTheServerOfItsPath() throws Exception {
		int basePort = basePort();
		MessageConnectionServer server = new OneSocketNonblockingConnectionServer(new JMXServiceURL("jmxmp", "127.0.0.1", basePort, "/layer"), new HashMap());
		server.start(new HashMap());
		try {
			OneSocketNonblockingConnection client = new OneSocketNonblockingConnection("127.0.0.1", basePort, "/layer", 0);
			client.connect(new HashMap());
			MessageConnection accepted = server.accept();
			accepted.connect(new HashMap());
			client.writeMessage(new CloseMessage("hello"));
			assertEquals("hello", text(accepted.readMessage()));
			client.close();

			// Connecting to an unknown path succeeds; the refusal shows only at the first read.
			OneSocketNonblockingConnection stranger = new OneSocketNonblockingConnection("127.0.0.1", basePort, "/unknown", 0);
			stranger.connect(new HashMap());
			try {
				stranger.readMessage();
				fail("a path no server has must be refused");
			} catch (IOException expected) {
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void failedConnectIsTriedAgain() throws Exception {
		int port = freePort();
		// Nothing listens on the free port yet, so the first connect fails. The same client object
		// must then connect once a server is started on that port.
		client = new SocketNonblockingConnection("127.0.0.1", port, 0);
		try {
			client.connect(new HashMap());
			fail("no server listens yet");
		} catch (IOException expected) {
		}
		server = ownPortServer(port);
		acceptClient();
		client.writeMessage(new CloseMessage("up"));
		assertEquals("up", text(accepted.readMessage()));
	}

	@Test
	public void peerThatClosesFailsReadMessageAfterItsLastMessageUntilReconnected() throws Exception {
		connectOverOwnPort();
		accepted.writeMessage(new CloseMessage("last"));
		accepted.close();
		// Gives the close time to arrive; the message written before it must still be read first.
		Thread.sleep(300);
		assertEquals("last", text(client.readMessage()));
		try {
			client.readMessage();
			fail("readMessage must fail after the peer closed");
		} catch (IOException expected) {
		}

		acceptClient();
		// Writes after a delay, so the client is already blocked in readMessage when the message
		// comes.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
					accepted.writeMessage(new CloseMessage("again"));
				} catch (Exception e) {
				}
			}
		}.start();
		assertEquals("again", text(client.readMessage()));
	}

	@Test
	public void stopEndsAWaitingAccept() throws Exception {
		MessageConnectionServer onePort = new OneSocketNonblockingConnectionServer(new JMXServiceURL("jmxmp", "127.0.0.1", basePort(), "/stopped"), new HashMap());
		onePort.start(new HashMap());
		assertStopEndsAWaitingAccept(onePort);
		// The own-port server is started inside ownPortServer, so each server is stopped while a
		// thread waits in accept.
		assertStopEndsAWaitingAccept(ownPortServer(0));
	}

	private static void assertStopEndsAWaitingAccept(final MessageConnectionServer server) throws Exception {
		// Holds either the accepted connection or the IOException that accept threw.
		final Object[] outcome = new Object[1];
		Thread acceptor = new Thread() {
			public void run() {
				try {
					outcome[0] = server.accept();
				} catch (IOException e) {
					outcome[0] = e;
				}
			}
		};
		acceptor.start();
		// Lets accept block before stop is called. The join waits at most five seconds, so a hung
		// accept fails the test instead of hanging it.
		Thread.sleep(200);
		server.stop();
		acceptor.join(5000);
		assertTrue(outcome[0] instanceof IOException);
	}
}
