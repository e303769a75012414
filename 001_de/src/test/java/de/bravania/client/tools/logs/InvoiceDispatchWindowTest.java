package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.shared.db.Database;

class InvoiceDispatchWindowTest {

	@Test
	void showLoadsTodayAndTheQuickSearchFiltersIt() throws Exception {
		Properties settings = TestEnvironment.settings();
		Database database = TestEnvironment.freshDatabase(settings);
		OffsetDateTime today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime();
		try (Connection c = database.getConnection()) {
			InvoiceDispatchStoreTest.insertDispatch(c, "R-1", today.plusMinutes(1), InvoiceDispatchStoreTest.HEADER, null, null);
			InvoiceDispatchStoreTest.insertDispatch(c, "R-2", today.plusMinutes(2), null, null, null);
			InvoiceDispatchStoreTest.insertDispatch(c, "R-0", today.minusMinutes(1), null, null, null);
			c.commit();
		}
		Client client = new Client(settings);
		assertTrue(ClientJavaFx.start());

		InvoiceDispatchWindow.show(client, client.getDMSEnvironment().getRunningSessions().get(0).getLoginSession());

		Stage stage = awaitFx(() -> Window.getWindows().stream().filter(window -> window instanceof Stage s
				&& "Rechnungsversand".equals(s.getTitle())).map(Stage.class::cast).findFirst().orElse(null));
		try {
			@SuppressWarnings("unchecked")
			TableView<Entry> table = (TableView<Entry>) onFx(() -> stage.getScene().getRoot().lookup(".table-view"));
			assertEquals(List.of("R-2", "R-1"), awaitFx(() -> numbers(table, 2)));
			onFx(() -> {
				stage.getScene().getRoot().lookupAll(".text-field").stream().map(TextField.class::cast)
						.filter(field -> field.getPromptText().startsWith("Re-Nummer")).findFirst().orElseThrow()
						.setText("ki ab123");
				return null;
			});
			assertEquals(List.of("R-1"), awaitFx(() -> numbers(table, 1)));
		} finally {
			onFx(() -> {
				stage.close();
				return null;
			});
		}
	}

	/** The table's invoice numbers once it holds {@code count} rows, else null. */
	private static List<String> numbers(TableView<Entry> table, int count) {
		return table.getItems().size() == count ? table.getItems().stream().map(Entry::invoiceNumber).toList() : null;
	}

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
