/*
 * Word and phrase lookup loaded from tab-separated text. Each line's key goes into a surface map
 * and, when a stemmer class is set and stemming changes the key, also into a stemmed map. While a
 * load runs each key maps to a List of entries; optimize then turns every value into an Entry
 * array with evenly spread probabilities, and a later load turns arrays back into lists before
 * appending. Lookups try the surface map before the stemmed one.
 */
package com.cyvevia.lucene.translation;

import com.cyvevia.lucene.analysis.UniversalTokenizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class Dictionary
{
	/**
	 * One translation value with its probability; the single-argument form starts at 1.0.
	 */
	static class Entry
	{
		public Entry(String inValue)
		{
			this(inValue, 1.0f);	
		}
		public Entry(String inValue, float inProb)
		{
			mValue = inValue;
			mProbability = inProb;
		}
		public final String getValue()
			{ return mValue; }
			
		public final float getProbability()
			{ return mProbability; }
			
		public final void setProbability(float inProb)
			{ mProbability = inProb; }
			
		private String	mValue;
		private float	mProbability;
	};

	/**
	 * Maps a key to a List of Entry while a load runs, and to an Entry[] afterwards.
	 */
	private Map mSurfaceHash = new HashMap(100);
	private Map mStemmedHash = new HashMap(100);
	private Locale mLocale;
	private TokenStream mStemmer = null;
	private Class mStemmerClass = null;
	private UniversalTokenizer mPipe = null;

	public Dictionary()
	{
		mLocale = Locale.getDefault();
	}

    public Dictionary(
		Reader inReader)
		throws IOException
    {
        this();
		load(inReader);
	}

    public Dictionary(
		String inFileName)
		throws IOException
    {
        this();
		load(inFileName);
	}

    public Dictionary(
		String inFileName,
		String inEncoding)
		throws IOException
    {
        this();
		load(inFileName, inEncoding);
	}

	public void load(
		Reader inReader)
		throws IOException
	{
		append(inReader);
	}

	public void load(
		String inFileName) throws IOException
	{
		Reader r = new FileReader(inFileName);
		try {
			append(r);
		} finally {
			r.close();
		}
	}

	public void load(
		String inFileName, String inEncoding) throws IOException
	{
		Reader r
			= new InputStreamReader(
				new FileInputStream(inFileName), inEncoding);
		try {
			append(r);
		} finally {
			r.close();
		}
	}

	public Locale getLocale()
		{ return mLocale; }
		
	public void	setLocale(Locale inLocale)
	{
		mLocale = inLocale;
		// Rebuilds the stemmer so its tokenizer uses the new locale.
		setStemmerClass(mStemmerClass);
	}

	public Class	getStemmerClass()
		{ return mStemmerClass; }
	
	/**
	 * The class needs a public constructor taking a TokenStream; it wraps a new tokenizer kept in
	 * mPipe so stem() can feed text to it. Reflection failures are printed, not thrown. Set it
	 * before loading, or no stemmed keys are added.
	 */
	public void setStemmerClass(Class inStemmer)
	{
		mStemmerClass = inStemmer;
		if (inStemmer == null) {
			mStemmer = null;
			return;
		}
		try {
			Constructor ctor
				= mStemmerClass.getConstructor(new Class[] {TokenStream.class});
			mStemmer
				= (TokenStream)ctor.newInstance(new Object[] {mPipe
				= new UniversalTokenizer("", mLocale)});
		} catch (Throwable t) { t.printStackTrace(); }
	}

	private void append(Reader inReader) throws IOException
	{
		BufferedReader inp = new BufferedReader(inReader);
		String line;
		
		while ((line = inp.readLine()) != null) {

			// Each line is a tab-separated key and value, both lowercased and trimmed; lines whose
			// key is empty or that have no value are skipped.
			String[] tokens = line.split("\t");
			for (int i = 0; i < tokens.length; i++)
				tokens[i] = tokens[i].toLowerCase().trim();
				
			// split returns at least one element, so tokens[0] exists even for an empty line.
			if (tokens[0].equals("") || tokens.length < 2)
				continue;

			addElement(tokens[0], tokens[1], mSurfaceHash);
			String stemmed = stem(tokens[0]);
			if (stemmed == null)
				continue;
				
			// A stem equal to the surface key adds nothing, because the surface map already holds
			// that key.
			if (stemmed.equals(tokens[0]))
				continue;
			addElement(stemmed, tokens[1], mStemmedHash);
		}
		// Every load renormalizes all keys, so each probability becomes 1 divided by the key's
		// entry count; three values each get about 0.3333.
		optimize(true);
		System.out.println("Surface = " + mSurfaceHash.size());
		System.out.println("Stemmed = " + mStemmedHash.size());
	}
	
	public Entry[] find(String inText)
	{
		Entry[] r = find(inText, mSurfaceHash);
		if (r == null) {
			// Null when neither map has the text.
			r = find(inText, mStemmedHash);
		}
		return r;
	}
	
	private Entry[] find(
		String inText,
		Map		inHash)
	{
		return (Entry[]) inHash.get(inText);
	}
	
	private void normalizeEntries(Entry[] ioEntries)
	{
		for (Entry ioEntry : ioEntries) {
			ioEntry.setProbability((float)(1.0 / ioEntries.length));
		}
	}
	
	private void optimize(boolean inNormalize)
	{
		optimize(mSurfaceHash, inNormalize);
		optimize(mStemmedHash, inNormalize);
	}

	private void optimize(Map ioMap, boolean inNormalize)
	{
		for (Object key : ioMap.keySet()) {
			Object o = ioMap.get(key);
			Entry[] v = (o instanceof List)
				? (Entry[]) ((List) o).toArray(new Entry[0]) : (Entry[]) o;
			if (inNormalize)
				normalizeEntries(v);
			ioMap.put(key, v);
		}
	}
	
	private void addElement(
		String	inKey,
		String	inValue,
		Map		ioMap)
	{
		Object o = ioMap.get(inKey);
		// A key from an earlier load holds an array, which is copied into a fresh list so new
		// values can be appended.
		List a = (o instanceof Entry[]) ? null : (List) o;
		if (a == null) {
			a = new ArrayList();
			if (o != null)
				a.addAll(Arrays.asList((Entry[]) o));
			ioMap.put(inKey, a);
		}
		a.add(new Entry(inValue));
	}
	
	private String stem(String inToken)
	{
		// Null without a stemmer, which append treats as having no stemmed form.
		if (mStemmer == null)
			return null;
			
		Token tok;
		StringWriter w = new StringWriter();
		mPipe.setText(inToken);
		try {
			int i = 0;
			// Multi-token keys come back as the stemmed tokens joined by single spaces.
			while ((tok = mStemmer.next()) != null) {
				if (i > 0)
					w.write(' ');
				w.write(tok.termText());
				i++;
			}
		} catch (Throwable t) { t.printStackTrace(); }
		w.flush();
		return w.toString();
	}
}
