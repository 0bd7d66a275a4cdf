package com.cyvevia.util;

/**
 * Base64 text for byte arrays, as stored in preferences and plist &lt;data&gt; elements.
 */
public class Base64 {

	public static String byteArrayToBase64(byte[] inBytes) {
		return java.util.Base64.getEncoder().encodeToString(inBytes);
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped, so wrapped plist text
	 * decodes.
	 */
	public static byte[] base64ToByteArray(String inText) {
		return java.util.Base64.getMimeDecoder().decode(inText);
	}
}
