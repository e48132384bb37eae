/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet;

public abstract class Restlet {
	private Context context;

	public Restlet() {
	}

	public Restlet(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
