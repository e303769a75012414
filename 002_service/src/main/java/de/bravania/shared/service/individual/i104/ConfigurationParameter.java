package de.bravania.shared.service.individual.i104;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {
	
	String SERVICE_ID = "I104";
	String SERVICE_NAME = "BrennholtExportService";
	
	/** Täglicher Export der Firma aktiviert ("true"/"false"). */
	@Parameter(defaultValue = "false", companyParameter = true)
	String EXPORT_ENABLED = "company[{company}].enabled";
	
	/** Uhrzeit des täglichen Exports der Firma (HH:mm). */
	@Parameter(defaultValue = "21:00", companyParameter = true)
	String EXPORT_TIME = "company[{company}].export-time";
	
}
