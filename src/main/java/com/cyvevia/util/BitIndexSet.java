/*
 * IndexSet backed by java.util.BitSet, in which index i is present exactly when bit i is set.
 * Mutators bump mModCount only when something changes, so open iterators fail fast. Both iterators
 * share BitSetIterBase, which walks set bits with nextSetBit; Iter yields values, while EntryIter
 * yields itself as a reusable entry holding position and value.
 */
package com.cyvevia.util;

import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;

public class BitIndexSet extends AbstractIndexSet
{
  private BitSet mBitSet = new BitSet();

  public BitIndexSet()
  {
  }

  public BitIndexSet(int v)
  {
    mBitSet.set(v);
  }

  /**
   * Sets the half-open range, e.g. (3,2) gives {3,4}; BitSet rejects negative indices.
   */
  public BitIndexSet(int inOffset, int inLength)
  {
    mBitSet.set(inOffset, inOffset + inLength);
  }

  public BitIndexSet(int[] inValues)
  {
    for (int i : inValues)
      mBitSet.set(i);
  }

  public void clear()
  {
    // Bumps the mod count so open iterators fail on their next step.
    mBitSet = new BitSet();
    mModCount++;
  }

  public Iterator<Integer> iterator()
  {
    return new Iter();
  }

  public int size()
  {
    return mBitSet.cardinality();
  }

  public boolean add(int o)
  {
    if (mBitSet.get(o)) return false;
    mBitSet.set(o);
    mModCount++;
    return true;
  }

  public boolean contains(int o)
  {
    return mBitSet.get(o);
  }

  public boolean remove(int o)
  {
    if (!mBitSet.get(o)) return false;
    mBitSet.clear(o);
    mModCount++;
    return true;
  }

  /**
   * inLastIndex is exclusive: (2,5) is true when 2, 3 and 4 are all present, and an empty range is
   * true.
   */
  public boolean containsAll(int inFirstIndex, int inLastIndex)
  {
    return mBitSet.get(inFirstIndex, inLastIndex).cardinality() == inLastIndex - inFirstIndex;
  }

  public boolean addAll(int inFirstIndex, int inLastIndex)
  {
    if (containsAll(inFirstIndex, inLastIndex)) return false;
    mBitSet.set(inFirstIndex, inLastIndex);
    mModCount++;
    return true;
  }

  /**
   * For a BitIndexSet a bitwise AND is used, and the result reports whether bits were lost by
   * comparing with a snapshot. Other sets use the generic element-by-element retainAll.
   */
  public boolean retainAll(IndexSet inIndexSet)
  {
    if (inIndexSet instanceof BitIndexSet) {
      BitSet previous = (BitSet) mBitSet.clone();
      mBitSet.and(((BitIndexSet) inIndexSet).mBitSet);
      mModCount++;
      return !mBitSet.equals(previous);
    }
    else
      return super.retainAll((Collection) inIndexSet);
  }

  public IndexSet clone()
  {
    BitIndexSet copy = (BitIndexSet) super.clone();
    copy.mBitSet = (BitSet) mBitSet.clone();
    return copy;
  }

  /**
   * Reuses a only when its length equals size() exactly, then fills it in ascending order.
   */
  public int[] toIntArray(int[] a)
  {
    if (a == null || a.length != size()) a = new int[size()];
    int idx = mBitSet.nextSetBit(0);
    for (int i = 0; i < a.length; i++, idx = mBitSet.nextSetBit(idx + 1))
      a[i] = idx;
    return a;
  }

  public int getFirstIndex()
  {
    return mBitSet.nextSetBit(0);
  }

  /**
   * Returns -1 for an empty set, so hasNext() is false immediately.
   */
  public int getLastIndex()
  {
    return mBitSet.length() - 1;
  }

  public Iterable<IndexSet.Entry> entries()
  {
    return new Iterable<IndexSet.Entry>() {
      public Iterator<IndexSet.Entry> iterator()
      {
        return new EntryIter();
      }
    };
  }

  private class BitSetIterBase extends IterBase
  {
    protected void advanceCursor()
    {
      // nextSetBit returns -1 when no bit is left, which advance() treats as exhaustion.
      mCursor = mBitSet.nextSetBit(mCursor + 1);
    }

    protected void removeAtCursor()
    {
      // Clears the bit without bumping mModCount, so this iterator's snapshot stays valid.
      mBitSet.clear(mCursor);
    }
  }

  protected class Iter extends BitSetIterBase implements Iterator<Integer>
  {
    protected Iter()
    {
    }

    public Integer next()
    {
      advance();
      return mCursor;
    }
  }

  /**
   * next() returns this same object, so an entry is valid only until the following call. index is
   * the 0-based position and value the bit index, e.g. {4,9} yields (0,4) then (1,9).
   */
  protected class EntryIter extends BitSetIterBase implements Iterator<IndexSet.Entry>, IndexSet.Entry
  {
    protected int mIndex = -1;

    protected EntryIter()
    {
    }

    public IndexSet.Entry next()
    {
      advance();
      mIndex++;
      return this;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    public int index()
    {
      return mIndex;
    }

    public int value()
    {
      return mCursor;
    }
  }
}
