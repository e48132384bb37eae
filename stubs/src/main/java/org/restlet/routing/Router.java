/*
 * Stand-in for the Restlet framework, which no package registry here serves.
 * Only the members that org.torraro.services.restlet calls, written from those callers.
 */
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;

/**
 * Routes a request path to the finder of the first attached pattern it matches.
 * A pattern may hold {variables}, each matching one path segment.
 * Matching mode 1 accepts a path that starts with the pattern, any other mode
 * only a path equal to it.
 */
public class Router extends Restlet {
	private Class<? extends Finder> finderClass = Finder.class;
	private final List<Object[]> routes = new ArrayList<Object[]>();

	public Router(Context context) {
		super(context);
	}

	public void setFinderClass(Class<? extends Finder> finderClass) {
		this.finderClass = finderClass;
	}

	public Finder attach(String pattern, Class<? extends ServerResource> target, int matchingMode) {
		try {
			Finder finder = finderClass.getConstructor(Context.class, Class.class)
					.newInstance(getContext(), target);
			String regex = Pattern.quote(pattern).replaceAll("\\{[^}]*\\}", "\\\\E[^/]+\\\\Q")
					+ (matchingMode == 1 ? ".*" : "");
			routes.add(new Object[] { Pattern.compile(regex), finder });
			return finder;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create finder " + finderClass.getName(), e);
		}
	}

	/** The finder of the first route whose pattern matches the path, or null. */
	public Finder getFinder(String path) {
		for (Object[] route : routes) {
			if (((Pattern) route[0]).matcher(path).matches()) {
				return (Finder) route[1];
			}
		}
		return null;
	}
}
