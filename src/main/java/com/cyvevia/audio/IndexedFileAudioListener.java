/*
 * Names each file by using the file name as a MessageFormat pattern with the utterance ID as {0},
 * so rec{0}.wav with ID 7 becomes rec7.wav.
 */
package com.cyvevia.audio;

import java.io.File;
import java.text.MessageFormat;

import javax.sound.sampled.AudioFormat;

public class IndexedFileAudioListener extends FileAudioListener {
    public IndexedFileAudioListener(String inFileName, AudioFormat inAudioFormat) {
        super(inFileName, inAudioFormat);
    }

    protected File makeFileForID(String inID) {
        return new File(MessageFormat.format(getFileName(), inID));
    }
}
