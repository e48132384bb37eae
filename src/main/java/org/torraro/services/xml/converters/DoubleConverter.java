/*
 * Matches primitive double and Double; parsing goes through the inherited two-argument fromString
 * with Double.class as the target type.
 */
package org.torraro.services.xml.converters;

/**
 *  Converts double values.
 */
public class DoubleConverter
	extends NumberConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
    public boolean canConvert(final Class clazz)
    {
        return (clazz == double.class) || (clazz == Double.class);
    }

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		return fromString(value, Double.class);
	}

}
