package org.torraro.services.json;

/**
 * A JSON object, as org.json reads and writes it.
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject(final String source) {
		super(source);
	}
}
