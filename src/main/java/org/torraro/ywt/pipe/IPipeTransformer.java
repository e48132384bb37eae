package org.torraro.ywt.pipe;

import java.util.Map;

/**
 * Reads a pipe and returns a new one; the input pipe is left as is.
 */
public interface IPipeTransformer
{

   CPipe transform(CPipe pipe);

   CPipe transform(CPipe pipe, Map<String, Object> parameters);

}
