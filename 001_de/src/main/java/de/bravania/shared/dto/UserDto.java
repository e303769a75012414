/*
 * Immutable value that holds an employee id, a display name and a flag for an internal
 * administrator login, all fixed at construction.
 */
package de.bravania.shared.dto;

/**
 * Der angemeldete Mitarbeiter.
 */
public class UserDto {

	private final int employeeId;

	private final String name;

	private final boolean internalAdmin;

	public UserDto(int employeeId, String name, boolean internalAdmin) {
		this.employeeId = employeeId;
		this.name = name;
		this.internalAdmin = internalAdmin;
	}

	public int getEmployeeId() {
		return employeeId;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return {@code true} bei einer internen Administrator-Anmeldung
	 */
	public boolean isInternalAdmin() {
		return internalAdmin;
	}
}
