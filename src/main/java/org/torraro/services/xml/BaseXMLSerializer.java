package org.torraro.services.xml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.converters.reflection.FieldDictionary;
import com.thoughtworks.xstream.converters.reflection.FieldKey;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.mapper.ClassAliasingMapper;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.torraro.services.json.JSONObject;
import org.torraro.services.json.XML;
import org.torraro.services.xml.converters.ByteArrayConverter;
import org.torraro.services.xml.converters.ByteBufferConverter;
import org.torraro.services.xml.converters.ByteConverter;
import org.torraro.services.xml.converters.CalendarConverter;
import org.torraro.services.xml.converters.CharacterArrayConverter;
import org.torraro.services.xml.converters.DateConverter;
import org.torraro.services.xml.converters.DocumentConverter;
import org.torraro.services.xml.converters.DoubleConverter;
import org.torraro.services.xml.converters.ElementConverter;
import org.torraro.services.xml.converters.FloatConverter;
import org.torraro.services.xml.converters.HibernateCollectionConverterNEW;
import org.torraro.services.xml.converters.HibernateMapperNEW;
import org.torraro.services.xml.converters.HibernateProxyConverterNEW;
import org.torraro.services.xml.converters.IntegerConverter;
import org.torraro.services.xml.converters.LongConverter;
import org.torraro.services.xml.converters.SQLDateConverter;
import org.torraro.services.xml.converters.ShortConverter;
import org.torraro.services.xml.converters.TimeStampConverter;
import org.torraro.services.xml.converters.XMLGregorianCalendarConverter;
import org.torraro.services.xml.utils.DOM2SAX;
import org.torraro.services.xml.utils.XMLUtils;
import org.torraro.xml.parser.CDocumentBuilderFactory;
import org.torraro.xml.parser.CShaniDomParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class will serialize java objects into xml.
 */
@SuppressWarnings( {
		"unchecked", "unused"
} )
public abstract class BaseXMLSerializer implements Serializable, Cloneable {

	public static final DocumentBuilderFactory factory = new CDocumentBuilderFactory();

	public static final DocumentBuilderFactory factoryNS = new CDocumentBuilderFactory();

	// an instance per class and per context class loader, which resolves the classes it reads
	private static Map<List<Object>, XStream> mapXStream = new HashMap<List<Object>, XStream>();

	/******************************************************************************
	 * STATIC
	 ******************************************************************************/

	static {
		try {
			BaseXMLSerializer.factoryNS.setNamespaceAware( true );
		} catch ( final Throwable ignore ) {
		}

		try {
			BaseXMLSerializer.factoryNS.setIgnoringComments( true );
		} catch ( final Throwable ignore ) {
		}

		try {
			BaseXMLSerializer.factory.setNamespaceAware( false );
		} catch ( final Throwable ignore ) {
		}

		try {
			BaseXMLSerializer.factory.setIgnoringComments( true );
		} catch ( final Throwable ignore ) {
		}

		try {
			BaseXMLSerializer.factory.setValidating( false );
		} catch ( final Throwable ignore ) {
		}

		try {
			BaseXMLSerializer.factory.setXIncludeAware( false );
		} catch ( final Throwable ignore ) {
		}
	}

	@SuppressWarnings( {
		"rawtypes"
	} )
	private static final void configureXStream( final Class<?> clazz,
		final XStream xt ) {
		try {
			xt.addPermission( com.thoughtworks.xstream.security.AnyTypePermission.ANY );
			// any type the application sends, but none of the known types that a document from
			// outside could name to run commands, read or delete files, or load classes
			xt.denyTypes( new String[] { "java.beans.EventHandler", "java.lang.ProcessBuilder",
				"javax.imageio.ImageIO$ContainsFilter", "jdk.nashorn.internal.objects.NativeString",
				"sun.swing.SwingLazyValue" } );
			xt.denyTypesByRegExp( new String[] { ".*\\$LazyIterator", ".*\\$ServiceNameIterator",
				".*\\.ReadAllStream\\$FileStream", "javax\\.crypto\\..*", "javafx\\.collections\\.ObservableList\\$.*" } );
			xt.denyTypesByWildcard( new String[] { "sun.reflect.**", "sun.tracing.**", "com.sun.corba.**",
				"com.sun.jndi.**", "com.sun.rowset.**", "com.sun.org.apache.xalan.internal.xsltc.trax.**",
				"org.apache.commons.collections.functors.**" } );
			xt.denyTypeHierarchy( ClassLoader.class );
			xt.denyTypeHierarchy( InputStream.class );
			xt.denyTypeHierarchy( java.nio.channels.Channel.class );
			final List<Class<?>> list = new ArrayList<Class<?>>();

			if ( clazz.isArray() == false ) {
				BaseXMLSerializer.getTypes( clazz, clazz, list );

				xt.processAnnotations( clazz );
			} else {
				BaseXMLSerializer.getTypes( clazz, clazz, list );
				BaseXMLSerializer.getTypes( clazz.getComponentType(),
					clazz.getComponentType(), list );

				xt.processAnnotations( clazz );

				xt.processAnnotations( clazz.getComponentType() );
			}

			for ( final Class<?> c : list ) {
				if ( c.isArray() == false ) {
					xt.processAnnotations( c );
				} else {
					xt.processAnnotations( c );
					xt.processAnnotations( c.getComponentType() );
				}
			}

			xt.registerConverter( new HibernateCollectionConverterNEW(
					xt.getConverterLookup() ) );
			xt
					.registerConverter( new HibernateProxyConverterNEW( xt
							.getMapper(), new SunUnsafeReflectionProvider() ),
						XStream.PRIORITY_VERY_HIGH );
			xt.registerConverter( new TimeStampConverter() );

			xt.registerConverter( new org.torraro.services.xml.converters.SQLDateConverter() );
			xt
					.registerConverter( new org.torraro.services.xml.converters.XMLGregorianCalendarConverter() );
			xt
					.registerConverter( new org.torraro.services.xml.converters.CalendarConverter() );
			xt.registerConverter( new DateConverter() );

			xt.registerConverter( new ByteArrayConverter() );
			xt.registerConverter( new ByteBufferConverter() );
			xt.registerConverter( new ByteConverter() );
			xt.registerConverter( new ShortConverter() );
			xt.registerConverter( new IntegerConverter() );
			xt.registerConverter( new LongConverter() );
			xt.registerConverter( new FloatConverter() );
			xt.registerConverter( new DoubleConverter() );

			xt.registerConverter( new CharacterArrayConverter() );

			xt.registerConverter( new org.torraro.services.xml.converters.DocumentConverter() );

			xt.registerConverter( new org.torraro.services.xml.converters.ElementConverter() );

			xt.addDefaultImplementation( ByteBuffer.wrap( new byte[ 0 ] )
					.getClass(), ByteBuffer.class );

			final GregorianCalendar cal = new GregorianCalendar();
			final DatatypeFactory df = DatatypeFactory.newInstance();
			final XMLGregorianCalendar c = df.newXMLGregorianCalendar( cal );

			xt.addDefaultImplementation( c.getClass(),
				XMLGregorianCalendar.class );

			xt.addDefaultImplementation( GregorianCalendar.class,
				java.util.Calendar.class );

			xt.addDefaultImplementation( java.util.ArrayList.class,
				java.util.Collection.class );

			xt.addDefaultImplementation( java.util.ArrayList.class,
				java.util.List.class );

			xt.addDefaultImplementation( java.util.HashSet.class,
				java.util.Set.class );

			xt.addDefaultImplementation( java.util.HashMap.class,
				java.util.Map.class );
			xt.addDefaultImplementation( java.util.Date.class,
				java.util.Date.class );
			xt.addDefaultImplementation( DOMDocument.class,
				org.w3c.dom.Document.class );

			xt.addDefaultImplementation( DOMElement.class,
				org.w3c.dom.Element.class );
			xt.setMode( XStream.ID_REFERENCES );

		} catch ( final Throwable ignore ) {

		}
	}

