/*
 * Builds a Connection from an HttpURLConnection after the request is sent, capturing status,
 * message, headers and body stream, and disconnects the connection when closed.
 */
package jp.jalvevik.sdk.net.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

class HttpResponse extends Connection implements Closeable {

	private HttpURLConnection connection;

	private HttpResponse() {
	}

	static HttpResponse fromConnection(HttpUrlRequest request, HttpURLConnection c) throws IOException {

		int statusCode = c.getResponseCode();
		String message = c.getResponseMessage();
		Map<String, List<String>> headers = c.getHeaderFields();
		// Codes of 400 and above read from the error stream because getInputStream throws for
		// them; a 404 body, for example, comes from getErrorStream. If there is no error body, the
		// stream is null and the response reads as closed.
		InputStream stream = statusCode < 400 ? c.getInputStream() : c.getErrorStream();

		HttpResponse response = new HttpResponse();

		response.setStatusCode(statusCode);
		response.setStream(stream);
		response.setRequest(request);
		response.setMessage(message);
		response.setHeaders(headers);
		response.connection = c;

		return response;

	}

	@Override
	public void close() {
		super.close();
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}

}
