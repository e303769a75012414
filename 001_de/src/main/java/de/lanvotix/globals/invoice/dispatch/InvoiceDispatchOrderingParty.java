package de.lanvotix.globals.invoice.dispatch;

/** The ordering party stored in the header of an invoice dispatch. */
public record InvoiceDispatchOrderingParty(String number, String name1, String name2, String postalCode,
		String city, String country) {
}
