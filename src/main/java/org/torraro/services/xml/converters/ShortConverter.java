package org.torraro.services.xml.converters;

/**
 * Converts a number to a String and back again.
 * 
 */
public class ShortConverter extends NumberConverter {

	/**
	 * {@inheritDoc}
	 */
	public boolean canConvert(final Class type) {
		// Only short and Short match exactly. Parsing always returns a Short.
		return type == short.class || type == Short.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		return fromString(str, Short.class);
	}

}
