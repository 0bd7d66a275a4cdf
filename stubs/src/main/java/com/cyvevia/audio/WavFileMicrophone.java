/*
 * Streams the WAV file through a capture line whose reads block until their bytes would have
 * arrived. start sets a time origin that allows for the bytes already read. read pulls whole
 * frames, reopens the file at its end, then sleeps until the origin plus the playing time of all
 * bytes read. The line must be opened before reading, since read returns -1 while it is closed.
 */
package com.cyvevia.audio;

import edu.bellalia.ict.vhmsg.MessageBus;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a microphone: a mixer with one capture line that streams the WAV file named by the setting
 * MICROPHONE_WAV (system property, else environment variable) in real time, over and over, converted to the format the
 * line is opened with. Its Provider is registered in META-INF/services and offers it only when the setting is given.
 */
public class WavFileMicrophone implements Mixer, TargetDataLine {

	/** Name of the setting that holds the path of the WAV file. */
	public static final String kPropertyFile = "MICROPHONE_WAV";

	private static WavFileMicrophone sMicrophone = null;

	private final File mFile;
	private final Mixer.Info mMixerInfo;
	private final DataLine.Info mLineInfo;
	private AudioFormat mFormat;
	private AudioInputStream mStream = null;
	private boolean mRunning = false;
	private long mStartTime;
	private long mBytesRead = 0;

	private WavFileMicrophone(final File inFile) throws IOException, UnsupportedAudioFileException {
		mFile = inFile;
		mFormat = AudioSystem.getAudioFileFormat(inFile).getFormat();
		mMixerInfo = new Mixer.Info("WAV file microphone", "stand-in", "Streams " + inFile, "1") {};
		mLineInfo = new DataLine.Info(TargetDataLine.class, mFormat);
	}

	/** The microphone of the setting, or null when there is none. */
	static synchronized WavFileMicrophone microphone() {
		String file = MessageBus.setting(kPropertyFile);
		if (sMicrophone == null && file != null) {
			try {
				sMicrophone = new WavFileMicrophone(new File(file));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sMicrophone;
	}

	public static class Provider extends MixerProvider {
		@Override
		public Mixer.Info[] getMixerInfo() {
			return microphone() == null ? new Mixer.Info[0] : new Mixer.Info[] {microphone().getMixerInfo()};
		}

		@Override
		public Mixer getMixer(final Mixer.Info inInfo) {
			if (microphone() == null || (inInfo != null && inInfo != microphone().getMixerInfo())) {
				throw new IllegalArgumentException("No mixer " + inInfo);
			}
			return microphone();
		}
	}

	// Mixer

	public Mixer.Info getMixerInfo() { return mMixerInfo; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[] {mLineInfo}; }
	public Line.Info[] getSourceLineInfo(final Line.Info inInfo) { return new Line.Info[0]; }
	public Line.Info[] getTargetLineInfo(final Line.Info inInfo) { return isLineSupported(inInfo) ? getTargetLineInfo() : new Line.Info[0]; }
	public int getMaxLines(final Line.Info inInfo) { return isLineSupported(inInfo) ? 1 : 0; }
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return isOpen() ? new Line[] {this} : new Line[0]; }
	public void synchronize(final Line[] inLines, final boolean inMaintainSync) { throw new IllegalArgumentException("No synchronization"); }
	public void unsynchronize(final Line[] inLines) {}
	public boolean isSynchronizationSupported(final Line[] inLines, final boolean inMaintainSync) { return false; }

	/** A capture line whose formats the WAV file converts to. */
	public boolean isLineSupported(final Line.Info inInfo) {
		return inInfo.getLineClass() == TargetDataLine.class
			&& (!(inInfo instanceof DataLine.Info) || Arrays.stream(((DataLine.Info) inInfo).getFormats()).allMatch(f -> AudioSystem.isConversionSupported(f, mLineInfo.getFormats()[0])));
	}

	public Line getLine(final Line.Info inInfo) throws LineUnavailableException {
		if (!isLineSupported(inInfo)) {
			throw new IllegalArgumentException("Unsupported line " + inInfo);
		}
		return this;
	}

	// Line

	public Line.Info getLineInfo() { return mLineInfo; }
	public void open() throws LineUnavailableException { open(mFormat); }
	public boolean isOpen() { return mStream != null; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(final Control.Type inType) { return false; }
	public Control getControl(final Control.Type inType) { throw new IllegalArgumentException("No controls"); }
	/**
	 * Listeners are ignored in this stub, unlike a real line, which sends them open, close, start
	 * and stop events.
	 */
	public void addLineListener(final LineListener inListener) {}
	public void removeLineListener(final LineListener inListener) {}

	public synchronized void close() {
		mRunning = false;
		if (mStream != null) {
			try {
				mStream.close();
			} catch (IOException e) {
				// nothing left to read
			}
			mStream = null;
		}
	}

	// DataLine and TargetDataLine

	public void open(final AudioFormat inFormat, final int inBufferSize) throws LineUnavailableException { open(inFormat); }

	public synchronized void open(final AudioFormat inFormat) throws LineUnavailableException {
		mFormat = inFormat;
		mBytesRead = 0;
		try {
			rewind();
		} catch (Exception e) {
			throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
		}
	}

	private void rewind() throws IOException, UnsupportedAudioFileException {
		if (mStream != null) {
			mStream.close();
		}
		mStream = AudioSystem.getAudioInputStream(mFormat, AudioSystem.getAudioInputStream(mFile));
	}

	public synchronized void start() {
		mRunning = true;
		mStartTime = System.nanoTime() - (long) (mBytesRead * 1e9 / getByteRate());
	}

	public void stop() { mRunning = false; }
	public boolean isRunning() { return mRunning; }
	public boolean isActive() { return mRunning; }
	public void drain() {}
	public void flush() {}
	public AudioFormat getFormat() { return mFormat; }
	public int getBufferSize() { return (int) getByteRate() / 10 * mFormat.getFrameSize(); }
	/**
	 * Always 0 in this stub, unlike a real TargetDataLine, which reports the bytes in its buffer
	 * that can be read without blocking.
	 */
	public int available() { return 0; }
	public int getFramePosition() { return (int) getLongFramePosition(); }
	public long getLongFramePosition() { return mBytesRead / mFormat.getFrameSize(); }
	public long getMicrosecondPosition() { return (long) (mBytesRead * 1e6 / getByteRate()); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

	private float getByteRate() {
		return mFormat.getFrameRate() * mFormat.getFrameSize();
	}

	/**
	 * Reads whole frames of the file, starting it over at its end, and returns when they would have been captured; -1
	 * once the line is closed.
	 */
	public int read(final byte[] inBuffer, final int inOffset, final int inLength) {
		int length = inLength - inLength % mFormat.getFrameSize();
		int count = 0;
		try {
			synchronized (this) {
				while (mStream != null && count < length) {
					int n = mStream.read(inBuffer, inOffset + count, length - count);
					if (n < 0) {
						rewind();
					} else {
						count += n;
					}
				}
				if (mStream == null) {
					return -1;
				}
				mBytesRead += count;
			}
			long wait = mStartTime + (long) (mBytesRead * 1e9 / getByteRate()) - System.nanoTime();
			if (wait > 0) {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return count;
	}
}
