/*
 * Tests the database file explorer dialog: its combined search filters, how it keeps its window
 * size, export to a folder, upload to the server, and the file server's unpacking. storeFiles
 * fills a fresh database once with direct SQL. store writes each file's data, header, metadata and
 * tags, and records the header ids in ids, from which the expected export file names are built.
 * Tests drive Swing with onEdt, await and find, which search all open windows. closeExplorer runs
 * after each test and closes an open explorer the way a user would.
 */
package de.bravania.client.tools.fileexplorer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.ui.notificationbar.ProgressNotificationPanel;
import de.bravania.share.Utils;
import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.DatabaseFileException;
import de.fernausoft.commons.DateUtils;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.standin.StandInServer;

/**
 * Each test in the class fails after 60 seconds.
 */
@Timeout(60)
class FileExplorerPaneTest {

	/**
	 * Content of every .txt file. It is compared with what comes back after unpacking.
	 */
	private static final byte[] TEXT = "Hallo Welt\n".getBytes(StandardCharsets.UTF_8);

	private static Properties settings;

	private static Database database;

	/** Ids of the stored files by name. */
	private static final Map<String, Integer> ids = new HashMap<>();

	/**
	 * An instance field, so JUnit gives every test a new empty folder.
	 */
	@TempDir
	Path exportFolder;

	@BeforeAll
	static void storeFiles() throws Exception {
		settings = TestEnvironment.settings();
		database = TestEnvironment.freshDatabase(settings);
		try (Connection c = database.getConnection()) {
			// Only export-a passes the search test's filters; each other file fails one of them.
			store(c, 1, "I104", "export-a.json", "2026-03-10T10:00", 3, true, "alpha", "beta");
			store(c, 1, "I104", "export-b.json", "2026-03-11T10:00", 3, true, "alpha");
			store(c, 2, "I104", "export-c.json", "2026-03-10T11:00", 3, true, "alpha");
			store(c, 1, "I105", "export-d.json", "2026-03-10T12:00", 3, true, "alpha");
			store(c, 1, "I104", "report-e.json", "2026-03-10T13:00", 3, true, "alpha");
			store(c, 1, "I104", "export-f.json", "2026-03-10T14:00", 2, true, "alpha");
			store(c, 1, "I104", "export-g.json", "2026-03-10T15:00", 3, false, "alpha");
			store(c, 1, "I104", "export-h.json", "2026-03-10T16:00", 3, true, "beta");
			// Compressed, no metadata.
			store(c, 1, "", "protokoll.txt", "2026-03-10T09:00", null, false);
			// All inserts are committed together so the client's own connections can see them.
			c.commit();
		}
	}

	@AfterEach
	void closeExplorer() throws Exception {
		// WINDOW_CLOSING runs the window's normal close handling, the same path a user takes.
		JDialog dialog = onEdt(() -> find(JDialog.class, d -> d.isShowing() && "Datenbank-Dateiexplorer".equals(d.getTitle())));
		if (dialog != null) {
			onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		}
	}

	@Test
	void searchWithSeveralFiltersAndZwischenNeedsBothDates() throws Exception {
		Client client = new Client(settings);
		FileExplorerPane pane = open(client);
		onEdt(() -> {
			pane.company.setSelectedIndex(1);
			for (int i = 0; i < pane.modules.getItemCount(); i++) {
				if (pane.modules.getItemAt(i).toString().equals("I104 (BrennholtExportService)")) {
					pane.modules.setSelectedIndex(i);
				}
			}
			pane.fileNameSearchOperator.setSelectedIndex(2);
			pane.fileName.setText("export");
			pane.direction.setSelectedIndex(2);
			pane.archiveFlag.setSelectedIndex(1);
			pane.tagAddDropdown.setSelectedItem("alpha");
			// Index 7 is the range operator that needs both dates, as the first search shows when
			// only date2 is set.
			pane.dateRangeOperator.setSelectedIndex(7);
			pane.date2.setDateTimePermissive(LocalDateTime.parse("2026-03-10T23:59"));
		});
		// Queued because the validation message is modal and would block an onEdt call.
		SwingUtilities.invokeLater(pane.searchButton::doClick);
		assertEquals("Das erste Datumsfeld muss einen Wert enthalten", answerMessage());

		onEdt(() -> {
			pane.date1.setDateTimePermissive(LocalDateTime.parse("2026-03-10T00:00"));
			// Clicked directly this time: with both dates set the search is expected to show no
			// message.
			pane.searchButton.doClick();
		});
		// Of the files stored on 2026-03-10, only export-a passes every filter.
		assertEquals(List.of("export-a.json"), onEdt(() -> names(pane)));
		assertEquals("1", pane.hitCount.getText());

		// The size is stored on close and used on the next opening.
		onEdt(() -> SwingUtilities.getWindowAncestor(pane).setSize(1111, 777));
		closeExplorer();
		FileExplorerPane reopened = open(client);
		assertEquals(new Dimension(1111, 777), onEdt(() -> SwingUtilities.getWindowAncestor(reopened).getSize()));
	}

