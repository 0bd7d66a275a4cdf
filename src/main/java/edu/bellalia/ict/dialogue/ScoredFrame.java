/*
 * Pairs a frame string with a float score, ordered so that sorting puts higher scores first.
 */
package edu.bellalia.ict.dialogue;

public class ScoredFrame implements Comparable<ScoredFrame> {

	String frame;
	float score;

	public String getFrame() {
		return frame;
	}

	public float getScore() {
		return score;
	}

	public void setFrame(String fr) {
		frame = fr;
	}

	public void setScore(float val) {
		score = val;
	}

	// Orders frames by descending score
	@Override
	public int compareTo(ScoredFrame f) {
		// With the arguments swapped, 0.9 compared with 0.4 gives a negative result.
		return Float.compare(f.score, score);
	}

}
