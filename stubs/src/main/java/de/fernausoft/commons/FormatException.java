// Stand-in for de.fernausoft.commons.FormatException (fernausoft commons library): a checked
// exception for input that does not have the expected form.
package de.fernausoft.commons;

public class FormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormatException(String message) {
		super(message);
	}
}
