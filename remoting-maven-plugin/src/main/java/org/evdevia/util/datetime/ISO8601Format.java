package org.evdevia.util.datetime;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats calendars as ISO 8601 text in the calendar's own time zone.
 */
public class ISO8601Format {

	/**
	 * Date and time to the second with the zone offset, for example 2024-05-01T14:30:00+02:00, or
	 * 2024-05-01T12:30:00Z in UTC.
	 */
	public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	private final DateTimeFormatter formatter;

	/**
	 * @param pattern One of the format constants of this class.
	 */
	public ISO8601Format(String pattern) {
		this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ROOT);
	}

	public String format(Calendar calendar) {
		return this.formatter.format(ZonedDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId()));
	}
}
