/*
 * Serializes a graph of modeled objects to XML. Every object reachable from a root, or every
 * object a context indexes, first gets an integer index in an identity map. A database element is
 * then written, holding a databaseInfo header (version, a fresh unique ID, the next free object ID
 * and one entity entry per distinct class) followed by one element per object. Attributes become
 * text through the string converters, and relationships become idrefs built from the indexes. The
 * constructor writes the document start, so an instance is used once: construct it, call one
 * writeDatabase, then close it, as the static writers do.
 */
package com.cyvevia.af.model;

import com.cyvevia.af.bb.BindingUtilities;
import com.cyvevia.io.BetterXMLStreamWriter;
import com.cyvevia.util.Misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.jdesktop.beansbinding.Converter;

public class ContextEncoder extends ContextConstants {

  /**
   * Built in the constructor; all elements of the output are written through it.
   */
  private final BetterXMLStreamWriter mSerializer;

  /**
   * XML errors come back as IOException; the UnsupportedOperationException for an unknown
   * relationship kind passes through unwrapped.
   */
  public static void writeManagedObjectContext(
      OutputStream inOut,
      ManagedObjectContext inObjectContext) throws IOException {
    try {
      final ContextEncoder out = new ContextEncoder(new StreamResult(inOut));
      try {
        out.writeDatabase(inObjectContext);
      } finally {
        // Runs even when writing fails, so the document end is written and the writer is closed.
        // The caller's stream stays open, since a StAX writer's close does not close its
        // underlying stream.
        out.close();
      }
    } catch (XMLStreamException ex) {
      throw Misc.makeIOException(ex);
    }
  }

  /**
   * Owns the file stream, buffered in 64 KiB blocks. It is flushed only after a successful write
   * but closed in every case, which the inner close does not do.
   */
  public static void writeManagedObjectContext(
      File inFile,
      ManagedObjectContext inObjectContext) throws IOException {
    final OutputStream out = new BufferedOutputStream (
        new FileOutputStream(inFile), 65536);
    try {
      writeManagedObjectContext(out, inObjectContext);
      out.flush();
    } finally {
      out.close();
    }
  }

  /**
   * Like the context writer, but indexes only the objects reachable from inRoot and accepts any
   * transform Result.
   */
  public static void write(
      Result inResult,
      ModeledObject inRoot) throws IOException {
    try {
      final ContextEncoder out = new ContextEncoder(inResult);
      try {
        out.writeDatabase(inRoot);
      } finally {
        out.close();
      }
    } catch (XMLStreamException ex) {
      throw Misc.makeIOException(ex);
    }
  }

  public ContextEncoder(Result inResult) throws XMLStreamException {

    final XMLOutputFactory factory = XMLOutputFactory.newInstance();

    XMLStreamWriter base;
    // When the Result carries a byte stream, the OutputStream overload with an explicit UTF-8
    // encoding is used so the bytes match the declared encoding; any other Result is handed to the
    // factory as it is.
    if (inResult instanceof StreamResult &&
        ((StreamResult) inResult).getOutputStream() != null) {
      base = factory.createXMLStreamWriter (
          ((StreamResult) inResult).getOutputStream(), "UTF-8");
    } else {
      base = factory.createXMLStreamWriter(inResult);
    }

    mSerializer = new BetterXMLStreamWriter(base);
    // The declaration is written here, before any writeDatabase call, so each instance yields one
    // document.
    mSerializer.writelnStartDocument("UTF-8", "1.0");
  }


  public void writeDatabase(ManagedObjectContext inManagedObjectContext) throws XMLStreamException {
    Map<Object, Integer> hash = new IdentityHashMap<Object, Integer>();
    // The context fills the identity map itself, and only its entries are written.
    inManagedObjectContext.makeObjectIndex(hash);
    writeDatabase(inManagedObjectContext.getManagedObjectModel(), hash);
  }

  /**
   * inObjects maps each object to write to its index. The same map gives the count for
   * nextObjectID and resolves every reference, so a relationship target missing from it makes
   * writeObjects throw.
   */
  public void writeDatabase(
      ManagedObjectModel inModel,
      Map<Object, Integer> inObjects) throws XMLStreamException {
    mSerializer.writelnStartElement("database");
    writeDatabaseInfo(inModel, inObjects);
    writeObjects(inModel, inObjects);
    mSerializer.writelnEndElement();
  }

  public void writeDatabase(ModeledObject inRoot) throws XMLStreamException {
    Map<Object, Integer> hash = new IdentityHashMap<Object, Integer>();
    // The whole graph is indexed before the database element is started, so an unmodeled object or
    // a value type without a converter fails the write before any object is output.
    makeObjectIndex(inRoot.getManagedObjectModel(), hash, inRoot);
    writeDatabase(inRoot.getManagedObjectModel(), hash);
  }


