/*
 * Collects captured audio buffers from a subclass and delivers them, together with start and stop
 * requests, to listeners in stream order. A subclass calls fireRecordedDataBuffer with each filled
 * buffer. Any startListening or stopListening requests queued since the last buffer are placed at
 * their recorded byte offset, which cuts the buffer into slices so that each listener starts or
 * stops at the matching sample. Each slice and request becomes an Event. The Event either runs at
 * once on the calling thread or passes through a bounded queue to a daemon consumer thread; the
 * constructor fixes which path is used. Listener failures go to a replaceable handler, and the
 * default handler logs them.
 */
package com.cyvevia.audio;

import com.cyvevia.af.Application;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.sound.sampled.AudioFormat;

public abstract class AudioRecorder {
    /**
     * Logs the exception and does not rethrow, so delivery carries on with the next listener.
     */
    public static final AudioListenerExceptionHandler kDefaultAudioListenerExceptionHandler =
        new AudioListenerExceptionHandler() {
            public void handleListenerException(AudioListener l, 
                                                IOException e) throws IOException {
                Application.logThrowable(e);
            }
    };

    /**
     * Listeners that currently receive data events; StartEvent and StopEvent add and remove
     * entries as they run, in stream order.
     */
    private final List<AudioListener> mListeners = new LinkedList<AudioListener>();
    private boolean mRecording = false;
    /**
     * Read by subclasses; JavaAudioRecorder writes zero bytes in place of samples while it is set.
     */
    private boolean mMuted = false;
    /**
     * Non-null only in asynchronous mode; fireRecordedData checks it to decide whether events are
     * queued or run at once.
     */
    private BlockingQueue<Event> mDataQueue = null;
    /**
     * Started lazily by the first queued event. It is cleared by stopConsumer or when the thread
     * is interrupted, so the next event starts a fresh thread.
     */
    private Thread mConsumer = null;
    /** Put on the queue to end the consumer thread; the queue takes no null. */
    private final Event mEndOfEvents = new Event();
    private AudioFormat mAudioFormat = null;
    private AudioListenerExceptionHandler mAudioListenerExceptionHandler = kDefaultAudioListenerExceptionHandler;
    /**
     * Start and stop requests waiting for the next buffer; guarded by the recorder's lock and
     * cleared after each buffer is split.
     */
    private List<ControlEvent> mControlEvents = new ArrayList<ControlEvent>();
    /**
     * Bytes passed to fireRecordedDataBuffer since recording was last switched on.
     */
    protected long mByteCount;

    public AudioRecorder(boolean inAsynchroniousDataProcessing,
                         AudioFormat inAudioFormat) {
        // The queue holds at most 1024 events; events beyond that are dropped and reported.
        if (inAsynchroniousDataProcessing) mDataQueue = new ArrayBlockingQueue<Event>(1024);
        mAudioFormat = inAudioFormat;
    }

    protected void finalize() throws Throwable {
        stopConsumer();
        super.finalize();
    }

    abstract public void start();

    abstract public void stop();

    abstract public boolean showSettingsDialog();

    /**
     * Clears mConsumer under the lock before signalling, so a concurrent enqueue starts a new
     * thread instead of feeding one that is ending. The sentinel lets the old thread run earlier
     * events first, and the join waits at most 500 ms.
     */
    private void stopConsumer() {
        Thread oldConsumer;

        synchronized (this) {
            if (mConsumer == null) {
                return;
            }
            oldConsumer = mConsumer;
            mConsumer = null;
        }

        mDataQueue.offer(mEndOfEvents);
        try {
            oldConsumer.join(500);
        } catch (InterruptedException ex) {
            // nothing
        }

    }

    public boolean isRecording() {
        return mRecording;
    }

    public void setRecording(boolean inRecording) {
        if (mRecording == inRecording) {
            return;
        }

        // Assigns and tests in one step: only a switch to recording resets the byte count, and
        // switching off keeps it so the recording time stays readable.
        if ((mRecording = inRecording)) {
            synchronized (this) {
                mByteCount = 0;
            }
        }
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean inMuted) {
        if (mMuted == inMuted) {
            return;
        }
        mMuted = inMuted;
    }

