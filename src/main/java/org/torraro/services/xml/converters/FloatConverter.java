/*
 * Matches primitive float and Float; parsing uses the inherited two-argument fromString with
 * Float.class as the target type.
 */
package org.torraro.services.xml.converters;

/**
 *  Converts float values.
 */
public class FloatConverter
	extends NumberConverter
{

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
    public boolean canConvert(final Class clazz)
    {
        return (clazz == float.class) || (clazz == Float.class);
    }

	/**
	 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
	 */
	public Object fromString(final String value)
	{
		return fromString(value, Float.class);
	}

}
