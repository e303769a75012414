package de.bravania.shared.service;

import java.util.Map;

/**
 * Ids of the services this project defines.
 */
public final class GlobalServiceIDs {

	private GlobalServiceIDs() {
	}

	/**
	 * Service id to service name, for example "I104" to "BrennholtExportService".
	 */
	public static final class ServiceIDToNameMap {

		private static final Map<String, String> NAMES = Map.of(
				de.bravania.shared.service.individual.i103.ConfigurationParameter.SERVICE_ID, de.bravania.shared.service.individual.i103.ConfigurationParameter.SERVICE_NAME,
				de.bravania.shared.service.individual.i104.ConfigurationParameter.SERVICE_ID, de.bravania.shared.service.individual.i104.ConfigurationParameter.SERVICE_NAME,
				de.bravania.shared.service.individual.i105.ConfigurationParameter.SERVICE_ID, de.bravania.shared.service.individual.i105.ConfigurationParameter.SERVICE_NAME,
				// The jassy ConfigurationParameter lives in 001_de, which this module does not see.
				"M110", "jassy");

		private ServiceIDToNameMap() {
		}

		/** The name of the service with this id, or null when the id is not one of ours. */
		public static String get(String serviceId) {
			return NAMES.get(serviceId);
		}
	}
}
