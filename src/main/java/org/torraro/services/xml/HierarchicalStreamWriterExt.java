/*
 * Records XStream's writer calls as a list of actions instead of writing them at once, tracking
 * each open node's name, namespace and type on parallel stacks. Each namespace URI gets its prefix
 * from XmlnsPrefixManager and is collected in prefixMap. flush replays the whole list into a
 * buffered writer as indented XML. The root tag declares every collected namespace, class
 * attributes are added where XStream has no alias, and id attributes are dropped unless a
 * reference attribute used the same value. Output is produced only by flush, because those choices
 * depend on the complete list.
 */
package org.torraro.services.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.torraro.services.xml.utils.XMLUtils;
import org.torraro.services.xml.utils.XmlFriendlyReplacer;

@SuppressWarnings( { "rawtypes", "unchecked" } )
public final class HierarchicalStreamWriterExt
    implements ExtendedHierarchicalStreamWriter
{

  // One recorded writer call. what is "start", "end", "attr" or "val". param1 holds the element or
  // attribute name, or the text. For attributes, param2 is the value and param3 the owning
  // element's name. clazz is the type tied to the call.
  private static final class Action
  {

    private final String what;

    private final String param1;

    private final String param2;

    private final String param3;

    private final Class< ? > clazz;

    public Action( final String what, final String param1,
        final Class< ? > clazz ) {
      this.what = what;
      this.param1 = param1;
      this.param2 = null;
      this.param3 = null;
      this.clazz = clazz;
    }

    public Action( final String what, final String param1, final String param2,
        final String param3, final Class< ? > clazz ) {
      this.what = what;
      this.param1 = param1;
      this.param2 = param2;
      this.param3 = param3;
      this.clazz = clazz;
    }
  }

  // Caches each class's declared fields together with those of its superclasses. It is shared by
  // all writers and guarded by locking the map itself.
  private static final Map< Class< ? >, List< java.lang.reflect.Field > > mapFields = new HashMap< Class< ? >, List< java.lang.reflect.Field > >();

  // Appends the fields of clazz and then of each superclass up to Object into fields. The lock is
  // held only for the lookup and the store, so two threads may both build an entry. Building one
  // class also caches every superclass through the recursion.
  private final static void getFields( final Class< ? > clazz,
      final List< java.lang.reflect.Field > fields ) {
    synchronized ( HierarchicalStreamWriterExt.mapFields ) {
      if ( HierarchicalStreamWriterExt.mapFields.containsKey( clazz ) ) {
        fields.addAll( HierarchicalStreamWriterExt.mapFields.get( clazz ) );
        return;
      }
    }
    // Ends the recursion: a missing type, such as when no node is open, or Object adds nothing and
    // is not cached.
    if ( ( clazz == null ) || ( clazz == Object.class ) ) {
      return;
    }
    // collect only this class hierarchy's fields so the cache entry is not polluted
    final List< java.lang.reflect.Field > classFields = new ArrayList< java.lang.reflect.Field >();
    if ( ( clazz != null ) && ( clazz.getDeclaredFields() != null ) ) {
      classFields.addAll( Arrays.asList( clazz.getDeclaredFields() ) );
    }
    HierarchicalStreamWriterExt
        .getFields( clazz.getSuperclass(), classFields );
    synchronized ( HierarchicalStreamWriterExt.mapFields ) {
      // Stores a copy, so the caller's later additions to its own list do not reach the cached
      // entry.
      HierarchicalStreamWriterExt.mapFields.put( clazz,
          new ArrayList< java.lang.reflect.Field >( classFields ) );
    }
    fields.addAll( classFields );
  }

  // Ordered log of calls that flush replays; only close empties it.
  private final List< Action > actions = new ArrayList< Action >();

  // For each open node, the declared type from startNode, or the parent's type for untyped nodes;
  // addAttribute peeks it to match field names.
  private final Stack< Class > clazzz = new Stack< Class >();

  // Parallel stack holding each node's topmost superclass below Object; endNode pops it into the
  // end action.
  private final Stack< Class > sclazzz = new Stack< Class >();

  // Values seen in reference attributes. Because flush runs after all attributes are recorded, a
  // reference may come before or after the id it names.
  private Map< String, String > mapIds = new HashMap< String, String >();

  // Prefixed names of open elements. The top is the owner of new attributes, and endNode pops it
  // for the closing tag.
  private final Stack< String > nodes = new Stack< String >();

  // Maps namespace URI to prefix, "" meaning a default declaration; flush declares all entries on
  // the root tag.
  private final Map< String, String > prefixMap = new HashMap< String, String >();

  private final BufferedWriter writer;

  private final XStream xt;

  // Namespace URI of each open element; untyped children and unannotated attributes inherit the
  // top entry.
  private final Stack< String > xmlns = new Stack< String >();

  private final XmlnsPrefixManager xmlnsManager = XmlnsPrefixManager
      .getHandle();

  // Encodes the stream as UTF-8, matching the driver's encoding; the checked encoding exception is
  // rethrown unchecked.
  public HierarchicalStreamWriterExt( final OutputStream out, final XStream xt ) {
    try {
      this.writer = new BufferedWriter( new OutputStreamWriter( out, "utf-8" ) );
      this.xt = xt;
    } catch ( final Exception e ) {
      throw new RuntimeException( e );
    }
  }

  // No encoding is chosen here; the given Writer's own encoding applies.
  public HierarchicalStreamWriterExt( final Writer wout, final XStream xt ) {
    try {
      this.writer = new BufferedWriter( wout );
      this.xt = xt;
    } catch ( final Exception e ) {
      throw new RuntimeException( e );
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter#addAttribute
   * (java.lang.String, java.lang.String)
   */
  @Override
  public void addAttribute( final String attrName, final String attrValue ) {
    // Class hints naming HashSet or sql-timestamp are dropped outright, so those elements carry no
    // class attribute.
    if ( "class".equals( attrName ) ) {
      if ( "java.util.HashSet".equals( attrValue ) ) {
        return;
      }
      if ( "sql-timestamp".equals( attrValue ) ) {
        return;
      }
    }
    // Remembers the referenced value so that flush keeps the id attribute carrying it.
    if ( "reference".equals( attrName ) ) {
      this.mapIds.put( attrValue, attrValue );
    }
    // Picks the namespace from the class that declares the field matching this attribute. If a
    // superclass Base annotated with namespace B declares field code, attribute code gets B's
    // prefix even inside a subclass element.
    Class clazz = clazzz.isEmpty() ? null : clazzz.peek();
    final List< java.lang.reflect.Field > fields = new ArrayList< java.lang.reflect.Field >();
    HierarchicalStreamWriterExt.getFields( clazz, fields );
    for ( final java.lang.reflect.Field f : fields ) {
      final String name = BaseXMLSerializer.getXMLName( f );
      if ( name.equals( attrName ) ) {
        clazz = f.getDeclaringClass();
        break;
      }
    }
    // When no field matches, clazz stays the node's own type, so its annotation is tried; without
    // any annotation the enclosing element's namespace applies.
    final XmlNS ns = ( clazz == null ? null : ( XmlNS ) clazz
        .getAnnotation( XmlNS.class ) );
    // nodes.peek throws EmptyStackException when no element is open, so attributes may only follow
    // startNode.
    final String sns = ( ns != null ? ns.xmlns() : xmlns.isEmpty() ? ""
        : xmlns.peek() );
    final String prefix = xmlnsManager.getPrefix( sns );
    actions.add( new Action( "attr", prefix == null || "".equals( prefix ) ? attrName
        : prefix + ":" + attrName, attrValue, nodes.peek(), clazz ) );
    // Only a namespace not yet collected is added, so an earlier prefix for the same URI is kept.
    if ( !prefixMap.containsKey( sns ) ) {
      prefixMap.put( sns, ( prefix == null ? "" : prefix ) );
    }

  }

  @Override
  public void close() {
    // Errors while flushing or closing the stream are swallowed.
    try {
      writer.flush();
      writer.close();
    } catch ( final Exception ignore ) {
      // ignore
    }
    // Only the underlying stream is flushed here, so actions not yet written by flush are
    // discarded; call flush before close.
    mapIds.clear();
    clazzz.clear();
    sclazzz.clear();
    nodes.clear();
    actions.clear();
  }

  @Override
  public void endNode() {
    // Pops the three stacks that startNode pushed in step; more endNode than startNode calls throw
    // EmptyStackException.
    actions.add( new Action( "end", nodes.pop(), sclazzz.pop() ) );
    clazzz.pop();
    xmlns.pop();
  }

  @Override
  public void flush() {
    try {
      // isClosed says whether the current start tag's '>' has been written, since attributes may
      // still follow. The previousIs flags choose newlines and indentation. inb counts replayed
      // actions so the last closing tag gets no trailing newline. The log is not cleared, so each
      // call replays it from the start.
      boolean first = true;
      boolean isClosed = true;
      boolean previousIsStart = false;
      boolean previousIsEnd = false;
      boolean previousIsAttribute = false;

      int nbIndent = 0;
      int inb = 0;

      final int len = actions.size();

      for ( final Action a : actions ) {
        inb++;
        if ( a.what.equals( "start" ) ) {
          // A start tag still open is finished before the next element begins.
          if ( !isClosed ) {
            writer.append( '>' );
          }
          isClosed = false;
          // A child directly after its parent's start goes on a new line; after a closing tag the
          // newline is already written.
          if ( previousIsStart ) {
            writer.append( '\n' );
          }
          previousIsStart = true;
          previousIsEnd = false;
          previousIsAttribute = false;

          for ( int i = 0; i < nbIndent; i++ ) {
            writer.append( "  " );
          }
          nbIndent++;

          writer.append( '<' );
          String prefix = "";
          // The prefix is the text before the last ':'. The local name is cut after the last '.',
          // ':' and '$'. So "p1:com.acme.Outer$Inner" becomes "Outer$Inner", then "Inner", then
          // "p1:Inner".
          if ( a.param1.indexOf( ':' ) != -1 ) {
            prefix = a.param1.substring( 0, a.param1.lastIndexOf( ':' ) );
          }
          String name = a.param1;
          if ( name.indexOf( '.' ) != -1 ) {
            name = name.substring( name.lastIndexOf( '.' ) + 1 );
          }
          if ( name.indexOf( ":" ) != -1 ) {
            name = name.substring( name.lastIndexOf( ":" ) + 1 );
          }
          if ( name.indexOf( '$' ) != -1 ) {
            name = name.substring( name.lastIndexOf( '$' ) + 1 );
          }
          if ( !"".equals( prefix ) ) {
            name = prefix + ":" + name;
          }
          writer.append( XmlFriendlyReplacer.escapeName( name ) );
          String clazz = ( a.clazz != null ? a.clazz.getName() : null );
          // clazz begins as the recorded type's name. It is kept when the node name is an "-array"
          // name for an array type or equals that name. A node name naming a loadable subtype
          // replaces it. A name that cannot be loaded cancels the class attribute, and a loaded
          // but unrelated class leaves the type's name.
          if ( ( a.clazz != null ) && !BaseXMLSerializer.isPrimitive( a.clazz ) ) {
            String clazzParam = a.param1;
            if ( clazzParam.indexOf( ':' ) != -1 ) {
              clazzParam = clazzParam.substring( clazzParam.lastIndexOf( ':' ) + 1 );
            }
            if ( clazzParam.endsWith( "-array" ) && a.clazz.isArray() ) {
              // ok
            } else if ( clazzParam.equals( clazz ) ) {
              // ok
            } else {
              // try to see if the class is of the correct type
              try {
                final Class< ? > nclazz = Class.forName( clazzParam );
                if ( a.clazz.isAssignableFrom( nclazz ) ) {
                  clazz = clazzParam;
                }
              } catch ( final Throwable ignore ) {
                clazz = null;
              }
            }
          }

          // Namespace declarations go only on the first start tag, the root. xmlnsOutput lets a
          // following class attribute be wrapped onto its own aligned line.
          final boolean xmlnsOutput = first && ( prefixMap.size() > 0 );

          if ( first ) {
            first = false;
            int j = 0;
            final List < Map.Entry< String, String > > prefixes = new ArrayList < Map.Entry < String, String > >(  );
            for ( final Map.Entry< String, String > entry : prefixMap.entrySet() ) {
              prefixes.add( entry );
            }
            // Sorting by URI gives a stable declaration order, independent of HashMap iteration.
            Collections.sort( prefixes, new Comparator < Map.Entry < String, String > >(  )
            {

              @Override
              public int compare ( final Map.Entry < String, String > o1, final Map.Entry < String, String > o2 )
              {
                return o1.getKey(  ).compareTo( o2.getKey(  ) );
              }
            } );

            for ( final Map.Entry< String, String > entry : prefixes ) {
              // Continuation lines get the name length plus one spaces, then two per depth, since
              // nbIndent was already raised. For root "p1:Order" that is 9 spaces plus the leading
              // ' ', placing the attribute at column 10 under the first one.
              if ( j > 0 ) {
                writer.append( '\n' );
                for ( int i = 0; i < ( name.length() + 1 ); i++ ) {
                  writer.append( ' ' );
                }
                for ( int i = 0; i < ( nbIndent - 1 ); i++ ) {
                  writer.append( "  " );
                }
              }
              j++;
              // An empty prefix yields a default xmlns declaration, skipped when the URI is empty
              // too.
              if ( "".equals( entry.getValue() ) ) {
                if ( !"".equals( entry.getKey() ) ) {
                  writer.append( ' ' );
                  writer.append( "xmlns=\"" );
                  writer.append( XMLUtils.getInstance().escapeAttribute(
                      entry.getKey() ) );
                  writer.append( "\"" );
                  previousIsAttribute = true;
                }
              } else {
                writer.append( ' ' );
                writer.append( "xmlns:" );
                writer.append( entry.getValue() );
                writer.append( "=\"" );
                writer.append( XMLUtils.getInstance().escapeAttribute(
                    entry.getKey() ) );
                writer.append( "\"" );
                previousIsAttribute = true;
              }
            }
          }

          if ( clazz != null ) {
            // For arrays the alias check uses the component type. The class attribute is written
            // only when XStream has no alias, and it takes the element's prefix.
            if ( ( a.clazz != null ) && a.clazz.isArray() ) {
              if ( !BaseXMLSerializer.classAliasExists( a.clazz.getComponentType()
                  .getName(), xt ) ) {
                if ( xmlnsOutput ) {
                  writer.append( '\n' );
                  for ( int i = 0; i < ( name.length() + 1 ); i++ ) {
                    writer.append( ' ' );
                  }
                  for ( int i = 0; i < ( nbIndent - 1 ); i++ ) {
                    writer.append( "  " );
                  }
                }
                writer.append( ' ' );
                if ( !"".equals( prefix ) ) {
                  writer.append( prefix + ":" );
                }
                writer.append( "class=\"" );
                writer.append( clazz );
                writer.append( "\"" );
                previousIsAttribute = true;
              }
            } else if ( !BaseXMLSerializer.classAliasExists( clazz, xt ) ) {
              if ( xmlnsOutput ) {
                writer.append( '\n' );
                for ( int i = 0; i < ( name.length() + 1 ); i++ ) {
                  writer.append( ' ' );
                }
                for ( int i = 0; i < ( nbIndent - 1 ); i++ ) {
                  writer.append( "  " );
                }
              }
              writer.append( ' ' );
              if ( !"".equals( prefix ) ) {
                writer.append( prefix + ":" );
              }
              writer.append( "class=\"" );
              writer.append( clazz );
              writer.append( "\"" );
              previousIsAttribute = true;
            }
          }
        }

        // An open start tag is closed with '>' rather than made self-closing, giving <a></a> for
        // empty elements.
        if ( a.what.equals( "end" ) ) {
          if ( !isClosed ) {
            isClosed = true;
            writer.append( ">" );
          }
          nbIndent--;
          // Only a parent closing after its children is indented; after text or an empty element
          // the closing tag stays on the same line.
          if ( previousIsEnd ) {
            for ( int i = 0; i < nbIndent; i++ ) {
              writer.append( "  " );
            }
          }
          previousIsEnd = true;
          previousIsStart = false;
          previousIsAttribute = false;
          writer.append( "</" );
          String prefix = "";
          if ( a.param1.indexOf( ':' ) != -1 ) {
            prefix = a.param1.substring( 0, a.param1.lastIndexOf( ':' ) );
          }
          String name = a.param1;
          if ( name.indexOf( '.' ) != -1 ) {
            name = name.substring( name.lastIndexOf( '.' ) + 1 );
          }
          if ( name.indexOf( ":" ) != -1 ) {
            name = name.substring( name.lastIndexOf( ":" ) + 1 );
          }
          if ( name.indexOf( '$' ) != -1 ) {
            name = name.substring( name.lastIndexOf( '$' ) + 1 );
          }
          if ( !"".equals( prefix ) ) {
            name = prefix + ":" + name;
          }
          writer.append( XmlFriendlyReplacer.escapeName( name ) );
          writer.append( '>' );
          // A newline follows each closing tag except when it is the last action.
          if ( inb < len ) {
            writer.append( '\n' );
          }
        }
        if ( a.what.equals( "attr" ) ) {
          // An id attribute, prefixed or not, whose value no reference attribute used is skipped
          // without touching the layout flags.
          if ( ( a.param1.endsWith( ":id" ) || "id".equals( a.param1 ) ) && ( this.mapIds
              .get( a.param2 ) == null ) ) {
            continue;
          }
          // The second and later attributes of a tag go on new lines, aligned using the owning
          // element's name reduced like tag names.
          if ( previousIsAttribute ) {
            writer.append( '\n' );

            String prefix = "";
            if ( a.param3.indexOf( ':' ) != -1 ) {
              prefix = a.param3.substring( 0, a.param3.lastIndexOf( ':' ) );
            }
            String name = a.param3;
            if ( name.indexOf( '.' ) != -1 ) {
              name = name.substring( name.lastIndexOf( '.' ) + 1 );
            }
            if ( name.indexOf( ":" ) != -1 ) {
              name = name.substring( name.lastIndexOf( ":" ) + 1 );
            }
            if ( name.indexOf( '$' ) != -1 ) {
              name = name.substring( name.lastIndexOf( '$' ) + 1 );
            }
            if ( !"".equals( prefix ) ) {
              name = prefix + ":" + name;
            }
            for ( int i = 0; i < ( name.length() + 1 ); i++ ) {
              writer.append( ' ' );
            }
            for ( int i = 0; i < ( nbIndent - 1 ); i++ ) {
              writer.append( "  " );
            }
          }
          previousIsAttribute = true;
          previousIsEnd = false;
          writer.append( ' ' );
          writer.append( XmlFriendlyReplacer.escapeName( a.param1 ) );
          writer.append( "=\"" );
          writer.append( XMLUtils.getInstance().escapeAttribute( a.param2 ) );
          writer.append( "\"" );
        }
        // Text closes any open start tag and is escaped. The flags reset so the following closing
        // tag stays on the same line.
        if ( a.what.equals( "val" ) ) {
          previousIsStart = false;
          previousIsEnd = false;
          previousIsAttribute = false;
          if ( !isClosed ) {
            isClosed = true;
            writer.append( ">" );
          }
          writer.append( XMLUtils.getInstance().escape( a.param1 ) );
        }
      }
      writer.flush();
    } catch ( final Exception e ) {
      throw new RuntimeException( e );
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter#setValue
   * (java.lang.String)
   */
  @Override
  public void setValue( final String text ) {
    // Text carries no type, so flush never adds a class attribute for it.
    actions.add( new Action( "val", text, null ) );
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter#startNode(
   * java.lang.String)
   */
  @Override
  public void startNode( final String nodeName ) {
    // Inherits the enclosing namespace, or a fixed default namespace at the root, which the root
    // (e.g. <d:null> for a null object) then declares.
    final String sns = ( xmlns.isEmpty() ? "" : xmlns.peek() );

    String sns2 = sns;

    if ( "".equals( sns ) ) {
      sns2 = "http://www.torraro.org/xmlns/defaultns";
    }

    Class< ? > clazz = null;
    Class< ? > pclazz = null;
    // A dotted node name is tried as a class name; a failed load leaves clazz null and the name is
    // used as given.
    if ( nodeName.indexOf( '.' ) != -1 ) {
      try {
        clazz = Class.forName( nodeName );
      } catch ( final Throwable ignore ) {
        // ignore
      }
    }
    // pclazz keeps the loaded class while clazz climbs to its topmost superclass below Object.
    pclazz = clazz;

    if ( clazz != null ) {
      while ( ( clazz != null ) && ( clazz.getSuperclass() != Object.class ) ) {
        clazz = clazz.getSuperclass();
      }
    }

    // The element is named after that topmost class. For C extends B extends A, the tag reads A,
    // and flush adds class="C" when C has no alias, since A is not assignable to C.
    String nodeNamePrim = ( clazz != null ? clazz.getName() : nodeName );

    final String prefix = xmlnsManager.getPrefix( sns2 );
    if ( ( prefix != null ) && !"".equals( prefix ) ) {
      nodeNamePrim = prefix + ":" + nodeNamePrim;
      actions.add( new Action( "start", nodeNamePrim, pclazz ) );
      nodes.push( nodeNamePrim );
    } else {
      actions.add( new Action( "start", nodeNamePrim, pclazz ) );
      nodes.push( nodeNamePrim );
    }
    // In this variant only the root records its namespace for declaration.
    if ( xmlns.isEmpty() ) {
      prefixMap.put( sns2, ( prefix == null ? "" : prefix ) );
    }
    xmlns.push( sns2 );

    // When no class was resolved and a parent is open, both type stacks repeat the parent's
    // entries, so attributes still match the parent's fields.
    if ( ( ( clazz == null ) || ( pclazz == null ) )
        && ( sclazzz.size() > 0 ) && ( clazzz.size() > 0 ) ) {
      sclazzz.push( sclazzz.peek() );
      clazzz.push( clazzz.peek() );
    } else {
      sclazzz.push( clazz );
      clazzz.push( pclazz );
    }
  }

  // Returns false for null rather than throwing.
  public static boolean isList( final Class< ? > field ) {
    if ( field == null ) {
      return false;
    }
    return Collection.class.isAssignableFrom( field );
  }

  // The class name of a type argument: a class's or an interface's own name, and for a
  // parameterized type such as List<String> its raw class's name.
  private static String className( final Type type ) {
    return ( type instanceof ParameterizedType ? ( ( ParameterizedType ) type ).getRawType() : type )
        .getTypeName();
  }

  // Returns the element type of a Collection field, from its generic argument or from its class's
  // generic superclass. Returns null if the field is not a Collection, has no type argument, or
  // the argument cannot be loaded.
  public static Class< ? > getListType( final java.lang.reflect.Field list ) {
    if ( !Collection.class.isAssignableFrom( list.getType() ) ) {
      return null;
    }

    {
      if ( list.getGenericType() instanceof ParameterizedType ) {
        final ParameterizedType pt = ( ParameterizedType ) list.getGenericType();
        try {
          final ClassLoader cl = list.getDeclaringClass().getClassLoader();
          // The declaring class's loader resolves element types visible only to it; a null loader,
          // meaning bootstrap, falls back to Class.forName.
          if ( cl != null ) {
            return cl.loadClass( HierarchicalStreamWriterExt.className( pt.getActualTypeArguments()[ 0 ] ) );
          }
          return Class.forName( HierarchicalStreamWriterExt.className( pt.getActualTypeArguments()[ 0 ] ) );
        } catch ( final Exception ignore ) {
          return null;
        }
      }
    }

    {
      // Covers a field whose declared type subclasses a parameterized collection, such as class
      // Names extends ArrayList<String>.
      if ( list.getType().getGenericSuperclass() instanceof ParameterizedType ) {
        final ParameterizedType pt = ( ParameterizedType ) list.getType()
            .getGenericSuperclass();
        try {
          final ClassLoader cl = list.getDeclaringClass().getClassLoader();
          if ( cl != null ) {
            return cl.loadClass( HierarchicalStreamWriterExt.className( pt.getActualTypeArguments()[ 0 ] ) );
          }
          return Class.forName( HierarchicalStreamWriterExt.className( pt.getActualTypeArguments()[ 0 ] ) );
        } catch ( final Exception ignore ) {
          return null;
        }
      }
    }
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.thoughtworks.xstream.io.ExtendedHierarchicalStreamWriter#startNode(
   * java.lang.String, java.lang.Class)
   */
  @Override
  public void startNode( String nodeName, final Class type ) {
    final String sns = ( xmlns.isEmpty() ? "" : xmlns.peek() );

    String sns2 = sns;

    Class< ? > clazz = type;
    // For a collection node, the namespace comes from the element type of the parent's field with
    // this XML name. A field List<Item> items with Item annotated gets Item's namespace. If no
    // field matches, the parent's type is used.
    if ( HierarchicalStreamWriterExt.isList( clazz ) ) {
      clazz = clazzz.isEmpty() ? null : clazzz.peek();
      if ( clazz != null ) {
        final List< java.lang.reflect.Field > fields = new ArrayList< java.lang.reflect.Field >();
        HierarchicalStreamWriterExt.getFields( clazz, fields );
        for ( final java.lang.reflect.Field f : fields ) {
          final String name = BaseXMLSerializer.getXMLName( f );
          if ( name.equals( nodeName ) ) {
            clazz = HierarchicalStreamWriterExt.getListType( f );
            break;
          }
        }
      }
    }

    final XmlNS ns = ( XmlNS ) ( clazz == null ? type.getAnnotation( XmlNS.class )
        : clazz.getAnnotation( XmlNS.class ) );
    if ( ns != null ) {
      sns2 = ns.xmlns();
    }

    // Without an annotation the enclosing namespace is inherited, and the root falls back to the
    // fixed default namespace.
    if ( ( sns2 == null ) || "".equals( sns2 ) ) {
      sns2 = "http://www.torraro.org/xmlns/defaultns";
    }

    // The sclazzz entry is the topmost superclass below Object.
    if ( clazz != null ) {
      while ( ( clazz != null ) && ( clazz.getSuperclass() != Object.class ) ) {
        clazz = clazz.getSuperclass();
      }
    }

    final String prefix = xmlnsManager.getPrefix( sns2 );
    if ( ( prefix != null ) && !"".equals( prefix ) ) {
      nodeName = prefix + ":" + nodeName;
      actions.add( new Action( "start", nodeName, type ) );
      nodes.push( nodeName );
    } else {
      actions.add( new Action( "start", nodeName, type ) );
      nodes.push( nodeName );
    }
    xmlns.push( sns2 );
    // Every typed node records its namespace for the root declarations, replacing any earlier
    // prefix for that URI.
    prefixMap.put( sns2, ( prefix == null ? "" : prefix ) );
    // clazzz gets the declared type, not a list's element type, so attributes below look up this
    // type's fields.
    clazzz.push( type );
    sclazzz.push( clazz );
  }

  @Override
  public HierarchicalStreamWriter underlyingWriter() {
    // This writer does its own output, so it is its own underlying writer.
    return this;
  }

}
