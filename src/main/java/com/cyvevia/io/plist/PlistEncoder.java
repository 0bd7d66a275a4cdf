/*
 * Serializes a tree of maps, lists, numbers, booleans, dates, strings and byte arrays as an XML
 * property list through a StAX writer. Construction writes the XML declaration and doctype at
 * once. writeObject then wraps one value in a plist element, writePlistObject recurses through
 * containers, and close ends the document and closes the writer. The static writePlist helpers run
 * this whole sequence for a stream, a file or a string.
 */
package com.cyvevia.io.plist;

import com.cyvevia.util.Base64;
import com.cyvevia.util.Misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class PlistEncoder implements PlistConstants {

    /**
     * Any XMLStreamException is converted to an IOException. The encoder is closed even when
     * writing fails.
     */
    public static void writePlist(OutputStream inOut, Object plist) throws IOException {
        try {
            PlistEncoder out = new PlistEncoder(inOut);
            try {
                out.writeObject(plist);
            } finally {
                out.close();
            }
        } catch (XMLStreamException ex) {
            throw Misc.makeIOException(ex);
        }
    }

    public static void writePlist(File inFile, Object plist) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(inFile), 64 * 1024);
        try {
            writePlist(out, plist);
            // Closing the XMLStreamWriter does not close the underlying stream, so the buffered
            // file stream is flushed and closed here.
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Returns the complete document text, including the prolog, as built in memory.
     */
    public static String writePlist(Object plist) throws IOException {
        StringWriter out = new StringWriter();
        try {
            PlistEncoder encoder = new PlistEncoder(out);
            try {
                encoder.writeObject(plist);
            } finally {
                encoder.close();
            }
        } catch (XMLStreamException ex) {
            throw Misc.makeIOException(ex);
        } finally {
            out.close();
        }
        return out.toString();
    }

    public PlistEncoder(OutputStream inWriter, boolean inAllowsNulls) throws javax.xml.stream.XMLStreamException {
        this(inWriter);
        // Set after the delegated constructor has already written the prolog; this is harmless
        // because only writePlistObject reads the flag.
        this.mAllowsNulls = inAllowsNulls;
    }

    public PlistEncoder(OutputStream inWriter) throws javax.xml.stream.XMLStreamException {
        this(XMLOutputFactory.newInstance().createXMLStreamWriter(inWriter, "UTF-8"));
    }

    public PlistEncoder(Writer inWriter) throws javax.xml.stream.XMLStreamException {
        this(XMLOutputFactory.newInstance().createXMLStreamWriter(inWriter));
    }

    private PlistEncoder(XMLStreamWriter inSerializer) throws javax.xml.stream.XMLStreamException {
        super();
        mSerializer = inSerializer;
        // The prolog is written during construction, and both newlines are emitted with mWriteEOLs
        // still at its initial true, so setWriteEOLs cannot remove them.
        mSerializer.writeStartDocument("UTF-8", "1.0");
        writeEOL();
        mSerializer.writeDTD(
                "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
        writeEOL();
    }

    public boolean isWriteEOLs() {
        return mWriteEOLs;
    }

    public void setWriteEOLs(boolean inWriteEOLs) {
        // Affects only output written after this call. No indentation is ever produced, only line
        // breaks.
        this.mWriteEOLs = inWriteEOLs;
    }

    /**
     * Each call emits its own plist element around exactly one value.
     */
    public void writeObject(Object inObject) throws javax.xml.stream.XMLStreamException {
        mSerializer.writeStartElement(kPlist);
        writeEOL();
        writePlistObject(inObject);
        mSerializer.writeEndElement();
        writeEOL();
    }

    @SuppressWarnings("unchecked")
    protected void writePlistObject(Object inObject) throws javax.xml.stream.XMLStreamException {
        // Entries follow the map's own iteration order. Each key is written from toString, so a
        // non-String key such as the Integer 7 becomes <key>7</key>.
        if (inObject instanceof Map) {
            Iterator<?> i = ((Map<?, ?>) inObject).entrySet().iterator();
            mSerializer.writeStartElement(kMap);
            writeEOL();
            while (i.hasNext()) {
                Map.Entry<Object, Object> me = (Map.Entry<Object, Object>) i.next();
                writeTextElement(kKey, me.getKey().toString());
                writeEOL();
                writePlistObject(me.getValue());
            }
            mSerializer.writeEndElement();
        } else if (inObject instanceof List) {
            mSerializer.writeStartElement(kArray);
            writeEOL();
            for (Object o : (List<Object>) inObject) {
                writePlistObject(o);
            }
            mSerializer.writeEndElement();
        } else if (inObject instanceof Number) {
            // Only Float and Double map to real; every other Number becomes integer text from
            // toString, so the Long 42 is written as <integer>42</integer>.
            writeTextElement((inObject instanceof Float || inObject instanceof Double) ? kReal : kInteger,
                    inObject.toString());
        } else if (inObject instanceof Boolean) {
            // Booleans carry no text, only an empty true or false element.
            mSerializer.writeEmptyElement(((Boolean) inObject).booleanValue() ? kTrue : kFalse);
        } else if (inObject instanceof Date) {
            // Dates use the shared UTC pattern, so any instant is written with a trailing Z.
            writeTextElement(kDate, kDateFormat.format((Date) inObject));
        } else if (inObject instanceof String) {
            writeTextElement(kString, (String) inObject);
        } else if (inObject instanceof byte[]) {
            writeTextElement(kData, Base64.byteArrayToBase64((byte[]) inObject));
        } else if (inObject == null) {
            if (mAllowsNulls) {
                mSerializer.writeEmptyElement(kNull);
            } else {
                throw new UnsupportedOperationException("writing nulls to default plist format is not supported.");
            }
        } else {
            throw new UnsupportedOperationException(
                    "writing data of type \"" + inObject.getClass().toString() + "\" to plist is not supported");
        }
        // Every value, including nested ones and containers, ends with a line break when EOLs are
        // on.
        writeEOL();
    }

    private void writeEOL() throws javax.xml.stream.XMLStreamException {
        if (isWriteEOLs())
            mSerializer.writeCharacters("\n");

    }

    protected XMLStreamWriter getSerializer() {
        return mSerializer;
    }

    private void writeTextElement(String inTag, String inText) throws javax.xml.stream.XMLStreamException {
        mSerializer.writeStartElement(inTag);
        mSerializer.writeCharacters(inText);
        mSerializer.writeEndElement();
    }

    public void flush() throws javax.xml.stream.XMLStreamException {
        mSerializer.flush();
    }

    public void close() throws javax.xml.stream.XMLStreamException {
        // writeEndDocument also closes any elements still open before the writer is flushed and
        // closed.
        mSerializer.writeEndDocument();
        flush();
        mSerializer.close();
    }

    private final XMLStreamWriter mSerializer;
    private boolean mAllowsNulls = false;
    private boolean mWriteEOLs = true;
}
