package de.lanvotix.generic;

import de.lanvotix.ErrorCode;

/**
 * Fehler einer Generic-Anfrage: eine Fehlerantwort des Servers mit ihrem {@link ErrorCode}, oder
 * eine gescheiterte Übertragung als Ursache ({@link ErrorCode#GENERAL_ERROR}).
 */
public class GenericException extends Exception {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public GenericException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public GenericException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.errorCode = ErrorCode.GENERAL_ERROR;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