    protected void addAudioListener(AudioListener l) {
        mListeners.add(l);
    }

    protected void removeAudioListener(AudioListener l) {
        mListeners.remove(l);
    }

    public AudioListenerExceptionHandler getAudioListenerExceptionHandler() {
        return mAudioListenerExceptionHandler;
    }

    public void setAudioListenerExceptionHandler(AudioListenerExceptionHandler inAudioListenerExceptionHandler) {
        mAudioListenerExceptionHandler = inAudioListenerExceptionHandler;
    }

    /**
     * With no handler set, the exception is ignored; if the handler rethrows, the caller's loop
     * over listeners is cut short.
     */
    protected void handleListenerException(AudioListener l, IOException e) throws IOException {
        if (getAudioListenerExceptionHandler() != null) {
            getAudioListenerExceptionHandler().handleListenerException(l, e);
        }
    }

    public void startListening(String inID, Collection<AudioListener> inListeners) {
        startListening(inID, inListeners.toArray(new AudioListener[inListeners.size()]));
    }

    public void stopListening(String inID, Collection<AudioListener> inListeners) {
        stopListening(inID, inListeners.toArray(new AudioListener[inListeners.size()]));
    }

    /**
     * The offset is the subclass's byte position in the buffer now being filled, so the start
     * takes effect at that point when the buffer is next fired.
     */
    public synchronized void startListening(String inID, AudioListener... inListeners) {
        mControlEvents.add(new StartEvent(getCurrentByteCount(), inListeners, inID));
    }

    public synchronized void stopListening(String inID, AudioListener... inListeners) {
        mControlEvents.add(new StopEvent(getCurrentByteCount(), inListeners, inID));
    }

    private void fireRecordedData(ByteBuffer inData) {
        // Empty slices, for example where two requests share an offset, produce no data event.
        if (!inData.hasRemaining()) {
            return;
        }

        fireRecordedData(new DataEvent(inData));
    }

    /**
     * Request offsets are used as absolute indexes into inData, counted from index 0, and each
     * slice is a view over the same bytes.
     */
    protected synchronized void fireRecordedDataBuffer(ByteBuffer inData) {
        mByteCount += inData.remaining();

        if (mControlEvents.isEmpty()) {
            fireRecordedData(inData);
        } else {
            // Offsets are rounded down to a whole sample so that no sample is split between
            // listeners.
            int bytesPerSample = getAudioFormat().getSampleSizeInBits() / 8;
            int lastLimit = 0;

            for (ControlEvent ce : mControlEvents) {
                // A duplicate shares the bytes but has its own position and limit, so inData is
                // left untouched; it takes inData's byte order, which duplicate() does not keep.
                ByteBuffer bb = inData.duplicate().order(inData.order());
                // Example with 2-byte samples and request offsets 7 then 4: the first slice is
                // [0,6), followed by the first request. For the second request, max keeps the
                // limit at 6, so its slice is empty and skipped and the request follows at once.
                // The rest, from 6 to the limit, goes out last.
                bb.position(lastLimit).limit(lastLimit = Math.max(lastLimit, 
                                                                  ce
                                                                  .getByteOffset()
                                                                  / bytesPerSample * bytesPerSample));
                fireRecordedData(bb);
                fireRecordedData(ce);
            }
            ByteBuffer bb = inData.duplicate().order(inData.order());
            bb.position(lastLimit);
            fireRecordedData(bb);
            // Cleared under the same lock that startListening and stopListening take, so no
            // request can slip in between splitting and clearing.
            mControlEvents.clear();
        }
    }

    protected abstract int getCurrentByteCount();

    /**
     * Chooses the delivery path: queued to the consumer thread in asynchronous mode, otherwise run
     * on the calling thread, which then still holds the recorder's lock taken in
     * fireRecordedDataBuffer.
     */
    private void fireRecordedData(Event e) {
        if (mDataQueue != null) {
            enqueueAudioRecorderEvent(e);
        } else {
            dispatchAudioRecorderEventNoException(e);
        }
    }

