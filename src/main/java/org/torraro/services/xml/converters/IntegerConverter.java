package org.torraro.services.xml.converters;

/**
 * Converts a number to a String and back again.
 * 
 */
public class IntegerConverter extends NumberConverter {

	/**
	 * {@inheritDoc}
	 */
	public boolean canConvert(final Class type) {
		// Only int and Integer match exactly. Parsing always returns an Integer.
		return type == int.class || type == Integer.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		return fromString(str, Integer.class);
	}

}
