package de.lanvotix.generic;

import org.json.JSONObject;

/**
 * Anfrage an den Generic-Dienst des Servers: Modul (target), Methode und Parameter.
 */
public class GenericRequest {

	private final String target;
	private final String method;
	private final JSONObject params;

	/**
	 * @param target Modul am Server, z.B. "core"
	 * @param method Methode des Moduls
	 */
	public GenericRequest(String target, String method) {
		this(target, method, new JSONObject());
	}

	private GenericRequest(String target, String method, JSONObject params) {
		this.target = target;
		this.method = method;
		this.params = params;
	}

	/**
	 * Erzeugt eine Anfrage mit fertigen Parametern.
	 */
	public static GenericRequest build(String target, String method, JSONObject params) {
		return new GenericRequest(target, method, params);
	}

	/** Setzt einen Parameter. */
	public GenericRequest put(String key, Object value) {
		params.put(key, value);
		return this;
	}

	public String getTarget() {
		return target;
	}

	public String getMethod() {
		return method;
	}

	/** @return die Anfrage als JSON {target, method, params} */
	public JSONObject toJSON() {
		return new JSONObject().put("target", target).put("method", method).put("params", params);
	}
}