    /**
     * An IOException escapes performAction only when the exception handler rethrows; logging it
     * here lets delivery of later events continue.
     */
    private void dispatchAudioRecorderEventNoException(Event e) {
        try {
            e.performAction();
        } catch (IOException ex) {
            Application.logThrowable(ex);
        }
    }

    /**
     * Runs events in queue order until it takes the sentinel. A RuntimeException from one event is
     * logged, so the thread keeps serving later events. On interruption mConsumer is cleared so
     * the next queued event starts a new thread.
     */
    private void runConsumer() {
        try {
            Event ae;

            while ((ae = mDataQueue.take()) != mEndOfEvents) {
                try {
                    dispatchAudioRecorderEventNoException(ae);
                } catch (RuntimeException ex) {
                    Application.logThrowable(ex);
                }
            }
        } catch (InterruptedException ex) {
            synchronized (this) {
                mConsumer = null;
            }
            Application.logThrowable(ex);
        }
    }

    private void enqueueAudioRecorderEvent(Event e) {
        synchronized (this) {
            // Starts the daemon consumer on first use; doing this under the lock means only one
            // thread is created.
            if (mConsumer == null) {
                mConsumer =
                    new Thread() {
                            public void run() {
                                runConsumer();
                            }
                        };
                mConsumer.setDaemon(true);
                mConsumer.start();
            }
        }


        // offer does not block. When all 1024 slots are taken, the event is dropped and reported
        // with a null listener, and if the handler rethrows, the exception is only logged.
        if (!mDataQueue.offer(e)) {
            try {
                handleListenerException(null, 
                                        new IOException("AudioRecorder queue is full. Dropping events"));
            } catch (IOException ex) {
                Application.logThrowable(ex);
            }
        }
    }

    public AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

    protected synchronized long getByteCount() {
        return mByteCount;
    }

    /**
     * Divides by bytes per sample only, so for 16-bit audio, 32000 counted bytes give 16000
     * samples.
     */
    protected long getCurrentTimeInSamples() {
        return getByteCount() / (getAudioFormat().getSampleSizeInBits() / 8);
    }

    public long getRecordingTimeInMilliseconds() {
        // Example: 16000 samples at 16000 Hz are divided by 16.0 samples per millisecond to give
        // 1000 ms.
        return (long)(getCurrentTimeInSamples() / (getAudioFormat().getSampleRate() / 1000.f));
    }

    /**
     * Base for everything that goes through the dispatch path; performAction does nothing here,
     * and a bare instance serves as the end-of-queue sentinel.
     */
    public class Event {
        public void performAction() throws IOException {
        }
    }

    public class DataEvent extends Event {
        private ByteBuffer mByteBuffer;

        public DataEvent(ByteBuffer inByteBuffer) {
            mByteBuffer = inByteBuffer;
        }

        public ByteBuffer getByteBuffer() {
            return mByteBuffer;
        }

        /**
         * Offers the same event to each active listener in turn while holding the list's lock. A
         * failing listener goes to the handler and the rest still get the data, unless the handler
         * rethrows.
         */
        public void performAction() throws IOException {
            synchronized (mListeners) {
                for (AudioListener aL : mListeners) {
                    try {
                        aL.process(this);
                    } catch (IOException ex) {
                        handleListenerException(aL, ex);
                    }
                }
            }
        }
    }

    public class ControlEvent extends Event {
        private AudioListener[] mListeners;
        private String mUtteranceID;
        /**
         * Byte position within the buffer being filled when the request was made;
         * fireRecordedDataBuffer rounds it down to a whole sample.
         */
        private int mByteOffset;

        public ControlEvent(int inByteOffset, AudioListener[] inListeners, 
                            String inUtteranceID) {
            mByteOffset = inByteOffset;
            mListeners = inListeners;
            mUtteranceID = inUtteranceID;
        }

