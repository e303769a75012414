package de.lanvotix.globals;

/**
 * The interfaces a stored file can belong to (column file_metadata.interface_id).
 */
public enum Interface {

	ID0248(248, "Ford FHD Sales");

	private final int id;

	private final String name;

	Interface(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The interface with this id, or null when the id is unknown. */
	public static Interface valueOf(int id) {
		for (Interface iface : values()) {
			if (iface.id == id) {
				return iface;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}
}
