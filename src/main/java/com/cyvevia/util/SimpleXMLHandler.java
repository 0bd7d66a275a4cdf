/*
 * Turns an XML document into Java values by keeping a stack that element handlers push onto and
 * pop from as SAX reports tags. startElement looks up a TagHandler by the tag's qualified name and
 * calls its start, characters collects text, and endElement passes that text to the same handler's
 * end. Leaf handlers push numbers, strings, booleans or colors; array, dictionary and property
 * handlers push a marker on start and on end fold everything above it into one value. After a
 * parse, the built value is left on mStack.
 */
package com.cyvevia.util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXMLHandler extends DefaultHandler
{
	public final static String karray = "array";
	public final static String kdictionary = "dictionary";
	public final static String kbyte = "byte";
	public final static String kcolor = "color";
	public final static String kdouble = "double";
	public final static String kfalse = "false";
	public final static String kfloat = "float";
	public final static String kid = "id";
	public final static String kinteger = "integer";
	public final static String klong = "long";
	public final static String kproperty = "property";
	public final static String kshort = "short";
	public final static String kstring = "string";
	public final static String ktrue = "true";

	/**
	 * Holds all character data since the last start or end tag. A leaf's text is therefore only
	 * the characters reported between its own start and end.
	 */
	protected StringBuffer mCdata = new StringBuffer();
	/**
	 * Shared by every handler during a parse; the handlers push leaves, markers and KeyValuePair
	 * objects here.
	 */
	protected Stack mStack = new Stack();
	/**
	 * Maps a qualified tag name to its TagHandler; tags with no entry are ignored.
	 */
	protected Map mHandlers = new HashMap();

	public SimpleXMLHandler()
	{
		registerDefaultHandlers();
	}

	public void registerTagHandler(final String inQName, final TagHandler inHandler)
	{
		// Registering a name that already has a handler replaces it, so callers can override the
		// defaults after construction.
		mHandlers.put(inQName, inHandler);
	}

	public void registerDefaultHandlers()
	{
		registerTagHandler(kdouble, new TagHandler() {
			// Text reaches each numeric handler untrimmed, and a malformed number throws a
			// NumberFormatException rather than a SAXException.
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Double(text)); }
		});
		registerTagHandler(kinteger, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Integer(text)); }
		});
		registerTagHandler(kshort, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Short(text)); }
		});
		registerTagHandler(klong, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Long(text)); }
		});
		registerTagHandler(kbyte, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Byte(text)); }
		});
		registerTagHandler(kfloat, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Float(text)); }
		});

		registerTagHandler(kcolor, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(new Color(Integer.parseInt(text, 16), true)); }
		});
		
		registerTagHandler(kstring, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(text); }
		});
		registerTagHandler(ktrue, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(Boolean.TRUE); }
		});
		registerTagHandler(kfalse, new TagHandler() {
			public void end(String text, Stack data) throws SAXException
				{ data.push(Boolean.FALSE); }
		});
		registerTagHandler(kproperty, new PropertyHandler());
		registerTagHandler(karray, new ArrayHandler());
		registerTagHandler(kdictionary, new DictionaryHandler());
	}

	public InputSource resolveEntity (String publicId, String systemId) throws SAXException
    {
	    if (systemId == null) {
	        return null;
	    } else {
	        // Strips a leading "jar:" so the rest can be looked up as a class-path resource.
	        if(systemId.startsWith("jar:")) {
	            systemId = systemId.substring("jar:".length());
	        }
	        System.out.println(publicId + " " + systemId);
	        try{
	        	URL srcURL = getClass().getResource(systemId);
	        	if(srcURL != null) {
	        		InputSource is = new InputSource(new BufferedInputStream(srcURL.openStream()));
	        		is.setSystemId(srcURL.toString());
	        		return is;
	        	}
	        } catch(Throwable t) {
	        }
	        
	        // When no resource is found, an empty source lets parsing continue without the
	        // external entity.
	        InputSource is = new InputSource(new StringReader(""));
	        is.setSystemId(systemId);
	        return is;
	    }
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		mCdata.append(ch, start, length);
	}

	public void startElement(
		String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		// Clears text left over from before this tag so a leaf sees only its own characters.
		mCdata = mCdata.delete(0, mCdata.length());
		TagHandler h = (TagHandler)mHandlers.get(qName);
		if(h == null) {
			// DefaultHandler's startElement does nothing, so unknown tags add nothing to the
			// stack.
			super.startElement(uri, localName, qName, attributes);
		} else {
			h.start(attributes, mStack);
		}
	}

	public void endElement(
		String uri, String localName, String qName) throws SAXException
	{
		TagHandler h = (TagHandler)mHandlers.get(qName);
		if(h == null) {
			super.endElement(uri, localName, qName);
		} else {
			h.end(mCdata.toString(), mStack);
		}
		mCdata = mCdata.delete(0, mCdata.length());
	}

	/**
	 * Rethrowing makes any parser warning or recoverable error stop the parse.
	 */
	public void warning(SAXParseException e) throws SAXException	{ throw e; }
	public void error(SAXParseException e) throws SAXException		{ throw e; }

	/**
	 * Base handler whose start and end do nothing; subclasses override one or both to work on the
	 * shared stack.
	 */
	public static class TagHandler
	{
		public void start(Attributes attributes, Stack data) throws SAXException {}
		public void end(String text, Stack data) throws SAXException {}
	}

	public static class PropertyHandler extends TagHandler
	{
		public void start(Attributes attributes, Stack data) throws SAXException
			{ data.push(new KeyValuePair(attributes.getValue(attributes.getIndex(kid)))); }
		public void end(String text, Stack data) throws SAXException
		{
			// Expects exactly one value pushed by a nested element, which is popped and stored in
			// the pair beneath it.
			Object o = data.pop();
			((KeyValuePair)data.peek()).setValue(o);
		}
	}
	
	public static class ArrayHandler extends TagHandler
	{
		/**
		 * A unique marker object, compared by identity, that shows where this array's elements
		 * begin on the stack.
		 */
		final static Object kArrayToken = new Object();
		public void start(Attributes attributes, Stack data) throws SAXException
			{ data.push(kArrayToken); }
		public void end(String text, Stack data) throws SAXException
		{
			Stack s = new Stack();
			Class c = null;
			Object o;
			// Elements come off in reverse order, and pushing them onto s reverses them again, so
			// popping s yields document order: integers 1 then 2 leave 2 on top, s pops 1 then 2,
			// giving int[]{1,2}.
			while((o = data.pop()) != kArrayToken) {
				if(c == null) {
					c = o.getClass();
				} else if(!c.isAssignableFrom(o.getClass())) {
					// find the first class up that would satisfy both objects
					while(!c.isAssignableFrom(o.getClass())) {
						// Walks up from the first element's class until both fit, so an Integer
						// and a Double give Number, and a String with an Integer gives Object.
						c = c.getSuperclass();
					}
				}
					s.push(o);
			}

			// an empty array has no element type to derive
			if(c == null) {
				c = Object.class;
			}
			
			// now some optimization
			if(c == Double.class) {
				double[] a = new double[s.size()];
				for(int i = 0; i < a.length; i++) {
					a[i] = ((Double)s.pop()).doubleValue();
				}
				data.push(a);
			} else if(c == Integer.class) {
				int[] a = new int[s.size()];
				for(int i = 0; i < a.length; i++) {
					a[i] = ((Integer)s.pop()).intValue();
				}
				data.push(a);
			} else if(c == Float.class) {
				float[] a = new float[s.size()];
				for(int i = 0; i < a.length; i++) {
					a[i] = ((Float)s.pop()).floatValue();
				}
				data.push(a);
			} else {
				int l = s.size();
				Object a = Array.newInstance(c, l);
				for(int i = 0; i < l; i++) {
					Array.set(a, i, s.pop());
				}
				data.push(a);
			}
		}
	}
		
	public static class DictionaryHandler extends TagHandler
	{
		final static Object kDictionaryToken = new Object();
		public void start(Attributes attributes, Stack data) throws SAXException
			{ data.push(kDictionaryToken); }
		public void end(String text, Stack data) throws SAXException
		{
			Map m = new HashMap();
			Object o;
			// Because pairs pop in reverse order, a repeated key keeps the value from its earliest
			// occurrence in the document.
			while((o = data.pop()) != kDictionaryToken) {
				if(!(o instanceof KeyValuePair)) {
					throw new SAXException("found a non property instance inside a dictionary declaration: "+o);
				}
				m.put(((KeyValuePair)o).getKey(), ((KeyValuePair)o).getValue());
			}
			data.push(m);
		}
	}
	
	public static class KeyArrayHandler extends ArrayHandler
	{
		String mKey;
		public KeyArrayHandler(String inKey)
			{ mKey = inKey; }
		public void end(String text, Stack data) throws SAXException
		{
			super.end(text, data);
			// Wraps the built array in a pair under the fixed key, so it can sit directly inside a
			// dictionary without a property tag.
			data.push(new KeyValuePair(mKey, data.pop()));
		}
	}
	
	public static class AttributedKeyArrayHandler extends KeyArrayHandler
	{
		public AttributedKeyArrayHandler(String inKey)
			{ super(inKey); }
		public void start(Attributes attributes, Stack data) throws SAXException
		{
			super.start(attributes, data);
			for(int i = 0; i < attributes.getLength(); i++) {
				// Each attribute is pushed after the marker as a string-valued pair, so it becomes
				// an element of the array and takes part in choosing the element type.
				data.push(new KeyValuePair(attributes.getQName(i), attributes.getValue(i)));
			}
		}
	}
	
	public static class KeyDictionaryHandler extends DictionaryHandler
	{
		String mKey;
		public KeyDictionaryHandler(String inKey)
			{ mKey = inKey; }
		public void end(String text, Stack data) throws SAXException
		{
			super.end(text, data);
			data.push(new KeyValuePair(mKey, data.pop()));
		}
	}
	
	public static class AttributedKeyDictionaryHandler extends KeyDictionaryHandler
	{
		public AttributedKeyDictionaryHandler(String inKey)
			{ super(inKey); }
		public void start(Attributes attributes, Stack data) throws SAXException
		{
			super.start(attributes, data);
			for(int i = 0; i < attributes.getLength(); i++) {
				// Each attribute becomes a string-valued dictionary entry beside the nested
				// properties.
				data.push(new KeyValuePair(attributes.getQName(i), attributes.getValue(i)));
			}
		}
	}
}
