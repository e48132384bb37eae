/*
 * Wraps an XStream mapper so that objects loaded through Hibernate serialize as plain Java types.
 * Hibernate persistent collection classes map to JDK collections, both as the default
 * implementation and as the serialized name. Classes that directly implement HibernateProxy take
 * their superclass name. The constructor calls init, which loads the Hibernate classes by name; if
 * that fails, the map stays empty and every call falls through to the wrapped mapper.
 */
package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class HibernateMapperNEW extends MapperWrapper {

	Map collectionMap = new HashMap();

	private final static Object LOCK = new Object();

	/**
	 * Static, so after one failed class load every later instance skips the lookups and keeps an
	 * empty map.
	 */
	private static volatile boolean testInstanciation = true;

	/**
	 * Creates a new class mapper wrapping the given mapper.
	 */
	public HibernateMapperNEW(final Mapper wrapped) {
		super(wrapped);
		init();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class defaultImplementationOf(final Class clazz) {
		// For example, a PersistentSet type gets HashSet as its default implementation, while a
		// null class goes to the wrapped mapper.
		if ((clazz != null) && (collectionMap.containsKey(clazz))) {
			return (Class) collectionMap.get(clazz);
		}
		return super.defaultImplementationOf(clazz);
	}

	public void init() {
		synchronized (LOCK) {
			if (testInstanciation) {
				try {
					collectionMap.put(
							Class.forName("org.hibernate.collection.PersistentBag"),
							ArrayList.class);
					collectionMap
							.put(
									Class
											.forName("org.hibernate.collection.PersistentList"),
									ArrayList.class);
					collectionMap.put(
							Class.forName("org.hibernate.collection.PersistentMap"),
							HashMap.class);
					collectionMap.put(
							Class.forName("org.hibernate.collection.PersistentSet"),
							HashSet.class);
					collectionMap
							.put(
									Class
											.forName("org.hibernate.collection.PersistentSortedMap"),
									TreeMap.class);
					collectionMap
							.put(
									Class
											.forName("org.hibernate.collection.PersistentSortedSet"),
									TreeSet.class);
				} catch (final Throwable t) {
					// Clearing drops the entries already put, so a failure after PersistentBag
					// loaded leaves an empty map rather than a partial one.
					collectionMap.clear();
					testInstanciation = false;
				}
			}
		}
	}

	/**
	 * Get a serialized name for a particular Java class.
	 * 
	 * @param clazz
	 *            the Java class
	 * @return the serialized name
	 */
	@Override
	public String serializedClass(final Class clazz) {
		if ((clazz != null) && (clazz.getInterfaces() != null)) {
			// getInterfaces lists only the interfaces the class declares directly, so a
			// HibernateProxy inherited from a parent class is not matched here.
			for (int i = 0; i < clazz.getInterfaces().length; i++) {
				if ("org.hibernate.proxy.HibernateProxy".equals(clazz
						.getInterfaces()[i].getName())) {
					return clazz.getSuperclass().getName();
				}
			}
			if (collectionMap.containsKey(clazz)) {
				return ((Class) collectionMap.get(clazz)).getName();
			}
		}
		return super.serializedClass(clazz);
	}

	@Override
	public boolean shouldSerializeMember(final Class definedIn,
			final String fieldName) {
		// Fields declared on Object itself are never written.
		if (definedIn == Object.class) {
			return false;
		}
		return super.shouldSerializeMember(definedIn, fieldName);
	}

}
