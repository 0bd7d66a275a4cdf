/*
 * Translates text by greedy longest-match lookup: tokens are joined with spaces into ever longer
 * phrases while the dictionary still finds a match by surface or stemmed form. getTranslations
 * returns a list of Entry arrays, one per matched phrase or unknown token, and translate and
 * translateQuery flatten that list into a string. The stemmer is rebuilt from the dictionary's
 * stemmer class around a one-token filter.
 */
package com.cyvevia.lucene.translation;

import com.cyvevia.lucene.analysis.OneTokenFilter;
import com.cyvevia.lucene.analysis.UniversalTokenizer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class DictionaryTranslator implements Translator
{
	private Dictionary		mDictionary;
	private UniversalTokenizer	mSurfacePipe;
	private OneTokenFilter	mStemmedPipe;
	private TokenStream	mSurfaceStream;
	private TokenStream mStemmedStream;
	
	public DictionaryTranslator(Dictionary inDictionary)
	{
		mDictionary = inDictionary;
		mSurfacePipe = new UniversalTokenizer("", mDictionary.getLocale());
		mSurfaceStream = mSurfacePipe;
		mStemmedPipe = new OneTokenFilter();
		mStemmedStream = null;
		
		Class sc = mDictionary.getStemmerClass();
		if (sc != null) {
			try {
				Constructor ctor;
				ctor = sc.getConstructor(new Class[] {TokenStream.class});
				mStemmedStream
					= (TokenStream) ctor.newInstance(new Object[] {mStemmedPipe});
			} catch (Throwable t) { t.printStackTrace(); }
		}
	}
	
	private String stem(String inText) throws IOException
	{
		if (mStemmedStream == null)
			return null;
			
		mStemmedPipe.setText(inText);
		// Feeds a single token in and returns the first token the stemmer yields.
		return mStemmedStream.next().termText();
	}

	public List getTranslations(String inString) throws IOException
	{
		mSurfacePipe.setText(inString);

		List 			theTranslation = new ArrayList();
		Dictionary.Entry[] lastTranslations = null;
		String 			lastMatch = null;
		String			lastStem = null;
		
		Token surface = mSurfaceStream.next();
		
		while (surface != null) {
			// Extends the pending phrase by the current token.
			String match = (lastMatch == null)
				? surface.termText()
				: lastMatch + ' ' + surface.termText();
			String stemText = stem(surface.termText());
			String stem = null;
			if (stemText != null)
				stem = (lastStem == null)
					? stemText
					: lastStem + ' ' + stemText;
			Dictionary.Entry[] translations = null;
			translations = mDictionary.find(match);
			if (translations == null && stem != null)
				translations = mDictionary.find(stem);
			if (translations != null) {
				lastTranslations = translations;
				lastMatch = match;
				lastStem = stem;
				// Only a match advances the token stream, so the phrase keeps growing.
				surface = mSurfaceStream.next();
			} else if (lastTranslations != null) {
				// emit the longest match so far and retry the current token on its own
				theTranslation.add(lastTranslations);
				// With keys "a" and "a b", input "a b c" matches "a", then "a b", fails on "a b
				// c", emits the "a b" entries, and then looks up "c" alone.
				lastTranslations = null;
				lastMatch = null;
				lastStem = null;
			} else {
				// An unknown token with nothing pending passes through untranslated as a single
				// entry.
				theTranslation
					.add(
						new Dictionary.Entry[]{
							new Dictionary.Entry(surface.termText())});
				surface = mSurfaceStream.next();
			}
		}
		// Flushes a phrase still pending at the end of the input.
		if (lastTranslations != null)
			theTranslation.add(lastTranslations);
		return theTranslation;
	}

	public String translate(String inText) throws IOException
	{
		List translation = getTranslations(inText);
		String t = null;
		Iterator i = translation.iterator();
		while (i.hasNext()) {
			Dictionary.Entry[] e = (Dictionary.Entry[]) i.next();
			for (int j = 0; j < e.length; j++) {
				// Every alternative value is written, separated by spaces; the result is null when
				// the input yields no tokens.
				if (t == null)
					t = e[j].getValue();
				else
					t += ' ' + e[j].getValue();
			}
		}
		return t;
	}

	public String translateQuery(String inText) throws IOException
	{
		List translation = getTranslations(inText);
		String t = null;
		for (Object aTranslation : translation) {
			Dictionary.Entry[] e = (Dictionary.Entry[]) aTranslation;
			for (Dictionary.Entry anE : e) {
				// Each value is quoted, so multi-word values stay together as phrases in the query
				// string.
				String ev = '"' + anE.getValue() + '"';
				if (t == null)
					t = ev;
				else
					t += ' ' + ev;
			}
		}
		return t;
	}
}
