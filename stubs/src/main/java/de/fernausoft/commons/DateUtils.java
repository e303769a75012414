// Stand-in for de.fernausoft.commons.DateUtils (fernausoft commons library): the date conversions
// and the formatter the database file explorer uses.
package de.fernausoft.commons;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class DateUtils {

	/** Formats as yyyy-MM-dd HH:mm:ss. */
	public static final DateTimeFormatter dateTimeFormatter_DefaultFullDateWithTime_English = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private DateUtils() {
	}

	/** Reads the local date and time as a time in the given zone (for example "Europe/Berlin"). */
	public static Instant toInstant(LocalDateTime localDateTime, String zone) {
		return localDateTime.atZone(ZoneId.of(zone)).toInstant();
	}

	/** Null gives null. */
	public static LocalDateTime asLocalDateTime(Timestamp timestamp) {
		return timestamp == null ? null : timestamp.toLocalDateTime();
	}
}
