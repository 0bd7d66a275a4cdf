/*
 * A first-in, first-out queue whose dequeue blocks on the list's monitor until an item arrives or
 * terminate is called; enqueue and terminate wake waiters with notifyAll.
 */
package com.cyvevia.util;

import java.util.ArrayList;
import java.util.List;

// TODO turn this into a java.util.concurrent.BlockingQueue
public class WaitingQueue {

	List mList;
	boolean mIsActive;
	int mCounter = 0;
	
	public WaitingQueue () {
		mIsActive = true;
		mList = new ArrayList();
	}
	
	public void terminate () {
		mIsActive = false;
		synchronized(mList) {
			mList.notifyAll();
		}
	}
	
	public int size () {
		synchronized(mList) {
			return mList.size();
		}
	}

	public boolean isEmpty () {
		return size() == 0;
	}
	
	public void enqueue(Object o) {
		synchronized(mList) {
			mList.add(o);
			mList.notifyAll();
		}
	}
	
	public Object dequeue() {
		Object o = null;
		synchronized(mList) {
			// Interrupts are swallowed and the wait resumes; after terminate, queued items are
			// still handed out, and an empty queue returns null.
			while ((mList.size() == 0) && (mIsActive))
			{
				try {
					mList.wait();
				}
				catch (InterruptedException e) {
				}
			}
			if (mList.size() != 0) {
				o = mList.get(0);
				mList.remove(0);
			}
		}
		return o;
	}
}
