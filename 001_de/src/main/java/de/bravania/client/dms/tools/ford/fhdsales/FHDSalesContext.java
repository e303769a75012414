/*
 * Wraps the FHD Sales web service for one DMS session: GET calls fetch offers and contracts as
 * XML, and POST calls create a customer or report an offer as sold. Each call obtains a bearer
 * token through the shared BearerTokenRequestor before sending its request, traces the exchanged
 * XML through debugData and, on status 200, writes the response body to a new temp file in the
 * session's tmp directory or, for offerSold, extracts a ContractID from it. Non-200 answers are
 * logged with status and reason phrase and turned into FHDSalesException, as are I/O errors. A
 * listener registered in the constructor forwards the tokens the requestor reports to the
 * application server.
 */
package de.bravania.client.dms.tools.ford.fhdsales;

import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Interface;
import de.bravania.client.ClientImpl;
import de.bravania.client.dms.session.DMSSession;
import de.bravania.client.tools.BearerToken;
import de.bravania.client.tools.BearerTokenException;
import de.bravania.client.tools.RequestWithTimeouts;
import de.bravania.share.Utils;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FHDSalesContext {

	private static Logger logger = LogManager.getLogger(FHDSalesContext.class);

	/**
	 * Session that supplies the tmp directory for response files and the login session used when
	 * pushing tokens to the server.
	 */
	private DMSSession dmsSession;
	/**
	 * Single source of bearer tokens for every service call made through this context.
	 */
	private BearerTokenRequestor bearerTokenRequestor;

	public FHDSalesContext(DMSSession dmsSession) {
		this.dmsSession = dmsSession;
		bearerTokenRequestor = new BearerTokenRequestor();
		// The listener sends the token string as {"token": ...} in the generic request
		// Ford::FHDSales/pushToken, under the login session of the dmsSession passed to the
		// constructor.
		bearerTokenRequestor.addBearerTokenListener(t -> {
			// Den Token an den Server senden
			JSONObject params = new JSONObject();
			params.put("token", t.getToken());
			// Any failure of the push is only logged, so it does not propagate out of the listener
			// into the code that delivered the token.
			try {
				ClientImpl.getInstance().getServerEngine().getGenericService().sendMessageWithVoidReturn(
						dmsSession.getLoginSession(),
						GenericRequest.build("Ford::FHDSales", "pushToken", params));
			} catch (Exception e) {
				logger.error("Konnte den FHD-Token nicht an den Server übermitteln", e);
			}

		});
	}

	/**
	 * @param customerId
	 * @return Path auf die Datei mit den Daten; die Datei ist leer, wenn nichts
	 *         gefunden wurde
	 * @throws FHDSalesException
	 */
	public Path getOffersByCustomerId(String customerId) throws FHDSalesException {
		// The token is fetched before the request is built, so an authentication failure surfaces
		// as FHDSalesException and no HTTP call is made.
		final BearerToken fhdBearerToken = getFHDBearerToken();
		// customerId is placed into the query string verbatim by String.format, so the caller must
		// pass a value that needs no URL encoding.
		Request httpRequest = RequestWithTimeouts
				.get(String.format("https://qa.fhd-sales.de/DMS/v6.1/GetOffersByCustomerID?DMSKey=%s&DMSCustomerNumber=%s",
						"DMS_KEY_PLACEHOLDER", customerId))
				.addHeader("Accept", "application/xml")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken());
		// The whole body is copied into memory before the status check, so it can be written to a
		// file on success and logged on error; the response is closed when the block exits.
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			// Status 200 writes the body to a file, 404 writes an empty one, and every other
			// status falls through to the error path below.
			if (statusCode == HttpStatus.SC_OK) {
				String s = content.asString(Charset.forName("UTF8"));
				debugData("getOffersByCustomerId", s, Metadata.Direction.Incoming);
				// createTempFile picks a unique name with prefix fhd and suffix .xml in the
				// session's tmp directory; nothing here deletes the file, so the caller owns it.
				Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
				Utils.writeStringToPath(tmpFile, s, "UTF8");
				return tmpFile;
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				// Nichts gefunden. Leere Datei zurückgeben
				Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
				Utils.writeStringToPath(tmpFile, "", "UTF8");
				return tmpFile;
			}

			// Any other status, for example 401 or 500, is logged together with the body decoded
			// as UTF-8, while the exception carries only the status and reason phrase.
			logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}", statusCode,
					"getOffersByCustomerId", response.getReasonPhrase(), content.asString(Charset.forName("UTF8")));
			throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
					response.getReasonPhrase()));

		} catch (IOException e) {
			// Network, body-reading and temp-file errors all end up as the same FHDSalesException,
			// with the original exception kept as cause.
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * Unlike the customer lookups, a 404 here is treated like any other non-200 status, so an
	 * unknown offerId throws instead of yielding an empty file.
	 */
	public Path getOfferByOfferId(int offerId) throws FHDSalesException {
		final BearerToken fhdBearerToken = getFHDBearerToken();
		// %d formats the int id directly, e.g. offerId 4711 gives OfferID=4711 in the query.
		Request httpRequest = RequestWithTimeouts
				.get(String.format("https://qa.fhd-sales.de/DMS/v6.1/GetOfferByOfferID?DMSKey=%s&OfferID=%d",
						"DMS_KEY_PLACEHOLDER", offerId))
				.addHeader("Accept", "application/xml")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken());
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			// Only 200 counts as success; the body is logged before the exception is thrown so the
			// server's error text is not lost.
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}",
						statusCode, "getOfferByOfferId", response.getReasonPhrase(), content.asString(Charset.forName("UTF8")));
				throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
						response.getReasonPhrase()));
			}
			// The body is decoded with UTF-8 given explicitly, as in every call here, and written as UTF-8.
			String s = content.asString(Charset.forName("UTF8"));
			debugData("getOfferByOfferId", s, Metadata.Direction.Incoming);
			Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
			Utils.writeStringToPath(tmpFile, s, "UTF8");
			return tmpFile;

		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * @param customerId
	 * @return Path auf die Datei mit den Daten; die Datei ist leer, wenn nichts
	 *         gefunden wurde
	 * @throws FHDSalesException
	 */
	public Path getContractsByCustomerId(String customerId) throws FHDSalesException {
		// Same flow as getOffersByCustomerId against the contracts endpoint: 200 writes the body,
		// 404 writes an empty file, anything else throws.
		final BearerToken fhdBearerToken = getFHDBearerToken();
		Request httpRequest = RequestWithTimeouts
				.get(String.format("https://qa.fhd-sales.de/DMS/v6.1/GetContractsByCustomerID?DMSKey=%s&DMSCustomerNumber=%s",
						"DMS_KEY_PLACEHOLDER", customerId))
				.addHeader("Accept", "application/xml")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken());
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			if (statusCode == HttpStatus.SC_OK) {
				String s = content.asString(Charset.forName("UTF8"));
				debugData("getContractsByCustomerId", s, Metadata.Direction.Incoming);
				Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
				Utils.writeStringToPath(tmpFile, s, "UTF8");
				return tmpFile;
			} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
				// Nichts gefunden. Leere Datei zurückgeben
				Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
				Utils.writeStringToPath(tmpFile, "", "UTF8");
				return tmpFile;
			}

			logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}", statusCode,
					"getContractsByCustomerId", response.getReasonPhrase(), content.asString(Charset.forName("UTF8")));
			throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
					response.getReasonPhrase()));

		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * Contract counterpart of getOfferByOfferId: only status 200 yields a file, and a 404 throws
	 * like any other error.
	 */
	public Path getContractByContractId(int contractId) throws FHDSalesException {
		final BearerToken fhdBearerToken = getFHDBearerToken();
		Request httpRequest = RequestWithTimeouts
				.get(String.format("https://qa.fhd-sales.de/DMS/v6.1/GetContractByContractID?DMSKey=%s&ContractID=%d",
						"DMS_KEY_PLACEHOLDER", contractId))
				.addHeader("Accept", "application/xml")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken());
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			if (statusCode != HttpStatus.SC_OK) {
				logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}",
						statusCode, "getContractByContractId", response.getReasonPhrase(), content.asString(Charset.forName("UTF8")));
				throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
						response.getReasonPhrase()));
			}
			String s = content.asString(Charset.forName("UTF8"));
			debugData("getContractByContractId", s, Metadata.Direction.Incoming);
			Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
			Utils.writeStringToPath(tmpFile, s, "UTF8");
			return tmpFile;

		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * Ein neuer Token wird angefordert
	 * 
	 * @throws BearerTokenException
	 */
	public void requestNewToken() throws BearerTokenException {
		// The returned token is discarded, and BearerTokenException reaches the caller unwrapped,
		// unlike in getFHDBearerToken.
		bearerTokenRequestor.getFHDBearerToken();
	}

	/**
	 * Legt einen neuen Kunden an
	 * 
	 * @param fileName Name der Eingabedatei im Tmp-Verzeichnis
	 * @return Path auf die Datei mit der Antwort
	 * @throws FHDSalesException
	 */
	public Path insertCustomer(String fileName) throws FHDSalesException {
		// fileName is resolved against the session's tmp directory, so the caller must place the
		// input file there before the call.
		Path inFile = dmsSession.getDMSEnvironment().getTmpPath().toPath().resolve(fileName);
		if (!Files.exists(inFile)) {
			throw new FHDSalesException("Die Eingabedatei " + inFile.toAbsolutePath().toString() + " konnte nicht gefunden werden");
		}

		// Stays empty only until the read succeeds; a read failure throws before anything is sent.
		String out = "";
		try {
			// The input is read as ISO8859-1 into a string and later sent as a UTF-8 entity, so
			// its characters are re-encoded for the request body.
			out = de.bravania.shared.Utils.readFileContentAsString(inFile.toFile(), "ISO8859-1");
		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim serialisieren der Übergabedaten", e);
		}
		// The outgoing payload is traced before the token is requested, so the trace exists even
		// if authentication then fails.
		debugData("insertCustomer", out, Metadata.Direction.Outgoing);

		final BearerToken fhdBearerToken = getFHDBearerToken();
		logger.debug("Sende Daten an FHD: {}", out);

		Request httpRequest = RequestWithTimeouts
				.post(String.format("https://qa.fhd-sales.de/DMS/v6.1/InsertCustomer?DMSKey=%s", "DMS_KEY_PLACEHOLDER"))
				.addHeader("Accept", "*/*")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken())
				.addHeader("Content-Type", "application/xml")
				.body(new StringEntity(out, Charset.forName("UTF-8")));
		// Same response handling as the GET calls, except that the error log depends on whether
		// the response declared a content type.
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			if (statusCode != HttpStatus.SC_OK) {
				// ContentType.parse yields null when the response has no Content-Type header; the
				// body is then left out of the log line.
				if (content.getType() != null) {
					logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}",
							statusCode, "insertCustomer", response.getReasonPhrase(), content.asString());
				} else {
					logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}", statusCode,
							"insertCustomer", response.getReasonPhrase());
				}
				throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
						response.getReasonPhrase()));
			}
			// On 200 the body is stored in a temp file exactly as in the GET calls and its path is
			// returned.
			String s = content.asString(Charset.forName("UTF8"));
			debugData("insertCustomer", s, Metadata.Direction.Incoming);
			Path tmpFile = Files.createTempFile(dmsSession.getDMSEnvironment().getTmpPath().toPath(), "fhd", ".xml");
			Utils.writeStringToPath(tmpFile, s, "UTF8");
			return tmpFile;

		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * Meldet ein Angebot als verkauft.
	 * 
	 * @return die ContractID aus der Antwort des Servers
	 * @throws FHDSalesException
	 */
	public String offerSold(String offerID, String cdsUserId, String customerId, String soldDate,
			String valueHauspreis, String valueDiscBase, String valueDiscOpt, String valueTransport,
			String valueRegistration, String valueConfigIsNettoFlag, String valueUpfrontPaym,
			String valueUpfrontPaymIsNetto, String valueGWTreadeIn, String valueGWTreadInIsNetto,
			String valueTransferFee, String valueTransferFeeIsNetto) throws FHDSalesException {
		// The token is requested before the XML is built, so an authentication error stops the
		// method before any serialization.
		final BearerToken fhdBearerToken = getFHDBearerToken();
		
		// Jetzt das Request-XML erzeugen
		String out = null;
		// Declared outside the try because the same builder, with DOCTYPE declarations disallowed,
		// parses the server's answer further down.
		DocumentBuilder documentBuilder;
		try {
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// Keine DOCTYPE-Deklarationen in der Server-Antwort zulassen
			documentFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			documentBuilder = documentFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element root = document.createElement("OfferSoldRequestModel");
			document.appendChild(root);
			// Optionale Angaben werden nur gesetzt, wenn sie nicht leer sind
			Element elem = null;
			// Only CdsUserId, SoldDate and ValueHauspreis are optional; all other elements are
			// appended unconditionally, in the order the code lists them, which is also their
			// order in the serialized XML.
			if (Utils.ensureNotEmpty(cdsUserId)) {
				elem = document.createElement("CdsUserId");
				elem.appendChild(document.createTextNode(cdsUserId));
				root.appendChild(elem);
			}

			// CustomerId is added even when empty, unlike the optional fields around it.
			elem = document.createElement("CustomerId");
			elem.appendChild(document.createTextNode(customerId));
			root.appendChild(elem);

			if (Utils.ensureNotEmpty(soldDate)) {
				elem = document.createElement("SoldDate");
				elem.appendChild(document.createTextNode(soldDate));
				root.appendChild(elem);
			}

			if (Utils.ensureNotEmpty(valueHauspreis)) {
				elem = document.createElement("ValueHauspreis");
				elem.appendChild(document.createTextNode(valueHauspreis));
				root.appendChild(elem);
			}

			// Amounts and netto flags are passed through as text exactly as the caller formatted
			// them; no number or boolean conversion happens here.
			elem = document.createElement("ValueDiscBase");
			elem.appendChild(document.createTextNode(valueDiscBase));
			root.appendChild(elem);

			elem = document.createElement("ValueDiscOpt");
			elem.appendChild(document.createTextNode(valueDiscOpt));
			root.appendChild(elem);

			elem = document.createElement("ValueTransport");
			elem.appendChild(document.createTextNode(valueTransport));
			root.appendChild(elem);

			elem = document.createElement("ValueRegistration");
			elem.appendChild(document.createTextNode(valueRegistration));
			root.appendChild(elem);

			elem = document.createElement("ValueConfigIsNettoFlag");
			elem.appendChild(document.createTextNode(valueConfigIsNettoFlag));
			root.appendChild(elem);

			elem = document.createElement("ValueUpfrontPaym");
			elem.appendChild(document.createTextNode(valueUpfrontPaym));
			root.appendChild(elem);

			elem = document.createElement("ValueUpfrontPaymIsNetto");
			elem.appendChild(document.createTextNode(valueUpfrontPaymIsNetto));
			root.appendChild(elem);

			elem = document.createElement("ValueGWTreadeIn");
			elem.appendChild(document.createTextNode(valueGWTreadeIn));
			root.appendChild(elem);

			elem = document.createElement("ValueGWTreadInIsNetto");
			elem.appendChild(document.createTextNode(valueGWTreadInIsNetto));
			root.appendChild(elem);

			elem = document.createElement("ValueTransferFee");
			elem.appendChild(document.createTextNode(valueTransferFee));
			root.appendChild(elem);

			elem = document.createElement("ValueTransferFeeIsNetto");
			elem.appendChild(document.createTextNode(valueTransferFeeIsNetto));
			root.appendChild(elem);

			// A default Transformer serializes the DOM into the StringWriter, whose content
			// becomes the request body.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource domSource = new DOMSource(document);
			StringWriter fhdPayload = new StringWriter();
			StreamResult streamResult = new StreamResult(fhdPayload);
			transformer.transform(domSource, streamResult);

			out = fhdPayload.toString();

		} catch (TransformerException | TransformerFactoryConfigurationError | ParserConfigurationException e) {
			throw new FHDSalesException("Fehler beim Erstellen des Requests", e);
		} 
		debugData("offerSold", out, Metadata.Direction.Outgoing);

		logger.debug("Sende Daten an FHD: {}", out);
		
		// offerID is a String here and is inserted with %s verbatim, unlike the int ids of the GET
		// calls.
		Request httpRequest = RequestWithTimeouts
				.post(String.format("https://qa.fhd-sales.de/DMS/v6.1/OfferSold?DMSKey=%s&OfferID=%s",
						"DMS_KEY_PLACEHOLDER", offerID))
				.addHeader("Accept", "*/*")
				.addHeader("Authorization", "Bearer " + fhdBearerToken.getToken())
				.addHeader("Content-Type", "application/xml")
				.body(new StringEntity(out, Charset.forName("UTF-8")));
		try (ClassicHttpResponse response = (ClassicHttpResponse) httpRequest.execute().returnResponse()) {
			int statusCode = response.getCode();
			HttpEntity httpEntity = response.getEntity();
			Content content = new Content(EntityUtils.toByteArray(httpEntity),
					ContentType.parse(httpEntity.getContentType()));
			// A non-200 status aborts before any parsing, so the XML checks below only ever see a
			// successful response.
			if (statusCode != HttpStatus.SC_OK) {
				if (content.getType() != null) {
					logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}. HTTP-Body: {}",
							statusCode, "offerSold", response.getReasonPhrase(), content.asString());
				} else {
					logger.error("HTTP-Fehler {} beim Aufruf der Schnittstelle {}. Reason-Phrase: {}", statusCode,
							"offerSold", response.getReasonPhrase());
				}
				throw new FHDSalesException(String.format("HTTP-Fehler %d beim Aufruf der Schnittstelle: %s", statusCode,
						response.getReasonPhrase()));
			}
			String s = content.asString(Charset.forName("UTF8"));
			debugData("offerSold", s, Metadata.Direction.Incoming);
			
			// Die Antwort interpretieren
			String contractId = null;
			Element root;
			try {
				// The string is re-encoded as UTF-16 bytes; Java's UTF-16 encoder writes a
				// byte-order mark, from which the parser detects that encoding.
				Document document = documentBuilder.parse(new ByteArrayInputStream(s.getBytes("UTF16")));
				// normalize text representation
			    document .getDocumentElement ().normalize ();
			    root = document.getDocumentElement();
				// Sollte SuccessOfferSold heißen
				if (!"SuccessOfferSold".equals(root.getNodeName())) {
					// Any other root element, for example an error document, throws with the full
					// response text in the message.
					throw new FHDSalesException("Die Antwort von FHD Sales hat ein unerwartetes Format:\n" + s);
				}
				NodeList nodeList;
				String status = null;
				// getElementsByTagName searches all descendants, so a Status nested anywhere below
				// the root counts toward the exactly-one check.
				nodeList = root.getElementsByTagName("Status");
				if (nodeList.getLength() != 1) {
					// These IOExceptions are caught by the outer handler and surface as the
					// generic call error, with this message in the cause.
					throw new IOException("Der vom Server gemeldete Response enthielt keine oder mehrere Status-Angaben:\n" + s);
				}
				status = nodeList.item(0).getTextContent();
				// The comparison ignores case, so OK or Ok pass; any other value aborts before the
				// ContractID is read.
				if (!"ok".equalsIgnoreCase(status)) {
					throw new IOException("Der Server meldet den Status " + status);
				}
				nodeList = root.getElementsByTagName("ContractID");
				if (nodeList.getLength() != 1) {
					throw new IOException("Der vom Server gemeldete Response enthielt keine oder mehrere ContractID(s):\n" + s);
				}
				// Example:
				// <SuccessOfferSold><Status>ok</Status><ContractID>815</ContractID></SuccessOfferSold>
				// returns "815".
				contractId = nodeList.item(0).getTextContent();
			} catch (SAXException e) {
				// Malformed XML, including a response that contains a DOCTYPE rejected by the
				// builder's feature, is reported here.
				throw new FHDSalesException("Fehler beim Interpretieren des Response", e);
			}

			return contractId;

		} catch (IOException e) {
			throw new FHDSalesException("Fehler beim Aufruf der Schnittstelle", e);
		}
	}

	/**
	 * Liefert den Bearer-Token für FHD Sales
	 * 
	 * @throws FHDSalesException
	 */
	protected BearerToken getFHDBearerToken() throws FHDSalesException {
		// Every service call gets its token through here, so a BearerTokenException becomes an
		// FHDSalesException with the cause kept.
		try {
			return bearerTokenRequestor.getFHDBearerToken();
		} catch (BearerTokenException e) {
			throw new FHDSalesException("Fehler während der Authentifikation", e);
		}
	}

	/**
	 * Stores content as a trace file named method + suffix + ".xml", e.g. offerSold with Incoming
	 * gives offerSold_response.xml, and in debug mode also writes a copy to the tmp directory.
	 */
	private void debugData(String method, String content, Metadata.Direction direction) {
		String suffix = null;
		switch (direction) {
		case Incoming:
			suffix = "_response";
			break;
		case Outgoing:
			suffix = "_request";
			break;
		case Local:
			suffix = "";
			break;

		// Direction values other than the three handled above produce no trace at all.
		default:
			return;
		}
		String fileName = method + suffix + ".xml";
		DatabaseFileServer fileServer = ClientImpl.getInstance().getDatabaseEngine().getFileServer("M104");
		try {
			// The metadata records the direction, marks the file as trace data and tags it with
			// the interface constant, so traces can later be found by these attributes.
			fileServer.createDatabaseFileBuilder().from(content).setName(fileName)
					.setMediaType("text/xml").withMetadata(fileServer.createMetadataBuilder()
					.setDirection(direction).isTraceFile().setInterface(Interface.ID0248).build())
					.build();
		} catch (DatabaseFileException | RuntimeException e) {
			// Failures, including runtime ones, are only logged so that a tracing problem does not
			// fail the service call.
			logger.warn("Konnte für die Methode " + method + " keine Tracedaten in der Datenbank speichern", e);
		}

		// The debug copy is independent of the database trace and is written even if storing that
		// trace failed.
		if (ClientImpl.isDebugging()) {
			fileName = Utils.createDebugFilename(new String[] { "FHDSALES", Utils.toUpperCaseFirstLetter(method),
					Utils.toUpperCaseFirstLetter(suffix) }) + ".xml";
			// The debug directory comes from the ClientImpl's DMS environment, not from dmsSession
			// as for the response files.
			File requestTrace = new File(ClientImpl.getInstance().getDMSEnvironment().getTmpPath(), fileName);
			try {
				Utils.writeStringToFile(requestTrace, content, "UTF-8");
				logger.info("Tracelog nach '" + requestTrace.getAbsolutePath() + "' gespeichert");
			} catch (IOException e) {
				logger.warn("Konnte für die Methode " + method + " keine Tracedaten in den Logs speichern", e);
			}
		}
	}

}
