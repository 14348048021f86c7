package jeus.util.logging;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import jeus.util.ErrorMsgManager;

/**
 * Logger that also logs by message id: each id form logs the id's text from ErrorMsgManager with
 * its arguments filled in.
 */
public class JeusLogger extends Logger {

	private static final HashMap loggers = new HashMap();

	protected JeusLogger(String name) {
		super(name, null);
	}

	/**
	 * Returns the one JeusLogger of the name, made and registered with the LogManager on first
	 * use, so that the logging configuration applies to it.
	 */
	public static synchronized Logger getLogger(String name) {
		JeusLogger logger = (JeusLogger) loggers.get(name);
		if (logger == null) {
			logger = new JeusLogger(name);
			LogManager.getLogManager().addLogger(logger);
			loggers.put(name, logger);
		}
		return logger;
	}

	public void log(Level level, int messageId) {
		logMessage(level, messageId, null, null);
	}

	public void log(Level level, int messageId, Object arg) {
		logMessage(level, messageId, new Object[] { arg }, null);
	}

	public void log(Level level, int messageId, Object[] args) {
		logMessage(level, messageId, args, null);
	}

	public void log(Level level, int messageId, Throwable thrown) {
		logMessage(level, messageId, null, thrown);
	}

	public void log(Level level, int messageId, Object arg, Throwable thrown) {
		logMessage(level, messageId, new Object[] { arg }, thrown);
	}

	private void logMessage(Level level, int messageId, Object[] args, Throwable thrown) {
		if (isLoggable(level)) {
			log(level, ErrorMsgManager.getLocalizedString(messageId, args), thrown);
		}
	}
}
