package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The SDK's web screen (portal, sign-in): shows the page at the extra "weburl", with the loading
 * overlay until it finishes and the error overlay when it fails.
 */
public class RakutenRewardBrowserActivity extends RakutenRewardBrowserBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        configureWebView();
        webView.setWebViewClient(new DefaultWebViewClient());
        webView.setWebChromeClient(new DefaultChromeClient());
        attachLoadingPresenter();
        webView.loadUrl(webUrl);
    }
}
