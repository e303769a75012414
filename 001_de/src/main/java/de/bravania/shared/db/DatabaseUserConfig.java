package de.bravania.shared.db;

import de.fernausoft.commons.config.AbstractStringBasedConfig;
import de.fernausoft.commons.config.ConfigException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Stellt die Möglichkeit, Einstellungswerte des aktuellen Nutzers in der
 * Datenbank zu speichern.
 */
public class DatabaseUserConfig extends AbstractStringBasedConfig {
	/** Logger der Klasse */
	private static Logger logger = Logger.getLogger(DatabaseUserConfig.class);
	
	/**
	 * ID und Wert eines aus der Datenbank geladenen Einstellungswertes
	 */
	private static class IdValue {
		int id;
		String value;
		static IdValue Create(int id, String value) {
			IdValue v = new IdValue();
			v.id = id;
			v.value = value;
			return v;
		}
	}
	
	private Database database;
	
	/** ID der zuständigen Firma */
	private int company = -1;
	
	/** ID des zuständigen Mitarbeiters */
	private int employeeId;
	
	/** aktueller Hostname */
	private String hostname;
	
	/**
	 * Konstruktor der Klasse.
	 * 
	 * @param database Datenbankverbindung
	 * @param company ID der zuständigen Firma
	 * @param employeeId ID des zuständigen Mitarbeiters
	 * @param hostname aktueller Hostname
	 */
	public DatabaseUserConfig(Database database, int company, int employeeId, String hostname) {
		this.database = database;
		
		this.company = company;
		this.employeeId = employeeId;
		this.hostname = hostname;
	}

	/**
	 * Setzt den Einstellungswert für \a key auf \a value.
	 * 
	 * @param key	Schlüssel des Einstellungswert.
	 * @param value	Neuer Wert für den Einstellungswert.
	 * @return		Vorheriger Wert des Einstellungswertes. 
	 * @throws ConfigException		Fehler während des Speicherns des Einstellungswertes.
	 */
	@Override
	protected String setProperty(String key, String value) throws ConfigException {
		// The "{company}" placeholder is only substituted for a non-negative company; with a
		// negative ID the key is stored and looked up with the literal placeholder.
		if(company >= 0) {
			key = key.replace("{company}", "" + company);
		}
		
		// Returns an empty string, not null, when the key did not exist yet, unlike
		// deleteProperty.
		String previousValue = "";
		
		int col = 1;
		try(Connection connection = database.getConnection()) {
			// The lookup decides between UPDATE of the found row and INSERT of a new row, so a key
			// is updated in place rather than duplicated.
			IdValue result = getPropertyWithConnection(connection, key);
			if(result != null) {
				previousValue = result.value;
				try (PreparedStatement statement = connection.prepareStatement(String.format(
						"UPDATE %s SET property_value=?, lastchange=NOW() WHERE id = ?", 
						"user_property"
						));
				) {							
					col = 1;
					statement.setString(col++, value);
					statement.setInt(col++, result.id);
					statement.executeUpdate();
				}
			} else {
				try (PreparedStatement statement = connection.prepareStatement(String.format(
						"INSERT INTO %s (employee_id, company_code, hostname, property_key, property_value, lastchange) " +
						"VALUES (?,?,?,?,?,NOW())", 
						"user_property"
						));
				) {
					col = 1;
					statement.setInt(col++, employeeId);
					statement.setInt(col++, company);					
					statement.setString(col++, hostname);					
					statement.setString(col++, key);
					statement.setString(col++, value);
					statement.executeUpdate();
				}
			}
			// Commits on the same connection the lookup and write used, so both count as one unit.
			connection.commit();
		} catch (SQLException ex) {
			// The SQLException is logged and rethrown as ConfigException, so callers only see
			// ConfigException.
			logger.error("Fehler während der Datenbankabfrage: " + ex.getLocalizedMessage(), ex); 
			throw(new ConfigException("Fehler in der Datenbankverbindung", ex));			
		} 
		
		return previousValue;
	}
	
	/**
	 * Löscht den Einstellungswert \a key.
	 * 
	 * @param key					Schlüssel des gesuchten Einstellungswertes.
	 * @return						Vorheriger Wert des Einstellungswerts - oder \b null wenn wert nicht vorhanden.
	 * @throws ConfigException		Fehler während des Löschens des Einstellungswertes.
	 */
	@Override
	protected String deleteProperty(String key) throws ConfigException {		
		if(company >= 0) {
			key = key.replace("{company}", "" + company);
		}
		
		String previousValue = null;
		try(Connection connection = database.getConnection()) {
			IdValue result = getPropertyWithConnection(connection, key);
			if(result != null) {
				previousValue = result.value;
				
				try (PreparedStatement statement = connection.prepareStatement(String.format("DELETE FROM %s WHERE id = ?", 
						"user_property"
						));
				) {							
					statement.setInt(1, result.id);
					statement.executeUpdate();
				}
			}
			
			// Commit runs even when nothing was deleted.
			connection.commit();
		} catch (SQLException ex) {
			logger.error("Fehler während der Datenbankabfrage: " + ex.getLocalizedMessage(), ex); 
			throw(new ConfigException("Fehler in der Datenbankverbindung", ex));			
		} 
		
		return previousValue;
	}
	
	/**
	 * Ließt den Einstellungswert \a key.
	 * 
	 * @param	key					Schlüssel des gesuchten Einstellungswertes.
	 * @return						Wert des Einstellungswertes \a key - oder \b null wenn kein Wert vorhanden.
	 * @throws ConfigException		Fehler während des Auslesens des Einstellungswertes.
	 */
	@Override
	protected String getProperty(String key) throws ConfigException {		
		if(company >= 0) {
			key = key.replace("{company}", "" + company);
		}
		
		String property = null;
		try(Connection connection = database.getConnection()) {
			IdValue result = getPropertyWithConnection(connection, key);
			if(result != null) {
				property = result.value;
			}
		} catch (SQLException ex) {
			logger.error("Fehler während der Datenbankabfrage: " + ex.getLocalizedMessage(), ex); 
			throw(new ConfigException("Fehler in der Datenbankverbindung", ex));			
		} 
		
		return property;
	}
	
	/**
	 * Looks up the row matching this employee, company, hostname and key; returns null when there
	 * is none.
	 */
	private IdValue getPropertyWithConnection(Connection connection, String key) throws SQLException {
		int col = 1;
		String sql = null;
		// A NULL hostname needs its own query with IS NULL, because "hostname = ?" bound to NULL
		// never matches a row in SQL.
		if(hostname == null) {
			sql = String.format(
					"SELECT id, property_value FROM %s WHERE employee_id = ? AND company_code = ? AND hostname IS NULL AND property_key=?",
					"user_property"
			);
		} else {
			sql = String.format(
					"SELECT id, property_value FROM %s WHERE employee_id = ? AND company_code = ? AND hostname = ? AND property_key=?",
					"user_property"
			);
		}
		
		try (PreparedStatement statement = connection.prepareStatement(sql);) {
			statement.setInt(col++, employeeId);
			statement.setInt(col++, company);
			// Parameter positions shift with the hostname: the key is bound as the third parameter
			// when hostname is null, otherwise as the fourth.
			if(hostname != null) {
				statement.setString(col++, hostname);
			}
			statement.setString(col++, key);
			ResultSet resultSet = statement.executeQuery();
			// Only the first matching row is used; without ORDER BY, which row wins among
			// duplicates is not fixed.
			if (resultSet.next() == false) {
				return null;
			}
			return IdValue.Create(resultSet.getInt(1), resultSet.getString(2));
		}
	}
}