	@Test
	void exportWritesNamedUnpackedFilesWithTheirTimes() throws Exception {
		FileExplorerPane pane = open(new Client(settings));
		onEdt(() -> {
			// The search range matches change time. protokoll.txt changed at 09:00 and export-a at
			// 10:00, so both fall inside 09:00 to 10:00 inclusive.
			pane.dateRangeOperator.setSelectedIndex(7);
			pane.date1.setDateTimePermissive(LocalDateTime.parse("2026-03-10T09:00"));
			pane.date2.setDateTimePermissive(LocalDateTime.parse("2026-03-10T10:00"));
			pane.searchButton.doClick();
		});
		clickMenuItem(pane, "Alle Einträge exportieren");
		JFileChooser chooser = await(() -> find(JFileChooser.class, Component::isShowing));
		onEdt(() -> {
			chooser.setSelectedFile(exportFolder.toFile());
			chooser.approveSelection();
		});

		// The export names use the file time, which store sets 30 minutes before the change time:
		// 10:00 becomes 09:30 and 09:00 becomes 08:30.
		LocalDateTime timeA = LocalDateTime.parse("2026-03-10T09:30");
		LocalDateTime timeZ = LocalDateTime.parse("2026-03-10T08:30");
		// Name pattern: debug file name from file time, tags and header id, then "-" and the
		// stored name. protokoll.txt has no tags, so only its id goes in.
		Path a = exportFolder.resolve(Utils.createDebugFilename(timeA, new String[] { "alpha", "beta", "" + ids.get("export-a.json") }) + "-export-a.json");
		Path z = exportFolder.resolve(Utils.createDebugFilename(timeZ, new String[] { "" + ids.get("protokoll.txt") }) + "-protokoll.txt");
		// The export runs in the background, so the test waits for both files to appear.
		await(() -> Files.exists(a) && Files.exists(z));
		try (var listing = Files.list(exportFolder)) {
			assertEquals(2, listing.count());
		}
		assertEquals("{\"file\":\"export-a.json\"}", Files.readString(a));
		// protokoll.txt is stored gzip-compressed but exported unpacked.
		assertArrayEquals(TEXT, Files.readAllBytes(z));
		// The file time is read as Berlin local time to set the last-modified time.
		assertEquals(FileTime.from(DateUtils.toInstant(timeA, "Europe/Berlin")), Files.getLastModifiedTime(a));
		assertEquals(FileTime.from(DateUtils.toInstant(timeZ, "Europe/Berlin")), Files.getLastModifiedTime(z));
	}

