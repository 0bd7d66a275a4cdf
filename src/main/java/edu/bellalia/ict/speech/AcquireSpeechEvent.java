/*
 * Declares the acquireSpeech messages as methods, each tagged with the event name it corresponds
 * to in inter-process messaging.
 */
package edu.bellalia.ict.speech;

import edu.bellalia.ict.net.IPCEvent;

public interface AcquireSpeechEvent {

    @IPCEvent(name = "acquireSpeech start")
    void acquireSpeech_start();

    @IPCEvent(name = "acquireSpeech stop")
    void acquireSpeech_stop();

    @IPCEvent(name = "acquireSpeech setupAudio")
    void acquireSpeech_setupAudio();

    /**
     * Carries an utterance id and a timestamp; the method name ends in "started", but the event
     * name ends in "startedListening".
     */
    @IPCEvent(name = "acquireSpeech startedListening")
    void acquireSpeech_started(String inID, long inTimestamp);

    @IPCEvent(name = "acquireSpeech stoppedListening")
    void acquireSpeech_stopped(String inID, long inTimestamp);

    /**
     * Maps to "startListening", a different event from acquireSpeech_started, which maps to
     * "startedListening".
     */
    @IPCEvent(name = "acquireSpeech startListening")
    void acquireSpeech_startListening();

    @IPCEvent(name = "acquireSpeech stopListening")
    void acquireSpeech_stopListening();

    @IPCEvent(name = "acquireSpeech mute")
    void acquireSpeech_mute();

    @IPCEvent(name = "acquireSpeech unmute")
    void acquireSpeech_unmute();

    @IPCEvent(name = "acquireSpeech next")
    void acquireSpeech_next();

}
