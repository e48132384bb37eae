/*
 * Serializes through XStream's DOM driver, keeping its UTF-8 reading side but writing with
 * HierarchicalStreamWriterExt. Each writer receives the XStream held here so it can check class
 * aliases. Call setXt before createWriter, because each new writer keeps the XStream instance it
 * was given at construction.
 */
package org.torraro.services.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.OutputStream;
import java.io.Writer;

public class DomDriverXmlNSExt extends DomDriver
{

  private XStream xt;

  /**
   *
   * get the xt.
   *
   * @return xt to get
   */
  public XStream getXt()
  {
    return this.xt;
  }

  /**
   *
   * set the xt.
   *
   * @param xt
   *          xt to set
   */
  public void setXt( final XStream xt )
  {
    this.xt = xt;
  }

  public DomDriverXmlNSExt() {
    super( "utf-8" );
  }

  public HierarchicalStreamWriter createWriter( final OutputStream out )
  {
    return new HierarchicalStreamWriterExt( out, this.xt );
  }

  public HierarchicalStreamWriter createWriter( final Writer out )
  {
    return new HierarchicalStreamWriterExt( out, this.xt );
  }
}
