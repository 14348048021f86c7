package jeus.management.remote.jeusmp;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.socket.SocketConnectionIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.Message;
import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;

import jeus.io.Connector;
import jeus.io.Selector;
import jeus.io.handler.StreamContentReceiver;
import jeus.io.helper.IOComponentCreator;
import jeus.io.helper.JeusIOComponentCreator;
import jeus.io.impl.StreamHandlerImpl;
import jeus.management.remote.generic.MessageReader;
import jeus.util.JeusRuntimeException;
import jeus.util.PooledExecutorFactory;
import jeus.util.Queue;
import jeus.util.concurrent50.concurrent.Executor;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.properties.JeusJMXProperties;

/**
 * Message connection whose input arrives through selector callbacks. Received objects are queued
 * for readMessage until a MessageReader is set, then handed to that reader.
 */
public class SocketNonblockingConnection implements SocketConnectionIf, MessageConnection, StreamContentReceiver {
	/**
	 * @serial Subject for the connection
	 */
	private Subject subject;

	/**
	 * @serial Socket used to transfer objects
	 */
	Socket sock;

	/**
	 * @serial Target address hostname
	 */
	String addr;

	/**
	 * @serial Target address port
	 */
	int port;

	ClassLoader defaultClassLoader;

	private final String defaultConnectionId = "Uninitialized connection id";

	static final int UNCONNECTED = 1;

	static final int CONNECTING = 2;

	static final int CONNECTED = 4;

	static final int FAILED = 8;

	static final int TERMINATED = 16;

	int state = UNCONNECTED;

	/**
	 * A zero-length array used only as the monitor for state changes. Every state write is
	 * followed by a notify on it.
	 */
	int stateLock[] = new int[0];

	/**
	 * Milliseconds that checkState waits for CONNECTED. connect replaces it with the value from
	 * the environment.
	 */
	long waitConnectedState = 1000L;

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");

    protected MessageReader messageReader;
    protected Queue messageQueue = new Queue();
    private static final Executor executor;

    private boolean exceptionOccurred;

	/**
	 * check timeout of socket checktmout
	 */
	int checktmout;

	private StreamHandlerImpl endpoint;

	static {
		executor = PooledExecutorFactory .createPooledExecutor ("JMXMP",
                    JeusJMXProperties.JMXMP_THREAD_MAX,
                    JeusJMXProperties.JMXMP_THREAD_MIN,
                    JeusJMXProperties.JMXMP_THREAD_KEEPALIVE);
	}

	/**
	 * The static initializer below reads this, so replacing it later does not change the selector
	 * already created.
	 */
	public static IOComponentCreator creator = JeusIOComponentCreator.DEFAULT_CREATOR;

	private static Selector selector;
	static {
		// One selector is shared by every connection of this class.
		selector = creator.createSelector("JMXMPSelector", 1, false);
	}

	/**
	 * Constructor for SocketConnection
	 * @param socket
	 * @exception IOException
	 */
	public SocketNonblockingConnection(Socket socket) throws IOException {
		if (logger.isLoggable(JeusMessage_JMXRemote._107_LEVEL)) {
			logger.log(JeusMessage_JMXRemote._107_LEVEL, JeusMessage_JMXRemote._107, socket);
		}
		sock = socket;
		addr = sock.getInetAddress().getHostName();
		port = sock.getPort();
		// The accepted socket is already open, so its handler is registered now. The state stays
		// UNCONNECTED until connect.
		replaceStreams(null, null);
	}

	/**
	 * Constructor for SocketConnection
	 * @param addr Hostname
	 * @param port Port
	 * @param checktmout timeout to check socket
	 */
	public SocketNonblockingConnection(String addr, int port, int checktmout) {
		if (logger.isLoggable(JeusMessage_JMXRemote._108_LEVEL)) {
			logger.log(JeusMessage_JMXRemote._108_LEVEL, JeusMessage_JMXRemote._108, new Object[] { addr, new Integer(port) });
		}
		this.addr = addr;
		this.port = port;
		this.checktmout = checktmout;
	}

