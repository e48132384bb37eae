/*
 * Maps a char array to a single text value and back, character for character; an empty string
 * gives an empty array.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

/**
 *  Converts char arrays to and from strings.
 */
public class CharacterArrayConverter
	implements ConverterMatcher, SingleValueConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	public boolean canConvert(final Class clazz)
	{
		// Exact class comparison, so only char[] itself matches.
		return char[].class == clazz;
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		return value.toCharArray();
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#toString(java.lang.Object)
	 */
	public String toString(final Object obj)
	{
		final char[] conv = (char[]) obj;

		// new String copies the characters, so later changes to the array do not alter the
		// returned text.
		return new String(conv);
	}
}
