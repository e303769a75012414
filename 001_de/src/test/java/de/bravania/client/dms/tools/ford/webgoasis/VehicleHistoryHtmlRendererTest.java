/*
 * Exercises the static VehicleHistoryHtmlRenderer.render with an HTTP status, a JSON body, the
 * requested VIN and a further string, and checks the returned HTML by substring and position. The
 * cases cover a full response with every section, a system message that replaces the sections,
 * error statuses with and without messages, and bodies without vehicle data, which must raise an
 * IOException.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class VehicleHistoryHtmlRendererTest {

	@Test
	void rendersAllSectionsInOrderWithEscapingAndDates() throws IOException {
		// Single objects stand where Ford may send arrays (featureInfo, campMessage, vehSympCode).
		String json = """
				{"response": {"goasis": {
				  "vehicleInquiry": {"vehIdNbr": "WF0AXXGCHA1234567"},
				  "vehBodyDesc": {"vehDesc": "Focus <ST> & \\"Turnier\\""},
				  "vehBasicWarrInfo": {"vehBldDate": "20190315", "vehWarrStartDate": "00000000", "vehWarrStartMlg": "12"},
				  "paintDescMsg": {"paintDesc": "Rot", "paintcode": "R1"}, "soldToFleet": "N",
				  "features": {"featuresCount": "1", "featureInfo": {"family": "A", "feature": "B", "value": "Sitzheizung"}},
				  "campaignMessages": {"campMessage": {"vehCamp": {"campNbr": "21S01"}, "vehCampMsgText": {"campTextLine": "Steuergerät", "campRemedyDesc": "flashen"}}},
				  "sympCodeMessages": {"vehSympCode": {"vehSympCodeNbr": "123", "vehSympCodeDesc": "Geräusch",
				    "ssmMessage": {"vehSsmNbrMsg": {"ssmNumber": "S1", "ssmActiveDate": {"ssmActiveYear": "2021", "ssmActiveMonth": "05", "ssmActiveDay": "04"}},
				      "ssmMsgTitle": {"ssmTitleLine": "Titel"}}}},
				  "vehRepHist": {"vehRep": [{"vehRepHistClaim": {"dlrName": "A &amp; B", "repDate": "20200102"}, "vehRepHistCmnt": "Zeile 1\\nZeile 2"}]}
				}}}""";
		// This body wraps the data in a response object; the second test omits that wrapper, so
		// both layouts are accepted.
		String html = VehicleHistoryHtmlRenderer.render(200, json, "WF0AXXGCHA1234567", "123");

		String[] order = { ">Fahrzeug<", ">Technische Fahrzeugdaten<", ">Fahrzeugstatus<", ">Garantie und Abdeckung<",
				">Ausstattung (1)<", ">Offene Serviceaktionen<", ">Hinweise zum Symptomcode<", ">Reparaturhistorie<" };
		// Each title must appear after the one before; starting at -1 also fails the first title
		// if indexOf returns -1.
		int last = -1;
		for (String title : order) {
			int index = html.indexOf(title);
			assertTrue(index > last, title);
			last = index;
		}
		// Angle brackets, the ampersand and the quotes in the description come out as HTML
		// entities.
		assertTrue(html.contains("Focus &lt;ST&gt; &amp; &quot;Turnier&quot;"));
		// Dates arrive as yyyyMMdd and are shown as dd.MM.yyyy: 20190315 becomes 15.03.2019.
		assertTrue(html.contains("<td>15.03.2019</td>"));
		assertFalse(html.contains("Garantiebeginn"), "00000000 counts as absent");
		assertTrue(html.contains("<td>Rot / R1</td>"));
		// A feature row's bold label joins family and feature with a hyphen: A and B give A-B.
		assertTrue(html.contains("<b>A-B:</b></td><td>Sitzheizung</td>"));
		assertTrue(html.contains("FSA 21S01") && html.contains("Steuergerät flashen"));
		// The SSM date is built from separate fields: year 2021, month 05 and day 04 give
		// 04.05.2021.
		assertTrue(html.contains("<h3>123 - Geräusch</h3>") && html.contains("SSM S1 | 04.05.2021"));
		// An entity Ford already escaped is not escaped twice; a newline becomes <br>.
		assertTrue(html.contains("Reparatur | 02.01.2020"));
		assertTrue(html.contains("Händler: A &amp; B<br>Kommentar: Zeile 1<br>Zeile 2"));
	}

	@Test
	void vehicleSystemMessagesReplaceTheSections() throws IOException {
		String json = """
				{"goasis": {"vehSysMsg": {"content": "VIN NOT FOUND"}, "vehicleInquiry": {"vehIdNbr": "OTHERVIN"},
				  "features": {"featureInfo": {"value": "Sitzheizung"}}}}""";
		String html = VehicleHistoryHtmlRenderer.render(200, json, "WF0REQUESTED", "");

		assertTrue(html.contains("Fahrzeug konnte nicht ermittelt werden"));
		// The requested VIN and the differing VIN from the response are both shown, so a mismatch
		// is visible.
		assertTrue(html.contains("<td>WF0REQUESTED</td>") && html.contains("VIN in Ford-Antwort:</b></td><td>OTHERVIN"));
		assertTrue(html.contains("<li>VIN NOT FOUND</li>"));
		// When a system message is present, the features in the body are not rendered.
		assertFalse(html.contains("Ausstattung"));
	}

	@Test
	void errorStatusListsMessagesOnce() throws IOException {
		String json = """
				{"error": {"errorCode": "E42", "messages": ["VIN ungültig", "VIN ungültig"], "dataErrors": {"vin": "<leer>"}}}""";
		String html = VehicleHistoryHtmlRenderer.render(400, json, "X", "");

		assertTrue(html.contains("HTTP-Status: 400") && html.contains("Ford-Fehlercode:</b> E42"));
		// An equal first and last index proves that the duplicated message is listed only once.
		assertEquals(html.indexOf("<li>VIN ungültig</li>"), html.lastIndexOf("<li>VIN ungültig</li>"));
		// Values under dataErrors are listed as well and are escaped like any other text.
		assertTrue(html.contains("<li>&lt;leer&gt;</li>"));
	}

	@Test
	void errorStatusWithoutMessagesFallsBack() throws IOException {
		// Without messages, a top-level title is listed; with neither, a fixed rejection text
		// appears and the error-code line is left out.
		assertTrue(VehicleHistoryHtmlRenderer.render(503, "{\"title\": \"Service Unavailable\"}", "X", "")
				.contains("<li>Service Unavailable</li>"));
		String html = VehicleHistoryHtmlRenderer.render(500, "{}", "X", "");
		assertTrue(html.contains("<li>Ford hat die Anfrage abgelehnt.</li>"));
		assertFalse(html.contains("Ford-Fehlercode"));
	}

	@Test
	void bodyWithoutGoasisDataIsRejected() {
		// A 200 body without vehicle data and the JSON literal null both fail instead of producing
		// an empty page.
		IOException failure = assertThrows(IOException.class,
				() -> VehicleHistoryHtmlRenderer.render(200, "{\"response\": {}}", "X", ""));
		assertEquals("Die Ford-Antwort enthält keine GOASIS-Daten", failure.getMessage());
		assertThrows(IOException.class, () -> VehicleHistoryHtmlRenderer.render(200, "null", "X", ""));
	}
}
