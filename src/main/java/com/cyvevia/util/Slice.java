/*
 * Presents chosen elements of another list as a list of their own: position i maps to source index
 * mIndexes[i], so indexes {2,0} make get(0) return source.get(2). Reads and writes go through to
 * the source, and size is the index count, or 0 when either reference is null.
 */
package com.cyvevia.util;

import java.util.AbstractList;
import java.util.List;

public class Slice<C> extends AbstractList<C>
{
	private List<C> mSource;
	private int [] mIndexes;

	public Slice(List<C> inSource)
		{ this(inSource, new int[0]); }
	public Slice(List<C> inSource, int[] inIndexes)
		{ mSource = inSource; mIndexes = inIndexes; }
	
	public int [] getIndexes()				{ return mIndexes; }
	public void setIndexes(int [] inSet)	{ mIndexes = inSet; }
	
	public List<C> getSource()				{ return mSource; }
	public void setSource(List<C> inSet)	{ mSource = inSet; }
	
	public C get(int index)
		{ return getSource().get(getIndexes()[index]); }
	public int size()
		{ return getSource() == null || getIndexes() == null ? 0 : getIndexes().length; }
	public C set(int index, C element)
		{ return getSource().set(getIndexes()[index], element); }
}
