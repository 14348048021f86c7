package jeus.management.remote.generic;

import com.sun.jmx.remote.generic.ClientAdmin;
import com.sun.jmx.remote.generic.ClientSynchroMessageConnection;
import com.sun.jmx.remote.generic.DefaultConfig;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.CloseMessage;
import javax.management.remote.message.MBeanServerRequestMessage;
import javax.management.remote.message.MBeanServerResponseMessage;
import javax.management.remote.message.Message;
import javax.management.remote.message.NotificationRequestMessage;
import javax.management.remote.message.NotificationResponseMessage;

import jeus.management.remote.jeusmp.SocketNonblockingConnection;

/**
 * Client counterpart of ServerSynchroMessageNonblockingConnectionImpl: sends requests over a
 * JeusMP connection and hands each response to the thread waiting for it.
 */
public class ClientSynchroMessageNonblockingConnectionImpl
        implements ClientSynchroMessageConnection,
                    MessageReader
{
    /**
     * Key under which the notification fetch waits; MBean server requests wait under their
     * message id.
     */
    private static final Object NOTIFICATION_KEY = new Object();

    /**
     * Empty arrays used only as monitors. connectionLock keeps writes from interleaving on the
     * connection, and stateLock guards connect and close.
     */
    private transient int[] connectionLock = new int[0];
    private transient MessageConnection connection;
    private transient ClientAdmin clientAdmin;
    /**
     * Waiting requests: key to response, null until the response, or the failure, arrives.
     */
    private final HashMap waitingList = new HashMap();
    private long requestTimeout;

    private static final int UNCONNECTED = 1;
    private static final int CONNECTED = 3;
    private static final int FAILED = 4;
    private static final int TERMINATED = 5;
    private volatile int state = UNCONNECTED;
    private int[] stateLock = new int[0];

    /**
     * @param mc the JeusMP connection, not yet connected
     * @param env client environment; the handshake's profiles are taken from it
     */
    public ClientSynchroMessageNonblockingConnectionImpl(MessageConnection mc, Map env) {
        if (mc == null) {
            throw new IllegalArgumentException("Null message connection.");
        }
        requestTimeout = DefaultConfig.getRequestTimeout(env);
        clientAdmin = DefaultConfig.getClientAdmin(env);
        connection = mc;
    }

    /**
     * Connects the connection and runs the handshake, reading its messages with readMessage;
     * only then does this become the connection's MessageReader. After a failure it connects
     * again.
     */
    public void connect(Map env) throws IOException {
        synchronized (stateLock) {
            if (state == CONNECTED) {
                return;
            }
            if (state == TERMINATED) {
                throw new IOException("The connection has been closed.");
            }
            connection.connect(env);
            connection = clientAdmin.connectionOpen(connection);
            state = CONNECTED;
            ((SocketNonblockingConnection)connection).setMessageReader(this);
        }
    }

    public void sendOneWay(Message msg) throws IOException {
        checkState();
        synchronized (connectionLock) {
            connection.writeMessage(msg);
        }
    }

    /**
     * Writes the request and waits for its response, no longer than the request timeout.
     */
    public Message sendWithReturn(Message msg) throws IOException {
        checkState();
        Object key = (msg instanceof MBeanServerRequestMessage)
            ? (Object) new Long(((MBeanServerRequestMessage)msg).getMessageId())
            : (msg instanceof NotificationRequestMessage) ? NOTIFICATION_KEY : null;
        if (key == null) {
            throw new IllegalArgumentException("No response is sent for " + msg);
        }
        synchronized (waitingList) {
            waitingList.put(key, null);
        }
        try {
            synchronized (connectionLock) {
                connection.writeMessage(msg);
            }
            synchronized (waitingList) {
                long startTime = System.currentTimeMillis();
                long remainingTime = requestTimeout;
                while (waitingList.get(key) == null) {
                    if (state != CONNECTED) {
                        throw new IOException("The connection is not currently established.");
                    }
                    if (remainingTime <= 0) {
                        throw new InterruptedIOException("No response within " + requestTimeout + " ms.");
                    }
                    try {
                        waitingList.wait(remainingTime);
                    } catch (InterruptedException ire) {
                        throw new InterruptedIOException(ire.toString());
                    }
                    remainingTime = requestTimeout - (System.currentTimeMillis() - startTime);
                }
                Object response = waitingList.get(key);
                if (response instanceof Exception) {
                    IOException ioe = new IOException("Connection failed: " + response);
                    ioe.initCause((Exception)response);
                    throw ioe;
                }
                return (Message)response;
            }
        } catch (IllegalStateException ise) {
            // the connection's own state check
            throw new IOException(ise.getMessage());
        } finally {
            synchronized (waitingList) {
                waitingList.remove(key);
            }
        }
    }

    public String getConnectionId() {
        return connection.getConnectionId();
    }

    public void close() throws IOException {
        synchronized (stateLock) {
            if (state == TERMINATED) {
                return;
            }
            state = TERMINATED;
            connection.close();
            clientAdmin.connectionClosed(connection);
        }
        failWaiters(new IOException("The connection has been closed."));
    }

    /**
     * Hands a response to the thread waiting for it. A close message from the server fails the
     * connection.
     */
    public void readMessage(Message msg) {
        Object key = null;
        if (msg instanceof MBeanServerResponseMessage) {
            key = new Long(((MBeanServerResponseMessage)msg).getMessageId());
        } else if (msg instanceof NotificationResponseMessage) {
            key = NOTIFICATION_KEY;
        } else if (msg instanceof CloseMessage) {
            connectionException(new IOException("The server closed the connection: " + ((CloseMessage)msg).getMessage()));
            return;
        }
        synchronized (waitingList) {
            // a response nobody waits for any more (timed out) is dropped
            if (key != null && waitingList.containsKey(key)) {
                waitingList.put(key, msg);
                waitingList.notifyAll();
            }
        }
    }

    /**
     * Fails every waiting request; the next connect connects again.
     */
    public void connectionException(Exception ex) {
        synchronized (stateLock) {
            if (state != CONNECTED) {
                return;
            }
            state = FAILED;
        }
        failWaiters(ex);
    }

    private void failWaiters(Exception ex) {
        synchronized (waitingList) {
            for (Iterator i = waitingList.entrySet().iterator(); i.hasNext();) {
                ((Map.Entry)i.next()).setValue(ex);
            }
            waitingList.notifyAll();
        }
    }

    private void checkState() throws IOException {
        if (state != CONNECTED) {
            throw new IOException(state == TERMINATED ? "The connection has been closed."
                                  : "The connection is not currently established.");
        }
    }
}
