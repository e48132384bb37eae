/*
 * Wraps a JDK default DocumentBuilderFactory. The boolean parser settings are kept on this object
 * and copied onto the wrapped factory at each newDocumentBuilder call. Attributes and features go
 * straight to the wrapped factory and are read back from it.
 */
package org.torraro.xml.parser;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A DocumentBuilderFactory handing on to the JDK's one: the settings made on this factory are
 * passed on when a builder is created.
 */
public class CDocumentBuilderFactory extends DocumentBuilderFactory {

	private final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// These are copied on every call, so a setting changed after a builder was made applies
		// only to later builders. The wrapped factory keeps the values copied last.
		this.factory.setNamespaceAware(isNamespaceAware());
		this.factory.setValidating(isValidating());
		this.factory.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
		this.factory.setExpandEntityReferences(isExpandEntityReferences());
		this.factory.setIgnoringComments(isIgnoringComments());
		this.factory.setCoalescing(isCoalescing());
		return this.factory.newDocumentBuilder();
	}

	public void setAttribute(final String name, final Object value) {
		this.factory.setAttribute(name, value);
	}

	public Object getAttribute(final String name) {
		return this.factory.getAttribute(name);
	}

	public void setFeature(final String name, final boolean value) throws ParserConfigurationException {
		this.factory.setFeature(name, value);
	}

	public boolean getFeature(final String name) throws ParserConfigurationException {
		return this.factory.getFeature(name);
	}
}