	@Test
	void uploadNeedsAnAdminReachesTheStandInAndAsksAnOldServerForAnUpdate() throws Exception {
		StandInServer server = StandInServer.start(settings);
		// Port 0 binds a free port, used later by a fake server.
		try (ServerSocket oldServerSocket = new ServerSocket(0)) {
			Properties admin = new Properties();
			admin.putAll(settings);
			admin.setProperty("server.port", "" + server.getPort());

			FileExplorerPane pane = open(new Client(admin));
			searchCoreFile(pane);
			clickMenuItem(pane, "Alle Einträge an Nordwerk-Service übermitteln");
			// Without the internal-admin property the upload is refused with a message.
			assertEquals("Für die Übertragung ist eine interne Administrator-Anmeldung erforderlich.", answerMessage());
			closeExplorer();

			admin.setProperty("employee.internal-admin", "true");
			Client client = new Client(admin);
			pane = open(client);
			searchCoreFile(pane);
			clickMenuItem(pane, "Alle Einträge an Nordwerk-Service übermitteln");
			await(() -> "Transfer erfolgreich abgeschlossen!".equals(progressText(client)));
			// The StandInServer keeps the received file unpacked under its data folder.
			assertArrayEquals(TEXT, Files.readAllBytes(Path.of(settings.getProperty("standin.data"), "nordwerk", "protokoll.txt")));
			closeExplorer();

			// A server without the upload module.
			ConnectionSession oldServer = new ConnectionSession();
			// Answers every Generic call with an unknown-module error. The client has to turn that
			// into a message asking for a server update.
			oldServer.registerService("Generic", (method, data) -> "{\"errorCode\":\"NO_SUCH_MODUL\",\"message\":\"Unbekanntes Modul\"}".getBytes(StandardCharsets.UTF_8));
			// accept blocks until the client connects, so it has to run in another thread before
			// the Client is constructed. join then waits until the connection is accepted.
			Thread accept = Thread.ofVirtual().start(() -> {
				try {
					oldServer.accept(oldServerSocket);
				} catch (Exception failure) {
					throw new AssertionError(failure);
				}
			});
			admin.setProperty("server.port", "" + oldServerSocket.getLocalPort());
			Client oldClient = new Client(admin);
			accept.join();
			pane = open(oldClient);
			searchCoreFile(pane);
			clickMenuItem(pane, "Alle Einträge an Nordwerk-Service übermitteln");
			await(() -> String.valueOf(progressText(oldClient)).contains("PridaNex-Update erforderlich"));
			oldServer.close();
		} finally {
			server.close();
		}
	}

	@Test
	void fileServerUnpacksCompressedFilesAndRefusesUnknownIds() throws Exception {
		Path target = exportFolder.resolve("protokoll.txt");
		// loadFile takes a header id, and downloadToFile writes the unpacked content.
		database.getFileServer().loadFile(ids.get("protokoll.txt")).downloadToFile(target);
		assertArrayEquals(TEXT, Files.readAllBytes(target));
		// An id that no header row has must raise DatabaseFileException.
		assertThrows(DatabaseFileException.class, () -> database.getFileServer().loadFile(999999));
	}

