package org.torraro.services.client;

import java.util.Map;

import org.torraro.services.servlet.RemoteException;
import org.w3c.dom.Document;

/**
 * An answer other than 200 to a DomRestService call: the HTTP status is the error code, with the
 * answer's headers and document.
 */
public class DomRestException extends RemoteException {

  private static final long serialVersionUID = 4720151553409917862L;

  private final Map<String, String> headers;

  private final Document document;

  public DomRestException(final String message, final int status, final Map<String, String> headers, final Document document) {
    super(message, status);
    this.headers = headers;
    this.document = document;
  }

  public Map<String, String> getHeaders() {
    return this.headers;
  }

  public Document getDocument() {
    return this.document;
  }
}
