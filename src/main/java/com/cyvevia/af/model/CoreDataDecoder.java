/*
 * Reads the CoreData XML database format with a StAX pull parser. The DOCTYPE is accepted while
 * every entity lookup is answered with empty input. The parser is then walked from the root
 * database element through its databaseInfo header to the end of the document, with require
 * checking each expected tag. Only whitespace may follow the root element.
 */
package com.cyvevia.af.model;

import com.cyvevia.util.Misc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CoreDataDecoder implements CoreDataConstants {

  private final XMLStreamReader mParser;

  public CoreDataDecoder(InputStream inInputStream) throws XMLStreamException, IOException {

    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Validation is off, but DTD support is on so the DOCTYPE line the encoder writes is parsed.
    // External entities are disabled, and the resolver below answers every entity lookup with
    // empty input.
    factory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setXMLResolver(new CoreDataDTDResolver());

    mParser = factory.createXMLStreamReader(inInputStream);
  }

  public static void readManagedObjectContext(
      File inFile, ManagedObjectContext ioManagedObjectContext) throws IOException {
    // Closes the file stream in every case; the decoder's own close affects only the parser.
    InputStream inp = new FileInputStream(inFile);
    try {
      readManagedObjectContext(inp, ioManagedObjectContext);
    } finally {
      inp.close();
    }
  }

  public static void readManagedObjectContext(
      InputStream inStream, ManagedObjectContext ioManagedObjectContext) throws IOException {
    try {
      // The buffering wrapper is not closed here, so the caller's stream stays open after reading.
      CoreDataDecoder decoder = new CoreDataDecoder(new BufferedInputStream(inStream));
      try {
        decoder.readManagedObjectContext(ioManagedObjectContext);
      } finally {
        decoder.close();
      }
    } catch (XMLStreamException ex) {
      throw Misc.makeIOException(ex);
    }
  }

  public void close() throws XMLStreamException {
    mParser.close();
  }

  /**
   * Passes over prolog events such as the XML declaration, DOCTYPE, comments and whitespace until
   * the root element's start tag.
   */
  protected void skipToFirstTag() throws XMLStreamException {
    int tag;
    do {
      tag = mParser.next();
    } while (tag != XMLStreamConstants.START_ELEMENT);
  }

  protected void readManagedObjectContext(ManagedObjectContext ioManagedObjectContext) throws XMLStreamException {
    skipToFirstTag();
    mParser.require(XMLStreamConstants.START_ELEMENT, null, kDatabase);

    // nextTag skips whitespace between tags and throws on any other text, so stray content between
    // these elements fails the read.
    mParser.nextTag();
    mParser.require(XMLStreamConstants.START_ELEMENT, null, kDatabaseInfo);

    mParser.nextTag();
    readDatabaseInfo(ioManagedObjectContext);

    mParser.require(XMLStreamConstants.END_ELEMENT, null, kDatabaseInfo);

    // After databaseInfo ends, the next tag must be the end of database; any further child element
    // makes require throw.
    mParser.nextTag();

    mParser.require(XMLStreamConstants.END_ELEMENT, null, kDatabase);

    requireDocumentEnd();
  }

  /**
   * Passes over the text elements of databaseInfo (version, UUID, nextObjectID) and stops on its
   * end tag.
   */
  protected void readDatabaseInfo(ManagedObjectContext ioManagedObjectContext)
      throws XMLStreamException {
    // Entered on the first child's start tag, or on databaseInfo's end tag when it is empty, in
    // which case the loop does not run. getElementText leaves the parser on the child's end tag
    // and nextTag moves on; a child with nested elements makes getElementText throw.
    while (mParser.getEventType() != XMLStreamConstants.END_ELEMENT) {
      mParser.getElementText();
      mParser.nextTag();
    }
  }

  protected void requireDocumentEnd() throws XMLStreamException {
    int eventType = mParser.next();
    // Only one whitespace event is allowed after the root, such as the trailing newline the
    // encoder writes; a comment or another element there fails.
    if (eventType == XMLStreamConstants.CHARACTERS && mParser.isWhiteSpace()) {
      // white space is also OK
      eventType = mParser.next();
    }

    if (eventType != XMLStreamConstants.END_DOCUMENT) {
      throw new XMLStreamException("expected end of file", mParser.getLocation(), null);
    }
  }

  private static class CoreDataDTDResolver implements XMLResolver {

    @Override
    public Object resolveEntity(
        String inPublicID, String inSystemID, String inBaseURI, String inNameSpace)
        throws XMLStreamException {
      // An empty byte stream answers every external entity, the DTD included, so no external
      // content is loaded through this resolver.
      return new ByteArrayInputStream(new byte[0]);
    }
  }
}
