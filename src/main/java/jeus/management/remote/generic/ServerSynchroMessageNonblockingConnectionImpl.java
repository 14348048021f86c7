package jeus.management.remote.generic;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.generic.ServerAdmin;
import com.sun.jmx.remote.generic.ServerSynchroMessageConnection;
import com.sun.jmx.remote.generic.SynchroCallback;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.generic.MessageConnection;
import javax.management.remote.message.Message;
import javax.security.auth.Subject;

import jeus.management.remote.jeusmp.SocketNonblockingConnection;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JMXRemote;

/**
 * JeusMP 프로토콜을 이용한 동기화된 메시지 송수신 기능을
 * 지원하는 논블록킹 연결 클래스
 */
public class ServerSynchroMessageNonblockingConnectionImpl
        implements ServerSynchroMessageConnection,
                    MessageReader
{
    /**
     * Empty arrays used only as monitors. connectionLock keeps writes from sendOneWay and
     * readMessage from interleaving on the connection, and stateLock guards state.
     */
    private transient int[] connectionLock = new int[0];
    private transient MessageConnection connection;
    private transient ServerAdmin serverAdmin = null;
    private Map env;
    private transient SynchroCallback callback;
    /**
     * connect moves state from UNCONNECTED to CONNECTED, and close moves any state to TERMINATED.
     */
    private static final int UNCONNECTED = 1;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;
    private static final int FAILED = 4;
    private static final int TERMINATED = 5;
    private int state = UNCONNECTED;
    private int[] stateLock = new int[0];
    private long waitConnectedState;
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.jmx.jmxmp");

    /**
     * 이미 연결된 JeusMP 프로토콜 관련 MessageConnection 을 입력받은 후
     * 내부적으로 초기화를 실행하는 생성자 메소드
     * @param mc 이미 연결된 MessageConnection
     * @param env 서버 환경
     */
    public ServerSynchroMessageNonblockingConnectionImpl(MessageConnection mc,
                    Map env) {
        if (mc == null) {
            throw new IllegalArgumentException("Null message connection.");
        }
        this.env = env;
        // Upper bound in milliseconds that checkState waits for CONNECTED.
        waitConnectedState = DefaultConfig.getTimeoutForWaitConnectedState(env);
        serverAdmin = DefaultConfig.getServerAdmin(this.env);
        connection = mc;
    }

    /**
     * connection 설정 속성을 가지고 이미 생성 되어 있는 mc의 connect() 를 호출하여
     * 연결이 되어있지 않은 상태를 검사하여 실제적으로 Connect를 실행하는 메소드
     * @param connectParams  connect() 호출 파라메터로 전달될 속성
     * @throws java.io.IOException I/O 에러가 발생한 경우
     */
    public void connect(Map connectParams) throws IOException {
        // Only acts from UNCONNECTED, so a repeated call or a call after close returns silently.
        // If connection.connect throws, state stays UNCONNECTED.
        synchronized (stateLock) {
            if (state != UNCONNECTED) {
                return;
            }
            connection.connect(connectParams);
            // From here on the connection returned by serverAdmin is the one used for writes and
            // close.
            connection = serverAdmin.connectionOpen(connection);
            state = CONNECTED;
            // notifyAll so every sender blocked in checkState resumes.
            stateLock.notifyAll();
        }
    }

    /**
     * 메시지를 단방향으로 전송하는 메소드
     *
     * @param msg 전송할 메시지
     * @throws java.io.IOException 전송도중 에러가 발생한 경우
     */
    public void sendOneWay(Message msg) throws IOException {
        if (logger.isLoggable(JeusMessage_JMXRemote._96_LEVEL)) {
            logger.log(JeusMessage_JMXRemote._96_LEVEL, JeusMessage_JMXRemote._96);
        }
        // Waiting happens outside connectionLock, so a sender held here does not block replies
        // written by readMessage.
        checkState();
        synchronized(connectionLock) {
        connection.writeMessage(msg);
        }
    }

    /**
     * synchronous된 callback을 인자로 입력받아 callback을 설정하는 메소드
     */
    public void setCallback(SynchroCallback cb) {
        // The callback may be assigned once. This check runs first, so a second call throws even
        // with a null argument.
        if (callback != null) {
            throw new IllegalArgumentException("The callback has been " +
                                               "assigned.");
        }
        if (cb == null) {
            throw new IllegalArgumentException("Null callback.");
        }
        // Assigned before registering as reader, so readMessage never runs with a null callback.
        callback = cb;
        ((SocketNonblockingConnection)connection).setMessageReader(this);
    }

    public String getConnectionId() {
        return connection.getConnectionId();
    }

    /**
     * 연결을 닫는 메소드
     *
     * @throws java.io.IOException I/O 에러가 발생한 경우
     */
    public void close() throws IOException {
        if (logger.isLoggable(JeusMessage_JMXRemote._97_LEVEL)) {
            logger.log(JeusMessage_JMXRemote._97_LEVEL, JeusMessage_JMXRemote._97);
        }

        synchronized (stateLock) {
            // close is idempotent, and a second call returns without touching the connection.
            if (state == TERMINATED) {
                return; // this method has already been done.
            } else {
                // Set first, so failures raised during teardown are no longer passed to the
                // callback.
                state = TERMINATED;
                if (logger.isLoggable(JeusMessage_JMXRemote._98_LEVEL)) {
                    logger.log(JeusMessage_JMXRemote._98_LEVEL, JeusMessage_JMXRemote._98);
                }
                if (connection != null) {
                    connection.close();
                }
                serverAdmin.connectionClosed(connection);
                if (logger.isLoggable(JeusMessage_JMXRemote._99_LEVEL)) {
                    logger.log(JeusMessage_JMXRemote._99_LEVEL, JeusMessage_JMXRemote._99);
                }
                stateLock.notifyAll(); // awake the threads waiting in checkState.
            }
        }
    }

    /**
     * 비동기 메시지 송수신에 사용되는 연결을 반환하는 메소드
     */
    public MessageConnection getAsynchroConnection() {
        return connection;
    }

    /**
     * A null response from the callback means nothing is written back.
     */
    public void readMessage(Message msg) {
        Message resp;
        try {
            resp = callback.execute(msg);
            if (resp != null) {
                synchronized(connectionLock) {
                    try {
                        connection.writeMessage(resp);
                    }
                    catch (IllegalStateException ise) {
                        // nothing to do
                        // this exception is thrown because connection has
                        // already been closed.
                    }
                }
            }
        } catch (Throwable t) {
            // Covers failures from both execute and the write. Only reported while CONNECTED, and
            // a non-Exception throwable is wrapped in an Exception.
            if (logger.isLoggable(JeusMessage_JMXRemote._150_LEVEL)) {
                logger.log(JeusMessage_JMXRemote._150_LEVEL, JeusMessage_JMXRemote._150, msg, t);
            }
            synchronized(stateLock) {
                if (state == CONNECTED && callback != null) // no failed check...
                    if (t instanceof Exception) {
                        callback.connectionException((Exception)t);
                    } else {
                        callback.connectionException(new Exception(t.getMessage(), t));
                    }
            }
        }
    }

    /**
     * Exceptions arriving before connect or after close are dropped.
     */
    public void connectionException(Exception ex) {
        synchronized (stateLock) {
            if (state == CONNECTED && callback != null) {
                callback.connectionException(ex);
            }
        }
    }

    public Subject getSubject() {
        return serverAdmin.getSubject(connection);
    }

    private void checkState() throws IOException {
        synchronized (stateLock) {
            if (state == CONNECTED) // check out a regular case
                return;
            if (state == TERMINATED)
                throw new IOException("The connection has been closed.");
            // Example: with waitConnectedState 1000, a wake-up after 300 ms leaves 700. A zero or
            // negative timeout skips the loop and fails at once.
            long remainingTime = waitConnectedState;
            long startTime = System.currentTimeMillis();

            while (state != CONNECTED && state != TERMINATED && remainingTime > 0) {
                try {
                    stateLock.wait(remainingTime);
                } catch (InterruptedException ire) {
                    // An interrupt ends the wait early, and unless CONNECTED has been reached the
                    // call fails.
                    break;
                }
                remainingTime = waitConnectedState - (System.currentTimeMillis() - startTime);
            }
            if (state == CONNECTED) {
                return;
            }
            // Also reached when close happened during the wait or the timeout ran out.
            throw new IOException("The connection is not currently established.");
        }
    }
    /**
     * 현재 상태가 terminated 상태인지 비교하여 맞을 경우 true
     * 를 반환하는 메소드
     */
    private boolean isTerminated() {
        synchronized (stateLock) {
            return state == TERMINATED;
        }
    }
}
