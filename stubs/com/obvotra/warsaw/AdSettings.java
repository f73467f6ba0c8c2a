// Stand-in for the ad network's settings, which are not rebuilt here: only the placement that the
// screens name.
package com.obvotra.warsaw;

public final class AdSettings {
    private AdSettings() {
    }

    public enum Placement {
        CONTENT
    }
}