        public AudioListener[] getListeners() {
            return mListeners;
        }


        public String getUtteranceID() {
            return mUtteranceID;
        }

        private int getByteOffset() {
            return mByteOffset;
        }
    }

    private class StartEvent extends ControlEvent {
        private StartEvent(int inByteOffset, AudioListener[] inListeners, 
                           String inUterranceID) {
            super(inByteOffset, inListeners, inUterranceID);
        }

        /**
         * mListeners here is the recorder's active list, because ControlEvent's private array of
         * the same name is not inherited. Listeners that are already active are skipped.
         * startProcessing runs before the listener is added, so a listener that throws never
         * receives data.
         */
        public void performAction() throws IOException {
            for (AudioListener l : getListeners()) {
                if (mListeners.contains(l)) {
                    continue;
                }
                try {
                    l.startProcessing(this);
                    addAudioListener(l);
                } catch (IOException ex) {
                    handleListenerException(l, ex);
                }
            }
        }
    }

    private class StopEvent extends ControlEvent {
        private StopEvent(int inByteOffset, AudioListener[] inListeners, 
                          String inUterranceID) {
            super(inByteOffset, inListeners, inUterranceID);
        }

        /**
         * Only active listeners are stopped. Removal comes before stopProcessing, so a listener
         * whose stop fails still receives no more data.
         */
        public void performAction() throws IOException {
            for (AudioListener l : getListeners()) {
                if (!mListeners.contains(l)) {
                    continue;
                }
                try {
                    removeAudioListener(l);
                    l.stopProcessing(this);
                } catch (IOException ex) {
                    handleListenerException(l, ex);
                }
            }
        }
    }

    /**
     * Returns the input unchanged when it already has the target order or when samples are single
     * bytes. Otherwise it copies the remaining bytes into a new buffer, reading and writing whole
     * 2- or 4-byte values through view buffers so that each sample's bytes are reversed; a 16-bit
     * sample stored as bytes 01 02 becomes 02 01. Any other sample size throws
     * IllegalArgumentException.
     */
    static public ByteBuffer fixByteBufferOrder(ByteBuffer inBuffer, 
                                                ByteOrder inTargetOrder, 
                                                int inBytesPerSample) {
        if (inBuffer.order().equals(inTargetOrder) || inBytesPerSample == 1) {
            return inBuffer;
        }

        ByteBuffer bb = ByteBuffer.allocate(inBuffer.remaining()).order(inTargetOrder);
        if (inBytesPerSample == 2) {
            bb.asShortBuffer().put(inBuffer.asShortBuffer());
        } else if (inBytesPerSample == 4) {
            bb.asIntBuffer().put(inBuffer.asIntBuffer());
        } else {
            throw new IllegalArgumentException("Number of bytes per sample has to be either 1, 2, or 4. Got " +
                                               inBytesPerSample);
        }

        return bb;
    }

    public ByteBuffer fixByteBufferOrder(ByteBuffer inBuffer) {
        // Converts to the byte order and sample size of this recorder's AudioFormat.
        return fixByteBufferOrder(inBuffer, 
                                  getAudioFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN, 
                                  getAudioFormat().getSampleSizeInBits() / 8);
    }

    /**
     * startProcessing and stopProcessing receive the request that triggered them, including its
     * utterance ID; process receives each data slice while the listener is active.
     */
    public static interface AudioListener extends EventListener {
        void startProcessing(ControlEvent inEvent) throws IOException;

        void stopProcessing(ControlEvent inEvent) throws IOException;

        void process(DataEvent inEvent) throws IOException;
    }

    public interface AudioListenerExceptionHandler {
        void handleListenerException(AudioListener inListener, 
                                     IOException inException) throws IOException;
    }

    /**
     * Factory for recorders; open and close do nothing unless a subclass overrides them.
     */
    public static abstract class Provider {
        abstract public AudioRecorder newAudioRecorder(AudioFormat inAudioFormat, 
                                                       float inBufferSizeInSeconds);

        public void open() throws Exception {

        }

        public void close() {

        }
    }
}
