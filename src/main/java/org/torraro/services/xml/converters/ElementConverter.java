/*
 * Writes a DOM Element through XStream as a nested node tree and rebuilds it. marshal hands the
 * element to renderXMLRecurs, which opens a writer node for it and for each descendant element,
 * copies attributes and writes text. unmarshal moves down into that node, lets reconstruct build
 * the tree inside a new empty document, and returns the document element wrapped in DOMElement.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.torraro.services.xml.DOMElement;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  Writes DOM elements as nested nodes and rebuilds them.
 */
public class ElementConverter
	implements Converter
{
    /**
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    public boolean canConvert(final Class clazz)
    {
        return Element.class.isAssignableFrom(clazz);
    }
    
	/**
	 * @param ots
	 * @param writer
	 * @param context
	 */
    public void marshal(final Object ots, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
    	final Node node = (Node)ots;

    	this.renderXMLRecurs(writer,node);
    }
    
    /**
     * @param reader
     * @param current
     */
    public void reconstruct(final HierarchicalStreamReader reader, final Node current)
    {
        // The first call receives the Document itself, which has no owner document, so it is used
        // directly; deeper calls take the parent's owner document.
        final Document doc = (current.getNodeType() == Node.DOCUMENT_NODE)?(Document)current:current.getOwnerDocument();
        // The element is created with the reader's name through the non-namespace createElement,
        // so any prefix stays part of the name and no namespace is set.
        final Element ne = doc.createElement(reader.getNodeName());
        System.out.println(ne.getNodeName());
        // On the first call the new element is appended to the empty document and becomes its
        // document element, which unmarshal later returns.
        current.appendChild(ne);
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            ne.setAttribute(reader.getAttributeName(i), reader.getAttribute(i));
        }
        // Null or whitespace-only values are skipped; any other value is added as a text node.
        String value = reader.getValue();
        if (value != null && !"".equals(value.trim()))
        	ne.appendChild(doc.createTextNode(value));
        
        // Each child is rebuilt under the new element between a paired moveDown and moveUp; the
        // value is read again after each child and appended when not blank.
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            reconstruct(reader,ne);
            reader.moveUp();
            value = reader.getValue();
            if (value != null && !"".equals(value.trim()))
            	ne.appendChild(doc.createTextNode(value));
        }
    }
    
	/**
	 * @param writer
	 * @param node
	 */
	private final void renderXMLRecurs(final HierarchicalStreamWriter writer, final Node node)
	{
		// Unlike the document case, the element passed to marshal is itself an element, so it
		// opens the outermost writer node.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
	    	// Names go without their DOM prefix and namespace declarations are left out: the
	    	// writer puts its own prefix in front of each name.
	    	writer.startNode(node.getNodeName().substring(node.getNodeName().indexOf(':') + 1));
	        final NamedNodeMap nnm = ((Element)node).getAttributes();
	        // Attributes run from last to first; xmlns declarations are skipped, and a name such
	        // as xml:lang is written as lang because indexOf(':') + 1 cuts the prefix, while an
	        // unprefixed name gives 0 and stays whole.
	        for (int i = nnm.getLength() - 1 ; i >= 0 ; --i) {
	        	final Attr attr = (Attr)nnm.item(i);
	        	if (attr.getName().equals("xmlns") || attr.getName().startsWith("xmlns:")) continue;
	        	writer.addAttribute(attr.getName().substring(attr.getName().indexOf(':') + 1), attr.getValue());
	        }
    	} else if (node.getNodeType() == Node.TEXT_NODE) {
    		// Text sets the current node's value; an entity reference is written as &name;. CDATA
    		// sections, comments and processing instructions add nothing themselves.
    		writer.setValue(node.getNodeValue()); 
    	} else if (node.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
    		writer.setValue("&"+node.getNodeName()+";");
    	}

		final NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			final Node child = nl.item(i);
			this.renderXMLRecurs(writer,child);
		}
		                            
		// Closing only for elements keeps each endNode paired with its startNode.
		if (node.getNodeType() == Node.ELEMENT_NODE) {
			writer.endNode(); 
		}
	}
    
    /**
     * @param reader
     * @param context
     * @return
     */
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
    	try {
        	// Each call builds an empty namespace-aware document to hold the rebuilt tree.
        	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	factory.setNamespaceAware(true);
        	final Document doc = factory.newDocumentBuilder().newDocument();
        	// moveDown enters the node written by marshal; moveUp after reconstruct puts the
        	// reader back where XStream expects it.
        	reader.moveDown();
        	reconstruct(reader, doc);
        	reader.moveUp();
        	// The rebuilt element is the document element of the new document.
        	return new DOMElement(doc.getDocumentElement());
    	} catch (final Exception e) {
    		// Parser configuration or reading failures come back as ConversionException.
    		throw new ConversionException(e.getMessage(), e);
    	}
    }
    
}
