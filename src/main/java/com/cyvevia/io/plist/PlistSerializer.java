/*
 * Streams any number of values into a single array inside one plist element. The opening tags are
 * written at construction, each writeObject adds one array item and flushes it, and close ends
 * both elements.
 */
package com.cyvevia.io.plist;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

public class PlistSerializer extends PlistEncoder {

    public PlistSerializer(OutputStream inStream) throws XMLStreamException, IOException {
        super(inStream);
        open();
    }

    private void open() throws XMLStreamException {
        getSerializer().writeStartElement(kPlist);
        getSerializer().writeStartElement(kArray);
    }

    /**
     * Ends the array and then the plist element before finishing the document.
     */
    public void close() throws XMLStreamException {
        getSerializer().writeEndElement();
        getSerializer().writeEndElement();
        super.close();
    }

    public void writeObject(Object inObject) throws XMLStreamException {
        writePlistObject(inObject);
        flush();
    }

}
