/*
 * Shows the progress of one data transfer in a notification. The constructor registers an
 * Information notification that holds a ProgressNotificationPanel. Each of the three listener
 * callbacks posts a Runnable to the Swing event thread, and that Runnable updates the bar, the
 * label or the notification. The expected order of calls is startProgress, then setProgress any
 * number of times, then endProgress. The closed flag is set when endProgress's work runs, and
 * every posted Runnable checks it first, so updates queued after the end leave the final display
 * untouched.
 */
package de.bravania.client.server;

import de.bravania.share.Utils;
import de.bravania.client.Client;
import de.bravania.client.notification.Notification;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.notificationbar.ProgressNotificationPanel;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standard Implementation eines {@link ChannelProgressListener}, der den
 * Fortschritt bei einer Datenübertragung auf die {@link ProgressNotificationPanel}
 * anwendet.
 * 
 *
 */
public class DefaultNotificationListener implements ChannelProgressListener {
	private static final Logger LOG
			= LoggerFactory.getLogger(DefaultNotificationListener.class);
	
	private Client client;
	private ProgressNotificationPanel panel;
	private Notification notification;
	private int steps;
	
	/**
	 * Read and written only inside posted Runnables, so it is only touched on the event thread, in
	 * the order the work was posted.
	 */
	private boolean closed = false;
	
	/**
	 * Erzeugt den {@link DefaultNotificationListener} mit einem Client
	 * @param client 
	 */
	public DefaultNotificationListener(Client client) {
		this.client = client;
		panel = new ProgressNotificationPanel();
		// The notification exists as soon as the listener is built, before any progress callback
		// arrives.
		notification = client.getNotificationEngine().addNotification(NotificationEngine.NotificationType.Information, "Dateiübertragung", panel, 0, false, true);
	}
	
	@Override
	public void startProgress(int channelId, int steps) {
		this.steps = steps;
		// Callbacks are posted to the event thread rather than applied directly, because Swing
		// components are updated there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (closed)
					return;
				// The bar stays indeterminate until the first setProgress supplies real bounds.
				panel.getProgressBar().setIndeterminate(true);
				panel.getDescriptionLabel().setText("Vorbereiten");
			}
		});
	}

	@Override
	public void setProgress(int channelId, final int step, final String stepDescription, final boolean currentStepIndeterminate, final long currentStepMinimum, final long currentStepMaximum, final long currentStepValue, final String currentStepValueText) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				//Problem: Die Minimum bzw Maximum im Progress ist ein int, die Werte können aber bis zu 64 Bit groß sein.
				int min = (int)currentStepMinimum;
				int max = (int)currentStepMaximum;
				int val = (int)currentStepValue;
				// For example, a maximum of 5,000,000,000 gives faktor ceil(2.33) = 3, so the bar
				// runs up to 1,666,666,666, and a value of 3,000,000,000 becomes 1,000,000,000.
				if (currentStepMaximum > Integer.MAX_VALUE) {
					long faktor = (long)Math.ceil((double)currentStepMaximum / Integer.MAX_VALUE);
					min = (int)(currentStepMinimum / faktor);
					max = (int)(currentStepMaximum / faktor);
					val = (int)(currentStepValue / faktor);
				}
				
				// The casts run before this check, but nothing is shown once the transfer has
				// ended.
				if (closed)
					return;
				panel.getDescriptionLabel().setText(stepDescription);
				panel.getProgressBar().setIndeterminate(currentStepIndeterminate);
				panel.getProgressBar().setMinimum(min);
				panel.getProgressBar().setMaximum(max);
				panel.getProgressBar().setValue(val);
				// Step 1 shows the caller's text, or a single space when that text is null or
				// empty. Later steps show the unscaled byte counts, so the label stays exact even
				// when the bar values were divided.
				if (step == 1) {
					if (currentStepValueText != null && !"".equals(currentStepValueText))
						panel.getProgressBar().setString(currentStepValueText);
					else
						panel.getProgressBar().setString(" ");
				} else
					panel.getProgressBar().setString(Utils.humanReadableByteCount(currentStepValue, true) + " / " + Utils.humanReadableByteCount(currentStepMaximum, true));
			}
			
		});
	}

	@Override
	public void endProgress(int channelId, final ProgressFault fault) {
		if (fault != null) {
			// Logged on the calling thread straight away, even if the panel has already been
			// closed.
			LOG.error("Ein Fehler trat beim Versenden von Daten auf: "+fault.getMessage());
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (closed)
						return;
					panel.getProgressBar().setIndeterminate(false);
					// The message goes through Utils.escapeHTML and is wrapped in html tags, which
					// the Swing label renders as HTML.
					panel.getDescriptionLabel().setText("<html><body>"+Utils.escapeHTML(fault.getMessage())+"</body></html>");
					notification.setIcon(IconUtils.loadIcon("/icons/48x48/status/dialog-error.png"));
					notification.setCloseable(true);
					// Set last, so queued updates and any second endProgress return early and the
					// error display stays.
					closed = true;
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (closed)
						return;
					panel.getDescriptionLabel().setText("Transfer erfolgreich abgeschlossen!");
					// With bounds 0..1 and value 1, the bar is full whatever bounds earlier steps
					// used.
					panel.getProgressBar().setMinimum(0);
					panel.getProgressBar().setMaximum(1);
					panel.getProgressBar().setValue(1);
					panel.getProgressBar().setIndeterminate(false);
					panel.getProgressBar().setString("");
					notification.setCloseable(true);
					notification.setCloseTimer(-1);
					closed = true;
				}
			});
		}
	}

}
