package com.cyvevia.util;

/**
* Use this call to create other classes which access native methods
* in order to save their state in C++
*/

public class NativePointer
{
  /**
  * in order to be accessed through native code, this variable
  * must not be final or otherwise static/initialized
  */
  private transient int mPointer = 0;
  /**
   * Both fields are transient, so serialization in a Serializable subclass leaves them out.
   */
  private transient boolean mDisposable = true;

  /**
  * returns the memory needed for the native pointer
  */
  native public int getSize();
  /**
  * return a pointer to the allocated buffer
  */
  native public byte[] getBytes();

}