  /**
   * Assigns indexes depth first in discovery order: the root gets 0 and each newly reached object
   * gets the current map size. For example, root A whose one2one property holds B, which in turn
   * holds C, gives A=0, B=1, C=2. The containsKey check at the top keeps cycles and shared targets
   * from being indexed twice.
   */
  private void makeObjectIndex(
      ManagedObjectModel inModel, Map<Object, Integer> ioIndex, Object inRoot)
      throws XMLStreamException {

    if (ioIndex.containsKey(inRoot)) return;

    // Any non-modeled object reached through a one2one property or a modeled one2many collection
    // aborts the whole write.
    if (!(inRoot instanceof ModeledObject)) {
      throw new XMLStreamException ("Attempting to write an object " + inRoot + " of class " + inRoot.getClass() +
          " which is not a modeled object");
    }
    ioIndex.put(inRoot, ioIndex.size());

    final ClassDescriptor cd = inModel.getProperties(inRoot.getClass());
    for (Map.Entry<String, PropertyDescriptor> cdme : cd.getProperties().entrySet()) {
      final PropertyDescriptor pd = cdme.getValue();
      // Transient and unreadable properties are skipped exactly as in writeObjects, so the index
      // covers the same references the output will contain.
      if (pd.isTransient() || !pd.getProperty().isReadable(inRoot)) continue;

      Object theValue = pd.getProperty().getValue(inRoot);
      if (theValue == null) continue;

      if (pd.getRelationship() == Relationship.ONE2ONE) {
        makeObjectIndex(inModel, ioIndex, theValue);
      }
      else if (pd.getRelationship() == Relationship.ONE2MANY) {
        // A modeled one2many property is followed only when its value is a Collection; null
        // members are skipped here and written as null later.
        if (ModeledObject.class.isAssignableFrom(pd.getType())) {
          if (theValue instanceof Collection) {
            for (Object o : ((Collection<?>) theValue)) {
              if (o != null) makeObjectIndex(inModel, ioIndex, o);
            }
          }
        }
        else {
          // Value collections index no objects. The converter lookup only makes a missing
          // converter fail during indexing rather than midway through the output.
          Class targetType = BindingUtilities.noPrimitiveType(pd.getType());
          Converter converter = getStringConverters().get(targetType);
          if (converter == null) {
            throw new XMLStreamException ("Cannot find a converter to encode values of type " +
                pd.getType() + " as string.");
          }
        }
      }
    }
  }

  protected XMLStreamWriter getSerializer() {
    return mSerializer;
  }

  public void flush() throws XMLStreamException {
    mSerializer.flush();
  }

  public void close() throws XMLStreamException {
    // writeEndDocument closes any start tags still open, so this also works after a failed write;
    // buffered output is pushed out before the writer is closed.
    mSerializer.writeEndDocument();
    flush();
    mSerializer.close();
  }

  private void writeDatabaseInfo(
      ManagedObjectModel inModel,
      Map<Object, Integer> inObjects) throws XMLStreamException {

    mSerializer.writelnStartElement("databaseInfo");
    mSerializer.writelnTextElement("version", "1");
    mSerializer.writelnTextElement("UUID", Misc.uniqueID());
    // The value is kObjectIDBase plus the number of indexed objects.
    mSerializer.writelnTextElement("nextObjectID", (kObjectIDBase + inObjects.size()) + "");

    final Set<Class> seenClasses = new HashSet<Class>();

    for (Map.Entry<Object, Integer> me : inObjects.entrySet()) {
      Object theObject = me.getKey();

      // Only the first object met of each runtime class yields an entity element, so ten objects
      // of two classes give two entries, in the identity map's iteration order.
      if (seenClasses.contains(theObject.getClass())) continue;
      seenClasses.add(theObject.getClass());

      final ClassDescriptor cd = inModel.getProperties(theObject.getClass());
      mSerializer.writelnEmptyElement("entity", "name",
                                      cd.getName(), "class", theObject.getClass().getName());
    }
    mSerializer.writelnEndElement();
  }

  /**
   * The declared type, not the value's class, selects the converter, after
   * BindingUtilities.noPrimitiveType. The converter's reverse direction yields the string, and a
   * type with no registered converter throws instead of falling back to toString.
   */
  protected String encodeValue(Class inType, Object inValue) throws XMLStreamException {
    Class sourceType = BindingUtilities.noPrimitiveType(inType);

    final Converter converter = getStringConverters().get(sourceType);
    if (converter != null) return (String)converter.convertReverse(inValue);
    throw new XMLStreamException ("Cannot find a converter to encode " + inValue +
        " of type " + inType + " as string.");
  }

