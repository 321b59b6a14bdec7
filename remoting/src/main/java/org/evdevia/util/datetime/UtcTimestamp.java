package org.evdevia.util.datetime;

import java.io.Serializable;
import java.time.Instant;

/**
 * An instant on the UTC time line, held as milliseconds since 1970-01-01T00:00:00Z. Peers in other
 * languages map it to their own timestamp type.
 */
public final class UtcTimestamp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long millis;

	/**
	 * The current instant.
	 */
	public UtcTimestamp() {
		this(System.currentTimeMillis());
	}

	public UtcTimestamp(long millis) {
		this.millis = millis;
	}

	public long getMillis() {
		return millis;
	}

	/**
	 * ISO 8601 in UTC, for example 2024-05-01T12:30:00.250Z.
	 */
	@Override
	public String toString() {
		return Instant.ofEpochMilli(millis).toString();
	}
}
