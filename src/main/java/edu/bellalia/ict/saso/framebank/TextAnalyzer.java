/*
 * Builds the token stream for text fields: a UniversalTokenizer over the reader or string, then in
 * order LowerCaseFilter, ApostrophFilter, XMLSentenceFilter, AlphaNumTokenFilter and KStemFilter,
 * and finally two StripTokenTypeFilter stages that drop tokens typed beginningOfSentence,
 * endOfSentence or sentenceBreak. The field name is ignored, and toString gives the display name
 * Text.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.analysis.AlphaNumTokenFilter;
import com.cyvevia.lucene.analysis.ApostrophFilter;
import com.cyvevia.lucene.analysis.StripTokenTypeFilter;
import com.cyvevia.lucene.analysis.UniversalTokenizer;
import com.cyvevia.lucene.analysis.XMLSentenceFilter;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.KStemFilter;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

public class TextAnalyzer extends AbstractAnalyzer {
    
    public TextAnalyzer() {
    }

    public TokenStream tokenStream(String s, Reader inReader) {
        try {
            return makeFilterPipeline(new UniversalTokenizer(inReader));
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * String-source form of the same pipeline; this tokenizer constructor needs no IOException
     * handling.
     */
    public TokenStream tokenStream(String fieldName, String source) {
        return makeFilterPipeline(new UniversalTokenizer(source));    
    }
    
    private TokenStream makeFilterPipeline(TokenStream inp) {
        inp = new LowerCaseFilter(inp);
        inp = new ApostrophFilter(inp);

        inp = new XMLSentenceFilter(inp);

        inp = new AlphaNumTokenFilter(inp);

        inp = new KStemFilter(inp);

        inp = new StripTokenTypeFilter(inp, new String[] { 
            "beginningOfSentence", "endOfSentence" 
        });
        
        inp = new StripTokenTypeFilter(inp, new String[] { 
            "sentenceBreak"
        });

        return inp;
    }

    public String toString() {
        return "Text";
    }
    
}
