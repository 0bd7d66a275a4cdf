package edu.bellalia.ict.saso.framebank;

import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * An analyzer that also takes its text as a string. By default the string is read as any reader.
 */
public abstract class AbstractAnalyzer extends Analyzer {
    
    public TokenStream tokenStream(String inFieldName, String inText) {
        return tokenStream(inFieldName, new StringReader(inText));
    }
}
