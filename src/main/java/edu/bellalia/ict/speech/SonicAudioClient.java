package edu.bellalia.ict.speech;

import com.cyvevia.af.Application;
import com.cyvevia.audio.AudioRecorder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * An audio frame listener that forwards audio data to the Sonic
 * recognition service.
 * 
 */
public class SonicAudioClient implements AudioRecorder.AudioListener {

	/**
	 * Default chunk size at which data are being forwarded to Sonic
	 */
	public static final float kDefaultSonicChunkSizeInSec = 0.2f;

	/**
	 * Sonic recognizer setting
	 */
	private SocketSpeechRecognizer mRecognizer = null;

	private ByteBuffer mDataBuffer;
	private ByteBuffer mAuxBuffer;
	private ShortBuffer mDataBufferShortView;
	
	public SonicAudioClient(SocketSpeechRecognizer inRecognizer, float inSampleRate, int inNumberBytesPerSample, float inChunkSizeInSecs) {
		mRecognizer = inRecognizer;
		
		// Size in bytes is sample rate times chunk length times bytes per sample, e.g. 16000 Hz *
		// 0.2 s * 2 bytes = 6400 bytes; the cast drops any fraction. Little-endian byte order is
		// set before the short view is made, so the view uses it too.
		mDataBuffer = ByteBuffer.allocate((int)(inSampleRate * inChunkSizeInSecs * inNumberBytesPerSample)).order(ByteOrder.LITTLE_ENDIAN);
		// Shares content with mDataBuffer. Its position counts buffered samples while
		// mDataBuffer's own position stays at 0 until flush.
		mDataBufferShortView = mDataBuffer.asShortBuffer();
		// Holds one frame header or one string frame: 1 prefix byte, a 4-byte length, then the
		// text. Text longer than 1019 bytes does not fit and put throws.
		mAuxBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	}
	public SonicAudioClient(SocketSpeechRecognizer inRecognizer, float inSampleRate, int inNumberBytesPerSample) {
		this(inRecognizer, inSampleRate, inNumberBytesPerSample, kDefaultSonicChunkSizeInSec);
	}

	/**
	 * SonicRecognizer textual protocol encoding
	 */
	private static final String ASCII = "ASCII";
	private static final String SET_PUSH_TO_TALK = "set_push_to_talk";

	/**
	 * SonicRecognizer binary protocol encoding
	 */
	private final static byte kSonicStringPrefix = (byte) 0xE;
	private final static byte kSonicDataPrefix = (byte) 0xF;

	public SocketSpeechRecognizer getRecognizer() {
		return mRecognizer;
	}
	
	/**
	 * AudioListener conformance
	 * 
	 * @see com.cyvevia.audio.AudioRecorder.AudioListener
	 */
	@Override
	public void startProcessing(AudioRecorder.ControlEvent inEvent) throws IOException {
		putString(SET_PUSH_TO_TALK);
		putString("1");
	}

	/**
	 * AudioListener conformance
	 * 
	 * @see com.cyvevia.audio.AudioRecorder.AudioListener
	 */
	@Override
	public void stopProcessing(AudioRecorder.ControlEvent inEvent) throws IOException {
		putString(SET_PUSH_TO_TALK);
		putString("0");
	}

	/**
	 * AudioListener conformance
	 * 
	 * @see com.cyvevia.audio.AudioRecorder.AudioListener
	 */
	@Override
	public void process(AudioRecorder.DataEvent inEvent) throws IOException {
		putArray(inEvent.getByteBuffer());
	}

	/**
	 * Send a string to Sonic
	 */
	private void putString(String inString) throws IOException {
		// Buffered audio is sent first so the string frame follows it on the channel in order.
		flush();
		
		final WritableByteChannel channel = mRecognizer.getOutputChannel();
		if (channel == null) { return; }

		try {
			byte[] text = inString.getBytes(ASCII);

			mAuxBuffer.clear();
			// Frame layout is prefix byte, little-endian int length, then ASCII bytes, e.g. "1"
			// becomes 6 bytes.
			mAuxBuffer.put(kSonicStringPrefix).putInt(text.length).put(text).flip();

			channel.write(mAuxBuffer);

		} catch (UnsupportedEncodingException e) {
			Application.logThrowable(e);
		}
	}

	/**
	 * Forward the audio data to Sonic. We try to send data in
	 * chunks as close to preferred size as possible, so we copy
	 * data to the buffer.
	 */
	protected void putArray(ByteBuffer inDataBuffer)
	throws IOException
	{
		// An empty event buffer sends nothing and does not flush.
		if (!inDataBuffer.hasRemaining()) { return; }

		// make another view of the buffer
		final ShortBuffer sb = inDataBuffer.asShortBuffer();

		while (mDataBufferShortView.remaining() < sb.remaining()) {
			int oldLimit = sb.limit();
			// Narrows the limit so put copies only what fits; a bulk put larger than the free
			// space would throw. The old limit is restored right after.
			sb.limit(mDataBufferShortView.remaining() + sb.position());

			mDataBufferShortView.put(sb);
			sb.limit(oldLimit);

			flush();
		}

		if (sb.hasRemaining()) {
			mDataBufferShortView.put(sb);
		}
	}

	/**
	 * Flush current content 
	 */
	protected void flush() throws IOException {
		// An empty chunk sends no frame.
		if (mDataBufferShortView.position() == 0) { return; }
		
		final WritableByteChannel channel = mRecognizer.getOutputChannel();
		if (channel != null) {
			mAuxBuffer.clear();
			// The length field counts samples (shorts), not bytes.
			mAuxBuffer.put(kSonicDataPrefix).putInt(mDataBufferShortView.position()).flip();
			channel.write(mAuxBuffer);
			
			// Byte limit is twice the sample count, e.g. 3200 samples gives 6400 bytes.
			mDataBuffer.rewind().limit(mDataBufferShortView.position() * 2);
			channel.write(mDataBuffer);
		}
		
		// Both buffers are reset even when there is no channel, so audio gathered without a
		// connection is dropped.
		mDataBuffer.clear();
		mDataBufferShortView.clear();
	}
}
