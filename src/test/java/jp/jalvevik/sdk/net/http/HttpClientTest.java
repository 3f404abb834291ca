/*
 * Tests the SDK's HTTP request and connection classes against a local server whose handler echoes
 * back, in one line, the request method, raw query, Content-Type header, body and X-Test header,
 * answering 404 for /missing and 200 for any other path. Each test builds a request with
 * HttpRequestFactory, executes it and reads the echo through a StringContentLoader, so the
 * asserted strings show how parameters and headers went out.
 */
package jp.jalvevik.sdk.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's HTTP client against a local echo server: method, query, form body, status, body. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + body + " "
					+ exchange.getRequestHeaders().getFirst("X-Test")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getSendsParamsAndHeadersInTheQuery() throws Exception {
		BaseRequest request = HttpRequestFactory.create(url + "/get");
		request.addParam("a b", "c&d");
		request.addHeader("X-Test", "yes");
		try (Connection connection = request.execute()) {
			assertEquals(200, connection.getStatusCode());
			// The echo reads method, query, content type ("null" because a GET sends none), empty
			// body and X-Test; parameters are percent-encoded in the query, space as %20 and & as
			// %26.
			assertEquals("GET a%20b=c%26d null  yes", connection.loadContent(new StringContentLoader()));
		}
	}

	@Test
	public void postSendsParamsAsAFormBody() throws Exception {
		BaseRequest request = HttpRequestFactory.create(url + "/post");
		request.setMethod("post");
		request.addParam("k", "v w");
		try (Connection connection = request.execute()) {
			String body = connection.loadContent(new StringContentLoader());
			assertTrue(body, body.startsWith("POST null application/x-www-form-urlencoded; charset=UTF-8 k=v%20w"));
		}
	}

	@Test
	public void errorStatusKeepsItsBodyAndAClosedConnectionRefusesToRead() throws Exception {
		Connection connection = HttpRequestFactory.create(url + "/missing").execute();
		assertEquals(404, connection.getStatusCode());
		// A 404 still hands back the echoed body rather than failing the read.
		assertTrue(connection.loadContent(new StringContentLoader()).startsWith("GET"));
		connection.close();
		assertThrows(IllegalStateException.class, () -> connection.loadContent(new StringContentLoader()));
	}
}
