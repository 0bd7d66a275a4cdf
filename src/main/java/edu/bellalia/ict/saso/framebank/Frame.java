/*
 * Represents a frame as a head name plus a list of slots, each with a token path and a value, and
 * two flags marking it as a sub- or superframe. Callers pick slots through SlotCondition filters,
 * and the static conditions decide which slots are meta, which refer to other frames, and which
 * are text. Equality, hashing and diff all use only the non-meta slots whose values are not
 * frames. Frames that differ only in meta or frame-valued slots therefore compare equal.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.util.Misc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Frame {
    public static final String kSlotNameMeta = "meta";
    public static final String kSlotNameID = "id";
    public static final String kDefaultFrameHead = "S";

    public static interface SlotCondition
    {
	public boolean isValid(Slot inObject);
    }

    private String mHead;
    /**
     * This list keeps insertion order and may hold duplicates; the query methods return sets built
     * from it.
     */
    private List<Slot> mSlots = new ArrayList<Slot>();
    private boolean mSuperframe = false;
    private boolean mSubframe = false;

    /**
     * The copy gets its own list, but that list holds the same Slot objects as the source.
     */
    public Frame(Frame anotherFrame) {
	mHead = anotherFrame.mHead;
	mSubframe = anotherFrame.mSubframe;
	mSuperframe = anotherFrame.mSuperframe;
	mSlots = new ArrayList<Slot>(anotherFrame.mSlots);
    }

    /**
     * This copies the head and flags from the other frame but takes its slots only from the given
     * iterable.
     */
    public Frame(Frame anotherFrame, Iterable<Slot> slots) {
	mHead = anotherFrame.mHead;
	mSubframe = anotherFrame.mSubframe;
	mSuperframe = anotherFrame.mSuperframe;
	for (Slot s : slots) {
	    mSlots.add(s);
	}
    }
    
    public Frame() { this(kDefaultFrameHead); }
    public Frame(String inHead) { mHead = inHead; }
    public Frame(String inHead, String[] inSlotValuePairs) {
	mHead = inHead;
	for (String svp : inSlotValuePairs) {
	    add(new Slot(svp));
	}
    }

    public boolean isSubframe() {
	return mSubframe;
    }

    public void setSubframe(boolean inSubframe) {
	mSubframe = inSubframe;
    }

    public boolean isSuperframe() {
	return mSuperframe;
    }

    public void setSuperframe(boolean inSuperframe) {
	mSuperframe = inSuperframe;
    }

    public String getHead() { return mHead; }
    public int size() { return mSlots.size(); }
    public Set<Slot> slots() { return slots(kAllSlotsCondition); }
    public Set<Slot> metaSlots() { return slots(kMetaSlotsCondition); }
    public Set<Slot> slots(TokenList inPath) { return slots(new SlotsWithPath(inPath)); }
    public Set<Slot> slots(String inPath) { return slots(Slot.newPath(inPath)); }
    public Set<Slot> nonMetaSlots() { return slots(kNonMetaSlotsCondition); }
    public Set<Slot> nonMetaNonRefSlots() { return slots(kNonMetaNonRefSlotsCondition); }
    public Set<Slot> validTextSlots() { return slots(kValidTextSlotsCondition); }

    /**
     * Each call returns a new HashSet, so changing it does not affect the frame. Slots that are
     * equal collapse into one, and the insertion order is lost.
     */
    public Set<Slot> slots(SlotCondition inCondition) {
	Set<Slot> collection = new HashSet<Slot>();
	for (Slot s : mSlots) {
	    if (inCondition.isValid(s)) collection.add(s);
	}
	return collection;
    }

    public Set<String> slotsAsStrings(SlotCondition inCondition) {
	Set<String> collection = new HashSet<String>();
	for (Slot s : mSlots) {
	    if (inCondition.isValid(s)) collection.add(s.toString());
	}
	return collection;
    }

    /**
     * These are the non-meta slots whose values are not frames. equals, hashCode and diff all
     * depend on this selection.
     */
    private Set<Slot> comparableSlots() { return slots(kNonMetaNonRefSlotsCondition); }

    public DiffResult<Slot> diff(Frame inFrame) {
        return new DiffResult<Slot>(comparableSlots(), inFrame.comparableSlots());
    }

    public void add(Slot inSlot) { 
	mSlots.add(inSlot);
    }

    public void set(String[] inPath, Object inValue) {
	mSlots.add(new Slot(inPath, inValue));
    }

    /**
     * With head "S" and a slot printing as "a=1", this gives "s.a=1 ". The slot order follows the
     * set's iteration order.
     */
    public String toNLUString() {
	StringBuffer sb = new StringBuffer();
	for (Slot s : slots()) {
	    sb.append(getHead().toLowerCase()).append(".").append(s).append(" ");
	}
	return sb.toString();
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (Slot s : slots()) {
	    sb.append("<").append(getHead()).append(">.").append(s).append("\n");
	}
	return sb.toString();
    }

    /**
     * Slots are compared as sets of comparable slots, so the list order and any meta or
     * frame-valued slots are ignored.
     */
    public boolean equals(Object o) {
	if (this == o) return true;
	if (o == null || !(o instanceof Frame)) return false;

	Frame frame = (Frame)o;

	return
	    (mSubframe == frame.mSubframe)
	    &&
	    (mSuperframe == frame.mSuperframe)
	    &&
	    Misc.equals(mHead, frame.mHead)
	    &&
	    (mSlots == null ? frame.mSlots == null : comparableSlots().equals(frame.comparableSlots()))
	    ;
    }

    /**
     * This checks only the comparable slots and ignores the head and both flags.
     */
    public boolean hasSameSlots(Object o) {
	if (this == o) return true;
	if (o == null || !(o instanceof Frame)) return false;
	Frame frame = (Frame)o;
	return
	    (mSlots == null ? frame.mSlots == null : comparableSlots().equals(frame.comparableSlots()))
	    ;
    }

    /**
     * This uses the same fields and slot selection as equals, so frames that are equal get the
     * same hash.
     */
    public int hashCode() {
	int result;
	result = (mHead != null ? mHead.hashCode() : 0);
	result = 29 * result + (mSlots != null ? comparableSlots().hashCode() : 0);
	result = 29 * result + (mSuperframe ? 1 : 0);
	result = 29 * result + (mSubframe ? 1 : 0);
	return result;
    }

    public static final SlotCondition kAllSlotsCondition = new SlotCondition() {
	    public boolean isValid(Slot inObject) { return true; }
	};

    public static final SlotCondition kMetaSlotsCondition = new SlotCondition() {
	    // A slot is meta when the first token of its path is "meta".
	    public boolean isValid(Slot inObject) { return inObject.getPath().getToken(0).equals(kSlotNameMeta); }
	};

    public static class SlotsWithPath implements SlotCondition
    {
        private TokenList mTokenList;
	public SlotsWithPath(TokenList inTokenList) {
	    mTokenList = inTokenList;
	}

	public boolean isValid(Slot inObject) {
	    return inObject.getPath().equals(mTokenList);
	}
    }


    public static final SlotCondition kNonMetaSlotsCondition = new SlotCondition() {
	    public boolean isValid(Slot inObject) { return !inObject.getPath().getToken(0).equals(kSlotNameMeta); }
	};

    public static final SlotCondition kNonMetaNonRefSlotsCondition = new SlotCondition() {
	    public boolean isValid(Slot inObject) { 
		return
		    ! inObject.getPath().getToken(0).equals(kSlotNameMeta)
		    &&
		    ! (inObject.getValue() instanceof Frame);
	    }
	};

    /**
     * This accepts non-meta slots, plus the one meta path of exactly two tokens "meta", "id".
     * Either way, the value must not be a frame.
     */
    public static final SlotCondition kValidTextSlotsCondition = new SlotCondition() {
	    public boolean isValid(Slot inObject) { 
		return
		    ( ! inObject.getPath().getToken(0).equals(kSlotNameMeta)
		      || 
		      (inObject.getPath().size() == 2 && inObject.getPath().getToken(1).equals(kSlotNameID))
		       )
		    &&
		    ! (inObject.getValue() instanceof Frame);
	    }
	};

}
