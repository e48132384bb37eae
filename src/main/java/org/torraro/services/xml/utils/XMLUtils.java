package org.torraro.services.xml.utils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Escapes xml text and writes DOM nodes and StAX streams back as xml text.
 */
public final class XMLUtils {

	private static final XMLUtils INSTANCE = new XMLUtils();

	private XMLUtils() {
	}

	public static XMLUtils getInstance() {
		return XMLUtils.INSTANCE;
	}

	/**
	 * Escapes text content: &amp;, &lt;, &gt; and the carriage return, which a parser would
	 * otherwise normalize away.
	 */
	public String escape(final String s) {
		final StringBuilder b = new StringBuilder(s.length());
		for (final char c : s.toCharArray()) {
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '\r': b.append("&#13;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Escapes an attribute value: as text, plus the double quote, and the newline and tab, which
	 * a parser would otherwise turn into spaces.
	 */
	public String escapeAttribute(final String s) {
		final StringBuilder b = new StringBuilder(s.length());
		for (final char c : escape(s).toCharArray()) {
			switch (c) {
			case '"': b.append("&quot;"); break;
			case '\n': b.append("&#10;"); break;
			case '\t': b.append("&#9;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * See {@link #rewriteXml(Node, String[], boolean, boolean)}, keeping the xml: prefix.
	 */
	public String rewriteXml(final Node node, final String[] removedXmlns, final boolean keepNamespaces) {
		return rewriteXml(node, removedXmlns, keepNamespaces, false);
	}

	/**
	 * Writes a document or an element as xml text (no xml declaration). A namespace is removed
	 * when it is listed in removedXmlns or keepNamespaces is false: its declarations are dropped
	 * and the elements and attributes in it are written by their local name. The predeclared xml:
	 * prefix (xml:lang, xml:space) is removed only with noNamespace.
	 *
	 * @param node
	 *            the document or element to write
	 * @param removedXmlns
	 *            namespace URIs to remove even when keepNamespaces is true, may be null
	 * @param keepNamespaces
	 *            true writes the other names and namespace declarations as they are
	 * @param noNamespace
	 *            true also removes the xml: prefix, leaving no namespace at all
	 * @return the xml text
	 */
	public String rewriteXml(final Node node, final String[] removedXmlns, final boolean keepNamespaces,
			final boolean noNamespace) {
		final StringBuilder b = new StringBuilder();
		write(node, removedXmlns == null ? Collections.<String> emptyList() : Arrays.asList(removedXmlns),
				keepNamespaces, noNamespace, b);
		return b.toString();
	}

	private void write(final Node node, final List<String> removed, final boolean keep, final boolean noNamespace,
			final StringBuilder b) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			final String name = name(node, removed, keep, noNamespace);
			b.append('<').append(name);
			final NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				final Node a = attributes.item(i);
				if (("xmlns".equals(a.getNodeName()) || a.getNodeName().startsWith("xmlns:"))
						&& (!keep || removed.contains(a.getNodeValue()))) {
					continue;
				}
				b.append(' ').append(name(a, removed, keep, noNamespace)).append("=\"")
						.append(escapeAttribute(a.getNodeValue())).append('"');
			}
			if (!node.hasChildNodes()) {
				b.append("/>");
				break;
			}
			b.append('>');
			writeChildren(node, removed, keep, noNamespace, b);
			b.append("</").append(name).append('>');
			break;
		case Node.TEXT_NODE:
			b.append(escape(node.getNodeValue()));
			break;
		case Node.CDATA_SECTION_NODE:
			b.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
			break;
		case Node.COMMENT_NODE:
			b.append("<!--").append(node.getNodeValue()).append("-->");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			b.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			b.append('&').append(node.getNodeName()).append(';');
			break;
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			writeChildren(node, removed, keep, noNamespace, b);
			break;
		default:
			// the document type is not written
		}
	}

	private void writeChildren(final Node node, final List<String> removed, final boolean keep,
			final boolean noNamespace, final StringBuilder b) {
		final NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			write(nl.item(i), removed, keep, noNamespace, b);
		}
	}

	// The qualified name, or the local name when the node's namespace is removed. A document parsed
	// without namespaces has no namespace URI: its prefixes go only when keep is false.
	private String name(final Node node, final List<String> removed, final boolean keep, final boolean noNamespace) {
		final String qname = node.getNodeName();
		final String uri = node.getNamespaceURI();
		boolean remove = !keep || ((uri != null) && removed.contains(uri));
		if (XMLConstants.XML_NS_URI.equals(uri) || qname.startsWith("xml:")) {
			remove = noNamespace;
		}
		return remove ? qname.substring(qname.indexOf(':') + 1) : qname;
	}

	/**
	 * Writes the element the reader stands on (or the next one) and its content as xml text with
	 * no namespace, leaving the reader on its end. Elements whose namespace URI followed by local
	 * name equals rootNode are written as xmlName.
	 *
	 * @param reader
	 *            the stream reader
	 * @param xmlName
	 *            the name written for the rootNode elements
	 * @param rootNode
	 *            namespace URI and local name, concatenated, of the element to rename
	 * @return the xml text
	 */
	public String rewriteXmlForXfire(final XMLStreamReader reader, final String xmlName, final String rootNode)
			throws XMLStreamException {
		final StringBuilder b = new StringBuilder();
		final Deque<String> names = new ArrayDeque<String>();
		while (!reader.isStartElement()) {
			reader.next();
		}
		for (;;) {
			switch (reader.getEventType()) {
			case XMLStreamConstants.START_ELEMENT:
				final String uri = reader.getNamespaceURI() == null ? "" : reader.getNamespaceURI();
				final String name = rootNode.equals(uri + reader.getLocalName()) ? xmlName : reader.getLocalName();
				names.push(name);
				b.append('<').append(name);
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					b.append(' ').append(reader.getAttributeLocalName(i)).append("=\"")
							.append(escapeAttribute(reader.getAttributeValue(i))).append('"');
				}
				b.append('>');
				break;
			case XMLStreamConstants.END_ELEMENT:
				b.append("</").append(names.pop()).append('>');
				break;
			case XMLStreamConstants.CHARACTERS:
			case XMLStreamConstants.CDATA:
			case XMLStreamConstants.SPACE:
				b.append(escape(reader.getText()));
				break;
			default:
			}
			if (names.isEmpty()) {
				return b.toString();
			}
			reader.next();
		}
	}
}
