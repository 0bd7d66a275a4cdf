package edu.bellalia.ict.speech;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the speech recognition server that SonicAudioClient and SonicTextDetector talk to, and for the tone and
 * emotion detector servers; it recognizes nothing. It reads the client's frames: 0x0E, a little-endian int byte count
 * and ASCII text; 0x0F, a little-endian int sample count and 16-bit little-endian samples. "set_push_to_talk" "1"
 * starts an utterance and "set_push_to_talk" "0" ends it. Its answer is the text of its setting. In mode "text" it
 * answers each audio frame of an utterance with a &lt;partial_hyp&gt; line of as many words of the answer as frames
 * received, and the end of the utterance with an &lt;nbest&gt; line reporting the number of samples received and their
 * peak value, then a &lt;text&gt; line. In modes "tone" and "emotion" it answers the end of an utterance with the
 * answer and one space (tone: up, down, flat; emotion: Nuetral, Negative).
 * <p>
 * Start: <code>SonicServer &lt;port&gt; text|tone|emotion &lt;answer&gt;</code>, listening on 127.0.0.1.
 */
public class SonicServer {

	private static final int kStringFrame = 0x0E;
	private static final int kAudioFrame = 0x0F;
	private static final String kPushToTalk = "set_push_to_talk";

	/** Listens on 127.0.0.1 at the port (0 takes a free one) and serves each client on its own thread. */
	public static ServerSocket start(final int inPort, final String inMode, final String inAnswer) throws IOException {
		final ServerSocket server = new ServerSocket(inPort, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					new Thread(() -> serve(client, inMode, inAnswer)).start();
				} catch (IOException e) {
					// the server was closed
				}
			}
		}).start();
		return server;
	}

	private static void serve(final Socket inClient, final String inMode, final String inAnswer) {
		try (Socket client = inClient) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			OutputStream out = client.getOutputStream();
			String[] words = inAnswer.split(" ");
			String previous = null;
			long samples = 0;
			int peak = 0;
			int frames = 0;
			for (int type; (type = in.read()) >= 0;) {
				int length = Integer.reverseBytes(in.readInt());
				if (type == kStringFrame) {
					byte[] text = new byte[length];
					in.readFully(text);
					String string = new String(text, StandardCharsets.US_ASCII);
					if (kPushToTalk.equals(previous) && string.equals("1")) {
						samples = peak = frames = 0;
					} else if (kPushToTalk.equals(previous) && string.equals("0")) {
						out.write((inMode.equals("text") ? "<nbest samples=\"" + samples + "\" peak=\"" + peak + "\">" + inAnswer + "</nbest>\n<text>" + inAnswer + "</text>\n" : inAnswer + " ").getBytes(StandardCharsets.US_ASCII));
					}
					previous = string;
				} else if (type == kAudioFrame) {
					for (int i = 0; i < length; i++) {
						peak = Math.max(peak, Math.abs(Short.reverseBytes(in.readShort())));
					}
					samples += length;
					if (inMode.equals("text")) {
						String partial = String.join(" ", Arrays.copyOf(words, Math.min(++frames, words.length)));
						out.write(("<partial_hyp>" + partial + "</partial_hyp>\n").getBytes(StandardCharsets.US_ASCII));
					}
				} else {
					throw new IOException("Unknown frame type " + type);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(final String[] inArgs) throws IOException {
		if (inArgs.length < 3) {
			System.err.println("usage: SonicServer <port> text|tone|emotion <answer>");
			System.exit(1);
		}
		start(Integer.parseInt(inArgs[0]), inArgs[1], String.join(" ", Arrays.copyOfRange(inArgs, 2, inArgs.length)));
	}
}
