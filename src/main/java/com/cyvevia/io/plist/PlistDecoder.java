package com.cyvevia.io.plist;

import com.cyvevia.util.Base64;
import com.cyvevia.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** 
 * A decoder which will read in a plist from 
 * an input stream or a reader.
 * Parses it as an XML document, interprets 
 * according to plist rules and builds
 * a return Object.
 * 
 * @see PlistDeserializer
 */
public class PlistDecoder implements PlistConstants {

    /**
     * Convenience method to read a plist file and return it
     * as a plist object. A plist "null" element is rejected,
     * since the decoder used here does not allow nulls.
     * 
     * @param inFile
     * @return the decoded object
     * @throws IOException
     */
    public static Object readPlist(File inFile) throws IOException {
        Object plist = null;
        // The file stream is closed in the finally block even when decoding fails.
        InputStream inp = new BufferedInputStream(new FileInputStream(inFile));
        try {
            plist = PlistDecoder.readPlist(inp);
        } finally {
            inp.close();
        }
        return plist;
    }

    /**
     * Convenience method to read a plist from an input stream.
     * A plist "null" element is rejected, since the decoder
     * used here does not allow nulls.
     * 
     * @param inStream
     * @return the decoded object
     * @throws IOException
     */
    public static Object readPlist(InputStream inStream) throws IOException {
        Object result = null;
        try {
            // Closing the decoder closes only the stream reader. inStream stays the caller's to
            // close. XMLStreamException is reported as IOException.
            PlistDecoder decoder = new PlistDecoder(inStream);
            try {
                result = decoder.readObject();
            } finally {
                decoder.close();
            }
        } catch (XMLStreamException ex) {
            throw Misc.makeIOException(ex);
        }
        return result;
    }

    /** 
     * Convenience method to read a plist from a string.
     * A plist "null" element is rejected, since the decoder
     * used here does not allow nulls.
     * 
     * @param inString
     * @return the decoded object
     * @throws IOException
     */
    public static Object readPlist(String inString) throws IOException {
        Object result = null;
        try {
            PlistDecoder decoder = new PlistDecoder(new StringReader(inString));
            try {
                result = decoder.readObject();
            } finally {
                decoder.close();
            }
        } catch (XMLStreamException ex) {
            throw Misc.makeIOException(ex);
        }
        return result;
    }

    /**
     * Construct a plist decoder that optionally accepts plist "null" elements.
     * 
     * @param inInputStream
     * @param inAllowsNulls
     * @throws XMLStreamException
     * @throws IOException
     */
    public PlistDecoder(InputStream inInputStream, boolean inAllowsNulls) throws XMLStreamException,
            IOException {

        // The other constructor leaves nulls rejected; this one overrides that setting afterwards.
        this(inInputStream);
        mAllowsNulls = inAllowsNulls;
    }
    /** 
     * Construct a plist decoder to decode objects from the 
     * provided input stream. 
     * 
     * @param inInputStream
     * @throws XMLStreamException
     * @throws IOException
     */
    public PlistDecoder(InputStream inInputStream) throws XMLStreamException, IOException {
        
        // A DOCTYPE is accepted but not validated, and external entities are not loaded. The
        // resolver answers every entity request with empty content.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setXMLResolver(new PlistDTDResolver());
        mParser = factory.createXMLStreamReader(inInputStream);
    }
    /** 
     * Construct a plist decoder to decode objects from the 
     * provided Reader. 
     * 
     * @param inReader
     * @throws XMLStreamException
     * @throws IOException
     */
    public PlistDecoder(Reader inReader) throws XMLStreamException, IOException {
        
        // Same parser configuration as the InputStream constructor.
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        factory.setXMLResolver(new PlistDTDResolver());
        mParser = factory.createXMLStreamReader(inReader);
    }

    /** 
     * Read an object from the stream 
     * 
     * @return the decoded object
     * @throws XMLStreamException
     */
    public Object readObject() throws XMLStreamException {
        return readPlist();
    }

    protected XMLStreamReader getParser() {
        return mParser;
    }

    /**
     * Returns the first equal instance this decoder has seen, so repeated values share one object.
     * Example: two <key>name</key> entries give the same String. The pool lasts as long as the
     * decoder.
     */
    private Object intern(Object inObject) {
        Object o = mHashPool.get(inObject);
        if (o != null)
            return o;
        mHashPool.put(inObject, inObject);
        return inObject;
    }

