/*
 * Declares the service identifier and name plus the per-company configuration keys for the jassy
 * integration, where each key is a template whose {company} placeholder is filled in to address
 * one company's own setting, and every key carries a @Parameter annotation marking it as a company
 * parameter.
 */
package de.bravania.shared.service.manufacturer.jassy;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	public static final String SERVICE_ID = "M110";
	public static final String SERVICE_NAME = "jassy";
	
	/**
	 * Declares a default of "false", as do the customer-sync, DMS customer creation and
	 * vehicle-import flags below, while the access URL, credential and user-id keys declare no
	 * default.
	 */
	@Parameter(defaultValue = "false", companyParameter = true)
	public static final String JASSY_ENABLE = "company[{company}].jassy.enabled";
	
	@Parameter(companyParameter = true)
	public static final String JASSY_ACCESS_URL = "company[{company}].jassy.access.url";
	
	/**
	 * Two separate credential pairs follow: an HTTP user and password, then a jassy user and
	 * password.
	 */
	@Parameter(companyParameter = true)
	public static final String JASSY_ACCESS_AUTH_HTTP_USER = "company[{company}].jassy.access.auth.http.user";
	
	@Parameter(companyParameter = true)
	public static final String JASSY_ACCESS_AUTH_HTTP_PASS = "company[{company}].jassy.access.auth.http.pass";
	
	@Parameter(companyParameter = true)
	public static final String JASSY_ACCESS_AUTH_JASSY_USER = "company[{company}].jassy.access.auth.jassy.user";
	
	@Parameter(companyParameter = true)
	public static final String JASSY_ACCESS_AUTH_JASSY_PASS = "company[{company}].jassy.access.auth.jassy.pass";
	
	@Parameter(defaultValue = "false", companyParameter = true)
	public static final String JASSY_CUSTOMERSYNC_ENABLE = "company[{company}].jassy.customersync.enabled";

	@Parameter(companyParameter = true)
	public static final String JASSY_CUSTOMERSYNC_CREATECUSTOMERJASSYUSERID = "company[{company}].jassy.customersync.createcustomer-jassy-userId";
	
	@Parameter(defaultValue = "false", companyParameter = true)
	public static final String JASSY_CUSTOMERSYNC_CREATEDMSCUSTOMER_ENABLE = "company[{company}].jassy.customersync.dms-createcustomer.enabled";

	@Parameter(defaultValue = "false", companyParameter = true)
	public static final String JASSY_VEHICLEIMPORTSYNC_ENABLE = "company[{company}].jassy.vehicleimportsync.enabled";

}
