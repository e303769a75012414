/*
 * Provides a non-modal dialog for searching the files stored in the database, exporting them to a
 * local directory and sending them to a remote service. The static factory keeps the open pane in
 * a static field: the first call builds and shows it, later calls raise its dialog, and closing
 * the window clears the field so the next call builds a new one. The constructor fills the filter
 * dropdowns from distinct values in the file tables and wires the listeners. executeSearch turns
 * the filter controls into one SQL query, maps its rows into DatabaseFile objects and puts them in
 * the shared table model, which export and upload then read by model row. Upload runs in a
 * SwingWorker, and the uploadRunning flag blocks a second upload until the first finishes.
 */
package de.bravania.client.tools.fileexplorer;

import de.pridanex.api.comm.endpoint.RemoteException;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.ui.ComboBoxStringIntegerItem;
import de.fernausoft.commons.ui.ComboBoxStringStringItem;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.service.ClientService;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.share.Utils;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.GlobalServiceIDs;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileExplorerPane extends FileExplorerPanel {

	/**
	 * Holds the pane whose dialog is open, or null. It is set only by showFilesExplorerPane and
	 * cleared by the window-closing listener added in showPane.
	 */
	private static FileExplorerPane pane;

	/**
	 * If the constructor throws while loading the dropdowns, the assignment never happens and pane
	 * stays null, so the next call tries again.
	 */
	public static void showFilesExplorerPane(Client client, LoginSession loginSession) throws FileExplorerException {
		if (pane != null) {
			pane.bringPaneToFront();
		} else {
			pane = new FileExplorerPane(client, loginSession);
			pane.showPane();
		}
	}

	private Client client;

	private LoginSession loginSession;

	private StandardDialog dialog;

	/**
	 * The search replaces this model's contents, the reset button clears it, and export and upload
	 * read files from it by model index.
	 */
	private FileListModel fileListModel = new FileListModel();

	/**
	 * Set and cleared on the event thread: uploadDatabaseFiles sets it and the worker's done()
	 * clears it. While it is true, the upload menu items are disabled and uploadDatabaseFiles
	 * returns at once.
	 */
	private boolean uploadRunning;

	/**
	 * Reads all dropdown values over one connection. Any SQLException or DMSException is wrapped
	 * into a FileExplorerException, and the connection is handed to closeResources whether the
	 * queries succeed or fail.
	 */
	private FileExplorerPane(Client client, LoginSession loginSession) throws FileExplorerException {
		this.client = client;
		this.loginSession = loginSession;

		// Index 7 is the "between" range in executeSearch. For that range the second date is kept
		// no earlier than the first. For example, a first date of 10:15 on some day, with the
		// second date empty or earlier, sets the second date to 23:59 on that same day.
		date1.addDateTimeChangeListener(e -> {
			if (dateRangeOperator.getSelectedIndex() == 7) {
				LocalDateTime date1Date = date1.getDateTimePermissive();
				LocalDateTime date2Date = date2.getDateTimePermissive();
				if (date1Date != null && (date2Date == null || date2Date.isBefore(date1Date))) {
					date2.setDateTimePermissive(date1Date.withHour(23).withMinute(59));
				}
			}
		});

		Connection c = null;
		try {
			c = client.getDatabaseEngine().getConnection();

			List<CompanyDto> companies = client.getDMSEnvironment().getCompanies();
			DefaultComboBoxModel<ComboBoxStringIntegerItem> companyModel = new DefaultComboBoxModel<>();
			company.setModel(companyModel);
			// The company filter in executeSearch is skipped at index 0, so this entry's code is
			// never used as a filter.
			companyModel.addElement(new ComboBoxStringIntegerItem(0, "[alle]"));
			for (CompanyDto companyDto : companies) {
				companyModel.addElement(new ComboBoxStringIntegerItem(companyDto.getCompanyCode(), companyDto.getName()));
			}

			DefaultComboBoxModel<ComboBoxStringStringItem> moduleModel = new DefaultComboBoxModel<>();
			modules.setModel(moduleModel);

			// Both entries carry an empty id, so executeSearch branches on the index instead:
			// index 0 means no module filter, and index 1 matches plugin = ''.
			moduleModel.addElement(new ComboBoxStringStringItem("", "[alle]"));
			moduleModel.addElement(new ComboBoxStringStringItem("", "Core"));

			// The empty plugin name is skipped in the loop because index 1 already stands for it.
			String sql = "SELECT plugin FROM file_header GROUP BY plugin order by plugin asc";
			ResultSet rs = null;
			try {
				rs = c.createStatement().executeQuery(sql);
				while (rs.next()) {
					String moduleName = rs.getString(1);
					if ("".equals(moduleName)) {
						continue; // ist oben bereits als "Core" hinzugefügt
					}
					// A known service id is shown with its name in parentheses, for example "X
					// (Y)". An unknown id is shown on its own.
					String desc = GlobalServiceIDs.ServiceIDToNameMap.get(moduleName);
					if (desc != null) {
						desc = moduleName + " (" + desc + ")";
					} else {
						desc = moduleName;
					}
					moduleModel.addElement(new ComboBoxStringStringItem(moduleName, desc));
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}

			DefaultComboBoxModel<ComboBoxStringIntegerItem> interfaceModel = new DefaultComboBoxModel<>();
			interfaces.setModel(interfaceModel);

			// Index 0 means no filter and index 1 means interface_id IS NULL in executeSearch;
			// neither entry's id is read.
			interfaceModel.addElement(new ComboBoxStringIntegerItem(0, "[alle]"));
			interfaceModel.addElement(new ComboBoxStringIntegerItem(0, "[ohne]"));

			String sql1 = "SELECT interface_id FROM file_metadata WHERE interface_id IS NOT NULL GROUP BY interface_id order by interface_id ASC";
			ResultSet rs1 = null;
			try {
				rs1 = c.createStatement().executeQuery(sql1);
				while (rs1.next()) {
					int interfaceId = rs1.getInt(1);
					// An id with no matching Interface constant still gets an entry, under a
					// fallback label, so it stays searchable.
					Interface iface = Interface.valueOf(interfaceId);
					String name = null;
					if (iface != null) {
						name = iface.getName();
					} else {
						name = "Unbekannte ID: " + interfaceId;
					}
					interfaceModel.addElement(new ComboBoxStringIntegerItem(interfaceId, name));
				}
			} finally {
				if (rs1 != null) {
					rs1.close();
				}
			}

			DefaultComboBoxModel<ComboBoxStringIntegerItem> manufacturerModel = new DefaultComboBoxModel<>();
			manufacturer.setModel(manufacturerModel);

			// These work like the interface entries: index 0 means no filter and index 1 matches
			// manufacturer_id IS NULL.
			manufacturerModel.addElement(new ComboBoxStringIntegerItem(0, "[alle]"));
			manufacturerModel.addElement(new ComboBoxStringIntegerItem(0, "[ohne]"));

			String sql2 = "SELECT manufacturer_id FROM file_metadata WHERE manufacturer_id IS NOT NULL GROUP BY manufacturer_id order by manufacturer_id ASC";
			ResultSet rs2 = null;
			try {
				rs2 = c.createStatement().executeQuery(sql2);
				while (rs2.next()) {
					int manufacturerId = rs2.getInt(1);
					// An id with no matching Brand constant still gets an entry with a fallback
					// label.
					Brand brand = Brand.valueOf(manufacturerId);
					String name = null;
					if (brand != null) {
						name = brand.getName();
					} else {
						name = "Unbekannte ID: " + manufacturerId;
					}
					manufacturerModel.addElement(new ComboBoxStringIntegerItem(manufacturerId, name));
				}
			} finally {
				if (rs2 != null) {
					rs2.close();
				}
			}

			// Tag names only fill the add dropdown. Picking one appends it to the free-text tag
			// list that the search reads.
			DefaultComboBoxModel<String> tagsModel = new DefaultComboBoxModel<>();
			String sql3 = "SELECT \"name\" FROM file_metadata_tag GROUP BY \"name\" ORDER BY \"name\"";
			ResultSet rs3 = null;
			try {
				rs3 = c.createStatement().executeQuery(sql3);
				while (rs3.next()) {
					tagsModel.addElement(rs3.getString(1));
				}
			} finally {
				if (rs3 != null) {
					rs3.close();
				}
			}
			tagAddDropdown.setModel(tagsModel);
		} catch (SQLException e) {
			throw new FileExplorerException("Fehler bei der Datenbankabfrage", e);
		} catch (DMSException e) {
			throw new FileExplorerException("Fehler bei der Abfrage des DMS", e);
		} finally {
			client.getDatabaseEngine().closeResources(c);
		}

		// Parses the current comma list and returns unchanged if the chosen tag is already in it.
		// Otherwise it appends the tag and writes the list back joined with ", ", so "a, b" plus
		// "c" gives "a, b, c".
		tagAddDropdown.addActionListener(e -> {
			List<String> currentTags = getTagsFromStringList(tagList.getText());
			String newTag = tagAddDropdown.getSelectedItem().toString();
			for (String tag : currentTags) {
				if (tag.equals(newTag)) {
					return;
				}
			}
			currentTags.add(newTag);
			tagList.setText(Utils.joinArray(", ", currentTags));
		});

		// Only the right button (BUTTON3) opens the context menu; left clicks are left to the
		// table's own selection handling.
		filesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
					break;
				case MouseEvent.BUTTON3:
					doShowEntryPopup(e);
					break;
				}
			}
		});

		// Every filter is reset and the table cleared only when the confirm dialog returns 1.
		// Index 1 of the date operator is "today", according to the case comments in
		// executeSearch.
		resetFilterButton.addActionListener(e -> {
			int result = UIUtils.showConfirmDialog(this, "Dies setzt alle Einstellungen zurück. Sicher?", "Filter zurück setzen", "Filter zurück setzen", 3, 4);
			if (result == 1) {
				company.setSelectedIndex(0);
				modules.setSelectedIndex(0);
				dateRangeOperator.setSelectedIndex(1);
				fileNameSearchOperator.setSelectedIndex(0);
				textContent.setText("");
				interfaces.setSelectedIndex(0);
				manufacturer.setSelectedIndex(0);
				reference.setText("");
				direction.setSelectedIndex(0);
				processId.setText("");
				archiveFlag.setSelectedIndex(0);
				traceFlag.setSelectedIndex(0);
				errorFlag.setSelectedIndex(0);
				tagList.setText("");
				fileListModel.setFiles(null);
			}
		});
		searchButton.addActionListener(e -> executeSearch());

		// Updates the hit counter on every model change, including each search and the reset's
		// setFiles(null).
		fileListModel.addTableModelListener(e -> hitCount.setText("" + fileListModel.getRowCount()));
		filesTable.setModel(fileListModel);
		filesTable.setDefaultRenderer(DatabaseFile.class, new DatabaseFileCellRenderer());
		// Makes each row 7 pixels taller than the table's default height.
		filesTable.setRowHeight(filesTable.getRowHeight() + 7);

		// Every column except column 2 gets a fixed width, so column 2 takes whatever width is
		// left.
		UIUtils.adjustFixedTableColumnWidth(filesTable, 0, 60);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 1, 50);
		// Spalte 2 behält die automatische Breite
		UIUtils.adjustFixedTableColumnWidth(filesTable, 3, 80);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 4, 150);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 5, 60);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 6, 50);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 7, 50);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 8, 50);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 9, 90);
		UIUtils.adjustFixedTableColumnWidth(filesTable, 10, 60);
	}

	private void bringPaneToFront() {
		UIUtils.bringToFront(dialog);
	}

	private void showPane() {
		// A null owner makes the dialog a top-level window that belongs to no other dialog.
		dialog = new StandardDialog((Dialog) null);
		dialog.setTitle("Datenbank-Dateiexplorer");
		dialog.setHeaderTitle("Suchen und exportieren von Dateien aus der Datenbank");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		dialog.setMainComponent(this);

		UIUtils.installEscapeCloseOperation(dialog);

		// The size is read from the session config, with 1300x900 as the default, and cleanup
		// writes it back under the same key, so the dialog reopens at its last size.
		Dimension size = loginSession.getConfig().getDimension("tools.fileexplorer.ui.sitze", new Dimension(1300, 900));
		dialog.setSize(size);
		// Non-modal, so the rest of the client stays usable while the explorer is open.
		dialog.setModal(false);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);

		// On closing, the size is saved and the static field cleared, so the next
		// showFilesExplorerPane call builds a new pane.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				pane.cleanup();
				pane = null;
			}
		});
	}

	private void cleanup() {
		loginSession.getConfig().setDimension("tools.fileexplorer.ui.sitze", dialog.getSize());
	}

	/**
	 * A new menu is built on each right click, so the upload items' enabled state matches the
	 * selection and the upload flag at that moment.
	 */
	private void doShowEntryPopup(MouseEvent e) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem exportSelectedEntries = new JMenuItem("Markierte Einträge exportieren", IconUtils.loadIcon("/icons/Basic/16x16/save.png"));
		JMenuItem exportAllEntries = new JMenuItem("Alle Einträge exportieren", IconUtils.loadIcon("/icons/Basic/16x16/save_all.png"));
		JMenuItem uploadSelectedEntries = new JMenuItem("Markierte Einträge an Nordwerk-Service übermitteln",
				IconUtils.loadIcon("/icons/Basic/16x16/internet_upload.png"));
		JMenuItem uploadAllEntries = new JMenuItem("Alle Einträge an Nordwerk-Service übermitteln", IconUtils.loadIcon("/icons/Basic/16x16/internet_upload.png"));

		// One listener serves both export items and tells them apart by the event source.
		ActionListener exportListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The last chosen directory is remembered in the config. A null path makes
				// JFileChooser start in its default directory.
				String lastPath = loginSession.getConfig().getString("tools.fileexplorer.ui.export-last-path");
				JFileChooser chooser = new JFileChooser(lastPath);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int result = chooser.showOpenDialog(FileExplorerPane.this);
				if (result == JFileChooser.APPROVE_OPTION) {
					File directory = chooser.getSelectedFile();
					loginSession.getConfig().setString("tools.fileexplorer.ui.export-last-path", directory.getAbsolutePath());
					Path path = directory.toPath();

					int[] rows = null;
					if (e.getSource() == exportSelectedEntries) {
						// The table may be sorted or filtered, so view indices are converted to
						// model indices. Without this, the wrong files would be exported.
						rows = filesTable.getSelectedRows();
						for (int i = 0; i < rows.length; i++) {
							rows[i] = filesTable.convertRowIndexToModel(rows[i]);
						}
					} else {
						// Without a selection filter, every model row is exported in model order.
						rows = new int[fileListModel.getRowCount()];
						for (int i = 0; i < fileListModel.getRowCount(); i++) {
							rows[i] = i;
						}
					}
					// One failing file ends the loop with an error dialog, and files already
					// written stay in the directory.
					try {
						for (int i = 0; i < rows.length; i++) {
							int row = rows[i];
							DatabaseFile file = fileListModel.getDatabaseFile(row);

							List<String> ordinalNames = new ArrayList<>(file.getMetaTags()); // bei Mehrfachexport gleich sortiert
							ordinalNames.add("" + file.getId()); // gibt eine eindeutige Sortierung auch wenn mehrere Dateien identisches Änderungsdatum haben und gleichen Namen

							// The output name is the debug filename built from the last-modified
							// date and the ordinal names, then "-" and the stored name.
							String fileName = Utils.createDebugFilename(file.getLastModifyDate(), ordinalNames.toArray(new String[0])) + "-" + file.getName();
							Path toFile = path.resolve(fileName);
							downloadToFile(file.getId(), toFile);
							// Copies the stored modification time onto the written file, reading
							// the database's local date-time in the Europe/Berlin zone.
							Files.setLastModifiedTime(toFile, FileTime.from(DateUtils.toInstant(file.getLastModifyDate(), "Europe/Berlin")));
						}
					} catch (DatabaseFileException | IOException e1) {
						ExceptionHandler.showUnexpectedErrordialog(FileExplorerPane.this, e1, null, "Fehler beim Exportieren der Daten aus der Datenbank");
					}
				}
			}
		};
		exportSelectedEntries.addActionListener(exportListener);
		exportAllEntries.addActionListener(exportListener);

		// The upload items are enabled only when no upload is running and there is something to
		// send.
		uploadSelectedEntries.setEnabled(!uploadRunning && filesTable.getSelectedRowCount() > 0);
		uploadAllEntries.setEnabled(!uploadRunning && fileListModel.getRowCount() > 0);
		uploadSelectedEntries.addActionListener(event -> uploadDatabaseFiles(true));
		uploadAllEntries.addActionListener(event -> uploadDatabaseFiles(false));

		menu.add(exportSelectedEntries);
		menu.add(exportAllEntries);
		menu.addSeparator();
		menu.add(uploadSelectedEntries);
		menu.add(uploadAllEntries);
		menu.show(filesTable, e.getX(), e.getY());
	}

	/**
	 * Sends the ids of the selected files, or of all files, to the server as one generic request.
	 * It runs under the login session of the first running DMS session whose user is an internal
	 * admin.
	 */
	private void uploadDatabaseFiles(boolean selectedOnly) {
		if (uploadRunning) {
			return;
		}
		LoginSession uploadSession = client.getDMSEnvironment().getRunningSessions().stream().filter(session -> session.getUser().isInternalAdmin())
				.map(DMSSession::getLoginSession).findFirst().orElse(null);
		// If no internal-admin session is running, the user gets a message and nothing is sent.
		if (uploadSession == null) {
			UIUtils.showMessageDialog(this, "Für die Übertragung ist eine interne Administrator-Anmeldung erforderlich.", "Dateiübertragung", 1);
			return;
		}

		JSONArray ids = new JSONArray();
		if (selectedOnly) {
			// Selected view rows are converted to model rows before the files are read.
			for (int viewRow : filesTable.getSelectedRows()) {
				int modelRow = filesTable.convertRowIndexToModel(viewRow);
				ids.put(fileListModel.getDatabaseFile(modelRow).getId());
			}
		} else {
			for (int row = 0; row < fileListModel.getRowCount(); row++) {
				ids.put(fileListModel.getDatabaseFile(row).getId());
			}
		}
		// With no selection or an empty table, this returns before any progress channel is
		// created.
		if (ids.isEmpty()) {
			return;
		}

		// The progress channel is created and tied to the notification listener before the request
		// is built, because the request carries channelId so the server can report progress on it.
		ClientService clientService = client.getServerEngine().getClientService();
		DefaultNotificationListener notification = new DefaultNotificationListener(client);
		int channelId = clientService.createNewChannelAndAddListener(notification);
		notification.startProgress(channelId, 2);

		GenericRequest request =
				GenericRequest.build("Core::DatabaseFileUpload", "uploadDatabaseFiles", new JSONObject().put("fileIds", ids).put("progressChannelId", channelId));
		// The flag is set on the event thread before the worker starts, so a second click that
		// arrives before the worker runs is already blocked.
		uploadRunning = true;

		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws GenericException, RemoteException {
				client.getServerEngine().getGenericService().sendMessageWithReturn(uploadSession, request);
				return null;
			}

			@Override
			protected void done() {
				// The fault stays null on success, so endProgress receives null in that case.
				ChannelProgressListener.ProgressFault fault = null;
				try {
					get();
				} catch (InterruptedException e) {
					// Restores the thread's interrupt status before turning the interruption into
					// a fault.
					Thread.currentThread().interrupt();
					fault = uploadFault(e);
				} catch (ExecutionException e) {
					fault = uploadFault(e.getCause());
				} finally {
					// Runs on every outcome: the channel is destroyed, progress ended and the flag
					// cleared, so a failed upload does not leave the upload items disabled.
					clientService.destroyChannel(channelId);
					notification.endProgress(channelId, fault);
					uploadRunning = false;
				}
			}
		}.execute();
	}

	/**
	 * Turns a failure into the message shown to the user. A missing module or method on the remote
	 * side gets an update-required text. A remote or interrupted failure, direct or as the
	 * GenericException's cause, gets an unconfirmed-result text. Anything else keeps the
	 * exception's localized message, or a generic text if that message is null.
	 */
	private static ChannelProgressListener.ProgressFault uploadFault(Throwable failure) {
		String message = failure.getLocalizedMessage();
		if (failure instanceof GenericException generic) {
			if (generic.getErrorCode() == ErrorCode.NO_SUCH_MODUL || generic.getErrorCode() == ErrorCode.NO_SUCH_METHOD) {
				message = "Für die Übertragung von Datenbankdateien ist ein PridaNex-Update erforderlich.";
			} else if (generic.getCause() instanceof RemoteException || generic.getCause() instanceof InterruptedException) {
				message = "Der PridaNex hat das Ergebnis der Übertragung nicht bestätigt.";
			}
		} else if (failure instanceof InterruptedException) {
			message = "Der PridaNex hat das Ergebnis der Übertragung nicht bestätigt.";
		}
		ChannelProgressListener.ProgressFault fault = new ChannelProgressListener.ProgressFault();
		fault.setMessage(message == null ? "Die Dateiübertragung konnte nicht abgeschlossen werden." : message);
		return fault;
	}

	/**
	 * Loads the file by id from the database file server and writes it to the path; failures reach
	 * the export listener as DatabaseFileException.
	 */
	private void downloadToFile(int id, Path file) throws DatabaseFileException {
		client.getDatabaseEngine().getFileServer().loadFile(id).downloadToFile(file);
	}

	/**
	 * Splits a comma list into tags and drops the spaces around each comma. For example, " a , b,c
	 * " is trimmed to "a , b,c" and split into [a, b, c]. Null or blank input gives an empty list,
	 * and text without a comma gives one tag. The list is a mutable ArrayList, which the tag
	 * dropdown listener needs because it appends to it.
	 */
	private List<String> getTagsFromStringList(String stringList) {
		if (stringList == null) {
			stringList = "";
		}
		stringList = stringList.trim();
		List<String> currentTags = new ArrayList<>();
		if (stringList.contains(",")) {
			currentTags.addAll(Arrays.asList(stringList.split(" *, *")));
		} else if (stringList.length() > 0) {
			currentTags.add(stringList);
		}
		return currentTags;
	}

	// maskiert einfache Anführungszeichen für SQL-Stringliterale
	private static String escapeSql(String value) {
		// Doubles each single quote, so it's becomes it''s inside a quoted literal.
		return value.replace("'", "''");
	}

	/**
	 * Validates the date and name fields, builds the query as text, runs it, filters by tags in
	 * Java and replaces the model's contents. A failed check or an unknown index shows a message
	 * and returns, leaving the table unchanged.
	 */
	private void executeSearch() {
		// Indices 5, 6 and 7 ("from", "until", "between" per the case comments below) all read the
		// first date.
		if ((dateRangeOperator.getSelectedIndex() == 5 || dateRangeOperator.getSelectedIndex() == 6 || dateRangeOperator.getSelectedIndex() == 7) && date1.getDateTimePermissive() == null) {
			UIUtils.showMessageDialog(this, "Das erste Datumsfeld muss einen Wert enthalten", "Datum nicht gewählt", 1);
			return;
		}
		if (dateRangeOperator.getSelectedIndex() == 7 && date2.getDateTimePermissive() == null) {
			UIUtils.showMessageDialog(this, "Das zweite Datumsfeld muss einen Wert enthalten", "Datum nicht gewählt", 1);
			return;
		}
		// Every filename operator except index 0 needs text to compare against.
		if (fileNameSearchOperator.getSelectedIndex() != 0 && fileName.getText().length() == 0) {
			UIUtils.showMessageDialog(this, "Der gesuchte Datiname muss einen Wert enthalten", "Dateiname nicht ausgefüllt", 1);
			return;
		}

		StringBuilder sql = new StringBuilder();

		List<String> selectedTags = getTagsFromStringList(tagList.getText());

		// string_agg joins each file's tags into one comma string, and the GROUP BY below folds
		// the rows from the tag joins back into one row per file. The column order here must match
		// the col++ reads further down.
		sql.append("SELECT fh.id, fh.plugin, fh.create_time, fh.company_code, fh.enable_compression, fh.auto_delete_time, fd.length, fd.\"name\", fd.file_time, meta.interface_id, meta.manufacturer_id, meta.file_reference, meta.direction, meta.process_id, meta.trace_file, meta.description, meta.error_file, meta.archive_file, string_agg(tag.name, ',') ");
		sql.append("FROM file_header fh ");
		sql.append("JOIN file_data fd ON fh.file_data_id = fd.id ");
		sql.append("LEFT JOIN file_metadata meta ON meta.file_header_id = fh.id ");
		sql.append("LEFT JOIN file_metadata_tag_file_metadata meta_tags on meta_tags.file_metadata_id = meta.id ");
		sql.append("LEFT JOIN file_metadata_tag tag ON meta_tags.file_metadata_tag_id = tag.id ");
		// WHERE true lets every filter start with AND, whichever of the others are present.
		sql.append("WHERE true ");
		if (company.getSelectedIndex() != 0) {
			sql.append("AND company_code = " + ((ComboBoxStringIntegerItem) company.getSelectedItem()).getId());
		}
		// These separator spaces keep each appended AND apart, even when a filter adds nothing.
		sql.append(" ");
		// Above index 1 the item's id is used. Index 1 is "Core", which matches the empty plugin
		// name.
		if (modules.getSelectedIndex() > 1) {
			sql.append("AND plugin = '" + escapeSql(((ComboBoxStringStringItem) modules.getSelectedItem()).getId()) + "'");
		} else if (modules.getSelectedIndex() == 1) {
			sql.append("AND plugin = ''");
		}
		sql.append(" ");
		// Because of the LEFT JOIN, IS NULL at index 1 also matches files that have no metadata
		// row at all.
		if (interfaces.getSelectedIndex() > 0) {
			if (interfaces.getSelectedIndex() == 1) {
				sql.append("AND meta.interface_id IS NULL");
			} else {
				sql.append("AND meta.interface_id = " + ((ComboBoxStringIntegerItem) interfaces.getSelectedItem()).getId());
			}
		}
		sql.append(" ");
		if (manufacturer.getSelectedIndex() > 0) {
			if (manufacturer.getSelectedIndex() == 1) {
				sql.append("AND meta.manufacturer_id IS NULL");
			} else {
				sql.append("AND meta.manufacturer_id = " + ((ComboBoxStringIntegerItem) manufacturer.getSelectedItem()).getId());
			}
		}
		sql.append(" ");
		// Every date case filters on fd.change_time. Cases 3 and 4 use date_trunc('week'), which
		// in PostgreSQL starts the week on Monday, so each covers Monday through Sunday.
		switch (dateRangeOperator.getSelectedIndex()) {
		case 0: // ungesucht
			break;
		case 1: // heute
			sql.append("AND DATE(fd.change_time) = DATE(NOW())");
			break;
		case 2: // gestern
			sql.append("AND DATE(fd.change_time) = DATE(NOW()) - interval '1 days'");
			break;
		case 3: // diese woche
			sql.append("AND DATE(fd.change_time) BETWEEN date_trunc('week', NOW())::date AND (date_trunc('week', NOW())::date + INTERVAL '6 day')::date");
			break;
		case 4: // letze Woche
			sql.append("AND DATE(fd.change_time) BETWEEN date_trunc('week', NOW() - INTERVAL '1 week')::date AND (date_trunc('week', NOW() - INTERVAL '1 week')::date + INTERVAL '6 day')::date");
			break;
		case 5: // ab
			// The date-time is inserted as a quoted literal, formatted with the English
			// full-date-with-time formatter.
			sql.append("AND fd.change_time >= '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
			break;
		case 6: // bis
			sql.append("AND fd.change_time <= '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
			break;
		case 7: // zwischen
			// BETWEEN includes both ends. With the date listener in the constructor, the second
			// date defaults to 23:59 on the day of the first.
			sql.append("AND fd.change_time BETWEEN '" + date1.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "' AND '"
					+ date2.getDateTimePermissive().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English) + "'");
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für dateRangeOperator: " + dateRangeOperator.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");
		switch (fileNameSearchOperator.getSelectedIndex()) {
		case 0: // ungesucht
			break;
		case 1: // =
			sql.append("AND fd.\"name\" = '" + escapeSql(fileName.getText()) + "'");
			break;
		case 2: // beginnt mit
			// ILIKE ignores case. Only quotes are escaped, so a % or _ typed in the name still
			// acts as a wildcard.
			sql.append("AND fd.\"name\" ILIKE '" + escapeSql(fileName.getText()) + "%'");
			break;
		case 3: // endet mit
			sql.append("AND fd.\"name\" ILIKE '%" + escapeSql(fileName.getText()) + "'");
			break;
		case 4: // enthält
			sql.append("AND fd.\"name\" ILIKE '%" + escapeSql(fileName.getText()) + "%'");
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für fileNameSearchOperator: " + fileNameSearchOperator.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");
		if (textContent.getText().length() != 0) {
			sql.append("AND fh.enable_compression = FALSE "); // Volltextsuche nur in unkomprimierten Textdateien
			sql.append("AND fd.media_type LIKE 'text/%' ");
			// encode with 'escape' turns the binary data column into text so that ILIKE can search
			// it.
			sql.append("AND encode(fd.\"data\", 'escape') ILIKE '%" + escapeSql(textContent.getText()) + "%'");
		}
		sql.append(" ");
		if (reference.getText().length() != 0) {
			sql.append("AND meta.file_reference = '" + escapeSql(reference.getText()) + "'");

		}
		sql.append(" ");
		// The dropdown order differs from the stored codes: index 1 maps to 2, index 2 to 3, and
		// index 3 to 1.
		switch (direction.getSelectedIndex()) {
		case 0:// ungesucht
			break;
		case 1: // extern -> eingehend
			sql.append("AND meta.direction = 2"); // FILE_DIR_FROM_EXTERN
			break;
		case 2: // intern -> ausgehend
			sql.append("AND meta.direction = 3"); // FILE_DIR_TO_EXTERN
			break;
		case 3: // local -> intern
			sql.append("AND meta.direction = 1");// FILE_DIR_LOCAL
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für direction: " + direction.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");
		if (processId.getText().length() != 0) {
			// The process id is compared as a quoted literal.
			sql.append("AND meta.process_id = '" + escapeSql(processId.getText()) + "'");

		}
		sql.append(" ");
		switch (archiveFlag.getSelectedIndex()) {
		case 0:// ungesucht
			break;
		case 1: // ist ...
			sql.append("AND meta.archive_file = true");
			break;
		case 2: // ist nicht
			sql.append("AND meta.archive_file = false");
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für archiveFlag: " + archiveFlag.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");
		switch (traceFlag.getSelectedIndex()) {
		case 0:// ungesucht
			break;
		case 1: // ist ...
			sql.append("AND meta.trace_file = true");
			break;
		case 2: // ist nicht
			sql.append("AND meta.trace_file = false");
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für traceFlag: " + traceFlag.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");
		switch (errorFlag.getSelectedIndex()) {
		case 0:// ungesucht
			break;
		case 1: // ist ...
			sql.append("AND meta.error_file = true");
			break;
		case 2: // ist nicht
			sql.append("AND meta.error_file = false");
			break;
		default:
			UIUtils.showMessageDialog(this, "Unbekannter selektierter Index für errorFlag: " + errorFlag.getSelectedIndex(), "Unbekannte Suchoption", 1);
			return;
		}
		sql.append(" ");

		sql.append("GROUP BY fh.id, fd.id, meta.id ");

		// Newest change first; the table shows rows in this order unless the view sorts them.
		sql.append("ORDER BY fd.change_time desc");

		List<DatabaseFile> files = new ArrayList<>();
		// try-with-resources closes the statement and then the connection, and closing the
		// statement also closes its ResultSet.
		try (Connection c = client.getDatabaseEngine().getConnection()) {
			try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					DatabaseFile file = new DatabaseFile();
					// read columns
					int col = 1;
					file.setId(rs.getInt(col++));
					file.setModule(rs.getString(col++));
					file.setCreateDate(DateUtils.asLocalDateTime(rs.getTimestamp(col++)));
					file.setCompany(rs.getInt(col++));
					file.setCompressed(rs.getBoolean(col++));
					// auto_delete_time may be NULL, so it is set only when present.
					Timestamp ts = rs.getTimestamp(col++);
					if (ts != null) {
						file.setAutoDeleteTime(DateUtils.asLocalDateTime(ts));
					}
					file.setLength(rs.getLong(col++));
					file.setName(rs.getString(col++));
					file.setLastModifyDate(DateUtils.asLocalDateTime(rs.getTimestamp(col++)));
					// getInt and getBoolean return 0 and false for SQL NULL, so files without
					// metadata get those values.
					file.setInterfaceId(rs.getInt(col++));
					file.setManufacturerId(rs.getInt(col++));
					file.setMetaReference(rs.getString(col++));
					// The direction is read into a local and mapped after the remaining columns; a
					// NULL read as 0 becomes UNKNOWN.
					int direction = rs.getInt(col++);
					file.setProcessId(rs.getInt(col++));
					file.setMetaTraceFile(rs.getBoolean(col++));
					file.setMetaDescription(rs.getString(col++));
					file.setMetaErrorFile(rs.getBoolean(col++));
					file.setMetaArchiveFile(rs.getBoolean(col++));

					DatabaseFile.FileDirection metaFileDirection = DatabaseFile.FileDirection.UNKNOWN;
					if (direction == 1) {
						metaFileDirection = DatabaseFile.FileDirection.LOCAL;
					} else if (direction == 2) {
						metaFileDirection = DatabaseFile.FileDirection.FROM_EXTERN;
					} else if (direction == 3) {
						metaFileDirection = DatabaseFile.FileDirection.TO_EXTERN;
					}
					file.setMetaFileDirection(metaFileDirection);

					// The last column is the aggregated tag string, which is NULL when a file has
					// no tags.
					String tagListString = rs.getString(col++);
					List<String> tagList = new ArrayList<String>();
					if (tagListString != null) {
						tagList = getTagsFromStringList(tagListString);
						// Sorted so export names built from the tags come out the same on every
						// export.
						Collections.sort(tagList);
					}

					// select filter
					if (selectedTags.size() > 0 && !tagList.containsAll(selectedTags)) {
						continue;
					}
					file.setMetaTags(tagList);

					files.add(file);
				}
			}
			// Scrolls to the top before the new results replace the old ones.
			UIUtils.scrollToTop(filesTableScrollPane);
			fileListModel.setFiles(files);
		} catch (SQLException e) {
			// On a query error the model keeps its previous results.
			ExceptionHandler.showUnexpectedErrordialog(this, e, null, "Fehler bei der Datenbankabfrage");
		}
	}
}
