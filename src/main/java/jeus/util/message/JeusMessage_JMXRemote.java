/*
 * Pairs message ids with the level each is meant to be logged at. JeusLogger and
 * JeusRuntimeException take such an int and get its text from ErrorMsgManager, which looks the id
 * up in the properties table as its decimal string. JeusLogger formats the text only when its
 * logger accepts the level passed with the id.
 */
package jeus.util.message;

import java.util.logging.Level;

/**
 * Message ids of the remote JMX library and the level each is logged at. The texts are in
 * JeusMessage_JMXRemote.properties beside this class.
 */
public class JeusMessage_JMXRemote {
	/**
	 * The JMX_ ids use the number in their name as is: JMX_03 is 3, so its text is the property
	 * keyed "3".
	 */
	public static final int JMX_1 = 1;
	public static final Level JMX_1_LEVEL = Level.FINE;
	public static final int JMX_03 = 3;
	public static final Level JMX_03_LEVEL = Level.WARNING;
	public static final int JMX_04 = 4;
	public static final Level JMX_04_LEVEL = Level.WARNING;
	public static final int JMX_05 = 5;
	public static final Level JMX_05_LEVEL = Level.FINE;
	public static final int JMX_06 = 6;
	/**
	 * JMX_06 and JMX_07, like JMX_45 and _74, have no level constant here.
	 */
	public static final int JMX_07 = 7;
	public static final int JMX_08 = 8;
	public static final Level JMX_08_LEVEL = Level.FINE;
	public static final int JMX_09 = 9;
	public static final Level JMX_09_LEVEL = Level.FINE;
	public static final int JMX_45 = 45;
	public static final int JMX_138 = 138;
	public static final Level JMX_138_LEVEL = Level.INFO;

	/**
	 * The ids with an underscore name are 1000 plus the number in the name. For example, _74 is
	 * 1074; when the table lacks the key "1074", ErrorMsgManager returns "message 1074".
	 */
	public static final int _74 = 1074;
	public static final int _80 = 1080;
	public static final Level _80_LEVEL = Level.FINE;
	public static final int _96 = 1096;
	/**
	 * Levels run from FINEST up to WARNING. With the standard default level of INFO, only JMX_138
	 * and the WARNING ids pass isLoggable.
	 */
	public static final Level _96_LEVEL = Level.FINEST;
	public static final int _97 = 1097;
	public static final Level _97_LEVEL = Level.FINE;
	public static final int _98 = 1098;
	public static final Level _98_LEVEL = Level.FINEST;
	public static final int _99 = 1099;
	public static final Level _99_LEVEL = Level.FINEST;
	public static final int _100 = 1100;
	public static final Level _100_LEVEL = Level.FINE;
	public static final int _101 = 1101;
	public static final Level _101_LEVEL = Level.FINEST;
	public static final int _102 = 1102;
	public static final Level _102_LEVEL = Level.FINE;
	public static final int _103 = 1103;
	public static final Level _103_LEVEL = Level.FINE;
	public static final int _104 = 1104;
	public static final Level _104_LEVEL = Level.FINE;
	public static final int _105 = 1105;
	public static final Level _105_LEVEL = Level.FINE;
	public static final int _106 = 1106;
	public static final Level _106_LEVEL = Level.FINE;
	public static final int _107 = 1107;
	public static final Level _107_LEVEL = Level.FINE;
	public static final int _108 = 1108;
	public static final Level _108_LEVEL = Level.FINE;
	public static final int _109 = 1109;
	public static final Level _109_LEVEL = Level.FINEST;
	public static final int _110 = 1110;
	public static final Level _110_LEVEL = Level.FINE;
	public static final int _111 = 1111;
	public static final Level _111_LEVEL = Level.FINE;
	public static final int _112 = 1112;
	public static final Level _112_LEVEL = Level.FINE;
	public static final int _113 = 1113;
	public static final Level _113_LEVEL = Level.FINE;
	public static final int _114 = 1114;
	public static final Level _114_LEVEL = Level.FINEST;
	public static final int _115 = 1115;
	public static final Level _115_LEVEL = Level.FINE;
	public static final int _150 = 1150;
	public static final Level _150_LEVEL = Level.WARNING;
	public static final int _151 = 1151;
	public static final Level _151_LEVEL = Level.FINE;
}
