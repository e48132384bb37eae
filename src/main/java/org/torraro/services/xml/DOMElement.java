/*
 * Presents an Element as a DOMNode, and so as Serializable, by passing each Element call to the
 * wrapped element. DOMNode handles the Node calls on the same object. Attributes and nodes come
 * back as the wrapped element returns them, with no wrapper added.
 */
package org.torraro.services.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * A serializable Element handing every call on to the wrapped element.
 */
public class DOMElement extends DOMNode implements Element {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the same object as DOMNode's node, typed as Element. Serialization writes it once,
	 * and it reads back as one shared object.
	 */
	private final Element element;

	public DOMElement(final Element element) {
		// The element is not copied, so attribute changes made here happen on the element itself.
		super(element);
		this.element = element;
	}

	public String getTagName() {
		return this.element.getTagName();
	}

	public String getAttribute(final String name) {
		// An absent attribute reads as the empty string, not null; hasAttribute tells the two
		// cases apart.
		return this.element.getAttribute(name);
	}

	public void setAttribute(final String name, final String value) {
		this.element.setAttribute(name, value);
	}

	public void removeAttribute(final String name) {
		this.element.removeAttribute(name);
	}

	public Attr getAttributeNode(final String name) {
		return this.element.getAttributeNode(name);
	}

	public Attr setAttributeNode(final Attr newAttr) {
		return this.element.setAttributeNode(newAttr);
	}

	public Attr removeAttributeNode(final Attr oldAttr) {
		return this.element.removeAttributeNode(oldAttr);
	}

	public NodeList getElementsByTagName(final String name) {
		// Searches descendants only, in document order, and "*" matches every tag.
		return this.element.getElementsByTagName(name);
	}

	public String getAttributeNS(final String namespaceURI, final String localName) {
		return this.element.getAttributeNS(namespaceURI, localName);
	}

	public void setAttributeNS(final String namespaceURI, final String qualifiedName, final String value) {
		this.element.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	public void removeAttributeNS(final String namespaceURI, final String localName) {
		this.element.removeAttributeNS(namespaceURI, localName);
	}

	public Attr getAttributeNodeNS(final String namespaceURI, final String localName) {
		return this.element.getAttributeNodeNS(namespaceURI, localName);
	}

	public Attr setAttributeNodeNS(final Attr newAttr) {
		return this.element.setAttributeNodeNS(newAttr);
	}

	public NodeList getElementsByTagNameNS(final String namespaceURI, final String localName) {
		return this.element.getElementsByTagNameNS(namespaceURI, localName);
	}

	public boolean hasAttribute(final String name) {
		return this.element.hasAttribute(name);
	}

	public boolean hasAttributeNS(final String namespaceURI, final String localName) {
		return this.element.hasAttributeNS(namespaceURI, localName);
	}

	public TypeInfo getSchemaTypeInfo() {
		return this.element.getSchemaTypeInfo();
	}

	public void setIdAttribute(final String name, final boolean isId) {
		// Marks an existing attribute as an ID so the owner document's getElementById finds this
		// element. If the element has no such attribute, the call throws a DOMException.
		this.element.setIdAttribute(name, isId);
	}

	public void setIdAttributeNS(final String namespaceURI, final String localName, final boolean isId) {
		this.element.setIdAttributeNS(namespaceURI, localName, isId);
	}

	public void setIdAttributeNode(final Attr idAttr, final boolean isId) {
		this.element.setIdAttributeNode(idAttr, isId);
	}
}
