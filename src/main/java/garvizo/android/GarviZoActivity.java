package garvizo.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * shows the content of an ad, the contentURL extra, in a WebView
 */
public class GarviZoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The page address comes only from the contentURL extra of the starting intent.
        webView.loadUrl(getIntent().getStringExtra("contentURL"));
    }
}
