/*
 * Checks the static helpers of InvoiceDispatchResults on entries built in memory. filter matches a
 * quick-search text against licence plates, ignoring case, spaces and hyphens, and orders the kept
 * entries with the comparator passed in. pageCount and page split a list into pages and clamp page
 * indexes that are out of range.
 */
package de.bravania.client.tools.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import de.bravania.client.tools.logs.InvoiceDispatchStore.Entry;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Files;
import de.bravania.client.tools.logs.InvoiceDispatchStore.Header;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;

class InvoiceDispatchResultsTest {

	private static final Entry FIRST = entry("R-1", "M-AB 123");
	private static final Entry SECOND = entry("R-2", "HH-X 9");

	@Test
	void filterFindsPlatesWithAndWithoutSeparators() {
		// "mab123" matches "M-AB 123" only once the hyphen and space are dropped and case is
		// ignored, and "HH-X 9" does not match; a null comparator is accepted.
		assertEquals(List.of(FIRST), InvoiceDispatchResults.filter(List.of(FIRST, SECOND), "mab123", null));
		assertEquals(List.of(FIRST), InvoiceDispatchResults.filter(List.of(FIRST, SECOND), " m ab-12 ", null));
	}

	@Test
	void blankQueryKeepsEveryEntryInTheGivenOrder() {
		Comparator<Entry> descending = Comparator.comparing(Entry::invoiceNumber).reversed();
		assertEquals(List.of(SECOND, FIRST), InvoiceDispatchResults.filter(List.of(FIRST, SECOND), "  ", descending));
	}

	@Test
	void pageClampsOutOfRangeIndexes() {
		// 120 entries give three pages of 50: page 7 clamps to the last page (indexes 100 to 119)
		// and -1 to the first, and an empty list still counts as one page.
		List<Entry> entries = IntStream.range(0, 120).mapToObj(number -> entry("R-" + number, null)).toList();
		assertEquals(3, InvoiceDispatchResults.pageCount(entries.size()));
		assertEquals(1, InvoiceDispatchResults.pageCount(0));
		assertEquals(entries.subList(100, 120), InvoiceDispatchResults.page(entries, 7));
		assertEquals(entries.subList(0, 50), InvoiceDispatchResults.page(entries, -1));
		assertTrue(InvoiceDispatchResults.page(List.of(), 2).isEmpty());
	}

	/**
	 * Builds a minimal entry in which only the invoice number, the vehicle plate in the header and
	 * the status "SENT" are set; the plate may be null.
	 */
	private static Entry entry(String invoiceNumber, String plate) {
		Header header = new Header(null, null, null, new InvoiceDispatchVehicle(plate, "VW", "Golf", null), null, null,
				null, null, null);
		return new Entry(1, invoiceNumber, null, null, header, false, null, new Files(null, null, null, null), "SENT",
				null, null, null, null, null, null, null, null, null);
	}
}
