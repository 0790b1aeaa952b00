package com.garlevel.matrood;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view from the screen's setContentView(), the title in
 * the action bar, Up to the screen's parent, and the hooks the screens fill in.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Inflates the screen's content view. */
    protected abstract void setContentView();

    /** The class names of the screen's parents; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Whether Up is offered: onCreate shows it in the action bar and onOptionsItemSelected acts on
     * Home only while this is true.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's layout is set before the action bar is looked up, so the bar exists when Up
        // is turned on.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the content is inflated: the screen takes its colours from the theme
        onToolbarSwatchReady(-1, -1);
    }

    /** The action bar's colour and its title's colour, -1 meaning "take it from the theme". */
    protected void onToolbarSwatchReady(int actionBarColor, int titleTextColor) {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The common end of the screens' menu code. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the flag are not used; this ends in the platform's own menu handling.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the ads may be loaded again; the screens reload theirs. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent array must hold at least one name whenever isParentReachable is true.
            // CLEAR_TOP brings back an open parent and closes the screens above it, and finish()
            // closes this one as well.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides where the screens offer Up. */
    public static class ThemeHelper {

        /** Up is offered on a material screen that has an action bar to carry it. */
        public boolean isParentReachable(Activity activity, String style) {
            return "material".equals(style) && activity.getActionBar() != null;
        }

        /** The theme's primary colour. */
        public static int getThemeColor(Context context) {
            return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
        }
    }
}
