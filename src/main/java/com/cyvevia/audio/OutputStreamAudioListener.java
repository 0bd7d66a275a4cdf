/*
 * Streams each utterance's data to an OutputStream that a subclass creates on start, through a
 * channel that stays open until stop. Starting while a channel is open does nothing, and so does
 * stopping or receiving data while none is open.
 */
package com.cyvevia.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public abstract class OutputStreamAudioListener implements AudioRecorder.AudioListener {
    private WritableByteChannel mChannel = null;

    abstract protected OutputStream makeOutputStream(String inID) throws IOException;

    public void startProcessing(AudioRecorder.ControlEvent inEvent) throws IOException {
        if (mChannel != null) {
            return;
        }
        mChannel = Channels.newChannel(makeOutputStream(inEvent.getUtteranceID()));
    }

    public void stopProcessing(AudioRecorder.ControlEvent inEvent) throws IOException {
        if (mChannel == null) {
            return;
        }

        try {
            mChannel.close();
        } finally {
            // Cleared in finally, so a failed close still leaves the listener ready for the next
            // start.
            mChannel = null;
        }
    }

    public void process(AudioRecorder.DataEvent inEvent) throws IOException {
        if (mChannel == null) {
            return;
        }

        // Writes a duplicate so that the shared event buffer's position stays untouched for the
        // other listeners.
        mChannel.write(inEvent.getByteBuffer().duplicate());
    }
}
