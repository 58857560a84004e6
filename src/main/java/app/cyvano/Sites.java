/*
 * Contract between the activity and an embedded web engine: showing its view, loading, reloading
 * and navigating back, posting messages to the page, leaving fullscreen, and switching ad
 * blocking.
 */
package app.cyvano;

import android.view.View;

/** Embedded per-site web engine. */
interface Sites {

    /** The engine's view. */
    View view();

    /** Loads the given URL as the main document. */
    void load(String url);

    /** Posts a message to the embedded page. */
    void post(String json);

    /** Turns ad blocking on or off. */
    void ads(boolean adsOn);

    void reload();

    void exitFullscreen();

    void shown(boolean nowShown);

    /** Goes back one history entry; false when there is none. */
    boolean back();

    String url();

    /** True once the ad blocker is ready. */
    boolean adsReady();

}
