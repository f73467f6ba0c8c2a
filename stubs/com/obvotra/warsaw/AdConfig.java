// Stand-in for the ad network, which is not rebuilt here: it loads no ad and leaves the
// placement's layout empty.
package com.obvotra.warsaw;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdConfig {
    private AdConfig() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
    }
}
