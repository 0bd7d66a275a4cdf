/*
 * Carries an event source together with a millisecond timestamp, and supplies a comparator that
 * orders such events by that time.
 */
package com.cyvevia.util;

import java.util.Comparator;
import java.util.EventObject;

public class TimedEventObject extends EventObject {
	public static final Comparator<TimedEventObject> kTimeComparator =
		new Comparator<TimedEventObject>(){
			public int compare(TimedEventObject o1, TimedEventObject o2) {
				// Reduces the long difference to -1, 0 or 1 because compare must return an int;
				// times 3000 and 1000 give 1.
				long d = o1.getTime() - o2.getTime();
				return d < 0 ? -1 : d > 0 ? 1 : 0;
			}	
	};

	private long mTime;
	
	public TimedEventObject(Object source, long inTime) {
		super(source);
		mTime = inTime;
	}

	public TimedEventObject(Object source) {
		this(source, System.currentTimeMillis());
	}

	public long getTime() {
		return mTime;
	}

}
