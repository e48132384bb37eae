package org.torraro.services.xml;

/**
 * Plain object form of the Field annotation: a field name and its declaring class
 *
 */
public class OField {

    /**
     * name of the field
     */
    private final String name;

    public String name() {
        return name;
    }

    /**
     * the class where the field is defined
     */
    private final Class< ? > definedIn;

    public Class< ? > definedIn() {
        return definedIn;
    }

    public OField( final String name, final Class< ? > definedIn ) {
        this.name = name;
        this.definedIn = definedIn;
    }

    /**
     * Returns null, not an empty array, for null or empty input, so callers must check before
     * iterating.
     */
    public static OField[] from( final Field[] value ) {
        if ( ( value == null ) || ( value.length == 0 ) ) {
            return null;
        }
        final OField[] res = new OField[ value.length ];
        int i = 0;
        for ( final Field f : value ) {
            // Each annotation entry becomes a plain object keeping its name and declaring class.
            res[ i ] = new OField( f.name(), f.definedIn() );
            i++;
        }
        return res;
    }
}
