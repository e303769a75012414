/*
 * Immutable value that pairs a company code with a display name; both fields are set once in the
 * constructor.
 */
package de.bravania.shared.dto;

/**
 * Eine Firma aus der Tabelle {@code company}.
 */
public class CompanyDto {

	private final int companyCode;

	private final String name;

	public CompanyDto(int companyCode, String name) {
		this.companyCode = companyCode;
		this.name = name;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public String getName() {
		return name;
	}
}
