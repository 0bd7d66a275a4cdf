package com.cyvevia.lucene.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * A filter run by a finite-state automaton. A subclass reads input tokens in processNextToken and
 * moves between states with check; the tokens it accepts are buffered until success replaces them
 * with the tokens it makes, or failure hands them on unchanged. Tokens queued here are returned
 * before the next call to processNextToken.
 */
public abstract class FSAFilter extends TokenFilter {
	private int mState = 0;
	private List<Token> mBuffer = new ArrayList<Token>();
	private LinkedList<Token> mQueue = new LinkedList<Token>();
	
	protected FSAFilter(TokenStream inStream) {
		super(inStream);
	}
	
	protected abstract Token processNextToken() throws IOException;
	
	@Override
	public Token next() throws IOException {
		if (!mQueue.isEmpty())
			return mQueue.removeFirst();
		return processNextToken();
	}
	
	public int getState() {
		return mState;
	}
	
	/**
	 * If the token's text is inText, buffers the token, moves to inNextState and returns true.
	 */
	protected boolean check(Token inToken, String inText, int inNextState) {
		if (!inText.equals(inToken.termText()))
			return false;
		mBuffer.add(inToken);
		mState = inNextState;
		return true;
	}
	
	/**
	 * Drops the buffered tokens, queues inToken and returns the head of the queue.
	 */
	protected Token success(Token inToken) {
		mBuffer.clear();
		mState = 0;
		enqueue(inToken);
		return mQueue.removeFirst();
	}
	
	/**
	 * Queues the buffered tokens and inToken, which is null at the end of the input, goes back to
	 * state 0 and returns the head of the queue, or null when it is empty.
	 */
	protected Token failure(Token inToken) {
		mQueue.addAll(mBuffer);
		mBuffer.clear();
		mState = 0;
		if (inToken != null)
			enqueue(inToken);
		return mQueue.isEmpty() ? null : mQueue.removeFirst();
	}
	
	protected void enqueue(Token inToken) {
		mQueue.add(inToken);
	}
	
	/**
	 * A token spanning the buffered tokens.
	 */
	protected Token compoundToken(String inText, String inType) {
		return new Token(inText, 
				mBuffer.get(0).startOffset(), 
				mBuffer.get(mBuffer.size() - 1).endOffset(), 
				inType);
	}
}
