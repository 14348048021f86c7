/*
 * Stand-in for the application server's sign-in service: a plain subject of one principal and
 * its password, enough for this library's code to run. Not the server's security system.
 */
package jeus.security.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.Principal;

/**
 * A user: its principal and credential. Two subjects with equal principal name and credential
 * are equal.
 */
public class Subject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String principalName;
	private final String credential;

	protected Subject(String principalName, String credential) {
		this.principalName = principalName;
		this.credential = credential;
	}

	public static Subject makeSubject(String principal, String credential) {
		return new Subject(principal, credential);
	}

	public Principal getPrincipal() {
		return new NamedPrincipal(principalName);
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(this);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Reads only the subject's own classes, so the bytes cannot make an object of any other class.
	 */
	public static Subject deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class c = super.resolveClass(desc);
				if (!Subject.class.isAssignableFrom(c) && c != NamedPrincipal.class) {
					throw new InvalidClassException(desc.getName(), "not a class of a subject");
				}
				return c;
			}
		};
		try {
			return (Subject) in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * The JAAS subject that carries this subject's principal.
	 */
	public javax.security.auth.Subject toJAASSubject() {
		javax.security.auth.Subject subject = new javax.security.auth.Subject();
		subject.getPrincipals().add(getPrincipal());
		return subject;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Subject) || o.getClass() != getClass()) {
			return false;
		}
		Subject s = (Subject) o;
		return equal(principalName, s.principalName) && equal(credential, s.credential);
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public int hashCode() {
		return principalName == null ? 0 : principalName.hashCode();
	}

	public String toString() {
		return "Subject[" + principalName + "]";
	}

	static class NamedPrincipal implements Principal, Serializable {
		private static final long serialVersionUID = 1L;
		private final String name;

		NamedPrincipal(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public boolean equals(Object o) {
			return o instanceof NamedPrincipal && equal(name, ((NamedPrincipal) o).name);
		}

		public int hashCode() {
			return name == null ? 0 : name.hashCode();
		}

		public String toString() {
			return name;
		}
	}
}
