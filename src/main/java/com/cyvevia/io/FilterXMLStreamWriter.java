/*
 * Forwards every XMLStreamWriter call unchanged to the writer given at construction and returns
 * its results, so a subclass can override single methods and call super to reach that writer. Each
 * method calls mSource directly, never another method of this object. A subclass override
 * therefore affects only calls made to that method, not calls made inside the other forwarding
 * methods. Namespace bookkeeping, escaping and well-formedness checks all belong to the wrapped
 * writer.
 */
package com.cyvevia.io;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class FilterXMLStreamWriter implements XMLStreamWriter {

	/**
	 * Target of every call, set once in the constructor. A null value is not rejected there; it
	 * fails with NullPointerException on the first forwarded call.
	 */
	private XMLStreamWriter	mSource;

	public FilterXMLStreamWriter(XMLStreamWriter inSource) {
		mSource = inSource;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		mSource.writeStartElement(localName);
	}

	/**
	 * The namespace URI comes first here, while the three-argument form below takes prefix, local
	 * name, then namespace URI.
	 */
	@Override
	public void writeStartElement(String namespaceURI, String localName)
			throws XMLStreamException {
		mSource.writeStartElement(namespaceURI, localName);
	}

	@Override
	public void writeStartElement(String prefix, String localName,
			String namespaceURI) throws XMLStreamException {
		mSource.writeStartElement(prefix, localName, namespaceURI);
	}

	/**
	 * Same argument order as the start element overloads: namespace URI first here, last in the
	 * three-argument form.
	 */
	@Override
	public void writeEmptyElement(String namespaceURI, String localName)
			throws XMLStreamException {
		mSource.writeEmptyElement(namespaceURI, localName);
	}

	@Override
	public void writeEmptyElement(String prefix, String localName,
			String namespaceURI) throws XMLStreamException {
		mSource.writeEmptyElement(prefix, localName, namespaceURI);
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		mSource.writeEmptyElement(localName);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		mSource.writeEndElement();
	}

	/**
	 * The wrapped writer closes any start tags still open. These closes never pass through
	 * writeEndElement, so a subclass that counts depth there does not see them.
	 */
	@Override
	public void writeEndDocument() throws XMLStreamException {
		mSource.writeEndDocument();
	}

	@Override
	public void close() throws XMLStreamException {
		mSource.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		mSource.flush();
	}

	@Override
	public void writeAttribute(String localName, String value)
			throws XMLStreamException {
		mSource.writeAttribute(localName, value);
	}

	/**
	 * Prefix and namespace URI come before the local name; the three-argument form drops the
	 * prefix and starts with the namespace URI.
	 */
	@Override
	public void writeAttribute(String prefix, String namespaceURI,
			String localName, String value) throws XMLStreamException {
		mSource.writeAttribute(prefix, namespaceURI, localName, value);
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName,
			String value) throws XMLStreamException {
		mSource.writeAttribute(namespaceURI, localName, value);
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI)
			throws XMLStreamException {
		// The namespace declaration goes to the wrapped writer, which places it on the start
		// element written most recently.
		mSource.writeNamespace(prefix, namespaceURI);
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI)
			throws XMLStreamException {
		mSource.writeDefaultNamespace(namespaceURI);
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		mSource.writeComment(data);
	}

	@Override
	public void writeProcessingInstruction(String target)
			throws XMLStreamException {
		mSource.writeProcessingInstruction(target);
	}

	@Override
	public void writeProcessingInstruction(String target, String data)
			throws XMLStreamException {
		mSource.writeProcessingInstruction(target, data);
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		mSource.writeCData(data);
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		mSource.writeDTD(dtd);
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		mSource.writeEntityRef(name);
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		mSource.writeStartDocument();
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		mSource.writeStartDocument(version);
	}

	@Override
	public void writeStartDocument(String encoding, String version)
			throws XMLStreamException {
		mSource.writeStartDocument(encoding, version);
	}

	/**
	 * Text is passed through as given, and escaping of markup characters is left to the wrapped
	 * writer.
	 */
	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		mSource.writeCharacters(text);
	}

	@Override
	public void writeCharacters(char[] text, int start, int len)
			throws XMLStreamException {
		mSource.writeCharacters(text, start, len);
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return mSource.getPrefix(uri);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		// Bindings set here are kept by the wrapped writer and apply to its later calls; this
		// class keeps no namespace state of its own.
		mSource.setPrefix(prefix, uri);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		mSource.setDefaultNamespace(uri);
	}

	@Override
	public void setNamespaceContext(NamespaceContext context)
			throws XMLStreamException {
		mSource.setNamespaceContext(context);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return mSource.getNamespaceContext();
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		// The lookup goes straight to the wrapped writer, which decides whether an unknown name
		// throws IllegalArgumentException.
		return mSource.getProperty(name);
	}

}
