package jeus.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Gives the text of a message id. The texts are kept in JeusMessage_JMXRemote.properties beside
 * the message id class, keyed by the id's number.
 */
public class ErrorMsgManager {

	private static final Properties messages = new Properties();

	static {
		InputStream in = ErrorMsgManager.class.getResourceAsStream("/jeus/util/message/JeusMessage_JMXRemote.properties");
		if (in != null) {
			try {
				messages.load(in);
				in.close();
			} catch (IOException e) {
				// without the table every id is shown by its number
			}
		}
	}

	public static String getLocalizedString(int messageId) {
		String text = messages.getProperty(String.valueOf(messageId));
		return text == null ? "message " + messageId : text;
	}

	/**
	 * The text of the id with {0}, {1}, ... replaced by the arguments.
	 */
	public static String getLocalizedString(int messageId, Object[] args) {
		String text = getLocalizedString(messageId);
		if (args == null || args.length == 0) {
			return text;
		}
		return MessageFormat.format(text, args);
	}
}
