/*
 * Two-dimensional grid of numbers stored row by row in the flat NumberVector data, with Byte and
 * Float variants. mRowLength is the number of cells per row, which is the column count.
 * mColumnLength is the number of cells per column, which is the row count. Row and column edits
 * first turn row or column numbers into flat positions. They then pass those positions to the
 * inherited add or remove while adjusting the dimensions.
 */
package com.cyvevia.util;

import java.util.Arrays;

public abstract class Matrix extends NumberVector {

	private int mColumnLength;
	private int mRowLength;

	protected Matrix(Class inElementClass, int inRowLength, int inColumnLength) {
		super(inElementClass, inRowLength * inColumnLength);
		mRowLength = inRowLength;
		mColumnLength = inColumnLength;
	}

	public int getRowLength() {
		return mRowLength;
	}

	public int getColumnLength() {
		return mColumnLength;
	}

	/**
	 * Row-major position: with 3 cells per row, column 1 of row 1 is 1*3+1 = 4.
	 * columnIndexForListIndex and rowIndexForListIndex invert it with 4%3 = 1 and 4/3 = 1.
	 */
	public final int index(int inColumnIndex, int inRowIndex) {
		return inRowIndex * getRowLength() + inColumnIndex;
	}

	public final int columnIndexForListIndex(int inIndex) {
		return inIndex % getRowLength();
	}

	public final int rowIndexForListIndex(int inIndex) {
		return inIndex / getRowLength();
	}

	void eraseInterval(int offset, int i) {
	}

	/**
	 * Collects every cell of each given column; in a grid of 3 columns and 2 rows, column 1 gives
	 * positions 1 and 4.
	 */
	public IndexSet indexesForColumnsAtIndexes(IndexSet inIndexes) {
		IndexSet indexes = new BitIndexSet();
		int rc = getColumnLength();
		int cc = getRowLength();
		for (int i : inIndexes) {
			for (int j = 0; j < rc; j++)
				indexes.add(j * cc + i);
		}
		return indexes;
	}

	public IndexSet indexesForRowsAtIndexes(IndexSet inIndexes) {
		IndexSet indexes = new BitIndexSet();
		int cc = getRowLength();
		for (int i : inIndexes) {
			indexes.addAll(i * cc, (i + 1) * cc);
		}
		return indexes;
	}

	/**
	 * The row length grows before the positions are computed, so they address the new column cells
	 * in the widened layout.
	 */
	public IndexSet addColumns(IndexSet inIndexes) {
		mRowLength += inIndexes.size();
		IndexSet indexes = indexesForColumnsAtIndexes(inIndexes);
		add(indexes);
		return indexes;
	}

	/**
	 * The positions are computed before the row length shrinks, so they address the existing cells
	 * of the old layout.
	 */
	public IndexSet removeColumns(IndexSet inIndexes) {
		IndexSet indexes = indexesForColumnsAtIndexes(inIndexes);
		mRowLength -= inIndexes.size();
		remove(indexes);
		return indexes;
	}

	/**
	 * Row positions depend only on the row length, so computing them before the column length
	 * grows gives the same result.
	 */
	public IndexSet addRows(IndexSet inIndexes) {
		IndexSet indexes = indexesForRowsAtIndexes(inIndexes);
		mColumnLength += inIndexes.size();
		add(indexes);
		return indexes;
	}

	public IndexSet removeRows(IndexSet inIndexes) {
		IndexSet indexes = indexesForRowsAtIndexes(inIndexes);
		mColumnLength -= inIndexes.size();
		remove(indexes);
		return indexes;
	}

	public static class Byte extends Matrix {

		/**
		 * The first argument becomes the row length and the second the column length, so new
		 * Byte(3, 2) has 3 columns and 2 rows.
		 */
		public Byte(int inColumnCount, int inRowCount) {
			super(byte.class, inColumnCount, inRowCount);
		}

		public final byte[] asByteArray() {
			return (byte[]) getData();
		}

		public void set(IndexSet inIndexes, byte inValue) {
			byte[] vals = asByteArray();
			for (int i : inIndexes)
				vals[i] = inValue;
		}

		/**
		 * Returns the value previously stored at that cell.
		 */
		public byte set(int inColumnIndex, int inRowIndex, byte inValue) {
			int index = index(inColumnIndex, inRowIndex);
			byte[] vals = asByteArray();
			byte val = vals[index];
			vals[index] = inValue;
			return val;
		}

		public void set(byte inValue) {
			Arrays.fill(asByteArray(), inValue);
		}

		public byte get(int inColumnIndex, int inRowIndex) {
			return asByteArray()[index(inColumnIndex, inRowIndex)];
		}

		public byte[] getColumn(int inIndex) {
			return (byte[]) getAll(indexesForColumnsAtIndexes(new BitIndexSet(
					inIndex)));
		}

		public byte[] getRow(int inIndex) {
			return (byte[]) getAll(indexesForRowsAtIndexes(new BitIndexSet(
					inIndex)));
		}

		public void set(IndexSet inIndexes, byte[] inValue) {
			super.setAll(inIndexes, inValue);
		}

		public void setColumn(int inIndex, byte[] inValue) {
			set(indexesForColumnsAtIndexes(new BitIndexSet(inIndex)), inValue);
		}

		public void setRow(int inIndex, byte[] inValue) {
			set(indexesForRowsAtIndexes(new BitIndexSet(inIndex)), inValue);
		}

	}

	public static class Float extends Matrix {

		/**
		 * Uses the same layout as Byte: new Float(3, 2) has 3 columns and 2 rows.
		 */
		public Float(int inColumnCount, int inRowCount) {
			super(float.class, inColumnCount, inRowCount);
		}

		public final float[] asFloatArray() {
			return (float[]) getData();
		}

		public void set(IndexSet inIndexes, float inValue) {
			float[] vals = asFloatArray();
			for (int i : inIndexes)
				vals[i] = inValue;
		}

		public float set(int inColumnIndex, int inRowIndex, float inValue) {
			int index = index(inColumnIndex, inRowIndex);
			float[] vals = asFloatArray();
			float val = vals[index];
			vals[index] = inValue;
			return val;
		}

		public void set(float inValue) {
			Arrays.fill(asFloatArray(), inValue);
		}

		public float get(int inColumnIndex, int inRowIndex) {
			return asFloatArray()[index(inColumnIndex, inRowIndex)];
		}

		public float[] getColumn(int inIndex) {
			return (float[]) getAll(indexesForColumnsAtIndexes(new BitIndexSet(
					inIndex)));
		}

		public float[] getRow(int inIndex) {
			return (float[]) getAll(indexesForRowsAtIndexes(new BitIndexSet(
					inIndex)));
		}

		public void set(IndexSet inIndexes, float[] inValue) {
			super.setAll(inIndexes, inValue);
		}

		public void setColumn(int inIndex, float[] inValue) {
			set(indexesForColumnsAtIndexes(new BitIndexSet(inIndex)), inValue);
		}

		public void setRow(int inIndex, float[] inValue) {
			set(indexesForRowsAtIndexes(new BitIndexSet(inIndex)), inValue);
		}

	}

}