	/**
	 * Establishes the socket connection to the target address, or reconnects if the connection is already connected or has failed. Any user need not be concerned with this method.
	 * @param env Environment map
	 */
	public void connect(Map env) throws IOException {
		waitConnectedState = DefaultConfig.getTimeoutForWaitConnectedState(env);
		synchronized (stateLock) {
			// Resets the reader and carries queued items over, as in the subclass.
			makeQueue();
			if (state == UNCONNECTED) {
				if (logger.isLoggable(JeusMessage_JMXRemote._104_LEVEL)) {
					logger.log(JeusMessage_JMXRemote._104_LEVEL, JeusMessage_JMXRemote._104);
				}
				state = CONNECTING;
				stateLock.notifyAll();
				// Set when built from an accepted socket. That socket is kept, not reconnected.
				if (sock == null) {
					Connector connector = creator.createConnector(null, null);

					sock = openSocket(connector, null);
					if (checktmout > 0) {
						sock.setSoTimeout(checktmout);
					}
					replaceStreams(null, null);
				}
				if (env != null) {
					defaultClassLoader = (ClassLoader) env.get(JMXConnectorFactory.DEFAULT_CLASS_LOADER);
				}
				state = CONNECTED;
				stateLock.notifyAll();
			} else if (state == FAILED || state == CONNECTED) {
				if (logger.isLoggable(JeusMessage_JMXRemote._105_LEVEL)) {
					logger.log(JeusMessage_JMXRemote._105_LEVEL, JeusMessage_JMXRemote._105);
				}
				if (state == CONNECTED) {
					state = FAILED;
					stateLock.notifyAll();
					closeSocket();
				}
				state = CONNECTING;
				stateLock.notifyAll();
				Connector connector = creator.createConnector(null, null);
				sock = openSocket(connector, null);
				if (checktmout > 0) {
					sock.setSoTimeout(checktmout);
				}
				replaceStreams(null, null);
				state = CONNECTED;
				stateLock.notifyAll();
			} else if (state == TERMINATED) {
				throw new IllegalStateException("The connection has been closed.");
			} else {
				if (logger.isLoggable(JeusMessage_JMXRemote._106_LEVEL)) {
					logger.log(JeusMessage_JMXRemote._106_LEVEL, JeusMessage_JMXRemote._106);
				}
				// Another thread is connecting, so only wait for the result.
				checkState();
			}
		}
	}

	/**
	 * Opens the socket, holding stateLock. An unreachable server leaves the connection FAILED, so a
	 * later connect tries again.
	 */
	Socket openSocket(Connector connector, String urlPath) throws IOException {
		try {
			return connector.connect(addr, port, urlPath, 0, 0);
		} catch (IOException e) {
			state = FAILED;
			stateLock.notifyAll();
			throw e;
		}
	}

	/**
	 * Not supported by this connection
	 * @exception JeusRuntimeException always
	 */
	public Socket getSocket() {
		throw new JeusRuntimeException("Not supported");
	}

	/**
	 * Not supported by this connection
	 * @param newSocket New Socket
	 * @exception JeusRuntimeException always
	 */
	public void setSocket(Socket newSocket) throws IOException {
		throw new JeusRuntimeException("Not supported");
	}

	/**
	 * Recreates the stream handler for the current socket and registers it with the selector; the given streams are ignored
	 * @param inFile ignored
	 * @param outFile ignored
	 * @exception IOException Exception during replacing streams
	 */
	public void replaceStreams(InputStream inFile, OutputStream outFile) throws IOException {
		if (endpoint != null) {
			// Removing the old handler first keeps a single handler per connection registered with
			// the selector.
			selector.removeSelectItem(endpoint);
		}
		endpoint = creator.createStreamHandler(sock, this, defaultClassLoader, null, null);
		endpoint.setSocket(sock);
		selector.addSelectItem(endpoint);
	}

	/**
	 * Set the Subject, if authenticated
	 * @param s Subject got from authentication
	 */
	public void setSubject(Subject s) {
		subject = s;
	}

	/**
	 * This method 1) gets the message from the queue and return it; 2) any exception is occurred, throws it to the client program 3) If the connection process is not stable, waits until it is normal
	 * @return Message read
	 * @exception IOException IO Exception occured by invalidation of queue
	 * @exception ClassNotFoundException by fail of reading object
	 */
	public Message readMessage() throws IOException, ClassNotFoundException {
		// Fails fast if the connection is closed or does not become connected in time.
		checkState();

		Object ret;
		synchronized (this) {
			ret = messageQueue.getFront();
			while (ret == null) {
			    if ( exceptionOccurred )
				throw new IOException("Exception occurred but no " +
				    "exception transfered from the other side");
				try {
					// Wakes every 20 seconds to recheck the exception flag. An interrupt becomes
					// an IOException.
					this.wait(20000);
				}
				catch ( InterruptedException e ) {
					throw new IOException();
				}

				ret = messageQueue.getFront();
			}
		}

	    // Messages queued before a failure are returned first; the recorded exception is thrown
	    // when it reaches the front. IOExceptions are rethrown as is and other exceptions are wrapped.
	    if ( ret instanceof Exception ) {
		if ( ret instanceof IOException )
		    throw (IOException)ret;
		else {
		    ((Exception)ret).printStackTrace();
		    throw new IOException(
		        "Exception occurred during receiving message"); }
	    }

	    return (Message) ret;
	}
	
	public void writeMessage(Message msg) throws IOException {
		if (logger.isLoggable(JeusMessage_JMXRemote._109_LEVEL)) {
			logger.log(JeusMessage_JMXRemote._109_LEVEL, JeusMessage_JMXRemote._109);
		}
		checkState();
		endpoint.write(msg);
	}

