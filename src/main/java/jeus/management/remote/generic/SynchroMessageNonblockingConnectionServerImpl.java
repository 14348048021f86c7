/*
 * Adapts an asynchronous MessageConnectionServer to the synchronous server interface. Start, stop
 * and address lookup go straight to the wrapped server. Each connection that server accepts is
 * wrapped in a ServerSynchroMessageNonblockingConnectionImpl built with the constructor's
 * environment map. The wrapped server stays reachable through getAsynchronConnection.
 */
package jeus.management.remote.generic;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.generic.ServerAdmin;
import com.sun.jmx.remote.generic.ServerSynchroMessageConnection;
import com.sun.jmx.remote.generic.SynchroMessageConnectionServer;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

public class SynchroMessageNonblockingConnectionServerImpl implements SynchroMessageConnectionServer {

  /**
   * @serial MessageConnectionServer for asynchronous mode
   */
  private MessageConnectionServer msServer;

  /**
   * @serial Environment for the connection
   */
  private Map env;

  /**
   * @serial Server admin to check authorization
   */
  private final ServerAdmin serverAdmin;

  private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");

  /**
   * Constructor for SynchroMessageNonblockingConnectionServerImpl
   * @param msServer MessageConnectionServer created within environment map
   * @param env Environment map
   */
  public SynchroMessageNonblockingConnectionServerImpl(MessageConnectionServer msServer, Map env) {
    // A null server is rejected here, so every later method can call msServer without a check.
    if (msServer == null) {
      throw new IllegalArgumentException("Null MessageConnectionServer");
    }
    this.msServer = msServer;
    this.env = env;
    // The server admin is resolved once from the constructor's map; a map passed to start later
    // does not change it.
    this.serverAdmin = DefaultConfig.getServerAdmin(this.env);
  }

  public void start(Map env) throws IOException {
    if (logger.isLoggable(JeusMessage_JMXRemote._100_LEVEL)) {
      logger.log(JeusMessage_JMXRemote._100_LEVEL, JeusMessage_JMXRemote._100);
    }
    // The map given here reaches only the wrapped server; this.env keeps the constructor's map.
    msServer.start(env);
  }

  public ServerSynchroMessageConnection accept() throws IOException {
    if (logger.isLoggable(JeusMessage_JMXRemote._101_LEVEL)) {
      logger.log(JeusMessage_JMXRemote._101_LEVEL, JeusMessage_JMXRemote._101);
    }
    // Blocks for as long as msServer.accept does, then wraps the result with the constructor's
    // env, not the map given to start.
    return new ServerSynchroMessageNonblockingConnectionImpl(msServer.accept(), env);
  }

  public void stop() throws IOException {
    if (logger.isLoggable(JeusMessage_JMXRemote._102_LEVEL)) {
      logger.log(JeusMessage_JMXRemote._102_LEVEL, JeusMessage_JMXRemote._102);
    }
    msServer.stop();
  }

  public JMXServiceURL getAddress() {
    return msServer.getAddress();
  }

  /**
   * Get MessageConnectionServer for asynchronous mode
   * @return  MessageConnectionServer for asynchronous mode
   */
  public MessageConnectionServer getAsynchronConnection() {
    return msServer;
  }
}
