package org.torraro.services.json;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.XMLParserConfiguration;
import org.torraro.services.xml.utils.XMLUtils;
import org.torraro.xml.parser.CShaniDomParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns the serializer's xml into JSON keyed by plain names (no namespace prefix, no xmlns
 * declaration, attributes and child elements alike, text as "content" beside attributes, all
 * values kept as strings) and back.
 */
public final class XML {

	private static final XMLParserConfiguration CONFIGURATION = XMLParserConfiguration.KEEP_STRINGS
			.withShouldTrimWhitespace(false);

	private XML() {
	}

	public static JSONObject toJSONObject(final String xml)
			throws SAXException, IOException, ParserConfigurationException {
		final String plain = XMLUtils.getInstance().rewriteXml(
				new CShaniDomParser().parse(new InputSource(new StringReader(xml))), null, false);
		return new JSONObject(org.json.XML.toJSONObject(plain, CONFIGURATION).toString());
	}

	/**
	 * Writes the JSON object's keys as xml elements. The keys XStream reads as attributes are
	 * written as attributes: "class", "reference" with nothing beside it but "class", and "id"
	 * when a reference points at it (before the elements of a same named field, which then share
	 * an array).
	 */
	public static String toString(final org.json.JSONObject json) {
		final Set<String> references = collected(json, "reference");
		final StringBuilder b = new StringBuilder();
		write(json, null, references, b);
		return b.toString();
	}

	// the values the key holds in the value's objects: for "reference" only in reference objects
	private static Set<String> collected(final Object value, final String key) {
		final Set<String> found = new HashSet<String>();
		if (value instanceof org.json.JSONObject) {
			final org.json.JSONObject o = (org.json.JSONObject) value;
			if (o.has(key) && (!"reference".equals(key) || isReference(o))) {
				final Object v = o.get(key);
				found.add((v instanceof JSONArray ? ((JSONArray) v).opt(0) : v).toString());
			}
			for (final String k : o.keySet()) {
				found.addAll(collected(o.get(k), key));
			}
		} else if (value instanceof JSONArray) {
			for (final Object item : (JSONArray) value) {
				found.addAll(collected(item, key));
			}
		}
		return found;
	}

	// the object's keys, each after the siblings that define an id it refers to, so that XStream
	// meets every id before a reference to it
	private static List<String> ordered(final org.json.JSONObject o) {
		final Map<String, Set<String>> ids = new HashMap<String, Set<String>>();
		final Map<String, Set<String>> refs = new HashMap<String, Set<String>>();
		for (final String key : o.keySet()) {
			ids.put(key, collected(o.get(key), "id"));
			refs.put(key, collected(o.get(key), "reference"));
			refs.get(key).removeAll(ids.get(key));
		}
		final List<String> pending = new ArrayList<String>(o.keySet());
		final List<String> order = new ArrayList<String>();
		while (!pending.isEmpty()) {
			String next = pending.get(0);
			for (final String key : pending) {
				boolean ready = true;
				for (final String other : pending) {
					ready &= other.equals(key) || Collections.disjoint(refs.get(key), ids.get(other));
				}
				if (ready) {
					next = key;
					break;
				}
			}
			pending.remove(next);
			order.add(next);
		}
		return order;
	}

	// an object standing for an element that refers to another one
	private static boolean isReference(final org.json.JSONObject o) {
		return o.has("reference") && (o.length() == (o.has("class") ? 2 : 1));
	}

	// writes value as the element tag, or as bare content when tag is null
	private static void write(final Object value, final String tag, final Set<String> references,
			final StringBuilder b) {
		if (value instanceof JSONArray) {
			for (final Object item : (JSONArray) value) {
				write(item, tag, references, b);
			}
			return;
		}
		if (tag != null) {
			b.append('<').append(tag);
		}
		final StringBuilder content = new StringBuilder();
		if (value instanceof org.json.JSONObject) {
			final org.json.JSONObject o = (org.json.JSONObject) value;
			for (final String key : ordered(o)) {
				Object v = o.get(key);
				if (v == org.json.JSONObject.NULL) {
					continue;
				}
				if ("id".equals(key) && (v instanceof JSONArray)
						&& references.contains(((JSONArray) v).optString(0))) {
					attribute(key, ((JSONArray) v).get(0), b);
					final JSONArray rest = new JSONArray((JSONArray) v);
					rest.remove(0);
					v = rest;
				} else if ("class".equals(key) || ("reference".equals(key) && isReference(o))
						|| ("id".equals(key) && references.contains(v.toString()))) {
					attribute(key, v, b);
					continue;
				}
				write(v, "content".equals(key) ? null : key, references, content);
			}
		} else {
			content.append(XMLUtils.getInstance().escape(value.toString()));
		}
		if (tag != null) {
			b.append('>').append(content).append("</").append(tag).append('>');
		} else {
			b.append(content);
		}
	}

	private static void attribute(final String name, final Object value, final StringBuilder b) {
		b.append(' ').append(name).append("=\"").append(XMLUtils.getInstance().escapeAttribute(value.toString()))
				.append('"');
	}
}
