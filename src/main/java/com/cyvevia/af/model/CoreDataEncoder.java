/*
 * Writes a managed object context as CoreData XML. After the declaration and DOCTYPE, a database
 * element holds a databaseInfo header and one object element per object the context indexes. Each
 * object element holds typed attribute elements and relationship elements whose idrefs come from
 * the index map. IDs are z plus kObjectIDBase plus the index, and newline characters between
 * elements lay the file out line by line. An instance writes one document: construct it, call
 * writeDatabase once, then close it, as the static writers do.
 */
package com.cyvevia.af.model;

import com.cyvevia.util.Misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class CoreDataEncoder implements CoreDataConstants {

  private final XMLStreamWriter mSerializer;

  /**
   * XMLStreamException becomes IOException; unchecked exceptions, such as the one for an unknown
   * relationship kind, pass through while close still runs.
   */
  public static void writeManagedObjectContext(
      OutputStream inOut,
      ManagedObjectContext inObjectContext) throws IOException {
    try {
      final CoreDataEncoder out = new CoreDataEncoder(inOut);
      try {
        out.writeDatabase(inObjectContext);
      } finally {
        out.close();
      }
    } catch (XMLStreamException ex) {
      throw Misc.makeIOException(ex);
    }
  }

  /**
   * Owns the file stream, buffered in 64 KiB blocks, and closes it in every case; the encoder's
   * close ends the document but leaves the stream open.
   */
  public static void writeManagedObjectContext(
      File inFile,
      ManagedObjectContext inObjectContext) throws IOException {
    OutputStream out = new BufferedOutputStream (
        new FileOutputStream(inFile), 65536);
    try {
      writeManagedObjectContext(out, inObjectContext);
      out.flush();
    } finally {
      out.close();
    }
  }

  public CoreDataEncoder(OutputStream inWriter) throws XMLStreamException {

    final XMLOutputFactory factory = XMLOutputFactory.newInstance();

    mSerializer = factory.createXMLStreamWriter(inWriter, "UTF-8");
    mSerializer.writeStartDocument("UTF-8", "1.0");
    writeEOL();
    // These public and system IDs are what CoreDataDecoder's resolver answers with empty input
    // when the file is read back.
    mSerializer.writeDTD("<!DOCTYPE database PUBLIC " +
        "\"-//Apple Computer//DTD COREDATA//EN\" " +
        "\"http://www.apple.com/DTDs/CoreData.dtd\">");
    writeEOL();
  }

  public void writeDatabase(ManagedObjectContext inManagedObjectContext) throws XMLStreamException {
    mSerializer.writeStartElement(kDatabase);
    writeEOL();

    // Objects are keyed by identity, so two equal but distinct objects get separate IDs. They are
    // written in the map's iteration order, not in ID order.
    Map<Object, Integer> hash = new IdentityHashMap<Object, Integer>();
    inManagedObjectContext.makeObjectIndex(hash);

    // The header needs only the object count, for nextObjectID.
    writeDatabaseInfo(hash.size());
    writeObjects(hash);

    mSerializer.writeEndElement();
    writeEOL();
  }

  private void writeEOL() throws XMLStreamException {
    // Plain character data, written between elements; it is the only layout the output gets.
    mSerializer.writeCharacters("\n");
  }

  protected XMLStreamWriter getSerializer() {
    return mSerializer;
  }

  private void writeTextElement(String inTag, String inText) throws XMLStreamException {
    mSerializer.writeStartElement(inTag);
    mSerializer.writeCharacters(inText);
    mSerializer.writeEndElement();
  }

  public void flush() throws XMLStreamException {
    mSerializer.flush();
  }

  public void close() throws XMLStreamException {
    // writeEndDocument closes any start tags still open before the output is flushed and the
    // writer closed.
    mSerializer.writeEndDocument();
    flush();
    mSerializer.close();
  }

  private void writeDatabaseInfo(int inObjectCount) throws XMLStreamException {
    mSerializer.writeStartElement(kDatabaseInfo);
    writeEOL();

    writeTextElement(kVersion, "1");
    writeEOL();
    writeTextElement(kUUID, Misc.uniqueID());
    writeEOL();
    // With three objects this writes 104, the ID that follows z101 to z103.
    writeTextElement(kNextObjectID, (kObjectIDBase + inObjectCount) + "");
    writeEOL();

    mSerializer.writeEndElement();
    writeEOL();
  }

  private static final String kObjectIDPrefix = "z";

  /**
   * Index 0 gives z101 and index 7 gives z108; id attributes and idrefs both come from this
   * method, so they always match.
   */
  private static String makeID(int inIndex) {
    return kObjectIDPrefix + (kObjectIDBase + inIndex);
  }

  /**
   * The declared type picks the format: Date or any subclass goes through kDateFormat, Boolean and
   * boolean become 1 or 0, and everything else uses toString.
   */
  private String encodeValue(final Class<?> inType, final Object inValue) {
    if (Date.class.isAssignableFrom(inType))
      return kDateFormat.format(inValue);

    if (Boolean.class == inType || boolean.class == inType)
      return ((Boolean) inValue) ? "1" : "0";

    return inValue.toString();
  }

  /**
   * The order of the tests matters. Float and Double match real before the Number test could call
   * them integer, so any other Number, such as BigDecimal, and the remaining primitives, char
   * included, become integer. Any other type is written as its class name.
   */
  private String encodeType(final Class<?> inType) {
    if (Date.class.isAssignableFrom(inType))
      return "date";

    if (String.class == inType)
      return "string";

    if (Boolean.class == inType || boolean.class == inType)
      return "bool";

    if (Float.class == inType || Double.class == inType || float.class == inType || double.class == inType)
      return "real";

    if (Number.class.isAssignableFrom(inType) || inType.isPrimitive()) return "integer";

    return inType.getName();
  }

  private void writeObjects(Map<Object, Integer> inObjects) throws XMLStreamException {

    // Objects come out in the identity map's iteration order, so only the id attribute ties idrefs
    // to objects.
    for (Map.Entry<Object, Integer> me : inObjects.entrySet()) {
      if (!(me.getKey() instanceof ModeledObject)) {
        throw new XMLStreamException("Attempting to write an object " + me.getKey() + " of class " +
            me.getKey().getClass() + " which is in the context but is not a managed object");
      }
      ModeledObject theObject = (ModeledObject) me.getKey();

      // Each object is described by its own model, not by one model passed in for the whole
      // context.
      final ClassDescriptor cd = theObject.getManagedObjectModel().getProperties(theObject.getClass());
      mSerializer.writeStartElement(kObject);
      mSerializer.writeAttribute(kId, makeID(me.getValue()));
      mSerializer.writeAttribute(kType, cd.getName());
      writeEOL();

      for (Map.Entry<String, PropertyDescriptor> cdme : cd.getProperties().entrySet()) {
        final PropertyDescriptor pd = cdme.getValue();
        if (pd.isTransient() || !pd.getProperty().isReadable(theObject)) continue;

        Object theValue = pd.getProperty().getValue(theObject);
        if (theValue == null) {
          continue;
        }

        final String name = cdme.getKey();
        if (pd.getRelationship() == Relationship.ATTRIBUTE) {
          // Each attribute element carries the property name, encodeType's type word and
          // encodeValue's text.
          mSerializer.writeStartElement(kAttribute);
          mSerializer.writeAttribute(kName, name);
          mSerializer.writeAttribute(kType, encodeType(pd.getType()));
          mSerializer.writeCharacters(encodeValue(pd.getType(), theValue));
          mSerializer.writeEndElement();
          writeEOL();
          continue;
        }

        String theIdrefs = "";
        String theType;
        if (pd.getRelationship() == Relationship.ONE2ONE) {
          // In the type attribute, 1/1 marks a to-one reference and 0/0 a to-many one.
          theType = "1/1";
          Integer id = inObjects.get(theValue);
          if (id == null) {
            throw new XMLStreamException("Attempting to write an object " + theValue + " of class " + theValue.getClass() +
                " which is not in the context but is a target of one2one relationship \"" +
                name + "\" of object " + theObject + " of class " + theObject.getClass());
          }
          theIdrefs = makeID(id);
        }
        else if (pd.getRelationship() == Relationship.ONE2MANY) {
          theType = "0/0";
          // A to-many value that is not a Collection leaves theIdrefs empty; null members become
          // the null marker so the list keeps its positions.
          if (theValue instanceof Collection) {

            List<String> ids = new ArrayList<String>(((Collection<?>) theValue).size());
            for (Object o : ((Collection<?>) theValue)) {
              if (o == null) {
                ids.add(kNullValue);
                continue;
              }
              Integer id = inObjects.get(o);
              if (id == null) {
                throw new XMLStreamException("Attempting to write an object " + o + " of class " + o.getClass() +
                    " which is not in the context but is a target of one2many relationship \"" +
                    name + "\" of object " + theObject + " of class " + theObject.getClass());
              }
              ids.add(makeID(id));
            }
            theIdrefs = Misc.joinString(ids.toArray(), " ");
          }
        }
        else {
          // This exception is unchecked, so the static writer passes it on without turning it into
          // an IOException.
          throw new UnsupportedOperationException("Unknown Relationship " + pd.getRelationship());
        }

        // Empty idrefs suppress the relationship element, which covers to-many values that are not
        // Collections.
        if (theIdrefs.length() > 0) {
          mSerializer.writeStartElement(kRelationship);
          mSerializer.writeAttribute(kName, name);
          mSerializer.writeAttribute(kDestination, pd.getType().getName());
          mSerializer.writeAttribute(kType, theType);
          mSerializer.writeAttribute(kIdrefs, theIdrefs);
          mSerializer.writeEndElement();
          writeEOL();
        }
      }

      mSerializer.writeEndElement();
      writeEOL();
    }
  }
}
