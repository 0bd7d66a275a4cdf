package com.cyvevia.io.plist;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/** 
 * Deserializes a stream of Plist objects
 * 
 * @see PlistSerializer
 */
public class PlistDeserializer extends PlistDecoder {

    /**
     * Reads the elements of a root array one at a time. The constructor already reads the first
     * element ahead.
     */
    public PlistDeserializer(InputStream inStream) throws XMLStreamException, IOException {
        super(inStream);
        open();
    }

    private void open() throws XMLStreamException, IOException {
        skipToFirstTag();
        getParser().require(XMLStreamConstants.START_ELEMENT, null, kPlist);
        getParser().nextTag();
        getParser().require(XMLStreamConstants.START_ELEMENT, null, kArray);
        advance();
    }

    /**
     * Returns the value read ahead, then reads the next one. Once an error is recorded, every call
     * rethrows it.
     */
    public Object readObject() throws XMLStreamException {
        if (mLastException != null)
            throw mLastException;
        Object result = mLastObject;
        advance();
        return result;
    }

    public boolean hasMoreObjects() {
        return !mAtEnd;
    }

    /**
     * At the array's end tag, readPlistObject's start-tag check throws. The end tag is noted
     * first, so hasMoreObjects tells the end of the array apart from a real parse error.
     */
    private void advance() {
        try {
            int event = getParser().nextTag();
            mAtEnd = event == XMLStreamConstants.END_ELEMENT
                    && kArray.equals(getParser().getLocalName());
            mLastObject = readPlistObject();
        } catch (XMLStreamException ex) {
            mLastException = ex;
        }
    }
    
    private Object mLastObject;
    private XMLStreamException mLastException;
    private boolean mAtEnd;
}
