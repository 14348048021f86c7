package jeus.util.properties;

import javax.management.MBeanServer;

/**
 * for JMX Property Values
 */
public class JeusJMXPropertyValues {
	public static String jmxMgrName;
	public static MBeanServer mBeanServer;
}
