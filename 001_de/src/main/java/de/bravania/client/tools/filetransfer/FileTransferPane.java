/*
 * Collects files for a server-side data transfer in a JavaFX dialog and hands their relative paths
 * to the client's data transferer. The entry point checks that JavaFX is available, then builds
 * and shows a SelectionPane on the JavaFX thread. Choosing files or folders runs the file checks
 * and copies on daemon worker threads through a Task, and the results are appended to the
 * observable list `files`. That list drives the folder tree, the table rows, the byte total and
 * the share bars. Staged copies of external files are deleted when they are removed, when the
 * dialog closes without sending, or when the started transfer reports completion or a service
 * failure.
 */
package de.bravania.client.tools.filetransfer;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.bravania.client.Client;
import de.bravania.client.server.datatransfer.TransferException;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.client.ui.JavaFxUIUtils;
import de.bravania.client.ui.MimeTypeIcons;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardScene;
import de.bravania.share.Utils;

import java.io.File;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.LongBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Creates and displays the file selection and transfer dialog.
public final class FileTransferPane {

	/**
	 * Used as the window title, the scene header and the title of every alert and startup message.
	 */
	private static final String TITLE = "Dateitransfer zu Musterfirma";
	private static final Logger LOG = LoggerFactory.getLogger(FileTransferPane.class);

	private FileTransferPane() {
	}

	/**
	 * Without JavaFX it reports through Swing and returns. Otherwise the pane is built and shown
	 * via ClientJavaFx.run, and any failure that the returned stage completes with is logged and
	 * reported through Swing too, so the caller never sees the exception.
	 */
	public static void ShowFileTransferPane(final Client client) {
		if (!ClientJavaFx.isAvailable()) {
			showStartupError("F\u00fcr den Dateitransfer muss der Client mit JavaFX gestartet werden.");
			return;
		}

		ClientJavaFx.run(() -> new SelectionPane(client).show()).exceptionally(failure -> {
			LOG.error("Dateiauswahl konnte nicht ge\u00f6ffnet werden", failure);
			showStartupError("Die Dateiauswahl konnte nicht ge\u00f6ffnet werden. Details stehen im Client-Log.");
			return null;
		});
	}

	/**
	 * Queued on the Swing event thread because callers may be on any thread; the null parent
	 * leaves the dialog without an owner window.
	 */
	private static void showStartupError(final String message) {
		SwingUtilities.invokeLater(() -> UIUtils.showMessageDialog(null, message, TITLE, JOptionPane.INFORMATION_MESSAGE));
	}

