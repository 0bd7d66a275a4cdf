/*
 * Validates frame elements against a compiled W3C XML Schema and returns the problems found
 * instead of throwing them. A constructor compiles the schema once into a Validator, with a
 * collecting error handler installed. Each validate call resets that handler, temporarily sets the
 * element's xmlns attribute to the schema namespace, validates, and then restores the attribute.
 */
package edu.bellalia.ict.saso.framebank;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class FrameValidator {
    public static final String kDefaultFrameXMLNamespace = "http://ict.bellalia.edu/xml/framebank/1.0";

    /**
     * Records warnings, errors and fatal errors in a list without rethrowing them, so one
     * validation can report several problems.
     */
    private static class MyErrorHandler implements ErrorHandler {
	private List<SAXParseException> mExceptions;

	private MyErrorHandler() {
	    reset();
	}

	/**
	 * Each reset makes a new list, so a list returned by an earlier validate call is not cleared
	 * by later calls.
	 */
	public void reset() {
	    mExceptions = new ArrayList<SAXParseException>();
	}

	public void error(SAXParseException exception) throws SAXException {
	    mExceptions.add(exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
	    mExceptions.add(exception);
	}

	public void warning(SAXParseException exception) throws SAXException {
	    mExceptions.add(exception);
	}

	public List<SAXParseException> getExceptions() {
	    return mExceptions;
	}
    }

    private Validator mValidator;

    public FrameValidator(Source inSchemaSource, String inNamespace)
	throws SAXException, ParserConfigurationException {

	mNamespace = inNamespace;
	initialize(inSchemaSource);

    }

    /**
     * The InputSource constructor replaces this with the schema's targetNamespace. The default
     * remains only if reading that attribute throws.
     */
    private String mNamespace = kDefaultFrameXMLNamespace;

    /**
     * The schema is parsed into a namespace-aware DOM first, so its targetNamespace can be read
     * before the schema is compiled.
     */
    public FrameValidator(InputSource inSchemaSource)
	throws SAXException, ParserConfigurationException, IOException {

	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// SchemaFactory reads the schema's elements by namespace
	factory.setNamespaceAware(true);
	// do not resolve external entities in the schema document
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	DocumentBuilder builder = factory.newDocumentBuilder();

	Document schemaDocument = builder.parse(inSchemaSource);
	try {
	    mNamespace = schemaDocument.getDocumentElement().getAttribute("targetNamespace");
	} catch (Throwable t) {}
	initialize(new DOMSource(schemaDocument));

    }

    public FrameValidator()
	throws SAXException, ParserConfigurationException, IOException {

	// frame.xsd is loaded through the system class loader.
	this(new InputSource(ClassLoader.getSystemResourceAsStream("frame.xsd")));

    }

    private void initialize(Source inSchemaSource)
	throws SAXException, ParserConfigurationException {
	mValidator = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
	    .newSchema(inSchemaSource)
	    .newValidator();

	// The validator keeps this one handler for its lifetime, and getErrorHandler casts back to it.
	mValidator.setErrorHandler(new MyErrorHandler());

    }

    private MyErrorHandler getErrorHandler() {
	return (MyErrorHandler)mValidator.getErrorHandler();
    }

    private static final String kSchemaAttribute = "xmlns";

    public Collection<SAXParseException> validate(Element inNode)
	throws SAXException, IOException {

	getErrorHandler().reset();
	
	// The previous presence and value are saved before overwriting, so the element is returned to
	// its earlier state after validation.
	boolean hadSchemaAttribute = inNode.hasAttribute(kSchemaAttribute);
	String originalSchemaAttribute = inNode.getAttribute(kSchemaAttribute);
	inNode.setAttribute(kSchemaAttribute, mNamespace);

	mValidator.validate(new DOMSource(inNode));

	if (hadSchemaAttribute) {
	    inNode.setAttribute(kSchemaAttribute, originalSchemaAttribute);
	} else {
	    inNode.removeAttribute(kSchemaAttribute);
	}

	// The list contains only the problems reported during this call, since the handler was reset
	// at the start.
	return getErrorHandler().getExceptions();
    }

}
