/*
 * Holds a tokenized sentence and an array of tag locations marking nested, named spans over it.
 * tokensForTag collects the tokens directly inside a named tag, subsentence cuts out the first
 * span of a named tag with its tags moved to start at zero, and toString interleaves tags and
 * tokens. Each method walks the tag array in order while comparing positions, so it relies on the
 * array being sorted by position.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.analysis.UniversalTokenizer;
import com.cyvevia.lucene.util.LuceneUtilities;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class TaggedSentence {
    private TokenList mTokenList;
    private TagLocation[] mTagLocations;
    
    public TaggedSentence(TokenList inSentence, TagLocation[] inTags) {
        mTokenList = inSentence;
        mTagLocations = inTags;
    }

    /**
     * Wraps all tokens in one start and end tag named by the head, so two tokens under head S give
     * <S>(0) and </S>(2). IOException is rethrown unchecked.
     */
    public TaggedSentence(String inHead, String inSentence) {
        try {
            String[] tokens = LuceneUtilities.tokenizeString(inSentence, kAnalyzer, "");
            mTokenList = new TokenList(tokens, " ");
            mTagLocations = new TagLocation[] {
                new TagLocation(0, new Tag(inHead, true)), 
                new TagLocation(tokens.length, new Tag(inHead, false))
            };
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public TaggedSentence(String[] inSentence, TagLocation[] inTags) {
        this(new TokenList(inSentence, " "), inTags);
    }
    
    public TagLocation[] getTagLocations() {
        return mTagLocations;
    }

    public TokenList getTokenizedText() {
        return mTokenList;
    }
    
    public String getTextString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < getTokenizedText().size(); i++) {
            if (i > 0)
                sb.append(" ");
            sb.append(getTokenizedText().getToken(i));
        }
        return sb.toString();
    }

    /**
     * level is -1 outside the named tag, 0 directly inside it and above 0 inside other tags nested
     * in it; before each tag changes the level, tokens from start up to that tag are added if the
     * level was 0. Example: tokens a b c d with <X>(0) <Y>(1) </Y>(3) </X>(4) give [a, d], since b
     * and c sit inside Y. Every occurrence of the named tag contributes.
     */
    public String[] tokensForTag(String inTagName) {
        List<String> r = new ArrayList<String>();
        
        int level = -1;
        int start = 0;
        for (int i = 0; i < mTagLocations.length; i++) {
            TagLocation tl = mTagLocations[i];
            
            if (level == 0)
                for (int j = start; j < tl.getLocation(); j++) {
                    r.add(mTokenList.getToken(j));
                }
                            
            if (tl.getTag().getName().equals(inTagName)) {
                if (tl.getTag().isStartTag()) { // matches, starts
                    level = 0;
                    start = tl.getLocation();
                }
                else { // matches, ends
                    level = -1;
                }
            }
            else if (level >= 0) {
                if (tl.getTag().isStartTag()) { // doesn't match, starts
                    level++;
                }
                else { // doesn't match, ends
                    if (--level == 0)
                        start = tl.getLocation();
                }
            }
        }
        return r.toArray(new String[r.size()]);
    }

    /**
     * The first tag with the given name sets start and is placed at 0; later tags are shifted left
     * by start up to and including the next tag with that name, start or end, which sets end.
     * Example: tags <S>(0) <X>(1) </X>(3) </S>(4) with name X give start 1, end 3 and tags <X>(0)
     * </X>(2).
     */
    public TaggedSentence subsentence(String inTagName) {
        List<TagLocation> locs = new ArrayList<TagLocation>();
        
        int start = -1;
        int end = -1;
        for (int i = 0; i < mTagLocations.length; i++) {
            Tag theTag = mTagLocations[i].getTag();

            if (locs.size() == 0) {
                if (theTag.getName().equals(inTagName)) {
                    start = mTagLocations[i].getLocation();
                    locs.add(new TagLocation(0, theTag));
                }
            }
            else if (end == -1) {
                if (theTag.getName().equals(inTagName))
                    end = mTagLocations[i].getLocation();
                locs.add(new TagLocation(mTagLocations[i].getLocation()-start, theTag));
            }
        }

        TagLocation[] tl = locs.toArray(new TagLocation[locs.size()]);
        if (end < start)
            end = getTokenizedText().size();
        
        return new TaggedSentence(getTokenizedText().substring(start, end), tl);
    }
    
    /**
     * A tag at position n is printed after tokens 0 to n-1; tags past the last token follow in
     * order. Every item ends in a space, so "hi there" under S prints "<S> hi there </S> ".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        int i = 0;
        for (int j = 0; j < mTagLocations.length; j++) {
            for (; i < getTokenizedText().size() && i < mTagLocations[j].getLocation(); i++) {
                sb.append(getTokenizedText().getToken(i)).append(" ");
            }
            sb.append(mTagLocations[j].getTag()).append(" ");
        }
        for (; i < getTokenizedText().size(); i++) {
            sb.append(getTokenizedText().getToken(i)).append(" ");
        }

        return sb.toString();
    }
    
    /**
     * Shared by every sentence built from a String; unlike TextAnalyzer it applies no filters to
     * the UniversalTokenizer output.
     */
    private static MyAnalyzer kAnalyzer = new MyAnalyzer();
    
    private static class MyAnalyzer extends Analyzer {
        public TokenStream tokenStream(String s, Reader inReader) {
            try {
                return new UniversalTokenizer(inReader);
            }
            catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
