/*
 * Speech recognizer fed by a TCP socket. connect opens the socket, sets recognizing, and starts a
 * thread that calls the subclass's listenForData in a loop until recognizing goes false or a read
 * fails. Subclasses read with readLine and may write through getOutputChannel. disconnect clears
 * the flag and closes the socket, and the reader thread calls it too when it ends, so the flag and
 * the socket field are shared between that thread and callers.
 */
package edu.bellalia.ict.speech;

import com.cyvevia.af.Application;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

abstract public class SocketSpeechRecognizer extends AbstractSpeechRecognizer {

    /**
     * Property name fired when the address changes.
     */
    public final static String kAddress = "address";

    private InetSocketAddress mAddress = null;
    private Socket mSocket = null;
    private WritableByteChannel mOutputChannel = null;

    protected SocketSpeechRecognizer() {
    }

    public InetSocketAddress getAddress() {
        return mAddress;
    }

    public void setAddress(InetSocketAddress inAddress) {
        InetSocketAddress oldValue = mAddress;
        mAddress = inAddress;
        firePropertyChange(kAddress, oldValue, mAddress);
    }

    public void connect() throws IOException {
        connect(getAddress());
    }

    public void connect(InetSocketAddress inAddress) throws IOException {
        // Uses a default connect timeout of 10000 milliseconds.
        connect(inAddress, 10000);
    }

    public void connect(InetSocketAddress inAddress, int inTimeout)
            throws IOException {
        mSocket = new Socket();
        try {

            // The address is recorded and announced before connecting, so it stays set even if the
            // connection fails.
            setAddress(inAddress);
            mSocket.connect(inAddress, inTimeout);
            // Recognizing must be true before the thread starts, or its loop would exit at once.
            setRecognizing(true);
        } catch (SocketTimeoutException e) {
            // A timeout is rethrown as a plain IOException naming the host, port and timeout.
            mSocket.close();
            mSocket = null;
            throw new IOException("Failed to connect to host "+
                    inAddress.getHostName()+" at port "+
                    inAddress.getPort()+" with timeout of "+
                    inTimeout);
        } catch (IOException e) {
            mSocket.close();
            mSocket = null;
            throw e;
        }
        // Each successful connect starts its own reader thread, which runs while isRecognizing is
        // true.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (isRecognizing()) {
                        listenForData();
                    }
                } catch (EOFException e) {
                    // fail nicely if this connection is lost
                    setRecognizing(false);
                } catch (IOException e)              {
                    // Read errors are logged only while still recognizing; once the flag is off, a
                    // failure from the closed socket ends the thread without logging.
                    if ( isRecognizing() ) {
                        Application.logThrowable(e);
                    }
                }
                Application.getLogger().fine("terminating");
                // The thread disconnects on its way out, clearing the flag and closing the socket,
                // and ignores errors from closing.
                try { disconnect(); } catch (IOException ex) {}
            }
        });
        t.start();
    }

    public void disconnect() throws IOException {
        setRecognizing(false);
        // A second call finds mSocket null and only clears the flag again.
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        mOutputChannel = null;
    }

    abstract protected void listenForData() throws IOException;

    protected String readLine(char inTerminationCharacter) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            // Reads one byte at a time and casts it to a char, so each byte becomes one character
            // with no charset decoding.
            int value = mSocket.getInputStream().read();
            boolean eof = (value == -1);
            char ch = (char)value;
            // End of stream with nothing read throws EOFException; end of stream after some data
            // returns that data as the last line.
            if (eof && (sb.length() == 0)) {
                throw new EOFException();
            }
            // The terminator is dropped: reading "Negative " with ' ' returns "Negative".
            if (eof || (ch == inTerminationCharacter)) {
                return sb.toString();
            }
            sb.append(ch);
        }
    }

    public WritableByteChannel getOutputChannel() throws IOException{
        // Returns null when not connected; the channel is created once per connection and
        // discarded by disconnect.
        if (mSocket == null) return null;
        if (mOutputChannel == null) {
            mOutputChannel = Channels.newChannel(mSocket.getOutputStream());
        }
        return mOutputChannel;
    }
}
