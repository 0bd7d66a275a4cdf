package edu.bellalia.ict.vhmsg;

/**
 * Stand-in for the VHMsg client's listener: called on the receiving thread with each subscribed message.
 */
public interface MessageListener {

	void messageAction(MessageEvent inEvent);
}
