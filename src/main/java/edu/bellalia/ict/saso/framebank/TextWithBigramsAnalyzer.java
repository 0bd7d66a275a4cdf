/*
 * Runs the TextAnalyzer pipeline and, only for the field named by kBigramFieldName, wraps the
 * result in a BigramFilter; other fields get the plain text stream. The reader and string
 * overloads apply the same rule.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.analysis.BigramFilter;

import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;

public class TextWithBigramsAnalyzer extends TextAnalyzer {

    public TextWithBigramsAnalyzer() {
    }
    
    public static final String kBigramFieldName = "bigrams";

    public TokenStream tokenStream(String s, Reader inReader) {
        TokenStream inp = super.tokenStream(s, inReader);

        // Exact, case-sensitive match on the field name.
        if (kBigramFieldName.equals(s)) {
            inp = new BigramFilter(inp);
        }

        return inp;
    }
    
    public TokenStream tokenStream(String fieldName, String source) {
        TokenStream inp = super.tokenStream(fieldName, source);

        if (kBigramFieldName.equals(fieldName)) {
            inp = new BigramFilter(inp);
        }

        return inp;
    }
    
    public String toString() {
        return "Text With Bigrams";
    }
    
}
