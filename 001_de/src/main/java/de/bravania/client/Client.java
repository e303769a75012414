/*
 * Starts the desktop client: main loads the settings file and builds a Client, whose constructor
 * checks the database, creates the environment and its tmp directory, registers one session for
 * the configured employee and then connects to the server. A failed server connection is logged
 * and kept in a field instead of thrown, so startup continues and main reports it later. An
 * unreachable database instead ends the program with a dialog before any window opens. The main
 * window and its menu are built on the Swing event thread, and the menu actions use the login of
 * the first running session. Closing the window closes every running session's login and exits.
 */
package de.bravania.client;

import de.bravania.client.dms.DMSEnvironment;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.notification.NotificationEngine;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.ServerEngine;
import de.bravania.client.server.settings.I104Settings;
import de.bravania.client.server.settings.I105Settings;
import de.bravania.client.tools.fileexplorer.FileExplorerPane;
import de.bravania.client.tools.filetransfer.FileTransferPane;
import de.bravania.client.tools.logs.InvoiceDispatchWindow;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.DatabaseUserConfig;
import de.bravania.shared.dto.UserDto;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der DMS-Client: Datenbank, Umgebung, Anmeldung, Sitzung und Verbindung zum PridaNex; {@link #main}
 * startet ihn mit Hauptfenster.
 */
public class Client {

	private static final Logger LOG = LoggerFactory.getLogger(Client.class);

	private static final String TITLE = "DMS Client";

	/**
	 * The one database object, passed on to the environment and to the per-user configuration.
	 */
	private final Database database;

	private final DMSEnvironment environment;

	private final NotificationEngine notificationEngine;

	private final ServerEngine serverEngine;

	/**
	 * Kept only for messages, as host and port joined by a colon, e.g. host "srv" and port 4711
	 * give "srv:4711".
	 */
	private final String serverAddress;

	/** Fehler beim Verbinden mit dem PridaNex, oder {@code null} */
	private IOException serverConnectFailure;

	/**
	 * Baut den Client aus den Einstellungen und verbindet mit dem PridaNex. Ein Fehler beim Verbinden
	 * wird protokolliert und gemerkt, nicht geworfen.
	 *
	 * @throws SQLException wenn die Datenbank nicht erreichbar ist
	 */
	public Client(Properties settings) throws SQLException {
		database = new Database(settings);
		// Fails here, before any window, when the database cannot be reached.
		database.getConnection().close();

		// The base directory comes straight from the settings; mkdirs also creates missing parent
		// directories and leaves an existing tmp directory as it is.
		environment = new DMSEnvironment(database, new File(settings.getProperty("kfz3000.path")));
		environment.getTmpPath().mkdirs();
		notificationEngine = new NotificationEngine();

		// A missing or non-numeric employee id makes parseInt throw NumberFormatException, which
		// is not caught here or in main; parseBoolean yields false for a missing value or anything
		// but "true" in any case.
		UserDto user = new UserDto(Integer.parseInt(settings.getProperty("employee.id")), settings.getProperty("employee.name"),
				Boolean.parseBoolean(settings.getProperty("employee.internal-admin")));
		// The user configuration is bound to company, employee and this machine's name, which
		// hostname() may return as null.
		DatabaseUserConfig config = new DatabaseUserConfig(database, Integer.parseInt(settings.getProperty("company")), user.getEmployeeId(), hostname());
		// At this point the list holds only this session, so createMenuBar's get(0) reads it; the
		// close handler closes it.
		environment.getRunningSessions().add(new DMSSession(new LoginSession(user, config)));

		serverEngine = new ServerEngine(this);
		String host = settings.getProperty("server.host");
		int port = Integer.parseInt(settings.getProperty("server.port"));
		serverAddress = host + ":" + port;
		// Only IOException is caught, so the client still starts without a server; main checks
		// serverConnectFailure after the window is shown.
		try {
			serverEngine.connect(host, port);
		} catch (IOException ex) {
			LOG.error("Keine Verbindung zum PridaNex " + serverAddress, ex);
			serverConnectFailure = ex;
		}
	}

	/**
	 * @return der Name dieses Rechners, oder {@code null}, wenn er nicht ermittelt werden kann
	 */
	private static String hostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			LOG.warn("Rechnername unbekannt, Benutzereinstellungen gelten ohne Rechnername", ex);
			return null;
		}
	}

	public DMSEnvironment getDMSEnvironment() {
		return environment;
	}

	public ServerEngine getServerEngine() {
		return serverEngine;
	}

	public Database getDatabaseEngine() {
		return database;
	}

	public NotificationEngine getNotificationEngine() {
		return notificationEngine;
	}

	/**
	 * Öffnet das Hauptfenster. Schließen beendet die Sitzungen und das Programm.
	 */
	private JFrame showMainWindow() {
		JFrame frame = new JFrame(TITLE);
		// The window is not closed by Swing itself, so the listener below can close every login
		// before dispose and exit.
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.setJMenuBar(createMenuBar());
		JPanel content = new JPanel(new BorderLayout());
		content.add(notificationEngine.getNotificationBar(), BorderLayout.NORTH);
		frame.setContentPane(content);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// The running-session list is a copy-on-write list, so this loop walks a snapshot
				// and is not disturbed if the list changes meanwhile.
				for (DMSSession session : environment.getRunningSessions()) {
					session.getLoginSession().close();
				}
				frame.dispose();
				// Ends the whole JVM, including any threads that would otherwise keep it running.
				System.exit(0);
			}
		});
		frame.setSize(900, 600);
		// A null argument centres the 900 by 600 window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}

	/**
	 * Das Menü des Hauptfensters: je Bildschirm, den der Client anbietet, ein Eintrag in "Werkzeuge".
	 */
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu tools = new JMenu("Werkzeuge");
		// Read once while the menu is built; every menu action then uses this same login.
		LoginSession loginSession = environment.getRunningSessions().get(0).getLoginSession();
		tools.add(menuItem("Datenbank-Dateiexplorer", () -> FileExplorerPane.showFilesExplorerPane(this, loginSession)));
		tools.add(menuItem("Dateitransfer zu Musterfirma", () -> FileTransferPane.ShowFileTransferPane(this)));
		tools.add(menuItem("Rechnungsversand", () -> InvoiceDispatchWindow.show(this, loginSession)));
		tools.add(menuItem("Brennholt-Export", () -> new I104Settings(this, loginSession).startSettings(null)));
		tools.add(menuItem("Easy-Car-Sales", () -> new I105Settings(this, loginSession).startSettings(null)));
		menuBar.add(tools);
		return menuBar;
	}

	/** Eine Aktion eines Menüeintrags; ihre Fehler zeigt der Eintrag an. */
	private interface MenuAction {
		void run() throws Exception;
	}

	private static JMenuItem menuItem(String text, MenuAction action) {
		JMenuItem item = new JMenuItem(text);
		// Any Exception from the action, checked or runtime, is shown in an error dialog placed
		// relative to the menu item, with the item's text in the message.
		item.addActionListener(e -> {
			try {
				action.run();
			} catch (Exception ex) {
				ExceptionHandler.showUnexpectedErrordialog(item, ex, null, "Fehler beim Öffnen von " + text);
			}
		});
		return item;
	}

	/**
	 * Start des Clients.
	 *
	 * @param args args[0]: Einstellungsdatei (Standard {@code dmsclient.properties})
	 */
	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		// Without an argument the file is looked up in the working directory; a missing file
		// throws an IOException out of main before anything else starts.
		try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "dmsclient.properties"), StandardCharsets.UTF_8)) {
			settings.load(reader);
		}

		Client client;
		try {
			// On a database failure the dialog and exit(1) run on the event thread, and the return
			// skips the remaining startup.
			client = new Client(settings);
		} catch (SQLException ex) {
			LOG.error("Keine Verbindung zur Datenbank " + settings.getProperty("db.url"), ex);
			SwingUtilities.invokeLater(() -> {
				UIUtils.showMessageDialog(null, "Keine Verbindung zur Datenbank " + settings.getProperty("db.url") + ":\n" + ex.getLocalizedMessage(), TITLE, 1);
				System.exit(1);
			});
			return;
		}

		ClientJavaFx.start();

		// The window is built on the Swing event thread, after the constructor has finished and
		// the server connection has already been tried.
		SwingUtilities.invokeLater(() -> {
			JFrame frame = client.showMainWindow();
			if (client.serverConnectFailure != null) {
				String message = "Keine Verbindung zum PridaNex-Server " + client.serverAddress + ": " + client.serverConnectFailure.getLocalizedMessage();
				// A close timer of 0 makes Notification.setCloseTimer return without a timer, so
				// this message stays until the user closes it with the visible close button.
				client.notificationEngine.addNotification(NotificationEngine.NotificationType.Information, "PridaNex nicht erreichbar",
						new JLabel(message), 0, true, true).setIcon(IconUtils.loadIcon("/icons/16x16/status/dialog-error.png"));
				UIUtils.showMessageDialog(frame, message + "\nFunktionen, die den Server brauchen, stehen nicht zur Verfügung.", TITLE, 1);
			}
		});
	}
}
