/*
 * Tests the per-company settings dialogs of two services against a StandInServer running
 * in-process on a fresh database. All tests share one server, client and login session, so
 * configuration that one test stores stays in place for the tests that follow. A log4j appender
 * copies the server's log into a StringWriter, which lets a test check that an export really ran
 * on the server. runDialog drives the dialog through the Swing thread with four helpers: onEdt,
 * press, awaitDialog and closeMessage. Configuration's key and default handling is also checked,
 * apart from any dialog.
 */
package de.bravania.client.server.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.lgooddatepicker.components.TimePicker;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.individual.i104.ConfigurationParameter;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.standin.StandInServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.StringWriter;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicServiceSettingsTest {

	/**
	 * Set once in start and used by every test and helper; stop closes the session before the
	 * server.
	 */
	private static StandInServer server;
	private static Client client;
	private static LoginSession session;
	/** What the in-process stand-in logs (it logs each manual export with its company). */
	private static final StringWriter standInLog = new StringWriter();

	@BeforeAll
	static void start() throws Exception {
		// The "%m%n" pattern writes only the message and a line break, so the contains check on
		// standInLog matches the plain message text.
		Appender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(), null, standInLog, "standin", false, true);
		// An appender has to be started before it accepts events.
		appender.start();
		// INFO is the level the export messages need to reach the appender.
		Configurator.setLevel("de.pridanex.standin", Level.INFO);
		((org.apache.logging.log4j.core.Logger) LogManager.getLogger("de.pridanex.standin.StandInGeneric")).addAppender(appender);
		Properties settings = TestEnvironment.settings();
		TestEnvironment.freshDatabase(settings);
		server = StandInServer.start(settings);
		// The server picks its own port, so the client has to be given that port before it is
		// constructed.
		settings.setProperty("server.port", Integer.toString(server.getPort()));
		client = new Client(settings);
		// Takes the first running session, so this relies on the client having logged in while it
		// was constructed.
		session = client.getDMSEnvironment().getRunningSessions().get(0).getLoginSession();
	}

	@AfterAll
	static void stop() {
		session.close();
		server.close();
	}

	@Test
	void i104DialogShowsSavesAndExports() throws Exception {
		// I104 exports company 1, whose values are saved in this run. I105 exports company 2,
		// whose values were stored beforehand, so both kinds of tab get tried.
		runDialog(new I104Settings(client, session), "I104", "Brennholt-Export", 1);
	}

	@Test
	void i105DialogShowsSavesAndExports() throws Exception {
		runDialog(new I105Settings(client, session), "I105", "Easy-Car-Sales", 2);
	}

	/**
	 * Company 2 has stored values, company 1 none. Company 1 is changed, its export refused while
	 * unsaved, then all is saved and exportCompany exported from its own tab.
	 */
	private static void runDialog(AbstractDynamicServiceSettings settings, String serviceId, String title, int exportCompany)
			throws Exception {
		// Only company 2 gets stored values, so the first tab shows the defaults.
		JSONObject stored = new JSONObject().put("company[2].enabled", "true").put("company[2].export-time", "06:30");
		send("setConfiguration", new JSONObject().put("serviceId", serviceId).put("configuration", stored));

		// Started with invokeLater so the test thread keeps going and can look for the dialog. A
		// checked SettingsException cannot leave a Runnable, so it is wrapped.
		SwingUtilities.invokeLater(() -> {
			try {
				settings.startSettings(null);
			} catch (SettingsException ex) {
				throw new RuntimeException(ex);
			}
		});
		JDialog dialog = awaitDialog(title);
		// Tab index is the company number minus one.
		JTabbedPane tabs = find(dialog, JTabbedPane.class).get(0);
		Container first = (Container) tabs.getComponentAt(0);
		Container second = (Container) tabs.getComponentAt(1);
		// Company 1 has nothing stored and shows "Deaktiviert" with 21:00. Company 2 shows its
		// stored "true" and 06:30 as "Aktiviert" with 06:30.
		assertEquals(List.of("Deaktiviert", LocalTime.of(21, 0)), onEdt(() -> shown(first)));
		assertEquals(List.of("Aktiviert", LocalTime.of(6, 30)), onEdt(() -> shown(second)));

		onEdt(() -> {
			// Index 1 is "Aktiviert", which is saved as "true".
			find(first, JComboBox.class).get(0).setSelectedIndex(1);
			find(first, TimePicker.class).get(0).setTime(LocalTime.of(7, 15));
			return null;
		});
		// An export while edits are unsaved has to be refused with a message asking the user to
		// apply first.
		press(first, "Manueller Export");
		assertTrue(closeMessage("Nicht gespeicherte Einstellungen").contains("zuerst mit „Übernehmen“ speichern"));

		// Applying saves every tab, so company 2 keeps 06:30 next to company 1's new 07:15.
		press(dialog, "Übernehmen");
		assertTrue(closeMessage("Erfolg").contains("gespeichert"));
		JSONObject saved = send("getConfiguration", new JSONObject().put("serviceId", serviceId));
		assertEquals("true", saved.getString("company[1].enabled"));
		assertEquals("07:15", saved.getString("company[1].export-time"));
		assertEquals("06:30", saved.getString("company[2].export-time"));

		press((Container) tabs.getComponentAt(exportCompany - 1), "Manueller Export");
		press(awaitDialog("Manueller"), "Export starten");
		assertTrue(closeMessage("Export abgeschlossen").contains("Firma " + exportCompany));
		// The server's own log line proves the export reached it for the right company.
		assertTrue(standInLog.toString().contains("Individual::" + serviceId + ": manueller Export für Firma " + exportCompany));
		onEdt(() -> {
			// Disposed on the Swing thread so the next test starts without this dialog.
			dialog.dispose();
			return null;
		});
	}

	@Test
	void rejectedKeyKeepsConfiguration() throws Exception {
		I104Settings settings = new I104Settings(client, session);
		Configuration accepted = new Configuration();
		accepted.setString(1, ConfigurationParameter.EXPORT_TIME, "05:00");
		// A result of 0 marks the key as accepted and leads to the "Erfolg" message.
		settings.handleServerReturn(accepted, new JSONArray().put(new JSONObject().put("key", "company[1].export-time").put("result", 0)));
		closeMessage("Erfolg");

		Configuration rejected = new Configuration(accepted);
		rejected.setString(1, ConfigurationParameter.EXPORT_TIME, "25:00");
		// One key is accepted and one is rejected with -1, and the rejection's message is shown as
		// "key: message". After a rejection the UI must still hold the last accepted values, not
		// the refused 25:00.
		settings.handleServerReturn(rejected, new JSONArray()
			.put(new JSONObject().put("key", "company[1].enabled").put("result", 0))
			.put(new JSONObject().put("key", "company[1].export-time").put("result", -1).put("message", "Keine Uhrzeit")));
		assertTrue(closeMessage("Fehler bei der Übernahme").contains("company[1].export-time: Keine Uhrzeit"));
		assertEquals(accepted.getValues(), onEdt(() -> settings.getConfigFromUI().getValues()));
	}

	/** Keys of a test service: two for all companies, one per company. */
	interface TestParameter {
		/**
		 * defaultValue is what loadConfiguration fills in when nothing is stored. companyParameter
		 * marks a key that carries a {company} placeholder.
		 */
		@Parameter(defaultValue = "a")
		String STORED = "stored";
		@Parameter(defaultValue = "b")
		String MISSING = "missing";
		@Parameter(defaultValue = "c", companyParameter = true)
		String PER_COMPANY = "company[{company}].value";
	}

	@Test
	void companyKeysAndDefaults() throws Exception {
		Configuration config = new Configuration(null);
		config.setBoolean(1, ConfigurationParameter.EXPORT_ENABLED, true);
		config.setString(2, ConfigurationParameter.EXPORT_TIME, "06:30");
		// {company} is replaced by the company number, and booleans are stored as strings.
		assertEquals("true", config.getValues().get("company[1].enabled"));
		assertTrue(config.getBoolean(1, ConfigurationParameter.EXPORT_ENABLED, false));
		// Company 2 has no enabled value, so the given fallback false is returned.
		assertFalse(config.getBoolean(2, ConfigurationParameter.EXPORT_ENABLED, false));
		assertNull(config.getString(1, ConfigurationParameter.EXPORT_TIME));
		assertEquals("06:30", config.getString(2, ConfigurationParameter.EXPORT_TIME));

		// Keys without {company} get their default unless a value is stored.
		send("setConfiguration", new JSONObject().put("serviceId", "I104").put("configuration", new JSONObject().put("stored", "x")));
		// Reads the I104 configuration stored just above, with the keys and defaults taken from
		// TestParameter's annotations.
		Configuration loaded = new I104Settings(client, session).loadConfiguration(TestParameter.class);
		// Company 0 is passed for keys without {company}.
		assertEquals("x", loaded.getString(0, TestParameter.STORED));
		assertEquals("b", loaded.getString(0, TestParameter.MISSING));
		// The per-company key gets no default, so it stays null instead of "c".
		assertNull(loaded.getString(1, TestParameter.PER_COMPANY));
	}

	private static JSONObject send(String method, JSONObject params) throws Exception {
		// Calls a method of the "core" module on the server through the client's generic service
		// and returns its JSON answer.
		return client.getServerEngine().getGenericService().sendMessageWithReturn(session, GenericRequest.build("core", method, params));
	}

	private static List<Object> shown(Container panel) {
		// Selected item of the panel's first combo box and time of its first TimePicker, in that
		// order, to compare with a two-element list.
		return List.of(find(panel, JComboBox.class).get(0).getSelectedItem(), find(panel, TimePicker.class).get(0).getTime());
	}

	/**
	 * Only the first button whose text matches is clicked, and an AssertionError is raised if none
	 * matches.
	 */
	private static void press(Container root, String text) throws Exception {
		onEdt(() -> {
			for (AbstractButton b : find(root, AbstractButton.class)) {
				if (text.equals(b.getText())) {
					// The click is queued rather than run inside onEdt. A modal dialog opened by
					// the click would block the Swing thread's call until closed, and
					// invokeAndWait would then never return.
					SwingUtilities.invokeLater(b::doClick);
					return null;
				}
			}
			throw new AssertionError("no button " + text);
		});
	}

	/** Waits for the message dialog whose title starts with title, returns its text and closes it. */
	private static String closeMessage(String title) throws Exception {
		JDialog d = awaitDialog(title);
		return onEdt(() -> {
			// The component tree of a disposed dialog stays in place, so the message can still be
			// read after disposing.
			d.dispose();
			return find(d, JOptionPane.class).get(0).getMessage().toString();
		});
	}

	private static JDialog awaitDialog(String title) throws Exception {
		// Up to 200 tries 50 ms apart, about ten seconds in all. Titles match by prefix, so
		// "Manueller" finds the manual export dialog.
		for (int i = 0; i < 200; i++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog d && d.isShowing() && d.getTitle() != null && d.getTitle().startsWith(title)) {
						return d;
					}
				}
				return null;
			});
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				result.add((T) c);
			}
			if (c instanceof Container child) {
				result.addAll(find(child, type));
			}
		}
		return result;
	}

	/**
	 * Runs the action on the Swing thread, waits for it and rethrows any exception on the calling
	 * thread. invokeAndWait throws an Error if called from the Swing thread itself.
	 */
	private static <T> T onEdt(Callable<T> action) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(action.call());
			} catch (Exception ex) {
				error.set(ex);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}
}
