package org.torraro.xml.parser;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A DOM parser handing on to the JDK's parser.
 */
public class CShaniDomParser extends DocumentBuilder {

	private final DocumentBuilder builder;

	/**
	 * A namespace aware, non validating parser.
	 */
	public CShaniDomParser() throws ParserConfigurationException {
		this(true, false);
	}

	/**
	 * @param namespaceAware
	 *            whether elements and attributes get their namespace URI and local name
	 * @param validating
	 *            whether documents are validated against their DTD
	 */
	public CShaniDomParser(final boolean namespaceAware, final boolean validating)
			throws ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setValidating(validating);
		this.builder = factory.newDocumentBuilder();
	}

	public Document parse(final InputSource is) throws SAXException, IOException {
		return this.builder.parse(is);
	}

	public boolean isNamespaceAware() {
		return this.builder.isNamespaceAware();
	}

	public boolean isValidating() {
		return this.builder.isValidating();
	}

	public void setEntityResolver(final EntityResolver er) {
		this.builder.setEntityResolver(er);
	}

	public void setErrorHandler(final ErrorHandler eh) {
		this.builder.setErrorHandler(eh);
	}

	public Document newDocument() {
		return this.builder.newDocument();
	}

	public DOMImplementation getDOMImplementation() {
		return this.builder.getDOMImplementation();
	}
}
