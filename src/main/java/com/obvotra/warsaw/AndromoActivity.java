/*
 * Base activity whose onCreate runs a fixed order that each screen fills in through abstract
 * hooks: detail style, then super.onCreate, then the screen's own content view, then the toolbar.
 * Up tries the names from getParentClassNamesArray in order and falls back to back navigation.
 */
package com.obvotra.warsaw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's screens. onCreate applies the detail overrides style to a detail screen's
 * theme, lets the screen set its content view and makes the layout's toolbar the action bar, with
 * the Up arrow when the parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells the app's theme, named by the string resource theme_name.
     */
    public static class ThemeHelper {
        public boolean isTheme(Context context, String themeName) {
            // Calls equals on themeName, so a null themeName throws NullPointerException rather
            // than returning false.
            return themeName.equals(context.getString(R.string.theme_name));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style must be on the theme before setContentView inflates the layout, since views
        // read theme attributes when they are made.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        // This is the screen's no-argument hook, not the platform's setContentView(int), and it
        // must run before the toolbar lookup below can find anything.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Shows the given title in the toolbar.
     */
    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Up goes to the first parent screen that this app holds. With none, it leaves the screen as
     * back does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Names are tried in array order and the first class that loads wins; an empty array goes
        // straight to the back fallback.
        for (String className : getParentClassNamesArray()) {
            try {
                Intent upIntent = new Intent(this, Class.forName(className));
                // Closes any screens above an existing instance of the parent in the task instead
                // of stacking a new one.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // Not part of this app; try the next one.
            }
        }
        onBackPressed();
        return true;
    }

    /**
     * Called when a screen may load its delayed ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The style applied over the theme of a detail screen: detail screens have no header image,
     * and their toolbar is not pinned unless the screen says so.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
