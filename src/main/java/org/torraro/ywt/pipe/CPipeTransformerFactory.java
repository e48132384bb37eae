/*
 * Compiles an XSLT stylesheet from the servlet context into Templates and wraps it as an
 * IPipeTransformer. Each transform call makes a fresh Transformer from those templates, runs the
 * pipe's bytes through it and returns the output as a new in-memory pipe. A failure in either step
 * prints a stack trace and gives null instead of throwing.
 */
package org.torraro.ywt.pipe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Transformers are XSLT stylesheets named by their context path, e.g. "/WEB-INF/xsl/page.xsl".
 */
public final class CPipeTransformerFactory
{

   private static final class XSLTransformer implements IPipeTransformer
   {
      /**
       * Compiled once and reused by every call; Templates may be shared between threads, while a
       * new Transformer is made for each transform.
       */
      private final Templates templates;

      XSLTransformer(final Templates templates)
      {
         this.templates = templates;
      }

      public CPipe transform(final CPipe pipe)
      {
         return this.transform(pipe, Collections.<String, Object> emptyMap());
      }

      /**
       * Parameters become stylesheet parameters. Returns null if the transformation fails.
       */
      public CPipe transform(final CPipe pipe, final Map<String, Object> parameters)
      {
         try
         {
            final Transformer transformer = this.templates.newTransformer();
            for (final Map.Entry<String, Object> entry : parameters.entrySet())
            {
               transformer.setParameter(entry.getKey(), entry.getValue());
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final InputStream in = pipe.getBufferAsStream();
            try
            {
               transformer.transform(new StreamSource(in), new StreamResult(out));
            } finally
            {
               // Closed even when the transformation throws, so a file-backed pipe's stream is not
               // left open.
               in.close();
            }
            // The whole output is held in memory, whatever the size of the input or whether it
            // came from a file.
            return new CPipe(out.toByteArray());
         }
         catch (final Exception e)
         {
            e.printStackTrace();
         }
         return null;
      }
   }

   private CPipeTransformerFactory()
   {
   }

   /**
    * Null when the context has no such resource or the stylesheet does not compile.
    */
   public static IPipeTransformer getTransformer(final String name, final ServletContext context)
   {
      try
      {
         final URL url = context.getResource(name);
         if (url == null)
         {
            return null;
         }
         final InputStream in = url.openStream();
         try
         {
            // Passing the URL as system id lets relative xsl:include, xsl:import and document()
            // references resolve against the stylesheet's own location.
            return new XSLTransformer(TransformerFactory.newInstance()
               .newTemplates(new StreamSource(in, url.toExternalForm())));
         } finally
         {
            in.close();
         }
      }
      catch (final Exception e)
      {
         e.printStackTrace();
      }
      return null;
   }

}
