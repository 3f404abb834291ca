/*
 * Base for an HTTP response that owns both its request and its body stream. Subclasses fill in
 * status, message, headers and stream. Callers read the body through getStream or a ContentLoader.
 * close releases the request and the stream, and any read after that throws IllegalStateException.
 */
package jp.jalvevik.sdk.net.http;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class Connection implements Closeable {

	private BaseRequest request;
	private InputStream stream;

	private String message = null;
	private Map<String, List<String>> headers = null;
	private int statusCode = 0;

	protected void setRequest(BaseRequest request) {
		this.request = request;
	}

	public InputStream getStream() {
		ensureOpen();
		return stream;
	}

	protected void setStream(InputStream stream) {
		this.stream = stream;
	}

	public <T> T loadContent(ContentLoader<T> contentLoader) throws IOException {

		ensureOpen();

		if (contentLoader == null)
			throw new NullPointerException("contentLoader is null");

		// load reads through getStream, so the loader sees this same stream; the result is
		// whatever the loader stored with setValue.
		contentLoader.load(this);
		return contentLoader.getValue();
	}

	protected void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void close() {

		// The fields are cleared before anything is closed, so a second close does nothing and
		// ensureOpen reports closed even if a close below fails. IOExceptions here are logged, not
		// thrown.
		BaseRequest request = this.request;
		InputStream stream = this.stream;

		this.request = null;
		this.stream = null;

		if (request != null) {
			try {
				request.close();
			} catch (IOException e) {
				ErrorLogger.error(e.getMessage(), e);
			}
		}

		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				ErrorLogger.error(e.getMessage(), e);
			}
		}

	}

	private void ensureOpen() {
		if (stream == null)
			throw new IllegalStateException("The stream was closed.");
	}

}
