/*
 * Turns byte arrays into base64 text for XStream and back. marshal encodes the whole array with
 * the codec and writes it as the current node's text value; unmarshal reads that text and decodes
 * it into a new array.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.torraro.ywt.utils.crypto.base64.CBASE64Codec;

/**
 *  Converts byte arrays to and from base64 text.
 */
public class ByteArrayConverter
	implements Converter
{
    /**
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    public boolean canConvert(final Class clazz)
    {
        return byte[].class.isAssignableFrom(clazz);
    }

    /**
     * @param ots
     * @param writer
     * @param context
     */
    public void marshal(final Object ots, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
    	final byte[] array = (byte[])ots;
    	// trim drops any whitespace at either end of the encoded text, so the node value holds
    	// only the encoded characters.
    	final String representation = CBASE64Codec.encode(array).trim();
        writer.setValue(representation );
    }

    /**
     * @param reader
     * @param context
     * @return
     */
    public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
    {
    	try {
    		final String value =  reader.getValue();
    		// Any exception from reading or decoding is rethrown as a ConversionException that
    		// keeps the original message and cause.
    		return CBASE64Codec.decode(value);
    	} catch (final Exception e) {
    		throw new ConversionException(e.getMessage(), e);
    	}
    }
}
