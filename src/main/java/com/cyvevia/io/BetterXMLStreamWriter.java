/*
 * Wraps an XML stream writer and adds line-by-line pretty printing on top of the plain forwarding
 * calls. mLevel counts open start elements: each start element raises it and each end element
 * lowers it. The writeln variants first write mIdentation once per level, then the markup, then
 * mEOL. Indentation and line ends go out through writeCharacters, so they become text content of
 * the enclosing element. For example, writelnStartElement("a"), writelnTextElement("b", "x") and
 * writelnEndElement() give "<a>", a line end, a tab, "<b>x</b>", a line end, "</a>" and a line
 * end.
 */
package com.cyvevia.io;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class BetterXMLStreamWriter extends FilterXMLStreamWriter {

	/**
	 * Written once per nesting level before each writeln-style element, so level 2 with the
	 * default gives two tabs.
	 */
	private String	mIdentation = "\t";
	/**
	 * Only the start and end element methods change this; empty elements never do. More end
	 * elements than start elements make it negative, and ident then writes nothing.
	 */
	private int		mLevel = 0;
	private String	mEOL = "\n";
	
	public BetterXMLStreamWriter(XMLStreamWriter inSource) {
		super(inSource);
	}

	public String getIdentation() {
		return mIdentation;
	}

	public void setIdentation(String inIdentation) {
		mIdentation = inIdentation;
	}

	public String getEOL() {
		return mEOL;
	}

	public void setEOL(String inEOL) {
		mEOL = inEOL;
	}

	/**
	 * The current depth, that is the start elements written through this object and not yet ended.
	 */
	public int getLevel() {
		return mLevel;
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		// The level is raised only after the delegate returns, so a start that throws leaves the
		// level unchanged.
		super.writeStartElement(localName);
		mLevel++;
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName)
			throws XMLStreamException {
		super.writeStartElement(namespaceURI, localName);
		mLevel++;
	}

	@Override
	public void writeStartElement(String prefix, String localName,
			String namespaceURI) throws XMLStreamException {
		super.writeStartElement(prefix, localName, namespaceURI);
		mLevel++;
	}

	/**
	 * attrs holds names and values in turn. They are written right after the start tag and before
	 * the line end, because an XML stream writer accepts attributes only directly after a start
	 * element. An odd count throws ArrayIndexOutOfBoundsException at the last name, after the
	 * earlier pairs were already written.
	 */
	public void writelnStartElement(String localName, String... attrs) throws XMLStreamException {
		ident();
		writeStartElement(localName);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(attrs[i], attrs[i + 1]);
		writeln();
	}
	
	/**
	 * Each attribute is placed in the element's own namespaceURI.
	 */
	public void writelnStartElementWithNamespace(String namespaceURI, String localName, String... attrs) throws XMLStreamException {
		ident();
		writeStartElement(namespaceURI, localName);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(namespaceURI, attrs[i], attrs[i + 1]);
		writeln();
	}
	
	public void writelnStartElementWithPrefixAndNamespace(String prefix, String localName, String namespaceURI, String... attrs)
			throws XMLStreamException {
		ident();
		writeStartElement(prefix, localName, namespaceURI);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(prefix, namespaceURI, attrs[i], attrs[i + 1]);
		writeln();
	}
	
	@Override
	public void writeEndElement() throws XMLStreamException {
		// The level is lowered before the delegate call, so it drops even if that call throws.
		mLevel--;
		super.writeEndElement();
	}

	/**
	 * The closing tag must line up with its start tag, which was indented before that tag raised
	 * the level, so indentation uses the level minus one. The increment then undoes this, so
	 * writeEndElement's own decrement leaves a net drop of one. At level 2 with a tab, this writes
	 * one tab, then the end tag, then the line end.
	 */
	public void writelnEndElement() throws XMLStreamException {
		mLevel--;
		ident();
		mLevel++;
		writeEndElement();
		writeln();
	}
	
	/**
	 * An empty element has no end tag, so all three overloads leave the level as it is.
	 */
	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		super.writeEmptyElement(localName);
	}
	
	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		super.writeEmptyElement(namespaceURI, localName);
	}
	
	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI)
			throws XMLStreamException {
		super.writeEmptyElement(prefix, localName, namespaceURI);
	}
	
	public void writelnEmptyElement(String localName, String... attrs) throws XMLStreamException {
		ident();
		writeEmptyElement(localName);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(attrs[i], attrs[i + 1]);
		writeln();
	}
	
	public void writelnEmptyElementWithNamespace(String namespaceURI, String localName, String... attrs) throws XMLStreamException {
		ident();
		writeEmptyElement(namespaceURI, localName);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(namespaceURI, attrs[i], attrs[i + 1]);
		writeln();
	}
	
	public void writelnEmptyElementWithPrefixAndNamespace(String prefix, String localName, String namespaceURI, String... attrs)
			throws XMLStreamException {
		ident();
		writeEmptyElement(prefix, localName, namespaceURI);
		for (int i = 0; i < attrs.length; i += 2)
			writeAttribute(prefix, namespaceURI, attrs[i], attrs[i + 1]);
		writeln();
	}
	
	/**
	 * The declaration is followed only by a line end, with no indentation, since no element is
	 * open yet.
	 */
	public void writelnStartDocument(String version) throws XMLStreamException {
		writeStartDocument(version);
		writeln();
	}	
	
	public void writelnStartDocument() throws XMLStreamException {
		writeStartDocument();
		writeln();
	}	

	public void writelnStartDocument(String encoding, String version) throws XMLStreamException {
		writeStartDocument(encoding, version);
		writeln();
	}	

	/**
	 * Start and end balance out, so the level is the same afterwards; the tag and its text stay on
	 * one line with no indentation inside.
	 */
	public void writeTextElement(String inTag, String inText) throws XMLStreamException {
		writeStartElement(inTag);
		writeCharacters(inText);
		writeEndElement();
	}
	
	public void writelnTextElement(String inTag, String inText) throws XMLStreamException {
		ident();
		writeTextElement(inTag, inText);
		writeln();
	}
	
	/**
	 * getLevel is read on every pass, so the indentation reflects the depth at the moment of the
	 * call.
	 */
	private void ident() throws XMLStreamException {
		for (int i = 0; i < getLevel(); i++)
			writeCharacters(getIdentation());		
	}

	public void writeln() throws XMLStreamException {
		writeCharacters(getEOL());
	}

}
