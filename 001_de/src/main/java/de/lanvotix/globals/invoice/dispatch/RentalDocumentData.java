package de.lanvotix.globals.invoice.dispatch;

import java.time.LocalDate;

/** Data of a rental document, as far as the invoice dispatch header carries it. */
public final class RentalDocumentData {

	private RentalDocumentData() {
	}

	/** The rental period and the rented vehicle's number. */
	public record Rental(LocalDate from, LocalDate until, String vehicleNumber) {
	}
}
