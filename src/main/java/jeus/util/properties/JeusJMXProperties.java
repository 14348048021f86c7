package jeus.util.properties;

/**
 * Settings of the JMX connectors, read from system properties.
 */
public class JeusJMXProperties {
	/** Most threads that handle received JeusMP messages at once. */
	public static final int JMXMP_THREAD_MAX = Integer.getInteger("jeus.jmx.jmxmp.thread.max", 50).intValue();
	/** Threads started at once for received JeusMP messages. */
	public static final int JMXMP_THREAD_MIN = Integer.getInteger("jeus.jmx.jmxmp.thread.min", 2).intValue();
	/** Milliseconds after which an idle message thread ends. */
	public static final long JMXMP_THREAD_KEEPALIVE = Long.getLong("jeus.jmx.jmxmp.thread.keepalive", 60000L).longValue();
}
