/*
 * Turns a Ford GOASIS JSON response into one German HTML page for display. render parses the text
 * and chooses one of three page shapes: an HTTP error page, a page listing vehicle system
 * messages, or the full vehicle report. For the full report, it calls the append* section writers
 * in a fixed order into one StringBuilder, between appendDocumentStart and appendDocumentEnd.
 * Every value is read through text(), which flattens scalars, arrays and "content" wrappers into
 * newline-joined strings. Rows and sections whose values are blank or not meaningful are dropped.
 * All displayed text passes through escapeHtml, and the only shared state is the static
 * ObjectMapper.
 */
package de.bravania.client.dms.tools.ford.webgoasis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class VehicleHistoryHtmlRenderer {

    /**
     * Reused by every render call. It is only used for readTree and is never reconfigured, so one
     * instance can be shared.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Holds only static helpers, so no instances are created.
     */
    private VehicleHistoryHtmlRenderer() {
    }

    /**
     * The body is parsed before the status is checked, so an error response whose body is not JSON
     * fails here with an IOException instead of producing the error page. A literal JSON null body
     * is rejected the same way.
     */
    static String render(int httpStatus, String rawResponse, String requestedVin, String requestedSymptomCd) throws IOException {
        final JsonNode root = OBJECT_MAPPER.readTree(rawResponse);
        if (root == null || root.isNull()) {
            throw new IOException("Die Ford-Antwort enthält keine JSON-Daten");
        }

        // Any status outside 200–299, including redirects, goes to the error page built from the
        // parsed body.
        if (!(httpStatus >= 200 && httpStatus < 300)) {
            return renderError(httpStatus, root);
        }

        final JsonNode goasis = findGoasis(root);
        // path() never returns null, so a missing node here means neither response.goasis nor a
        // top-level goasis exists.
        if (goasis.isMissingNode() || goasis.isNull()) {
            throw new IOException("Die Ford-Antwort enthält keine GOASIS-Daten");
        }

        final List<String> vehicleSystemMessages = new ArrayList<>();
        // Any non-blank vehSysMsg text replaces the whole report, even when other vehicle data is
        // present in the response.
        collectText(goasis.path("vehSysMsg"), vehicleSystemMessages);
        if (!vehicleSystemMessages.isEmpty()) {
            return renderVehicleSystemMessages(goasis, requestedVin, vehicleSystemMessages);
        }

        // The order of these calls is the order of the sections on the page. The capacity is only
        // an initial size.
        final StringBuilder html = new StringBuilder(8192);
        appendDocumentStart(html, "Ford GOASIS Fahrzeuginformation");
        appendVehicleInformation(html, goasis, requestedVin, requestedSymptomCd);
        appendVehicleStatus(html, goasis);
        appendWarrantyInformation(html, goasis);
        appendFeatures(html, goasis.path("features"));
        appendCampaigns(html, goasis.path("campaignMessages"));
        appendSymptomInformation(html, goasis.path("sympCodeMessages"), requestedSymptomCd);
        appendRepairHistory(html, goasis.path("vehRepHist"));
        appendDocumentEnd(html);
        return html.toString();
    }

    /**
     * Builds the short page used when Ford returned system messages instead of vehicle data. It
     * shows the requested VIN, the VIN Ford echoed if it differs, and the messages as a bullet
     * list.
     */
    private static String renderVehicleSystemMessages(JsonNode goasis, String requestedVin, List<String> messages) {
        final StringBuilder html = new StringBuilder(2048);
        appendDocumentStart(html, "Ford GOASIS Fahrzeuginformation");
        appendSectionTitle(html, "Fahrzeug konnte nicht ermittelt werden");
        html.append("<table width='100%' cellpadding='3' cellspacing='0'>");
        appendRow(html, "Angefragte VIN", requestedVin);
        final String responseVin = text(goasis, "vehicleInquiry", "vehIdNbr");
        // text() returns "" rather than null, so this comparison cannot throw. If the two VINs
        // match, only the requested one is shown.
        if (!responseVin.equals(requestedVin)) {
            appendRow(html, "VIN in Ford-Antwort", responseVin);
        }
        html.append("</table>");
        appendSectionTitle(html, "Ford-Rückmeldung");
        html.append("<ul>");
        for (String message : messages) {
            html.append("<li>").append(escapeHtml(message)).append("</li>");
        }
        html.append("</ul>");
        appendDocumentEnd(html);
        return html.toString();
    }

    /**
     * Prefers the nested response.goasis node and falls back to a top-level goasis node. It
     * returns a MissingNode when both are absent, which the caller checks.
     */
    private static JsonNode findGoasis(JsonNode root) {
        final JsonNode goasis = root.path("response").path("goasis");
        return goasis.isMissingNode() ? root.path("goasis") : goasis;
    }

    /**
     * Always shows the HTTP status. The Ford error code is shown only when present. At least one
     * message is always shown, because readErrorMessages never returns an empty list.
     */
    private static String renderError(int httpStatus, JsonNode root) {
        final List<String> messages = readErrorMessages(root);
        final StringBuilder html = new StringBuilder(1024);
        appendDocumentStart(html, "Ford GOASIS Fahrzeuginformation");
        appendSectionTitle(html, "Fehler");
        html.append("<p><b>HTTP-Status: ").append(httpStatus).append("</b></p>");
        final String errorCode = text(root, "error", "errorCode");
        if (!isBlank(errorCode)) {
            html.append("<p><b>Ford-Fehlercode:</b> ").append(escapeHtml(errorCode)).append("</p>");
        }
        html.append("<p><b>Ford-Rückmeldung:</b></p><ul>");
        for (String message : messages) {
            html.append("<li>").append(escapeHtml(message)).append("</li>");
        }
        html.append("</ul>");
        appendDocumentEnd(html);
        return html.toString();
    }

    /**
     * Collects every scalar under error.messages and error.dataErrors, at any depth and without
     * duplicates. If none are found, it falls back to the first non-blank of several single
     * fields, and finally to a fixed German sentence.
     */
    private static List<String> readErrorMessages(JsonNode root) {
        final List<String> messages = new ArrayList<>();
        collectErrorValues(root.path("error").path("messages"), messages);
        collectErrorValues(root.path("error").path("dataErrors"), messages);
        if (messages.isEmpty()) {
            final String fallback = firstNonBlank(
                    text(root, "error", "message"),
                    text(root, "Error"),
                    text(root, "error"),
                    text(root, "message"),
                    text(root, "msgDesc"),
                    text(root, "title"),
                    "Ford hat die Anfrage abgelehnt.");
            messages.add(fallback);
        }
        return messages;
    }

    /**
     * Recursive walk. Unlike collectText, it descends into every child of an object, not only
     * "content". Values are deduplicated by exact, unstripped text.
     */
    private static void collectErrorValues(JsonNode node, List<String> messages) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return;
        }
        if (node.isValueNode()) {
            final String value = node.asText();
            if (!isBlank(value) && !messages.contains(value)) {
                messages.add(value);
            }
            return;
        }
        node.forEach(item -> collectErrorValues(item, messages));
    }

    /**
     * Builds three row groups. Each group becomes a table section only if at least one row has a
     * meaningful value. In each firstNonBlank chain, the first argument has priority: for the VIN,
     * the one in the response wins over the requested one.
     */
    private static void appendVehicleInformation(StringBuilder html, JsonNode goasis, String requestedVin, String requestedSymptomCd) {
        StringBuilder vehicle = new StringBuilder();
        appendRow(vehicle, "VIN", firstNonBlank(text(goasis, "vehicleInquiry", "vehIdNbr"), requestedVin));
        appendRow(vehicle, "Fahrzeug", firstNonBlank(text(goasis, "vehBodyDesc", "vehDesc"), text(goasis, "vehDescGoasis")));
        appendRow(vehicle, "Modelljahr", text(goasis, "vehicleDescription", "modelYear"));
        // formatDate turns eight digits yyyymmdd into dd.mm.yyyy, for example "12345678" into
        // "78.56.1234".
        appendRow(vehicle, "Baudatum", formatDate(text(goasis, "vehBasicWarrInfo", "vehBldDate")));
        // The symptom code is taken from the request, not from the response.
        appendRow(vehicle, "Symptomcode", requestedSymptomCd);
        appendTableSection(html, "Fahrzeug", vehicle);

        StringBuilder technical = new StringBuilder();
        appendRow(technical, "Karosserie", firstNonBlank(text(goasis, "vehBodyDesc", "vehBody"), text(goasis, "vehBodyDescGoasis"), text(goasis, "bodyCab", "value")));
        appendRow(technical, "Baureihe", text(goasis, "vehSeries", "value"));
        appendRow(technical, "Motor", firstNonBlank(text(goasis, "vehOptDesc", "vehEngDesc"), text(goasis, "engine", "value"), text(goasis, "vehEngDescGoasis"), text(goasis, "goasisWersMultiByte", "wersMbEn")));
        appendRow(technical, "Motorkalibrierung", text(goasis, "vehOptDesc", "vehEngCalib"));
        appendRow(technical, "Getriebe", firstNonBlank(text(goasis, "vehOptDesc", "vehTransDesc"), text(goasis, "transmission", "value"), text(goasis, "vehTransDescGoasis"), text(goasis, "goasisWersMultiByte", "wersMbTr")));
        appendRow(technical, "Antrieb", text(goasis, "drive", "value"));
        appendRow(technical, "Achsübersetzung", firstNonBlank(text(goasis, "axleRatioMsg", "axleRatioDesc"), text(goasis, "axle", "value")));
        appendRow(technical, "Achskennzeichen", text(goasis, "vehOptDesc", "vehAxleCode"));
        appendRow(technical, "Emissionsausführung", text(goasis, "emission", "value"));
        appendRow(technical, "Klimatisierung", text(goasis, "airConditioning", "value"));
        appendRow(technical, "Radstand", text(goasis, "wheelBaseMsg", "wheelBaseDesc"));
        appendRow(technical, "Felge", firstNonBlank(text(goasis, "wheelsizeMsg", "wheelsizeDesc"), text(goasis, "goasisWersMultiByte", "wersMbWh")));
        appendRow(technical, "Vorderreifen", firstNonBlank(text(goasis, "frontTireMsg", "frontTireDesc"), text(goasis, "tire", "value"), text(goasis, "goasisWersMultiByte", "wersMbTi")));
        // The paint description, from either source, and the paint code are joined with " / ".
        // Either one alone is shown without the separator.
        appendRow(technical, "Lackfarbe", joinWithSeparator(" / ", firstNonBlank(text(goasis, "paintDescMsg", "paintDesc"), text(goasis, "goasisWersMultiByte", "wersMbPa")), text(goasis, "paintDescMsg", "paintcode")));
        appendRow(technical, "Radio", firstNonBlank(text(goasis, "radioMsg", "radioDesc"), text(goasis, "goasisWersMultiByte", "wersMbRa")));
        appendRow(technical, "Fahrzeuggesamtgewicht", firstNonBlank(text(goasis, "gvwMsg", "gvwDesc"), text(goasis, "goasisWersMultiByte", "wersMbGv")));
        appendTableSection(html, "Technische Fahrzeugdaten", technical);

        StringBuilder fordData = new StringBuilder();
        // codeAndDescription gives "code - description", or just the non-blank part.
        appendRow(fordData, "WERS-Modellreihe", codeAndDescription(text(goasis, "wersVlineMsg", "wersVlineCode"), text(goasis, "wersVlineMsg", "wersVlineDesc")));
        appendRow(fordData, "WERS-Karosserie", codeAndDescription(text(goasis, "wersBodystyleMsg", "wersBodystyleCode"), text(goasis, "wersBodystyleMsg", "wbstyleDesc")));
        appendRow(fordData, "Lokaler Karosseriecode", text(goasis, "localBodystyleMsg", "localBodystyleCode"));
        appendRow(fordData, "Produktionswerk", codeAndDescription(text(goasis, "wersPlantMsg", "wersPlantCode"), text(goasis, "wersPlantMsg", "wersPlantDesc")));
        appendRow(fordData, "Verkaufsland", text(goasis, "goasisSellingMsg", "goasisSellingCountry"));
        appendRow(fordData, "GOASIS-Datenquelle", text(goasis, "goasisSavesrcMsg", "goasisSavesrcCode"));
        appendRow(fordData, "WSI", text(goasis, "goasisWsiMsg", "goasisWsiCode"));
        appendTableSection(html, "Ford-Fahrzeugdaten", fordData);

        // The language message is written as a grey notice after the tables, without a section
        // title of its own.
        final String languageMessage = text(goasis, "dlrLangResp", "langRespMsg");
        if (!isBlank(languageMessage)) {
            appendNotice(html, languageMessage);
        }
    }

    /**
     * Row labels come from the response's *Lit fields when present, otherwise from German
     * defaults. Only the value decides whether a row appears. Country and owner date are read from
     * campaignMessages, which appendCampaigns also renders.
     */
    private static void appendVehicleStatus(StringBuilder html, JsonNode goasis) {
        final StringBuilder rows = new StringBuilder();
        final JsonNode campaigns = goasis.path("campaignMessages");
        appendRow(rows, firstNonBlank(text(campaigns, "lastKnownCountryLit"), "Letztes bekanntes Land"), text(campaigns, "lastKnownCountry"));
        appendRow(rows, firstNonBlank(text(campaigns, "ownerEffectiveDateLit"), "Stichtag des Eigentümers"), text(campaigns, "ownerEffectiveDate"));
        appendRow(rows, firstNonBlank(text(goasis, "soldToFleetLit"), "An Flotte verkauft"), text(goasis, "soldToFleet"));
        appendRow(rows, firstNonBlank(text(goasis, "retailSaleTypeLit"), "Einzelhandelsverkaufstyp"), text(goasis, "retailSaleType"));
        appendTableSection(html, "Fahrzeugstatus", rows);
    }

    /**
     * Start date, start mileage, warning texts and extended-coverage descriptions are gathered
     * first. The section title is written only if at least one of them exists.
     */
    private static void appendWarrantyInformation(StringBuilder html, JsonNode goasis) {
        final StringBuilder content = new StringBuilder();
        final StringBuilder rows = new StringBuilder();
        final JsonNode basicWarranty = goasis.path("vehBasicWarrInfo");
        appendRow(rows, firstNonBlank(text(basicWarranty, "startDateLit"), "Garantiebeginn"), formatDate(text(basicWarranty, "vehWarrStartDate")));
        appendRow(rows, firstNonBlank(text(basicWarranty, "startOdomLit"), "Verkaufskilometerstand"), text(basicWarranty, "vehWarrStartMlg"));

        final List<String> warnings = new ArrayList<>();
        // elements() lets vehWarrMsg be either a single object or an array. Each warning takes
        // "value", or "content" if value is blank.
        for (JsonNode warning : elements(goasis.path("vehWarrantyMessages").path("vehWarrMsg"))) {
            final String value = firstNonBlank(text(warning, "value"), text(warning, "content"));
            if (isMeaningful(value) && !warnings.contains(value)) {
                warnings.add(value);
            }
        }

        final List<String> coverages = new ArrayList<>();
        // Coverage descriptions sit two levels down. Each vehEspDetail can hold one or many
        // vehEspDescMsg entries, and duplicates across details are shown once.
        for (JsonNode detail : elements(goasis.path("vehEspInfo").path("vehEspDetail"))) {
            for (JsonNode descriptionMessage : elements(detail.path("vehEspDescMsg"))) {
                final String description = text(descriptionMessage, "vehEspDesc");
                if (isMeaningful(description) && !coverages.contains(description)) {
                    coverages.add(description);
                }
            }
        }

        if (rows.length() == 0 && warnings.isEmpty() && coverages.isEmpty()) {
            return;
        }

        appendSectionTitle(html, "Garantie und Abdeckung");
        if (rows.length() > 0) {
            // The table is written only when rows exist. appendMessageList skips empty lists
            // itself.
            content.append("<table width='100%' cellpadding='3' cellspacing='0'>").append(rows).append("</table>");
        }
        appendMessageList(content, "Ford-Garantiehinweise", warnings);
        appendMessageList(content, "Erweiterte Abdeckung", coverages);
        html.append(content);
    }

    /**
     * Renders the features only when "features" is a JSON object. An array or scalar there is
     * ignored.
     */
    private static void appendFeatures(StringBuilder html, JsonNode features) {
        if (features == null || features.isMissingNode() || features.isNull() || !features.isObject()) {
            return;
        }
        final StringBuilder rows = new StringBuilder();
        final List<String> renderedFeatures = new ArrayList<>();
        for (JsonNode feature : elements(features.path("featureInfo"))) {
            final String value = text(feature, "value");
            if (!isMeaningful(value)) {
                continue;
            }
            // The code is family and feature joined by "-", for example "A-B", or just the
            // non-blank one.
            final String code = joinWithSeparator("-", text(feature, "family"), text(feature, "feature"));
            // The key combines code and value, so the same value under two different codes still
            // produces two rows.
            final String uniqueValue = code + "\n" + value;
            if (renderedFeatures.contains(uniqueValue)) {
                continue;
            }
            renderedFeatures.add(uniqueValue);
            appendRow(rows, firstNonBlank(code, "Merkmal"), value);
        }
        // The count from the response goes into the title as given. If no rows survive,
        // appendTableSection drops the section, title included.
        final String count = text(features, "featuresCount");
        final String title = isMeaningful(count) ? "Ausstattung (" + count + ")" : "Ausstattung";
        appendTableSection(html, title, rows);
    }

    /**
     * Once campaignMessages exists, the section title is always written. With no campMessage
     * entries, a notice shows Ford's localized system message or a default text.
     */
    private static void appendCampaigns(StringBuilder html, JsonNode campaigns) {
        if (campaigns == null || campaigns.isMissingNode() || campaigns.isNull()) {
            return;
        }
        appendSectionTitle(html, "Offene Serviceaktionen");
        final List<JsonNode> entries = elements(campaigns.path("campMessage"));
        if (entries.isEmpty()) {
            appendNotice(html, firstNonBlank(
                    localizeSystemMessage(text(campaigns, "vehCampSysMsg")),
                    "Ford hat keine Angaben zu offenen Serviceaktionen geliefert."));
            return;
        }
        for (JsonNode entry : entries) {
            // Entries may or may not be wrapped in another campMessage object. unwrap handles
            // both.
            final JsonNode campaign = unwrap(entry, "campMessage");
            final String number = text(campaign, "vehCamp", "campNbr");
            final String content = text(campaign, "vehCampMsgText", "campTextLine");
            final String remedy = firstNonBlank(
                    text(campaign, "vehCampMsgText", "campRemedyDesc"),
                    text(campaign, "vehCampMsgText", "campRemedyStatusFlag"));
            // The box heading is "FSA" plus the campaign number. The campaign text and the remedy
            // are joined with a space as the body.
            appendMessageBox(html, "FSA", number, "", "", joinNonBlank(content, remedy));
        }
    }

    /**
     * For each symptom entry, gathers SSM, TSB and GSB bulletins and DTCs, in that order. A
     * symptom is shown if it has any of them, or if its code equals the requested code exactly
     * (case-sensitive). Output goes into a separate buffer so the section title can be written
     * first, and only when needed.
     */
    private static void appendSymptomInformation(StringBuilder html, JsonNode symptomMessages, String requestedSymptomCd) {
        if (symptomMessages == null || symptomMessages.isMissingNode() || symptomMessages.isNull()) {
            return;
        }
        final StringBuilder content = new StringBuilder();
        final List<JsonNode> symptoms = elements(symptomMessages.path("vehSympCode"));
        boolean rendered = false;
        for (JsonNode entry : symptoms) {
            final JsonNode symptom = unwrap(entry, "vehSympCode");
            final String code = text(symptom, "vehSympCodeNbr");
            final List<Bulletin> bulletins = new ArrayList<>();
            bulletins.addAll(readBulletins(symptom.path("ssmMessage"), BulletinType.SSM));
            bulletins.addAll(readBulletins(symptom.path("tsbMessage"), BulletinType.TSB));
            bulletins.addAll(readBulletins(symptom.path("gsbMessage"), BulletinType.GSB));
            bulletins.addAll(readDtc(symptom.path("vehDtcCode")));
            final boolean requestedCode = !isBlank(requestedSymptomCd) && requestedSymptomCd.equals(code);
            if (bulletins.isEmpty() && !requestedCode) {
                continue;
            }
            rendered = true;
            final String description = text(symptom, "vehSympCodeDesc");
            content.append("<h3>")
                    .append(escapeHtml(joinWithSeparator(" - ", code, description)))
                    .append("</h3>");
            // A symptom matching the requested code but having no bulletins gets a notice. The
            // notice uses Ford's SSM or TSB system message, localized, or a default text.
            if (bulletins.isEmpty()) {
                appendNotice(content, firstNonBlank(
                        localizeSystemMessage(text(symptom, "ssmMessage", "vehSsmSysMsg")),
                        localizeSystemMessage(text(symptom, "tsbMessage", "vehTsbSysMsg")),
                        "Ford hat keine SSM-, TSB-, GSB- oder DTC-Hinweise geliefert."));
                continue;
            }
            for (Bulletin bulletin : bulletins) {
                appendMessageBox(content, bulletin.type(), bulletin.number(), bulletin.date(), bulletin.title(), bulletin.content());
            }
        }
        // The section is skipped only when nothing was shown and no code was requested. A
        // requested code with no matching output gets a single notice instead.
        if (!rendered && isBlank(requestedSymptomCd)) {
            return;
        }
        appendSectionTitle(html, "Hinweise zum Symptomcode");
        if (rendered) {
            html.append(content);
        } else {
            appendNotice(html, "Ford hat keine Hinweise zum angegebenen Symptomcode geliefert.");
        }
    }

    /**
     * Reads one bulletin kind using the JSON field names held by its BulletinType constant. An
     * entry whose number, title and text are all blank is skipped. The date is read from the same
     * container as the number.
     */
    private static List<Bulletin> readBulletins(JsonNode source, BulletinType type) {
        final List<Bulletin> result = new ArrayList<>();
        for (JsonNode message : elements(source)) {
            final String number = text(message, type.numberContainer, type.numberField);
            final String title = text(message, type.titleContainer, type.titleLine);
            final String content = text(message, type.textContainer, type.textLine);
            if (isBlank(number) && isBlank(title) && isBlank(content)) {
                continue;
            }
            result.add(new Bulletin(type.label, number,
                    formatDateParts(message.path(type.numberContainer).path(type.dateField)), title, content));
        }
        return result;
    }

    /**
     * Each DTC's code is built from prefix, dtc, failure type and module, joined by single spaces
     * with blanks skipped. An entry with neither a code nor a description is skipped. The
     * description becomes the box title.
     */
    private static List<Bulletin> readDtc(JsonNode source) {
        if (source.isMissingNode() || source.isNull()) {
            return Collections.emptyList();
        }
        final List<Bulletin> result = new ArrayList<>();
        for (JsonNode dtc : elements(source)) {
            final JsonNode number = dtc.path("vehDtcCodeNbr");
            final String code = joinNonBlank(
                    text(number, "prefix"),
                    text(number, "dtc"),
                    text(number, "failuretype"),
                    text(number, "module"));
            final String description = text(dtc, "vehDtcCodeDesc");
            if (isBlank(code) && isBlank(description)) {
                continue;
            }
            result.add(new Bulletin("DTC", code, "", description, ""));
        }
        return result;
    }

    /**
     * Renders one box per repair, similar to appendCampaigns. The box body is built as "Label:
     * value" lines separated by newlines, which escapeHtml later turns into <br>.
     */
    private static void appendRepairHistory(StringBuilder html, JsonNode history) {
        if (history == null || history.isMissingNode() || history.isNull()) {
            return;
        }
        appendSectionTitle(html, "Reparaturhistorie");
        final List<JsonNode> repairs = elements(history.path("vehRep"));
        if (repairs.isEmpty()) {
            appendNotice(html, firstNonBlank(
                    localizeSystemMessage(text(history, "vehRepHistMsg")),
                    "Ford hat keine Reparaturhistorie geliefert."));
            return;
        }
        for (JsonNode entry : repairs) {
            final JsonNode repair = unwrap(entry, "vehRep");
            final JsonNode claim = repair.path("vehRepHistClaim");
            final StringBuilder details = new StringBuilder();
            appendDetail(details, "Händler", text(claim, "dlrName"));
            appendDetail(details, "Reparaturauftrag", text(claim, "repOrdNbr"));
            // Mileage and its indicator are joined by a space, and each is left out when blank.
            appendDetail(details, "Kilometerstand", joinWithSeparator(" ", text(claim, "repOrdMlg"), text(claim, "repOrdMlgInd")));
            appendDetail(details, "Kommentar", text(repair, "vehRepHistCmnt"));
            appendDetail(details, "Arbeitsposition", text(repair, "laborOp"));
            appendDetail(details, "Beanstandung", joinWithSeparator(" - ", text(repair, "condCode"), text(repair, "condCodeDesc")));
            // Each part adds its own "Teil" line in the form "number - description - quantity",
            // with blank parts skipped.
            for (JsonNode partEntry : elements(repair.path("vehRepHistPartLbr"))) {
                final JsonNode part = unwrap(partEntry, "vehRepHistPartLbr");
                appendDetail(details, "Teil", joinWithSeparator(" - ", text(part, "partNbr"), text(part, "partDesc"), text(part, "partQnty")));
            }
            // The heading is "Reparatur" plus the repair date in dd.mm.yyyy, separated by " | "
            // when the date is present.
            appendMessageBox(html, "Reparatur", "", formatDate(text(claim, "repDate")), "", details.toString());
        }
    }

    /**
     * Opens the html and body tags and writes the escaped page title. appendDocumentEnd must close
     * them after all sections.
     */
    private static void appendDocumentStart(StringBuilder html, String title) {
        html.append("<html><body style='font-family:tahoma;font-size:11pt;margin:12px;'>")
                .append("<h1 style='font-size:16pt;'>").append(escapeHtml(title)).append("</h1>");
    }

    private static void appendDocumentEnd(StringBuilder html) {
        html.append("</body></html>");
    }

    /**
     * Each section begins with a horizontal rule, so sections are visually separated.
     */
    private static void appendSectionTitle(StringBuilder html, String title) {
        html.append("<hr><h2 style='font-size:13pt;'>").append(escapeHtml(title)).append("</h2>");
    }

    /**
     * Writes nothing when there are no rows, so empty sections never leave an orphan heading.
     */
    private static void appendTableSection(StringBuilder html, String title, StringBuilder rows) {
        if (rows.length() == 0) {
            return;
        }
        appendSectionTitle(html, title);
        html.append("<table width='100%' cellpadding='3' cellspacing='0'>").append(rows).append("</table>");
    }

    /**
     * Writes a bold title and a bullet list. It writes nothing for an empty list.
     */
    private static void appendMessageList(StringBuilder html, String title, List<String> messages) {
        if (messages.isEmpty()) {
            return;
        }
        html.append("<p><b>").append(escapeHtml(title)).append(":</b></p><ul>");
        for (String message : messages) {
            html.append("<li>").append(escapeHtml(message)).append("</li>");
        }
        html.append("</ul>");
    }

    /**
     * A row is dropped when its value is blank, ".", or all zeros, as judged by isMeaningful. The
     * label is never checked. Both label and value are escaped.
     */
    private static void appendRow(StringBuilder html, String label, String value) {
        if (!isMeaningful(value)) {
            return;
        }
        html.append("<tr><td width='180' valign='top'><b>")
                .append(escapeHtml(label))
                .append(":</b></td><td>")
                .append(escapeHtml(value))
                .append("</td></tr>");
    }

    /**
     * A one-cell grey table used for informational or fallback messages. The text is escaped.
     */
    private static void appendNotice(StringBuilder html, String message) {
        html.append("<table width='100%' bgcolor='#eeeeee' cellpadding='6' cellspacing='0'><tr><td>")
                .append(escapeHtml(message))
                .append("</td></tr></table>");
    }

    /**
     * The heading joins type and number with a space and appends the date after " | ". For
     * example, "TSB", "N" and "01.02.X" give "TSB N | 01.02.X".
     */
    private static void appendMessageBox(StringBuilder html, String type, String number, String date, String title, String content) {
        String heading = joinWithSeparator(" ", type, number);
        if (!isBlank(date)) {
            heading = joinWithSeparator(" | ", heading, date);
        }
        html.append("<table width='100%' border='1' cellpadding='6' cellspacing='0'>")
                .append("<tr bgcolor='#e6e6e6'><td><b>").append(escapeHtml(heading)).append("</b></td></tr><tr><td>");
        if (!isBlank(title)) {
            html.append("<b>").append(escapeHtml(title)).append("</b>");
            // A blank line separates title and content only when both exist.
            if (!isBlank(content)) {
                html.append("<br><br>");
            }
        }
        // Content is escaped here, so newline-separated detail text becomes <br> line breaks.
        // Empty content yields an empty cell.
        html.append(escapeHtml(content)).append("</td></tr></table><br>");
    }

    /**
     * Adds "label: value" as plain text, putting a newline before every entry but the first.
     * Nothing is escaped here, because appendMessageBox escapes the whole joined text once.
     */
    private static void appendDetail(StringBuilder details, String label, String value) {
        if (isBlank(value)) {
            return;
        }
        if (details.length() > 0) {
            details.append('\n');
        }
        details.append(label).append(": ").append(value);
    }

    /**
     * Turns a missing or null node into an empty list, an array into its elements, and any other
     * node into a one-element list. Callers therefore handle one entry and many entries the same
     * way.
     */
    private static List<JsonNode> elements(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return Collections.emptyList();
        }
        if (node.isArray()) {
            final List<JsonNode> values = new ArrayList<>();
            node.forEach(values::add);
            return values;
        }
        return List.of(node);
    }

    /**
     * Returns the child named wrapperName when it exists and is not null, and otherwise the node
     * itself.
     */
    private static JsonNode unwrap(JsonNode node, String wrapperName) {
        final JsonNode wrapped = node.path(wrapperName);
        return wrapped.isMissingNode() || wrapped.isNull() ? node : wrapped;
    }

    /**
     * Follows the path with path(), which yields a MissingNode instead of null, so the null check
     * only catches a null starting node. The result is every non-blank scalar below the end node,
     * stripped and joined with "\n", or "" if there are none. For example, an array ["a", " b "]
     * gives "a\nb".
     */
    private static String text(JsonNode node, String... path) {
        JsonNode value = node;
        for (String element : path) {
            if (value == null) {
                return "";
            }
            value = value.path(element);
        }
        final List<String> values = new ArrayList<>();
        collectText(value, values);
        return String.join("\n", values);
    }

    /**
     * Numbers and booleans are read through asText. Arrays are walked element by element. Objects
     * contribute only through their "content" child, and their other fields are ignored.
     */
    private static void collectText(JsonNode node, List<String> values) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return;
        }
        if (node.isValueNode()) {
            final String value = node.asText();
            if (!isBlank(value)) {
                values.add(value.strip());
            }
            return;
        }
        if (node.isArray()) {
            node.forEach(item -> collectText(item, values));
            return;
        }
        final JsonNode content = node.path("content");
        if (!content.isMissingNode()) {
            collectText(content, values);
        }
    }

    private static String formatDate(String value) {
        // An all-zero value counts as no date and gives "".
        if ("00000000".equals(value)) {
            return "";
        }
        if (value != null && value.matches("\\d{8}")) {
            return value.substring(6, 8) + "." + value.substring(4, 6) + "." + value.substring(0, 4);
        }
        // Anything that is not exactly eight digits is returned unchanged, including null.
        return value;
    }

    /**
     * Reads year, month and day from the SSM field names, and falls back to the TSB names when the
     * SSM year is blank. The result is day.month.year with blank parts skipped, or "" when no year
     * exists.
     */
    private static String formatDateParts(JsonNode date) {
        String year = text(date, "ssmActiveYear");
        String month = text(date, "ssmActiveMonth");
        String day = text(date, "ssmActiveDay");
        if (isBlank(year)) {
            year = text(date, "tsbActiveYear");
            month = text(date, "tsbActiveMonth");
            day = text(date, "tsbActiveDay");
        }
        return isBlank(year) ? "" : joinWithSeparator(".", day, month, year);
    }

    /**
     * Matches the whole message case-insensitively by upper-casing it with Locale.ROOT. Known Ford
     * phrases get a German text, and anything else is returned unchanged.
     */
    private static String localizeSystemMessage(String message) {
        if (isBlank(message)) {
            return "";
        }
        return switch (message.toUpperCase(Locale.ROOT)) {
            case "NO CAMPAIGN MESSAGE(S) FOUND" -> "Keine offenen Serviceaktionen gefunden.";
            case "NO RECENT REPAIR HISTORY ON VEHICLE" -> "Keine aktuelle Reparaturhistorie vorhanden.";
            case "THERE ARE NO SSMS FOR SYMPTOM ENTERED" -> "Keine SSM-Hinweise zum Symptomcode gefunden.";
            case "THERE ARE NO TSBS FOR SYMPTOM ENTERED" -> "Keine TSB-Hinweise zum Symptomcode gefunden.";
            default -> message;
        };
    }

    /**
     * Returns the first argument that is neither null nor whitespace, and "" when there is none,
     * so callers never get null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    private static String joinNonBlank(String... values) {
        return joinWithSeparator(" ", values);
    }

    private static String codeAndDescription(String code, String description) {
        return joinWithSeparator(" - ", code, description);
    }

    /**
     * Strips each value and skips null or blank ones. For example, (" - ", "A", "", " B") gives "A
     * - B", and all-blank input gives "".
     */
    private static String joinWithSeparator(String separator, String... values) {
        final List<String> nonBlank = new ArrayList<>();
        for (String value : values) {
            if (!isBlank(value)) {
                nonBlank.add(value.strip());
            }
        }
        return String.join(separator, nonBlank);
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Besides blank values, also rejects a lone "." and an all-zero string, after stripping
     * surrounding whitespace.
     */
    private static boolean isMeaningful(String value) {
        return !isBlank(value) && !".".equals(value.strip()) && !"00000000".equals(value.strip());
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        // Entities already present in the text are decoded first so they are not escaped twice.
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;", which then displays literally as
        // "&lt;" instead of becoming a tag.
        String decoded = value
                .replace("&gt;", ">")
                .replace("&lt;", "<")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
        // "&" must be replaced first, or the entities added by the following replacements would be
        // escaped again. Newlines become <br> only after escaping, so the inserted tags survive.
        // "\r\n" is handled before "\n" so that one line break gives one <br>.
        return decoded
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("\r\n", "<br>")
                .replace("\n", "<br>");
    }

    /**
     * One message box to render. Type is the heading label, such as SSM, TSB, GSB or DTC.
     */
    private record Bulletin(String type, String number, String date, String title, String content) {
    }

    /**
     * JSON field names for each bulletin kind. readBulletins reads the number and date under
     * numberContainer, the title from titleContainer.titleLine, and the body from
     * textContainer.textLine. The label becomes the box heading.
     */
    private enum BulletinType {
        SSM("SSM", "vehSsmNbrMsg", "ssmNumber", "ssmActiveDate", "ssmMsgTitle", "ssmTitleLine", "ssmMsgText", "ssmTextLine"),
        TSB("TSB", "vehTsbNbrMsg", "tsbNumber", "tsbActiveDate", "tsbMsgTitle", "tsbTitleLine", "tsbMsgText", "tsbTextLine"),
        GSB("GSB", "vehGsbNbrMsg", "gsbNumber", "", "gsbMsgTitle", "gsbTitleLine", "gsbMsgText", "gsbTextLine");

        private final String label;
        private final String numberContainer;
        private final String numberField;
        private final String dateField;
        private final String titleContainer;
        private final String titleLine;
        private final String textContainer;
        private final String textLine;

        BulletinType(String label, String numberContainer, String numberField, String dateField, String titleContainer, String titleLine, String textContainer, String textLine) {
            this.label = label;
            this.numberContainer = numberContainer;
            this.numberField = numberField;
            this.dateField = dateField;
            this.titleContainer = titleContainer;
            this.titleLine = titleLine;
            this.textContainer = textContainer;
            this.textLine = textLine;
        }
    }
}
