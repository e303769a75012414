package de.bravania.client.server;

/**
 * Empfängt den Fortschritt, den der Server auf einem Kanal des
 * {@link de.bravania.client.server.service.ClientService} meldet.
 */
public interface ChannelProgressListener {

	/**
	 * Der Vorgang beginnt.
	 * 
	 * @param channelId Kanal
	 * @param steps Anzahl der Schritte
	 */
	void startProgress(int channelId, int steps);

	/**
	 * Stand des aktuellen Schritts.
	 * 
	 * @param channelId Kanal
	 * @param step Schritt, ab 1
	 * @param stepDescription Beschreibung des Schritts
	 * @param indeterminate true, wenn kein Fortschrittswert bekannt ist
	 * @param min Minimum
	 * @param max Maximum
	 * @param value aktueller Wert
	 * @param valueText Text zum Wert oder null
	 */
	void setProgress(int channelId, int step, String stepDescription, boolean indeterminate, long min, long max, long value,
			String valueText);

	/**
	 * Der Vorgang ist beendet.
	 * 
	 * @param channelId Kanal
	 * @param fault null bei Erfolg, sonst der Fehler
	 */
	void endProgress(int channelId, ProgressFault fault);

	/**
	 * Fehler, mit dem ein Vorgang endet.
	 */
	class ProgressFault {
		private String message;

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
