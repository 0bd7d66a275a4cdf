/*
 * Reads a context file with a StAX pull parser and rebuilds its objects. The root database element
 * holds databaseInfo (version, UUID, next object id, and entity elements mapping element names to
 * classes). Then comes one element per object, with an id attribute and one child element per
 * property. Inline values are converted from text by the property's write type, and to-many values
 * are child elements named by class. Idrefs references are collected and resolved only after every
 * object exists. The resulting id-to-object map is inserted into a ManagedObjectContext or
 * searched for the first object.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.bb.BindingUtilities;
import com.cyvevia.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.jdesktop.beansbinding.Converter;

public class ContextDecoder
	extends ContextConstants
{
	/**
	 * Opens the file and closes it whatever the outcome of the read.
	 */
	public static void readManagedObjectContext(File inFile,
			ManagedObjectContext ioManagedObjectContext)
		throws IOException
	{
		InputStream inp = new FileInputStream(inFile);
		try {
			readManagedObjectContext(inp, ioManagedObjectContext);
		} finally {
			inp.close();
		}
	}
	
	/**
	 * The caller's stream is wrapped but not closed here, because closing a StAX reader does not
	 * close its input. Parse errors are converted to IOException.
	 */
	public static void readManagedObjectContext(InputStream inStream, 
			ManagedObjectContext ioManagedObjectContext)
		throws IOException
	{
		try {
			ContextDecoder decoder =
				new ContextDecoder(new StreamSource(new BufferedInputStream(inStream)));
			try {
				decoder.readManagedObjectContext(ioManagedObjectContext);
			} finally {
				decoder.close();
			}
		} catch (XMLStreamException ex) {
			throw Misc.makeIOException(ex);
		}
	}

	/**
	 * Decodes against the default object model and returns the object with id makeID(0), that is
	 * z101. The result is null if there are no objects or none has that id.
	 */
	public static Object read(Source inSource)
		throws IOException
	{
		Object result = null;
		try {
			ContextDecoder decoder = new ContextDecoder(inSource);
			try {
				Map<String, Object> objects = decoder.readDatabase(ManagedObjectModel.getDefaultObjectModel());
				if (!objects.isEmpty()) {
					result = objects.get(makeID(0));
				}
			} finally {
				decoder.close();
			}
		} catch (XMLStreamException ex) {
			throw Misc.makeIOException(ex);
		}
		return result;
	}
	
	private final XMLStreamReader mParser;

	public ContextDecoder(Source inSource)
		throws XMLStreamException, IOException
	{
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
		// DTDs are accepted, but external entities are turned off and every entity reference
		// resolves through ContextDTDResolver to empty content. A DOCTYPE line therefore neither
		// fails nor brings in outside content.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setXMLResolver(new ContextDTDResolver());
		mParser = factory.createXMLStreamReader(inSource);
	}
	
	public void close()
		throws XMLStreamException
	{
		mParser.close();
	}
	
	/**
	 * Moves past the prolog (declaration, DOCTYPE, comments and whitespace) to the root start tag.
	 */
	protected void skipToFirstTag()
		throws XMLStreamException
	{
		int tag;
		do {
			tag = mParser.next();
		} while (tag != XMLStreamConstants.START_ELEMENT);
	}
	
	protected Object decodeValue(Class inType, String inValue)
		throws XMLStreamException
	{
		Class targetType = BindingUtilities.noPrimitiveType(inType);
		
		// A type with no registered converter fails the read rather than leaving the text
		// unconverted.
		Converter<String,?> converter = getStringConverters().get(targetType);
		if (converter != null) {
			return converter.convertForward(inValue);
		}
		throw new XMLStreamException(
			"Cannot find a converter to parse string " +
			inValue + " as " + targetType);
	}
	
	/**
	 * Objects are inserted in document order. A value that is not a ManagedObject throws, but the
	 * objects inserted before it stay in the context.
	 */
	protected void readManagedObjectContext(
			ManagedObjectContext inManagedObjectContext)
		throws XMLStreamException
	{
		Map<String, Object> database =
			readDatabase(inManagedObjectContext.getManagedObjectModel());
		for (Object o : database.values()) {
			if (!(o instanceof ManagedObject)) {
				throw new XMLStreamException(
					"Attempting to add object " + o + " of class " + o.getClass() +
					", which is not a subclass of ManagedObject to ManagedObjectContext");
			}
			inManagedObjectContext.insertObject((ManagedObject)o);
		}
	}
	
	protected Map<String, Object> readDatabase(ManagedObjectModel inManagedObjectModel)
		throws XMLStreamException
	{
		skipToFirstTag();
		// Each step checks the current event with require and then calls nextTag, so the parser
		// always sits on the next start or end tag, with whitespace skipped.
		mParser.require(XMLStreamConstants.START_ELEMENT, null, kDatabase);
		mParser.nextTag();

		mParser.require(XMLStreamConstants.START_ELEMENT, null, kDatabaseInfo);
		mParser.nextTag();
		readDatabaseInfo();
		mParser.require(XMLStreamConstants.END_ELEMENT, null, kDatabaseInfo);
		mParser.nextTag();
		
		Map<String, Object> objects = new LinkedHashMap<String, Object>();
		
		List<UnresolvedReference> references =
			new ArrayList<UnresolvedReference>();
		
		while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
			mParser.require(XMLStreamConstants.START_ELEMENT, null, null);
			String name = mParser.getLocalName();
			String id = mParser.getAttributeValue(null, kId);
			mParser.nextTag();
			
			// The object element's name selects its class through the entity map read from
			// databaseInfo.
			Class objectClass = mEntityMap.get(name);
			if (objectClass == null) {
				throw new XMLStreamException(
					"No class defined for entity \"" + name + "\"");
			}
			
			ClassDescriptor cd = inManagedObjectModel.getProperties(objectClass);
			if (cd == null) {
				throw new XMLStreamException(
					"Cannot find managed model description for class \"" +
					objectClass.getName() + "\"");
			}
			
			Object object;
			try {
				object = objectClass.newInstance();
			} catch (Exception ex) {
				throw new XMLStreamException(
					"Cannot instantiate object of class \"" + objectClass + "\"", ex);
			}
			
			// The object is stored before its properties are read. A repeated id replaces the
			// earlier object in the map.
			objects.put(id, object);
			
			while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
				mParser.require(XMLStreamConstants.START_ELEMENT, null, null);
				String fieldName = mParser.getLocalName();
				PropertyDescriptor pd = cd.getProperties().get(fieldName);
				if (pd == null) {
					throw new XMLStreamException(
						"Cannot find managed model description for property \"" +
						fieldName + "\" of class \"" + objectClass.getName() + "\"");
				}
				
				// An element without attributes holds its value inline. Any attribute marks it as
				// a reference, whose idrefs are resolved once every object has been read.
				if (mParser.getAttributeCount() == 0) {
					if (pd.getRelationship() == Relationship.ONE2MANY) {
						// The collection comes from the property's current value and is appended
						// to, so a freshly created object must already hold one.
						Collection collection =
							(Collection)pd.getProperty().getValue(object);
						mParser.nextTag();
						while (mParser.getEventType() == XMLStreamConstants.START_ELEMENT) {
							String klassName = mParser.getLocalName();
							// A null element stands for a null entry, and because it is empty,
							// nextTag moves straight to its end tag. Any other element names the
							// entry's class and holds its text, and getElementText leaves the
							// parser on that element's end tag.
							if (ContextConstants.kNullElementName.equals(klassName)) {
								collection.add(null);
								mParser.nextTag();
							} else {
								try {
									Class klass = Class.forName(klassName, false,
										ContextDecoder.class.getClassLoader());
									collection.add(decodeValue(klass, mParser.getElementText()));
								} catch (ClassNotFoundException ex) {
									throw new XMLStreamException(ex);
								}
							}
							mParser.require(XMLStreamConstants.END_ELEMENT, null, klassName);
							mParser.nextTag();
						}
					} else {
						// getElementText consumes the text and leaves the parser on the property's
						// end tag, which the check after this branch expects.
						setValue(object, pd, 
							decodeValue(pd.getProperty().getWriteType(object),
								mParser.getElementText()));
					}
				} else {
					String idres = mParser.getAttributeValue(null, ContextConstants.kIdrefs);
					// A reference element must be empty, so that nextTag lands on its end tag.
					mParser.nextTag();
					
					references.add(new UnresolvedReference(object, pd, idres));
				}
				mParser.require(XMLStreamConstants.END_ELEMENT, null, fieldName);
				mParser.nextTag();
			}
			
			mParser.require(XMLStreamConstants.END_ELEMENT, null, name);
			mParser.nextTag();
		}
		
		mParser.require(XMLStreamConstants.END_ELEMENT, null, kDatabase);
		requireDocumentEnd();

		// Because this runs after the whole document has been read, an idref may point at an
		// object defined later. Ids are separated by single spaces. For a to-many property, "z101
		// null z103" appends three entries, the middle one null. For a single-valued property,
		// each id overwrites the previous one, so the last wins.
		for (UnresolvedReference ref : references) {
			for (String refid : ref.getIdref().split(" ", 0)) {
				if (refid.equals(ContextConstants.kNullElementName)) {
					setValue(ref.getObject(), ref.getProperty(), null);
				} else {
					Object refObject = objects.get(refid);
					if (refObject == null) {
						throw new XMLStreamException(
							"Cannot find object with id \"" + ref.getIdref() +
							"\" which is the target of \"" + ref.getProperty().getName() +
							"\" from object of class \"" + ref.getObject().getClass().getName() + "\"");
					}
					setValue(ref.getObject(), ref.getProperty(), refObject);
				}
			}
		}
		
		return objects;
	}

	/**
	 * For to-many properties the value is appended. For others, a failed set throws
	 * XMLStreamException, which fails the read.
	 */
	private static void setValue(Object object, PropertyDescriptor property, Object value)
		throws XMLStreamException
	{
		if (property.getRelationship() == Relationship.ONE2MANY) {
			Collection collection = (Collection)property.getProperty().getValue(object);
			collection.add(value);
		} else {
			try {
				property.getProperty().setValue(object, value);
			} catch (Exception ex) {
				throw new XMLStreamException(
					"Cannot set property \"" + property.getName() +
					"\" of object of class \"" + object.getClass().getName() + "\"", ex);
			}
		}
	}
	
	/**
	 * Holds an object, its property and the raw idrefs text until every id is known.
	 */
	private static class UnresolvedReference
	{
		Object mObject;
		PropertyDescriptor mProperty;
	 	String mIdref;

		private UnresolvedReference(Object inObject,
				PropertyDescriptor inProperty,
				String inIdref)
		{
			mObject = inObject;
			mProperty = inProperty;
			mIdref = inIdref;
		}
	
		public String getIdref() {
			return mIdref;
		}
	
		public Object getObject() {
			return mObject;
		}
	
		public PropertyDescriptor getProperty() {
			return mProperty;
		}
	}
	
	private Map<String, Class> mEntityMap;
	
	/**
	 * Reads version, UUID and nextObjectID in that fixed order; the nextObjectID text is read only
	 * to move past it. A non-numeric version throws NumberFormatException rather than
	 * XMLStreamException.
	 */
	protected void readDatabaseInfo()
		throws XMLStreamException
	{
		mParser.require(XMLStreamConstants.START_ELEMENT, null, kVersion);
		mVersion = Integer.parseInt(mParser.getElementText());
		mParser.require(XMLStreamConstants.END_ELEMENT, null, kVersion);
		mParser.nextTag();
		
		mParser.require(XMLStreamConstants.START_ELEMENT, null, kUUID);
		mUUID = mParser.getElementText();
		mParser.require(XMLStreamConstants.END_ELEMENT, null, kUUID);
		mParser.nextTag();
		
		mParser.require(XMLStreamConstants.START_ELEMENT, null, kNextObjectID);
		mParser.getElementText();
		mParser.require(XMLStreamConstants.END_ELEMENT, null, kNextObjectID);
		mParser.nextTag();

		// Each entity element must be empty and carry name and class attributes. Classes are
		// loaded without static initialisation, and an unknown class fails the read.
		mEntityMap = new HashMap<String, Class>();
		while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
			mParser.require(XMLStreamConstants.START_ELEMENT, null, kEntity);
			String name = mParser.getAttributeValue(null, kName);
			String className = mParser.getAttributeValue(null, kClass);
			try {
				mEntityMap.put(name, Class.forName(className, false,
					ContextDecoder.class.getClassLoader()));
			} catch (ClassNotFoundException ex) {
				throw new XMLStreamException(
					"Cannot find class \"" + className + "\" for entity \"" + name + "\"", ex);
			}
			mParser.nextTag();
			mParser.require(XMLStreamConstants.END_ELEMENT, null, kEntity);
			mParser.nextTag();
		}
	}
	
	/**
	 * Version and UUID are set only while reading databaseInfo, so before a read they are null and
	 * 0.
	 */
	private String mUUID;
	
	public String getUUID()
	{
		return mUUID;
	}

	private int mVersion;
	
	public int getVersion()
	{
		return mVersion;
	}

	protected void requireDocumentEnd()
		throws XMLStreamException
	{
		// Allows one whitespace text event after the root end tag before END_DOCUMENT. Anything
		// else, such as a trailing comment, fails and reports the parser location.
		int eventType = mParser.next();
		if (eventType == XMLStreamConstants.CHARACTERS && mParser.isWhiteSpace()) {
			eventType = mParser.next();
		}
	    if (eventType == XMLStreamConstants.END_DOCUMENT) {
	        return; // ok
	    }
	    throw new XMLStreamException("expected end of file", mParser.getLocation(), null);
	}
	
	/**
	 * Answers every entity request with empty content, so no external DTD named by the file is
	 * ever fetched.
	 */
	private static class ContextDTDResolver
		implements XMLResolver
	{
		@Override
		public Object resolveEntity(String inPublicID, String inSystemID,
				String inBaseURI, String inNameSpace)
			throws XMLStreamException
		{
			return new ByteArrayInputStream(new byte[0]);
		}
	}
}
