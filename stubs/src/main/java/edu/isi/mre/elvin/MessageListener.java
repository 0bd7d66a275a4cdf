package edu.isi.mre.elvin;

/**
 * Stand-in for the Elvin client's listener: called on the receiving thread with each subscribed message.
 */
public interface MessageListener {

	void messageAction(MessageEvent inEvent);
}
