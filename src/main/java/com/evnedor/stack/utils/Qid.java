/*
 * Wraps an identifier string made from 9 random bytes in URL-safe base-64. Instances come only
 * from random() or from a string checked by fromRepresentation, and equality and hashing follow
 * that string.
 */
package com.evnedor.stack.utils;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;

/**
 * A random identifier of 9 bytes, encoded in URL-safe base-64 for a total of 12 characters.
 */
public class Qid {
	private static final int REPRESENTATION_SIZE = 12;
	/**
	 * 9 bytes are a multiple of 3, so encoding yields exactly 9 / 3 * 4 = 12 characters with no
	 * padding, matching REPRESENTATION_SIZE.
	 */
	private static final int BYTES_SIZE = 9;

	private final String representation;

	public static class InvalidQidRepresentation extends RuntimeException {
		private static final long serialVersionUID = -5044479852332742533L;

		public InvalidQidRepresentation(String representation) {
			super(representation);
		}

		public InvalidQidRepresentation(String representation, Throwable e) {
			super(representation, e);
		}
	}

	public static Qid random() {
		byte[] bytes = new byte[BYTES_SIZE];
		new SecureRandom().nextBytes(bytes);
		return new Qid(Base64.getUrlEncoder().encodeToString(bytes));
	}

	public static Qid fromRepresentation(String representation) {
		// A null input throws NullPointerException here rather than InvalidQidRepresentation, and
		// a wrong length is rejected before any decoding.
		if (representation.length() != REPRESENTATION_SIZE) {
			throw new InvalidQidRepresentation(representation);
		}

		try {
			// Decoding only rejects characters outside the URL-safe alphabet; the decoded bytes
			// are discarded and the string itself is what gets stored.
			Base64.getUrlDecoder().decode(representation);
		} catch (IllegalArgumentException e) {
			throw new InvalidQidRepresentation(representation, e);
		}

		return new Qid(representation);
	}

	private Qid() {
		this(null);
	}

	private Qid(String representation) {
		this.representation = representation;
	}

	public String getRepresentation() {
		return this.representation;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Qid)) {
			return false;
		}

		Qid other = (Qid) obj;
		return Objects.equals(this.representation, other.representation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.representation);
	}

	@Override
	public String toString() {
		return getRepresentation();
	}

	public static final void main(String[] args) {
		for (int i = 0; i < 10; i++) {
			System.out.println(random().representation);
		}
	}
}
