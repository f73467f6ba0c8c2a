/*
 * Process-wide holder of one caption visibility, which pages write when it changes and read back
 * when the pager rebuilds them.
 */
package com.obvotra.warsaw;

import android.content.Context;

/**
 * One store for the app: the caption visibility last applied to the photo pages. A page that the
 * pager makes again from saved state takes its visibility from here.
 */
public class CaptionStateStore {
    private static CaptionStateStore instance;

    /**
     * Null until a visibility is applied to a page.
     */
    private Boolean captionVisible;

    /**
     * Synchronized so that concurrent first calls still make only one instance; the context is not
     * kept.
     */
    public static synchronized CaptionStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionStateStore();
        }
        return instance;
    }

    Boolean getCaptionVisible() {
        return captionVisible;
    }

    void setCaptionVisible(boolean visible) {
        captionVisible = visible;
    }
}
