/*
 * Turns a response body into a String by passing the stream and a chosen charset, UTF-8 by
 * default, to StreamUtils.readString. The result is stored with setValue, so
 * Connection.loadContent returns it.
 */
package jp.jalvevik.sdk.net.http;

import jp.jalvevik.sdk.net.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class StringContentLoader extends ContentLoader<String> {

	private String charset = null;

	public StringContentLoader(String charset) {
		this.charset = charset;
	}

	public StringContentLoader() {
		this("UTF-8");
	}

	@Override
	public void read(InputStream stream) throws IOException {

		if (stream == null)
			throw new NullPointerException("stream is null");

		setValue(StreamUtils.readString(stream, this.charset));
	}

}
