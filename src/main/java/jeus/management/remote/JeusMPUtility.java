package jeus.management.remote;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.management.JeusMBeanServerAccessController;
import jeus.management.remote.generic.ClientSynchroMessageNonblockingConnectionImpl;
import jeus.management.remote.generic.SynchroMessageNonblockingConnectionServerImpl;
import jeus.management.remote.jeusmp.OneSocketNonblockingConnection;
import jeus.management.remote.jeusmp.OneSocketNonblockingConnectionServer;
import jeus.management.remote.jeusmp.SocketNonblockingConnection;
import jeus.management.remote.jeusmp.SocketNonblockingConnectionServer;
import jeus.management.remote.security.JeusSecurityClientHandler;
import jeus.security.base.Subject;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;
import jeus.util.properties.JeusJMXPropertyValues;
import jeus.util.properties.JeusNetPropertyValues;

/**
 * JeusMP Connector 를 생성하기 위한 유틸리티 클래스
 *
 */
public class JeusMPUtility {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management.remote");

    /**
     * 서버내에 Jeus Message Protocol Connector를 생성해 주는 메소드
     * (JeusMP Connector를 생성한다. 클라이언트 연결 및
     * 다른쪽에서의 연결을 수신한다.)
     *
     * @param connectorPort connector에 사용할 포트
     * @param basePort 기준 포트
     * @param virtualID virtual connector 아이디
     * @param env 서버 환경에 감춰진 속성들
     * @return 생성된 JMXConnectorServer
     * @throws java.io.IOException 연결 관련 I/O 에러가 발생한 경우
     */
    public static JMXConnectorServer exportJeusMPConnector(
            int connectorPort, int basePort, String virtualID, Hashtable env
    ) throws IOException {
        JMXServiceURL url;
        MessageConnectionServer connectionServer;

        // connectorPort 0 selects the one-port form: the URL takes basePort plus virtualID as its
        // path, so connectors sharing basePort are told apart by path. Otherwise the connector has
        // its own port and no path.
        if ( connectorPort == 0 ) { // OnePort인 경우
            url = new JMXServiceURL(
                "jmxmp",
                JeusNetPropertyValues.LOCAL_HOSTADDRESS,
                basePort,
                virtualID);

            connectionServer = new OneSocketNonblockingConnectionServer(url, env);
        } else { // port를 각각 가지는 경우
            url = new JMXServiceURL(
                "jmxmp",
                JeusNetPropertyValues.LOCAL_HOSTADDRESS,
                connectorPort);

            connectionServer = new SocketNonblockingConnectionServer(url, env);
        }

        if ( logger.isLoggable(JeusMessage_JMXRemote.JMX_138_LEVEL) ) {
            logger.log(JeusMessage_JMXRemote.JMX_138_LEVEL, JeusMessage_JMXRemote.JMX_138, url.toString());
        }

        // These entries go into the caller's own env, which is changed in place. They must be
        // present before newJMXConnectorServer, which reads them to find the "jmxmp" provider
        // under jeus.management.remote.protocol.
        env.put("jmx.remote.profiles", "JEUS/PLAIN");
        env.put("jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");
        env.put("jmx.remote.server.address.wildcard", "true");
        env.put("jmx.remote.profile.provider.pkgs",
                "jeus.management.remote.profile");
        // Built with the same env, which by now holds the entries above but not this one.
        env.put("com.sun.jmx.remote.generic.synchro.server",
                new SynchroMessageNonblockingConnectionServerImpl(connectionServer, env));

        JMXConnectorServer cs =
            JMXConnectorServerFactory.newJMXConnectorServer(url, env, JeusJMXPropertyValues.mBeanServer);
        // Set before start so every request, including the first, passes through the access
        // controller.
        cs.setMBeanServerForwarder(new JeusMBeanServerAccessController());
        cs.start();
        return cs;
    }

