/*
 * Turns sentence tags that arrive split into separate tokens ("<" "s" ">" and "<" "/" "s" ">")
 * into marker tokens, stepping through numbered states kept by the FSAFilter base. Each check call
 * pairs an expected token text with the state to move to. A start tag yields a "^" token of type
 * beginningOfSentence. An end tag yields a queued "$" endOfSentence token plus a "|" sentenceBreak
 * token.
 */
package com.cyvevia.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class XMLSentenceFilter extends FSAFilter {
	
	public static final String	kSentenceStartTag		= "<s>";
	public static final String	kSentenceEndTag			= "</s>";
	
	
	public XMLSentenceFilter(TokenStream inStream) {
		super(inStream);
	}

	@Override
	protected Token processNextToken() throws IOException {
		while(true) {
            Token t = input.next();
            // End of input is passed to failure as null.
            if (t == null) {
                return failure(t);
            }

            switch(getState()) {
            case 0:
                // continue pulls the next token while a tag is still being matched; any unexpected
                // token goes to failure.
                if(check(t, "<", 1)) continue;
                else return failure(t);
            case 1:
                if(check(t, "/", 2)) continue;
                else if(check(t, "s", 3)) continue;
                else return failure(t);
            case 2:
                if(check(t, "s", 4)) continue;
                else return failure(t);
            case 3:
                if(check(t, ">", 0)) {
                        return success(compoundToken("^", "beginningOfSentence"));
                } else return failure(t);
            case 4:
                if(check(t, ">", 0)) {
                	Token rt = compoundToken("$", "endOfSentence");
                	enqueue(rt);
                	// The break token spans no text: both of its offsets are the end offset of the
                	// end-of-sentence token.
                	return success(new Token("|", rt.endOffset(), rt.endOffset(), "sentenceBreak"));
                } else return failure(t);
            }
		}
	}
}
