/*
 * Binds the XML converter to Object.class; the servlet's default converter.
 */
package org.torraro.services.servlet;

public class XStreamXMLConverter
	extends  XStreamKnownTypeXMLConverter {

	@Override
	protected Class< ? > getType() {
		return Object.class;
	}

}