    /**
     * Read a single plist value starting at the current start tag and
     * leave the parser on its end tag.
     * 
     * @throws XMLStreamException
     */
    protected Object readPlistObject() throws XMLStreamException {

        // Precondition: the parser is on a value's start tag. Postcondition: it is on that value's
        // end tag.
        mParser.require(XMLStreamConstants.START_ELEMENT, null, null);
        String name = mParser.getLocalName();

        Object result = null;
        if (name.equals(kData)) {
            // getElementText consumes the text and leaves the parser on the end tag.
            result = Base64.base64ToByteArray(mParser.getElementText());
        } else if (name.equals(kDate)) {
            String text = mParser.getElementText();
            try {
                result = kDateFormat.parse(text);
                if (mInternDates)
                    result = intern(result);
            } catch (java.text.ParseException e) {
                throw new javax.xml.stream.XMLStreamException("Cannot parse number \"" + text + "\"", mParser.getLocation(),
                        e);
            }
        } else if (name.equals(kFalse)) {
            result = Boolean.FALSE;
            // Moves from the start tag to its matching end tag, so the final require holds.
            mParser.nextTag(); // correct position
        } else if (name.equals(kReal)) {
            String text = mParser.getElementText();
            try {
                result = new Double(text);
                if (mInternNumbers)
                    result = intern(result);
            } catch (NumberFormatException e) {
                throw new javax.xml.stream.XMLStreamException("Cannot parse number \"" + text + "\"", mParser.getLocation(),
                        e);
            }
        } else if (name.equals(kInteger)) {
            String text = mParser.getElementText();
            try {
                result = new Integer(text);
                if (mInternNumbers)
                    result = intern(result);
            } catch (NumberFormatException e) {
                throw new javax.xml.stream.XMLStreamException("Cannot parse number \"" + text + "\"", mParser.getLocation(),
                        e);
            }
        } else if (name.equals(kArray)) {
            List<Object> l = new ArrayList<Object>();
            // After each child the parser sits on that child's end tag. nextTag then reaches the
            // next child or the array's own end tag, which ends the loop. An empty array yields an
            // empty list.
            mParser.nextTag();
            while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
                l.add(readPlistObject());
                mParser.nextTag();
            }
            result = l;
        } else if (name.equals(kMap)) {
            Map<String, Object> m = new HashMap<String, Object>();
            // Each entry is a key element followed by one value element. A repeated key keeps the
            // later value, and entry order is not kept.
            mParser.nextTag();
            while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
                mParser.require(XMLStreamConstants.START_ELEMENT, null, kKey);
                String key = mParser.getElementText();
                if (mInternKeys)
                    key = (String) intern(key);
                mParser.require(XMLStreamConstants.END_ELEMENT, null, kKey);
                mParser.nextTag();
                m.put(key, readPlistObject());
                mParser.nextTag();
            }
            result = m;
        } else if (name.equals(kString)) {
            result = mParser.getElementText();
            if (mInternStrings)
                result = intern(result);
        } else if (name.equals(kTrue)) {
            result = Boolean.TRUE;
            mParser.nextTag(); // correct position
        } else if (name.equals(kNull) && mAllowsNulls) {
            result = null;
            mParser.nextTag(); // correct position
        } else
            mParser.require(XMLStreamConstants.START_ELEMENT, null, "one of the Plist element tags");

        mParser.require(XMLStreamConstants.END_ELEMENT, null, name);
        return result;
    }

    protected void skipToFirstTag() throws XMLStreamException {
        int tag;
        // skip the prolog, DTD and any whitespace up to the first start tag
        do {
            tag = mParser.next();
        } while (tag != XMLStreamConstants.START_ELEMENT);
    }

    /**
     * Read in the whole plist file. Essentially only reads in the plist tag and
     * the root object.
     * 
     * @throws XMLStreamException
     */
    protected Object readPlist() throws XMLStreamException {
        // The document must hold exactly one root value inside the plist element.
        skipToFirstTag();

        mParser.require(XMLStreamConstants.START_ELEMENT, null, kPlist);
        mParser.nextTag();

        Object obj = readPlistObject(); // read in root object
        mParser.nextTag();

        mParser.require(XMLStreamConstants.END_ELEMENT, null, kPlist);

        requireDocumentEnd();

        return obj;
    }

    /**
     * Make sure that the document is not missing any final parts. Also, allow
     * for trailing whitespace.
     * 
     * @throws XMLStreamException
     */
    protected void requireDocumentEnd() throws XMLStreamException {
        // Only one whitespace run may follow the closing plist tag. A comment or processing
        // instruction there fails the check.
        int eventType = mParser.next();
        if (eventType == XMLStreamConstants.CHARACTERS && mParser.isWhiteSpace())
            eventType = mParser.next();
        if (eventType != XMLStreamConstants.END_DOCUMENT)
            throw new XMLStreamException("expected end of file", mParser.getLocation(), null);
    }

    /**
     * Close the stream 
     * @throws XMLStreamException
     */
    public void close() throws XMLStreamException {
        // Closes the stream reader only, not the underlying input.
        mParser.close();
    }

    public boolean isInternDates() {
        return mInternDates;
    }

    public void setInternDates(boolean inInternDates) {
        mInternDates = inInternDates;
    }

    public boolean isInternKeys() {
        return mInternKeys;
    }

    public void setInternKeys(boolean inInternKeys) {
        mInternKeys = inInternKeys;
    }

    public boolean isInternNumbers() {
        return mInternNumbers;
    }

    public void setInternNumbers(boolean inInternNumbers) {
        mInternNumbers = inInternNumbers;
    }

    public boolean isInternStrings() {
        return mInternStrings;
    }

    public void setInternStrings(boolean inInternStrings) {
        mInternStrings = inInternStrings;
    }

    private final XMLStreamReader mParser;
    private final Map<Object, Object> mHashPool = new HashMap<Object, Object>();

    /**
     * By default only map keys are interned.
     */
    private boolean mInternKeys = true;
    private boolean mInternStrings = false;
    private boolean mInternNumbers = false;
    private boolean mInternDates = false;
    private boolean mAllowsNulls = false;

    /**
     * Answers every external entity, including the DTD, with empty content, so nothing is fetched.
     */
    private static class PlistDTDResolver implements XMLResolver {
        public Object resolveEntity(String inPublicID, String inSystemID, String inBaseURI, String inNameSpace)
                throws XMLStreamException {
            // resolve every external entity (such as the DTD) to empty content
            return new ByteArrayInputStream(new byte[0]);
        }
    }

    /**
     * Reads the plist named by the first argument and writes it to foo.plist in the working
     * directory. Any error, including a missing argument, is printed.
     */
    public static void main(String[] args) {
        try {
            PlistEncoder.writePlist(new File("foo.plist"), PlistDecoder.readPlist(new File(args[0])));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
