package jp.jalvevik.sdk.net.http;

/**
 * Creates the request that the SDK sends over HttpURLConnection.
 */
public class HttpRequestFactory {

	private HttpRequestFactory() {
	}

	public static BaseRequest create(String url) {
		return new HttpUrlRequest(url);
	}
}
