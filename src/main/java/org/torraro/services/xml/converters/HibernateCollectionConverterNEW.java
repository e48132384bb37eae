package org.torraro.services.xml.converters;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The Class HibernateCollectionConverterNEW.
 */
@SuppressWarnings("unchecked")
public class HibernateCollectionConverterNEW
        implements Converter {

    /** The force initialization. */
    private static volatile Method forceInitialization = null;

    /** The Constant LOCK. */
    private final static Object LOCK = new Object();

    /** The persistent collection class. */
    private static volatile Class<?> persistentCollectionClass = null;
    
    /** Whether the hibernate lookup should still be attempted. */
    private static volatile boolean testInstanciation = true;
    
    /**
     * Instantiates a new hibernate collection converter new.
     */
    public HibernateCollectionConverterNEW() {
        // The reflective lookup is shared by all instances and guarded by LOCK. After one failure
        // testInstanciation stays false, so later constructors do not retry.
        synchronized (LOCK) {
            if ((testInstanciation) && (persistentCollectionClass == null)) {
                try {
                    // Loaded by name, so Hibernate is needed only at run time and only when
                    // present.
                    persistentCollectionClass =
                            Class.forName("org.hibernate.collection.PersistentCollection");
                    forceInitialization =
                            persistentCollectionClass.getMethod("forceInitialization");
                } catch (final Throwable t) {
                    // A missing class or a missing method both leave the converter inert, and
                    // canConvert then always returns false.
                    persistentCollectionClass = null;
                    testInstanciation = false;
                }
            }
        }
    }

    /**
     * Instantiates a new hibernate collection converter new.
     * 
     * @param converterLookup
     *            the converter lookup
     */
    @SuppressWarnings("unchecked")
    public HibernateCollectionConverterNEW(final ConverterLookup converterLookup) {
        // Only this constructor sets the delegate converters. An instance built with the
        // no-argument constructor has null delegates and cannot marshal.
        this();
        // Each delegate is the converter the lookup picks for a plain JDK type, so copied
        // collections are written as that type would be.
        this.listSetConverter = converterLookup.lookupConverterForType(ArrayList.class);
        this.mapConverter = converterLookup.lookupConverterForType(HashMap.class);
        this.treeMapConverter = converterLookup.lookupConverterForType(TreeMap.class);
        this.treeSetConverter = converterLookup.lookupConverterForType(TreeSet.class);
        this.defaultConverter = converterLookup.lookupConverterForType(Object.class);
    }

    /**
     * Can convert.
     * 
     * @param type
     *            the type
     * @return true, if successful
     * 
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class )
     */
    public boolean canConvert(final Class type) {
        // A null type, or Hibernate not being found, both give false.
        if ((persistentCollectionClass != null) && (type != null)) {
            return persistentCollectionClass.isAssignableFrom(type);
        }
        return false;
    }

    /**
     * Force initialization.
     * 
     * @param source
     *            the source
     */
    private void forceInitialization(final Object source) {
        try {
            // Loads the lazy collection contents before they are copied. Any failure from the call
            // is swallowed.
            if (forceInitialization == null) {
                return;
            }
            forceInitialization.invoke(source);
        } catch (final Throwable ignore) {
            // nothing to do.
        }
    }

    /** The default converter. */
    private Converter defaultConverter;

    /** The list set converter. */
    private Converter listSetConverter;

    /** The map converter. */
    private Converter mapConverter;

    /** The tree map converter. */
    private Converter treeMapConverter;

    /** The tree set converter. */
    private Converter treeSetConverter;

    /**
     * Marshal.
     * 
     * @param source
     *            the source
     * @param writer
     *            the writer
     * @param context
     *            the context
     * 
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
     *      com.thoughtworks.xstream.io.HierarchicalStreamWriter,
     *      com.thoughtworks.xstream.converters.MarshallingContext)
     */
    public void marshal(final Object source, final HierarchicalStreamWriter writer,
            final MarshallingContext context) {
        // A null source writes nothing.
        if ((source == null) || (persistentCollectionClass == null)) {
            return;
        }
        Object collection = source;

        if (persistentCollectionClass.isAssignableFrom(source.getClass())) {
            this.forceInitialization(source);
        }

        // SortedSet must be tested before Set because every SortedSet is a Set. The copy keeps
        // the source comparator, and so its order.
        if (source instanceof SortedSet) {
            final Set nset = new TreeSet(((SortedSet<Object>) source).comparator());
            final SortedSet<Object> set = (SortedSet<Object>) source;
            final Iterator it = set.iterator();
            while (it.hasNext()) {
                nset.add(it.next());
            }
            collection = nset;
        } else if (source instanceof Set) {
            // The contents are copied into plain JDK collections so the delegates see an ordinary
            // type rather than the persistent wrapper.
            final Set nset = new HashSet();
            final Set<Object> set = (Set<Object>) source;
            final Iterator it = set.iterator();
            while (it.hasNext()) {
                nset.add(it.next());
            }
            collection = nset;
        } else if (source instanceof List) {
            // Iterating the list keeps element order in the copy.
            final List nset = new ArrayList();
            final List<Object> set = (List<Object>) source;
            final Iterator it = set.iterator();
            while (it.hasNext()) {
                nset.add(it.next());
            }
            collection = nset;
        } else if (source instanceof java.util.Map) {
            // Maps are copied too, a sorted one with its comparator as for sets.
            collection = (source instanceof java.util.SortedMap) ? new TreeMap((java.util.SortedMap) source)
                    : new HashMap((java.util.Map) source);
        }
        // Other types are passed on uncopied. Delegates are tried in fixed order,
        // the first whose canConvert accepts wins, and defaultConverter is the fallback.
        if (this.listSetConverter.canConvert(collection.getClass())) {
            this.listSetConverter.marshal(collection, writer, context);
        } else if (this.mapConverter.canConvert(collection.getClass())) {
            this.mapConverter.marshal(collection, writer, context);
        } else if (this.treeMapConverter.canConvert(collection.getClass())) {
            this.treeMapConverter.marshal(collection, writer, context);
        } else if (this.treeSetConverter.canConvert(collection.getClass())) {
            this.treeSetConverter.marshal(collection, writer, context);
        } else {
            this.defaultConverter.marshal(collection, writer, context);
        }
    }

    /**
     * Unmarshal.
     * 
     * @param reader
     *            the reader
     * @param context
     *            the context
     * @return the object
     * 
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io .HierarchicalStreamReader,
     *      com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    public Object unmarshal(final HierarchicalStreamReader reader,
            final UnmarshallingContext context) {
        return null;
    }
}
