package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.nio.ByteBuffer;

import org.torraro.ywt.utils.crypto.base64.CBASE64Codec;

/**
 *  Converts byte buffers to and from base64 text.
 */
public class ByteBufferConverter
	implements Converter
{
    /**
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    public boolean canConvert(final Class clazz)
    {
        return ByteBuffer.class.isAssignableFrom(clazz);
    }

    /**
     * @param ots
     * @param writer
     * @param context
     */
    public void marshal(final Object ots, final HierarchicalStreamWriter writer, final MarshallingContext context)
    {
    	final ByteBuffer array = (ByteBuffer)ots;
    	// The bytes between position and limit are encoded, read through a duplicate so the
    	// buffer's own position does not move.
    	final byte[] bytes = new byte[array.remaining()];
    	array.duplicate().get(bytes);
    	final String representation = CBASE64Codec.encode(bytes).trim();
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
    		// The decoded bytes are wrapped, not copied, and the result has position 0 and limit
    		// equal to the decoded length.
    		return ByteBuffer.wrap(CBASE64Codec.decode(value));
    	} catch (final Exception e) {
    		throw new ConversionException(e.getMessage(), e);
    	}
    }
}
