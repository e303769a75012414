/*
 * Drives InvoiceDispatchWindow end to end. Each test fills a fresh database, starts the client and
 * JavaFX, opens the window for the first running session and finds its stage by title. Every read
 * or change of a control goes through onFx on the FX application thread. awaitFx polls until the
 * table holds an expected number of rows. Stages are closed in finally blocks so that a failed
 * assertion does not leave windows open.
 */
package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.shared.db.Database;

class InvoiceDispatchWindowTest {

	/**
	 * Midnight today in the system zone, which the first test shows to be the start of the period
	 * the window loads on opening.
	 */
	private static final OffsetDateTime TODAY = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime();

	@Test
	void showLoadsTodayAndTheQuickSearchFiltersIt() throws Throwable {
		Stage stage = openWindow(c -> {
			// R-0 lies one minute before midnight and is not shown; R-2 is newer than R-1 and
			// comes first.
			InvoiceDispatchStoreTest.insertDispatch(c, "R-1", TODAY.plusMinutes(1), InvoiceDispatchStoreTest.HEADER, null, null);
			InvoiceDispatchStoreTest.insertDispatch(c, "R-2", TODAY.plusMinutes(2), null, null, null);
			InvoiceDispatchStoreTest.insertDispatch(c, "R-0", TODAY.minusMinutes(1), null, null, null);
		});
		try {
			TableView<Entry> table = table(stage);
			assertEquals(List.of("R-2", "R-1"), awaitFx(() -> numbers(table, 2)));
			onFx(() -> {
				// The quick search field is found by its prompt text. "ki ab123" matches R-1's
				// plate "KI-AB 123" once separators are ignored, and R-2 has no header to match.
				stage.getScene().getRoot().lookupAll(".text-field").stream().map(TextField.class::cast)
						.filter(field -> field.getPromptText().startsWith("Re-Nummer")).findFirst().orElseThrow()
						.setText("ki ab123");
				return null;
			});
			assertEquals(List.of("R-1"), awaitFx(() -> numbers(table, 1)));
		} finally {
			close(stage);
		}
	}

	@Test
	void sortingOrdersEveryPageAndKeepsTheSelectionOnlyOnTheNewPage() throws Throwable {
		Stage stage = openWindow(c -> {
			// Inserts 51 rows, R-00 to R-50, one minute apart, which is one more than a page of
			// 50, so in newest-first order R-00 sits alone on the second page.
			for (int i = 0; i <= 50; i++) {
				InvoiceDispatchStoreTest.insertDispatch(c, "R-%02d".formatted(i), TODAY.plusMinutes(i), null, null, null);
			}
		});
		try {
			TableView<Entry> table = table(stage);
			assertEquals("R-50", awaitFx(() -> numbers(table, 50)).get(0));
			TableColumn<Entry, ?> number = table.getColumns().get(0);
			// R-50 leaves the first page when sorted up, and R-10 stays on it when sorted down again.
			assertEquals(Arrays.asList("R-00", null), onFx(() -> {
				// Row 0 is R-50 before sorting, so the selection starts on that entry.
				table.getSelectionModel().select(0);
				number.setSortType(TableColumn.SortType.ASCENDING);
				table.getSortOrder().setAll(number);
				return Arrays.asList(table.getItems().get(0).invoiceNumber(), table.getSelectionModel().getSelectedItem());
			}));
			assertEquals(List.of("R-50", "R-10"), onFx(() -> {
				// Row 10 of the ascending page is R-10; descending puts R-50 down to R-01 on the
				// first page, so R-10 stays there. Only the sort type is changed, because the
				// column is already in the sort order.
				table.getSelectionModel().select(10);
				number.setSortType(TableColumn.SortType.DESCENDING);
				return List.of(table.getItems().get(0).invoiceNumber(),
						table.getSelectionModel().getSelectedItem().invoiceNumber());
			}));
		} finally {
			close(stage);
		}
	}

	/** Fills a fresh test database, starts the client on it and opens the dispatch overview. */
	private static Stage openWindow(ThrowingConsumer<Connection> insert) throws Throwable {
		Properties settings = TestEnvironment.settings();
		Database database = TestEnvironment.freshDatabase(settings);
		try (Connection c = database.getConnection()) {
			insert.accept(c);
			c.commit();
		}
		Client client = new Client(settings);
		assertTrue(ClientJavaFx.start());
		// The window is then found among all open windows by the stage title "Rechnungsversand",
		// and awaitFx waits until it exists.
		InvoiceDispatchWindow.show(client, client.getDMSEnvironment().getRunningSessions().get(0).getLoginSession());
		return awaitFx(() -> Window.getWindows().stream().filter(window -> window instanceof Stage s
				&& "Rechnungsversand".equals(s.getTitle())).map(Stage.class::cast).findFirst().orElse(null));
	}

	@SuppressWarnings("unchecked")
	private static TableView<Entry> table(Stage stage) throws Exception {
		// lookup returns the first node with the table-view style class, and that node is used as
		// the dispatch table.
		return (TableView<Entry>) onFx(() -> stage.getScene().getRoot().lookup(".table-view"));
	}

	private static void close(Stage stage) throws Exception {
		onFx(() -> {
			stage.close();
			return null;
		});
	}

	/** The table's invoice numbers once it holds {@code count} rows, else null. */
	private static List<String> numbers(TableView<Entry> table, int count) {
		// Returning null lets awaitFx keep polling until the count is reached.
		return table.getItems().size() == count ? table.getItems().stream().map(Entry::invoiceNumber).toList() : null;
	}

	/**
	 * Blocks the calling thread for up to ten seconds; an exception thrown on the FX thread
	 * reaches the caller wrapped in the ExecutionException thrown by get.
	 */
	private static <T> T onFx(Callable<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable failure) {
				result.completeExceptionally(failure);
			}
		});
		return result.get(10, TimeUnit.SECONDS);
	}

	/** Polls {@code read} on the FX thread until it gives a value, for up to ten seconds. */
	private static <T> T awaitFx(Callable<T> read) throws Exception {
		// 100 attempts with 100 ms pauses make about ten seconds of sleeping, plus the time each
		// onFx call takes.
		for (int attempt = 0; attempt < 100; attempt++) {
			T value = onFx(read);
			if (value != null) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Zustand nicht erreicht");
	}
}
