/*
 * The browser's one screen: the Sites view below an action bar with Home and ad-blocking items.
 */
package app.cyvano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/** Launcher activity: a browser on the Sites contract. */
public final class MainActivity extends Activity {

    /**
     * Loaded at start when neither a VIEW intent nor saved state supplies a URL, and again
     * whenever the Home item is chosen.
     */
    static final String HOME = "https://duckduckgo.com/";
    static final int ITEM_HOME = Menu.FIRST;
    static final int ITEM_ADS = Menu.FIRST + 1;
    /**
     * Bundle key under which onSaveInstanceState stores the current page URL and onCreate reads it
     * back after recreation.
     */
    private static final String KEY_URL = "url";

    Sites sites;
    /**
     * Non-null only while a fullscreen view replaces the page, which tells onBackPressed to leave
     * fullscreen instead of navigating back.
     */
    private View video;
    /**
     * Flipped only once sites.adsReady() is true, then handed to sites.ads, so the menu title and
     * the Sites setting stay in step.
     */
    private boolean adsOn = true;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Sites engine = Engine.create(this);
        // Engine.create may return null, and then the WebView-based WebSites is used.
        sites = engine != null ? engine : new WebSites(this);
        setContentView(sites.view());
        Intent intent = getIntent();
        // Only ACTION_VIEW intents contribute a URL, so a plain launch leaves url null here.
        String url = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : null;
        // An intent URL wins over saved state: a launcher start that is recreated gives null
        // above, then the saved URL, and if that is also null, HOME.
        if (url == null && state != null) {
            url = state.getString(KEY_URL);
        }
        sites.load(url != null ? url : HOME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, ITEM_HOME, Menu.NONE, "Home").setIcon(R.drawable.ic_home)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The title is read from adsOn when the menu is built and is updated on the item itself
        // after each toggle.
        menu.add(Menu.NONE, ITEM_ADS, Menu.NONE, adsTitle()).setIcon(R.drawable.ic_shield)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ITEM_HOME) {
            sites.load(HOME);
        } else if (item.getItemId() != ITEM_ADS) {
            return super.onOptionsItemSelected(item);
        } else if (!sites.adsReady()) {
            Toast.makeText(this, "The ad blocker is still loading", Toast.LENGTH_SHORT).show();
        } else {
            adsOn = !adsOn;
            sites.ads(adsOn);
            // Reloading makes the current page fetch again under the new setting, since the change
            // only affects later requests.
            sites.reload();
            item.setTitle(adsTitle());
        }
        return true;
    }

    private String adsTitle() {
        return adsOn ? "Ads blocked" : "Ads shown";
    }

    /** Shows the video view in place of the page without the action bar, or with null puts both back. */
    void fullscreen(View view) {
        video = view;
        // Passing null puts sites.view() back as the content, replacing the video view.
        setContentView(view != null ? view : sites.view());
        if (view != null) {
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    @Override
    public void onBackPressed() {
        if (video != null) {
            // Leaving fullscreen goes through Sites, which in WebSites calls fullscreen(null) and
            // so clears video.
            sites.exitFullscreen();
        } else if (!sites.back()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sites.shown(true);
    }

    @Override
    protected void onPause() {
        // The page is paused before the activity finishes pausing.
        sites.shown(false);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // If url() returns null, onCreate later finds no saved URL and loads HOME.
        out.putString(KEY_URL, sites.url());
    }
}
