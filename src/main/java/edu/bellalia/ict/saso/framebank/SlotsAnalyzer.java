/*
 * Analyzer that splits its input with a LineTokenizer whatever the field name; toString gives the
 * display name Frame.
 */
package edu.bellalia.ict.saso.framebank;

import com.cyvevia.lucene.analysis.LineTokenizer;

import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;

public class SlotsAnalyzer extends AbstractAnalyzer {
    
    public SlotsAnalyzer() {
    }
    
    public TokenStream tokenStream(String s, Reader inReader) {
        return new LineTokenizer(inReader);
    }
    
    public String toString() {
        return "Frame";
    }
}
