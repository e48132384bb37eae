/*
 * Converts java.sql.Timestamp, and only that exact class, to and from text with the pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSSSS in the JVM's default time zone.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts a date to and from a String.
 * 
 * 
 */
public class TimeStampConverter implements ConverterMatcher, SingleValueConverter {

	/**
	 * {@inheritDoc}
	 */
	public boolean canConvert(final Class type) {
		return java.sql.Timestamp.class == type;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		final SimpleDateFormat sdfdate = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		try {
			final Date date = sdfdate.parse(str);
			// Parsing gives millisecond precision only, so the nanos of the result are a whole
			// number of milliseconds.
			return new Timestamp(date.getTime());
		} catch (final Exception e) {
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(final Object ots) {
		final Timestamp ts = (Timestamp) ots;
		// getTime keeps the milliseconds but drops the sub-millisecond nanos, so 12.3456789 ms
		// past a second is written as 00012.
		final Date date = new Date(ts.getTime());
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		final String representation = sdf.format(date);
		return representation;
	}
}
