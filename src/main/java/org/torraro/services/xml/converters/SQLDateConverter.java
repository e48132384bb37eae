/*
 * Converts java.sql.Date, and only that exact class, to and from text with one pattern in the
 * JVM's default time zone. A new SimpleDateFormat is built on each call.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * Converts a date to and from a String.
 * 
 * 
 */
public class SQLDateConverter implements ConverterMatcher, SingleValueConverter {

	/**
	 * {@inheritDoc}
	 */
	public boolean canConvert(final Class type) {
		return Date.class == type;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		// SSSSS writes milliseconds padded to five digits, so 7 ms becomes 00007; parse failures
		// become a ConversionException.
		final SimpleDateFormat sdfdate = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		try {
			return new Date(sdfdate.parse(str).getTime());
		} catch (final Exception e) {
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(final Object ots) {
		final Date date = (Date) ots;
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		final String representation = sdf.format(date);
		return representation;
	}
}
