package jeus.management.remote.jeusmp;

import com.sun.jmx.remote.generic.DefaultConfig;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXConnectorFactory;

import jeus.io.Connector;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

/**
 * Client connection that reaches the server through a one-port connector. The URL path selects the
 * listener on the shared port.
 */
public class OneSocketNonblockingConnection extends SocketNonblockingConnection {

  private String urlPath;

  private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");

  /**
   * Constructor for OneSocketNonblockingConnection
   * @param addr Hostname
   * @param port Port
   * @param url String url path
   * @param checktmout read socket timeout
   */
  public OneSocketNonblockingConnection(String addr, int port, String url, int checktmout) {
    super(addr, port, checktmout);
    urlPath = url;
    if (logger.isLoggable(JeusMessage_JMXRemote._103_LEVEL)) {
      logger.log(JeusMessage_JMXRemote._103_LEVEL, JeusMessage_JMXRemote._103, url);
    }
  }

  /**
   * All connection is established via the socket connection. Establishment of a connection through a One-port acceptor to a server requires an API that sends a ConnectRequest. Any user need not be concerned with this method.
   * @param env Environment map
   */

  public void connect(Map env) throws IOException {
    // This is read before taking the lock, so a failure here leaves the state unchanged.
    waitConnectedState = DefaultConfig.getTimeoutForWaitConnectedState(env);
    synchronized (stateLock) {
      // Drops the current reader but keeps queued items. Messages arriving during connect are
      // queued until a reader is set again.
      makeQueue();
      if (state == UNCONNECTED) {
        if (logger.isLoggable(JeusMessage_JMXRemote._104_LEVEL)) {
          logger.log(JeusMessage_JMXRemote._104_LEVEL, JeusMessage_JMXRemote._104);
        }
        state = CONNECTING;
        stateLock.notifyAll();
        // A socket that is already present is reused rather than reconnected.
        if (sock == null) {
          Connector connector = creator.createOnePortConnector(null);
          sock = openSocket(connector, urlPath);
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
        // A live connection is first marked FAILED and closed so that waiting threads see the
        // change. Both a failed and a live connection then get a fresh socket.
        if (state == CONNECTED) {
          state = FAILED;
          stateLock.notifyAll();
          closeSocket();
        }
        state = CONNECTING;
        stateLock.notifyAll();
        Connector connector = creator.createOnePortConnector(null);
        sock = openSocket(connector, urlPath);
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
        // CONNECTING means another thread is connecting, so this call only waits for it through
        // checkState.
        checkState();
      }
    }
  }
}
