/*
 * Converts java.util.Date to and from text with the pattern yyyy-MM-dd'T'HH:mm:ss.SSSSS, parsing
 * and formatting with a new formatter on each call.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Converts dates to and from a timestamp string.
 */
public class DateConverter
	implements ConverterMatcher, SingleValueConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	public boolean canConvert(final Class clazz)
	{
		// Exact class equality: subclasses of Date such as java.sql.Timestamp are not matched
		// here.
		return Date.class == clazz;
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		// No zone is part of the pattern, so the JVM default zone is used both ways; five S
		// letters give milliseconds padded to five digits, e.g. 7 ms as 00007.
		final SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSS");

		try {
			return sdfdate.parse(value);
		} catch (final Exception e) {
			// Text not matching the pattern raises a ParseException, rethrown as
			// ConversionException with the original cause.
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#toString(java.lang.Object)
	 */
	public String toString(final Object ots)
	{
		final Date date = (Date) ots;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		final String representation = sdf.format(date);
		return representation;
	}

}
