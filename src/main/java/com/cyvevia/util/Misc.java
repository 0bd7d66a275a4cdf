package com.cyvevia.util;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

/**
* Contains variety of static functions.
*/
public class Misc
{
  /** System property that contains user name*/
  public static final String kUserNameSystemProperty = "user.name";
  /** System property that contains path to user's home directory */
  public static final String kUserHomeSystemProperty = "user.home";
  /** System property that contains path to main user's working directory */
  public static final String kWorkingDirectorySystemProperty = "user.dir";

  public static final String UTF_8 = "UTF-8";
  private static final String RU = "ru";
  public static final Locale RUSSIAN = new Locale(RU);

  /** returns index of object in list using '==' to match objects*/
  public static <T> int indexOfIdenticalElement(List<T> inList, T inElement)
  {
    // Returns the index of the first identical element, or -1.
    int index = 0;
    int rc = -1;
    for (T element : inList)
      if (element == inElement)
      {
        rc = index;
        break;
      }
      else
        index++;
    return rc;
  } // indexOfIdenticalElement

  /** creates map object and fills it with keys and values from a
  * collection(list) of object. The integer value represents index of the
  * object in the initial list. Object keys in the map are!!! compared with '=='
  */
  public static <T> Map<T, Integer> identityIndexMap(List<T> inList)
  {
    // An object that occurs more than once keeps the index of its last occurrence.
    Map<T, Integer> rc = new IdentityHashMap<T, Integer>(inList.size());
    int index = 0;
    for (T object : inList)
      rc.put(object, index++);
    return rc;
  } // identityIndexMap

  /** returns elements from inFirst that are not present in inSecond, comparing by '=='*/
  public static <T> Collection<T> identitySubstraction(
    Collection<T> inFirst,
    Collection<T> inSecond)
  {
    Map<T, T> m = new IdentityHashMap<T, T>(inFirst.size());
    for (T object : inFirst)
      m.put(object, object);
    for (T object : inSecond)
      m.remove(object);
    // The key set is a live view of the map: it supports removal but not adding, its order is
    // unspecified, and an object listed twice in inFirst appears once.
    return m.keySet();
  } // identitySubstraction

  /** making IOException easily */
  public static IOException makeIOException(String inMessage, Throwable inCause)
  {
    IOException ee = new IOException(inMessage);
    ee.initCause(inCause);
    return ee;
  } // makeIOException

  /** making IOException easily */
  public static IOException makeIOException(Throwable inCause)
  {
    IOException ee = new IOException();
    ee.initCause(inCause);
    return ee;
  } // makeIOException

  public static String pathExtension(String inPath)
  {
    String name = new File(inPath).getName();
    // Only the final name is examined, so dots in directory names are ignored. A name with no dot,
    // or one ending in a dot, gives an empty string.
    int idx = name.lastIndexOf(".");
    return idx < 0 ? "" : name.substring(idx + 1);
  } // pathExtension

  /**
   * Creates a list with this content [inArgs]
   *
   * @param inArgs The content of the list we want to create (in order)
   */
  public static <T> List<T> makeArrayList(T... inArgs)
  {
    List<T> list = new ArrayList<T>();
    for (T o : inArgs)
      list.add(o);
    return list;
  } // makeArrayList

  /**
   * Quickly create a map with this contents: key=>value,key=>value,...
   * An odd number of args causes an exception.
   */
  public static Map makeHashMap(Object... inArgs)
  {
    Map m = new HashMap();
    for (int i = 0; i < inArgs.length; i += 2)
    {
      // An odd count throws ArrayIndexOutOfBoundsException on the missing value; a repeated key
      // keeps its last value.
      m.put(inArgs[i], inArgs[i + 1]);
    }
    return m;
  } // makeHashMap

  /**
   * Creates a string representation of UUID
   *
   * @return String representation of UUID
   */
  public static String uniqueID()
  {
    return UUID.randomUUID().toString();
  } // uniqueID

