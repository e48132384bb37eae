/*
 * Marshals Hibernate proxies as the entity they wrap. canConvert accepts any subtype of
 * HibernateProxy, and marshal swaps the proxy for
 * getHibernateLazyInitializer().getImplementation() before the normal reflective marshalling. The
 * Hibernate types and methods are looked up by name once, in a constructor call, into static
 * fields guarded by LOCK. Unmarshalling is inherited unchanged.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.lang.reflect.Method;

public class HibernateProxyConverterNEW extends ReflectionConverter {

	/**
	 * Shared by all instances and set only inside the constructor's locked block; the other
	 * methods read them without the lock.
	 */
	private static volatile Method getHibernateLazyInitializer = null;

	private static volatile Method getImplementation = null;

	private static volatile Class<?> HibernateProxyClass = null;

	private static volatile Class<?> LazyInitializerClass = null;

	private final static Object LOCK = new Object();

	private static volatile boolean testInstanciation = true;

	public HibernateProxyConverterNEW(final Mapper mapper,
			final ReflectionProvider reflectionProvider) {
		super(mapper, reflectionProvider);
		synchronized (LOCK) {
			// After one failed lookup, testInstanciation stays false and HibernateProxyClass stays
			// null, so canConvert rejects every type.
			if (testInstanciation && (HibernateProxyClass == null)) {
				try {
					HibernateProxyClass = Class
							.forName("org.hibernate.proxy.HibernateProxy");
					LazyInitializerClass = Class
							.forName("org.hibernate.proxy.LazyInitializer");
					getHibernateLazyInitializer = HibernateProxyClass
							.getMethod("getHibernateLazyInitializer");
					getImplementation = LazyInitializerClass
							.getMethod("getImplementation");
				} catch (final Throwable t) {
					HibernateProxyClass = null;
					testInstanciation = false;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(final Class type) {

		if ( (type != null)
				&& (HibernateProxyClass != null)) {
			return HibernateProxyClass
					.isAssignableFrom(type);
		}
		return false;
	}

	private Object getImplementation(final Object obj) {
		try {
			return getImplementation.invoke(getHibernateLazyInitializer
					.invoke(obj));
		} catch (final Throwable t) {
			// If either reflective call throws, the proxy object itself is marshalled instead.
			return obj;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void marshal(final Object item, final HierarchicalStreamWriter writer,
			final MarshallingContext context) {
		super.marshal(getImplementation(item), writer, context);
	}

}
