/*
 * Builds RakutenRewardBrowserActivity with a "weburl" extra and calls its WebViewClient callbacks
 * by hand. The test follows the loadingPresenter and errorPresenter fields, which become null when
 * their overlay is removed. The shadow WebView fetches nothing, so only the URLs recorded by
 * loadUrl are compared. The second test sets up the RewardServer so that rewardsdk.rewardhost
 * names its address, and then sends HTTP errors from that host and from another one.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.RewardTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The SDK's web screen: its page, the loading overlay until the page finishes, the error overlay when it fails. */
@RunWith(RobolectricTestRunner.class)
public class RakutenRewardBrowserActivityTest {

	private static final String PAGE = "http://127.0.0.1:9/portal?token=t";

	/**
	 * Searches only the overlay's direct children for a Button with exactly this text, and fails
	 * the test if there is none.
	 */
	private static Button button(View overlay, String text) {
		ViewGroup group = (ViewGroup) overlay;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof Button && ((Button) group.getChildAt(i)).getText().toString().equals(text)) {
				return (Button) group.getChildAt(i);
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void loadsThePageWithItsLoadingAndErrorOverlays() {
		Intent intent = new Intent().putExtra("weburl", PAGE);
		RakutenRewardBrowserActivity screen = Robolectric.buildActivity(RakutenRewardBrowserActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf(screen.webView);
		assertEquals(PAGE, web.getLastLoadedUrl());
		// The WebView's user agent must carry the SDK's own token.
		assertTrue(screen.webView.getSettings().getUserAgentString().contains("RakutenRewardSDK/jp/2.3"));
		// Right after setup, the loading overlay is attached to a parent.
		assertNotNull(screen.loadingPresenter.getParent());

		WebViewClient client = web.getWebViewClient();
		client.onPageStarted(screen.webView, PAGE, null);
		client.onPageFinished(screen.webView, PAGE);
		// Finishing the page removes the loading overlay and nulls its field.
		assertNull(screen.loadingPresenter);

		// A failed page shows the error overlay; retry loads it again under the loading overlay.
		client.onReceivedError(screen.webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
		assertNotNull(screen.errorPresenter.getParent());
		// Loading about:blank first means the later URL check can only pass if Retry loaded PAGE
		// again.
		screen.webView.loadUrl("about:blank");
		button(screen.errorPresenter, "Retry").performClick();
		assertNull(screen.errorPresenter);
		assertNotNull(screen.loadingPresenter);
		assertEquals(PAGE, web.getLastLoadedUrl());

		client.onReceivedError(screen.webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
		// An error while the loading overlay shows removes that overlay.
		assertNull(screen.loadingPresenter);
		client.onPageFinished(screen.webView, PAGE);
		// A page that ends after an error keeps the error overlay, and its Close button finishes
		// the activity.
		assertNotNull("the error overlay stays after the failed page ends", screen.errorPresenter);
		button(screen.errorPresenter, "Close").performClick();
		assertTrue(screen.isFinishing());
	}

	/**
	 * Builds a minimal main-frame GET request with no headers for the URL, enough for
	 * onReceivedHttpError.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
		};
	}

	@Test
	public void anHttpErrorShowsTheErrorOverlayOnlyOffTheRewardServer() throws Exception {
		RewardTestSupport.server();
		String host = System.getProperty("rewardsdk.rewardhost");
		Intent intent = new Intent().putExtra("weburl", host + "/portal");
		RakutenRewardBrowserActivity screen = Robolectric.buildActivity(RakutenRewardBrowserActivity.class, intent).setup().get();
		WebViewClient client = shadowOf(screen.webView).getWebViewClient();
		WebResourceResponse notFound = new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null);
		// A 404 for a resource on the reward host shows no overlay, but the same 404 from another
		// host does.
		client.onReceivedHttpError(screen.webView, request(host + "/icons/a.png"), notFound);
		assertNull(screen.errorPresenter);
		client.onReceivedHttpError(screen.webView, request("https://elsewhere.example/a.js"), notFound);
		assertNotNull(screen.errorPresenter);
	}
}
