/*
 * Robolectric tests that start MainActivity from a VIEW or MAIN intent and inspect its WebView
 * through ShadowWebView. They cover the loaded URL, the Home and ad items, save and restore, back
 * handling, fullscreen video and messages posted to the page. They also drive the WebViewClient
 * callbacks once the bundled filter has loaded.
 */
package app.cyvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> start(String url) {
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setup() runs create, start and resume, and idle() then drains the work posted to the
        // main looper.
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return started;
    }

    private static void idle() {
        // Runs main-looper tasks scheduled within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static WebView web(MainActivity activity) {
        return (WebView) activity.sites.view();
    }

    private static View content(MainActivity activity) {
        // The first child of the content frame is whatever setContentView last installed.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View item(MainActivity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        // Menu items are found by their content description, and the assert fails if the word does
        // not match exactly one view.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(word, 1, found.size());
        return found.get(0);
    }

    @Test
    public void startLoadsIntentUrlBelowActionBarWithHome() {
        MainActivity activity = start("https://example.com/page").get();
        assertSame(web(activity), content(activity));
        assertTrue(activity.getActionBar().isShowing());
        // The intent URL is loaded instead of HOME.
        assertEquals("https://example.com/page", shadowOf(web(activity)).getLastLoadedUrl());
        assertTrue(item(activity, "Home").performClick());
        assertEquals(MainActivity.HOME, shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals("ic_shield", activity.getResources().getResourceEntryName(R.drawable.ic_shield));
    }

    @Test
    public void savedUrlReloadsAfterRecreateAndPausePausesWebView() {
        ActivityController<MainActivity> controller = start(null);
        assertEquals(MainActivity.HOME, shadowOf(web(controller.get())).getLastLoadedUrl());
        // recreate saves this URL through onSaveInstanceState, and the new activity, started from
        // a MAIN intent, reads it back.
        controller.get().sites.load("https://example.com/saved");
        controller.recreate();
        assertEquals("https://example.com/saved", shadowOf(web(controller.get())).getLastLoadedUrl());
        controller.pause();
        // Pausing the activity reaches WebView.onPause through sites.shown(false).
        assertTrue(shadowOf(web(controller.get())).wasOnPauseCalled());
    }

    @Test
    public void backGoesBackWithHistoryAndFinishesWithout() {
        MainActivity activity = start("https://example.com/").get();
        ShadowWebView web = shadowOf(web(activity));
        // With history, back navigates and does not finish.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        // Only the first press went back; the second finished the activity.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenThenBackLeavesFullscreen() {
        MainActivity activity = start("https://example.com/").get();
        View video = new View(activity);
        boolean[] hidden = {false};
        // Calls the chrome client directly, and the lambda records that onCustomViewHidden was
        // called.
        shadowOf(web(activity)).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, content(activity));
        assertFalse(activity.getActionBar().isShowing());
        // Back while fullscreen must go through exitFullscreen: the callback fires and the page
        // and action bar return.
        activity.onBackPressed();
        idle();
        assertTrue(hidden[0]);
        assertSame(web(activity), content(activity));
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void postReachesPageAsMessage() {
        MainActivity activity = start("https://example.com/").get();
        activity.sites.post("{\"a\":1}");
        assertEquals("window.postMessage({\"a\":1},'*')", shadowOf(web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void adsBlockedAndHiddenUntilToggledOff() throws Exception {
        MainActivity activity = start("https://www.example.com/").get();
        // The filter loads on its own thread, so this polls up to 200 × 50 ms, or 10 seconds, for
        // adsReady.
        for (int i = 0; i < 200 && !activity.sites.adsReady(); i++) {
            Thread.sleep(50);
        }
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Relies on the bundled filters.txt blocking this host: the empty body makes read() return
        // -1 at once.
        assertEquals(-1, client.shouldInterceptRequest(web, "https://ad.doubleclick.net/x.js").getData().read());
        // null means the WebView loads the request normally.
        assertNull(client.shouldInterceptRequest(web, "https://example.org/x.js"));
        client.onPageFinished(web, "https://www.example.com/");
        // Feeds a made-up COLLECT result to the onPageFinished callback, so hide runs and its
        // style script becomes the last one evaluated.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"classes\":[\"ad-banner\"],\"ids\":[]}");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(".ad-banner{display:none!important}"));
        // Turning blocking off changes the title to "Ads shown" and reloads the page once.
        assertTrue(item(activity, "Ads blocked").performClick());
        idle();
        item(activity, "Ads shown");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // With blocking off, the same request is no longer intercepted.
        assertNull(client.shouldInterceptRequest(web, "https://ad.doubleclick.net/x.js"));
    }
}
