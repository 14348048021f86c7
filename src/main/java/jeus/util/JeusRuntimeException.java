package jeus.util;

/**
 * Unchecked exception of the library. The message-id forms take the text of the id from
 * ErrorMsgManager, with the argument filled in.
 */
public class JeusRuntimeException extends RuntimeException {

	public JeusRuntimeException(String message) {
		super(message);
	}

	public JeusRuntimeException(Throwable cause) {
		super(cause);
	}

	public JeusRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public JeusRuntimeException(int messageId, Throwable cause) {
		super(ErrorMsgManager.getLocalizedString(messageId), cause);
	}

	public JeusRuntimeException(int messageId, Object arg) {
		super(ErrorMsgManager.getLocalizedString(messageId, new Object[] { arg }));
	}

	public JeusRuntimeException(int messageId, Object arg, Throwable cause) {
		super(ErrorMsgManager.getLocalizedString(messageId, new Object[] { arg }), cause);
	}
}
