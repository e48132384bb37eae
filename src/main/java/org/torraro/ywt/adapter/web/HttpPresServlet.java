/*
 * Answers every request, whatever its HTTP method, with status 404 and no body, because the
 * generic service method is overridden and no doGet-style handler is ever reached.
 */
package org.torraro.ywt.adapter.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class HttpPresServlet extends HttpServlet
{

   private static final long serialVersionUID = -407506533956269637L;

   @Override
public void service(final ServletRequest req, final ServletResponse res)
                                                                   throws ServletException,
                                                                   IOException
   {
      final HttpServletResponse response = (HttpServletResponse) res;

      response.setStatus(HttpServletResponse.SC_NOT_FOUND);
   }
}
