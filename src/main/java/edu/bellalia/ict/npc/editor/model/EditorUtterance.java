/*
 * Holds one editable, persistent utterance: its text, ID, speaker, timestamps, script, URL,
 * estimation scores, links and per-category annotation tokens. Each setter compares the old and
 * new value and, only on a change, wraps the assignment in willChange/didChange notifications for
 * that property key. The links list is observable, and a listener installed in the constructor
 * turns additions and removals into linkCount change events. Annotations live in a lazily created
 * managed map keyed by category ID, and that map is moved along with the utterance whenever it
 * joins a different managed object context. getScriptMap merges persistent property values with
 * annotation token IDs.
 */
package edu.bellalia.ict.npc.editor.model;

import com.cyvevia.af.model.DependentProperties;
import com.cyvevia.af.model.ManagedMap;
import com.cyvevia.af.model.ManagedObject;
import com.cyvevia.af.model.ManagedObjectContext;
import com.cyvevia.util.IndexSet;
import com.cyvevia.util.Misc;
import com.cyvevia.util.NumberVector;

import edu.bellalia.ict.dialog.model.Category;
import edu.bellalia.ict.dialog.model.Speaker;
import edu.bellalia.ict.dialog.model.Token;
import edu.bellalia.ict.dialog.model.Utterance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

import org.jdesktop.observablecollections.ObservableList;
import org.jdesktop.observablecollections.ObservableListListener;

@Entity
public class EditorUtterance extends ManagedObject implements Utterance
{
  public static final String kPropertyTokenizedText = "tokenizedText";
  public static final String kPropertyShortText = "shortText";
  public static final String kPropertyModified = "modified";
  public static final String kPropertyURL = "URL";
  public static final String kPropertyScript = "script";
  public static final String kPropertyLinks = "links";
  public static final String kPropertyLinkCount = "linkCount";
  public static final String kPropertyEstimations = "estimations";
  public static final String kPropertyIndex = "index";
  public static final String kClassifierTag = "npc";
  public static final String kOutputTag = "out";
  
  public static final String kTextError = "textError";
  public static final String kScriptError = "scriptError";

  private int mIndex;
  /**
   * A null short text means getShortText falls back to the full text.
   */
  private String mText = "", mShortText = null;
  private String mID;
  private String mTokenizedText = "";
  private Date mModified;
  private Speaker mSpeaker;
  
  // Observable so that changes to the list can report link count changes
  private List<Link> mLinks = 
    this.<Link>createObservableList(
      new ArrayList<Link>(), kPropertyLinks);
  
  /**
   * Null until setEstimations receives a non-null array, and the index-based edit methods do
   * nothing while it is null.
   */
  private NumberVector.Float mEstimations;
  private String mURL;
  
  /**
   * Keyed by category ID, so each category holds at most one token; created only on first call to
   * getAnnotations.
   */
  private Map<String, Token> mAnnotations;
  /**
   * Stays null until the first addError, so utterances without errors carry no map.
   */
  private Map<String, Exception> mErrors = null;
  private String mScript = null;

  
  /**
   * Rejects only null; an empty string passes.
   */
  public static void checkTokenizedString (String inTokenizedString)
  {
    if (inTokenizedString == null)
      throw new NullPointerException ("Tokenized text cannot be null");
  }
  
  public EditorUtterance (String inText, String inID,
    Speaker inSpeaker, Date inModified)
  {
    ((ObservableList) getLinks ()).addObservableListListener (new ObservableListListener ()
    {
      public void listElementPropertyChanged (ObservableList inList, int inIndex)
      {
      }

      public void listElementReplaced (ObservableList inList, int inIndex,
        Object inOldElement)
      {
      }

      public void listElementsAdded (ObservableList inList, int inIndex,
        int inLength)
      {
        // The list already holds the new elements, so the old count is derived: with 2 links and 3
        // added, size is 5 and the event reports 2 to 5.
        firePropertyChange (kPropertyLinkCount,
          getLinkCount () - inLength, getLinkCount ());
      }

      public void listElementsRemoved (ObservableList inList, int inIndex,
        List inOldElements)
      {
        // The elements are already gone, so the old count adds them back: with 5 links and 2
        // removed, the event reports 5 to 3.
        firePropertyChange (kPropertyLinkCount,
          getLinkCount () + inOldElements.size (), getLinkCount ());
      }
    
    });

    setText (inText);
    setID (inID);
    setSpeaker (inSpeaker);
    setModified (inModified);
  }
  
  public EditorUtterance ()
  {
    // Text starts as "" and matches the field default, so setText fires nothing, while the ID
    // changes from null to "" and does fire.
    this ("", "", null, null);
  }

  @Basic
  @Transient
  public Map<String, Exception> getErrors ()
  {
    // When no error was ever added, the shared immutable empty map is returned, so callers must
    // record errors through addError, not through this map.
    return mErrors == null ? Collections.<String, Exception>emptyMap () : mErrors;
  }
  
