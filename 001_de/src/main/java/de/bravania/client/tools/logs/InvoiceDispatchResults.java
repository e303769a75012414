package de.bravania.client.tools.logs;

import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchOrderingParty;
import de.lanvotix.globals.invoice.dispatch.InvoiceDispatchVehicle;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Pure helper for the invoice dispatch results view — free-text search over
 * every searchable field of an entry, plus pagination.
 */
final class InvoiceDispatchResults {

    /** Entries per results page. */
    static final int PAGE_SIZE = 50;

    /**
     * Any character other than an ASCII letter or digit is removed before plates are compared, so
     * "M-AB 123" and "mab123" match each other.
     */
    private static final Pattern PLATE_SEPARATORS = Pattern.compile("[^a-zA-Z0-9]");

    private InvoiceDispatchResults() {
    }

    /**
     * Entries matching {@code query}, in the given order — or in stable
     * (store) order when {@code order} is null.
     */
    static List<InvoiceDispatchStore.Entry> filter(List<InvoiceDispatchStore.Entry> entries, String query,
            Comparator<InvoiceDispatchStore.Entry> order) {
        Stream<InvoiceDispatchStore.Entry> matching = entries.stream().filter(matcher(query));
        return order == null ? matching.toList() : matching.sorted(order).toList();
    }

    private static Predicate<InvoiceDispatchStore.Entry> matcher(String query) {
        final String needle = lower(query).strip();
        // If the query has only separators, this is empty. The plate check below is skipped then,
        // because an empty needle would match every plate.
        final String plateNeedle = plate(needle);
        return entry -> {
            // An empty or blank query matches every entry.
            if (needle.isEmpty() || lower(entry.invoiceNumber()).contains(needle)) {
                return true;
            }
            InvoiceDispatchStore.Header header = entry.header();
            // Without a header, only the invoice number can match.
            if (header == null) {
                return false;
            }
            if (lower(header.orderNumber()).contains(needle)) {
                return true;
            }
            InvoiceDispatchOrderingParty party = header.party();
            if (party != null && joined(party.name1(), party.name2()).contains(needle)) {
                return true;
            }
            InvoiceDispatchVehicle vehicle = header.vehicle();
            return vehicle != null
                    && (joined(vehicle.brand(), vehicle.model()).contains(needle)
                            || lower(vehicle.vin()).contains(needle)
                            || (!plateNeedle.isEmpty() && plate(vehicle.licensePlate()).contains(plateNeedle)));
        };
    }

    private static String joined(String first, String second) {
        // Both parts are stripped and then joined with one space, so "vw golf" can match brand
        // plus model. A missing part leaves no extra space.
        return (lower(first).strip() + " " + lower(second).strip()).strip();
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private static String plate(String value) {
        return lower(PLATE_SEPARATORS.matcher(value == null ? "" : value).replaceAll(""));
    }

    /** Number of pages needed for {@code count} entries; always at least one. */
    static int pageCount(int count) {
        // For example, 0 gives 1, 50 gives 1, 51 gives 2 and 100 gives 2.
        return count == 0 ? 1 : (count - 1) / PAGE_SIZE + 1;
    }

    /**
     * The entries on the zero-based page {@code pageIndex}. An out-of-range
     * index is clamped to the valid range, so stale page indexes never throw.
     */
    static List<InvoiceDispatchStore.Entry> page(List<InvoiceDispatchStore.Entry> entries, int pageIndex) {
        int pages = pageCount(entries.size());
        // For an empty list, pages is 1 and page is 0, so subList(0, 0) returns an empty list.
        int page = Math.max(0, Math.min(pageIndex, pages - 1));
        int from = page * PAGE_SIZE;
        return entries.subList(from, Math.min(from + PAGE_SIZE, entries.size()));
    }
}
