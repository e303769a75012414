/*
 * JavaFX window that lists one dispatch order's log. The constructor only builds the UI; load must
 * be called to fill it, and it can be called again to reload. The database read runs as a Task on
 * the given executor. JavaFX runs the Task's success and failure handlers on its application
 * thread, where they update the list. The placeholder label is the only status display: it reads
 * loading, empty or failed, depending on how far the task got.
 */
package de.bravania.client.tools.logs;

import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.ui.dialog.StandardScene;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Shows the log lines of one invoice dispatch order. */
final class InvoiceDispatchLogWindow extends Stage {
	private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchLogWindow.class);
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	private final InvoiceDispatchStore store;
	private final Entry entry;
	private final ExecutorService worker;
	private final BooleanSupplier sessionOpen;
	private final ListView<String> lines = new ListView<>();
	private final Label placeholder = new Label();

	InvoiceDispatchLogWindow(Window owner, InvoiceDispatchStore store, Entry entry, ExecutorService worker,
			BooleanSupplier sessionOpen) {
		this.store = store;
		this.entry = entry;
		this.worker = worker;
		this.sessionOpen = sessionOpen;
		initOwner(owner);
		// A null invoice number leaves the title ending after "Rechnung ", instead of showing
		// "null".
		String title = "Versandprotokoll zu Rechnung " + (entry.invoiceNumber() == null ? "" : entry.invoiceNumber());
		setTitle(title);
		// The placeholder only shows while the list is empty, so its text doubles as the loading,
		// empty and error message.
		lines.setPlaceholder(placeholder);
		VBox content = new VBox(10, lines);
		VBox.setVgrow(lines, Priority.ALWAYS);
		content.setPadding(new Insets(10));
		StandardScene scene = new StandardScene(content, 720, 420);
		scene.setHeaderTitle(title);
		setScene(scene);
	}

	/** The id of the dispatch order whose log this window shows. */
	long dispatchId() {
		return entry.id();
	}

	/** Reads the log on the worker and shows one line per entry: time, then message. */
	void load() {
		// Clearing before the task starts keeps lines from an earlier load from staying under the
		// loading text.
		placeholder.setText("Protokoll wird geladen …");
		lines.getItems().clear();
		Task<List<Map.Entry<OffsetDateTime, String>>> task = new Task<>() {
			@Override
			protected List<Map.Entry<OffsetDateTime, String>> call() throws SQLException {
				return store.loadLog(entry.id());
			}
		};
		task.setOnSucceeded(event -> {
			// If the window was closed or the session ended meanwhile, the result is dropped and
			// nothing changes.
			if (!isShowing() || !sessionOpen.getAsBoolean()) {
				return;
			}
			placeholder.setText("Zu diesem Versandvorgang gibt es keine Protokolleinträge.");
			// Each time is moved from its stored offset to the system zone before formatting; for
			// example, 08:15+00:00 shows as 10:15 in a UTC+2 zone. Two spaces separate time and
			// message.
			lines.getItems().setAll(task.getValue().stream()
					.map(line -> TIME.format(line.getKey().atZoneSameInstant(ZoneId.systemDefault())) + "  " + line.getValue())
					.toList());
		});
		task.setOnFailed(event -> {
			// The failure is always logged. Only the placeholder update depends on the window
			// still showing, and unlike success this path does not check the session.
			LOG.error("Protokoll des Versandvorgangs {} konnte nicht geladen werden", entry.id(), task.getException());
			if (isShowing()) {
				placeholder.setText("Das Protokoll konnte nicht geladen werden. Details stehen im Client-Log.");
			}
		});
		// The executor belongs to the caller; this window never shuts it down.
		worker.execute(task);
	}
}
