package jeus.management.remote.jeusmp;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.opt.util.EnvHelp;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.io.Acceptor;
import jeus.io.SocketListener;
import jeus.io.helper.JeusIOComponentCreator;
import jeus.util.Queue;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.properties.JeusNetPropertyValues;

/**
 * Listens on its own port through an Acceptor. The acceptor passes sockets to onSocket, which
 * queues them for accept.
 */
public class SocketNonblockingConnectionServer implements MessageConnectionServer, SocketListener {

 /**
  * @serial Address of the server
  */
 private JMXServiceURL addr;

 /**
  * @serial Server wildcard truth
  */
 private boolean wildcard;

 /**
  * @serial Environment map
  */
 private Map env;
 
 private static final String DEFAULT_PROTOCOL = "jmxmp";

 private static final int DEFAULT_BACKLOG = 100;

 private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");

 /**
  * Queue of connections created
  */
 private final Queue queue = new Queue();
 /**
  * Set by stop, so that a waiting accept fails instead of waiting for ever.
  */
 private boolean stopped;
 /*
	 * Constructor for SocketConnectionServer
	 * @param addr JMXServiceURL for the server
	 * @param env environment map
	 * @exception IOException occurred by fail of creating server
	 */
 public SocketNonblockingConnectionServer(JMXServiceURL addr, Map env) throws IOException {
  if (logger.isLoggable(JeusMessage_JMXRemote._112_LEVEL)) {
   logger.log(JeusMessage_JMXRemote._112_LEVEL, JeusMessage_JMXRemote._112, addr);
  }
  if (addr == null) {
   throw new NullPointerException("Null address.");
  }
  // Only the jmxmp protocol is accepted, compared case-insensitively.
  if (!DEFAULT_PROTOCOL.equalsIgnoreCase(addr.getProtocol())) {
   throw new MalformedURLException("Unknown protocol: " + addr.getProtocol());
  }
  String wildcardS = null;
  if (env != null) {
   wildcardS = (String) env.get("jmx.remote.server.address.wildcard");
  }
  // If the setting is absent, the server binds all interfaces. If it is set, only "true" (in any
  // case) enables this.
  wildcard = wildcardS == null ? true : wildcardS.equalsIgnoreCase("true");
  this.addr = addr;
  this.env = env;
 }

 /**
  * Acceptor thread that accepts socket connections from a client
  */
 private Acceptor acceptor;

 public void start(Map env) throws IOException {
  if (logger.isLoggable(JeusMessage_JMXRemote._113_LEVEL)) {
   logger.log(JeusMessage_JMXRemote._113_LEVEL, JeusMessage_JMXRemote._113);
  }
  Map newEnv = new HashMap();
  if (this.env != null) {
   newEnv.putAll(this.env);
  }
  if (env != null) {
   newEnv.putAll(env);
  }
  int port = addr.getPort();
  String host = addr.getHost();
  // An empty host in the URL is replaced by the local full host name, which also goes into the
  // published address.
  if (host.equals("")) {
   host = JeusNetPropertyValues.LOCAL_FULL_HOSTNAME;
  }
  if (wildcard) {
   // Fails early if the host cannot be bound locally
   ServerSocket ss = new ServerSocket(0, DEFAULT_BACKLOG, JeusNetPropertyValues.getByName(host));
   ss.close();
  }
  // A null address makes the acceptor listen on all local interfaces.
  InetAddress address = wildcard ? null : JeusNetPropertyValues.getByName(host);
  try {
   // The reuse-address setting is read from the merged map, so start's entries override the
   // constructor's.
   acceptor = JeusIOComponentCreator.DEFAULT_CREATOR.createAcceptor(port, this, null, DEFAULT_BACKLOG, address, Boolean.toString(DefaultConfig.getServerReuseAddress(newEnv)));
  } catch (RuntimeException re) {
   throw re;
  } catch (Exception e) {
   Exception e1 = e;
   // Reflective creation failures are unwrapped. An IOException or RuntimeException from the
   // target is rethrown directly, and other causes are wrapped in an IOException that keeps the
   // cause.
   if (e1 instanceof InvocationTargetException) {
    Throwable t = ((InvocationTargetException) e1).getTargetException();
    if (t instanceof IOException) {
     throw (IOException) t;
    } else if (t instanceof RuntimeException) {
     throw (RuntimeException) t;
    } else if (t instanceof Exception) {
     e1 = (Exception) t;
    }
   }
   IOException ioe = new IOException(e1.toString());
   EnvHelp.initCause(ioe, e1);
   throw ioe;
  }

  // The published address uses the resolved host and the port the acceptor listens on, which
  // differs from the URL's when that is 0.
  addr = new JMXServiceURL(DEFAULT_PROTOCOL, host, acceptor.getLocalPort());

  Thread thread = new Thread(acceptor, "SocketNonblockingConnectionServer[" + addr + "]");
  // A daemon thread, so the acceptor does not keep the JVM alive.
  thread.setDaemon(true);
  thread.start();

  // The merged map is stored only after the acceptor has started. A failure above leaves the
  // constructor's map in place.
  this.env = newEnv;
 }

 /**
  * Accepts the connection from a client
  * @return SocketConnection instance created
  * @exception IOException
  */
 public MessageConnection accept() throws IOException {
  if (logger.isLoggable(JeusMessage_JMXRemote._114_LEVEL)) {
   logger.log(JeusMessage_JMXRemote._114_LEVEL, JeusMessage_JMXRemote._114);
  }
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

 /*
	 * Accepting the connection
	 * @param socket Socket connection from the client
	 */
 public void onSocket(Socket socket) throws IOException {
  synchronized (queue) {
   queue.add(socket);
   queue.notify();
  }
 }

 /**
  * Shutdown connection server with the blocked socket
  */
 public void stop() throws IOException {
  if (logger.isLoggable(JeusMessage_JMXRemote._115_LEVEL)) {
   logger.log(JeusMessage_JMXRemote._115_LEVEL, JeusMessage_JMXRemote._115);
  }

  // Before start there is no acceptor, so only the queued sockets are closed.
  if (acceptor != null) {
   acceptor.stop();
  }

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
}