    /**
     * JeusMP 클라이언트 Connector를 생성하여 서버에 연결한다.
     * @param protocol 사용할 프로토콜
     * @param host 서버 아이피(호스트)
     * @param port 서버의 포트
     * @param urlPath 서버의 아이디
     * @param environment 기타 속성들
     * @param checktmout Connector Timeout
     * @return 생성된 JMXConnector
     * @throws java.io.IOException I/O 예외가 발생한 경우
     */
    public static JMXConnector createJeusMPClient(
            String protocol, String host, int port, String urlPath,
            Hashtable environment, int checktmout) throws IOException {

        // Index 0 holds the JMXServiceURL and index 1 the environment map.
        Object[] urlAndEnv = createJeusMPURLAndEnv( protocol, host, port, urlPath, environment, checktmout );
        return JMXConnectorFactory.connect( (JMXServiceURL)urlAndEnv[0], (Map)urlAndEnv[1] );
    }

    /**
     * JeusMP 프로토콜을 이용하여 URL과 property를 생성한다.
     * @param protocol 사용할 프로토콜
     * @param host 서버 아이피(호스트)
     * @param port 서버의 포트
     * @param urlPath 서버의 아이디
     * @param environment 기타 속성들
     * @param checktmout Connector Timeout
     * @return 생성된 URL과 Env Property
     * @throws MalformedURLException URL 생성시 만들지 못할 경우
     */
    public static Object[] createJeusMPURLAndEnv(String protocol, String host, int port,
                                                 String urlPath, Hashtable environment,
                                                 int checktmout) throws MalformedURLException {
        JMXServiceURL url = new JMXServiceURL(protocol, host, port, urlPath);
        Hashtable t = createJeusMPEnv(environment, url, checktmout);

        return new Object[]{url, t};
    }

    /**
     * JeusMP 프로토콜을 이용하여 env를 생성한다.
     * JeusMP의 연결을 생성한다.
     *
     * @param environment 기타 속성들
     * @param url JMXServiceURL 설정할 JMX Service URL
     * @param checktmout connector timeout
     * @return 생성된 Env Property
     */
    public static Hashtable createJeusMPEnv(Hashtable environment, JMXServiceURL url,
                                            int checktmout) {
        // Works on a copy, so the caller's environment is never modified. A null environment makes
        // the Hashtable constructor throw NullPointerException.
        Hashtable t = new Hashtable(environment);

        MessageConnection connection;
        String urlForOnePort = url.getURLPath();
        // A non-empty URL path marks the one-port form, matching the server URL whose path is
        // virtualID. A null or empty path means a dedicated port.
        if ((urlForOnePort != null) && (!urlForOnePort.equals(""))) {
            //This is OnePort
            connection = new OneSocketNonblockingConnection(url.getHost(), url.getPort(),
                                                            url.getURLPath(), checktmout);
        } else {
            // This is ports
            connection =
                    new SocketNonblockingConnection(url.getHost(), url.getPort(), checktmout);
        }

        // These puts overwrite any same keys the caller supplied.
        t.put("jmx.remote.profiles", "JEUS/PLAIN");
        t.put("jmx.remote.profile.provider.pkgs",
                  "jeus.management.remote.profile");
        t.put("jmx.remote.protocol.provider.pkgs", "jeus.management.remote.protocol");
        // The system property wins over any caller value. Without it the default is the string
        // form of Long.MAX_VALUE, "9223372036854775807".
        t.put("jmx.remote.x.request.timeout",
                System.getProperty("jmx.remote.x.request.timeout",
                        Long.toString(Long.MAX_VALUE)));

        if (logger.isLoggable(JeusMessage_JMXRemote._151_LEVEL)) {
            logger.log(JeusMessage_JMXRemote._151_LEVEL,
                        JeusMessage_JMXRemote._151, "jmx.remote.x.request.timeout"
            );
        }

        // Created only after the entries above are in t, so it is given the filled-in map.
        t.put("com.sun.jmx.remote.generic.synchro.client",
                  new ClientSynchroMessageNonblockingConnectionImpl(connection, t));

        // A subject the caller put under JEUS_SUBJECT is kept. Only when none is present does
        // putSubject add one. A value of another type fails the cast.
        Subject s = (Subject) t.get(JeusSecurityClientHandler.JEUS_SUBJECT);
        if (s == null) {
            JeusSecurityClientHandler.putSubject(t);
        }
        return t;
    }
}