  public Exception removeError (String inKey)
  {
    if (mErrors == null) return null;
    // Returns the removed exception, or null when the key was absent or no errors exist.
    return mErrors.remove (inKey);
  }
  
  public void addError (String inKey, Exception inError)
  {
    if (mErrors == null) mErrors = new HashMap<String, Exception> ();
    mErrors.put (inKey, inError);
  }
  
  @Basic
  @Transient
  public int getIndex ()
  {
    return mIndex;
  }

  /**
   * Marked transient, so the index is not persisted and only notifies observers.
   */
  public void setIndex (int inIndex)
  {
    if (mIndex != inIndex)
    {
        willChangeValueForProperty (kPropertyIndex);
        this.mIndex = inIndex;
        didChangeValueForProperty (kPropertyIndex);
    }
  }

  @Basic
  @Transient
  public String getTokenizedText()
  {
    return this.mTokenizedText;
  }
  
  public void setTokenizedText(String inTokenizedText)
  {
    if (!Misc.equals(this.mTokenizedText, inTokenizedText)) {
      willChangeValueForProperty(kPropertyTokenizedText);
      this.mTokenizedText = inTokenizedText;
      didChangeValueForProperty(kPropertyTokenizedText);
    }
  }

  @Basic
  public Date getModified ()
  {
    return mModified;
  }

  public void setModified (Date inModified)
  {
    if (!Misc.equals(this.mModified, inModified))
    {
        willChangeValueForProperty (kPropertyModified);
        this.mModified = inModified;
        didChangeValueForProperty (kPropertyModified);
    }
  }

  @OneToOne
  @Override
  public Speaker getSpeaker ()
  {
    return mSpeaker;
  }

  @Override
  public void setSpeaker(Speaker inSpeaker)
  {
    // The type check comes before the equality test, so passing any non-Person speaker throws even
    // if it equals the current one; null is allowed.
    if ((inSpeaker != null) && (!(inSpeaker instanceof Person)))
      throw new IllegalArgumentException(
        "EditorUtterance requires Person class as parameter for speaker property");
    if (!Misc.equals(this.mSpeaker, inSpeaker)) {
      willChangeValueForProperty("speaker");
      this.mSpeaker = inSpeaker;
      didChangeValueForProperty("speaker");
    }
  }

  @Basic
  public String getID ()
  {
    return mID;
  }

  public void setID (String inInstanceID)
  {
    if (!Misc.equals(this.mID, inInstanceID))
    {
        willChangeValueForProperty ("ID");
        this.mID = inInstanceID;
        didChangeValueForProperty ("ID");
    }
  }
  
  @Basic
  public String getURL()
  {
    return mURL;
  }

  public void setURL(String inURL)
  {
    if (!Misc.equals(this.mURL, inURL)) {
      willChangeValueForProperty(kPropertyURL);
      this.mURL = inURL;
      didChangeValueForProperty(kPropertyURL);
    }
  }

  @Basic
  public String getScript ()
  {
    return mScript;
  }

  public void setScript (String inScript)
  {
    if (!Misc.equals(this.mScript, inScript)) {
      willChangeValueForProperty(kPropertyScript);
      this.mScript = inScript;
      didChangeValueForProperty(kPropertyScript);
    }
  }

  @Basic
  @Transient
  public String getShortText ()
  {
    // Returns the full text until a short text is set, and setting null restores that fallback.
    return mShortText == null ? getText () : mShortText;
  }

  public void setShortText (String inShortText)
  {
    if (!Misc.equals(this.mShortText, inShortText)) {
      willChangeValueForProperty (kPropertyShortText);
      this.mShortText = inShortText;
      didChangeValueForProperty (kPropertyShortText);
    }
  }

  @Basic
  @DependentProperties(kPropertyShortText)
  @Override
  public String getText ()
  {
    return mText;
  }

  public void setText(String inText)
  {
    if (!Misc.equals(this.mText, inText)) {
      willChangeValueForProperty("text");
      this.mText = inText;
      didChangeValueForProperty("text");
    }
  }

  @Basic
  @Transient
  public float[] getEstimations ()
  {
    return mEstimations == null ? null : mEstimations.asFloatArray ();
  }

  public void setEstimations (float[] inEstimations)
  {
    // Compares against the current array, so passing null while no estimations exist, or an equal
    // array, fires no notification.
    if (!Arrays.equals(inEstimations, getEstimations ())) 
    {
      willChangeValueForProperty (kPropertyEstimations);
      this.mEstimations = inEstimations == null ?
        null : new NumberVector.Float (inEstimations, inEstimations.length);
      didChangeValueForProperty (kPropertyEstimations);
    }
  }

  /**
   * These index-based edits change the vector in place and send no property-change notification,
   * unlike setEstimations.
   */
  public void addEstimationsAtIndexes (
    final IndexSet inIndexes, final float [] inValues)
  {
    if (mEstimations != null)
      mEstimations.add (inIndexes, inValues);
  }

