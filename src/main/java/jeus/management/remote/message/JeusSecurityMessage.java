package jeus.management.remote.message;

import javax.management.remote.message.ProfileMessage;

/**
 * Message of the JEUS/PLAIN profile: the client sends its serialized subject, and the server
 * answers with the same message, readied by init() and marked authenticated.
 */
public class JeusSecurityMessage implements ProfileMessage {

	private static final long serialVersionUID = 1L;

	private final String profile;
	private byte[] subjectSerialized;
	private boolean authenticated;

	public JeusSecurityMessage(String profile, byte[] subjectSerialized) {
		this.profile = profile;
		this.subjectSerialized = subjectSerialized;
	}

	public String getProfileName() {
		return profile;
	}

	public byte[] getSubjectSerialized() {
		return subjectSerialized;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * Readies a received message to go back as the answer: the subject is not sent back.
	 */
	public void init() {
		subjectSerialized = null;
		authenticated = false;
	}
}
