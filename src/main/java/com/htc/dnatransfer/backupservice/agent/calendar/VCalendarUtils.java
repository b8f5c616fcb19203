/*
 * Turns the cursor's current event row into a vCalendar text in the constructor, which is kept for
 * getContent. The column readers treat a missing column like SQL NULL. durationMillis fills in a
 * missing end time, toUtc formats both times, and appendProperty picks plain or quoted-printable
 * form for each value.
 */
package com.htc.dnatransfer.backupservice.agent.calendar;

import android.content.Context;
import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One calendar event row as vCalendar 1.0 text: SUMMARY, DESCRIPTION, LOCATION, DTSTART/DTEND in
 * UTC and RRULE when set. Values that are not plain ASCII are written quoted-printable.
 */
public class VCalendarUtils {
	private static final String CRLF = "\r\n";
	/**
	 * Group 1 is the sign, then weeks, days, hours, minutes and seconds. Every part is optional,
	 * so "P" alone matches as 0, while an empty string fails because P is required.
	 */
	private static final Pattern DURATION = Pattern.compile(
			"([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
	/**
	 * Public so callers can read the event title without parsing the text.
	 */
	public String summary;
	private String mContent;

	/**
	 * Reads the cursor's current row; an event with no end time and a duration (a repeating one)
	 * ends that long after its start.
	 */
	public VCalendarUtils(Cursor c, Context context) {
		summary = getString(c, "title");
		String description = getString(c, "description");
		String location = getString(c, "eventLocation");
		String rrule = getString(c, "rrule");
		long dtstart = getLong(c, "dtstart");
		long dtend = getLong(c, "dtend");
		// Also 0 when the column is missing or NULL, so any event without an end takes the
		// duration path.
		if (dtend == 0) {
			// Example: dtstart 1000 and "PT1H" give 3600000, so dtend is 3601000. No usable
			// duration leaves dtend equal to dtstart.
			dtend = dtstart + durationMillis(getString(c, "duration"));
		}

		StringBuilder sb = new StringBuilder();
		// Every line ends in CRLF, including the last END line.
		sb.append("BEGIN:VCALENDAR").append(CRLF).append("VERSION:1.0").append(CRLF);
		sb.append("BEGIN:VEVENT").append(CRLF);
		appendProperty(sb, "SUMMARY", summary);
		appendProperty(sb, "DESCRIPTION", description);
		appendProperty(sb, "LOCATION", location);
		// Always written, because the format never yields an empty string; a missing dtstart is
		// formatted as time 0.
		appendProperty(sb, "DTSTART", toUtc(dtstart));
		appendProperty(sb, "DTEND", toUtc(dtend));
		appendProperty(sb, "RRULE", rrule);
		sb.append("END:VEVENT").append(CRLF).append("END:VCALENDAR").append(CRLF);
		mContent = sb.toString();
	}

	public String getContent() {
		return mContent;
	}

	private static String getString(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		// Both a missing column (index -1) and a NULL cell give null, which appendProperty then
		// skips.
		return index < 0 || c.isNull(index) ? null : c.getString(index);
	}

	private static long getLong(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 || c.isNull(index) ? 0 : c.getLong(index);
	}

	private static String toUtc(long millis) {
		// Created on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
		// digits ASCII.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/**
	 * A duration such as "P1D", "PT1H30M" or "P3600S" (the T is optional) in milliseconds; 0 when
	 * absent.
	 */
	private static long durationMillis(String duration) {
		Matcher m = DURATION.matcher(duration == null ? "" : duration);
		if (!m.matches()) {
			return 0;
		}
		// Example: "P1DT2H" gives 86400 + 7200 = 93600 seconds.
		long seconds = part(m, 2) * 7 * 86400 + part(m, 3) * 86400 + part(m, 4) * 3600 + part(m, 5) * 60 + part(m, 6);
		// 93600 seconds become 93600000 ms; a leading "-" makes it negative, so dtend falls before
		// dtstart.
		return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000;
	}

	private static long part(Matcher m, int group) {
		return m.group(group) == null ? 0 : Long.parseLong(m.group(group));
	}

	/**
	 * NAME:value, skipped when the value is empty; quoted-printable UTF-8 when it is not plain
	 * printable ASCII (line breaks included).
	 */
	private static void appendProperty(StringBuilder out, String name, String value) {
		if (value == null || value.length() == 0) {
			return;
		}
		boolean plain = true;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// Below 0x20 catches CR, LF and tab; above 0x7e catches DEL and any non-ASCII
			// character.
			if (ch < 0x20 || ch > 0x7e) {
				plain = false;
				break;
			}
		}
		if (plain) {
			out.append(name).append(':').append(value).append(CRLF);
			return;
		}
		out.append(name).append(";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:");
		for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
			int v = b & 0xff;
			// Space, '=' and every non-ASCII byte become =XX. For example, "é" encodes as "=C3=A9"
			// and "a=b" as "a=3Db". No line folding is done, so the whole value stays on one line.
			if (v >= 0x21 && v <= 0x7e && v != '=') {
				out.append((char) v);
			} else {
				out.append('=').append(String.format("%02X", v));
			}
		}
		out.append(CRLF);
	}
}
