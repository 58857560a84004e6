/*
 * Sites on the system WebView, blocking ads with an AdFilter parsed from the bundled filters.txt.
 */
package app.cyvano;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sites implementation on android.webkit.WebView. */
final class WebSites implements Sites {

    private static final String TAG = "WebSites";
    /** Collects the page's class names and ids as {"classes":[..],"ids":[..]}. */
    private static final String COLLECT = "(function(){var c={},i={};"
            + "document.querySelectorAll('[class],[id]').forEach(function(e){"
            + "if(e.id)i[e.id]=1;if(e.classList)e.classList.forEach(function(n){c[n]=1;});});"
            + "return {classes:Object.keys(c),ids:Object.keys(i)};})()";

    private final MainActivity activity;
    private final WebView web;
    /**
     * Built with no extra domains and filled by the filters thread; it is consulted only after
     * adsReady is set.
     */
    private final AdFilter filter = new AdFilter(Collections.emptyList());
    /**
     * Written by the filters thread and read by the WebView callbacks, hence volatile.
     */
    private volatile boolean adsReady;
    /**
     * Follows the activity's toggle through ads(); it starts true, as adsOn does.
     */
    private volatile boolean blocking = true;
    /**
     * Held while a custom view is shown so exitFullscreen can tell the WebView it was hidden.
     */
    private WebChromeClient.CustomViewCallback video;

    WebSites(MainActivity activity) {
        this.activity = activity;
        web = new WebView(activity);
        // JavaScript is needed by COLLECT, the injected style element and post().
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                // Requests pass until the filter is loaded; a URL without a host, such as a data:
                // URL, is never blocked.
                if (blocking && adsReady && host != null && filter.blocked(host)) {
                    // An empty body replaces the blocked resource, while returning null below lets
                    // the WebView load it normally.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                if (blocking && adsReady && host != null) {
                    // The host is carried into hide so site-specific hiding rules can apply to
                    // this page.
                    view.evaluateJavascript(COLLECT, found -> hide(host, found));
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                video = callback;
                activity.fullscreen(view);
            }

            @Override
            public void onHideCustomView() {
                video = null;
                activity.fullscreen(null);
            }
        });
        // Parsing runs off the main thread; until it ends, nothing is blocked and MainActivity
        // refuses the toggle.
        new Thread(() -> {
            try (Reader in = new InputStreamReader(activity.getAssets().open("filters.txt"), StandardCharsets.UTF_8)) {
                filter.parse(in);
                Log.i(TAG, "filters: " + filter.counts());
                // Set only after parse returns, so on an IOException it stays false and blocking
                // never starts.
                adsReady = true;
            } catch (IOException e) {
                Log.e(TAG, "filters.txt not read", e);
            }
        }, "filters").start();
    }

    /** Adds a style element hiding the ad elements among the classes and ids that COLLECT found. */
    private void hide(String host, String found) {
        try {
            // found is the JSON text of the object COLLECT returns; a malformed result ends in the
            // catch below.
            JSONObject page = new JSONObject(found);
            String css = filter.css(host, true, strings(page.getJSONArray("classes")), strings(page.getJSONArray("ids")));
            // When no rule matches the page, no script is run.
            if (!css.isEmpty()) {
                // JSONObject.quote turns the CSS into a JavaScript string literal, so a selector
                // such as div[id^="ads"] cannot end the string early.
                web.evaluateJavascript("(function(){var s=document.createElement('style');s.textContent="
                        + JSONObject.quote(css) + ";document.documentElement.appendChild(s);})()", null);
            }
        } catch (JSONException e) {
            Log.w(TAG, "no class names from " + host, e);
        }
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    @Override
    public View view() {
        return web;
    }

    @Override
    public void load(String url) {
        web.loadUrl(url);
    }

    @Override
    public void post(String json) {
        // json is inserted as-is and must be a JavaScript expression: {"a":1} becomes
        // window.postMessage({"a":1},'*').
        web.evaluateJavascript("window.postMessage(" + json + ",'*')", null);
    }

    @Override
    public void ads(boolean adsOn) {
        // Only later requests and page loads see the change, which is why MainActivity reloads
        // afterwards.
        blocking = adsOn;
    }

    @Override
    public void reload() {
        web.reload();
    }

    @Override
    public void exitFullscreen() {
        if (video != null) {
            // Tells the WebView its custom view is gone; when no callback is held, the page view
            // is still restored.
            video.onCustomViewHidden();
        }
        video = null;
        activity.fullscreen(null);
    }

    @Override
    public void shown(boolean nowShown) {
        if (nowShown) {
            web.onResume();
        } else {
            web.onPause();
        }
    }

    @Override
    public boolean back() {
        // False lets MainActivity finish the activity.
        if (!web.canGoBack()) {
            return false;
        }
        web.goBack();
        return true;
    }

    @Override
    public String url() {
        return web.getUrl();
    }

    @Override
    public boolean adsReady() {
        return adsReady;
    }
}
