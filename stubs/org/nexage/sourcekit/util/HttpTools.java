package org.nexage.sourcekit.util;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN for SourceKit's HttpTools (SourceKit is not served by any registry): fires a GET at a
 * tracking URL off the main thread; the answer is not read.
 */
public class HttpTools {

    public static void httpGetURL(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    Log.d("HttpTools", "GET " + url + ": " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.w("HttpTools", "GET " + url + " failed: " + e);
                }
            }
        }).start();
    }
}
