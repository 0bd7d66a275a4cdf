/*
 * Turns each recorded audio buffer into a level from 0 to 100 and keeps it with a gradual decay.
 * process reads the event's bytes as 16-bit samples, takes the peak absolute sample scaled against
 * Short.MAX_VALUE, and hands it to setLevel, which applies rises at once and halves drops.
 * getLevel returns the stored value, and start and stop events change nothing.
 */
package com.cyvevia.audio;

import java.io.IOException;
import java.nio.ShortBuffer;

/**
 *
 * Simplest level listener.
 *
 */
public class SoundLevelAudioListener
        implements AudioRecorder.AudioListener
{
    
    public SoundLevelAudioListener()
    {
    }
    
    /**
     * Root of the mean square of at most the last five samples before the limit, read by absolute
     * index so the buffer position stays put. An empty buffer gives 0, and the result is a
     * percentage of Short.MAX_VALUE.
     */
    protected int rmsValueForBuffer(ShortBuffer inBuffer)
    {
        int len = inBuffer.limit();
        int use = Math.min(len, 5);
        if(use == 0) return 0;
        int i, v;
        long sum = 0;
        for(i = 0; i < use; i++)
        {
            v = (int)inBuffer.get(len-use+i);
            sum += v * v;
        }
        sum /= (long)use;
        double a = (double)sum;
        double b = Math.sqrt(a);
        
        return (int)(b*100/(double)Short.MAX_VALUE);
    }
    
    protected int maxValueForBuffer(ShortBuffer inBuffer)
    {
        int len = inBuffer.limit();
        int s, m = 0;
        for(int i = 0; i < len; i++)
        {
            // The relative get advances the position, so samples are read from wherever the
            // position starts. Example: a peak of 16384 gives 1638400 / 32767, which is 50.
            s = Math.abs(inBuffer.get());
            m = Math.max(m, s);
        }
        
        return (int)((double)(100*m) / (double)Short.MAX_VALUE);
    }
    
    /**
     *
     * Updates the level with the peak value of the buffer.
     *
     */
    public void process(AudioRecorder.DataEvent inEvent)
            throws IOException
    {
        ShortBuffer buf = inEvent.getByteBuffer().asShortBuffer();
        int value = maxValueForBuffer(buf);
        setLevel(value);
    }
    
    /**
     *
     * No op
     *
     */
    public void startProcessing(AudioRecorder.ControlEvent inEvent)
            throws IOException
    {
        // nothing
    }
    
    /**
     *
     * No op
     *
     */
    public void stopProcessing(AudioRecorder.ControlEvent inEvent)
            throws IOException
    {
        // nothing
    }
    
    public int getLevel()
    {
        return mLevel;
    }
    
    public void setLevel(int inLevel)
    {
        // Example: at level 80 a new value of 20 is stored as 50, and a further 20 is stored as
        // 35.
        if (inLevel < mLevel) inLevel = (inLevel + mLevel) / 2; // decay gradually
        mLevel = inLevel;
    }
    
    private int mLevel;
}
