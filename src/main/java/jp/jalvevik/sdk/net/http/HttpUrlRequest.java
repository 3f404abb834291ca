/*
 * Sends a request through HttpURLConnection. execute parses url, then either writes the parameters
 * as a POST body or appends them to the query string, connects, and wraps the connection in an
 * HttpResponse. A POST body is multipart when files are attached and URL-encoded form data
 * otherwise.
 */
package jp.jalvevik.sdk.net.http;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpUrlRequest extends BaseRequest {

	HttpUrlRequest(String url) {
		super(url);
	}

	private void writeBody(HttpURLConnection c) throws IOException {

		c.setDoOutput(true);
		OutputStream stream = null;
		try {
			if (hasUploads()) {
				c.setDoOutput(true);
				// The boundary varies with the current time in milliseconds. It is passed to
				// MultipartBody so that the parts and the closing delimiter use the same value.
				String boundary = "----------------" + System.currentTimeMillis();
				c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				stream = c.getOutputStream();
				body.writeTo(stream, params, boundary);
			} else {
				c.setRequestProperty("Accept-Charset", "UTF-8");
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + "UTF-8");
				byte[] bodyData = buildQueryString().getBytes("UTF-8");
				stream = c.getOutputStream();
				stream.write(bodyData);
			}
		} finally {
			if (stream != null)
				stream.close();
		}
	}

	private HttpURLConnection openConnection(boolean hasBody) throws IOException {

		HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();

		c.setInstanceFollowRedirects(followRedirects);
		// Connect and read timeouts are 30000 ms, that is, 30 seconds each.
		c.setConnectTimeout(30000);
		c.setReadTimeout(30000);

		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}

		c.setRequestMethod(method);

		if (hasBody) {
			try {
				// The body is written before execute calls connect. If writing fails, the
				// connection is dropped here because the caller never receives it.
				writeBody(c);
			} catch (IOException e) {
				c.disconnect();
				throw e;
			}
		}

		return c;
	}

	@Override
	public Connection execute() throws IOException {

		// uri is parsed anew on each call, so applyQueryParams does not stack parameters left from
		// an earlier execute.
		uri = Uri.parse(url);

		try {

			HttpURLConnection c;
			// POST sends the params in the body; every other method appends them to the query string
			switch (method) {
				case "POST":
					c = openConnection(true);
					break;
				case "GET":
				default:
					applyQueryParams();
					c = openConnection(false);
					break;
			}

			try {
				c.connect();
				return HttpResponse.fromConnection(this, c);
			} catch (IOException e) {
				c.disconnect();
				throw e;
			}

		} finally {
			// This also runs on success, closing the multipart body and its file streams once they
			// are written. The returned response later closes this request again, and that call
			// does nothing because body is then null.
			close();
		}

	}

}