  public static String array2String(Object inArray)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < Array.getLength(inArray); i++)
    {
      if (sb.length() != 0)
      {
        sb.append(",");
      }
      sb.append(Array.get(inArray, i));
    }
    return "[" + sb.toString() + "]";

  }

  public static <C> boolean equals(C o1, C o2)
  {
    // Two nulls are equal; a null and a non-null are not.
    return o1 == null ? o1 == o2 : o1.equals(o2);
  }

  public static int[] bitSet2Array(BitSet inBitSet)
  {
    int arr[] = new int[inBitSet.cardinality()];
    int idx = inBitSet.nextSetBit(0);
    // Indexes come out in ascending order. The array length equals the number of set bits, so the
    // loop stops before nextSetBit returns -1.
    for (int j = 0; j < arr.length; idx = inBitSet.nextSetBit(idx + 1), j++)
      arr[j] = idx;
    return arr;
  }

  public static BitSet array2BitSet(int[] inArray)
  {
    BitSet bs = new BitSet();
    for (int i : inArray)
    {
      // A negative value throws IndexOutOfBoundsException; duplicates collapse into one bit.
      bs.set(i);
    }
    return bs;
  }

  public static String[] string2Array(String s, String d)
  {
    // d is a set of delimiter characters, not a string to match, and empty tokens are skipped:
    // "a,,b" with "," gives {"a", "b"}.
    StringTokenizer st = new StringTokenizer(s, d);
    String[] sz = new String[st.countTokens()];
    for (int i = 0; i < sz.length; i++)
    {
      sz[i] = st.nextToken();
    }
    return sz;
  } // string2Array

  public static String doubleArray2String(double[] a, String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < a.length; i++)
    {
      if (i > 0)
      {
        sb.append(s);
      }
      sb.append(a[i]);
    }
    return sb.toString();
  } // doubleArray2String

  /**
   * Finds the object in the list that is less then equals to the one spacifies using Comparable pattern
   *
   * @param <T> extends Comparable
   * @param inList List to search through, inList must be sorted in incremental order in order for this function to work
   * @param inObject Object to find
   * @return -1 if inObject is less then lowest element or index of the object in the list that is less
   * then equals to inObject
   */
  public static <T extends Comparable<T>> int findLessThenEqual(
    List<? extends T> inList,
    T inObject)
  {
    return findLessThenEqual(inList, inObject,
                             new Comparator<T>()
                             {
                               @SuppressWarnings("unchecked")
                               public int compare(T o1, T o2)
                               {
                                 return o1.compareTo(o2);
                               }
                             });
  }

  /**
   * Finds the index of the object in the list that is less then equals to the one specified using supplied comparator
   *
   * @param <T> Not restricted
   * @param inList List to search through, inList must be sorted in incremental order in order for this function to work
   * @param inObject Object to find
   * @param inComparator Compator used to compare element of the inList to inObject
   * @return -1 if inObject is less then lowest element or index of the object in the list that is less
   * then equals to inObject
   */
  public static <T> int findLessThenEqual(
    List<? extends T> inList,
    T inObject,
    Comparator<T> inComparator)
  {
    // An empty list, or inObject below the first element, gives -1.
    if (inList.isEmpty())
    {
      return -1;
    }

    int lo = 0;
    int hi = inList.size() - 1;
    if (inComparator.compare(inList.get(lo), inObject) > 0)
    {
      return -1;
    }
    // Past the last element returns the last index. The loop then keeps list[lo] <= inObject <
    // list[hi] until hi = lo + 1, so lo is the last index whose element is not greater. For [1, 3,
    // 3, 5] and 3 the result is 2.
    if (inComparator.compare(inList.get(hi), inObject) <= 0)
    {
      return hi;
    }
    // lets binary search

    for (int mid = (hi + lo) / 2; mid != lo; mid = (hi + lo) / 2)
    {
      if (inComparator.compare(inList.get(mid), inObject) > 0)
      {
        hi = mid;
      }
      else
      {
        lo = mid;
      }
    }
    return lo;
  } // findLessThenEqual

  /**
   * Finds the object in the list that is greater or than equals to the one specified using Comparable pattern
   *
   * @param <T> extends Comparable
   * @param inList List to search through, inList must be sorted in incremental order in order for this function to work
   * @param inObject Object to find
   * @return -1 if inObject is greater then highest element or index of the object in the list that is greater
   * or equals to inObject
   */
  public static <T extends Comparable<T>> int findGreaterThenEqual(
    List<? extends T> inList,
    T inObject)
  {
    return findGreaterThenEqual(inList, inObject,
                                new Comparator<T>()
                                {
                                  @SuppressWarnings("unchecked")
                                  public int compare(T o1, T o2)
                                  {
                                    return o1.compareTo(o2);
                                  }
                                });
  }

  /**
   * Finds the index of the object in the list that is greater or equals to the one specified using supplied comparator
   *
   * @param <T> Not restricted
   * @param inList List to search through, inList must be sorted in incremental order in order for this function to work
   * @param inObject Object to find
   * @param inComparator Compator used to compare element of the inList to inObject
   * @return -1 if inObject is greater then highest element or index of the object in the list that is greater
   * then equals to inObject
   */
  public static <T> int findGreaterThenEqual(
    List<? extends T> inList,
    T inObject,
    Comparator<T> inComparator)
  {
    // An empty list, or a last element less than inObject, gives -1; a first element not less than
    // inObject gives 0.
    if (inList.isEmpty())
    {
      return -1;
    }

    int lo = 0;
    int hi = inList.size() - 1;
    if (inComparator.compare(inList.get(lo), inObject) >= 0)
    {
      return lo;
    }
    // The loop keeps list[lo] < inObject <= list[hi] until they are adjacent, so hi is the first
    // index not less than inObject. For [1, 3, 3, 5] and 3 the result is 1.
    if (inComparator.compare(inList.get(hi), inObject) < 0)
    {
      return -1;
    }
    // lets binary search

    for (int mid = (hi + lo) / 2; mid != lo; mid = (hi + lo) / 2)
    {
      if (inComparator.compare(inList.get(mid), inObject) >= 0)
      {
        hi = mid;
      }
      else
      {
        lo = mid;
      }
    }
    return hi;
  } // findGreaterThenEqual

  /** attempts to open the URL and create a Reader for it. */
  public static Reader resolveURI2Reader(String inSource, URI inBasePath)
       throws URISyntaxException, IOException
  {
    URL u = new URL(resolveURI(inSource, inBasePath).toString());
    InputStream is = u.openStream();
    
    try
    {
      // Every Java platform supports UTF-8, so the fallback to the default charset is not expected
      // to run. The caller must close the returned reader, which owns the opened stream.
      return new InputStreamReader(is, UTF_8);
    } catch (UnsupportedEncodingException e)
    {
      return new InputStreamReader(is);
    }
  }

  /** 
   * Attempts to resolve relative path [inSource] against base path [inBasePath]
   *
   * @throws URISyntaxException 
   */
  public static URI resolveURI(String inSource, URI inBasePath) 
  throws URISyntaxException
  {
    try
    {
      // The three-argument constructor quotes characters that are illegal in a URI, such as
      // spaces, instead of rejecting them.
      URI u = new URI(null, inSource, null);
      if (inBasePath != null)
      {
        u = inBasePath.resolve(u);        
      }
      u = u.normalize();

      return u;
    } catch (URISyntaxException e)
    {
      // The new exception carries the original as its cause; the message serves as both input and
      // reason.
      URISyntaxException newx = new URISyntaxException(
        "Failed to resolve \""+inSource+"\" relative to \""+inBasePath+"\".",
        "Failed to resolve \""+inSource+"\" relative to \""+inBasePath+"\".");
      newx.initCause(e);
      throw newx;
    }
  } // resolveURI

  /** 
   * Calls resolveURI() for every element of the array
   *
   * @throws URISyntaxException
   */
  public static URI[] resolveURI(String[] inSources, URI inBasePath) 
  throws URISyntaxException
  {
    URI[] uris = new URI[inSources.length];
    for (int i = 0; i < uris.length; i++)
    {
      // The first failure is thrown and stops the loop.
      uris[i] = resolveURI(inSources[i], inBasePath);
    }
    return uris;
  } // resolveURI

  /** Creates a new URI object from a string. If source string is not
   * an absolute URI, we assume it to be a file name. 
   */
  public static URI string2URI(String inSource) throws URISyntaxException
  {
    // A string that is not valid URI syntax is taken as a file name. A relative name becomes an
    // absolute file URI against the working directory.
    URI u;
    try
    {
      u = new URI(inSource);
    }
    catch (URISyntaxException e)
    {
      u = new File(inSource).toURI();
    }
    if (!u.isAbsolute())
    {
      u = new File(inSource).toURI();
    }

    return u;
  } // string2URI

  /**
   * Returns the size of a rectangle with the proportion of the source
   * rectangle that would fit into the destination rectangle preserving
   * proportion. A source that already fits is not changed.
   *
   * @return Resized inner rectangle
   */
  public static Dimension scaleRectIntoRect(
    int inSrcWidth,
    int inSrcHeight,
    int inDstWidth,
    int inDstHeight)
  {
    // pr and cr are the width-to-height ratios of destination and source; a zero height gives an
    // infinite or NaN ratio.
    double pr = (double) inDstWidth / inDstHeight;
    double cr = (double) inSrcWidth / inSrcHeight;

    int w = inSrcWidth;
    int h = inSrcHeight;
    // A destination relatively wider than the source makes height the limit, otherwise width. The
    // source is only shrunk, never enlarged. A 400 x 200 source into 100 x 100 takes the else
    // branch and becomes 100 x 50.
    if (pr > cr)
    {
      if (inSrcHeight > inDstHeight)
      {
        h = inDstHeight;
        // The cast truncates toward zero.
        w = (int) (cr * h);
      }
    }
    else
    {
      if (inSrcWidth > inDstWidth)
      {
        w = inDstWidth;
        h = (int) (w / cr);
      }
    }
    return new Dimension(w, h);
  } // scaleRectIntoRect

  /** 
  * Creates Reader for parsing command line input stream
  */
  public static BufferedReader readerFromUNIXStreamName(String inName)
       throws FileNotFoundException
  {
    // The name - stands for standard input. Both readers use the platform default charset.
    if (inName.equals("-"))
    {
      return new BufferedReader(new InputStreamReader(System.in));
    }
    return new BufferedReader(new FileReader(inName));
  } // readerFromUNIXStreamName

  /** Reads entire stream into an array of String 
   */
  public static String[] readStreamIntoArray(BufferedReader r) 
  throws IOException
  {
    String s = null;
    List<String> l = new ArrayList<String>();
    // Line terminators are dropped, and the reader is left open.
    while ((s = r.readLine()) != null)
    {
      l.add(s);
    }
    return l.toArray(new String[l.size()]);
  } // readStreamIntoArray

  /** Reads entire stream into a string 
   */
  public static String readStreamIntoString(Reader r) 
  throws IOException
  {
    int c = 0;
    StringWriter s = new StringWriter();
    while ((c = r.read()) != -1)
    {
      s.write(c);
    }
    s.flush();
    String ss = s.toString();
    s.close();
    return ss;
  } // readStreamIntoString
  
  /**
   * Creates a Reader for an URL that handles encoding if specified
   *
   * @throws java.io.IOException
   */
  public static Reader readerForURL(URL inURL)
  throws IOException
  {
    URLConnection uc = inURL.openConnection();
    String enc = charsetFromContentType(uc.getContentType());
    
    return enc == null ? new InputStreamReader(uc.getInputStream()) :
      new InputStreamReader(uc.getInputStream(), Charset.forName(enc));
  } // readerForURL

  private static String charsetFromContentType(String inContentType)
  {
    if (inContentType == null)
      return null;
    for (String param : inContentType.split(";"))
    {
      String p = param.trim();
      if (p.regionMatches(true, 0, "charset=", 0, 8))
        return p.substring(8).trim().replace("\"", "");
    }
    return null;
  }

  public static <T> String joinString(T[] inStrings, String inSeparator)
  {
    // Arrays.asList wraps the array without copying.
    return joinString(Arrays.asList(inStrings), inSeparator);
  }

  public static <T> String joinString(Iterable<T> inStrings, String inSeparator)
  {
    StringBuffer sb = new StringBuffer();
    int i = 0;
    for (T o : inStrings)
    {
      if (i++ > 0)
        sb.append(inSeparator);
      // A null element is appended as the text null.
      sb.append(o);
    }
    return sb.toString();
  }

  public static <T> String joinString(T[] inStrings, int inOffset, int inLength, String inSeparator)
  {
    return joinString(Arrays.asList(inStrings), inOffset, inLength, inSeparator);
  }

  public static <T> String joinString(List<T> inStrings, int inOffset, int inLength, String inSeparator)
  {
    // subList throws IndexOutOfBoundsException when inOffset or inLength falls outside the list.
    return joinString(inStrings.subList(inOffset, inOffset+inLength), inSeparator);
  }

  public static String joinStringFrom(Object[] inStrings, int inOffset, String inSeparator)
  {
    // An offset equal to the array length gives an empty string.
    return joinString(inStrings, inOffset, inStrings.length-inOffset, inSeparator);
  }

  static private final String kCVSIgnoredNames[] =new String []{
    "RCS", "SCCS", "CVS", "CVS.adm", "RCSLOG", "tags", "TAGS", 
    ".make.state", ".nse_depinfo", "core", ".svn"};

  static private final String kCVSIgnoredPrefixes[] = new String [] {
    "cvslog.", "#", ".#", ",", "_$", ".del-"};

  static private final String kCVSIgnoredSuffixes[] = new String [] {
      "~", "$", ".old", ".bak", ".BAK", ".orig", ".rej", ".a", ".olb",
      ".o", ".obj", ".so", ".exe", ".Z", ".elc", ".ln"};

  /**
   * Matching is case-sensitive and uses the whole string, so a path with directories matches only
   * by prefix or suffix.
   */
  public static boolean isCVSIgnoredFileName(String inFileName)
  {
    for (String name : kCVSIgnoredNames)
    {
      if (inFileName.equals(name))
        return true;
    }
    for (String prefix : kCVSIgnoredPrefixes)
    {
      if (inFileName.startsWith(prefix))
        return true;
    }
    for (String suffix : kCVSIgnoredSuffixes)
    {
      if (inFileName.endsWith(suffix))
        return true;
    }
    return false;
  }

  private static final String AMERICA_LOS_ANGELES = "America/Los_Angeles";
  private static final String DATE_TIME_FORMAT =
                                "{0,number,0000}{1,number,00}{2,number,00}{3,number,00}{4,number,00}";

  public static String makeDateTimeStringForDate()
  {
    // The time zone is fixed to America/Los_Angeles regardless of the system default.
    return makeDateTimeStringForDate(Calendar.getInstance(TimeZone.getTimeZone(AMERICA_LOS_ANGELES)));
  } // makeDateTimeStringForDate

  public static String makeDateTimeStringForDate(Calendar rightNow)
  {
    // Calendar.MONTH counts from 0, hence the + 1. The pattern yields twelve zero-padded digits:
    // four for the year, then two each for month, day, hour and minute.
    return MessageFormat.format(DATE_TIME_FORMAT,
                                rightNow.get(Calendar.YEAR),
                                1+rightNow.get(Calendar.MONTH),
                                rightNow.get(Calendar.DATE),
                                rightNow.get(Calendar.HOUR_OF_DAY),
                                rightNow.get(Calendar.MINUTE));
  } // makeDateTimeStringForDate

  public static String xmlSafeString(String s)
  {
    // The ampersand must be replaced first, or the & in each &lt; produced next would be escaped
    // again.
    s = s.replaceAll("&", "&amp;");
    s = s.replaceAll("<", "&lt;");
    return s;
  } // xmlSafeString

  public static boolean equalsIgnoreCase(String a, String b)
  {
    return a == null ? a == b : a.equalsIgnoreCase(b);
  }

  /**
   * returns a relative path from inRoot to inPath or does not change
   * anything if the may not be represented (incompatible scheme,
   * authority, or opaque paths).
   */
  public static URI pathRelativeTo(URI inPath, URI inRoot)
  {
    if (inPath == null || inRoot == null)
      return inPath;
    if (inPath.isOpaque() || inRoot.isOpaque())
      return inPath;
    // Paths with a different scheme or authority cannot be made relative and come back unchanged;
    // two nulls count as equal here.
    if (!equalsIgnoreCase(inPath.getScheme(), inRoot.getScheme()) ||
        !equalsIgnoreCase(inPath.getRawAuthority(), inRoot.getRawAuthority()))
      return inPath;

    String childPath = inPath.normalize().getRawPath();
    boolean hadTrailingSlash;
    // The trailing slash is removed so the last split segment is the name itself; it is restored
    // at the end.
    if (hadTrailingSlash = childPath.endsWith("/"))
      childPath = childPath.substring(0, childPath.length()-1);

    // A limit of -1 keeps trailing empty segments, so a root ending in a slash ends with an empty
    // segment.
    String[] child = childPath.split("/", -1);
    String[] root = inRoot.normalize().getRawPath().split("/", -1);
    int i;

    // length of the common prefix of both paths
    for (i = 0;
         i < child.length && i < root.length && child[i].equals(root[i]);
         i++);

    // Absolute paths split with a leading empty segment, so i is 0 only when one path is relative
    // and the other is not, or their first segments differ.
    if (i == 0)
      return inPath;

    String path = "";

    // Resolution drops the last segment of a base without a trailing slash, so that segment is put
    // back first. For /a/b/c.d against /a/b this gives b, then b/c.d, which resolves to /a/b/c.d.
    if (i == root.length && root[i-1].length() != 0)
      path += root[i-1];

    // One .. for each remaining root segment except the last, which resolution already drops. For
    // /a/x against /a/b/c this yields ../x.
    for (int j = i+1; j < root.length; j++)
    {
      if (path.length() > 0)
        path += "/";
      path += "..";
    }

    for (int j = i; j < child.length; j++)
    {
      if (path.length() > 0)
        path += "/";
      path += child[j];
    }

    // The child is a prefix of the root. An empty path would resolve to the base itself, so the
    // path steps up and back into the child's last segment. For /a against /a/b this yields ../a.
    if (i == child.length)
    {
      if (path.length() > 0)
        path += "/";
      path += "../" + child[i-1];
    }

    if (hadTrailingSlash)
      path += "/";

    try
    {
      return new URI(path
                     + (inPath.getRawQuery() == null ? "" : "?" + inPath.getRawQuery())
                     + (inPath.getRawFragment() == null ? "" : "#" + inPath.getRawFragment()));
    }
    catch (Throwable e)
    {
      // Any failure building the result falls back to returning inPath unchanged.
      e.printStackTrace();
    }

    return inPath;
  } // pathRelativeTo

  /**
   * Checks that resolving the computed relative path against the root gives back the original
   * path, printing true or false for each case.
   */
  private static void test(String a, String b)
  {
    try
    {
      URI au = new URI("file", null, a, null, null);
      URI bu = new URI("file", null, b, null, null);
      URI ru = pathRelativeTo(au, bu);
      URI fu = bu.resolve(ru);

      System.out.println(au.equals(fu)
                         + ", " + au +
                         ", " + bu +
                         ", " + ru +
                         ", " + bu.resolve(ru)
        );
    }
    catch (Throwable t)
    {
      System.out.println("Failed on " + a + ", " + b);
      t.printStackTrace(System.out);
    }
  }

  /**
   * Runs each case with and without a trailing slash on either side.
   */
  private static void testWithTrailingSlashes(String a, String b)
  {
    test(a,b);
    test(a+"/",b);
    test(a,b+"/");
    test(a+"/",b+"/");
  }

  public static void main(String[] args)
  {
    testWithTrailingSlashes("/a/b/c.d", "/a/b");
    testWithTrailingSlashes("/a/b/c.d", "/ab");
    testWithTrailingSlashes("/a/b/c.d", "/a");
    testWithTrailingSlashes("/a/b/c.d", "");
    testWithTrailingSlashes("/a/b/c.d", "/a/b/e/f");
    testWithTrailingSlashes("/a/b/c.d", "/a/b/c.d");
    testWithTrailingSlashes("/a/b/c.d", "/a/b/c.d/f");
  }
}  // class Misc
