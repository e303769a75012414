/*
 * Runs InvoiceDispatchStore against a fresh test database that is filled with plain SQL. Rows go
 * into invoice_dispatch and, for attached files, into file_data and file_header, and are committed
 * before the store is created. load is checked for its period bounds, newest-first order, JSON
 * header parsing and file ids; findFile and download are checked for reaching the stored bytes.
 * insertDispatch and HEADER are reused by the window test.
 */
package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bravania.TestEnvironment;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.tools.logs.InvoiceDispatchStore.FileKind;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Header;
import de.bravania.shared.db.Database;

class InvoiceDispatchStoreTest {

	/**
	 * JSON header text for the jsonb column; load maps it onto Header, including party, vehicle,
	 * rental and the warnings list.
	 */
	static final String HEADER = """
			{"orderNumber": "A-4711", "orderDate": "2025-03-01", "orderValue": 1234.50, "currency": "EUR",
			 "party": {"number": "10001", "name1": "Erika", "name2": "Muster", "city": "Kiel"},
			 "vehicle": {"licensePlate": "KI-AB 123", "brand": "VW", "model": "Golf", "vin": "WVWZZZ1KZ8W000001"},
			 "rental": {"from": "2025-02-20", "until": "2025-02-27", "vehicleNumber": "M7"},
			 "warnings": ["Ohne Leitweg-ID"]}""";

	/**
	 * A period of one day at offset +01:00, with UNTIL exactly one day after FROM.
	 */
	private static final OffsetDateTime FROM = OffsetDateTime.parse("2025-03-10T00:00+01:00");
	private static final OffsetDateTime UNTIL = FROM.plusDays(1);

	@TempDir
	Path folder;

	@Test
	void loadReadsThePeriodNewestFirstWithHeaderAndFileIds() throws Exception {
		Database database = TestEnvironment.freshDatabase(TestEnvironment.settings());
		int pdf;
		try (Connection c = database.getConnection()) {
			pdf = storeFile(c, "R-1.pdf", "%PDF");
			// R-0 lies one second before FROM and R-4 exactly at UNTIL, and neither is loaded; R-1
			// at FROM is loaded, so the period includes its start and excludes its end.
			insertDispatch(c, "R-0", FROM.minusSeconds(1), HEADER, pdf, null);
			insertDispatch(c, "R-1", FROM, HEADER, pdf, null);
			// R-2 has no header at all, while R-3 has a header whose orderDate is not a date.
			insertDispatch(c, "R-2", FROM.plusHours(1), null, null, null);
			insertDispatch(c, "R-3", UNTIL.minusSeconds(1), "{\"orderDate\": \"kein Datum\"}", null, null);
			insertDispatch(c, "R-4", UNTIL, HEADER, null, null);
			// The rows are committed so that the store, which gets its own connections from the
			// database, can read them.
			c.commit();
		}

		List<Entry> entries = new InvoiceDispatchStore(database).load(FROM, UNTIL);

		// Newest first: R-3 at one second before UNTIL, then R-2 one hour after FROM, then R-1 at
		// FROM.
		assertEquals(List.of("R-3", "R-2", "R-1"), entries.stream().map(Entry::invoiceNumber).toList());
		// An unreadable header leaves header null and sets the flag, while a missing header (R-2)
		// leaves header null and the flag false.
		assertTrue(entries.get(0).headerUnreadable());
		assertNull(entries.get(0).header());
		assertFalse(entries.get(1).headerUnreadable());
		assertNull(entries.get(1).header());
		Header header = entries.get(2).header();
		assertEquals("A-4711", header.orderNumber());
		assertEquals(LocalDate.of(2025, 3, 1), header.orderDate());
		// compareTo is used instead of equals because BigDecimal.equals also compares the scale.
		assertEquals(0, new BigDecimal("1234.50").compareTo(header.orderValue()));
		assertEquals("Muster", header.party().name2());
		assertEquals("KI-AB 123", header.vehicle().licensePlate());
		assertEquals(LocalDate.of(2025, 2, 27), header.rental().until());
		assertEquals(List.of("Ohne Leitweg-ID"), header.warnings());
		assertEquals(pdf, entries.get(2).files().fileId(FileKind.PDF));
		assertNull(entries.get(2).files().fileId(FileKind.XRECHNUNG));
		// Compared as instants, since the offset read back need not be +01:00.
		assertEquals(FROM.toInstant(), entries.get(2).createdAt().toInstant());
	}

	@Test
	void findFileAndDownloadDeliverTheStoredFile() throws Exception {
		Database database = TestEnvironment.freshDatabase(TestEnvironment.settings());
		long id;
		int xml;
		try (Connection c = database.getConnection()) {
			xml = storeFile(c, "R-1.xml", "<Invoice/>");
			id = insertDispatch(c, "R-1", FROM, null, null, xml);
			c.commit();
		}
		InvoiceDispatchStore store = new InvoiceDispatchStore(database);

		// findFile looks the file up by dispatch id and kind; the empty PDF slot and the unused id
		// + 1 both give null.
		assertEquals(xml, store.findFile(id, FileKind.XRECHNUNG));
		assertNull(store.findFile(id, FileKind.PDF));
		assertNull(store.findFile(id + 1, FileKind.XRECHNUNG));
		Path target = folder.resolve("x.xml");
		// download writes the stored bytes to the target path, which is then compared byte for
		// byte.
		store.download(xml, target);
		assertArrayEquals("<Invoice/>".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(target));
	}

	/**
	 * Inserts a dispatch row of type WERKSTATT and status SENT and returns its generated id. A
	 * null header becomes SQL NULL through the jsonb cast, and null file ids are bound as INTEGER
	 * NULL.
	 */
	static long insertDispatch(Connection c, String invoiceNumber, OffsetDateTime createdAt, String header, Integer pdf,
			Integer xrechnung) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO invoice_dispatch (invoice_number, invoice_type, header, "
				+ "status, created_at, pdf_file_id, xrechnung_file_id) VALUES (?, 'WERKSTATT', ?::jsonb, 'SENT', ?, ?, ?) RETURNING id")) {
			ps.setString(1, invoiceNumber);
			ps.setString(2, header);
			ps.setObject(3, createdAt);
			ps.setObject(4, pdf, Types.INTEGER);
			ps.setObject(5, xrechnung, Types.INTEGER);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * Stores the content as a file_data row, then as a file_header row that points to it, and
	 * returns the header id, which is the id that dispatch rows refer to.
	 */
	private static int storeFile(Connection c, String name, String content) throws SQLException {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		int dataId;
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_data (length, \"name\", \"data\") VALUES (?, ?, ?) RETURNING id")) {
			ps.setLong(1, data.length);
			ps.setString(2, name);
			ps.setBytes(3, data);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				dataId = rs.getInt(1);
			}
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_header (plugin, company_code, file_data_id) VALUES ('Rechnungsversand', 1, ?) RETURNING id")) {
			ps.setInt(1, dataId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
