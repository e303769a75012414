package de.bravania.share;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Allgemeine Hilfsmethoden für Texte und Dateinamen.
 */
public final class Utils {

	private static final DateTimeFormatter DEBUG_FILENAME_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	private Utils() {
	}

	/**
	 * Gibt eine Bytezahl lesbar aus, z.B. "1,5 MB" ({@code si}: Einheit 1000) oder "1,4 MiB"
	 * (Einheit 1024).
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}

	/**
	 * Maskiert die HTML-Sonderzeichen {@code & < > " '}.
	 */
	public static String escapeHTML(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&' -> sb.append("&amp;");
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '"' -> sb.append("&quot;");
			case '\'' -> sb.append("&#39;");
			default -> sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Verbindet die Einträge mit {@code separator}.
	 */
	public static String joinArray(String separator, List<String> values) {
		return String.join(separator, values);
	}

	/**
	 * Baut einen Dateinamen aus Zeitstempel und Teilen, mit '-' verbunden, z.B.
	 * "20240131-143000-Rechnung-17". Zeichen, die in Dateinamen stören, werden zu '_'.
	 */
	public static String createDebugFilename(LocalDateTime time, String[] parts) {
		List<String> all = new ArrayList<>();
		all.add(DEBUG_FILENAME_TIMESTAMP.format(time));
		all.addAll(Arrays.asList(parts));
		return String.join("-", all).replaceAll("[^A-Za-z0-9._\\-äöüÄÖÜß]", "_");
	}
}
