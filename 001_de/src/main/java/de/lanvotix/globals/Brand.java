package de.lanvotix.globals;

/**
 * The vehicle makes a stored file can belong to (column file_metadata.manufacturer_id).
 */
public enum Brand {

	FORD(1, "Ford"),
	JAGUAR_LAND_ROVER(2, "Jaguar Land Rover"),
	TOYOTA(3, "Toyota"),
	HYUNDAI(4, "Hyundai");

	private final int id;

	private final String name;

	Brand(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The make with this id, or null when the id is unknown. */
	public static Brand valueOf(int id) {
		for (Brand brand : values()) {
			if (brand.id == id) {
				return brand;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}
}
