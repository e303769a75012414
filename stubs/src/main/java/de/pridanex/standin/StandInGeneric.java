// Stand-in for the PridaNex server: its service Generic (JSON {target, method, params} answered with
// {result} or {errorCode, message}).
package de.pridanex.standin;

import de.bravania.shared.communication.generic.server.core.ServerCoreServiceConstants;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modules of the stand-in's Generic service: {@code core} (get/setConfiguration, stored per service
 * id in {@code <standin.data>/configuration/<id>.json}), {@code Individual::I104} and
 * {@code Individual::I105} (manualExport) and {@code Core::DatabaseFileUpload} (uploadDatabaseFiles
 * to {@code <standin.data>/nordwerk/}).
 */
class StandInGeneric {
	private static final Logger LOG = LoggerFactory.getLogger(StandInGeneric.class);

	static final String SERVICE_NAME = "Generic";

	private final Properties settings;
	private final Path dataFolder;

	StandInGeneric(Properties settings, Path dataFolder) {
		this.settings = settings;
		this.dataFolder = dataFolder;
	}

	byte[] handle(ConnectionSession session, byte[] data) {
		JSONObject request = new JSONObject(new String(data, StandardCharsets.UTF_8));
		String target = request.getString("target");
		String method = request.getString("method");
		JSONObject params = request.optJSONObject("params", new JSONObject());
		LOG.info("Generic {}/{} von Mitarbeiter {}", target, method, request.opt("employeeId"));
		JSONObject answer;
		try {
			answer = new JSONObject().put("result", dispatch(session, target, method, params));
		} catch (GenericException e) {
			LOG.warn("Generic {}/{}: {} {}", target, method, e.getErrorCode(), e.getMessage());
			answer = new JSONObject().put("errorCode", e.getErrorCode().name()).put("message", e.getMessage());
		} catch (IOException | SQLException | RuntimeException e) {
			LOG.error("Generic {}/{} fehlgeschlagen", target, method, e);
			answer = new JSONObject().put("errorCode", ErrorCode.GENERAL_ERROR.name()).put("message", e.getMessage());
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private JSONObject dispatch(ConnectionSession session, String target, String method, JSONObject params)
			throws GenericException, IOException, SQLException {
		switch (target) {
			case ServerCoreServiceConstants.ServiceName:
				if (method.equals(ServerCoreServiceConstants.GetConfiguration))
					return loadConfiguration(params.getString("serviceId"));
				if (method.equals(ServerCoreServiceConstants.SetConfiguration))
					return storeConfiguration(params.getString("serviceId"), params.getJSONObject("configuration"));
				break;
			case "Individual::I104", "Individual::I105":
				if (method.equals("manualExport")) {
					LOG.info("{}: manueller Export für Firma {}", target, params.get("company"));
					return new JSONObject().put("company", params.get("company"));
				}
				break;
			case ServerCoreServiceConstants.DATABASE_FILE_UPLOAD_TARGET:
				if (method.equals(ServerCoreServiceConstants.UPLOAD_DATABASE_FILES))
					return uploadDatabaseFiles(session, params.getJSONArray("fileIds"),
							params.has("progressChannelId") ? params.getInt("progressChannelId") : null);
				break;
			default:
				throw new GenericException(ErrorCode.NO_SUCH_MODUL, "Unbekanntes Modul: " + target);
		}
		throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Unbekannte Methode: " + target + "/" + method);
	}

	private Path configurationFile(String serviceId) {
		return dataFolder.resolve("configuration").resolve(serviceId + ".json");
	}

	private synchronized JSONObject loadConfiguration(String serviceId) throws IOException {
		Path file = configurationFile(serviceId);
		return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
	}

	private synchronized JSONObject storeConfiguration(String serviceId, JSONObject values) throws IOException {
		JSONObject stored = loadConfiguration(serviceId);
		JSONArray results = new JSONArray();
		for (String key : values.keySet()) {
			stored.put(key, values.get(key));
			results.put(new JSONObject().put("key", key).put("result", 0));
		}
		Path file = configurationFile(serviceId);
		Files.createDirectories(file.getParent());
		Files.writeString(file, stored.toString(2));
		LOG.info("Konfiguration {}: {} Werte gespeichert", serviceId, values.length());
		return new JSONObject().put("results", results);
	}

	private record LoadedFile(String name, byte[] data) {
	}

	private JSONObject uploadDatabaseFiles(ConnectionSession session, JSONArray fileIds, Integer channel)
			throws GenericException, IOException, SQLException {
		StandInServer.setProgress(session, channel, 1, "Dateien werden aus der Datenbank gelesen", true, 0, 0, 0, fileIds.length() + " Dateien");
		List<LoadedFile> files = new ArrayList<>();
		long total = 0;
		try (Connection connection = DriverManager.getConnection(settings.getProperty("db.url"), settings.getProperty("db.user"),
				settings.getProperty("db.password"));
				PreparedStatement statement = connection.prepareStatement("SELECT h.enable_compression, d.\"name\", d.\"data\" FROM file_header h "
						+ "JOIN file_data d ON d.id = h.file_data_id WHERE h.id = ?")) {
			for (int i = 0; i < fileIds.length(); i++) {
				int id = fileIds.getInt(i);
				statement.setInt(1, id);
				try (ResultSet rs = statement.executeQuery()) {
					if (!rs.next())
						throw new GenericException(ErrorCode.GENERAL_ERROR, "Datei " + id + " ist nicht in der Datenbank");
					byte[] data = rs.getBytes(3);
					if (rs.getBoolean(1)) {
						try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
							data = in.readAllBytes();
						}
					}
					files.add(new LoadedFile(rs.getString(2), data));
					total += data.length;
				}
			}
		}
		Path target = dataFolder.resolve("nordwerk");
		Files.createDirectories(target);
		long done = 0;
		for (LoadedFile file : files) {
			Files.write(target.resolve(file.name()), file.data());
			done += file.data().length;
			StandInServer.setProgress(session, channel, 2, "Übertrage " + file.name(), false, 0, total, done, null);
		}
		LOG.info("{} Datenbankdateien nach {} geschrieben", files.size(), target);
		return new JSONObject().put("files", files.size());
	}
}
