/*
 * Base of the serializable DOM wrappers: it keeps one Node and passes every Node call to it, with
 * no state or checks of its own. Navigation returns the wrapped tree's own nodes, so walking away
 * from a wrapper leaves the wrappers behind. DOMDocument and DOMElement extend it and keep the
 * same object under their narrower type.
 */
package org.torraro.services.xml;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A serializable Node handing every call on to the wrapped node; DOMDocument and DOMElement add
 * their own interface's calls.
 */
public abstract class DOMNode implements Node, Serializable {

	/**
	 * Fixed version shared in spirit with the subclasses; each also declares its own for its own
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Serializing a wrapper writes this field, so the wrapped node's class must be serializable
	 * for writeObject to succeed.
	 */
	private final Node node;

	protected DOMNode(final Node node) {
		// Protected, so only subclasses wrap a node. A null node makes every later call throw
		// NullPointerException.
		this.node = node;
	}

	public String getNodeName() {
		return this.node.getNodeName();
	}

	public String getNodeValue() {
		return this.node.getNodeValue();
	}

	public void setNodeValue(final String nodeValue) {
		this.node.setNodeValue(nodeValue);
	}

	public short getNodeType() {
		return this.node.getNodeType();
	}

	public Node getParentNode() {
		// Parents, children and siblings come back unwrapped, straight from the wrapped tree.
		return this.node.getParentNode();
	}

	public NodeList getChildNodes() {
		return this.node.getChildNodes();
	}

	public Node getFirstChild() {
		return this.node.getFirstChild();
	}

	public Node getLastChild() {
		return this.node.getLastChild();
	}

	public Node getPreviousSibling() {
		return this.node.getPreviousSibling();
	}

	public Node getNextSibling() {
		return this.node.getNextSibling();
	}

	public NamedNodeMap getAttributes() {
		return this.node.getAttributes();
	}

	public Document getOwnerDocument() {
		return this.node.getOwnerDocument();
	}

	public Node insertBefore(final Node newChild, final Node refChild) {
		// Tree changes happen on the wrapped tree; the wrapper has no child list of its own.
		return this.node.insertBefore(newChild, refChild);
	}

	public Node replaceChild(final Node newChild, final Node oldChild) {
		return this.node.replaceChild(newChild, oldChild);
	}

	public Node removeChild(final Node oldChild) {
		return this.node.removeChild(oldChild);
	}

	public Node appendChild(final Node newChild) {
		return this.node.appendChild(newChild);
	}

	public boolean hasChildNodes() {
		return this.node.hasChildNodes();
	}

	public Node cloneNode(final boolean deep) {
		// The clone is the wrapped node's own copy, not a DOMNode.
		return this.node.cloneNode(deep);
	}

	public void normalize() {
		this.node.normalize();
	}

	public boolean isSupported(final String feature, final String version) {
		return this.node.isSupported(feature, version);
	}

	public String getNamespaceURI() {
		return this.node.getNamespaceURI();
	}

	public String getPrefix() {
		return this.node.getPrefix();
	}

	public void setPrefix(final String prefix) {
		this.node.setPrefix(prefix);
	}

	public String getLocalName() {
		return this.node.getLocalName();
	}

	public boolean hasAttributes() {
		return this.node.hasAttributes();
	}

	public String getBaseURI() {
		return this.node.getBaseURI();
	}

	public short compareDocumentPosition(final Node other) {
		return this.node.compareDocumentPosition(other);
	}

	public String getTextContent() {
		return this.node.getTextContent();
	}

	public void setTextContent(final String textContent) {
		this.node.setTextContent(textContent);
	}

	public boolean isSameNode(final Node other) {
		// This compares the wrapped node with other by identity. A wrapper handed in as other is
		// therefore not the same node as the one it wraps.
		return this.node.isSameNode(other);
	}

	public String lookupPrefix(final String namespaceURI) {
		return this.node.lookupPrefix(namespaceURI);
	}

	public boolean isDefaultNamespace(final String namespaceURI) {
		return this.node.isDefaultNamespace(namespaceURI);
	}

	public String lookupNamespaceURI(final String prefix) {
		return this.node.lookupNamespaceURI(prefix);
	}

	public boolean isEqualNode(final Node arg) {
		// Compares structure, not identity: names, values, attributes and children must match.
		return this.node.isEqualNode(arg);
	}

	public Object getFeature(final String feature, final String version) {
		return this.node.getFeature(feature, version);
	}

	public Object setUserData(final String key, final Object data, final UserDataHandler handler) {
		// User data is stored on the wrapped node, so every wrapper of that node sees it.
		return this.node.setUserData(key, data, handler);
	}

	public Object getUserData(final String key) {
		return this.node.getUserData(key);
	}
}
