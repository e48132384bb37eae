package org.torraro.services.xml.converters;

/**
 * Converts a number to a String and back again.
 * 
 */
public class LongConverter extends NumberConverter {

	/**
	 * {@inheritDoc}
	 */
	public boolean canConvert(final Class type) {
		// Only long and Long match exactly. Parsing always returns a Long.
		return type == long.class || type == Long.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		return fromString(str, Long.class);
	}

}
