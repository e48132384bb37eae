package org.torraro.services.xml;

import java.io.Serializable;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

/**
 * A serializable Document handing every call on to the wrapped document.
 */
public class DOMDocument implements Document, Serializable {

	private static final long serialVersionUID = 1L;

	private final Document document;

	public DOMDocument(final Document document) {
		this.document = document;
	}

	public String getNodeName() {
		return this.document.getNodeName();
	}

	public String getNodeValue() {
		return this.document.getNodeValue();
	}

	public void setNodeValue(final String nodeValue) {
		this.document.setNodeValue(nodeValue);
	}

	public short getNodeType() {
		return this.document.getNodeType();
	}

	public Node getParentNode() {
		return this.document.getParentNode();
	}

	public NodeList getChildNodes() {
		return this.document.getChildNodes();
	}

	public Node getFirstChild() {
		return this.document.getFirstChild();
	}

	public Node getLastChild() {
		return this.document.getLastChild();
	}

	public Node getPreviousSibling() {
		return this.document.getPreviousSibling();
	}

	public Node getNextSibling() {
		return this.document.getNextSibling();
	}

	public NamedNodeMap getAttributes() {
		return this.document.getAttributes();
	}

	public Document getOwnerDocument() {
		return this.document.getOwnerDocument();
	}

	public Node insertBefore(final Node newChild, final Node refChild) {
		return this.document.insertBefore(newChild, refChild);
	}

	public Node replaceChild(final Node newChild, final Node oldChild) {
		return this.document.replaceChild(newChild, oldChild);
	}

	public Node removeChild(final Node oldChild) {
		return this.document.removeChild(oldChild);
	}

	public Node appendChild(final Node newChild) {
		return this.document.appendChild(newChild);
	}

	public boolean hasChildNodes() {
		return this.document.hasChildNodes();
	}

	public Node cloneNode(final boolean deep) {
		return this.document.cloneNode(deep);
	}

	public void normalize() {
		this.document.normalize();
	}

	public boolean isSupported(final String feature, final String version) {
		return this.document.isSupported(feature, version);
	}

	public String getNamespaceURI() {
		return this.document.getNamespaceURI();
	}

	public String getPrefix() {
		return this.document.getPrefix();
	}

	public void setPrefix(final String prefix) {
		this.document.setPrefix(prefix);
	}

	public String getLocalName() {
		return this.document.getLocalName();
	}

	public boolean hasAttributes() {
		return this.document.hasAttributes();
	}

	public String getBaseURI() {
		return this.document.getBaseURI();
	}

	public short compareDocumentPosition(final Node other) {
		return this.document.compareDocumentPosition(other);
	}

	public String getTextContent() {
		return this.document.getTextContent();
	}

	public void setTextContent(final String textContent) {
		this.document.setTextContent(textContent);
	}

	public boolean isSameNode(final Node other) {
		return this.document.isSameNode(other);
	}

	public String lookupPrefix(final String namespaceURI) {
		return this.document.lookupPrefix(namespaceURI);
	}

	public boolean isDefaultNamespace(final String namespaceURI) {
		return this.document.isDefaultNamespace(namespaceURI);
	}

	public String lookupNamespaceURI(final String prefix) {
		return this.document.lookupNamespaceURI(prefix);
	}

	public boolean isEqualNode(final Node arg) {
		return this.document.isEqualNode(arg);
	}

	public Object getFeature(final String feature, final String version) {
		return this.document.getFeature(feature, version);
	}

	public Object setUserData(final String key, final Object data, final UserDataHandler handler) {
		return this.document.setUserData(key, data, handler);
	}

	public Object getUserData(final String key) {
		return this.document.getUserData(key);
	}

	public DocumentType getDoctype() {
		return this.document.getDoctype();
	}

	public DOMImplementation getImplementation() {
		return this.document.getImplementation();
	}

	public Element getDocumentElement() {
		return this.document.getDocumentElement();
	}

	public Element createElement(final String tagName) {
		return this.document.createElement(tagName);
	}

	public DocumentFragment createDocumentFragment() {
		return this.document.createDocumentFragment();
	}

	public Text createTextNode(final String data) {
		return this.document.createTextNode(data);
	}

	public Comment createComment(final String data) {
		return this.document.createComment(data);
	}

	public CDATASection createCDATASection(final String data) {
		return this.document.createCDATASection(data);
	}

	public ProcessingInstruction createProcessingInstruction(final String target, final String data) {
		return this.document.createProcessingInstruction(target, data);
	}

	public Attr createAttribute(final String name) {
		return this.document.createAttribute(name);
	}

	public EntityReference createEntityReference(final String name) {
		return this.document.createEntityReference(name);
	}

	public NodeList getElementsByTagName(final String name) {
		return this.document.getElementsByTagName(name);
	}

	public Node importNode(final Node importedNode, final boolean deep) {
		return this.document.importNode(importedNode, deep);
	}

	public Element createElementNS(final String namespaceURI, final String qualifiedName) {
		return this.document.createElementNS(namespaceURI, qualifiedName);
	}

	public Attr createAttributeNS(final String namespaceURI, final String qualifiedName) {
		return this.document.createAttributeNS(namespaceURI, qualifiedName);
	}

	public NodeList getElementsByTagNameNS(final String namespaceURI, final String localName) {
		return this.document.getElementsByTagNameNS(namespaceURI, localName);
	}

	public Element getElementById(final String elementId) {
		return this.document.getElementById(elementId);
	}

	public String getInputEncoding() {
		return this.document.getInputEncoding();
	}

	public String getXmlEncoding() {
		return this.document.getXmlEncoding();
	}

	public boolean getXmlStandalone() {
		return this.document.getXmlStandalone();
	}

	public void setXmlStandalone(final boolean xmlStandalone) {
		this.document.setXmlStandalone(xmlStandalone);
	}

	public String getXmlVersion() {
		return this.document.getXmlVersion();
	}

	public void setXmlVersion(final String xmlVersion) {
		this.document.setXmlVersion(xmlVersion);
	}

	public boolean getStrictErrorChecking() {
		return this.document.getStrictErrorChecking();
	}

	public void setStrictErrorChecking(final boolean strictErrorChecking) {
		this.document.setStrictErrorChecking(strictErrorChecking);
	}

	public String getDocumentURI() {
		return this.document.getDocumentURI();
	}

	public void setDocumentURI(final String documentURI) {
		this.document.setDocumentURI(documentURI);
	}

	public Node adoptNode(final Node source) {
		return this.document.adoptNode(source);
	}

	public DOMConfiguration getDomConfig() {
		return this.document.getDomConfig();
	}

	public void normalizeDocument() {
		this.document.normalizeDocument();
	}

	public Node renameNode(final Node n, final String namespaceURI, final String qualifiedName) {
		return this.document.renameNode(n, namespaceURI, qualifiedName);
	}
}
