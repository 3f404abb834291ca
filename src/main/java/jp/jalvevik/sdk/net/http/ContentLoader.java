/*
 * Turns a response body into a value: load takes the open stream from a Connection and passes it
 * to read, which a subclass implements and which stores its result with setValue. getValue returns
 * null until setValue is called.
 */
package jp.jalvevik.sdk.net.http;

import java.io.IOException;
import java.io.InputStream;

public abstract class ContentLoader<T> {

	public ContentLoader() {
	}

	private T value = null;
	private boolean hasValue = false;

	public T getValue() {
		return hasValue ? value : null;
	}

	public void load(Connection response) throws IOException {

		if (response == null)
			throw new NullPointerException("response is null");

		InputStream stream = response.getStream();

		if (stream == null)
			throw new IllegalStateException("content stream is null");

		read(stream);

	}

	protected void setValue(T value) {
		this.value = value;
		this.hasValue = true;
	}

	public abstract void read(InputStream stream) throws IOException;

}
