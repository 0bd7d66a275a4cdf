/*
 * Base for sets of int indices exposed as a Set of Integer; the Object-typed methods forward to
 * int overloads that subclasses implement. IterBase gives fail-fast iteration: subclasses bump
 * mModCount on each structural change and supply cursor movement and removal.
 */
package com.cyvevia.util;

import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.NoSuchElementException;

public abstract class AbstractIndexSet extends AbstractSet<Integer> implements IndexSet
{
  protected transient int mModCount = 0;

  abstract protected class IterBase
  {
    protected int mCursor;

    protected int mExpectedModCount;

    {
      // Cursor -1 means next() has not been called yet; the mod count is snapshotted for fail-fast
      // checks.
      mCursor = -1;
      mExpectedModCount = mModCount;
    }

    public boolean hasNext()
    {
      // Valid because the cursor only moves to increasing indices.
      return mCursor < getLastIndex();
    }

    protected void checkForComodification()
    {
      if (mExpectedModCount != mModCount) throw new ConcurrentModificationException();
    }

    protected void advance()
    {
      checkForComodification();
      advanceCursor();
      // A negative cursor from advanceCursor means exhaustion; parking it past the last index
      // makes hasNext() report false afterwards.
      if (mCursor < 0) {
        mCursor = getLastIndex() + 1;
        throw new NoSuchElementException();
      }
    }

    public void remove()
    {
      if (mCursor < 0) throw new IllegalStateException();
      checkForComodification();
      // Removal needs a prior successful next() and a cursor that is not exhausted.
      if (mCursor > getLastIndex()) throw new IllegalStateException();

      removeAtCursor();
      mExpectedModCount = mModCount;
    }

    protected abstract void advanceCursor();

    protected abstract void removeAtCursor();
  }

  public boolean add(Integer o)
  {
    return add(o.intValue());
  }

  public boolean contains(Object o)
  {
    // Any Number is accepted and truncated by intValue, so 3.7 is tested as 3.
    return (o instanceof Number) && contains(((Number) o).intValue());
  }

  public boolean remove(Object o)
  {
    return (o instanceof Number) && remove(((Number) o).intValue());
  }

  public int[] toIntArray()
  {
    return toIntArray(null);
  }

  /**
   * Shallow copy; subclasses must copy their own storage.
   */
  public IndexSet clone()
  {
    try {
      return (AbstractIndexSet) super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
