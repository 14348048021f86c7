package jeus.management;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

/**
 * Helpers of the tests: free loopback ports, one base port for the one-port dispatcher, and
 * waiting for what arrives on another thread.
 */
public class TestSupport {

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * The dispatcher reads jeus.baseport once, so one free port is chosen for the test JVM.
	 */
	public static synchronized int basePort() throws IOException {
		if (System.getProperty("jeus.baseport") == null) {
			System.setProperty("jeus.baseport", String.valueOf(freePort()));
		}
		return Integer.getInteger("jeus.baseport").intValue();
	}

	/**
	 * Waits up to ten seconds for the list, filled and notified on another thread, to have an item.
	 */
	public static void awaitNotEmpty(List list) throws InterruptedException {
		synchronized (list) {
			long end = System.currentTimeMillis() + 10000;
			while (list.isEmpty() && System.currentTimeMillis() < end) {
				list.wait(100);
			}
		}
	}
}
