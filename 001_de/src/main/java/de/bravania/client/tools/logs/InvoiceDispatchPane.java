/*
 * Loads invoice dispatch entries for a chosen billing period on a single background thread, then
 * filters, sorts and pages them in memory and shows the selected entry's details, files and log. A
 * period change or refresh calls reload, which runs store.load. On success it stores the entries
 * and calls applySearch, which filters and sorts all of them, resets the pager and calls showPage
 * to fill the table. Tasks are matched by identity against loadTask and fileTask so that stale
 * results are dropped, and updatingPage silences the listeners while the code changes the table
 * itself. The owner must call stop to end the worker and any window or task still open.
 */
package de.bravania.client.tools.logs;

import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;
import de.lanvotix.globals.invoice.dispatch.RentalDocumentData;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Header;
import de.bravania.client.ui.JavaFxUIUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.util.converter.LocalDateStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Overview of invoice dispatch orders with details, file access and log view. */
final class InvoiceDispatchPane extends VBox {
  private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchPane.class);
  /**
   * The pattern uses uuuu because under STRICT resolving a yyyy (year-of-era) pattern without an
   * era field does not resolve to a date. STRICT also rejects impossible dates such as 31.02
   * instead of adjusting them.
   */
  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.uuuu")
      .withResolverStyle(ResolverStyle.STRICT);
  /**
   * Only used for formatting, in timestamp, after the value has been moved into the local zone, so
   * no resolver style is needed.
   */
  private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
  /**
   * The same minimum applies to the hint and to the detail grid, so the area keeps its height when
   * a selection appears or disappears.
   */
  private static final double DETAIL_GROUP_MIN_HEIGHT = 270;

  private final Window window;
  private final InvoiceDispatchStore store;
  private final BooleanSupplier sessionOpen;
  /**
   * Captured once so that the load boundaries and the displayed timestamps use the same zone.
   */
  private final ZoneId zone = ZoneId.systemDefault();
  /**
   * Load, file and log tasks (the log window receives this executor) run one at a time in
   * submission order. The daemon thread does not keep the JVM alive.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(action -> {
    Thread thread = new Thread(action, "DMSClient Rechnungsversand");
    thread.setDaemon(true);
    return thread;
  });

  private final TextField quickSearch = new TextField();
  /**
   * Debounce for typing: each keystroke restarts the 250 ms wait, so the search runs once typing
   * pauses.
   */
  private final PauseTransition searchDelay = new PauseTransition(Duration.millis(250));
  private final Pagination pagination = new Pagination(1, 0);
  /**
   * Everything the last successful load returned. filteredEntries is the quick-search result
   * sorted by the table's comparator, and pages are cut from it.
   */
  private List<Entry> loadedEntries = List.of();
  private List<Entry> filteredEntries = List.of();
  /**
   * False while a load is pending, after a failure or for an invalid range. applySearch and the
   * page listener check it, so they never filter or page an empty or outdated state.
   */
  private boolean resultsAvailable;
  /**
   * Set while this class itself changes page count, page index or table items, so the page
   * listener and the sort handler do not react to those changes and restart the search.
   */
  private boolean updatingPage;
  /**
   * Set only by stop and never reset, so afterwards reload, applySearch and the debounce do
   * nothing.
   */
  private boolean stopped;

  private final TableView<Entry> table = new TableView<>();
  private final Label tablePlaceholder = new Label();
  private final ComboBox<Period> period = new ComboBox<>();
  private final DatePicker fromDate = new DatePicker();
  private final DatePicker untilDate = new DatePicker();
  private final HBox customDates = new HBox(8,
      new Label("Von"), fromDate,
      new Label("Bis"), untilDate);
  private final VBox details = new VBox();
  private final Label listMessage = new Label();
  private final Label fileMessage = new Label();
  private final Button pdf = new Button("Ansicht (Einfache PDF)");
  private final Button zugferd = new Button("Ansicht (ZUGFeRD)");
  private final Button xrechnung = new Button("XRechnung speichern");
  private final Button logDetails = new Button("Details");
  /**
   * At most one log window is kept, and it is replaced when a different entry's log is requested.
   */
  private InvoiceDispatchLogWindow logWindow;
  /**
   * The task in flight, if any. Handlers compare themselves with this field, so a cancelled or
   * superseded task cannot write into the pane.
   */
  private Task<List<Entry>> loadTask;
  private Task<Void> fileTask;

  /**
   * window parents the save dialog and the log window. sessionOpen is checked again before and
   * after every background step, so nothing is shown once the session has closed.
   */
  InvoiceDispatchPane(Window window, InvoiceDispatchStore store, BooleanSupplier sessionOpen) {
    super(10);
    this.window = window;
    this.store = store;
    this.sessionOpen = sessionOpen;
    // Must run before showDetails(null), because the columns and the placeholder have to exist
    // before the table is first used.
    configureTable();
    table.setMinHeight(140);
    VBox.setVgrow(table, Priority.ALWAYS);
    details.setMinHeight(Region.USE_PREF_SIZE);
    details.setMaxHeight(Region.USE_PREF_SIZE);
    details.setPadding(new Insets(10));
    details.setStyle("-fx-background-color: -fx-control-inner-background; -fx-border-color: -fx-box-border;");
    fileMessage.setWrapText(true);
    pdf.setGraphic(JavaFxUIUtils.loadIcon("/icons/16x16/mimetypes/application-pdf.png"));
    zugferd.setGraphic(JavaFxUIUtils.loadIcon("/icons/16x16/mimetypes/application-pdf.png"));
    xrechnung.setGraphic(JavaFxUIUtils.loadIcon("/icons/Development/16x16/file_xml.png"));
    logDetails.setGraphic(JavaFxUIUtils.loadIcon("/icons/Development/16x16/application-logs.png"));
    Region buttonSpace = new Region();
    HBox.setHgrow(buttonSpace, Priority.ALWAYS);
    HBox fileButtons = new HBox(8, pdf, zugferd, xrechnung, buttonSpace, logDetails);
    pdf.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.PDF));
    zugferd.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.ZUGFERD));
    xrechnung.setOnAction(event -> requestFile(InvoiceDispatchStore.FileKind.XRECHNUNG));
    logDetails.setOnAction(event -> showLog());
    table.getSelectionModel().selectedItemProperty()
        .addListener((observable, oldEntry, entry) -> showDetails(entry));
    // Starts with the selection hint and with all file and log buttons disabled.
    showDetails(null);
    pagination.setMaxPageIndicatorCount(7);
    pagination.setMaxHeight(45);
    pagination.setPrefHeight(45);
    // Binding managed to visible makes the hidden pager take no layout space.
    pagination.managedProperty().bind(pagination.visibleProperty());
    pagination.setVisible(false);
    // A page change by the user only refills the table from filteredEntries and does not filter
    // again. Changes made by applySearch are ignored through updatingPage.
    pagination.currentPageIndexProperty().addListener((observable, oldIndex, index) -> {
      if (!updatingPage && resultsAvailable) {
        showPage();
      }
    });
    // Sorting re-runs the search over all loaded entries with the table's comparator, so the order
    // spans every page rather than only the visible fifty rows. Consuming the sort event keeps the
    // table's own sort, which would reorder only the shown page, from running.
    table.setOnSort(event -> {
      event.consume();
      if (!updatingPage) {
        applySearch();
      }
    });
    // The order of children is the vertical layout: filters, search, counts, table, pager,
    // details, then file buttons and their message.
    getChildren().addAll(createFilters(), createQuickSearch(), listMessage, table, pagination,
        heading("Details zum Versandvorgang"), details, fileButtons, fileMessage);
  }


  private HBox createQuickSearch() {
    quickSearch.setPromptText("Re-Nummer, Auftrag, Kennzeichen, Kundenname, Fahrzeug oder FIN");
    JavaFxUIUtils.installStandardRightClickMenu(quickSearch);
    HBox.setHgrow(quickSearch, Priority.ALWAYS);
    searchDelay.setOnFinished(event -> applySearch());
    // Empty text, as after Leeren, applies immediately so the full list returns without the delay.
    // Once stopped, no new delay is started.
    quickSearch.textProperty().addListener((observable, oldText, text) -> {
      searchDelay.stop();
      if (text.isEmpty()) {
        applySearch();
      } else if (!stopped) {
        searchDelay.playFromStart();
      }
    });
    Button clear = new Button("Leeren");
    // Leeren is usable only while there is text to clear.
    clear.disableProperty().bind(quickSearch.textProperty().isEmpty());
    clear.setOnAction(event -> {
      quickSearch.clear();
      quickSearch.requestFocus();
    });
    HBox search = new HBox(10, new Label("Schnellsuche"), quickSearch, clear);
    search.setAlignment(Pos.CENTER_LEFT);
    return search;
  }

  /**
   * Does nothing before results exist, after stop or with a closed session. Otherwise it rebuilds
   * filteredEntries from every loaded entry.
   */
  private void applySearch() {
    if (stopped || !sessionOpen.getAsBoolean() || !resultsAvailable) {
      return;
    }
    searchDelay.stop();
    // The table's current comparator, derived from its sort columns, is passed so that the order
    // covers all matches and not just one page.
    filteredEntries = InvoiceDispatchResults.filter(loadedEntries, quickSearch.getText(), table.getComparator());
    // The flag stops setCurrentPageIndex(0) from triggering showPage through the listener.
    // showPage is called explicitly below, which also covers the case where the index was already
    // 0 and no change event fires.
    updatingPage = true;
    try {
      pagination.setPageCount(InvoiceDispatchResults.pageCount(filteredEntries.size()));
      pagination.setCurrentPageIndex(0);
      // The pager is shown only when the matches fill more than one page.
      pagination.setVisible(filteredEntries.size() > InvoiceDispatchResults.PAGE_SIZE);
    } finally {
      updatingPage = false;
    }
    showPage();
  }

  private void showPage() {
    // Saved before the rows are replaced so that the selection survives when the entry is still on
    // the new page. Clearing first means the details switch to the hint if it is not.
    Entry selected = table.getSelectionModel().getSelectedItem();
    List<Entry> page = InvoiceDispatchResults.page(filteredEntries, pagination.getCurrentPageIndex());
    updatingPage = true;
    try {
      // updatingPage is set around these item changes so that the sort handler does not start
      // applySearch again while the table is refilled.
      table.getSelectionModel().clearSelection();
      table.getItems().setAll(page);
      if (selected != null && page.contains(selected)) {
        table.getSelectionModel().select(selected);
      }
    } finally {
      updatingPage = false;
    }
    // An empty table means either nothing was loaded or nothing matched the quick search, and the
    // placeholder tells the two apart.
    tablePlaceholder.setText(loadedEntries.isEmpty()
        ? "Keine Versandaufträge im ausgewählten Zeitraum" : "Keine Versandaufträge entsprechen der Schnellsuche");
    // With fifty rows per page, page index 2 holding 17 entries shows "101–117".
    int first = filteredEntries.isEmpty() ? 0 : pagination.getCurrentPageIndex() * InvoiceDispatchResults.PAGE_SIZE + 1;
    // For an empty result both ends are 0, giving "0–0 von 0".
    int last = filteredEntries.isEmpty() ? 0 : first + page.size() - 1;
    listMessage.setText(first + "–" + last + " von " + filteredEntries.size()
        + " Treffern · " + loadedEntries.size() + " Versandaufträge geladen");
  }


  private HBox createFilters() {
    period.getItems().setAll(Period.values());
    // TODAY is the initial period. The first load is left to the owner calling reload.
    period.setValue(Period.TODAY);
    // The same strict formatter is used for display and parsing, so typed dates must be
    // dd.MM.uuuu. A date that cannot be parsed never becomes the picker's value.
    fromDate.setConverter(new LocalDateStringConverter(DATE, DATE));
    untilDate.setConverter(new LocalDateStringConverter(DATE, DATE));
    JavaFxUIUtils.installStandardRightClickMenu(fromDate.getEditor());
    JavaFxUIUtils.installStandardRightClickMenu(untilDate.getEditor());
    fromDate.setPromptText("Von");
    untilDate.setPromptText("Bis");
    fromDate.setPrefWidth(135);
    untilDate.setPrefWidth(135);
    customDates.setAlignment(Pos.CENTER_LEFT);
    customDates.managedProperty().bind(customDates.visibleProperty());
    customDates.setVisible(false);
    // Any selection, including a re-selected one, shows or hides the custom date fields and
    // reloads.
    period.setOnAction(event -> {
      customDates.setVisible(period.getValue() == Period.CUSTOM);
      reload();
    });
    // Date edits reload only in CUSTOM mode. In the other modes the picker values are ignored by
    // Period.range.
    fromDate.valueProperty().addListener((observable, oldDate, newDate) -> reloadCustom());
    untilDate.valueProperty().addListener((observable, oldDate, newDate) -> reloadCustom());
    Button refresh = new Button("Aktualisieren");
    refresh.setOnAction(event -> reload());
    HBox filters = new HBox(10, new Label("Faktura-Zeit"), period, customDates, refresh);
    filters.setAlignment(Pos.CENTER_LEFT);
    return filters;
  }

  private void reloadCustom() {
    if (period.getValue() == Period.CUSTOM) {
      reload();
    }
  }

  /**
   * Callable from outside the class. It discards the current results and starts a new load for the
   * selected period.
   */
  void reload() {
    if (stopped || !sessionOpen.getAsBoolean()) {
      return;
    }
    // Cancelling alone is not relied on. Clearing the field also makes the old task's handlers
    // fail their identity check.
    if (loadTask != null) {
      loadTask.cancel();
      loadTask = null;
    }
    // State is cleared before the range is checked, so an invalid range leaves an empty table
    // rather than the previous results.
    searchDelay.stop();
    resultsAvailable = false;
    loadedEntries = List.of();
    filteredEntries = List.of();
    pagination.setVisible(false);
    table.getSelectionModel().clearSelection();
    table.getItems().clear();
    DateRange range = period.getValue().range(LocalDate.now(zone), fromDate.getValue(), untilDate.getValue());
    // Both dates are required and until may not precede from. A one-day range with from equal to
    // until is valid.
    if (range.from() == null || range.until() == null || range.until().isBefore(range.from())) {
      listMessage.setText("Bitte einen gültigen Zeitraum mit Von- und Bis-Datum angeben.");
      tablePlaceholder.setText("Kein gültiger Zeitraum gewählt");
      return;
    }
    listMessage.setText("Versandaufträge werden geladen …");
    tablePlaceholder.setText("");
    // The load interval runs from midnight of the first day up to midnight after the last day. For
    // example, a range ending on day D loads up to midnight after D, so all of D is included.
    OffsetDateTime from = range.from().atStartOfDay(zone).toOffsetDateTime();
    OffsetDateTime until = range.until().plusDays(1).atStartOfDay(zone).toOffsetDateTime();
    Task<List<Entry>> task = new Task<>() {
      @Override
      protected List<Entry> call() throws SQLException {
        return store.load(from, until);
      }
    };
    loadTask = task;
    task.setOnSucceeded(event -> {
      // Drops the result if a newer reload replaced this task or the session has since closed.
      if (loadTask != task || !sessionOpen.getAsBoolean()) {
        return;
      }
      loadTask = null;
      // Setting resultsAvailable before applySearch is needed, because applySearch returns early
      // without it.
      loadedEntries = task.getValue();
      resultsAvailable = true;
      applySearch();
    });
    task.setOnFailed(event -> {
      if (loadTask != task || !sessionOpen.getAsBoolean()) {
        return;
      }
      loadTask = null;
      tablePlaceholder.setText("Keine Daten verfügbar");
      Throwable failure = task.getException();
      LOG.error("Rechnungsversand konnte nicht geladen werden", failure);
      // SQLSTATE 42P01 (undefined table) and 42703 (undefined column) are the PostgreSQL codes for
      // a missing table or column. They get their own message, and all other failures get the
      // generic one.
      if (failure instanceof SQLException sql
          && ("42P01".equals(sql.getSQLState()) || "42703".equals(sql.getSQLState()))) {
        listMessage.setText("Die Versandübersicht benötigt mindestens Datenbankschema 75.");
      } else {
        listMessage.setText("Versandaufträge konnten nicht geladen werden. Details stehen im Client-Log.");
      }
    });
    worker.execute(task);
  }

  private void configureTable() {
    table.setPlaceholder(tablePlaceholder);
    // Value functions map a missing header or vehicle to null. Every display function turns null
    // into an empty string.
    addColumn("Re-Nummer", 96, Entry::invoiceNumber, InvoiceDispatchPane::text);
    addColumn("Re-Datum", 94, Entry::invoiceDate, InvoiceDispatchPane::date);
    addColumn("Programm", 92, entry -> programText(entry.invoiceType()), InvoiceDispatchPane::text);
    addColumn("Auftrag", 88, entry -> entry.header() == null ? null : entry.header().orderNumber(),
        InvoiceDispatchPane::text);
    addColumn("Datum", 94, entry -> entry.header() == null ? null : entry.header().orderDate(),
        InvoiceDispatchPane::date);
    // This column's value is the whole Header, so amount() can add the currency. Header is not
    // Comparable, so it needs its own comparator: it sorts by orderValue, and in ascending order a
    // missing header or value comes last.
    TableColumn<Entry, Header> amount = addColumn("Auftragswert", 110, Entry::header, InvoiceDispatchPane::amount);
    amount.setComparator(Comparator.nullsLast(
        Comparator.comparing(Header::orderValue, Comparator.nullsLast(Comparator.naturalOrder()))));
    addColumn("Kennzeichen", 100, entry -> entry.header() == null || entry.header().vehicle() == null
        ? null : entry.header().vehicle().licensePlate(), InvoiceDispatchPane::text);
    addColumn("Kundenname", 180, entry -> customer(entry.header()), InvoiceDispatchPane::text);
    addColumn("Empfänger", 160, entry -> receiverText(entry.receiverType()), InvoiceDispatchPane::text);
    // timestamp is an instance method because it needs the pane's zone.
    addColumn("Faktura-Zeit", 142, Entry::createdAt, this::timestamp);
    TableColumn<Entry, String> status = addColumn("Status", 184, Entry::status, InvoiceDispatchPane::statusText);
    // Replaces the text cell from addColumn with a coloured badge graphic. Empty or null rows
    // clear the graphic so that reused cells do not keep an old badge.
    status.setCellFactory(column -> new TableCell<>() {
      private final Label badge = new Label();
      @Override
      protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        if (empty || value == null) {
          setGraphic(null);
          return;
        }
        badge.setText(statusText(value));
        // Colours are chosen from the raw status code, so the label text from statusText can
        // change without affecting them. Codes not listed get the neutral style.
        String colours = switch (value) {
          case "SENT" -> "-fx-text-fill: #166534; -fx-background-color: #dcfce7;";
          case "DEFERRED" -> "-fx-text-fill: #9a3412; -fx-background-color: #ffedd5;";
          case "CREATION_FAILED", "SEND_FAILED", "NOT_SENT", "UNKNOWN" ->
              "-fx-text-fill: #991b1b; -fx-background-color: #fee2e2;";
          default -> "-fx-text-fill: #171717; -fx-background-color: #f1f5f9;";
        };
        badge.setStyle("-fx-font-weight: bold; -fx-padding: 2 6; -fx-background-radius: 4; " + colours);
        setGraphic(badge);
      }
    });
    TableColumn<Entry, OffsetDateTime> sent = addColumn("Versendet", 142, Entry::sentAt, this::timestamp);
    // Makes the last column absorb the remaining width. If the other columns sit at their
    // preferred widths (1340 in total), a 1600-wide table gives 1600 − 1340 − 20 = 240, while a
    // 1400-wide table falls back to the 142 minimum.
    table.widthProperty().addListener((observable, oldWidth, width) -> {
      double used = table.getColumns().stream()
          .filter(column -> column != sent)
          .mapToDouble(TableColumnBase::getWidth)
          .sum();
      sent.setPrefWidth(Math.max(142, width.doubleValue() - used - 20));
    });
  }

  /**
   * value extracts the cell's data from the entry, and display turns it into text. Columns cannot
   * be dragged into a new order.
   */
  private <T> TableColumn<Entry, T> addColumn(String title, int width, Function<Entry, T> value,
      Function<T, String> display) {
    TableColumn<Entry, T> column = new TableColumn<>(title);
    column.setReorderable(false);
    column.setPrefWidth(width);
    column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
    column.setCellFactory(ignored -> new TableCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows get null text so that reused cells are blanked. display is called only for
        // rows that exist, with a value that may be null.
        setText(empty ? null : display.apply(item));
      }
    });
    table.getColumns().add(column);
    return column;
  }


  /**
   * Runs on every selection change, including the clearing done by showPage. The detail content is
   * rebuilt from scratch each time.
   */
  private void showDetails(Entry entry) {
    updateFileButtons();
    // While a download is running its progress text is kept. Otherwise a finished download's
    // message disappears when the selection changes.
    if (fileTask == null) {
      fileMessage.setText("");
    }
    if (entry == null) {
      Label hint = new Label("Bitte einen Versandauftrag in der Tabelle auswählen.");
      hint.setMinHeight(DETAIL_GROUP_MIN_HEIGHT);
      details.getChildren().setAll(hint);
      return;
    }
    // field skips empty values, so only rows with data appear in each group.
    VBox business = new VBox(5, heading("Rechnung und Auftrag"));
    field(business, "Rechnung", join(" · ", programText(entry.invoiceType()), entry.invoiceNumber(),
        date(entry.invoiceDate())));
    Header header = entry.header();
    if (header == null) {
      field(business, "Kopfdaten", entry.headerUnreadable()
          ? "Die gespeicherten Kopfdaten konnten nicht gelesen werden."
          : "Für diesen Vorgang sind keine Kopfdaten gespeichert.");
    } else {
      // A header with rental data is captioned as a rental contract, otherwise as an order.
      field(business, header.rental() == null ? "Auftrag" : "Mietvertrag",
          join(" · ", header.orderNumber(), date(header.orderDate())));
      field(business, "Auftragswert", amount(header));
      if (header.party() != null) {
        InvoiceDispatchOrderingParty party = header.party();
        field(business, "Auftraggeber", join(" · ", customer(header), party.number(),
            join(" ", party.postalCode(), party.city(), party.country())));
      }
      if (header.vehicle() != null) {
        InvoiceDispatchVehicle vehicle = header.vehicle();
        field(business, "Fahrzeug", join(" · ", vehicle.licensePlate(),
            join(" ", vehicle.brand(), vehicle.model()), vehicle.vin()));
      }
      if (header.rental() != null) {
        RentalDocumentData.Rental rental = header.rental();
        field(business, "Mietzeitraum", join(" · ",
            join(" bis ", date(rental.from()), date(rental.until())),
            text(rental.vehicleNumber()).isEmpty() ? "" : "Wagen " + rental.vehicleNumber()));
      }
      field(business, "Hinweise", join(" · ", header.warnings().toArray(String[]::new)));
    }

    VBox technical = new VBox(5, heading("Versand"));
    field(technical, "Versandweg", join(" · ", entry.channel(), entry.files().format(), statusText(entry.status())));
    field(technical, "Empfänger", join(" · ", receiverText(entry.receiverType()), entry.recipient()));
    field(technical, "Zeitpunkte", join(" · ", "Faktura-Zeit: " + timestamp(entry.createdAt()),
        entry.completedAt() == null ? "" : "Abschluss: " + timestamp(entry.completedAt())));
    // The employee name is preferred, and the stored employee id is shown only when the name is
    // null.
    field(technical, "Bearbeitet von", join(" · ", entry.employee() != null ? entry.employee() : text(entry.employeeId()),
        entry.workstation()));
    field(technical, "Fehler", entry.error());
    if ("SENT".equals(entry.status())) {
      field(technical, "Nachweis", "Vom Versanddienst angenommen.");
    }

    // Two columns of 50% each put business data on the left and dispatch data on the right.
    GridPane groups = new GridPane();
    groups.setMinHeight(DETAIL_GROUP_MIN_HEIGHT);
    groups.setHgap(24);
    ColumnConstraints half = new ColumnConstraints();
    half.setPercentWidth(50);
    groups.getColumnConstraints().setAll(half, half);
    groups.add(business, 0, 0);
    groups.add(technical, 1, 0);
    details.getChildren().setAll(groups);
  }

  private void updateFileButtons() {
    Entry entry = table.getSelectionModel().getSelectedItem();
    // Because unavailable is already true when entry is null, the short-circuit || keeps
    // entry.files() from being called on null.
    boolean unavailable = fileTask != null || entry == null;
    pdf.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.PDF) == null);
    zugferd.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.ZUGFERD) == null);
    xrechnung.setDisable(unavailable || entry.files().fileId(InvoiceDispatchStore.FileKind.XRECHNUNG) == null);
    // The log button does not depend on a running file task and can be used during a download.
    logDetails.setDisable(entry == null || !sessionOpen.getAsBoolean());
  }

  private void showLog() {
    Entry entry = table.getSelectionModel().getSelectedItem();
    if (entry == null || !sessionOpen.getAsBoolean()) {
      return;
    }
    if (logWindow != null) {
      // If the same dispatch's log window is still open, it is restored and focused rather than
      // reopened. Any other window is closed and replaced.
      if (logWindow.isShowing() && logWindow.dispatchId() == entry.id()) {
        logWindow.setIconified(false);
        logWindow.toFront();
        logWindow.requestFocus();
        return;
      }
      logWindow.close();
    }
    // The window shares the pane's worker, so its log load queues behind any pending task.
    logWindow = new InvoiceDispatchLogWindow(window, store, entry, worker, sessionOpen);
    logWindow.show();
    logWindow.load();
  }

  /**
   * Downloads the requested file on the worker. PDF and ZUGFeRD files open from a temporary file,
   * and XRechnung is saved to a path the user chooses.
   */
  private void requestFile(InvoiceDispatchStore.FileKind kind) {
    Entry entry = table.getSelectionModel().getSelectedItem();
    // Only one file task runs at a time, and the file kind must have an id on the selected entry.
    if (fileTask != null || entry == null || entry.files().fileId(kind) == null
        || !sessionOpen.getAsBoolean()) {
      return;
    }
    File target = null;
    if (kind == InvoiceDispatchStore.FileKind.XRECHNUNG) {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("XRechnung speichern");
      // Characters outside letters, digits, dot, underscore and hyphen become underscores. An
      // invoice number "RE/17 A" becomes XRechnung-RE_17_A.xml.
      chooser.setInitialFileName("XRechnung-"
          + text(entry.invoiceNumber()).replaceAll("[^a-zA-Z0-9._-]", "_") + ".xml");
      chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XML-Dateien", "*.xml"));
      target = chooser.showSaveDialog(window);
      // The session is checked again because it may have closed while the modal dialog was open.
      if (target == null || !sessionOpen.getAsBoolean()) {
        return;
      }
    }
    // An absolute path ensures getParent is not null for the temporary file created next to it.
    Path destination = target == null ? null : target.toPath().toAbsolutePath();
    Task<Void> task = new Task<>() {
      @Override
      protected Void call() throws Exception {
        // The file id is looked up again in the background rather than taken from the loaded
        // entry, so a file removed since loading is reported as no longer available.
        Integer fileId = store.findFile(entry.id(), kind);
        if (fileId == null) {
          throw new IOException("Die Datei ist nicht mehr verfügbar.");
        }
        if (isCancelled() || !sessionOpen.getAsBoolean()) {
          return null;
        }
        // The save case writes into the destination's directory, so the final move stays in one
        // directory.
        Path temp = destination == null
            ? Files.createTempFile("DMS-Rechnung-", ".pdf")
            : Files.createTempFile(destination.getParent(), ".dms-rechnung-", ".tmp");
        // Only a temporary file handed to the desktop viewer is kept, until the JVM exits. Every
        // other path, including cancel, failure and a completed move, deletes it in finally. After
        // a move, deleteIfExists finds nothing.
        boolean opened = false;
        try {
          store.download(fileId, temp);
          if (isCancelled() || !sessionOpen.getAsBoolean()) {
            return null;
          }
          if (destination == null) {
            Desktop.getDesktop().open(temp.toFile());
            temp.toFile().deleteOnExit();
            opened = true;
          } else {
            Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
          }
          return null;
        } finally {
          if (!opened) {
            Files.deleteIfExists(temp);
          }
        }
      }
    };
    // Set before updateFileButtons so that the buttons are disabled while the task runs.
    fileTask = task;
    updateFileButtons();
    fileMessage.setText("Datei wird geladen …");
    // Opening a PDF ends with an empty message. Saving confirms the XRechnung.
    task.setOnSucceeded(event -> finishFile(task, destination == null ? "" : "XRechnung gespeichert."));
    task.setOnFailed(event -> {
      LOG.warn("Dateiart {} für Versandvorgang {} konnte nicht bereitgestellt werden",
          kind, entry.id(), task.getException());
      finishFile(task, "Die Datei konnte nicht bereitgestellt werden. Sie ist möglicherweise nicht mehr verfügbar.");
    });
    worker.execute(task);
  }

  /**
   * Ignored when stop or a newer request has replaced fileTask, or when the session closed in the
   * meantime.
   */
  private void finishFile(Task<Void> task, String message) {
    if (fileTask != task || !sessionOpen.getAsBoolean()) {
      return;
    }
    fileTask = null;
    updateFileButtons();
    fileMessage.setText(message);
  }

  /**
   * Closes the log window, cancels both tasks and shuts down the worker, interrupting any task
   * still running. Clearing the task fields makes late handlers from those tasks do nothing.
   */
  void stop() {
    stopped = true;
    searchDelay.stop();
    if (logWindow != null) {
      logWindow.close();
      logWindow = null;
    }
    if (loadTask != null) {
      loadTask.cancel();
      loadTask = null;
    }
    if (fileTask != null) {
      fileTask.cancel();
      fileTask = null;
    }
    worker.shutdownNow();
  }

  private static Label heading(String text) {
    Label label = new Label(text);
    label.setStyle("-fx-font-weight: bold;");
    return label;
  }

  /**
   * Rows with null or blank values are left out. The fixed 110-wide caption keeps all values
   * aligned in one column.
   */
  private static void field(VBox group, String name, String value) {
    if (text(value).isEmpty()) {
      return;
    }
    Label content = new Label(value);
    content.setWrapText(true);
    content.setMinWidth(0);
    content.setMaxWidth(Double.MAX_VALUE);
    Label caption = heading(name);
    caption.setMinWidth(110);
    caption.setPrefWidth(110);
    caption.setMaxWidth(110);
    caption.setWrapText(true);
    HBox row = new HBox(8, caption, content);
    HBox.setHgrow(content, Priority.ALWAYS);
    group.getChildren().add(row);
  }

  /**
   * Joins both name lines with a space and skips a blank second line.
   */
  private static String customer(Header header) {
    return header == null || header.party() == null
        ? "" : join(" ", header.party().name1(), header.party().name2());
  }

  /**
   * Uses German grouping with exactly two decimals, so 1234.5 becomes "1.234,50" followed by the
   * currency. currency is preferred and currencyCode is the fallback.
   */
  private static String amount(Header header) {
    if (header == null || header.orderValue() == null) {
      return "";
    }
    NumberFormat number = NumberFormat.getNumberInstance(Locale.GERMANY);
    number.setMinimumFractionDigits(2);
    number.setMaximumFractionDigits(2);
    String currency = header.currency() == null ? header.currencyCode() : header.currency();
    return join(" ", number.format(header.orderValue()), currency);
  }

  /**
   * Maps the stored single-letter receiver code. Null, blank or unlisted codes show as Unbekannt.
   */
  private static String receiverText(String value) {
    return switch (text(value)) {
      case "K" -> "Kunde";
      case "G" -> "Garantieempfänger";
      case "I" -> "Intern";
      case "W" -> "Weiterer Kunde";
      default -> "Unbekannt";
    };
  }

  private static String programText(String value) {
    return switch (text(value)) {
      case "WERKSTATT" -> "Werkstatt";
      case "MIETWAGEN" -> "Mietwagen";
      case "NGW" -> "NGW";
      default -> "Unbekannt";
    };
  }

  /**
   * Unlisted status codes are shown as their stripped raw text instead of Unbekannt.
   */
  private static String statusText(String value) {
    return switch (text(value)) {
      case "CREATING" -> "Wird erzeugt";
      case "READY" -> "Versandbereit";
      case "QUEUED" -> "In Warteschlange";
      case "DEFERRED" -> "Fehler · Wiederholung";
      case "SENT" -> "Versendet";
      case "CREATION_FAILED" -> "Erstellungsfehler";
      case "SEND_FAILED" -> "Versandfehler";
      case "NOT_SENT" -> "Nicht versendet";
      case "UNKNOWN" -> "Versandstatus unklar";
      default -> text(value);
    };
  }

  private static String date(LocalDate value) {
    return value == null ? "" : DATE.format(value);
  }

  private String timestamp(OffsetDateTime value) {
    // Converted to the same instant in the local zone before formatting.
    return value == null ? "" : DATE_TIME.format(value.atZoneSameInstant(zone));
  }

  /**
   * Null and blank parts are dropped, and the remaining parts are stripped. For example, join(" ·
   * ", "A", null, " ", "B") gives "A · B". Nested joins that come out empty vanish from the outer
   * join.
   */
  private static String join(String separator, String... parts) {
    return Arrays.stream(parts)
        .map(InvoiceDispatchPane::text)
        .filter(part -> !part.isEmpty())
        .collect(Collectors.joining(separator));
  }

  private static String text(Object value) {
    return value == null ? "" : value.toString().strip();
  }

  private enum Period {
    TODAY("Heute"), YESTERDAY("Gestern"), THIS_WEEK("Diese Woche"),
    LAST_WEEK("Vergangene Woche"), CUSTOM("Zeitraum");
    private final String label;
    Period(String label) { this.label = label; }

    /**
     * Returns inclusive day ranges. On a Wednesday, monday is two days earlier, THIS_WEEK runs
     * Monday to Sunday and LAST_WEEK runs the seven days before that Monday. CUSTOM passes the
     * picker values through unchanged, which may be null, and reload validates them.
     */
    DateRange range(LocalDate today, LocalDate from, LocalDate until) {
      LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
      return switch (this) {
        case TODAY -> new DateRange(today, today);
        case YESTERDAY -> new DateRange(today.minusDays(1), today.minusDays(1));
        case THIS_WEEK -> new DateRange(monday, monday.plusDays(6));
        case LAST_WEEK -> new DateRange(monday.minusWeeks(1), monday.minusDays(1));
        case CUSTOM -> new DateRange(from, until);
      };
    }

    @Override
    public String toString() { return label; }
  }

  /**
   * Both ends are inclusive days, and from or until may be null for CUSTOM.
   */
  private record DateRange(LocalDate from, LocalDate until) {}
}