	private static void convert( final Node node, final Properties props ) {
		// only element nodes are displayed, the children and attributes will be
		// added as necessary
		if ( node.getNodeType() == Node.ELEMENT_NODE ) {
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( currentElement != node ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				}
				int same = 0;
				String elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				if ( elemName.indexOf( ':' ) != -1 ) {
					elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
				}
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.indexOf( ':' ) != -1 ) {
						prevName = prevName.substring( prevName.indexOf( ':' ) + 1 );
					}
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.indexOf( ':' ) != -1 ) {
							nextName = nextName.substring( nextName.indexOf( ':' ) + 1 );
						}
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, elemName );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			// if the current node only has 1 child and it is a text node, display on
			// same line as the node
			if ( ( node.getChildNodes().getLength() == 1 )
					&& ( node.getChildNodes().item( 0 ).getNodeType() == Node.TEXT_NODE ) ) {
				try {
					props.put( path.toString(), BaseXMLSerializer
							.getNodeContent( node ) );
				} catch ( final Exception impossible ) {
				}
			} else {
				// else traverse the children
				final NodeList nodeList = node.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); i++ ) {
					BaseXMLSerializer.convert( nodeList.item( i ), props );
				}
			}

			// traverse the attributes
			final NamedNodeMap attributeNodeMap = node.getAttributes();
			if ( attributeNodeMap != null ) {
				for ( int i = 0; i < attributeNodeMap.getLength(); i++ ) {
					BaseXMLSerializer.convert( attributeNodeMap.item( i ), props );
				}
			}
		} else if ( node.getNodeType() == Node.ATTRIBUTE_NODE ) {
			if ( "xmlns".equals( node.getPrefix() ) ) {
				return;
			}
			if ( "xmlns".equals( node.getLocalName() ) ) {
				return;
			}
			if ( node.getNodeName().startsWith( "xmlns:" ) ) {
				return;
			}
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			String elemName = currentElement.getLocalName() != null ? currentElement
					.getLocalName()
					: currentElement.getNodeName();
			if ( elemName.indexOf( ':' ) != -1 ) {
				elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
			}
			path.insert( 0, "[" + elemName + "]" );
			currentElement = ( ( Attr ) node ).getOwnerElement();
			boolean begining = true;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( begining != true ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				} else {
					begining = false;
				}
				int same = 0;
				elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				if ( elemName.indexOf( ':' ) != -1 ) {
					elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
				}
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.indexOf( ':' ) != -1 ) {
						prevName = prevName.substring( prevName.indexOf( ':' ) + 1 );
					}
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.indexOf( ':' ) != -1 ) {
							nextName = nextName.substring( nextName.indexOf( ':' ) + 1 );
						}
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, elemName );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			try {
				props.put( path.toString(), node.getNodeValue() );
			} catch ( final Exception impossible ) {
			}
		}
	}

	private static void convert( final Node node, final StringBuilder buffer,
		final String base ) {
		// only element nodes are displayed, the children and attributes will be
		// added as necessary
		if ( node.getNodeType() == Node.ELEMENT_NODE ) {
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( currentElement != node ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				}

				int same = 0;
				String elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				if ( elemName.indexOf( ':' ) != -1 ) {
					elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
				}
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.indexOf( ':' ) != -1 ) {
						prevName = prevName.substring( prevName.indexOf( ':' ) + 1 );
					}
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.indexOf( ':' ) != -1 ) {
							nextName = nextName.substring( nextName.indexOf( ':' ) + 1 );
						}
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, elemName );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			final String varName = path.toString().substring(
					path.indexOf( "." ) + 1 );
			// if the current node only has 1 child and it is a text node, display on
			// same line as the node
			if ( ( node.getChildNodes().getLength() == 1 )
					&& ( node.getChildNodes().item( 0 ).getNodeType() == Node.TEXT_NODE ) ) {
				try {
					buffer.append( URLEncoder.encode( ( base != null ? base + "."
							: "" )
							+ varName, "utf-8" ) );
					buffer.append( "=" );
					buffer.append( URLEncoder.encode(
						BaseXMLSerializer.getNodeContent( node ), "utf-8" ) );
				} catch ( final Exception impossible ) {
				}
				buffer.append( "&" );
			} else {
				// else traverse the children
				final NodeList nodeList = node.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); i++ ) {
					BaseXMLSerializer.convert( nodeList.item( i ), buffer, base );
				}
			}

			// traverse the attributes
			final NamedNodeMap attributeNodeMap = node.getAttributes();
			if ( attributeNodeMap != null ) {
				for ( int i = 0; i < attributeNodeMap.getLength(); i++ ) {
					BaseXMLSerializer.convert( attributeNodeMap.item( i ), buffer, base );
				}
			}
		} else if ( node.getNodeType() == Node.ATTRIBUTE_NODE ) {
			if ( "xmlns".equals( node.getPrefix() ) ) {
				return;
			}
			if ( "xmlns".equals( node.getLocalName() ) ) {
				return;
			}
			if ( node.getNodeName().startsWith( "xmlns:" ) ) {
				return;
			}
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			String elemName = currentElement.getLocalName() != null ? currentElement
					.getLocalName()
					: currentElement.getNodeName();
			if ( elemName.indexOf( ':' ) != -1 ) {
				elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
			}
			path.insert( 0, "[" + elemName + "]" );

			currentElement = ( ( Attr ) node ).getOwnerElement();
			boolean begining = true;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE )
					&& ( currentElement.getParentNode().getNodeType() != Node.DOCUMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( begining != true ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				} else {
					begining = false;
				}

				int same = 0;
				elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				if ( elemName.indexOf( ':' ) != -1 ) {
					elemName = elemName.substring( elemName.indexOf( ':' ) + 1 );
				}
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.indexOf( ':' ) != -1 ) {
						prevName = prevName.substring( prevName.indexOf( ':' ) + 1 );
					}
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.indexOf( ':' ) != -1 ) {
							nextName = nextName.substring( nextName.indexOf( ':' ) + 1 );
						}
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, elemName );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			final String varName = path.toString();
			try {
				buffer.append( URLEncoder.encode( ( base != null ? base + "." : "" )
						+ varName, "utf-8" ) );
				buffer.append( "=" );
				buffer.append( URLEncoder.encode( node.getNodeValue(), "utf-8" ) );
			} catch ( final Exception impossible ) {
			}
			buffer.append( "&" );
		}
	}

	private static void convertToForm( final Node node,
		final StringBuilder buffer, final String base ) {
		// only element nodes are displayed, the children and attributes will be
		// added as necessary
		if ( node.getNodeType() == Node.ELEMENT_NODE ) {
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( currentElement != node ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				}
				int same = 0;
				String elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, currentElement.getLocalName() != null ? currentElement
						.getLocalName() : currentElement.getNodeName() );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			final String varName = path.toString().substring(
					path.indexOf( "." ) + 1 );
			// if the current node only has 1 child and it is a text node, display on
			// same line as the node
			if ( ( node.getChildNodes().getLength() == 1 )
					&& ( node.getChildNodes().item( 0 ).getNodeType() == Node.TEXT_NODE ) ) {
				try {
					buffer.append( "<input type=\"hidden\" name=\"" );
					buffer.append( XMLUtils.getInstance().escapeAttribute(
						( base != null ? base + "." : "" )
								+ varName ) );
					buffer.append( "\" value=\"" );
					buffer.append( XMLUtils.getInstance().escapeAttribute(
						BaseXMLSerializer.getNodeContent( node ) ) );
					buffer.append( "\" />" );
				} catch ( final Exception impossible ) {
				}
				buffer.append( "\n" );
			} else {
				// else traverse the children
				final NodeList nodeList = node.getChildNodes();
				for ( int i = 0; i < nodeList.getLength(); i++ ) {
					BaseXMLSerializer.convertToForm( nodeList.item( i ), buffer, base );
				}
			}

			// traverse the attributes
			final NamedNodeMap attributeNodeMap = node.getAttributes();
			if ( attributeNodeMap != null ) {
				for ( int i = 0; i < attributeNodeMap.getLength(); i++ ) {
					BaseXMLSerializer.convertToForm( attributeNodeMap.item( i ), buffer,
						base );
				}
			}
		} else if ( node.getNodeType() == Node.ATTRIBUTE_NODE ) {
			if ( "xmlns".equals( node.getNodeName() ) || node.getNodeName().startsWith( "xmlns:" ) ) {
				return;
			}
			final StringBuilder path = new StringBuilder();
			Node currentElement = node;

			String elemName = currentElement.getLocalName() != null ? currentElement
					.getLocalName()
					: currentElement.getNodeName();
			path.insert( 0, "[" + elemName + "]" );

			currentElement = ( ( Attr ) node ).getOwnerElement();
			boolean begining = true;

			// iterate back to the root building the elementNode name
			while ( ( currentElement != null )
					&& ( currentElement.getNodeType() == Node.ELEMENT_NODE )
					&& ( currentElement.getParentNode().getNodeType() != Node.DOCUMENT_NODE ) ) {
				// insert the name at the beginning, prepend with a . if
				// necessary
				if ( begining != true ) {
					// must prepend a . because the one before was not the root
					// node
					path.insert( 0, "." );
				} else {
					begining = false;
				}

				int same = 0;
				elemName = currentElement.getLocalName() != null ? currentElement
						.getLocalName()
						: currentElement.getNodeName();
				Node previous = currentElement.getPreviousSibling();
				while ( previous != null ) {
					String prevName = previous.getLocalName() != null ? previous
							.getLocalName()
							: previous.getNodeName();
					if ( prevName.equals( elemName ) ) {
						same++;
					}
					previous = previous.getPreviousSibling();
				}

				boolean shouldInsert = false;
				if ( same == 0 ) {
					Node next = currentElement.getNextSibling();
					while ( next != null ) {
						String nextName = next.getLocalName() != null ? next
								.getLocalName()
								: next.getNodeName();
						if ( nextName.equals( elemName ) ) {
							shouldInsert = true;
							break;
						}
						next = next.getNextSibling();
					}
				}
				if ( ( same > 0 ) || shouldInsert ) {
					path.insert( 0, "/" + same );
				}

				// insert a the beginning the name of the element being considered
				// take namespace into account
				path.insert( 0, currentElement.getLocalName() != null ? currentElement
						.getLocalName() : currentElement.getNodeName() );

				// move up the tree
				currentElement = currentElement.getParentNode();
			}

			final String varName = path.toString();
			try {
				buffer.append( "<input type=\"hidden\" name=\"" );
				buffer.append( XMLUtils.getInstance().escapeAttribute(
					( base != null ? base + "." : "" )
							+ varName ) );
				buffer.append( "\" value=\"" );
				buffer.append( XMLUtils.getInstance()
						.escapeAttribute( node.getNodeValue() ) );
				buffer.append( "\" />" );
			} catch ( final Exception impossible ) {
			}
			buffer.append( "\n" );
		}
	}

	private static final long serialVersionUID = -6301895165355257335L;

	/**
	 * <p>
	 * Parse a JSON stream to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param stream
	 *            the input stream
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the stream content
	 */
	public static final <T> T fromJSON( final InputStream stream,
		final Class<?> clazz ) {
		try {
			final BufferedReader reader = new BufferedReader( new InputStreamReader(
					stream, "utf-8" ) );

			return BaseXMLSerializer.fromJSON( reader, clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Parse a JSON object to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param json
	 *            the input JSONObject
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the stream content
	 */
	@SuppressWarnings( "deprecation" )
	public static final <T> T fromJSON( final JSONObject json,
		final Class<?> clazz ) {
		try {
			return BaseXMLSerializer.fromXML( XML.toString( json ), clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Parse a JSON stream to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param reader
	 *            the input reader
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the stream content
	 */
	public static final <T> T fromJSON( final Reader reader, final Class<?> clazz ) {
		try {
			StringBuilder json = new StringBuilder();
			final char array[] = new char[ 2048 ];
			int count = -1;
			while ( ( count = reader.read( array ) ) != -1 )
				json.append( array, 0, count );
			return BaseXMLSerializer.fromJSON( json.toString(), clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		} finally {
			try {
				reader.close();
			} catch ( final IOException ignore ) {
			}
		}
	}

	/**
	 * <p>
	 * Parse a JSON string to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param json
	 *            the input String
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the stream content
	 */
	@SuppressWarnings( "deprecation" )
	public static final <T> T fromJSON( String json, final Class<?> clazz ) {
		try {
			final String rootNodeName = BaseXMLSerializer.getSerializedRootName( clazz );

			json = "{\"" + rootNodeName
					+ "\":" + json
					+ "}";

			return BaseXMLSerializer.fromJSON( new JSONObject( json ), clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Fill this object with the property file content, property keys has to be
	 * <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param in
	 *            the properties object
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the properties object content
	 */
	public static final <T> T fromPropertyFile( final Properties in,
		final Class<?> clazz ) {
		return BaseXMLSerializer.fromXML( BaseXMLSerializer.parsePropertyFile(
			in, clazz ), clazz );
	}

	/**
	 * <p>
	 * Fill this object with the property file content, property keys has to be
	 * <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param in
	 *            the properties file in a string format
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the string's properties content
	 */
	@SuppressWarnings( "resource" )
	public static final <T> T fromPropertyFile( final String in,
		final Class<?> clazz ) {
		final Properties props = new Properties();

		try {
			props.load( new StringReader( in ) );
		} catch ( final Exception ignore ) {

		}

		return BaseXMLSerializer.fromXML( BaseXMLSerializer.parsePropertyFile(
			props, clazz ), clazz );
	}

	/**
	 * <p>
	 * Fill this object with the xml string content.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the xml string
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the string xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public static final <T> T fromString( final String xml, final Class<?> clazz ) {
		return BaseXMLSerializer.fromXML( xml, clazz );
	}

	/**
	 * Merge the given DOM Document with the parameter map, this map contains
	 * only strings. Here the data from the map can override xml's content.
	 * 
	 * @param doc
	 *            an existing DOM Document or an empty Document
	 * @param m
	 *            a map containing data
	 * @param clazz
	 *            the class
	 * @return the merged document instanciate as class.
	 */
	public static <T> T fromXML( final Document doc,
		final Map<String, String[]> m, final Class<?> clazz ) {
		BaseXMLSerializer.fromXMLToXML( doc, m, clazz );

		return BaseXMLSerializer.fromXML( doc, clazz );
	}

	/**
	 * <p>
	 * Fill this object with the input stream content.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the input stream of xml
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the stream xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public static final <T> T fromXML( final InputStream xml, final Class<?> clazz ) {
		try {
			final Document doc = BaseXMLSerializer.getBuilder().parse(
				new InputSource( xml ) );

			return ( T ) BaseXMLSerializer
					.getXStream( clazz )
					.fromXML(
						XMLUtils.getInstance().rewriteXml( doc, null, false ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Instanciate this class filled with the map parameter : <br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param m
	 *            the map parameter
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the map parameter content
	 *@see {@link BaseXMLSerializer#fromXML(Document,Map,Class)}
	 * @see {@link BaseXMLSerializer#toXMLDOM()}
	 */
	public static <T> T fromXML( final Map<String, String[]> m,
		final Class<?> clazz ) {
		try {
			final Document doc = BaseXMLSerializer.getBuilder().newDocument();

			return BaseXMLSerializer.fromXML( doc, m, clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Fill this object with the xml node content.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the xml node
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the xml node content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	@SuppressWarnings( "resource" )
	public static final <T> T fromXML( final Node xml, final Class<?> clazz ) {
		return ( T ) BaseXMLSerializer.getXStream( clazz ).fromXML(
			XMLUtils.getInstance().rewriteXml( xml, null, false ) );
	}

	/**
	 * <p>
	 * Fill this object with the xml input reader content.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the input reader of xml
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the reader xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	@SuppressWarnings( {
		"resource", "unchecked"
	} )
	public static final <T> T fromXML( final Reader xml, final Class<?> clazz ) {
		try {
			final Document doc = BaseXMLSerializer.getBuilder().parse(
				new InputSource( xml ) );

			return ( T ) BaseXMLSerializer
					.getXStream( clazz )
					.fromXML(
						XMLUtils.getInstance().rewriteXml( doc, null, false ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Fill this object with the xml string content.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the xml string
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the string xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	@SuppressWarnings( "unchecked" )
	public static final <T> T fromXML( final String xml, final Class<?> clazz ) {
		try {
			final Document doc = BaseXMLSerializer.getBuilder().parse(
				new InputSource( new StringReader( xml ) ) );

			return ( T ) BaseXMLSerializer
					.getXStream( clazz )
					.fromXML(
						XMLUtils.getInstance().rewriteXml( doc, null, false ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Fill this object with an xml stream reader.
	 * </p>
	 * 
	 * 
	 * @param xml
	 *            the xml stream reader
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the Stream xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	@SuppressWarnings( "unchecked" )
	public static final <T> T fromXML( final XMLStreamReader xml,
		final Class<?> clazz ) {
		try {
			final String rootNode = BaseXMLSerializer.getBaseXMLNS( clazz )
					+ BaseXMLSerializer.getServiceName( clazz );

			return BaseXMLSerializer.fromXML( XMLUtils.getInstance()
					.rewriteXmlForXfire(
						xml, BaseXMLSerializer.getXMLName( clazz ), rootNode ),
				clazz );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Build this object with the query string parameter <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param in
	 *            the query string parameter
	 * @param clazz
	 *            the class to create
	 * @return this class filled with the query string parameter content
	 *@see {@link BaseXMLSerializer#toXMLRequestParameters(Object, Class)}
	 */
	public static final <T> T fromXMLRequestParameter( final String in,
		final Class<?> clazz ) {
		return BaseXMLSerializer.fromXML( BaseXMLSerializer.parseQueryString(
			in, clazz ), clazz );
	}

	/**
	 * Assume the given Document is empty then create elements, or just add new
	 * elements or modify existing element from the map parameter : <br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param doc
	 *            the Given document object
	 * @param m
	 *            the Given map parameter
	 * @param clazz
	 *            the class to create
	 */
	public static void fromXMLToXML( final Document doc,
		final Map<String, String[]> m, final Class<?> clazz ) {
		try {
			if ( doc.getChildNodes().getLength() == 0 ) {
				doc.appendChild( doc.createElementNS(
					BaseXMLSerializer.getNamespaceURI( clazz ),
					BaseXMLSerializer.getSerializedRootName( clazz ) ) );
			}
			// references go last, so that XStream meets each id before a reference to it
			final List<Map.Entry<String, String[]>> entries = new ArrayList<Map.Entry<String, String[]>>( m.entrySet() );
			entries.sort( Comparator.comparing( e -> e.getKey().endsWith( "[reference]" ) ) );
			for ( final Map.Entry<String, String[]> entry : entries ) {
				String key = entry.getKey();

				if ( key.endsWith( "." ) ) {
					continue;
				}
				if ( key.startsWith( BaseXMLSerializer.getRootTagName( clazz ) ) == false ) {
					continue;
				}
				for ( final String v : entry.getValue() ) {
					final String elemsArr[] = key.split( "\\." );

					Element elem = doc.getDocumentElement();
					if ( ( elem == null ) || ( elem == doc ) ) {
						if ( elemsArr[ 0 ].indexOf( '[' ) != -1 ) {
							elemsArr[ 0 ] = elemsArr[ 0 ].substring( 0, elemsArr[ 0 ]
									.indexOf( '[' ) );
						}
						if ( elemsArr[ 0 ].trim().length() != 0 ) {
							elem = doc.createElementNS(
								BaseXMLSerializer.getNamespaceURI( clazz ),
								elemsArr[ 0 ] );
							doc.appendChild( elem );
						}
					}

					for ( int i = 1; i < elemsArr.length; i++ ) {
						if ( elemsArr[ i ].indexOf( '[' ) != -1 ) {
							elemsArr[ i ] = elemsArr[ i ].substring( 0, elemsArr[ i ]
									.indexOf( '[' ) );
						}
						if ( elemsArr[ i ].trim().length() == 0 ) {
							continue;
						}

						int index = 0;

						if ( elemsArr[ i ].indexOf( '/' ) != -1 ) {
							index = Integer.parseInt( elemsArr[ i ].substring( elemsArr[ i ]
									.indexOf( '/' ) + 1 ) );
							elemsArr[ i ] = elemsArr[ i ].substring( 0, elemsArr[ i ]
									.indexOf( '/' ) );
						}

						//search for collection's index
						int currentIndex = 0;
						NodeList nl = elem.getChildNodes();
						for ( int j = 0; j < nl.getLength(); j++ ) {
							final Node n = nl.item( j );

							if ( n.getNodeType() != Node.ELEMENT_NODE ) {
								continue;
							}

							final Element e = ( Element ) n;
							if ( e.getLocalName().equals( elemsArr[ i ] ) == false ) {
								continue;
							}

							if ( currentIndex > index ) {
								break;
							}

							currentIndex++;
						}

						if ( currentIndex <= index ) {
							// a collection grows by no more elements than there are parameters, or 256 where
							// fewer, so the empty elements that toXMLRequestParameters leaves out still fit
							if ( ( index - currentIndex ) >= Math.max( m.size(), 256 ) ) {
								throw new IllegalArgumentException( "collection index beyond the parameters: " + key );
							}
							Element created = null;
							while ( currentIndex <= index ) {
								created = doc.createElementNS(
									BaseXMLSerializer.getNamespaceURI( clazz ),
									elemsArr[ i ] );
								elem.appendChild( created );
								currentIndex++;
							}
							elem = created;
						} else {
							currentIndex = 0;
							nl = elem.getChildNodes();
							for ( int k = 0; k < nl.getLength(); k++ ) {
								final Node n = nl.item( k );

								if ( n.getNodeType() != Node.ELEMENT_NODE ) {
									continue;
								}

								final Element e = ( Element ) n;
								if ( e.getLocalName().equals( elemsArr[ i ] ) == false ) {
									continue;
								}

								if ( currentIndex == index ) {
									elem = e;
									break;
								}

								currentIndex++;
							}
						}
					}

					if ( key.indexOf( '[' ) != -1 ) {
						String attribute = key.substring( key.indexOf( '[' ) + 1 );
						attribute = attribute.substring( 0, attribute.indexOf( ']' ) );
						final NamedNodeMap nnm = elem.getAttributes();
						final List<Attr> toRemove = new ArrayList<Attr>();
						for ( int i = 0; i < nnm.getLength(); i++ ) {
							final Attr at = ( Attr ) nnm.item( i );
							if ( attribute.equals( at.getNodeName() ) == true ) {
								toRemove.add( at );
								continue;
							}
							if ( ( attribute.indexOf( ':' ) == -1 )
									&& ( attribute.equals( at.getLocalName() ) == true ) ) {
								toRemove.add( at );
							}
						}

						for ( final Attr at : toRemove ) {
							try {
								elem.removeAttributeNode( at );
							} catch ( final Throwable ignore ) {
							}
						}
						elem.setAttribute( attribute, v );
					} else {
						elem.setTextContent( v );

					}
				}
			}
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * This method will parse a XMLSerializer instance, retrieve the namespace
	 * provided by the XmlNS annotation or by the xmlns field of a new instance,
	 * and if not found then build the namespace as following : <br/>
	 * <br/>
	 * <code>return "urn:service:" + getServiceName(clazz);</code><br/>
	 * <br/>
	 * See {@link BaseXMLSerializer#getServiceName(Class)}
	 * 
	 * @param clazz
	 *            : The class
	 * @return the namespace for this class
	 */
	public static final String getBaseXMLNS( final Class<?> clazz ) {
		return BaseXMLSerializer.getBaseXMLNS( clazz, true );
	}

	private static final String getBaseXMLNS( final Class<?> clazz,
		final boolean bCanInstantiate ) {
		if ( clazz.isAnnotationPresent( org.torraro.services.xml.XmlNS.class ) ) {
			return clazz
					.getAnnotation( org.torraro.services.xml.XmlNS.class ).xmlns();
		}
		try {
			if ( bCanInstantiate == true ) {
				final java.lang.reflect.Field xmlnsField = clazz
						.getDeclaredField( "xmlns" );

				xmlnsField.setAccessible( true );

				final Object inst = clazz.newInstance();

				return ( String ) xmlnsField.get( inst );
			}
			return "urn:service:" +
					BaseXMLSerializer.getServiceName( clazz );
		} catch ( final Exception e ) {

		}
		return "urn:service:" +
				BaseXMLSerializer.getServiceName( clazz );
	}

	/**
	 * <p>
	 * Return a new {@link DocumentBuilder}, or null if it cannot be created.
	 * </p>
	 * 
	 * 
	 * @return the builder
	 */
	public static DocumentBuilder getBuilder() {
		try {
			return new CShaniDomParser();
		} catch ( final Exception ignore ) {
		}
		return null;
	}

	private static final Type getCollectionType( final java.lang.reflect.Field list ) {
		if ( Collection.class.isAssignableFrom( list.getType() ) == false ) {
			return null;
		}

		if ( list.getGenericType() instanceof ParameterizedType ) {
			final ParameterizedType pt = ( ParameterizedType ) list.getGenericType();

			return pt.getActualTypeArguments()[ 0 ];
		}

		if ( list.getType().getGenericSuperclass() instanceof ParameterizedType ) {
			final ParameterizedType pt = ( ParameterizedType ) list.getType()
					.getGenericSuperclass();

			return pt.getActualTypeArguments()[ 0 ];
		}
		return null;
	}

	/**
	 * Will return a way of formating property names to java name convertion.<br/>
	 * <br/>
	 * like : <br/>
	 * <code>getJavaName("test_prop_name") will return 'TestPropName'</code>
	 * 
	 * @param name
	 *            the property to parse
	 * @return the formated string
	 */
	public static final String getJavaName( final String name ) {
		if ( name.indexOf( "_" ) == -1 ) {
			final char[] array = name.toCharArray();

			boolean isLowerCase = false;
			for ( final char c : array ) {
				if ( Character.isLowerCase( c ) ) {
					isLowerCase = true;
					break;
				}
			}

			if ( ( isLowerCase == true )
					&& ( Character.isUpperCase( name.charAt( 0 ) ) == true ) ) {
				return name;
			}
		}

		final StringBuilder b = new StringBuilder();

		final char[] array = name.toCharArray();
		boolean first = true;
		for ( final char c : array ) {
			if ( first == true ) {
				first = false;
				b.append( Character.toUpperCase( c ) );
			} else if ( c == '_' ) {
				first = true;
			} else {
				b.append( Character.toLowerCase( c ) );
			}
		}

		return b.toString();
	}

	private static final String getName( final Class<?> clazz ) {
		return BaseXMLSerializer.getName( null, clazz );
	}

	private static final String getName( final java.lang.reflect.Field field ) {
		return BaseXMLSerializer.getName( field, null );
	}

	private static final String getName( final java.lang.reflect.Field field,
		Class<?> clazz ) {
		XStreamAlias alias = field == null ? ( clazz == null ? null
				: clazz.getAnnotation( XStreamAlias.class ) ) : field
						.getAnnotation( XStreamAlias.class );

		if ( alias != null ) {
			return alias.value();
		}

		if ( ( clazz != null ) && ( clazz.isArray() == true ) ) {
			clazz = clazz.getComponentType();
		}

		return clazz != null ? clazz.getSimpleName() : field.getName();
	}

	private static String getNamespaceURI( final Class<?> clazz )
			throws Exception {
		return BaseXMLSerializer.getBaseXMLNS( clazz );
	}

	private static String getNodeContent( final Node node ) {
		final StringBuilder builder = new StringBuilder();
		for ( int i = 0; i < node.getChildNodes().getLength(); i++ ) {
			final Node n = node.getChildNodes().item( i );

			if ( ( n.getNodeType() == Node.TEXT_NODE )
					|| ( n.getNodeType() == Node.CDATA_SECTION_NODE ) ) {
				builder.append( n.getNodeValue() );
			}
			else if ( n.getNodeType() == Node.ENTITY_REFERENCE_NODE ) {
				builder.append( "&" );
				builder.append( n.getNodeName() );
				builder.append( ";" );
			}
		}
		return builder.toString();
	}

	private static String getRootTagName( final Class<?> clazz ) {
		return BaseXMLSerializer.getXMLName( clazz );
	}

	// the root's name that XStream's mapper reads back into the class
	private static String getSerializedRootName( final Class<?> clazz ) {
		return new XmlFriendlyNameCoder().encodeNode( BaseXMLSerializer.getXStream( clazz )
				.getMapper().serializedClass( clazz ) );
	}

	/**
	 * This method returns a service name in order to build a namespace: the
	 * SERVICE_NAME field value, or the simple class name without a trailing
	 * "request" or "response".
	 * 
	 * @param clazz
	 *            : the class
	 * @return the service name
	 */
	public static String getServiceName( final Class<?> clazz ) {
		try {
			final java.lang.reflect.Field field = clazz.getField( "SERVICE_NAME" );
			return ( String ) field.get( null );
		} catch ( final Exception e ) {
			final String simpleName = clazz.getSimpleName();

			if ( simpleName.toLowerCase().endsWith( "request" ) == true ) {
				return simpleName.substring( 0, simpleName.toLowerCase().lastIndexOf(
					"request" ) );
			}
			if ( simpleName.toLowerCase().endsWith( "response" ) == true ) {
				return simpleName.substring( 0, simpleName.toLowerCase().lastIndexOf(
					"response" ) );
			}
			return simpleName;
		}
	}

	/**
	 * Collect recursively into the list the non primitive field types of the
	 * class and its superclasses, including collection element types.
	 * 
	 * @param root
	 *            the class whose class loader is used
	 * @param clazz
	 *            the class to take look at
	 * @param list
	 *            the list of collected types
	 */
	private static final void getTypes( final Class<?> root,
		final Class<?> clazz, final List<Class<?>> list ) {
		if ( ( clazz == null ) || ( clazz.isPrimitive() == true )
				|| ( clazz == Object.class ) ) {
			return;
		}
		final java.lang.reflect.Field fields[] = clazz.getDeclaredFields();

		for ( final java.lang.reflect.Field field : fields ) {
			if ( Collection.class.isAssignableFrom( field.getType() ) == true ) {
				final Type type = BaseXMLSerializer.getCollectionType( field );

				try {
					final ClassLoader cl = root.getClassLoader();

					if ( cl != null ) {
						final Class<?> ct = cl.loadClass( type.toString()
								.substring( 6 )
								.trim() );

						if ( ( ct.isPrimitive() == false ) && ( ct != Object.class )
								&& ( ct.isArray() == false )
								&& ( ct.isInterface() == false )
								&& ( list.contains( ct ) == false ) ) {
							list.add( ct );
							BaseXMLSerializer.getTypes( root, ct, list );
						}
					} else {
						final Class<?> ct = Class.forName( type.toString()
								.substring( 6 )
								.trim() );

						if ( ( ct.isPrimitive() == false ) && ( ct != Object.class )
								&& ( ct.isArray() == false )
								&& ( ct.isInterface() == false )
								&& ( list.contains( ct ) == false ) ) {
							list.add( ct );
							BaseXMLSerializer.getTypes( root, ct, list );
						}
					}
				} catch ( final Exception ignore ) {

				}
				continue;
			}
			if ( ( field.getType().isPrimitive() == false )
					&& ( field.getType() != Object.class )
					&& ( field.getType().isArray() == false )
					&& ( field.getType().isInterface() == false )
					&& ( list.contains( field.getType() ) == false ) ) {
				list.add( field.getType() );
				BaseXMLSerializer.getTypes( root, field.getType(), list );
			}
		}

		if ( clazz.getSuperclass() != null ) {
			BaseXMLSerializer.getTypes( root, clazz.getSuperclass(), list );
		}
	}

	/**
	 * Return the xml node provided by @XStreamAlias annotation. if null then
	 * convert the class simple name into an xml valid one.
	 * 
	 * @param clazz
	 *            the class
	 * 
	 * @return the converted code
	 */
	public static final String getXMLName( final Class<?> clazz ) {
		return BaseXMLSerializer.getXMLName( clazz, null );
	}
	
	public static boolean classAliasExists(String className, XStream xt)
	{
		try
		{
			java.lang.reflect.Field classAliasingMapper = XStream.class.getDeclaredField("classAliasingMapper");
			classAliasingMapper.setAccessible(true);
			
			ClassAliasingMapper mapper = (ClassAliasingMapper)classAliasingMapper.get(xt);
			
			java.lang.reflect.Field classToName = ClassAliasingMapper.class.getDeclaredField("classToName");
			classToName.setAccessible(true);
			
			Map map = (Map)classToName.get(mapper);
			
			return map.get(className) != null;
		}
		catch (Throwable ignore)
		{
			return false;
		}
	}

	public static final String getXMLName( Class<?> clazz, XStream xt ) {
		if ( ( clazz.isArray() == false )
				&& ( clazz.getAnnotation( XStreamAlias.class ) != null ) )
		{
			if ( xt == null || classAliasExists(clazz.getName(), xt)) 
				return clazz.getAnnotation( XStreamAlias.class ).value();
		} else if ( clazz.isArray() == true )
		{
			clazz = clazz.getComponentType();
			
			if (xt == null || classAliasExists(clazz.getName(), xt)) 
				if ( clazz.getAnnotation( XStreamAlias.class ) != null )
					return clazz.getAnnotation( XStreamAlias.class ).value();
		}
		return BaseXMLSerializer.getXMLName( clazz.getSimpleName() );
	}

	/**
	 * Return the xml node provided by @XStreamAlias annotation. if null then
	 * convert the java field name into an xml valid name.
	 * 
	 * @param field
	 *            the field
	 * 
	 * @return the converted code
	 */
	public static final String getXMLName( final java.lang.reflect.Field field ) {
		if ( field.getAnnotation( XStreamAlias.class ) != null ) {
			return field.getAnnotation( XStreamAlias.class ).value();
		}
		return BaseXMLSerializer.getXMLName( field.getName() );
	}

	/**
	 * Will return a way of formating java objects names to property name
	 * convertion.<br/>
	 * <br/>
	 * like : <br/>
	 * <code>getXMLName("TestPropName") will return 'test_prop_name'</code>
	 * 
	 * @param name
	 *            the property to parse
	 * @return the formated string
	 */
	public static final String getXMLName( final String name ) {
		if ( name == null ) {
			return null;
		}

		final StringBuilder b = new StringBuilder();

		final char[] array = name.toCharArray();
		boolean first = true;
		for ( final char c : array ) {
			if ( c != '_' ) {
				if ( Character.isUpperCase( c ) ) {
					if ( first == false ) {
						b.append( "_" );
					}
					b.append( Character.toLowerCase( c ) );
				} else {
					b.append( c );
				}
				first = false;
			}
		}

		return b.toString();
	}
	
	private static void getFieldsOrder(final Class<?> clazz, List<Object[]> fields) {
	    if (clazz == null || clazz == Object.class) return;
	    
	    getFieldsOrder(clazz.getSuperclass(), fields);
	    
	    FieldsOrder order = clazz.getAnnotation(FieldsOrder.class);
	    
	    if (order != null) {
	    	java.lang.reflect.Field[] f = clazz.getDeclaredFields();
	    	
	    	for (String fieldName : order.fields()) {
	    	  for (java.lang.reflect.Field ff : f) {
	    	  	if (ff.getName().equals(fieldName)) {
	    	  		fields.add(new Object[] {fieldName, clazz, ff});
	    	  		break;
	    	  	}
	    	  		
	    	  }
	    	}
	    }
	}
	
	public static class FieldKeySorterCustom implements FieldKeySorter {
		public Map sort(Class clazz, Map map) {
	    List<Object[]> array = new ArrayList<Object[]>();
	    
	    getFieldsOrder(clazz, array);

	    // on recup l'ordre xstream
	    List<Map.Entry> xstreamOrderList = new ArrayList<Map.Entry>();
	    for (Map.Entry entry :(Set<Map.Entry>)map.entrySet()) xstreamOrderList.add(entry);
	    
	    map.clear();
	    
	    // on place les champs annotés en premier
	    for (Object[] f : array) {
	    	String fieldName = (String)f[0];
	    	Class<?> fieldClass = (Class)f[1];
	    	java.lang.reflect.Field field = (java.lang.reflect.Field)f[2];
	    	
	    	boolean found = false;
	    	
	    	for (Map.Entry entry : xstreamOrderList) {
	    		FieldKey key = (FieldKey)entry.getKey();
	    		
	    	  if (key.getFieldName().equals(fieldName) && key.getDeclaringClass().getName().equals(fieldClass.getName())) {
	    	  	found = true;
	    	  	Object value = entry.getValue();
	  		    map.put(new FieldKey(fieldName, fieldClass, map.size()), value);
	    	  	break;
	    	  }
	    	}
	    	
	    	if (found == false)
	    	  map.put(new FieldKey(fieldName, fieldClass, map.size()), field);
	    }
	    
	    // on place les champs sans annotations
	    for (Map.Entry entry : xstreamOrderList) {
    		FieldKey key = (FieldKey)entry.getKey();
    		boolean found = false;
    		for (Map.Entry entry2 : (Set<Map.Entry>)map.entrySet()) {
    			FieldKey key2 = (FieldKey)entry2.getKey();
    			
    			if (key2.getFieldName().equals(key.getFieldName()) && key2.getDeclaringClass().equals(key.getDeclaringClass())) {
    				found = true;
    				break;
    			}
    		}
    		
    		if (found == false)
    			map.put(new FieldKey(key.getFieldName(), key.getDeclaringClass(), map.size()), entry.getValue());
    	}
	    
	    return map;
		}
  }

	/**
	 * Return a XStream instance from a hashmap, if not found build-it.
	 * 
	 * @param clazz
	 *            the class to check for instanciate this XStream instance as
	 *            needed.
	 * 
	 * @return the XStream instance
	 */

	public static final XStream getXStream( final Class<?> clazz ) {
		synchronized ( BaseXMLSerializer.mapXStream ) {
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			OField[] omit = omitFields.get();
			
			if ( omit != null )
			{
				omitFields.set(null);

				XStream stream;
				StringBuilder nameBuild = new StringBuilder();

				nameBuild.append(clazz.getName());
				for (OField c : omit)
				{
					nameBuild.append( c.definedIn().getName() );
					nameBuild.append( c.name() );
				}

				stream = BaseXMLSerializer.mapXStream.get(Arrays.asList(nameBuild.toString(), loader));
				if ( stream == null )
				{
					try
					{
						FieldKeySorter sorter = new FieldKeySorterCustom();
						stream = new XStream();
						final Mapper cm = stream.getMapper();
						final DomDriverXmlNSExt driver = new DomDriverXmlNSExt();
						stream = new XStream( new SunUnsafeReflectionProvider( new FieldDictionary(sorter) ), driver ) {

							@Override
							protected MapperWrapper wrapMapper( final MapperWrapper next ) {
								return new HibernateMapperNEW( next );
							}

							protected Mapper buildMapper() {
								return new HibernateMapperNEW( cm );
							}
						};

						driver.setXt( stream );

						if ( clazz != null ) {
							BaseXMLSerializer.configureXStream( clazz, stream );
						}

						for ( final OField c : omit )
						{
							stream.omitField( c.definedIn(), c.name() );
						}

						stream.setClassLoader( loader );
						BaseXMLSerializer.mapXStream.put( Arrays.asList( nameBuild.toString(), loader ), stream );
					} finally
					{
						omitFields.set(null);
					}
				}
				else
					omitFields.set(null);

				return stream;
			}

			XStream stream;
			if ( ( stream = BaseXMLSerializer.mapXStream.get( Arrays.asList( clazz.getName(), loader ) ) ) == null ) {
				FieldKeySorter sorter = new FieldKeySorterCustom();
				stream = new XStream();
				final Mapper cm = stream.getMapper();
				final DomDriverXmlNSExt driver = new DomDriverXmlNSExt();
				stream = new XStream( new SunUnsafeReflectionProvider( new FieldDictionary(sorter) ), driver ) {

					@Override
					protected MapperWrapper wrapMapper( final MapperWrapper next ) {
						return new HibernateMapperNEW( next );
					}

					protected Mapper buildMapper() {
						return new HibernateMapperNEW( cm );
					}
				};

				driver.setXt( stream );

				if ( clazz != null ) {
					BaseXMLSerializer.configureXStream( clazz, stream );
				}

				stream.setClassLoader( loader );
				BaseXMLSerializer.mapXStream.put( Arrays.asList( clazz.getName(), loader ), stream );
			}
			return stream;
		}
	}

	/**
	 * <p>
	 * Fill this object with the property file content, property keys has to be
	 * <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> <b>This method build the whole object graph, maps and
	 * collections.</b> <br/>
	 * 
	 * @param in
	 *            the properties object
	 * @param clazz
	 *            the class to create
	 * @return this Map filled with the properties object content
	 */
	public static final Map<String, String[]> parsePropertyFile(
		final Properties in, final Class<?> clazz ) {
		final Map<String, String[]> map = new HashMap<String, String[]>();

		if ( in == null ) {
			return map;
		}

		final String rootNodeName = BaseXMLSerializer.getXMLName( clazz );

		final Enumeration<String> it = ( Enumeration<String> ) in.propertyNames();
		String key;
		String value;

		while ( it.hasMoreElements() == true ) {
			try {
				key = it.nextElement();

				value = in.getProperty( key );

				if ( ( key.startsWith( rootNodeName + "." ) == false )
						&& ( key.equals( rootNodeName ) == false ) ) {
					key = rootNodeName + "." + key;
				}
				if ( map.get( key ) == null ) {
					map.put( key, new String[] {
						value
					} );
				} else {
					final String vals[] = map.get( key );

					final List<String> list = new ArrayList<String>( Arrays
							.asList( vals ) );
					list.add( value );

					map.put( key, list.toArray( new String[ list.size() ] ) );
				}
			} catch ( final Exception ignore ) {
			}
		}

		return map;
	}

	/**
	 * <p>
	 * Parse the query string parameter into a map of decoded keys and values.
	 * </p>
	 * 
	 * @param in
	 *            the query string parameter
	 * @return this Map filled with the query string parameter content
	 */
	public static final Map<String, String[]> parseQueryString( String in ) {
		final Map<String, String[]> map = new HashMap<String, String[]>();

		if ( in == null ) {
			return map;
		}

		if ( in.startsWith( "?" ) == true ) {
			in = in.substring( 1 );
		}
		if ( in.startsWith( "&" ) == true ) {
			in = in.substring( 1 );
		}
		final String params[] = in.split( "&" );

		for ( final String param : params ) {
			try {
				final String pair[] = param.split( "=" );

				final String key = URLDecoder.decode( pair[ 0 ], "utf-8" );
				final String value = pair.length > 1 ? URLDecoder.decode( pair[ 1 ],
					"utf-8" ) : "";

				if ( map.get( key ) == null ) {
					map.put( key, new String[] {
						value
					} );
				} else {
					final String vals[] = map.get( key );

					final List<String> list = new ArrayList<String>( Arrays
							.asList( vals ) );
					list.add( value );

					map.put( key, list.toArray( new String[ list.size() ] ) );
				}
			} catch ( final Exception ignore ) {
			}
		}

		return map;
	}

	/**
	 * <p>
	 * Build this object with the query string parameter <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> <b>This method build the whole object graph, maps and
	 * collections.</b> <br/>
	 * 
	 * @param in
	 *            the query string parameter
	 * @param clazz
	 *            the class to create
	 * @return this Map filled with the query string parameter content
	 *@see {@link BaseXMLSerializer#toXMLRequestParameters(Object, Class)}
	 */
	public static final Map<String, String[]> parseQueryString( String in,
		final Class<?> clazz ) {
		final Map<String, String[]> map = new HashMap<String, String[]>();

		if ( in == null ) {
			return map;
		}

		if ( in.startsWith( "?" ) == true ) {
			in = in.substring( 1 );
		}
		if ( in.startsWith( "&" ) == true ) {
			in = in.substring( 1 );
		}

		final String rootNodeName = BaseXMLSerializer.getXMLName( clazz );

		final String params[] = in.split( "&" );

		for ( final String param : params ) {
			try {
				final String pair[] = param.split( "=" );

				String key = URLDecoder.decode( pair[ 0 ], "utf-8" );

				if ( ( key.startsWith( rootNodeName + "." ) == false )
						&& ( key.equals( rootNodeName ) == false ) ) {
					if ( key.startsWith( "[" ) == true ) {
						key = rootNodeName + key;
					} else {
						key = rootNodeName + "." + key;
					}
				}

				final String value = pair.length > 1 ? URLDecoder.decode( pair[ 1 ],
					"utf-8" ) : "";

				if ( map.get( key ) == null ) {
					map.put( key, new String[] {
						value
					} );
				} else {
					final String vals[] = map.get( key );

					final List<String> list = new ArrayList<String>( Arrays
							.asList( vals ) );
					list.add( value );

					map.put( key, list.toArray( new String[ list.size() ] ) );
				}
			} catch ( final Exception ignore ) {
			}
		}

		return map;
	}

	/**
	 * This function verify if this class is a primitive type and return a boolean
	 * value.<br/>
	 * <br/>
	 * Primitive values are :
	 * 
	 * <ul>
	 * <li>String</li>
	 * <li>Number</li>
	 * <li>char[]</li>
	 * <li>Boolean</li>
	 * <li>Char</li>
	 * <li>Float/Integer/Long/Short/Double</li>
	 * <li>Date</li>
	 * <li>Timstamp</li>
	 * </ul>
	 * 
	 * @param clazz
	 *            the Class
	 * @return a boolean value : this class is Primitive or not
	 */
	public static boolean isPrimitive( final Class<?> clazz ) {
		if ( clazz == null ) {
			return true;
		}
		return ( clazz.isPrimitive()
				|| ( clazz == java.lang.String.class )
				|| ( clazz == char[].class )
				|| ( clazz == java.util.UUID.class )
				|| ( clazz == java.util.Date.class )
				|| ( clazz == java.lang.Integer.class )
				|| ( clazz == java.lang.Short.class )
				|| ( clazz == java.lang.Long.class )
				|| ( clazz == java.lang.Float.class )
				|| ( clazz == java.lang.Double.class )
				|| ( clazz == java.lang.Boolean.class )
				|| ( clazz == java.lang.Character.class )
				|| ( clazz == java.sql.Timestamp.class )
				|| ( clazz == java.math.BigDecimal.class )
				|| ( clazz == java.math.BigInteger.class )
				|| ( clazz == java.lang.Byte.class )
				|| ( clazz == javax.xml.datatype.XMLGregorianCalendar.class )
				|| ( clazz == java.util.GregorianCalendar.class )
				|| ( clazz == java.sql.Date.class )
				|| ( clazz == byte[].class )
				|| ( clazz == ByteBuffer.class )
				|| ( clazz == Object.class ) || ( clazz == Locale.class ) );
	}

	/**
	 * <p>
	 * Convert this current object to json syntax.
	 * </p>
	 * 
	 * @return this object into a JSON format
	 */
	public static final String toJSON( final Object obj ) {
		try {
			String in = XML.toJSONObject( BaseXMLSerializer.toXML( obj ) ).toString()
					.trim();
			try {
				in = in.substring( 1, in.length() - 1 );
				in = in.substring( in.indexOf( '{' ) );
			} catch ( final Exception ignore ) {

			}
			if ( in.indexOf( '{' ) != -1 ) {
				return in;
			}
			return "{}";
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an OutputStream. The
	 * given OutputStream is not closed after completion
	 * </p>
	 * 
	 * @param out
	 *            the out
	 */
	public static final void toJSON( final Object obj, final OutputStream out ) {
		try {
			out.write( BaseXMLSerializer.toJSON( obj ).getBytes( "utf-8" ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}

	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Writer. The given
	 * Writer is not closed after completion
	 * </p>
	 * 
	 * @param out
	 *            the out
	 */
	public static final void toJSON( final Object obj, final Writer out ) {
		try {
			out.write( BaseXMLSerializer.toJSON( obj ).toCharArray() );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an InputStream
	 * </p>
	 * 
	 * @return this current object into a JSON format
	 */
	public static final InputStream toJSONInputStream( final Object obj ) {
		try {
			return new ByteArrayInputStream( BaseXMLSerializer.toJSON( obj )
					.getBytes(
						"utf-8" ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Convert this object into a JSON representation.
	 * 
	 * @return this object in a JSON format using JSONObject Class
	 * @see JSONObject
	 */
	public static final JSONObject toJSONObject( final Object obj ) {
		try {
			return XML.toJSONObject( BaseXMLSerializer.toXML( obj ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Reader.
	 * </p>
	 * 
	 * @return this current object into a JSON format
	 */
	public static final Reader toJSONReader( final Object obj ) {
		try {
			return new StringReader( BaseXMLSerializer.toJSON( obj ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Convert this current object to json syntax.
	 * </p>
	 * 
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @return this current object into a JSON format
	 */
	public static final String toJSON( final Object obj, final Class<?> clazz ) {
		try {
			String in = XML.toJSONObject( BaseXMLSerializer.toXML( obj, clazz ) )
					.toString().trim();
			try {
				in = in.substring( 1, in.length() - 1 );
				in = in.substring( in.indexOf( '{' ) );
			} catch ( final Exception ignore ) {

			}
			if ( in.indexOf( '{' ) != -1 ) {
				return in;
			}
			return "{}";
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an OutputStream. The
	 * given OutputStream is not closed after completion
	 * </p>
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @param out
	 *            the out
	 */
	public static final void toJSON( final Object obj, final Class<?> clazz,
		final OutputStream out ) {
		try {
			out.write( BaseXMLSerializer.toJSON( obj, clazz ).getBytes( "utf-8" ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}

	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Writer. The given
	 * Writer is not closed after completion
	 * </p>
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @param out
	 *            the out
	 */
	public static final void toJSON( final Object obj, final Class<?> clazz,
		final Writer out ) {
		try {
			out.write( BaseXMLSerializer.toJSON( obj, clazz ).toCharArray() );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an InputStream
	 * </p>
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @return this current object into a JSON format
	 */
	public static final InputStream toJSONInputStream( final Object obj,
		final Class<?> clazz ) {
		try {
			return new ByteArrayInputStream( BaseXMLSerializer.toJSON( obj, clazz )
					.getBytes(
						"utf-8" ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Convert this current object to JSONObject.
	 * </p>
	 * 
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @return this current object into a JSON format
	 * @see JSONObject
	 */
	public static final JSONObject toJSONObject( final Object obj,
		final Class<?> clazz ) {
		try {
			return XML.toJSONObject( BaseXMLSerializer.toXML( obj, clazz ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Reader.
	 * </p>
	 * 
	 * @param obj
	 *            the object
	 * @param clazz
	 *            the clazz
	 * @return this current object into a JSON format
	 */
	public static final Reader toJSONReader( final Object obj,
		final Class<?> clazz ) {
		try {
			return new StringReader( BaseXMLSerializer.toJSON( obj, clazz ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * This method export to property file the document's content. The property
	 * keys can be used to fill the object again.
	 * 
	 * @return the property file built
	 */
	@SuppressWarnings( "deprecation" )
	private static final Properties toPropertyFile( final Document doc ) {
		final Properties buffer = new Properties();

		BaseXMLSerializer.convert( doc.getDocumentElement(), buffer );

		String rootNodeName = doc.getDocumentElement().getLocalName() != null ? doc
				.getDocumentElement().getLocalName()
				: doc.getDocumentElement().getNodeName();

		if ( rootNodeName.indexOf( ':' ) != -1 ) {
			rootNodeName = rootNodeName
					.substring( rootNodeName.indexOf( ':' ) + 1 );
		}

		final Properties props = new Properties();
		for ( final Map.Entry<Object, Object> prop : buffer.entrySet() ) {
			String key = ( String ) prop.getKey();
			if ( key.startsWith( rootNodeName ) ) {
				key = key.substring( rootNodeName.length() );
			}
			if ( key.startsWith( "." ) ) {
				key = key.substring( 1 );
			}
			props.put( key, prop.getValue() );
		}

		return props;
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @return the property file built
	 */
	public static final Properties toPropertyFile( final Object obj ) {
		return BaseXMLSerializer.toPropertyFile( BaseXMLSerializer.toXMLDOM( obj ) );
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @return the property file built in a string format
	 */
	public static final String toPropertyFileString( final Object obj ) {
		final StringBuilder result = new StringBuilder();

		final Properties props = BaseXMLSerializer.toPropertyFile( obj );

		final Set<Map.Entry<Object, Object>> set = props.entrySet();
		final Map.Entry<Object, Object>[] array = set
				.toArray( new Map.Entry[ set.size() ] );
		Arrays.sort( array, new Comparator<Map.Entry<Object, Object>>() {

			public int compare( final Map.Entry<Object, Object> o1,
				final Map.Entry<Object, Object> o2 ) {
				return ( ( String ) o1.getKey() ).compareTo( ( String ) o2.getKey() );
			}
		} );

		for ( final Map.Entry<Object, Object> prop : array ) {
			result.append( prop.getKey() );
			result.append( "=" );
			final String lines[] = prop.getValue() == null ? new String[ 0 ]
					: ( ( String ) prop.getValue() ).split( "\n" );
			for ( int i = 0; i < lines.length; i++ ) {
				if ( lines[ i ].indexOf( '\\' ) != -1 ) {
					final StringBuilder val = new StringBuilder();
					final char[] chars = lines[ i ].toCharArray();
					for ( final char element : chars ) {
						if ( element == '\\' ) {
							val.append( "\\\\" );
						} else {
							val.append( element );
						}
					}
					lines[ i ] = val.toString();
				}
				result.append( lines[ i ] );
				if ( i < ( lines.length - 1 ) ) {
					result.append( "\\n\\\n" );
				}
			}
			result.append( "\n" );
		}

		return result.toString().trim();
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @param clazz
	 *            the Class to use as base for root node name
	 * @return the property file built
	 */
	public static final Properties toPropertyFile( final Object obj,
		final Class clazz ) {
		return BaseXMLSerializer.toPropertyFile( BaseXMLSerializer.toXMLDOM(
			obj,
			clazz ) );
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @param clazz
	 *            the Class to use as base for root node name
	 * @return the property file built in a string format
	 */
	public static final String toPropertyFileString( final Object obj,
		final Class clazz ) {
		final StringBuilder result = new StringBuilder();

		final Properties props = BaseXMLSerializer.toPropertyFile( obj, clazz );

		final Set<Map.Entry<Object, Object>> set = props.entrySet();
		final Map.Entry<Object, Object>[] array = set
				.toArray( new Map.Entry[ set.size() ] );
		Arrays.sort( array, new Comparator<Map.Entry<Object, Object>>() {

			public int compare( final Map.Entry<Object, Object> o1,
				final Map.Entry<Object, Object> o2 ) {
				return ( ( String ) o1.getKey() ).compareTo( ( String ) o2.getKey() );
			}
		} );

		for ( final Map.Entry<Object, Object> prop : array ) {
			result.append( prop.getKey() );
			result.append( "=" );
			final String lines[] = prop.getValue() == null ? new String[ 0 ]
					: ( ( String ) prop.getValue() ).split( "\n" );
			for ( int i = 0; i < lines.length; i++ ) {
				if ( lines[ i ].indexOf( '\\' ) != -1 ) {
					final StringBuilder val = new StringBuilder();
					final char[] chars = lines[ i ].toCharArray();
					for ( final char element : chars ) {
						if ( element == '\\' ) {
							val.append( "\\\\" );
						} else {
							val.append( element );
						}
					}
					lines[ i ] = val.toString();
				}
				result.append( lines[ i ] );
				if ( i < ( lines.length - 1 ) ) {
					result.append( "\\n\\\n" );
				}
			}
			result.append( "\n" );
		}

		return result.toString().trim();
	}

	/**
	 * <p>
	 * See {@link BaseXMLSerializer#toXML()} for more information.
	 * </p>
	 * 
	 * 
	 * @param obj
	 *            the bean to convert
	 * @return the string serialization
	 */
	public static final String toString( final Object obj ) {
		return BaseXMLSerializer.toXML( obj );
	}

	/**
	 * <p>
	 * Return a String representation of the current object into this abstract
	 * representation.
	 * </p>
	 * 
	 * 
	 * @param obj
	 *            the bean to convert
	 * @return the string serialization
	 */
	public static final String toXML( final Object obj ) {
		return BaseXMLSerializer.getXStream( obj.getClass() ).toXML( obj );
	}

	/**
	 * <p>
	 * Return the xml serialization of the object using the XStream configured
	 * for the given class.
	 * </p>
	 * 
	 * @param obj
	 *            the bean to convert
	 * @param c
	 *            the class used to configure the serialization
	 * @return the string serialization
	 */
	public static final String toXML( final Object obj, final Class<?> c ) {
		return BaseXMLSerializer.getXStream( c ).toXML( obj );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 */
	public static final void toXML( final Object obj,
		final ContentHandler chandler ) {
		BaseXMLSerializer.toXML( obj, chandler, null );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 * @param dtdHandler
	 *            a SAX dtd handler object
	 */
	public static final void toXML( final Object obj,
		final ContentHandler chandler, final DTDHandler dtdHandler ) {
		final DOM2SAX d2s = new DOM2SAX( BaseXMLSerializer.toXMLDOM( obj ) );

		d2s.setContentHandler( chandler );
		d2s.setDTDHandler( dtdHandler );

		d2s.serialize();
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an OutputStream.
	 * </p>
	 * 
	 * @param out
	 *            the outputstream
	 */
	public static final void toXML( final Object obj, final OutputStream out ) {
		try {
			BaseXMLSerializer.getXStream( obj.getClass() ).toXML( obj, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an writer.
	 * </p>
	 * 
	 * @param out
	 *            the writer
	 */
	public static final void toXML( final Object obj, final Writer out ) {
		try {
			BaseXMLSerializer.getXStream( obj.getClass() ).toXML( obj, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an xml writer.
	 * </p>
	 * 
	 * @param out
	 *            the xml stream writer
	 */
	public static final void toXML( final Object obj, final XMLStreamWriter out ) {
		try {
			final Document document = BaseXMLSerializer.toXMLDOM( obj );

			out.writeStartDocument( "utf-8", "1.0" );

			BaseXMLSerializer.toXML( out, document.getDocumentElement() );

			out.writeEndDocument();
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}

	}

	private static String prefix( final Node node ) {
		return node.getPrefix() == null ? "" : node.getPrefix();
	}

	private static final void toXML( final XMLStreamWriter out, final Node node )
			throws Exception {
		if ( node.getNodeType() == Node.ELEMENT_NODE ) {
			if ( node.getChildNodes().getLength() == 0 ) {
				out.writeEmptyElement( prefix( node ), node.getLocalName(), node.getNamespaceURI() );
			} else {
				out.writeStartElement( prefix( node ), node.getLocalName(), node.getNamespaceURI() );
			}

			final NamedNodeMap attributes = node.getAttributes();
			if ( attributes != null ) {
				for ( int i = 0; i < attributes.getLength(); i++ ) {
					final Attr attr = ( Attr ) attributes.item( i );

					// xmlns attributes come out as the namespace declarations
					out.writeAttribute( prefix( attr ), attr.getNamespaceURI(), attr.getLocalName(), attr
							.getValue() );
				}
			}

			if ( node.getChildNodes().getLength() == 0 ) {
				return;
			}

		} else if ( node.getNodeType() == Node.TEXT_NODE ) {
			out.writeCharacters( node.getNodeValue() );
		} else if ( node.getNodeType() == Node.CDATA_SECTION_NODE ) {
			out.writeCData( node.getNodeValue() );
		} else if ( node.getNodeType() == Node.COMMENT_NODE ) {
			out.writeComment( node.getNodeValue() );
		} else if ( node.getNodeType() == Node.ENTITY_REFERENCE_NODE ) {
			out.writeEntityRef( node.getNodeName() );
		}

		final NodeList nl = node.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			BaseXMLSerializer.toXML( out, nl.item( i ) );
		}
		if ( node.getNodeType() == Node.ELEMENT_NODE ) {
			out.writeEndElement();
		}
	}

	/**
	 * <p>
	 * Parse this bean's xml serialization into a DOM Document
	 * </p>
	 * 
	 * @return the DOM Document
	 */
	public static final Document toXMLDOM( final Object obj ) {
		try {
			return BaseXMLSerializer.getBuilder().parse( new InputSource(
				BaseXMLSerializer.toXMLReader( obj ) ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Parse this bean's xml serialization, configured for the given class, into a
	 * DOM Document
	 * </p>
	 * 
	 * @return the DOM Document
	 */
	public static final Document toXMLDOM( final Object obj, final Class<?> c ) {
		try {
			return BaseXMLSerializer.getBuilder().parse( new InputSource(
				BaseXMLSerializer.toXMLReader( obj, c ) ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	private static String toXMLForm( final Document doc, final String base ) {
		final StringBuilder buffer = new StringBuilder();

		BaseXMLSerializer.convertToForm( doc.getDocumentElement(), buffer, base );

		if ( buffer.length() > 0 ) {
			buffer.delete( buffer.length() - 1, buffer.length() );
		}
		return buffer.toString();
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public static final String toXMLFormParameter( final Object obj ) {
		return BaseXMLSerializer.toXMLForm( BaseXMLSerializer.toXMLDOM( obj ), null );
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public static final String toXMLFormParameter( final Object obj,
		final String base ) {
		return BaseXMLSerializer.toXMLForm( BaseXMLSerializer.toXMLDOM( obj ), base );
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public static final String toXMLFormParameter( final Object obj,
		final Class clazz ) {
		return BaseXMLSerializer.toXMLForm( BaseXMLSerializer.toXMLDOM( obj, clazz ),
			null );
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public static final String toXMLFormParameter( final Object obj,
		final Class clazz, final String base ) {
		return BaseXMLSerializer.toXMLForm( BaseXMLSerializer
				.toXMLDOM( obj, clazz ), base );
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an InputStream.
	 * </p>
	 * 
	 * @return the inputstream
	 */
	public static final InputStream toXMLInputStream( final Object obj ) {
		try {
			return new ByteArrayInputStream( BaseXMLSerializer.toXML( obj ).getBytes(
				"utf-8" ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * See {@link BaseXMLSerializer#toXML()} for more information, but here this
	 * method will remove any namespace from the xml document
	 * </p>
	 * 
	 * 
	 * @return the string serialization without namespace
	 */
	public static final String toXMLNoNS( final Object obj ) {
		final Document doc = BaseXMLSerializer.toXMLDOM( obj );

		return XMLUtils.getInstance().rewriteXml( doc, null, false, true );
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an Reader.
	 * </p>
	 * 
	 * @return the reader
	 */
	public static final Reader toXMLReader( final Object obj ) {
		try {
			return new StringReader( BaseXMLSerializer.toXML( obj ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a XML format this appended object and stream it into an Reader.
	 * </p>
	 * 
	 * @return the reader
	 */
	public static final Reader toXMLReader( final Object obj, final Class<?> c ) {
		try {
			return new StringReader( BaseXMLSerializer.toXML( obj, c ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	private static String toXMLRequestParameters( final Document doc,
		final String base,
		final Class<?> objClass,
		final Class<?> rootClass ) {
		StringBuilder buffer = new StringBuilder();

		BaseXMLSerializer.convert( doc.getDocumentElement(), buffer, base );

		if ( buffer.length() > 0 ) {
			buffer = new StringBuilder( buffer.substring( 0,
				buffer.length() - 1 ) );
		}
		if ( ( rootClass != null )
				&& ( objClass != null )
				&& ( rootClass != objClass ) ) {
			try {
				buffer.insert( 0,
					URLEncoder.encode( "[class]", "utf-8" ) + "="
							+ objClass.getName() + "&" );
			} catch ( final java.io.IOException ignore ) {
			}
		}
		return buffer.toString();
	}

	/**
	 * This method will build a query string from the document content, with the
	 * base prepended to all parameters.
	 * 
	 * @return a query string parameter
	 */
	public static String toXMLRequestParameters( final Document doc,
		final String base ) {
		return BaseXMLSerializer.toXMLRequestParameters( doc, base, null, null );
	}

	/**
	 * <p>
	 * This method parse all bean's attributes using the java conventions and create
	 * query string parameters. Exemple with this simple piece of code : <br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> Attributes are written with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param obj
	 *            the given parameter
	 * 
	 * @return a query string parameter
	 */
	public static final String toXMLRequestParameters( final Object obj ) {
		return BaseXMLSerializer.toXMLRequestParameters( BaseXMLSerializer
				.toXMLDOM( obj ),
			( String ) null );
	}

	/**
	 * <p>
	 * This method parse all bean's attributes using the java conventions and create
	 * query string parameters. Exemple with this simple piece of code : <br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> Attributes are written with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param obj
	 *            the given parameter
	 * @param c
	 *            the class to parse
	 * @return a query string parameter
	 */
	public static final String toXMLRequestParameters( final Object obj,
		final Class<?> c ) {
		return BaseXMLSerializer.toXMLRequestParameters(
			BaseXMLSerializer.toXMLDOM( obj, c ), ( String ) null, obj.getClass(),
			c );
	}

	/**
	 * This method will add the base prepended to all parameters
	 * 
	 * @return a query string parameter
	 */
	public static final String toXMLRequestParameters( final Object obj,
		final String base ) {
		return BaseXMLSerializer.toXMLRequestParameters(
			BaseXMLSerializer.toXMLDOM( obj ),
			base );
	}

	/**
	 * <p>
	 * Write in a XML sax reader format this appended object and return an
	 * XMLReader.
	 * </p>
	 * 
	 * @return the XMLReader so you can set contenthandler or dtd handler
	 */
	public static final XMLReader toXMLSAXReader( final Object obj ) {
		return BaseXMLSerializer.toXMLSAXReader( obj, null, null );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 */
	public static final XMLReader toXMLSAXReader( final Object obj,
		final ContentHandler chandler ) {
		return BaseXMLSerializer.toXMLSAXReader( obj, chandler, null );
	}

	/**
	 * <p>
	 * Write in a XML sax reader format this appended object and return an
	 * XMLReader.
	 * </p>
	 * 
	 * @return the XMLReader so you can set contenthandler or dtd handler
	 */
	public static final XMLReader toXMLSAXReader( final Object obj,
		final ContentHandler chandler,
		final DTDHandler dtdHandler ) {
		final DOM2SAX d2s = new DOM2SAX( BaseXMLSerializer.toXMLDOM( obj ) );

		d2s.setContentHandler( chandler );
		d2s.setDTDHandler( dtdHandler );

		return d2s;
	}

	/**
	 * <p>
	 * Write in a XML stream format this appended object and return an
	 * XMLStreamReader.
	 * </p>
	 * 
	 * @return the XMLStreamReader so you can read and event produced by this
	 *         stream reader.
	 */
	@SuppressWarnings( "restriction" )
	public static final XMLStreamReader toXMLStreamReader( final Object obj ) {
		try {
			final XMLInputFactory factory = XMLInputFactory.newInstance();

			return factory.createXMLStreamReader( BaseXMLSerializer
					.toXMLReader( obj ) );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/******************************************************************************
	 * Methods
	 ******************************************************************************/

	@Override
	public boolean equals( final Object obj ) {
		if ( this == obj ) {
			return true;
		}
		if ( obj instanceof BaseXMLSerializer ) {
			return this.toString().equals( obj.toString() );
		}
		return false;
	}

	/**
	 * <p>
	 * Parse a JSON stream to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param stream
	 *            the input stream
	 * @return this class filled with the stream content
	 */
	public final <T> T fromJSON( final InputStream stream ) {
		return this.<T> fromJSON( stream, this.getClass() );
	}

	/**
	 * <p>
	 * Parse a JSON object to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param json
	 *            the input JSONObject
	 * @return this class filled with the stream content
	 */
	public final <T> T fromJSON( final JSONObject json ) {
		return this.<T> fromJSON( json, this.getClass() );
	}

	/**
	 * <p>
	 * Parse a JSON stream to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param reader
	 *            the input Reader
	 * @return this class filled with the stream content
	 */
	public final <T> T fromJSON( final Reader reader ) {
		return this.<T> fromJSON( reader, this.getClass() );
	}

	/**
	 * <p>
	 * Parse a JSON string to build an instance of this class.
	 * </p>
	 * <b/>
	 * <p>
	 * Example : <code>
	 * <dl><dt>JSON</dt><dd>{
	 *  "strname": "Alex", 
	 *  "strvalue": {
	 *     "firstname": "Alex", 
	 *     "lastname": "Sample", 
	 *     "age": "34"
	 *  }, 
	 *  "mapstring": {
	 *     "entry": [
	 *        {
	 *           "value": "2", 
	 *           "key": "1"
	 *        }, 
	 *        {
	 *           "value": "5", 
	 *           "key": "4"
	 *        }
	 *     ]
	 *  }, 
	 *  "personne": [
	 *     {
	 *        "firstname": "dave", 
	 *        "lastname": "dupont", 
	 *        "age": "25"
	 *     }, 
	 *     {
	 *        "firstname": "jhon", 
	 *        "lastname": "doe", 
	 *        "age": "26"
	 *     }
	 *  ]
	 *</dd></dl>
	 *</code>
	 * </p>
	 * 
	 * @param json
	 *            the input String
	 * @return this class filled with the string content
	 */
	public final <T> T fromJSON( final String json ) {
		return this.<T> fromJSON( json, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the property file content, property keys has to be
	 * <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param in
	 *            the properties object
	 * @return this class filled with the properties object content
	 */
	public final <T> T fromPropertyFile( final Properties in ) {
		return this.<T> fromPropertyFile( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the property file content, property keys has to be
	 * <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> We can also define attributes with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr.[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @param in
	 *            the properties file in a string format
	 * @return this class filled with the string's properties content
	 */
	public final <T> T fromPropertyFile( final String in ) {
		return this.<T> fromPropertyFile( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the xml string content.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the xml string
	 * @return this class filled with the string xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromString( final String in ) {
		return this.<T> fromString( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the input stream content.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the input stream of xml
	 * @return this class filled with the stream xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromXML( final InputStream in ) {
		return this.<T> fromXML( in, this.getClass() );
	}

	/**
	 * Create a new DOM Document and merge it with the parameter map, this map
	 * contains only strings, then instantiate the object filled with the content
	 * of this map parameter.
	 * 
	 * @param m
	 *            a map containing data
	 * @return the merged document instantiate as class.
	 */
	public <T> T fromXML( final Map<String, String[]> m ) {
		return this.<T> fromXML( m, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the xml node content.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the xml node
	 * @return this class filled with the xml node content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromXML( final Node in ) {
		return this.<T> fromXML( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the xml input reader content.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the input reader of xml
	 * @return this class filled with the reader xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromXML( final Reader in ) {
		return this.<T> fromXML( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with the xml string content.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the xml string
	 * @return this class filled with the string xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromXML( final String in ) {
		return this.<T> fromXML( in, this.getClass() );
	}

	/**
	 * <p>
	 * Fill this object with an xml stream reader.
	 * </p>
	 * 
	 * 
	 * @param in
	 *            the xml stream reader
	 * @return this class filled with the Stream xml content
	 *@see {@link BaseXMLSerializer#fromXML(Map,Class)}
	 */
	public final <T> T fromXML( final XMLStreamReader in ) {
		return this.<T> fromXML( in, this.getClass() );
	}

	/**
	 * <p>
	 * Build this object with the query string parameter <br/>
	 * <br/>
	 * <b>configured</b>. So we can deserialize a collection as following :<br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> <b>This method build the whole object graph, maps and
	 * collections.</b> <br/>
	 * 
	 * @param in
	 *            the query string parameter
	 * @return this class filled with the query string parameter content
	 *@see {@link BaseXMLSerializer#toXMLRequestParameters(Object, Class)}
	 */
	public final <T> T fromXMLRequestParameter( final String in ) {
		return this.<T> fromXMLRequestParameter( in, this.getClass() );
	}

	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * <p>
	 * Convert this current object to json syntax.
	 * </p>
	 * 
	 * @return this object into a JSON format
	 */
	public final String toJSON() {
		try {
			return BaseXMLSerializer.toJSON( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an OutputStream. The
	 * given OutputStream is not closed after completion
	 * </p>
	 * 
	 * @param out
	 *            the out
	 */
	public final void toJSON( final OutputStream out ) {
		try {
			BaseXMLSerializer.toJSON( this, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Writer. The given
	 * Writer is not closed after completion
	 * </p>
	 * 
	 * @param out
	 *            the out
	 */
	public final void toJSON( final Writer out ) {
		try {
			BaseXMLSerializer.toJSON( this, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an InputStream
	 * </p>
	 * 
	 * @return this current object into a JSON format
	 */

	public final InputStream toJSONInputStream() {
		try {
			return BaseXMLSerializer.toJSONInputStream( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * Convert this object into a JSON representation.
	 * 
	 * @return this object in a JSON format using JSONObject Class
	 * @see JSONObject
	 */
	public final JSONObject toJSONObject() {
		try {
			return BaseXMLSerializer.toJSONObject( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a JSON format this object and stream it into an Reader.
	 * </p>
	 * 
	 * @return this current object into a JSON format
	 */
	public final Reader toJSONReader() {
		try {
			return BaseXMLSerializer.toJSONReader( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @return the property file built
	 */
	public final Properties toPropertyFile() {
		return BaseXMLSerializer.toPropertyFile( this );
	}

	/**
	 * This method export to property file object's content. The property keys
	 * can be used to fill this object again.
	 * 
	 * @return the property file built in a string format
	 */
	public final String toPropertyFileString() {
		return BaseXMLSerializer.toPropertyFileString( this );
	}

	/**
	 * <p>
	 * See {@link BaseXMLSerializer#toXML()} for more information.
	 * </p>
	 * 
	 * 
	 * @return the string serialization
	 */
	@Override
	public final String toString() {
		return BaseXMLSerializer.toString( this );
	}

	/**
	 * <p>
	 * Return a String representation of the current object into this abstract
	 * representation.
	 * </p>
	 * 
	 * 
	 * @return the string serialization
	 */
	public final String toXML() {
		return BaseXMLSerializer.toXML( this );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 */
	public final void toXML( final ContentHandler chandler ) {
		BaseXMLSerializer.toXML( this, chandler, ( DTDHandler ) null );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 * @param dtdHandler
	 *            a SAX dtd handler object
	 */
	public final void toXML( final ContentHandler chandler,
		final DTDHandler dtdHandler ) {
		BaseXMLSerializer.toXML( this, chandler, dtdHandler );
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an OutputStream.
	 * </p>
	 * 
	 * @param out
	 *            the outputstream
	 */
	public final void toXML( final OutputStream out ) {
		try {
			BaseXMLSerializer.toXML( this, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an writer.
	 * </p>
	 * 
	 * @param out
	 *            the writer
	 */
	public final void toXML( final Writer out ) {
		try {
			BaseXMLSerializer.toXML( this, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an xml writer.
	 * </p>
	 * 
	 * @param out
	 *            the xml stream writer
	 */
	public final void toXML( final XMLStreamWriter out ) {
		try {
			BaseXMLSerializer.toXML( this, out );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * Parse this bean's xml serialization into a DOM Document
	 * </p>
	 * 
	 * @return the DOM Document
	 */
	public final Document toXMLDOM() {
		try {
			return BaseXMLSerializer.toXMLDOM( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public final String toXMLFormParameter() {
		return BaseXMLSerializer.toXMLFormParameter( this );
	}

	/**
	 * This method will add standard html input elements into a form using the
	 * object current state.
	 * 
	 * @return an html stream
	 */
	public final String toXMLFormParameter( final String base ) {
		return BaseXMLSerializer.toXMLFormParameter( this, base );
	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an InputStream.
	 * </p>
	 * 
	 * @return the inputstream
	 */
	public final InputStream toXMLInputStream() {
		try {
			return BaseXMLSerializer.toXMLInputStream( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}

	}

	/**
	 * <p>
	 * Write in a XML format this object and stream it into an Reader.
	 * </p>
	 * 
	 * @return the reader
	 */

	public final Reader toXMLReader() {
		try {
			return BaseXMLSerializer.toXMLReader( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	/**
	 * <p>
	 * This method parse all bean's attributes using the java conventions and
	 * create query string parameters that can be used to modify the whole bean
	 * graph state. Exemple with this simple piece of code : <br/>
	 * <br/>
	 * <code>
	 * personne.attribut=attributvalue<br/>
	 * personne/0.attribut=attributvalue<br/>
	 * personne/0.attrname.firstname=dave<br/>
	 * personne/1.attrname.lastname=dupond<br/> <br/>
	 * </code> Attributes are written with a property key defined as
	 * following :<br/>
	 * <br/>
	 * <code>
	 * strattr[attribut]=attvalue
	 * </code> <br/>
	 * <b>This method build the whole object graph, maps and collections.</b>
	 * <br/>
	 * 
	 * @return a query string parameter
	 */
	public final String toXMLRequestParameter() {
		return BaseXMLSerializer.toXMLRequestParameters( this );
	}

	/**
	 * This method will add the input string prepended to all parameters
	 * 
	 * @return a query string parameter
	 */
	public final String toXMLRequestParameter( final String base ) {
		return BaseXMLSerializer.toXMLRequestParameters( this, base );
	}

	/**
	 * <p>
	 * Write in a XML sax reader format this appended object and return an
	 * XMLReader.
	 * </p>
	 * 
	 * @return the XMLReader so you can set contenthandler or dtd handler
	 */

	public final XMLReader toXMLSAXReader() {
		return BaseXMLSerializer.toXMLSAXReader( this );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 */
	public final XMLReader toXMLSAXReader( final ContentHandler chandler ) {
		return BaseXMLSerializer.toXMLSAXReader( this, chandler, ( DTDHandler ) null );
	}

	/**
	 * <p>
	 * Write in a XML format this object and using Sax events
	 * </p>
	 * 
	 * @param chandler
	 *            a SAX content handler object
	 * @param dtdHandler
	 *            a SAX dtd handler object
	 */
	public final XMLReader toXMLSAXReader( final ContentHandler chandler,
		final DTDHandler dtdHandler ) {
		return BaseXMLSerializer.toXMLSAXReader( this, chandler, dtdHandler );
	}

	/**
	 * <p>
	 * Write in a XML stream format this appended object and return an
	 * XMLStreamReader.
	 * </p>
	 * 
	 * @return the XMLStreamReader so you can read and event produced by this
	 *         stream reader.
	 */

	public final XMLStreamReader toXMLStreamReader() {
		try {
			return BaseXMLSerializer.toXMLStreamReader( this );
		} catch ( final Exception e ) {
			throw new RuntimeException( e );
		}
	}

	private static final ThreadLocal<OField[]> omitFields = new ThreadLocal<OField[]>();

	public static ThreadLocal<OField[]> getOmitFields()
	{
		return omitFields;
	}
}
