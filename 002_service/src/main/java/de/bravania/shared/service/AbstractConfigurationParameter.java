package de.bravania.shared.service;

public interface AbstractConfigurationParameter {
	
	String GLOBAL_SERVICE_IDS_M006 = "M006";
	String GLOBAL_SERVICE_IDS_M011 = "M011";
	String GLOBAL_SERVICE_IDS_M012 = "M012";
	String GLOBAL_SERVICE_IDS_M015 = "M015";
	String GLOBAL_SERVICE_IDS_M017 = "M017";
	String GLOBAL_SERVICE_IDS_M044 = "M044";
	
	String GLOBAL_SERVICE_IDS_M101 = "M101";
	String GLOBAL_SERVICE_IDS_M102 = "M102";
	String GLOBAL_SERVICE_IDS_M103 = "M103";
	
	String GLOBAL_SERVICE_HELLOWORLD_I100 = "I100";
	
	String GLOBAL_SERVICE_IDS_I101 = "I101";
	String GLOBAL_SERVICE_IDS_I102 = "I102";
	String GLOBAL_SERVICE_IDS_I103 = "I103";
	
	/**
	 * Only array member here; every other constant is a String.
	 */
	char[] PSK = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'R' };
	
}
