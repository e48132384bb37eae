package org.torraro.ywt.pipe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A captured body, held either in memory or in a (temporary) file. A null file is an empty pipe.
 */
public class CPipe
{

   private byte[] buffer;

   private File file;

   public CPipe(final byte[] buffer)
   {
      this.buffer = buffer;
   }

   public CPipe(final File file)
   {
      this.file = file;
   }

   /**
    * The file is dropped too, so a later read gives an empty stream.
    */
   public void deleteBuffer()
   {
      if (this.file != null)
      {
         this.file.delete();
         this.file = null;
      }
      this.buffer = null;
   }

   public InputStream getBufferAsStream() throws IOException
   {
      if (this.file != null)
      {
         return new FileInputStream(this.file);
      }
      return new ByteArrayInputStream(this.buffer == null ? new byte[0] : this.buffer);
   }

}