  public void setEstimationsAtIndexes (
    final IndexSet inIndexes, final float [] inValues)
  {
    if (mEstimations != null)
      mEstimations.set (inIndexes, inValues);
  }

  public void removeEstimationsAtIndexes (final IndexSet inIndexes)
  {
    if (mEstimations != null)
      mEstimations.remove (inIndexes);
  }
  
  @Basic
  @Transient
  public int getLinkCount ()
  {
    List <Link> links = this.getLinks ();
    // The null check treats a missing list as zero links.
    return links == null ? 0 : links.size ();
  }

  @OneToMany
  @DependentProperties (kPropertyLinkCount)
  public List<Link> getLinks ()
  {
    return mLinks;
  }

  // Annotation Methods
  public boolean hasAnnotations()
  {
    return mAnnotations != null && mAnnotations.size () > 0;
  }

  @OneToOne
  public Map<String, Token> getAnnotations()
  {
    // The map is created on demand and registered only if a context already exists;
    // setManagedObjectContext registers it when one is attached later.
    if (mAnnotations == null) {
      ManagedMap <String, Token> annotations = 
        ManagedMap.<String, Token>createNoNullInstance ();
      if (getManagedObjectContext () != null)
        getManagedObjectContext ().insertObject (annotations);
      mAnnotations = annotations;
    }
    return mAnnotations;
  }

  @Override
  protected void setManagedObjectContext (
    ManagedObjectContext inManagedObjectContext)
  {
    // Returning early for the same context avoids deleting and reinserting the annotations map.
    if (getManagedObjectContext () == inManagedObjectContext) return;
    
    // The map must be deleted from the old context before super switches contexts, because
    // getManagedObjectContext returns the new one afterwards.
    if (getManagedObjectContext () != null && mAnnotations != null)
      getManagedObjectContext ().deleteObject ((ManagedObject) mAnnotations);

    super.setManagedObjectContext (inManagedObjectContext);

    if (getManagedObjectContext () != null && mAnnotations != null)
      getManagedObjectContext ().insertObject ((ManagedObject) mAnnotations);
  }

  public boolean hasAnnotation(Token inToken)
  {
    // Uses identity, so this is true only when this exact token instance is stored for its
    // category, not an equal copy.
    return (hasAnnotations()) && 
      (getAnnotations().get(inToken.getCategory().getID()) == inToken);
  }

  public boolean hasAnnotation(Category inCategory)
  {
    // Checks the category slot only, whatever token fills it.
    return (hasAnnotations()) && 
      (getAnnotations().get(inCategory.getID()) != null);
  }

  public Token getAnnotation(Category inCategory)
  {
    // Checking hasAnnotations first avoids creating an empty map just to look something up.
    return hasAnnotations() ? getAnnotations().get(inCategory.getID()) : null;
  }

  public void addAnnotation(Token inToken)
  {
    if (inToken == null) return;
    // Replaces any token already stored for the same category.
    getAnnotations().put(inToken.getCategory().getID(), inToken);
  }

  public void removeAnnotation(Token inToken)
  {
    // Removes only when the stored token is this exact instance, so a different token of the same
    // category is left in place.
    if ((inToken == null) || (!hasAnnotation(inToken))) return;
    mAnnotations.remove(inToken.getCategory().getID());
  }

  public void removeAnnotation(Category inCategory)
  {
    if ((inCategory == null) || (!hasAnnotation(inCategory))) return;
    mAnnotations.remove(inCategory.getID());
  }

  public Iterable<Token> getAllAnnotations()
  {
    // Returns an empty list rather than creating the map when nothing is annotated.
    return hasAnnotations() ? getAnnotations().values() : 
      Collections.<Token>emptyList();
  }

  public void addAnnotations(Utterance inSource)
  {
    // Tokens from the source overwrite this utterance's tokens of the same categories, and others
    // are kept.
    if (inSource.hasAnnotations())
      getAnnotations().putAll(inSource.getAnnotations());
  }

  @Override
  public String toString() {
    // Produces a string such as "[speaker,{map}]:text", leaving the braces out when there are no
    // annotations.
    return "[" + getSpeaker() + "," + 
      (hasAnnotations() ? getAnnotations().toString() : "")
      + "]:" + getText ();
  }
  
  /**
   * Return properties and annotations as map to complete a script.
   * 
   * @return Map from strings to Object. Persistent properties map to their
   *         values; each annotation maps its category ID to its token ID.
   */
  public Map<String, Object> getScriptMap() 
  {
    Map<String, Object> objectMap =
      getValuesForProperties(getPersistentAttributes());
    // Annotation entries are put after the property values, so a category ID that matches a
    // property name replaces that property's value in the map.
    for (Token t : getAllAnnotations()) {
      objectMap.put (t.getCategory ().getID (), t.getID ());
    }
    return objectMap;
  }
}