	public void close() {
		if (logger.isLoggable(JeusMessage_JMXRemote._110_LEVEL)) {
			logger.log(JeusMessage_JMXRemote._110_LEVEL, JeusMessage_JMXRemote._110);
		}
		synchronized (stateLock) {
			// Closing twice does nothing.
			if (state == TERMINATED) {
				return;
			}
			// Set before closing, so checkState callers fail with "closed" instead of waiting.
			state = TERMINATED;
			if (sock instanceof SSLSocket) {
				// Short pause before closing an SSL connection
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ire) {}
			}
			try {
				endpoint.close(null);
			} catch (Exception e) {
				if (logger.isLoggable(JeusMessage_JMXRemote._111_LEVEL)) {
					logger.log(JeusMessage_JMXRemote._111_LEVEL, JeusMessage_JMXRemote._111, e);
				}
			}

			stateLock.notifyAll();
		}
	}

	/**
	 * Getting Connection Identifier built from the peer address, the subject's principals and this instance
	 * @return new ConnectionId value
	 */
	public String getConnectionId() {
		if (sock == null) {
			return defaultConnectionId;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("jmxmp://").append(sock.getInetAddress().getHostName()).append(":").append(sock.getPort()).append(" ");
		if (subject != null) {
			Set principals = subject.getPrincipals();
			String sep = "";
			for (Iterator it = principals.iterator(); it.hasNext();) {
				Principal p = (Principal) it.next();
				// Spaces and semicolons inside names are replaced so they cannot be mistaken for
				// the field or principal separators.
				String n = p.getName().replace(' ', '_').replace(';', ':');
				buf.append(sep).append(n);
				sep = ";";
			}
		}
		buf.append(" ").append(System.identityHashCode(this));
		return buf.toString();
	}

	/**
	 * Check whether the socket is connected, waiting up to waitConnectedState for it, and if not, throws IllegalStateException
	 * @exception IllegalStateException
	 */
	void checkState() throws IllegalStateException {
		synchronized (stateLock) {
			if (state == CONNECTED) {
				return;
			} else if (state == TERMINATED) {
				throw new IllegalStateException("The connection has been closed.");
			}
			long waitingTime = waitConnectedState;
			// Absolute deadline. For example, with 1000 ms and a wake-up after 300 ms, the next
			// wait is the remaining 700 ms.
			long endTime = System.currentTimeMillis() + waitingTime;
			while (state != CONNECTED && state != TERMINATED && waitingTime > 0) {
				try {
					stateLock.wait(waitingTime);
				} catch (InterruptedException ire) {
					// An interrupt ends the waiting. The outcome then depends only on the current
					// state.
					break;
				}
				waitingTime = endTime - System.currentTimeMillis();
			}
			if (state != CONNECTED) {
				throw new IllegalStateException("The connection is not currently established.");
			}
		}
	}

    public void setMessageReader(MessageReader messageReader) {
	synchronized ( this ) {
	    //pushing all messages in the queue to the messageReader
	    Object[] msgs = messageQueue.getAll();
	    for ( int i=0; i<msgs.length; i++ ) {
		Message msg = (Message)msgs[i];
		messageReader.readMessage(msg);
	    }
	    // From here on every received object goes to the reader and not to the queue.
	    messageQueue = null;

	    this.messageReader = messageReader;
	}
    }

    public void receiveContent(Object obj, StreamHandlerImpl streamReader,
	byte[] outOfBandData) {
	MessageReader reader = null;

	synchronized (this) {
	    if (messageReader != null) {
		reader = messageReader;
	    } else {
		messageQueue.add(obj);
		this.notify();
	    }
	}

	final Object fobj = obj;
	if ( reader != null ) {
    	    final MessageReader messageReader = reader;
	    // The reader runs on the pooled executor, outside the lock, so the selector callback does
	    // not block on it.
	    executor.execute(new Runnable() {
		public void run() {
		    messageReader.readMessage((Message)fobj);
		}
	    });
	}
    }

    public void receiveException(Exception exception,
	StreamHandlerImpl streamReader) {
	MessageReader reader = null;

	synchronized (this) {
	    if (messageReader != null) {
		reader = messageReader;
	    } else {
		messageQueue.add(exception);
		// The flag makes readMessage fail instead of waiting for a message.
		exceptionOccurred = true;
		this.notifyAll();
	    }
	}

	final Exception fexception = exception;
	if ( reader != null ) {
    	    final MessageReader messageReader = reader;
	    executor.execute(new Runnable() {
		public void run() {
		    messageReader.connectionException(fexception);
		}
	    });
	}
    }

    public void writeDone() {}

    protected void closeSocket() {
	// Each step has its own try, so a failure in one does not skip the close.
	try {
	    sock.shutdownInput();
	} catch (IOException ioe) {}
	try {
	    sock.shutdownOutput();
	} catch (IOException ioe) {} 
	try {
	    sock.close();
	} catch (IOException ioe) {} 
    }

    protected void makeQueue() {
	synchronized (this ) {
	    messageReader = null;
	    // A failure of the former socket does not fail reads on the new one.
	    exceptionOccurred = false;

	    Queue newQueue = new Queue();
	    if (messageQueue != null &&
		!messageQueue.isEmpty() ) {
		Object[] items = messageQueue.getAll();
		for (int i=0; i<items.length; i++) {
		    newQueue.add(items[i]);
		}
	    }
	    messageQueue = newQueue;
	}
    }
}
