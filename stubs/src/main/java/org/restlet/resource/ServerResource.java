/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;

public abstract class ServerResource {
	private Context context;
	private Request request;
	private Response response;

	public void init(Context context, Request request, Response response) {
		this.context = context;
		this.request = request;
		this.response = response;
	}

	public Context getContext() {
		return context;
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}
}
