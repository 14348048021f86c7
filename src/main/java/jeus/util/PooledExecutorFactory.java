package jeus.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jeus.util.concurrent50.concurrent.Executor;

/**
 * Creates thread pools whose threads are daemons, so that a pool never keeps its JVM alive.
 */
public class PooledExecutorFactory {

	/**
	 * @param name prefix of the thread names
	 * @param max most threads that run at once; further tasks wait in the pool's queue
	 * @param min threads started at once
	 * @param keepAlive milliseconds after which an idle thread ends
	 */
	public static Executor createPooledExecutor(final String name, int max, int min, long keepAlive) {
		final ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, keepAlive, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue(), new ThreadFactory() {
					private int count;

					public synchronized Thread newThread(Runnable r) {
						Thread thread = new Thread(r, name + "-" + (++count));
						thread.setDaemon(true);
						return thread;
					}
				});
		pool.allowCoreThreadTimeOut(true);
		for (int i = 0; i < min; i++) {
			pool.prestartCoreThread();
		}
		return new Executor() {
			public void execute(Runnable task) {
				pool.execute(task);
			}
		};
	}
}
