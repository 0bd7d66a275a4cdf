/*
 * Uses a list of objects as a stream: each write call stores one boxed value, string or byte array
 * as one list element at mPointer. Each read call returns the element at mPointer, cast or
 * converted to the requested type. Reads and writes share that single cursor, so written data is
 * read back only after reset: writeInt(5), writeUTF("a"), reset(), then readInt() gives 5 and
 * readUTF() gives "a". A write at the cursor replaces an existing element, and a write at the end
 * appends.
 */
package com.cyvevia.io;

import com.cyvevia.util.Misc;
import com.cyvevia.util.model.ListFilter;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

public class ObjectStreamList extends ListFilter<Object> implements ObjectInput, ObjectOutput {

	private static final long serialVersionUID = -2042021988691188064L;

	/**
	 * Index of the next element to read or overwrite; skip keeps it between 0 and size().
	 */
	private int mPointer = 0;
	
	public ObjectStreamList() {
	}

	public ObjectStreamList(List<Object> inObjects) {
		super(inObjects);
	}

	/**
	 * Lets methods that declare only IOException read an element. readObject's signature also
	 * declares ClassNotFoundException, and that case is passed to Misc.makeIOException, whose
	 * result is thrown.
	 */
	private Object myReadObject() throws IOException {
		try {
			return readObject();
		} catch (ClassNotFoundException ex) {
			throw Misc.makeIOException(ex);
		}
	}

	@Override
	public int available() throws IOException {
		// Counts remaining elements, not bytes, and is never below zero.
		int delta = size() - mPointer;
		return delta > 0 ? delta : 0;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		// At the end of the list a null is appended so that set has a slot to fill; inside the
		// list the element is overwritten and the elements after it are kept.
		if (mPointer >= size()) 
			while (mPointer >= size())
				add(null);		
		set(mPointer++, obj);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// One element holds one written byte array, and up to len bytes from its start are copied.
		// Any further bytes of that element are not returned by later reads: a 5-byte element read
		// with len 3 returns 3, and the cursor moves past the whole element.
		byte[] copy = (byte[]) myReadObject();
		len = Math.min(len, copy.length);
		System.arraycopy(copy, 0, b, off, len);
		return len;
	}

	@Override
	public Object readObject() throws ClassNotFoundException, IOException {
		// At or past the end, EOFException is thrown and the cursor stays where it is.
		if (mPointer >= size())
			throw new EOFException();
		return get(mPointer++);
	}

	@Override
	public long skip(long n) throws IOException {
		// The target is clamped to 0..size() in long arithmetic, so a negative n moves back. With
		// the pointer at 2 and size 5, skip(10) returns 3 and skip(-4) returns -2.
		long delta = Math.max(Math.min(mPointer + n, size()), 0) - mPointer;
		mPointer += delta;
		return delta;
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		// Reads element after element until len bytes are in; past the last element read throws
		// EOFException.
		for (int n; len > 0; off += n, len -= n)
			n = read(b, off, len);
    }

	@Override
	public int skipBytes(int n) throws IOException {
		return (int) skip(n);
	}

	public void flush() throws IOException {
		// nothing to do
	}	
	
	public void reset() throws IOException {
		mPointer = 0;
	}
	
	@Override
	public int read() throws IOException {
		return readByte();
    }

	@Override
	public int read(byte[] b) throws IOException {
	    return read(b, 0, b.length);
    }

	@Override
	public boolean readBoolean() throws IOException {
	    // Each element is cast, so an element of another type throws ClassCastException, and a
	    // null element, such as padding from writeObject, throws NullPointerException on unboxing.
	    return (Boolean) myReadObject();
    }

	@Override
    public byte readByte() throws IOException {
	    return ((Number) myReadObject()).byteValue();
    }

	@Override
	public char readChar() throws IOException {
	    Object value = myReadObject();
	    // writeChar stores an Integer, so the Number branch reads what it wrote; a Character
	    // element added to the list directly is returned as is.
	    return value instanceof Character ? (Character) value : (char) ((Number) value).intValue();
    }

	@Override
	public double readDouble() throws IOException {
	    return ((Number) myReadObject()).doubleValue() ;
    }

	@Override
	public float readFloat() throws IOException {
	    return ((Number) myReadObject()).floatValue() ;
    }

	@Override
	public int readInt() throws IOException {
	    return ((Number) myReadObject()).intValue() ;
    }

	@SuppressWarnings("deprecation")
    @Override
	public String readLine() throws IOException {
	    return (String) myReadObject() ;
    }

	@Override
	public long readLong() throws IOException {
	    return ((Number) myReadObject()).longValue() ;
    }

	@Override
	public short readShort() throws IOException {
	    return ((Number) myReadObject()).shortValue() ;
    }

	@Override
	public int readUnsignedByte() throws IOException {
	    // Returns the stored number's int value unchanged, with no masking to 0..255.
	    return readInt() ;
    }

	@Override
	public int readUnsignedShort() throws IOException {
	    return readInt() ;
    }

	@Override
	public String readUTF() throws IOException {
	    return (String) myReadObject() ;
    }

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);		
	}

	@Override
	public void write(int b) throws IOException {
		// Stored as an Integer, so readByte or read() later yields its byteValue.
		writeObject(b);
    }

	@Override
	public void writeBoolean(boolean v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeByte(int v) throws IOException {
		writeObject(v);
    }

	@Override
    public void writeBytes(String s) throws IOException {
		writeObject(s);
    }

	@Override
	public void writeChar(int v) throws IOException {
		writeObject(v);
    }

	@Override
    public void writeChars(String s) throws IOException {
		writeObject(s);
    }

	@Override
	public void writeDouble(double v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeFloat(float v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeInt(int v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeLong(long v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeShort(int v) throws IOException {
		writeObject(v);
    }

	@Override
	public void writeUTF(String str) throws IOException {
		writeObject(str);
    }

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The slice is copied into a new array, so later changes to b do not alter the stored
		// element.
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
	    writeObject(copy);
    }	
}
