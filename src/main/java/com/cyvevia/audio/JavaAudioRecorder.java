/*
 * Captures audio from a Java Sound mixer's TargetDataLine and feeds it to AudioRecorder in chunks
 * of fixed duration. start opens a line on the chosen mixer and runs a thread that writes the
 * line's stream, as AU, into a VoiceStream. The VoiceStream collects bytes into a buffer sized for
 * one chunk. When the buffer fills or is flushed, it is converted to the format's byte order and
 * handed to fireRecordedDataBuffer. stop closes the line, which ends that thread, and didStop then
 * runs on the thread to flush the last partial chunk and clear the recording flag.
 * showSettingsDialog records live while the user picks a mixer and shows the input level.
 */
package com.cyvevia.audio;

import com.cyvevia.af.Application;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class JavaAudioRecorder extends AudioRecorder {
    private VoiceStream mVoiceStream;

    private TargetDataLine mTargetDataLine = null;
    private Thread mRecordingThread;
    private Mixer mMixer = null;
    private Mixer[] mMixers = null;

    /**
     * A chunk holds seconds times sample rate samples; 0.5 s at 16000 Hz with 16-bit samples gives
     * 8000 samples in a 16000-byte buffer. An unusable or null mixer falls back to the first
     * usable one, or stays null if there is none.
     */
    public JavaAudioRecorder(boolean inAsynchroniousDataProcessing, AudioFormat inAudioFormat, float inSecondsPerDataChunk, Mixer.Info inMixerInfo) {
        super(inAsynchroniousDataProcessing,
              inAudioFormat);
        mVoiceStream =
            new VoiceStream((int)(inSecondsPerDataChunk *
                                  inAudioFormat.getSampleRate()),
                            inAudioFormat.getSampleSizeInBits() / 8);
        mMixer = getValidMixer(inMixerInfo);
        if (mMixer == null && getMixers().length > 0) {
            mMixer = getMixers()[0];
        }
    }

    public JavaAudioRecorder(AudioFormat inAudioFormat,
                             float inSecondsPerDataChunk) {
        this(true, inAudioFormat, inSecondsPerDataChunk, null);
    }

    /**
     * Accepts a mixer only if it reports support for a target line in this format and a line can
     * actually be obtained. Any failure, and a null info, yields null.
     */
    private Mixer getValidMixer(Mixer.Info inMixerInfo) {
        if (inMixerInfo == null) {
            return null;
        }
        try {
            Mixer mixer = AudioSystem.getMixer(inMixerInfo);
            Line.Info lineInfo = new DataLine.Info(TargetDataLine.class, 
                                                   getAudioFormat());
            if (!mixer.isLineSupported(lineInfo)) {
                return null;
            }
            // throws if the mixer cannot provide a line for this format
            AudioSystem.getTargetDataLine(getAudioFormat(),
                                          mixer.getMixerInfo());
            return mixer;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Scanned once and cached, so mixers installed or removed later are not seen.
     */
    private Mixer[] getMixers() {
        if (mMixers == null) {
            List<Mixer> mixers = new ArrayList<Mixer>();
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                Mixer m = getValidMixer(mi);
                if (m != null) {
                    mixers.add(m);
                }
            }
            mMixers = mixers.toArray(new Mixer[mixers.size()]);
        }
        return mMixers;
    }

    public Mixer getMixer() {
        return mMixer;
    }

    public void setMixer(Mixer inMixer) {
        mMixer = inMixer;
    }

    /**
     * Does nothing while recording. The line is opened and the flag set before the thread starts,
     * so a repeated start returns early.
     */
    private void startCanThrowException() throws LineUnavailableException {
        if (isRecording()) {
            return;
        }
        mTargetDataLine = 
            AudioSystem.getTargetDataLine(getAudioFormat(), 
                                          getMixer().getMixerInfo());
        mTargetDataLine.open(getAudioFormat());
        setRecording(true);

        mRecordingThread =
            new Thread() {
                public void run() {
                    try {
                        mTargetDataLine.start();
                        // Blocks until the line stops delivering data; didStop then runs on this
                        // thread, whether the write ended normally or with an exception.
                        AudioSystem.write(new AudioInputStream(mTargetDataLine),
                                          AudioFileFormat.Type.AU,
                                          mVoiceStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Application.logThrowable(e);
                    }
                    didStop();
                }
            };
        mRecordingThread.start();
    }

    public synchronized void start() {
        try {
            startCanThrowException();
        } catch (Throwable e) {
            Application.logThrowable(e);
        }
    }

    /**
     * Errors from stopping or closing the line are ignored, because stop may already have closed
     * it. Flushing passes the last partial chunk to listeners before the recording flag goes off.
     */
    private synchronized void didStop() {
        try {
            mTargetDataLine.stop();
            mTargetDataLine.close();
        } catch (Throwable t) {
        }

        getMixer().close();
    
        mVoiceStream.flush();
        setRecording(false);
    }

    /**
     * The line is closed under the lock, but the join happens outside it, because the recording
     * thread's didStop needs the same lock. The join is skipped when stop runs on the recording
     * thread itself.
     */
    public void stop() {
        synchronized (this) {
            if (!isRecording()) {
                return;
            }

            mTargetDataLine.stop();
            mTargetDataLine.close();
        }
    
        if (mRecordingThread != null && mRecordingThread != Thread.currentThread()) {
            try {
                mRecordingThread.join(5000);
            } catch (InterruptedException e) {
                Application.logThrowable(e);
            }
            mRecordingThread = null;
        }
    }

    public boolean showSettingsDialog() {
        final Mixer oldMixer = getMixer();
        // With no usable mixer, the dialog still shows, but its controls are disabled and nothing
        // is recorded.
        boolean enable = getMixers().length > 0;
		
        final SoundLevelAudioListener listener = new SoundLevelAudioListener();
        final VolumeLevelProgressBar volumeBar = new VolumeLevelProgressBar();
        // Polls the level listener 25 times a second to update the bar.
        Timer timer = new Timer(1000 / 25, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int level = listener.getLevel();
                    volumeBar.setValue(level);
                }
            });
        timer.setRepeats(true);
        timer.start();
        // Added directly rather than through startListening, so it receives data from the first
        // chunk without a start request.
        addAudioListener(listener);

        JComboBox sources;

        if (enable) {
            start();
            sources = new JComboBox(getMixers());
            sources.setSelectedItem(oldMixer);
            sources.setRenderer(new DefaultListCellRenderer() {
                    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                        if (value != null && value instanceof Mixer) {
                            value = ((Mixer)value).getMixerInfo().getName();
                        }
                        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    }
                });
            // Choosing another source restarts recording on the new mixer, so the level bar
            // follows the selection.
            sources.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        Mixer newMixer = 
                            (Mixer)((JComboBox)e.getSource()).getSelectedItem();
                        if (getMixer() == newMixer) {
                            return;
                        }
                        stop();
                        setMixer(newMixer);
                        start();
                    }
                });
        } else {
            sources = new JComboBox(new String[] {"No voice sources"});
            sources.setSelectedIndex(0);
        }
        
        sources.setEnabled(enable);

        volumeBar.setMinimumSize(new Dimension(300, 16));
        volumeBar.setEnabled(enable);
        Object[] message = 
        {
            "Select sound input source:",
            sources, 
            volumeBar,
        };
        
        int result =
            JOptionPane.
            showOptionDialog(null, 
                             message, 
                             "Recording options",
                             JOptionPane.OK_CANCEL_OPTION, 
                             JOptionPane.PLAIN_MESSAGE,
                             null, null, null);
        
        removeAudioListener(listener);
        timer.stop();
        if (enable) {
            stop();
        }

        // On cancel the previous mixer is restored; on OK the chosen one stays set.
        if (result != JOptionPane.OK_OPTION) {
            setMixer(oldMixer);
            return false;
        }

        return true;    
    }
    

    /**
     * Its buffer is labelled big-endian, and flush converts it to the format's byte order before
     * firing it.
     */
    private class VoiceStream extends OutputStream {
        private ByteBuffer mBuffer;

        private VoiceStream(int inNumberOfSamples, int inNumberOfBytesInSample) {
            mBuffer = 
                ByteBuffer.allocate(inNumberOfSamples * inNumberOfBytesInSample)
                .order(ByteOrder.BIG_ENDIAN);
        }

        public void write(int b) throws IOException {
            // While muted, each byte is replaced by zero, so listeners get silence of the same
            // length.
            mBuffer.put((byte)(isMuted() ? 0 : b));
            if (mBuffer.remaining() == 0) {
                flush();
            }
        }

        public int getSize() {
            return mBuffer.position();
        }

        public void close() {
            flush();
        }

        /**
         * Swaps in a fresh buffer of the same size while holding the recorder's lock, the same
         * lock that startListening takes, so a request's offset refers to the buffer about to be
         * fired. flip limits the old buffer to the bytes written, starting at index 0.
         */
        public void flush() {
            synchronized (JavaAudioRecorder.this) {
                ByteBuffer oldBuffer = mBuffer;
                mBuffer = ByteBuffer.allocate(oldBuffer.capacity())
                    .order(oldBuffer.order());
                oldBuffer.flip();
                fireRecordedDataBuffer(fixByteBufferOrder(oldBuffer));
            }
        }
    }

    /**
     * The fill position of the current chunk is the offset at which new start and stop requests
     * take effect.
     */
    protected int getCurrentByteCount() {
        return mVoiceStream.getSize();
    }
    
    public static class Provider extends AudioRecorder.Provider {
        public AudioRecorder newAudioRecorder(AudioFormat inAudioFormat, 
                                              float inBufferSizeInSeconds) {
            return new JavaAudioRecorder(inAudioFormat, inBufferSizeInSeconds);
        }
    }
}