  private void writeObjects(
      ManagedObjectModel inModel,
      Map<Object, Integer> inObjects) throws XMLStreamException {

    // Objects come out in the identity map's iteration order, not by index, so only the id
    // attribute links references to objects.
    for (Map.Entry<Object, Integer> me : inObjects.entrySet()) {
      if (!(me.getKey() instanceof ModeledObject)) {
        throw new XMLStreamException ("Attempting to write an object " + me.getKey() + " of class " +
            me.getKey().getClass() + " which is in the context but is not a managed object");
      }
      Object theObject = me.getKey();

      final ClassDescriptor cd = inModel.getProperties(theObject.getClass());
      // The element is named by the class descriptor and carries the object's index as id, which
      // other objects' idrefs point to.
      mSerializer.writelnStartElement(cd.getName(), "id", makeID(me.getValue()));

      for (Map.Entry<String, PropertyDescriptor> cdme : cd.getProperties().entrySet()) {
        final PropertyDescriptor pd = cdme.getValue();
        if (pd.isTransient() || !pd.getProperty().isReadable(theObject)) continue;

        Object theValue = pd.getProperty().getValue(theObject);
        // A null property writes nothing, so it leaves no element in the output.
        if (theValue == null) {
          continue;
        }

        final String name = cdme.getKey();
        if (pd.getRelationship() == Relationship.ATTRIBUTE) {
          mSerializer.writelnTextElement(name, encodeValue(pd.getType(), theValue));
          continue;
        }

        String theIdrefs = "";
        // A one2one target must already be in inObjects; an object outside the index fails the
        // write instead of producing a dangling reference.
        if (pd.getRelationship() == Relationship.ONE2ONE) {
          Integer id = inObjects.get(theValue);
          if (id == null) {
            throw new XMLStreamException ("Attempting to write an object " + theValue + " of class " + theValue.getClass() +
                " which is not in the context but is a target of one2one relationship \"" +
                name + "\" of object " + theObject + " of class " + theObject.getClass());
          }
          theIdrefs = makeID(id);
          mSerializer.writelnEmptyElement(name, "idrefs", theIdrefs);
        }
        else if (pd.getRelationship() == Relationship.ONE2MANY) {

          // A one2many value that is not a Collection writes nothing at all.
          if (theValue instanceof Collection) {

            if (ModeledObject.class.isAssignableFrom(pd.getType())) {
              List<String> ids = new ArrayList<String>(((Collection<?>) theValue).size());
              for (Object o : ((Collection<?>) theValue)) {
                // Null members are kept as the word null so positions in the list are preserved;
                // for example, members [x, null, y] with indexes 3 and 5 give the IDs for 3 and 5
                // with null between them, space separated.
                if (o == null) {
                  ids.add("null");
                  continue;
                }
                Integer id = inObjects.get(o);
                if (id == null) {
                  throw new XMLStreamException ("Attempting to write an object " + o + " of class " + o.getClass() +
                      " which is not in the context but is a target of one2many relationship \"" +
                      name + "\" of object " + theObject + " of class " + theObject.getClass());
                }
                ids.add(makeID(id));
              }
              theIdrefs = Misc.joinString(ids.toArray(), " ");
              if (theIdrefs.length() > 0) {
                mSerializer.writelnEmptyElement(name, "idrefs", theIdrefs);
              }
            }
            else {
              // Value collections are nested: one child per member, named after the member's
              // runtime class and holding its converted text, or an empty null element. The
              // converter is chosen once from the declared type and applied to every member.
              Class targetType = BindingUtilities.noPrimitiveType(pd.getType());
              Converter converter = getStringConverters().get(targetType);
              if (converter == null) {
                throw new XMLStreamException ("Cannot find a converter to encode values of type " +
                    pd.getType() + " as string.");
              }

              mSerializer.writelnStartElement(name);
              for (Object o : ((Collection<?>) theValue)) {
                if (o == null) {
                  mSerializer.writelnEmptyElement("null");
                }
                else {
                  mSerializer.writelnTextElement(o.getClass().getName(), (String)converter.convertReverse(o));
                }
              }
              mSerializer.writelnEndElement();
            }
          }
        }
        else {
          // This exception is unchecked, so the static writers do not turn it into an IOException,
          // though their finally blocks still close the document.
          throw new UnsupportedOperationException (
              "Unknown Relationship " + pd.getRelationship());
        }
      }

      mSerializer.writelnEndElement();
    }
  }
}
