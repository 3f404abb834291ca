/*
 * Shows the page named by the "weburl" intent extra in a WebView, covering it with a loading
 * overlay while pages load and an error overlay when a load fails. The nested web client drives
 * those overlays: each error callback swaps the loading view for the error view and sets hasError,
 * and a finished page clears both overlays only while hasError is false. Retrying clears the
 * error, shows the loading view and reloads webUrl. The webView field is never assigned here, so a
 * subclass must create it before configureWebView, retryClick or state save and restore run.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.config.core.Environment;
import jp.co.valvilio.reward.rewardsdk.util.UrlMatcher;
import jp.co.valvilio.reward.rewardsdk.ui.view.ErrorPresenter;
import jp.co.valvilio.reward.rewardsdk.ui.view.ErrorViewListener;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingPresenter;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingViewListener;

/**
 * Extend this base class to create your own Activity that loads URL.
 */
public class RakutenRewardBrowserBaseActivity
        extends DisplayActivity
        implements ErrorViewListener, LoadingViewListener {

    /**
     * URL to load
     */
    protected String webUrl;

    /**
     * WebView object
     */
    protected WebView webView;

    /**
     * Loading view
     */
    protected LoadingPresenter loadingPresenter;

    /**
     * Error view
     */
    protected ErrorPresenter errorPresenter;

    /**
     * Set by the error callbacks and cleared by retryClick or when a sign-out URL starts loading;
     * while true, onPageFinished leaves the error overlay on screen.
     */
    protected boolean hasError = false;
    /**
     * onCreate
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stays null when the intent has no "weburl" extra; in this class it is only loaded again
        // from retryClick.
        webUrl = intent.getStringExtra("weburl");
        // Android accepts window features only before content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * close Error View
     */
    @Override
    public void closeErrorView() {
        finish();
    }

    /**
     * retry Click
     */
    @Override
    public void retryClick() {
        // The overlays are swapped and hasError is cleared before reloading, so the next
        // onPageFinished for this URL removes the loading overlay instead of keeping the error
        // view.
        detachErrorPresenter();
        attachLoadingPresenter();
        hasError = false;
        webView.loadUrl(webUrl);
    }

    /**
     * close Loading
     */
    @Override
    public void closeLoading() {
        finish();
    }

    /**
     * To make child views visible, we don't restore instance while the error view is shown
     * Restore the web view state from savedInstanceState Bundle
     *
     * @param savedInstanceState state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (null == errorPresenter) {
            super.onRestoreInstanceState(savedInstanceState);
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * To make child views visible, we don't save instance while the error view is shown
     * Save the web view's state in the state Bundle
     *
     * @param outState state
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null == errorPresenter) {
            super.onSaveInstanceState(outState);
            webView.saveState(outState);
        }
    }

    /**
     * DefaultWebViewClient Class
     */
    protected class DefaultWebViewClient extends WebViewClient {

        /**
         * Counts pages that were started and not yet finished; reset on sign-out and on errors.
         */
        private int pendingPageCount = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The guard keeps the count from going negative when it was reset in between. For
            // example, one page starts (count 1), an error resets it to 0, and its finish event
            // would otherwise give -1.
            if (pendingPageCount > 0) {
                pendingPageCount--;
            }
            // A finish event also arrives for a page that failed, so overlays are removed only
            // when no error was recorded; otherwise the error view attached by resetViews stays.
            if (!hasError) {
                detachErrorPresenter();
                detachLoadingPresenter();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Any starting URL that contains the configured sign-out value restarts the flow. The
            // count is zeroed, any earlier error is forgotten and the loading overlay is shown;
            // attaching does nothing if one is already present.
            String signout = ConfigManager.getInstance().getValue("rewardsignout");
            if (url.contains(signout)) {
                pendingPageCount = 0;
                hasError = false;
                attachLoadingPresenter();
            }
            pendingPageCount++;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.stopLoading();
            resetViews();
            pendingPageCount = 0;
            hasError = true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Unlike the older overload above, which reacts to every error, this one ignores
            // failures of reward or whitelisted URLs. Only other requests stop the load and bring
            // up the error view.
            if (request != null && request.getUrl() != null &&
                    !UrlMatcher.matchesRewardUrl(request.getUrl().toString()) &&
                    !UrlMatcher.matchesWhitelistUrl(request.getUrl().toString())) {
                view.stopLoading();
                resetViews();
                pendingPageCount = 0;
                hasError = true;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);

            // HTTP error responses are ignored entirely in the LOCAL environment; elsewhere they
            // are ignored for reward and whitelisted requests.
            if (ConfigManager.getInstance().getEnvironment() != Environment.LOCAL) {
                if (!isRewardUrl(request)) {
                    view.stopLoading();
                    resetViews();
                    pendingPageCount = 0;
                    hasError = true;
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // grant on STG
            if (ConfigManager.getInstance().getEnvironment() == Environment.STG) {
                handler.proceed();
            } else {
                // The default WebViewClient handling cancels the load. Both overlays are then
                // removed without showing the error view, and hasError keeps its previous value.
                pendingPageCount = 0;
                super.onReceivedSslError(view, handler, error);
                detachErrorPresenter();
                detachLoadingPresenter();
            }
        }
    }

    /**
     * Chrome client that keeps the default JavaScript dialog handling.
     */
    protected class DefaultChromeClient extends WebChromeClient {

        /**
         * These overrides only delegate, so JavaScript alert, confirm and prompt dialogs keep the
         * WebChromeClient default behaviour.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    /**
     * configureWebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void configureWebView() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        applyUserAgent();
        webView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    }

    private void applyUserAgent() {

        // Starts from the WebView's current string, so each call appends the SDK suffix again.
        // With no custom agent, calling this twice gives two suffixes.
        String userAgent = webView.getSettings().getUserAgentString();

        String sdkUserAgent = RakutenReward.getInstance().getCustomUserAgent();

        if (sdkUserAgent != null) {
            userAgent = sdkUserAgent;
        }

        // A custom agent replaces the WebView default before the suffix is appended. For example,
        // a custom "MyApp/1.0" becomes "MyApp/1.0 RakutenRewardSDK/jp/2.3".
        webView.getSettings().setUserAgentString(userAgent + " RakutenRewardSDK/jp/" + RakutenReward.getInstance().getVersion());
    }

    private void addOverlayView(View overlayView) {
        // Overlays are added on top of the existing content and fill the window in both
        // directions, so they hide the WebView while attached.
        addContentView(overlayView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private boolean isRewardUrl(WebResourceRequest request) {

        // URLs are only checked from API level 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            String url = request.getUrl().toString();

            // A URL counts as a reward URL if it matches either the reward pattern or the
            // whitelist. Below API 21 the result is always false.
            if (UrlMatcher.matchesRewardUrl(url) || UrlMatcher.matchesWhitelistUrl(url)) {
                return true;
            }
        }
        return false;
    }

    private void attachErrorPresenter() {
        // The null check keeps at most one error overlay attached; detachErrorPresenter clears the
        // field, so the next attach creates a new one.
        if (null == errorPresenter) {
            errorPresenter = new ErrorPresenter(this, this);
            addOverlayView(errorPresenter);
        }
    }

    protected void attachLoadingPresenter() {
        // Same single-instance rule as the error overlay. retryClick and the sign-out branch of
        // onPageStarted rely on this to avoid stacking loading views.
        if (null == loadingPresenter) {
            loadingPresenter = new LoadingPresenter(this, this);
            addOverlayView(loadingPresenter);
        }
    }

    private void detachErrorPresenter() {
        if (null != errorPresenter) {
            // The field is cleared after detaching. onSaveInstanceState and onRestoreInstanceState
            // test it to tell whether the error view is showing.
            errorPresenter.detach();
            errorPresenter = null;
        }
    }

    private void detachLoadingPresenter() {
        if (null != loadingPresenter) {
            loadingPresenter.detach();
            loadingPresenter = null;
        }
    }

    private void resetViews() {
        // Called by the error callbacks; the loading overlay is removed first so that only the
        // error view covers the WebView.
        detachLoadingPresenter();
        attachErrorPresenter();
    }
}
