/*
 * Presents a Document as a DOMNode, and so as Serializable, by passing each Document call straight
 * to the wrapped document. DOMNode passes the Node calls to the same object. No call is answered
 * from state of its own, and nodes come back exactly as the wrapped document returns them, with no
 * wrapper added.
 */
package org.torraro.services.xml;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A serializable Document handing every call on to the wrapped document.
 */
public class DOMDocument extends DOMNode implements Document {

	/**
	 * Fixed version for Java serialization; a stream written with another value does not read back
	 * into this class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This is the same object DOMNode keeps as a Node, typed as Document here so no cast is
	 * needed. Serialization writes that shared object once, and both fields point at it again
	 * after reading.
	 */
	private final Document document;

	public DOMDocument(final Document document) {
		// The document is not copied, so changes made through this wrapper and through the
		// document are the same changes. A null document is accepted here, but every later call
		// then throws NullPointerException.
		super(document);
		this.document = document;
	}

	public DocumentType getDoctype() {
		return this.document.getDoctype();
	}

	public DOMImplementation getImplementation() {
		return this.document.getImplementation();
	}

	public Element getDocumentElement() {
		// The root comes back as the wrapped document's own Element, not as a DOMElement.
		return this.document.getDocumentElement();
	}

	public Element createElement(final String tagName) {
		// Created nodes belong to the wrapped document and are returned bare; they join the tree
		// only once appended.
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
		// Copies the node into the wrapped document and leaves the source unchanged, whereas
		// adoptNode moves it.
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
		// Finds only elements whose attribute is marked as an ID by a DTD, a schema or
		// setIdAttribute, not every attribute named id.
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
		// Setters change the wrapped document itself; there is no copy here to keep in step.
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
		// Normalizes the wrapped document in place, following the parameters of its getDomConfig.
		this.document.normalizeDocument();
	}

	public Node renameNode(final Node n, final String namespaceURI, final String qualifiedName) {
		// Renames in place where the implementation can; otherwise it returns a new node that
		// takes n's place. Either way the returned node is the one to keep using.
		return this.document.renameNode(n, namespaceURI, qualifiedName);
	}
}
