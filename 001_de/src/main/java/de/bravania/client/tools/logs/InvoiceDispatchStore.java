package de.bravania.client.tools.logs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.bravania.shared.db.Database;
import de.bravania.shared.db.file.DatabaseFileException;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;
import de.lanvotix.globals.invoice.dispatch.RentalDocumentData;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads invoice dispatch orders, their files and their log from the tables {@code invoice_dispatch}
 * and {@code invoice_dispatch_log}.
 */
final class InvoiceDispatchStore {
	private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchStore.class);
	private static final ObjectMapper JSON = new ObjectMapper().registerModule(new JavaTimeModule());

	private static final String SELECT_ENTRIES = "SELECT id, invoice_number, invoice_date, invoice_type, header, "
			+ "channel, file_format, status, receiver_type, recipient, created_at, completed_at, sent_at, "
			+ "employee_id, employee, workstation, error, pdf_file_id, zugferd_file_id, xrechnung_file_id "
			+ "FROM invoice_dispatch WHERE created_at >= ? AND created_at < ? ORDER BY created_at DESC, id DESC";
	private static final String SELECT_LOG = "SELECT logged_at, message FROM invoice_dispatch_log "
			+ "WHERE dispatch_id = ? ORDER BY logged_at, id";

	private final Database database;

	InvoiceDispatchStore(Database database) {
		this.database = database;
	}

	/** Dispatch orders created in [{@code from}, {@code until}), newest first. */
	List<Entry> load(OffsetDateTime from, OffsetDateTime until) throws SQLException {
		List<Entry> entries = new ArrayList<>();
		try (Connection c = database.getConnection();
				PreparedStatement ps = c.prepareStatement(SELECT_ENTRIES)) {
			ps.setObject(1, from);
			ps.setObject(2, until);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					entries.add(readEntry(rs));
				}
			}
		}
		return entries;
	}

	private static Entry readEntry(ResultSet rs) throws SQLException {
		long id = rs.getLong("id");
		String headerJson = rs.getString("header");
		Header header = null;
		boolean headerUnreadable = false;
		if (headerJson != null) {
			try {
				header = JSON.readValue(headerJson, Header.class);
			} catch (JsonProcessingException e) {
				// The entry is still shown; the details say that its header could not be read.
				LOG.warn("Kopfdaten des Versandvorgangs {} konnten nicht gelesen werden", id, e);
				headerUnreadable = true;
			}
		}
		Files files = new Files(rs.getString("file_format"), rs.getObject("pdf_file_id", Integer.class),
				rs.getObject("zugferd_file_id", Integer.class), rs.getObject("xrechnung_file_id", Integer.class));
		return new Entry(id, rs.getString("invoice_number"), rs.getObject("invoice_date", LocalDate.class),
				rs.getString("invoice_type"), header, headerUnreadable, rs.getString("channel"), files,
				rs.getString("status"), rs.getString("receiver_type"), rs.getString("recipient"),
				rs.getObject("created_at", OffsetDateTime.class), rs.getObject("completed_at", OffsetDateTime.class),
				rs.getObject("sent_at", OffsetDateTime.class), rs.getObject("employee_id", Integer.class),
				rs.getString("employee"), rs.getString("workstation"), rs.getString("error"));
	}

	/** The id of the dispatch's file of the given kind, or null when it has none (any more). */
	Integer findFile(long id, FileKind kind) throws SQLException {
		String column = switch (kind) {
			case PDF -> "pdf_file_id";
			case ZUGFERD -> "zugferd_file_id";
			case XRECHNUNG -> "xrechnung_file_id";
		};
		try (Connection c = database.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM invoice_dispatch WHERE id = ?")) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1, Integer.class) : null;
			}
		}
	}

	/** Writes the stored file {@code fileId} to {@code target}. */
	void download(int fileId, Path target) throws DatabaseFileException {
		database.getFileServer().loadFile(fileId).downloadToFile(target);
	}

	/** The log lines of dispatch {@code id} as (time, message), oldest first. */
	List<Map.Entry<OffsetDateTime, String>> loadLog(long id) throws SQLException {
		List<Map.Entry<OffsetDateTime, String>> lines = new ArrayList<>();
		try (Connection c = database.getConnection();
				PreparedStatement ps = c.prepareStatement(SELECT_LOG)) {
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					lines.add(Map.entry(rs.getObject(1, OffsetDateTime.class), rs.getString(2)));
				}
			}
		}
		return lines;
	}

	/** One dispatch order. {@code header} is null when none is stored or it could not be read. */
	record Entry(long id, String invoiceNumber, LocalDate invoiceDate, String invoiceType, Header header,
			boolean headerUnreadable, String channel, Files files, String status, String receiverType,
			String recipient, OffsetDateTime createdAt, OffsetDateTime completedAt, OffsetDateTime sentAt,
			Integer employeeId, String employee, String workstation, String error) {
	}

	/** The business data of a dispatch, read from the JSON column {@code header}. */
	record Header(String orderNumber, LocalDate orderDate, InvoiceDispatchOrderingParty party,
			InvoiceDispatchVehicle vehicle, RentalDocumentData.Rental rental, BigDecimal orderValue, String currency,
			String currencyCode, List<String> warnings) {

		Header {
			// The pane lists the warnings without a null check, so a header without any gets an empty list.
			warnings = warnings == null ? List.of() : List.copyOf(warnings);
		}
	}

	/** The dispatch's file format and the file_header ids of its files. */
	record Files(String format, Integer pdf, Integer zugferd, Integer xrechnung) {

		Integer fileId(FileKind kind) {
			return switch (kind) {
				case PDF -> pdf;
				case ZUGFERD -> zugferd;
				case XRECHNUNG -> xrechnung;
			};
		}
	}

	enum FileKind {
		PDF, ZUGFERD, XRECHNUNG
	}
}
