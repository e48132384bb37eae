/*
 * Feeds a DOM node to SAX consumers by acting as an XMLReader. Both parse and serialize ignore any
 * input and walk the node given at construction, sending startDocument, the node's events in
 * document order, and then endDocument to the content handler. Each element's xmlns attributes
 * become prefix mappings opened before the element and closed after it. Text and CDATA become
 * characters, while documents, fragments and entity references only pass their children on. A
 * content handler must be set before either call.
 */
package org.torraro.services.xml.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An XMLReader replaying a DOM node as namespace aware SAX events: parse ignores its input.
 */
public class DOM2SAX implements XMLReader {

	/**
	 * The namespaces feature is always on; namespace-prefixes is the only feature setting kept.
	 */
	private static final String NAMESPACES = "http://xml.org/sax/features/namespaces";

	private static final String NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

	private final Node node;

	private ContentHandler contentHandler;

	/**
	 * The resolver, DTD handler and error handler are only stored and returned; the replay never
	 * calls them.
	 */
	private DTDHandler dtdHandler;

	private EntityResolver entityResolver;

	private ErrorHandler errorHandler;

	// whether the xmlns attributes are reported among the attributes too
	private boolean namespacePrefixes;

	public DOM2SAX(final Node node) {
		// The node is kept, not copied, and each call walks it as it is at that moment, so it can
		// be replayed more than once.
		this.node = node;
	}

	/**
	 * Sends the node's events to the content handler.
	 */
	public void serialize() {
		// The SAXException is wrapped so that no checked exception escapes to callers outside a
		// SAX parse.
		try {
			replayDocument();
		} catch (final SAXException e) {
			throw new RuntimeException(e);
		}
	}

	public void parse(final InputSource input) throws IOException, SAXException {
		// The input source is not read; the events come from the node alone.
		replayDocument();
	}

	public void parse(final String systemId) throws IOException, SAXException {
		replayDocument();
	}

	private void replayDocument() throws SAXException {
		// With no content handler set, this first event throws NullPointerException.
		this.contentHandler.startDocument();
		replay(this.node);
		this.contentHandler.endDocument();
	}

	private void replay(final Node n) throws SAXException {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE:
			// Holds the prefixes this element opens, so they can be closed after endElement.
			final List<String> prefixes = new ArrayList<String>();
			final AttributesImpl attributes = new AttributesImpl();
			final NamedNodeMap nnm = n.getAttributes();
			for (int i = 0; i < nnm.getLength(); i++) {
				final Node a = nnm.item(i);
				final String qname = a.getNodeName();
				// Both the default declaration and prefixed ones count: xmlns:a="urn:x" maps
				// prefix a, and xmlns maps the empty prefix.
				if ("xmlns".equals(qname) || qname.startsWith("xmlns:")) {
					final String prefix = "xmlns".equals(qname) ? "" : qname.substring(6);
					this.contentHandler.startPrefixMapping(prefix, a.getNodeValue());
					prefixes.add(prefix);
					// With namespace-prefixes on, the declaration is also listed as a plain
					// attribute with an empty uri and local name.
					if (this.namespacePrefixes) {
						attributes.addAttribute("", "", qname, "CDATA", a.getNodeValue());
					}
					continue;
				}
				// Every attribute is reported as CDATA, because no declared type is read from the
				// node.
				attributes.addAttribute(uri(a), localName(a), qname, "CDATA", a.getNodeValue());
			}
			this.contentHandler.startElement(uri(n), localName(n), n.getNodeName(), attributes);
			replayChildren(n);
			this.contentHandler.endElement(uri(n), localName(n), n.getNodeName());
			// Mappings close only after endElement, in the order they were opened.
			for (final String prefix : prefixes) {
				this.contentHandler.endPrefixMapping(prefix);
			}
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			// The whole node value goes in one characters call, and CDATA is not marked apart from
			// plain text.
			final char[] text = n.getNodeValue().toCharArray();
			this.contentHandler.characters(text, 0, text.length);
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			this.contentHandler.processingInstruction(n.getNodeName(), n.getNodeValue());
			break;
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
		// An entity reference is expanded through its child nodes; documents and fragments have no
		// event of their own.
		case Node.ENTITY_REFERENCE_NODE:
			replayChildren(n);
			break;
		default:
			// comments and the document type have no ContentHandler event
		}
	}

	private void replayChildren(final Node n) throws SAXException {
		final NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			replay(nl.item(i));
		}
	}

	private static String uri(final Node n) {
		return n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
	}

	// a node built without namespaces has no local name: its qualified name loses the prefix
	private static String localName(final Node n) {
		// Without namespaces, "ns:item" gives "item". For a plain "item", indexOf gives -1 and
		// substring(0) keeps the whole name.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
	}

	public boolean getFeature(final String name) throws SAXNotRecognizedException {
		// namespaces always reads true; an unknown name throws SAXNotRecognizedException.
		if (NAMESPACES.equals(name)) {
			return true;
		}
		if (NAMESPACE_PREFIXES.equals(name)) {
			return this.namespacePrefixes;
		}
		throw new SAXNotRecognizedException(name);
	}

	public void setFeature(final String name, final boolean value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		// namespace-prefixes takes either value. namespaces can only stay on, so setting it false
		// throws SAXNotSupportedException, and any other name is not recognized.
		if (NAMESPACE_PREFIXES.equals(name)) {
			this.namespacePrefixes = value;
		} else if (!NAMESPACES.equals(name)) {
			throw new SAXNotRecognizedException(name);
		} else if (!value) {
			throw new SAXNotSupportedException(name);
		}
	}

	public Object getProperty(final String name) throws SAXNotRecognizedException {
		// No property is supported, for reading or for writing.
		throw new SAXNotRecognizedException(name);
	}

	public void setProperty(final String name, final Object value) throws SAXNotRecognizedException {
		throw new SAXNotRecognizedException(name);
	}

	public void setEntityResolver(final EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	public EntityResolver getEntityResolver() {
		return this.entityResolver;
	}

	public void setDTDHandler(final DTDHandler handler) {
		this.dtdHandler = handler;
	}

	public DTDHandler getDTDHandler() {
		return this.dtdHandler;
	}

	public void setContentHandler(final ContentHandler handler) {
		this.contentHandler = handler;
	}

	public ContentHandler getContentHandler() {
		return this.contentHandler;
	}

	public void setErrorHandler(final ErrorHandler handler) {
		this.errorHandler = handler;
	}

	public ErrorHandler getErrorHandler() {
		return this.errorHandler;
	}
}
