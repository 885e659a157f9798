/*
 * loadBanner hides the given ad container and skips a null one, and refresh does nothing, so
 * screens can call both from their lifecycle methods without checking anything first.
 */
package com.quavanor.dangdutkoplo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: it shows no ads and hides the
 * screen's ad container.
 */
final class AdHelper {

    static void loadBanner(Activity activity, LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to refresh without an ad network.
     */
    static void refresh() {
    }
}