	private static void store(Connection c, int company, String plugin, String name, String changeTime, Integer direction, boolean archive, String... tags)
			throws Exception {
		// .txt files get TEXT. Other files get a small JSON object naming the file, as the export
		// test later reads back.
		byte[] data = name.endsWith(".txt") ? TEXT : ("{\"file\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
		boolean compressed = direction == null;
		if (compressed) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
				out.write(data);
			}
			data = packed.toByteArray();
		}
		LocalDateTime changed = LocalDateTime.parse(changeTime);
		// The file time is 30 minutes before the change time, which the export test relies on.
		int dataId = insert(c, "INSERT INTO file_data (length, \"name\", file_time, change_time, media_type, \"data\") VALUES (?, ?, ?, ?, ?, ?) RETURNING id",
				data.length, name, Timestamp.valueOf(changed.minusMinutes(30)), Timestamp.valueOf(changed), compressed ? "text/plain" : "application/json", data);
		int headerId = insert(c, "INSERT INTO file_header (plugin, company_code, enable_compression, file_data_id) VALUES (?, ?, ?, ?) RETURNING id", plugin, company,
				compressed, dataId);
		ids.put(name, headerId);
		if (direction != null) {
			// Interface and manufacturer ids are fixed. Only direction and archive flag vary
			// between files.
			int metaId = insert(c, "INSERT INTO file_metadata (file_header_id, interface_id, manufacturer_id, direction, trace_file, error_file, archive_file) "
					+ "VALUES (?, 248, 1, ?, false, false, ?) RETURNING id", headerId, direction, archive);
			for (String tag : tags) {
				// Each tag gets its own new row, even when the same name was inserted before.
				int tagId = insert(c, "INSERT INTO file_metadata_tag (\"name\") VALUES (?) RETURNING id", tag);
				insert(c, "INSERT INTO file_metadata_tag_file_metadata VALUES (?, ?) RETURNING file_metadata_id", metaId, tagId);
			}
		}
	}

	/**
	 * Binds values in order at parameters 1 and up, runs the statement as a query and returns the
	 * first column of the first row. The SQL therefore needs a RETURNING clause.
	 */
	private static int insert(Connection c, String sql, Object... values) throws Exception {
		try (PreparedStatement statement = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	private static FileExplorerPane open(Client client) throws Exception {
		onEdt(() -> {
			// showFilesExplorerPane runs on the Swing thread. The pane is then awaited until it is
			// showing.
			FileExplorerPane.showFilesExplorerPane(client, client.getDMSEnvironment().getRunningSessions().get(0).getLoginSession());
			return null;
		});
		return await(() -> find(FileExplorerPane.class, Component::isShowing));
	}

	/** Finds the protokoll.txt file, the only one of the module Core. */
	private static void searchCoreFile(FileExplorerPane pane) throws Exception {
		onEdt(() -> {
			// Operator index 0 and module index 1 make a search that only protokoll.txt matches.
			pane.dateRangeOperator.setSelectedIndex(0);
			pane.modules.setSelectedIndex(1);
			pane.searchButton.doClick();
		});
		assertEquals(List.of("protokoll.txt"), onEdt(() -> names(pane)));
	}

	private static List<String> names(FileExplorerPane pane) {
		List<String> names = new ArrayList<>();
		for (int row = 0; row < pane.filesTable.getRowCount(); row++) {
			// Column 2 of the table holds the file name.
			names.add(pane.filesTable.getValueAt(row, 2).toString());
		}
		return names;
	}

	/** Opens the table's context menu and chooses the item without waiting for what it opens. */
	private static void clickMenuItem(FileExplorerPane pane, String text) throws Exception {
		// A right click (BUTTON3) at 5,5 sent straight to the table opens its context menu.
		onEdt(() -> pane.filesTable.dispatchEvent(new MouseEvent(pane.filesTable, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
		JMenuItem item = await(() -> find(JMenuItem.class, i -> i.isShowing() && text.equals(i.getText())));
		// Queued like the search click, because the item may open a file chooser or a modal
		// message.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Waits for a message dialog, closes it and returns its message. */
	private static String answerMessage() throws Exception {
		JOptionPane option = await(() -> find(JOptionPane.class, Component::isShowing));
		onEdt(() -> {
			// Setting a value makes the option pane's dialog close. The message can still be read
			// afterwards.
			option.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		return String.valueOf(option.getMessage());
	}

	private static String progressText(Client client) {
		// Null while the notification bar shows no progress panel. String.valueOf in the caller
		// turns that null into "null".
		ProgressNotificationPanel panel = find(client.getNotificationEngine().getNotificationBar(), ProgressNotificationPanel.class, p -> true);
		return panel == null ? null : panel.getDescriptionLabel().getText();
	}

	/**
	 * Returns the first match across windows in Window.getWindows order, or null if there is none.
	 */
	private static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			T found = find(window, type, test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> test) {
		// Unlike the root-less search in DynamicServiceSettingsTest, the component passed in is
		// tested itself before its children.
		if (type.isInstance(component) && test.test(type.cast(component))) {
			return type.cast(component);
		}
		if (component instanceof Container container) {
			for (Component child : container.getComponents()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static <T> T onEdt(Callable<T> action) throws Exception {
		// FutureTask.get waits for the result and wraps any failure in an ExecutionException.
		// Called on the Swing thread itself it would wait forever.
		FutureTask<T> task = new FutureTask<>(action);
		SwingUtilities.invokeLater(task);
		return task.get();
	}

	private static void onEdt(Runnable action) throws Exception {
		onEdt(() -> {
			action.run();
			return null;
		});
	}

	/** Polls on the Swing thread until the probe gives a value other than null or false. */
	private static <T> T await(Callable<T> probe) throws Exception {
		// Up to 200 probes 50 ms apart, about ten seconds before it times out.
		for (int wait = 0; wait < 200; wait++) {
			T value = onEdt(probe);
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}
}
