package org.torraro.services.client;

import org.w3c.dom.Document;

/**
 * Bean DOMXmlHolder.
 * 
 */
public class DOMXmlHolder {

  /**
   * Holds a document with its URL relative to the service and a query string. Any field may be
   * null.
   */
  private Document document;
  private String queryString;
  private String relativeUrl;

  /**
   * Create a new DOMXmlHolder.java instance.
   * 
   */
  public DOMXmlHolder() {
    super();
  }

  /**
   * The query string and relative URL stay null.
   */
  public DOMXmlHolder(final Document document) {
    this.document = document;
  }

  /**
   * The relative URL stays null and must be set separately if needed.
   */
  public DOMXmlHolder(final Document document, final String queryString) {
    this.document = document;
    this.queryString = queryString;
  }

  /**
   * @return Returns the document.
   */
  public Document getDocument() {
    return this.document;
  }

  /**
   * @return Returns the queryString.
   */
  public String getQueryString() {
    return this.queryString;
  }

  /**
   * @param document
   *          The document to set.
   */
  public void setDocument(final Document document) {
    this.document = document;
  }

  /**
   * @param queryString
   *          The queryString to set.
   */
  public void setQueryString(final String queryString) {
    this.queryString = queryString;
  }

  /**
   * @return Returns the relativeUrl.
   */
  public String getRelativeUrl() {
    return this.relativeUrl;
  }

  /**
   * @param relativeUrl
   *          The relativeUrl to set.
   */
  public void setRelativeUrl(final String relativeUrl) {
    this.relativeUrl = relativeUrl;
  }
}
