/*
 * Holds the state that HTTP requests share: the target URL, method, parameters, headers, redirect
 * flag and an optional multipart body. It turns the parameters into either an encoded query string
 * or query parameters on uri. A subclass's execute builds the connection from this state, and
 * close releases the multipart body.
 */
package jp.jalvevik.sdk.net.http;

import android.net.Uri;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest implements Closeable {

	protected final String url;
	protected Uri uri;
	protected MultipartBody body = null;
	protected String method = "GET";
	protected HashMap<String, String> params = new HashMap<>();
	protected HashMap<String, String> headers = new HashMap<>();
	protected boolean followRedirects = true;

	protected BaseRequest(String url) {
		this.url = url;
	}

	protected boolean hasUploads() {
		return body != null && body.getCount() > 0;
	}

	/**
	 * Percent-encodes each name and value and joins the pairs with '&', e.g. {q: "a b"} gives
	 * "q=a%20b". Pair order follows HashMap iteration and is not fixed, and no params give an
	 * empty string.
	 */
	protected String buildQueryString() {

		StringBuilder builder = new StringBuilder();
		String sep = "";

		for (Map.Entry<String, String> param : params.entrySet()) {

			String name = Uri.encode(param.getKey());
			String value = Uri.encode(param.getValue());

			builder.append(sep).append(name).append('=').append(value);

			sep = "&";
		}

		return builder.toString();

	}

	/**
	 * uri must already be set; execute parses it first. The builder encodes keys and values itself
	 * and appends them after any query already in the URL.
	 */
	protected void applyQueryParams() {

		Uri.Builder b = uri.buildUpon();

		for (Map.Entry<String, String> param : params.entrySet()) {
			b.appendQueryParameter(param.getKey(), param.getValue());
		}

		uri = b.build();

	}

	public void setMethod(String method) {
		if (method == null)
			throw new NullPointerException("method is null");
		if (method.isEmpty())
			throw new IllegalArgumentException("method is empty");
		// Upper-cased so that "post" matches the "POST" case in HttpUrlRequest.execute.
		this.method = method.toUpperCase();
	}

	public void addHeader(String headerName, String headerValue) {
		headers.put(headerName, headerValue);
	}

	public void addParams(Map<String, String> params) {
		this.params.putAll(params);
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	@Override
	public void close() throws IOException {
		if (body != null) {
			body.close();
			body = null;
		}
	}

	public abstract Connection execute() throws IOException;

}
