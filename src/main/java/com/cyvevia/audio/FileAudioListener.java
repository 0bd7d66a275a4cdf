/*
 * Writes each utterance to a WAVE file. For each start request it checks or creates the target
 * file. It then returns a buffered stream into a pipe, and a new thread reads the other end of
 * that pipe as raw audio in the given format and writes it to the file with AudioSystem. The file
 * comes from makeFileForID, which subclasses can override to use the request's ID; here the fixed
 * name is used. Closing the returned stream ends the pipe, which lets the writer thread finish the
 * file.
 */
package com.cyvevia.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class FileAudioListener extends OutputStreamAudioListener {
    private String mFileName;
    private AudioFormat mAudioFormat;

    public FileAudioListener(String inFileName, AudioFormat inAudioFormat) {
        mFileName = inFileName;
        mAudioFormat = inAudioFormat;
    }

    public String getFileName() {
        return mFileName;
    }

    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    protected File makeFileForID(String inID) {
        return new File(getFileName());
    }

    /**
     * A bare name with no parent is resolved against the working directory. An existing file must
     * be a writable non-directory. Otherwise parent directories are created as needed, checked to
     * be a writable directory, and an empty file is created. Each failure throws an IOException
     * that gives the absolute path.
     */
    private File checkFile(File inFile) throws IOException {
        File f = inFile;
        File dir = f.getParentFile();

        if (dir == null) {
            f = new File(System.getProperty("user.dir"), f.getPath());
        }

        if (f.exists()) {
            if (f.isDirectory()) {
                throw new IOException("Cannot write to \"" + f.getAbsolutePath() + 
                                      "\". A directory with the same name exists.");
            } else if (!f.canWrite()) {
                throw new IOException("Cannot write to \"" + 
                                      f.getAbsolutePath() + "\".");
            }
        } else {
            dir = f.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("Cannot create \"" + f.getAbsolutePath() + 
                                      "\". Cannot create its parent directory.");
            }
            if (!dir.isDirectory()) {
                throw new IOException("Cannot create \"" + f.getAbsolutePath() + 
                                      "\". Its parent exists and is not a directory");
            }
            if (!dir.canWrite()) {
                throw new IOException("Cannot create \"" + f.getAbsolutePath() + 
                                      "\". I cannot write into its parent directory");
            }
            // createNewFile returns false when the file already exists, for example if it appeared
            // after the exists check.
            if (!f.createNewFile()) {
                throw new IOException("Cannot create \"" + 
                                      f.getAbsolutePath() + "\".");
            }
        }
        return f;
    }
    protected OutputStream makeOutputStream(String inID) throws IOException {
        final File file = checkFile(makeFileForID(inID));
        PipedOutputStream outputStream = new PipedOutputStream();
        // The pipe connects this stream to the writer thread. The AudioInputStream has an
        // unspecified length, so AudioSystem.write reads until the pipe is closed.
        final PipedInputStream inputStream = new PipedInputStream(outputStream);
        
        new Thread(new Runnable() {
                public void run() {
                    try {
                        AudioInputStream ais = new AudioInputStream(inputStream, 
                                                                    getAudioFormat(), 
                                                                    AudioSystem.NOT_SPECIFIED);

                        AudioSystem.write(ais,
                                          AudioFileFormat.Type.WAVE,
                                          file);
                    } catch (Throwable t) {
                        // Failures in the writer thread are only printed and do not reach the
                        // caller.
                        t.printStackTrace();
                    }
                }
        }).start();
        
        // Buffering groups small writes before they cross the pipe; data reaches the writer thread
        // on flush or close.
        return new BufferedOutputStream(outputStream);
    }
}
