/*
 * Writes XML through a SAX TransformerHandler from the platform transformer factory, which
 * serializes the element and text events sent by the public methods to a Result. The handler is
 * created lazily on first use and shared by every call. Callers set the result, either directly or
 * through a constructor, may call initializeHandler to set output properties, then call
 * startDocument, emit elements and text, and finish with endDocument, which also flushes and
 * closes a stream's writer.
 */
package com.cyvevia.io;

import com.cyvevia.af.Application;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLPrinter {

    /**
     * Paired public and system identifiers for the three XHTML 1.0 doctypes, meant to be passed
     * together to initializeHandler.
     */
    public static final String kDoctypePublicXHTMLTransitional = "-//W3C//DTD XHTML 1.0 Transitional//EN";
    public static final String kDoctypeSystemXHTMLTransitional = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";
    public static final String kDoctypePublicXHTMLStrict = "-//W3C//DTD XHTML 1.0 Strict//EN";
    public static final String kDoctypeSystemXHTMLStrict = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";
    public static final String kDoctypePublicXHTMLFrameset = "-//W3C//DTD XHTML 1.0 Frameset//EN";
    public static final String kDoctypeSystemXHTMLFrameset = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd";
    public static final String kXHTMLNamespaceURI = "http://www.w3.org/1999/xhtml";
        
    /**
     * Leaves the printer without a result, so setResult must be called before startDocument.
     */
    public XMLPrinter() {
        super();
    }

    /**
     * Setting the result here creates the handler at once, so a factory configuration failure
     * surfaces from the constructor as a SAXException.
     */
    public XMLPrinter(Result inResult) throws SAXException {
        this();
        setResult(inResult);
    }

    public XMLPrinter(Writer inResult) throws SAXException {
        // Wrapping the writer in a StreamResult is what lets flush and close reach it later.
        this(new StreamResult(inResult));
    }

    private TransformerHandler mHandler = null;
    /**
     * A TransformerConfigurationException is wrapped so that callers only have to handle
     * SAXException.
     */
    protected TransformerHandler getHandler() throws SAXException {
        if(mHandler==null)
            try {
                mHandler = makeTransformerHandler();
            } catch (TransformerConfigurationException e) {
                throw new SAXException(e);
            }
        return mHandler;
    }
    
    /**
     * Overridable hook that supplies the handler; the default is an identity transformer, and the
     * cast requires a factory that supports SAX.
     */
    protected TransformerHandler makeTransformerHandler() throws TransformerConfigurationException {
        SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
        return tf.newTransformerHandler();
    }

    /**
     * Must run before output starts so the properties take effect. A null argument leaves that
     * property at the transformer's default. Encoding is always UTF-8 and indenting is always on.
     */
    public void initializeHandler(String inDoctypePublic, String inDoctypeSystem, String inMethod) throws SAXException {
        Transformer serializer = getHandler().getTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
        if(inDoctypeSystem!=null)
        serializer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,inDoctypeSystem);
        if(inDoctypePublic!=null)
        serializer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,inDoctypePublic);
        serializer.setOutputProperty(OutputKeys.INDENT,"yes");
        if(inMethod!=null)
        serializer.setOutputProperty(OutputKeys.METHOD,inMethod);
    }

    /**
     * Kept because flush and close need the underlying writer, which the handler does not expose.
     */
    private Result mResult = null;
    
    public void setResult(Result inResult) throws SAXException {
        mResult = inResult;
        getHandler().setResult(inResult);
    }
    
    public void startDocument() throws SAXException {
        getHandler().startDocument();
    }
    
    /**
     * Closing the writer here means the same writer cannot be written to again after the document
     * ends.
     */
    public void endDocument() throws SAXException, IOException {
        getHandler().endDocument();
        flush();
        close();
    }
    
    private void newLine() throws SAXException {
        String nl = System.getProperty("line.separator");
        if(nl==null) nl = "\n";
        char[] nla = nl.toCharArray();

        // The line separator goes out as character data, so every start tag begins on a new line
        // of output.
        getHandler().characters(nla, 0, nla.length);
    }
    
    public void startElement(String inQName) throws SAXException {
        newLine();
        // An empty attribute list is passed rather than null.
        getHandler().startElement("", "", inQName, new AttributesImpl());
    }
    
    public void startElement(String inQName, Attributes inAttributes) throws SAXException {
        newLine();
        getHandler().startElement("", "", inQName, inAttributes);
    }

    /**
     * The loop stops at length-1, so with an odd count the last unpaired name is dropped:
     * {"id","a","class"} yields only id="a". Attributes carry no namespace and the CDATA type.
     */
    public void startElement(String inQName, String[] inAttributes) throws SAXException {
        newLine();
        AttributesImpl att = new AttributesImpl();
        // inAttributes holds alternating attribute names and values
        for(int i=0; i < inAttributes.length-1; i+=2)
            att.addAttribute("", "", inAttributes[i], "CDATA", inAttributes[i+1]);
        getHandler().startElement("", "", inQName, att);
    }
    
    public void endElement(String inQName) throws SAXException {
        // No newline is sent before an end tag, so text content stays on the same line as its
        // closing tag.
        getHandler().endElement("", "", inQName);
    }

    public void emptyElement(String inQName) throws SAXException {
        startElement(inQName);
        endElement(inQName);
    }

    public void emptyElement(String inQName, Attributes inAttributes) throws SAXException {
        startElement(inQName, inAttributes);
        endElement(inQName);
    }

    public void emptyElement(String inQName, String[] inAttributes) throws SAXException {
        startElement(inQName, inAttributes);
        endElement(inQName);
    }
    
    public void characters(String inText) throws SAXException {
        // A null inText throws NullPointerException here.
        char[] ca = inText.toCharArray();
        getHandler().characters(ca, 0, ca.length);
    }

    /**
     * Only a StreamResult's writer is flushed, and other Result types are left alone. Failures are
     * logged rather than thrown, so endDocument still goes on to close.
     */
    public void flush() throws IOException {
        try {
            if(mResult!=null && mResult instanceof StreamResult)
                ((StreamResult)mResult).getWriter().flush();
        } catch (Throwable t) {
            Application.getLogger().severe("Note that XMLPrinter.flash() failed. Probably the stream is closed already");
            Application.logThrowable(t);
        }
    }

    /**
     * Errors such as an already closed writer are logged and swallowed rather than thrown.
     */
    public void close() throws IOException {
        try {
            if(mResult!=null && mResult instanceof StreamResult)
                ((StreamResult)mResult).getWriter().close();
        } catch (Throwable t) {
            Application.getLogger().severe("Note that XMLPrinter.close() failed. Probably the stream is closed already");
            Application.logThrowable(t);
        }
    }

}
