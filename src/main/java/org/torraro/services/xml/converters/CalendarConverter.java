/*
 * Converts GregorianCalendar values, subclasses included, to and from one text value with the
 * pattern yyyy-MM-dd'T'HH:mm:ss.SSSSS. No time zone is written, so both directions use the JVM
 * default zone and the calendar's own zone is not kept. A new formatter is built on each call
 * instead of one being shared across calls.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 *  Converts gregorian calendars to and from a timestamp string.
 */
public class CalendarConverter
	implements ConverterMatcher, SingleValueConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	public boolean canConvert(final Class clazz)
	{
		return GregorianCalendar.class.isAssignableFrom(clazz);
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		// The five S letters pad milliseconds to five digits, so 45 ms is written as 00045 and
		// 00045 parses back to 45 ms.
		final SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSS");

		try {
			final GregorianCalendar c = new GregorianCalendar();
			c.setTime(sdfdate.parse(value));
			return c;
		} catch (final Exception e) {
			// Text that does not match the pattern fails with a ParseException, rethrown as
			// ConversionException; the formatter is lenient by default, so out-of-range fields
			// roll over instead of failing.
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#toString(java.lang.Object)
	 */
	public String toString(final Object ots)
	{
		final GregorianCalendar date = (GregorianCalendar) ots;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSS");

		// getTime gives the instant, which is formatted in the default zone.
		final String representation = sdf.format(date.getTime());
		return representation;
	}
}
