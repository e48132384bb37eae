/*
 * Converts XMLGregorianCalendar values to and from the same text pattern as the date converters.
 * Both directions go through java.util.Date, so only an instant with millisecond precision
 * survives.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Converts a date to and from a String.
 * 
 * 
 */
public class XMLGregorianCalendarConverter implements ConverterMatcher,
		SingleValueConverter {

	/**
	 * {@inheritDoc}
	 */

	public boolean canConvert(final Class valueType) {

		// isAssignableFrom is needed because the values are instances of implementation subclasses
		// of the abstract XMLGregorianCalendar.
		return XMLGregorianCalendar.class.isAssignableFrom(valueType);

	}

	/**
	 * {@inheritDoc}
	 */
	public Object fromString(final String str) {
		final SimpleDateFormat sdfdate = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		try {
			final Date date = sdfdate.parse(str);
			final GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			final DatatypeFactory df = DatatypeFactory.newInstance();
			// The result carries the default time zone offset of the new GregorianCalendar.
			final XMLGregorianCalendar c = df.newXMLGregorianCalendar(cal);
			return c;
		} catch (final Exception e) {
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(final Object ots) {
		final XMLGregorianCalendar ts = (XMLGregorianCalendar) ots;
		// The calendar's own offset is not written: the instant is shown in the JVM's zone, so
		// 10:00 at +02:00 prints as 08:00 on a UTC JVM.
		final Date date = new Date(ts.toGregorianCalendar().getTime().getTime());
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSSSS");
		final String representation = sdf.format(date);
		return representation;
	}
}
