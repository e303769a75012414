package de.lanvotix;

/**
 * Fehlercodes einer Generic-Antwort des Servers.
 */
public enum ErrorCode {
	/** Das angefragte Modul (target) gibt es am Server nicht. */
	NO_SUCH_MODUL,
	/** Das Modul kennt die angefragte Methode nicht. */
	NO_SUCH_METHOD,
	/** Jeder andere Fehler, auch eine fehlgeschlagene Übertragung. */
	GENERAL_ERROR
}
