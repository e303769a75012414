package de.bravania.shared.service;

/**
 * Basis der Konfigurationsschlüssel der Dienste, deren Einstellungen am Server gespeichert und im
 * Client bearbeitet werden.
 */
public interface AbstractDynamicServiceConfigurationParameter extends AbstractConfigurationParameter {

}