	/**
	 * Each call starts a new thread with no pool. Daemon status means a running copy or delete
	 * does not keep the JVM alive at exit.
	 */
	private static void startWorker(final Runnable action) {
		final var thread = new Thread(action, "DMSClient Dateitransfer");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * All fields and handlers are touched on the JavaFX thread, except the work passed to
	 * runFileTask and the transfer start in submit, which run elsewhere and post their results
	 * back.
	 */
	private static final class SelectionPane extends BorderPane {

		private static final Insets CELL_PADDING = new Insets(2.0, 5.0, 2.0, 5.0);
		/**
		 * The empty path is the tree's root and the parent that parentOf gives to top-level files,
		 * so every relative path resolves against it.
		 */
		private static final Path ROOT = Path.of("");
		private static final String ROOT_NAME = "KFZ3000";
		private static final String ROOT_ICON = "/icons/kfz.png";
		private static final String FOLDER_ICON = MimeTypeIcons.resourcePath("inode/directory");
		/**
		 * Equal ignoring case is broken by natural order, so "A.txt" sorts before "a.txt" ('A' is
		 * 65, 'a' is 97) and the order stays stable.
		 */
		private static final Comparator<String> BY_NAME = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder());
		/**
		 * The zone is required because the modified column formats an Instant, which carries no
		 * zone of its own.
		 */
		private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

		private final Client client;
		private final File baseDirectory;
		private final Path temporaryDirectory;
		private final Stage stage = new Stage();
		/**
		 * The single source of truth: every change rebuilds the tree and rows, and the total, the
		 * summary and the send button are bound to it.
		 */
		private final ObservableList<TransferFile> files = FXCollections.observableArrayList();
		/**
		 * Summed again on every list change; it is the denominator for every share bar.
		 */
		private final LongBinding totalBytes = Bindings.createLongBinding(() -> files.stream().mapToLong(TransferFile::size).sum(), files);
		private final TreeView<Path> tree = new TreeView<>();
		/**
		 * Both maps are cleared and refilled on every rebuild. folderBytes holds, for each folder,
		 * the summed size of all files beneath it, nested ones included.
		 */
		private final Map<Path, TreeItem<Path>> folders = new HashMap<>();
		private final Map<Path, Long> folderBytes = new HashMap<>();
		private final ObservableList<BrowserRow> rows = FXCollections.observableArrayList();
		private final TableView<BrowserRow> table = new TableView<>();
		private final Label location = new Label(ROOT_NAME);
		private final Label placeholder = new Label();
		/**
		 * Set while rebuildFolders swaps the root, so the selection listener does not refresh rows
		 * for intermediate selections.
		 */
		private boolean rebuildingTree;
		private final TextField search = new TextField();
		/**
		 * Cell alignment in every column binds to this, so rows switch to top alignment when a
		 * search shows two-line names.
		 */
		private final BooleanBinding searching = Bindings.createBooleanBinding(() -> !search.getText().isBlank(), search.textProperty());
		private final CheckBox background = new CheckBox("Im Hintergrund \u00fcbertragen");
		private final Label summary = new Label();
		private final Label status = new Label();
		/**
		 * True while a worker task or a transfer start is pending. It disables the buttons, blocks
		 * Delete and makes show() swallow close requests.
		 */
		private final BooleanProperty busy = new SimpleBooleanProperty();
		/**
		 * Set only after the transfer has started. On hide it decides whether this pane deletes
		 * staged copies or leaves that to TransferCompletion.
		 */
		private boolean submitted;

		/**
		 * configureTable must run first so rows is already wrapped in the sorted table. The
		 * initial rebuildFolders on the empty list leaves a root-only tree selected and fills the
		 * placeholder texts.
		 */
		SelectionPane(final Client client) {
			this.client = client;
			this.baseDirectory = client.getDMSEnvironment().getBasePath();
			this.temporaryDirectory = client.getDMSEnvironment().getTmpPath().toPath();
			configureTable();
			configureTree();
			files.addListener((ListChangeListener<TransferFile>) change -> rebuildFolders());
			rebuildFolders();

			final var addFiles = new Button("Dateien hinzuf\u00fcgen \u2026");
			final var addFolder = new Button("Ordner hinzuf\u00fcgen \u2026");
			final var remove = new Button("Auswahl entfernen");
			addFiles.setOnAction(_ -> chooseFiles());
			addFolder.setOnAction(_ -> chooseFolder());
			remove.setOnAction(_ -> removeSelection());
			addFiles.disableProperty().bind(busy);
			addFolder.disableProperty().bind(busy);
			final var selectedRows = table.getSelectionModel().getSelectedItems();
			// Remove is enabled only when at least one selected row is a file; folder rows can
			// never be removed directly.
			remove.disableProperty().bind(busy.or(Bindings.createBooleanBinding(() -> selectedRows.stream().noneMatch(BrowserRow::isFile), selectedRows)));
			search.setPromptText("Pfad oder Dateiname");
			final var searchLabel = new Label("Schnellsuche");
			searchLabel.setLabelFor(search);
			HBox.setHgrow(search, Priority.ALWAYS);
			final var searchRow = new HBox(8.0, searchLabel, search);
			searchRow.setAlignment(Pos.CENTER_LEFT);
			// Each keystroke re-filters the whole list.
			search.textProperty().addListener((_, _, _) -> refreshRows());
			setTop(new VBox(8.0, new HBox(8.0, addFiles, addFolder, remove), searchRow));

			final var cancel = new Button("Abbrechen");
			final var send = new Button("An Musterfirma senden");
			cancel.setCancelButton(true);
			cancel.setOnAction(_ -> stage.close());
			cancel.disableProperty().bind(busy);
			send.setStyle("-fx-base: -fx-accent;");
			// Sending needs at least one file and no pending task.
			send.disableProperty().bind(busy.or(Bindings.isEmpty(files)));
			send.setOnAction(_ -> submit());
			final var spacer = new Region();
			HBox.setHgrow(spacer, Priority.ALWAYS);
			final var actions = new HBox(8.0, background, spacer, cancel, send);
			actions.setAlignment(Pos.CENTER_LEFT);

			// The hit count is shown only while searching. For example, 3 files with 2 matches
			// gives the row count, then the file count, then the byte total. Because rows is a
			// dependency, the text follows each refresh.
			summary.textProperty().bind(Bindings.createStringBinding(() -> {
				final var count = files.size();
				var countText = count + (count == 1 ? " Datei" : " Dateien");
				if (!search.getText().isBlank()) {
					countText = rows.size() + " Treffer \u00b7 " + countText;
				}
				return countText + " \u00b7 " + Utils.humanReadableByteCount(totalBytes.get(), false) + " insgesamt";
			}, files, rows, search.textProperty(), totalBytes));
			status.setWrapText(true);

			final var listing = new VBox(5.0, location, table);
			VBox.setVgrow(table, Priority.ALWAYS);
			final var browser = new SplitPane(tree, listing);
			tree.setMinWidth(110.0);
			listing.setMinWidth(340.0);
			// The tree gets a quarter of the width and is excluded from window resizing, so extra
			// width goes to the listing.
			browser.setDividerPositions(.25);
			SplitPane.setResizableWithParent(tree, Boolean.FALSE);

			final var content = new VBox(8.0, browser, summary, status);
			VBox.setVgrow(browser, Priority.ALWAYS);
			setCenter(content);
			BorderPane.setMargin(content, new Insets(10.0, 0.0, 10.0, 0.0));
			setBottom(actions);
		}

		/**
		 * A close request is consumed while busy so the window stays open until the task ends.
		 * Copies are discarded on hide unless sent, using a fixed snapshot so the worker never
		 * reads the observable list.
		 */
		private void show() {
			final var scene = new StandardScene(this, 940.0, 560.0);
			scene.setHeaderTitle(TITLE);
			stage.setTitle(TITLE);
			stage.setScene(scene);
			stage.setMinWidth(690.0);
			stage.setMinHeight(390.0);
			stage.setOnCloseRequest(event -> {
				if (busy.get()) {
					event.consume();
				}
			});
			stage.setOnHidden(_ -> {
				if (!submitted) {
					discardCopiesInBackground(List.copyOf(files));
				}
			});
			stage.show();
		}

		/**
		 * Clicking the already-selected folder during a search clears the search, which lists that
		 * folder again. A new selection either refreshes rows or clears the search, and clearing
		 * refreshes through the search listener, so rows are built once either way.
		 */
		private void configureTree() {
			tree.setCellFactory(_ -> new TreeCell<>() {
				private final ImageView rootIcon = JavaFxUIUtils.loadIcon(ROOT_ICON);
				private final ImageView folderIcon = JavaFxUIUtils.loadIcon(FOLDER_ICON);

				{
					setOnMouseClicked(event -> {
						if (event.getButton() == MouseButton.PRIMARY && isSelected() && !search.getText().isEmpty()) {
							search.clear();
						}
					});
				}

				@Override
				protected void updateItem(final Path item, final boolean empty) {
					super.updateItem(item, empty);
					final var hasFolder = !empty && item != null;
					setText(hasFolder ? folderName(item) : null);
					// The root item shows the root icon and every other folder the folder icon;
					// empty cells show nothing.
					setGraphic(hasFolder ? ROOT.equals(item) ? rootIcon : folderIcon : null);
				}
			});
			tree.getSelectionModel().selectedItemProperty().addListener((_, _, selected) -> {
				if (!rebuildingTree && selected != null) {
					if (search.getText().isEmpty()) {
						refreshRows();
					} else {
						search.clear();
					}
				}
			});
		}

		/**
		 * Rebuilds the whole tree from files while keeping the current selection and the expanded
		 * folders. Each file's parent directory is walked segment by segment, creating missing
		 * items and adding the file's size to each folder on the way. For example, a/b/c.pdf of
		 * 100 bytes adds 100 to "a" and to "a/b"; the root never gets an entry in folderBytes.
		 */
		private void rebuildFolders() {
			final var selection = tree.getSelectionModel().getSelectedItem();
			var selectedPath = selection == null ? ROOT : selection.getValue();
			final Set<Path> expanded = new HashSet<>();
			folders.forEach((path, item) -> {
				if (item.isExpanded()) {
					expanded.add(path);
				}
			});
			folders.clear();
			folderBytes.clear();
			final var root = new TreeItem<>(ROOT);
			root.setExpanded(true);
			folders.put(ROOT, root);
			for (final var file : files) {
				// A top-level file has no parent directory and adds no folder.
				final var directory = file.relativePath().getParent();
				if (directory == null) {
					continue;
				}
				var parentPath = ROOT;
				var parent = root;
				for (final var segment : directory) {
					final var path = parentPath.resolve(segment);
					folderBytes.merge(path, file.size(), Long::sum);
					var item = folders.get(path);
					if (item == null) {
						item = new TreeItem<>(path);
						// Folders that were open before the rebuild open again; new folders start
						// collapsed.
						item.setExpanded(expanded.contains(path));
						folders.put(path, item);
						parent.getChildren().add(item);
					}
					parent = item;
					parentPath = path;
				}
			}
			// Children are sorted by display name at every level once all items exist.
			folders.values().forEach(item -> item.getChildren().sort(Comparator.comparing(child -> folderName(child.getValue()), BY_NAME)));
			// A selected folder that vanished falls back to its nearest surviving ancestor. The
			// loop ends because ROOT is always in folders and parentOf turns a top-level path into
			// ROOT.
			while (!folders.containsKey(selectedPath)) {
				selectedPath = parentOf(selectedPath);
			}
			// try/finally ensures an exception while swapping the root cannot leave the selection
			// listener disabled.
			rebuildingTree = true;
			try {
				tree.setRoot(root);
				openFolder(folders.get(selectedPath));
			} finally {
				rebuildingTree = false;
			}
			// Explicit refresh, because the listener ignored the selection made during the
			// rebuild.
			refreshRows();
		}

		/**
		 * Ancestors are expanded first so the folder has a visible row; otherwise getRow would
		 * give no usable index to scroll to. Outside a rebuild, selecting it fires the tree
		 * listener, which refreshes the rows.
		 */
		private void openFolder(final TreeItem<Path> folder) {
			for (var parent = folder.getParent(); parent != null; parent = parent.getParent()) {
				parent.setExpanded(true);
			}
			tree.getSelectionModel().select(folder);
			tree.scrollTo(tree.getRow(folder));
		}

		/**
		 * Without a search it lists the selected folder's subfolders with their subtree totals,
		 * then the files directly in it. With a search it scans every file's full relative path
		 * case-insensitively, with backslashes turned into slashes on both sides, so "docs\a"
		 * matches "docs/a/x.pdf". The table selection is cleared first because every row is
		 * replaced.
		 */
		private void refreshRows() {
			table.getSelectionModel().clearSelection();
			final var query = search.getText().strip().toLowerCase(Locale.ROOT).replace('\\', '/');
			final var searching = !query.isEmpty();
			final var folder = tree.getSelectionModel().getSelectedItem();
			final var folderPath = folder == null ? ROOT : folder.getValue();
			final List<BrowserRow> displayed = new ArrayList<>();
			if (!searching && folder != null) {
				for (final var child : folder.getChildren()) {
					final var childPath = child.getValue();
					// Unboxing is safe: every child item was created in the same loop that merged
					// its entry into folderBytes.
					displayed.add(new BrowserRow(childPath, null, false, folderBytes.get(childPath)));
				}
			}
			for (final var file : files) {
				final var path = file.relativePath();
				if (searching ? path.toString().replace('\\', '/').toLowerCase(Locale.ROOT).contains(query)
						: parentOf(path).equals(folderPath)) {
					displayed.add(new BrowserRow(path, file, searching, file.size()));
				}
			}
			location.setText(searching ? "Suchergebnisse in der gesamten Transferliste" : folderPath.equals(ROOT) ? ROOT_NAME : ROOT_NAME + " / " + folderPath);
			placeholder.setText(searching ? "Keine Treffer" : "Keine Dateien in der Transferliste");
			// Search rows are taller so the two-line name cell fits.
			table.setFixedCellSize(searching ? 44.0 : 27.0);
			rows.setAll(displayed);
		}

		/**
		 * Maps a top-level path's null parent to ROOT so callers can compare with folder paths
		 * directly.
		 */
		private static Path parentOf(final Path path) {
			final var parent = path.getParent();
			return parent == null ? ROOT : parent;
		}

		/**
		 * ROOT has no file name, so it gets the fixed root name instead.
		 */
		private static String folderName(final Path path) {
			return path.equals(ROOT) ? ROOT_NAME : path.getFileName().toString();
		}

		/**
		 * The table shows a SortedList over rows. The custom sort policy always puts folders
		 * before files: the Boolean key orders false, that is folders, first. Within each group it
		 * uses the clicked column's comparator, or name when none is set, and returns true to
		 * accept the sort.
		 */
		private void configureTable() {
			final var sorted = new SortedList<>(rows);
			final var byName = Comparator.comparing(BrowserRow::name, BY_NAME);
			final var foldersFirst = Comparator.comparing(BrowserRow::isFile);
			sorted.setComparator(foldersFirst.thenComparing(byName));
			table.setSortPolicy(view -> {
				final var order = view.getComparator();
				sorted.setComparator(foldersFirst.thenComparing(order == null ? byName : order));
				return true;
			});
			table.setItems(sorted);
			table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
			table.setPlaceholder(placeholder);
			table.setRowFactory(_ -> {
				final var row = new TableRow<BrowserRow>();
				row.setOnMouseClicked(event -> {
					// Only a primary double-click on a folder row navigates; file rows and empty
					// rows are ignored.
					if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && !row.isEmpty() && !row.getItem().isFile()) {
						openFolder(folders.get(row.getItem().path()));
						event.consume();
					}
				});
				return row;
			});
			final var name = nameColumn();
			final var type = column("Typ", 120.0, BrowserRow::type, value -> value, false);
			// Folder rows return null here, so their size and date cells stay empty even though
			// the row holds a subtree total.
			final var size = column("Gr\u00f6\u00dfe", 86.0, row -> row.isFile() ? row.file().size() : null, value -> Utils.humanReadableByteCount(value, false), true);
			final var modified = column("Ge\u00e4ndert am", 135.0, row -> row.isFile() ? row.file().modified() : null, value -> DATE_FORMAT.format(value.toInstant()), false);
			table.getColumns().addAll(List.of(name, type, size, modified, shareColumn()));
			table.setColumnResizePolicy(nameResizePolicy(name));
			// Name is in the sort order from the start, so the header shows the initial ascending
			// sort.
			table.getSortOrder().add(name);
			// Delete is ignored while busy, matching the disabled remove button. Enter opens a
			// selected folder and does nothing on files.
			table.setOnKeyPressed(event -> {
				if (event.getCode() == KeyCode.DELETE && !busy.get()) {
					removeSelection();
					event.consume();
				} else if (event.getCode() == KeyCode.ENTER) {
					final var selected = table.getSelectionModel().getSelectedItem();
					if (selected != null && !selected.isFile()) {
						openFolder(folders.get(selected.path()));
						event.consume();
					}
				}
			});
		}

