package de.bravania.client.dms;

import de.bravania.client.dms.session.DMSSession;
import de.bravania.shared.db.Database;
import de.bravania.shared.dto.CompanyDto;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Die Umgebung des DMS: Firmen, Verzeichnisse und laufende Sitzungen.
 */
public class DMSEnvironment {

	private final Database database;

	private final File basePath;

	private final List<DMSSession> runningSessions = new CopyOnWriteArrayList<>();

	/**
	 * @param database Datenbank mit der Tabelle {@code company}
	 * @param basePath Basisverzeichnis (Einstellung {@code kfz3000.path})
	 */
	public DMSEnvironment(Database database, File basePath) {
		this.database = database;
		this.basePath = basePath;
	}

	/**
	 * @return alle Firmen, nach Firmennummer sortiert
	 * @throws DMSException wenn die Datenbankabfrage fehlschlägt
	 */
	public List<CompanyDto> getCompanies() throws DMSException {
		List<CompanyDto> companies = new ArrayList<>();
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT company_code, name FROM company ORDER BY company_code");
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				companies.add(new CompanyDto(resultSet.getInt(1), resultSet.getString(2)));
			}
		} catch (SQLException ex) {
			throw new DMSException("Die Firmen konnten nicht gelesen werden", ex);
		}
		return companies;
	}

	public File getBasePath() {
		return basePath;
	}

	/**
	 * @return das Verzeichnis {@code tmp} unter dem Basisverzeichnis
	 */
	public File getTmpPath() {
		return new File(basePath, "tmp");
	}

	/**
	 * @return die laufenden Sitzungen (die Liste, in die der Start seine Sitzung einträgt)
	 */
	public List<DMSSession> getRunningSessions() {
		return runningSessions;
	}
}
