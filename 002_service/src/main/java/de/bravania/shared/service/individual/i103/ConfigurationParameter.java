/*
 * Names service I103 and marks three database keys with @Parameter.
 */
package de.bravania.shared.service.individual.i103;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {
	/**
	 * Same value as GLOBAL_SERVICE_IDS_I103 in AbstractConfigurationParameter.
	 */
	String SERVICE_ID = "I103";
	String SERVICE_NAME = "HelpdeskSyncService";
	
	@Parameter
	String DATABASE_HOST = "db-host";
	
	@Parameter
	String DATABASE_USER = "db-user";
	
	@Parameter
	String DATABASE_PASS = "db-pass";
	
}