		/**
		 * Each row's bytes, a file's size or a folder's subtree total, is drawn as a fraction of
		 * totalBytes. For example, 250 of 1000 bytes gives progress 0.25 and "25 %". A total of
		 * zero or a null item gives 0.
		 */
		private TableColumn<BrowserRow, Long> shareColumn() {
			final var column = new TableColumn<BrowserRow, Long>("Anteil");
			column.setPrefWidth(125.0);
			column.setMinWidth(110.0);
			column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue().bytes()));
			column.setCellFactory(_ -> new TableCell<>() {
				private final ProgressBar bar = new ProgressBar(0.0);
				private final Label percent = new Label();
				private final HBox content = new HBox(7.0, bar, percent);

				{
					setPadding(CELL_PADDING);
					alignmentProperty().bind(Bindings.when(searching).then(Pos.TOP_LEFT).otherwise(Pos.CENTER_LEFT));
					bar.setMinWidth(0.0);
					bar.setMaxWidth(Double.MAX_VALUE);
					bar.setPrefHeight(10.0);
					percent.setMinWidth(53.0);
					percent.setAlignment(Pos.CENTER_RIGHT);
					percent.setStyle("-fx-text-fill: -fx-text-background-color;");
					HBox.setHgrow(bar, Priority.ALWAYS);
					content.setAlignment(Pos.CENTER_LEFT);
					content.setMaxHeight(Double.NEGATIVE_INFINITY);
					content.setMouseTransparent(true);
					// The content width tracks the cell's inner width, so the bar stretches with
					// the column.
					content.prefWidthProperty().bind(Bindings.createDoubleBinding(() -> Math.max(0.0, getWidth() - getInsets().getLeft() - getInsets().getRight()), widthProperty(), insetsProperty()));
					bar.progressProperty().bind(Bindings.createDoubleBinding(() -> {
						final var bytes = getItem();
						final var total = totalBytes.get();
						return bytes == null || total == 0L ? 0.0 : (double) bytes / total;
					}, itemProperty(), totalBytes));
					final var format = NumberFormat.getPercentInstance(Locale.GERMANY);
					format.setMaximumFractionDigits(1);
					percent.textProperty().bind(Bindings.createStringBinding(() -> {
						final var share = bar.getProgress();
						// Shares above zero but under 0.001 would round to zero with one fraction
						// digit, so they get the fixed text instead.
						return share > 0.0 && share < 0.001 ? "< 0,1 %" : format.format(share);
					}, bar.progressProperty()));
				}

				@Override
				protected void updateItem(final Long item, final boolean empty) {
					super.updateItem(item, empty);
					setGraphic(empty ? null : content);
				}
			});
			return column;
		}

		/// Keeps the name column absorbing width changes while the other columns keep their widths.
		private static Callback<TableView.ResizeFeatures, Boolean> nameResizePolicy(final TableColumn<BrowserRow, ?> name) {
			// When a header border is dragged, the delta goes to that column and the opposite
			// delta to name, but only if both stay within their limits. For example, with a column
			// of 120 (min 40) and name at 300 (min 20, max 5000), a delta of +50 is allowed
			// (maximum is 280) and gives 170 and 250, while -90 is refused (minimum is -80). For
			// window resizes, the widths are recorded, the constrained policy runs, and then every
			// other column gets its old width back while name gets the rest.
			return new Callback<>() {
				private boolean initialized;

				@Override
				public Boolean call(final TableView.ResizeFeatures features) {
					final TableView<BrowserRow> view = features.getTable();
					final TableColumn<BrowserRow, ?> column = features.getColumn();
					final var constrained = TableView.CONSTRAINED_RESIZE_POLICY;
					if (column != null) {
						// Dragging name's own border keeps the plain constrained behaviour.
						if (column == name) {
							return constrained.call(features);
						}
						final var delta = features.getDelta();
						final var minimum = Math.max(column.getMinWidth() - column.getWidth(), name.getWidth() - name.getMaxWidth());
						final var maximum = Math.min(column.getMaxWidth() - column.getWidth(), name.getWidth() - name.getMinWidth());
						if (!column.isResizable() || !name.isResizable() || delta < minimum || delta > maximum) {
							return Boolean.FALSE;
						}
						resize(view, column, delta);
						resize(view, name, -delta);
						return Boolean.TRUE;
					}
					// Before the table has been laid out there is no width to split, so the
					// default policy decides.
					if (view.getWidth() <= 0.0) {
						return constrained.call(features);
					}
					final var columns = view.getVisibleLeafColumns();
					// The first call uses preferred widths because actual widths are not yet
					// meaningful; later calls keep whatever the user set.
					final var widths = columns.stream().mapToDouble(visibleColumn -> initialized ? visibleColumn.getWidth() : visibleColumn.getPrefWidth()).toArray();
					initialized = true;
					final var result = constrained.call(features);
					var nameWidth = 0.0;
					// For example, if the columns total 900 after constraining and the others were
					// recorded at 466, name is set to 434.
					for (var i = 0; i < columns.size(); i++) {
						final var visibleColumn = columns.get(i);
						nameWidth += visibleColumn.getWidth();
						if (visibleColumn != name) {
							nameWidth -= widths[i];
						}
					}
					for (var i = 0; i < columns.size(); i++) {
						final var visibleColumn = columns.get(i);
						final var target = visibleColumn == name ? nameWidth : widths[i];
						resize(view, visibleColumn, target - visibleColumn.getWidth());
					}
					return result;
				}

				@Override
				public String toString() {
					return TableView.CONSTRAINED_RESIZE_POLICY.toString();
				}
			};
		}

		@SuppressWarnings("unchecked")
		private static void resize(final TableView<BrowserRow> view, final TableColumn<BrowserRow, ?> column, final double delta) {
			TableView.UNCONSTRAINED_RESIZE_POLICY.call(new TableView.ResizeFeatures(view, column, delta));
		}

		/**
		 * The cell value is the whole row, so the cell can choose the icon and the layout. Search
		 * results show the name above the parent path, or the root name for top-level files; other
		 * rows show the name beside the icon. The icon is loaded again on each update.
		 */
		private TableColumn<BrowserRow, BrowserRow> nameColumn() {
			final var column = new TableColumn<BrowserRow, BrowserRow>("Name");
			column.setPrefWidth(300.0);
			column.setComparator(Comparator.comparing(BrowserRow::name, BY_NAME));
			column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
			column.setCellFactory(_ -> new TableCell<>() {
				private final Label title = new Label();
				private final Label directory = new Label();
				private final VBox hit = new VBox(title, directory);
				private final HBox hitWithIcon = new HBox(4.0);

				{
					setPadding(CELL_PADDING);
					alignmentProperty().bind(Bindings.when(searching).then(Pos.TOP_LEFT).otherwise(Pos.CENTER_LEFT));
					title.setStyle("-fx-text-fill: -fx-text-background-color;");
					directory.setStyle("-fx-text-fill: -fx-text-background-color; -fx-opacity: 0.8; -fx-font-size: 0.9em;");
					hitWithIcon.setAlignment(Pos.CENTER_LEFT);
				}

				@Override
				protected void updateItem(final BrowserRow item, final boolean empty) {
					super.updateItem(item, empty);
					setText(null);
					setGraphic(null);
					if (empty || item == null) {
						return;
					}
					final var icon = JavaFxUIUtils.loadIcon(item.isFile() ? MimeTypeIcons.resourcePath(MimeTypeIcons.mimeTypeForExtension(item.extension())) : FOLDER_ICON);
					if (item.searchResult()) {
						title.setText(item.name());
						directory.setText(parentOf(item.path()).equals(ROOT) ? ROOT_NAME : parentOf(item.path()).toString());
						hitWithIcon.getChildren().setAll(icon, hit);
						setGraphic(hitWithIcon);
					} else {
						setText(item.name());
						setGraphic(icon);
					}
				}
			});
			return column;
		}

		/**
		 * A shared builder for plain text columns. A null value from the value function leaves the
		 * cell empty, and format is applied only to non-null values.
		 */
		private <T> TableColumn<BrowserRow, T> column(final String title, final double width, final Function<BrowserRow, T> value, final Function<T, String> format, final boolean rightAligned) {
			final var column = new TableColumn<BrowserRow, T>(title);
			column.setPrefWidth(width);
			column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
			column.setCellFactory(_ -> new TableCell<>() {
				{
					setPadding(CELL_PADDING);
					alignmentProperty().bind(Bindings.when(searching).then(rightAligned ? Pos.TOP_RIGHT : Pos.TOP_LEFT).otherwise(rightAligned ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT));
				}

				@Override
				protected void updateItem(final T item, final boolean empty) {
					super.updateItem(item, empty);
					setText(empty || item == null ? null : format.apply(item));
				}
			});
			return column;
		}

		/**
		 * Both the known sources and the paths are taken on the JavaFX thread before the worker
		 * starts. Resolving the base directory's real path inside the callable sends an
		 * IOException to the task's failure handler rather than the UI thread.
		 */
		private void chooseFiles() {
			final var chooser = new FileChooser();
			chooser.setTitle("Dateien hinzuf\u00fcgen");
			chooser.setInitialDirectory(baseDirectory);
			final List<File> selected;
			try {
				selected = chooser.showOpenMultipleDialog(stage);
			} catch (final RuntimeException failure) {
				showError("Dateiauswahl konnte nicht ge\u00f6ffnet werden", failure);
				return;
			}
			if (selected == null || selected.isEmpty()) {
				return;
			}
			final var paths = selected.stream().map(File::toPath).toList();
			final var known = knownSources();
			// Inspection splits the choice into files that can be added directly and external
			// ones; applySelection handles both.
			runFileTask("Dateien werden gepr\u00fcft \u2026", () -> TransferFile.inspect(baseDirectory.toPath().toRealPath(), paths, known), this::applySelection);
		}

		/**
		 * The same flow as chooseFiles for one directory, except that the expanded result goes
		 * straight to addFiles with no external prompt.
		 */
		private void chooseFolder() {
			final var chooser = new DirectoryChooser();
			chooser.setTitle("Ordner hinzuf\u00fcgen");
			chooser.setInitialDirectory(baseDirectory);
			final File selected;
			try {
				selected = chooser.showDialog(stage);
			} catch (final RuntimeException failure) {
				showError("Ordnerauswahl konnte nicht ge\u00f6ffnet werden", failure);
				return;
			}
			if (selected == null) {
				return;
			}
			final var known = knownSources();
			runFileTask("Ordner wird eingelesen \u2026", () -> TransferFile.expandFolder(baseDirectory.toPath().toRealPath(), selected.toPath(), known), this::addFiles);
		}

		/**
		 * Internal files are added at once. External ones are copied into the temporary directory
		 * only after confirmation, and closing the alert counts as cancel through orElse.
		 */
		private void applySelection(final TransferFile.Selection selection) {
			addFiles(selection.internal());
			final var external = selection.external();
			if (external.isEmpty()) {
				return;
			}
			final var description = external.size() == 1 ? external.getFirst().getFileName() + " liegt au\u00dferhalb von KFZ3000." : external.size() + " Dateien liegen au\u00dferhalb von KFZ3000.";
			final var copy = new ButtonType("Kopieren und hinzuf\u00fcgen", ButtonBar.ButtonData.OK_DONE);
			final var cancel = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);
			final var confirmation = new Alert(Alert.AlertType.CONFIRMATION, description + "\nF\u00fcr den Transfer werden die ausgew\u00e4hlten externen Dateien nach KFZ3000/tmp kopiert.", copy, cancel);
			confirmation.initOwner(stage);
			confirmation.setTitle(TITLE);
			confirmation.setHeaderText("Externe Dateien \u00fcbernehmen?");
			if (confirmation.showAndWait().orElse(cancel) == copy) {
				runFileTask("Externe Dateien werden kopiert \u2026", () -> TransferFile.stageExternalFiles(baseDirectory.toPath().toRealPath(), temporaryDirectory, external), this::addFiles);
			}
		}

		/**
		 * An empty result only updates the status. Otherwise the search is cleared so the new
		 * files show in folder view, and the single addAll triggers one rebuild.
		 */
		private void addFiles(final List<TransferFile> added) {
			if (added.isEmpty()) {
				status.setText("Keine weiteren Dateien hinzugef\u00fcgt");
				return;
			}
			search.clear();
			files.addAll(added);
			status.setText(added.size() == 1 ? "1 Datei hinzugef\u00fcgt" : added.size() + " Dateien hinzugef\u00fcgt");
		}

		/**
		 * A fresh mutable snapshot of the current sources, handed to the worker so it never reads
		 * the live list.
		 */
		private Set<Path> knownSources() {
			return files.stream().map(TransferFile::source).collect(Collectors.toCollection(HashSet::new));
		}

		/**
		 * Folder rows in the selection are ignored. The table selection is cleared before files
		 * change because the rebuild replaces every row. The HashSet gives removeAll quick
		 * lookups, and removed staged copies are deleted in the background.
		 */
		private void removeSelection() {
			final var selected = table.getSelectionModel().getSelectedItems().stream().filter(BrowserRow::isFile).map(BrowserRow::file).toList();
			if (!selected.isEmpty()) {
				table.getSelectionModel().clearSelection();
				files.removeAll(new HashSet<>(selected));
				discardCopiesInBackground(selected);
				status.setText(selected.size() == 1 ? "1 Datei entfernt" : selected.size() + " Dateien entfernt");
			}
		}

		/**
		 * busy is set before the worker starts. Task invokes its succeeded and failed handlers on
		 * the JavaFX thread, so busy is reset and the UI is updated there, and reset happens
		 * before success runs so the handler sees an idle pane.
		 */
		private <T> void runFileTask(final String message, final Callable<T> operation, final Consumer<T> success) {
			busy.set(true);
			status.setText(message);
			final var task = new Task<T>() {
				@Override
				protected T call() throws Exception {
					return operation.call();
				}
			};
			task.setOnSucceeded(_ -> {
				busy.set(false);
				success.accept(task.getValue());
			});
			task.setOnFailed(_ -> {
				busy.set(false);
				status.setText("Auswahl konnte nicht \u00fcbernommen werden");
				showError("Auswahl konnte nicht \u00fcbernommen werden", task.getException());
			});
			startWorker(task);
		}

		/**
		 * Works from a snapshot of the list. Only files with a staged copy go to the completion
		 * listener, which deletes them later. The checkbox decides whether the default progress
		 * notification appears.
		 */
		private void submit() {
			final var requestFiles = List.copyOf(files);
			final var stagedFiles = requestFiles.stream().filter(file -> file.stagedCopy() != null).toList();
			final var showProgress = !background.isSelected();
			busy.set(true);
			status.setText("Transfer wird gestartet \u2026");
			// The transfer is created and started on the Swing event thread, off the JavaFX application thread.
			SwingUtilities.invokeLater(() -> {
				try {
					final var transferer = client.getServerEngine().createDataTransferer();
					transferer.setDisplayDefaultProgressNotification(showProgress);
					transferer.setAsynchronousTransfer(true);
					for (final var file : requestFiles) {
						transferer.addFile(file.relativePath().toString());
					}
					transferer.startTransfer(new TransferCompletion(stagedFiles));
					Platform.runLater(() -> {
						// submitted is set before close so the hide handler does not delete copies
						// the running transfer still needs.
						submitted = true;
						busy.set(false);
						stage.close();
					});
				} catch (TransferException | RuntimeException failure) {
					// On failure the dialog stays open with the list unchanged so the user can try
					// again.
					Platform.runLater(() -> {
						busy.set(false);
						status.setText("Transfer konnte nicht gestartet werden");
						showError("Transfer konnte nicht gestartet werden", failure);
					});
				}
			});
		}

		/**
		 * Logs the failure, then shows a modal alert with the exception's message, or the heading
		 * when the message is null.
		 */
		private void showError(final String heading, final Throwable failure) {
			LOG.warn(heading, failure);
			final var alert = new Alert(Alert.AlertType.ERROR, failure.getLocalizedMessage() == null ? heading : failure.getLocalizedMessage(), ButtonType.OK);
			alert.initOwner(stage);
			alert.setTitle(TITLE);
			alert.setHeaderText(heading);
			alert.showAndWait();
		}

		/**
		 * file is null for folder rows. bytes is a file's size or a folder's subtree total, and
		 * searchResult selects the two-line name layout.
		 */
		private record BrowserRow(Path path, TransferFile file, boolean searchResult, long bytes) {

			String name() {
				return path.getFileName().toString();
			}

			boolean isFile() {
				return file != null;
			}

			/**
			 * Only a dot after the first character counts, so ".profile" has no extension and
			 * "archive.tar.gz" gives "gz".
			 */
			String extension() {
				final var filename = name();
				final var dot = filename.lastIndexOf('.');
				return dot > 0 ? filename.substring(dot + 1) : "";
			}

			/**
			 * Folders and files without an extension get fixed labels; other extensions are
			 * uppercased before the switch, so "7z" hits the archive case.
			 */
			String type() {
				if (!isFile()) {
					return "Ordner";
				}
				final var extension = extension().toUpperCase(Locale.ROOT);
				if (extension.isEmpty()) {
					return "Datei";
				}
				return switch (extension) {
					case "XML" -> "XML-Dokument";
					case "PDF" -> "PDF-Dokument";
					case "PNG" -> "PNG-Bild";
					case "JPG", "JPEG" -> "JPEG-Bild";
					case "GIF", "BMP", "WEBP" -> extension + "-Bild";
					case "TXT" -> "Textdatei";
					case "LOG" -> "Protokolldatei";
					case "ZIP", "RAR", "7Z" -> extension + "-Archiv";
					default -> extension + "-Datei";
				};
			}
		}
	}

	/**
	 * A worker thread is started only when at least one file actually has a staged copy.
	 */
	private static void discardCopiesInBackground(final List<TransferFile> files) {
		if (files.stream().anyMatch(file -> file.stagedCopy() != null)) {
			// Deleting the staged copies runs on a worker thread so the UI is not blocked.
			startWorker(() -> TransferFile.discardCopies(files));
		}
	}

	/**
	 * Completion and a service failure both delete the staged copies. A RemoteException only logs,
	 * so the copies remain in the temporary directory.
	 */
	private record TransferCompletion(List<TransferFile> files) implements AsyncRecallListener {

		@Override
		public void remoteMethodInvocationFinished(final Object identifier, final byte[] data) {
			TransferFile.discardCopies(files);
		}

		@Override
		public void remoteMethodInvocationFailed(final Object identifier, final ServiceException failure) {
			LOG.warn("Der PridaNex hat den Dateitransfer mit einem Fehler beendet", failure);
			TransferFile.discardCopies(files);
		}

		@Override
		public void remoteMethodInvocationFailed(final Object identifier, final RemoteException failure) {
			LOG.warn("Keine Abschlussantwort f\u00fcr den Dateitransfer. {} tempor\u00e4re Kopien bleiben unter KFZ3000/tmp/dateitransfer erhalten.", files.size(), failure);
		}
	}
}
