package de.lanvotix.globals.invoice.dispatch;

/** The vehicle stored in the header of an invoice dispatch. */
public record InvoiceDispatchVehicle(String licensePlate, String brand, String model, String vin) {
}
