/*
 * Matches primitive byte and Byte; text is turned into a value by the inherited two-argument
 * fromString with Byte.class as the target type.
 */
package org.torraro.services.xml.converters;

/**
 *  Converts byte values.
 */
public class ByteConverter
	extends NumberConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
    public boolean canConvert(final Class clazz)
    {
        return (clazz == byte.class) || (clazz == Byte.class);
    }

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		return fromString(value, Byte.class);
	}

}
