/*
 * Shared base for the number converters. Subclasses such as IntegerConverter supply canConvert and
 * a one-argument fromString that passes their wrapper class to fromString(String, Class). Parsing
 * picks the decode or valueOf method of the matching wrapper, and toString formats any boxed
 * number in US locale, without grouping or exponent.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.ConverterMatcher;
import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts a number to a String and back again.
 * 
 */
@SuppressWarnings("unchecked")
public abstract class NumberConverter implements ConverterMatcher,
		SingleValueConverter {

	/**
	 * Parses the string as the given number type; returns null for any
	 * other type.
	 */
	public Object fromString(final String str, final Class<?> type) {
		try {
			// decode accepts a sign and a 0x, # or leading-zero octal prefix:
			// Integer.decode("0x10") is 16 and "010" is 8. An out-of-range value such as
			// Byte.decode("200") throws and becomes a ConversionException.
			if (byte.class.isAssignableFrom(type) || Byte.class.isAssignableFrom(type)) {
				return Byte.decode(str);
			}
			if (short.class.isAssignableFrom(type) || Short.class.isAssignableFrom(type)) {
				return Short.decode(str);
			}
			if (int.class.isAssignableFrom(type) || Integer.class.isAssignableFrom(type)) {
				return Integer.decode(str);
			}
			if (long.class.isAssignableFrom(type) || Long.class.isAssignableFrom(type)) {
				return Long.decode(str);
			}
			if (float.class.isAssignableFrom(type) || Float.class.isAssignableFrom(type)) {
				return Float.valueOf(str);
			}
			if (double.class.isAssignableFrom(type) || Double.class.isAssignableFrom(type)) {
				return Double.valueOf(str);
			}

			// Types other than the six number types give null, not an exception.
			return null;
		} catch (final Exception e) {
			throw new ConversionException(e.getMessage(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(final Object obj) {
		
		final NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(50);
		nf.setMaximumIntegerDigits(50);
		
		// obj.getClass() is always a wrapper class and never a primitive, so the wrapper checks
		// decide; a null obj throws NullPointerException here.
		if (byte.class.isAssignableFrom(obj.getClass()) || Byte.class.isAssignableFrom(obj.getClass())) {
			Byte conv = (Byte)obj;
			return nf.format(conv);
		}
		if (short.class.isAssignableFrom(obj.getClass()) || Short.class.isAssignableFrom(obj.getClass())) {
			final Short conv = (Short)obj;
			return nf.format(conv);
		}
		if (int.class.isAssignableFrom(obj.getClass()) || Integer.class.isAssignableFrom(obj.getClass())) {
			final Integer conv = (Integer)obj;
			return nf.format(conv);
		}
		if (long.class.isAssignableFrom(obj.getClass()) || Long.class.isAssignableFrom(obj.getClass())) {
			final Long conv = (Long)obj;
			return nf.format(conv);
		}
		if (float.class.isAssignableFrom(obj.getClass()) || Float.class.isAssignableFrom(obj.getClass())) {
			final Float conv = (Float)obj;
			return nf.format(conv);
		}
		if (double.class.isAssignableFrom(obj.getClass()) || Double.class.isAssignableFrom(obj.getClass())) {
			final Double conv = (Double)obj;
			return nf.format(conv);
		}
		
		// An object of any other class, such as a BigDecimal, is written as "0".
		return "0";
	}
}
