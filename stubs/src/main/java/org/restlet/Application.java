/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet;

public abstract class Application extends Restlet {
	public Application() {
		super(new Context());
	}

	public Application(Context context) {
		super(context);
	}

	/** Called by the host to get the Restlet that handles this application's requests. */
	public abstract Restlet createInboundRoot();
}
