/*
 * Copies a stream to its end in 8 KB chunks and decodes a whole stream as text; neither method
 * closes the streams it is given.
 */
package jp.jalvevik.sdk.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	private StreamUtils() {
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		return total;
	}

	public static String readString(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return out.toString(charset);
	}
}
