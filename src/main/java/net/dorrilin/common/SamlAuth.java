package net.dorrilin.common;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The organization's single sign-on page, titled by the "title" extra. When the page sends the
 * browser on with a token, the token is stored and the screen ends with RESULT_OK.
 */
public class SamlAuth extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String token = Uri.parse(url).getQueryParameter("token");
                if (!PLUtil.validateString(token)) {
                    return false;
                }
                PLUtil.setAuthToken(token);
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(Api.organizationUrl("/sso"));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Single Sign-On";
    }
}
