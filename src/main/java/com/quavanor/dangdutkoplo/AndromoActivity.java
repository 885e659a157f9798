/*
 * Subclasses supply the layout, titles and flags through the abstract hooks. onCreate calls the
 * setContentView() hook first, then reads the support action bar. It either turns on the Up arrow
 * according to isParentReachable or hides the bar when isToolbarEnabled is false. ParentChecker
 * decides reachability by trying to load the class names that the subclass lists, and choosing Up
 * simply finishes the screen.
 */
package com.quavanor.dangdutkoplo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the subclass's hook, shows the title
 * in the action bar and offers Up navigation only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when one of the screen's parent class names names a class of the app
     * other than the screen itself.
     */
    public static class ParentChecker {
        /**
         * Walks the names in array order and returns true at the first one that differs from this
         * screen's own class and loads through Class.forName. Names equal to the screen's class
         * are skipped, and names that fail to load are passed over. An empty array, or one holding
         * only unloadable names, therefore gives false. The flavor argument plays no part in the
         * result.
         */
        public boolean isReachable(AndromoActivity activity, String flavor) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (!className.equals(activity.getClass().getName())) {
                        Class.forName(className);
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int swatchColor, int foregroundColor);

    /**
     * Called when an ad may be loaded again; screens reload theirs.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow follows isParentReachable, so a screen with no loadable parent
                // shows no arrow. With the toolbar disabled, the whole bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchable) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up does not start the parent screen. It finishes this one, so the user returns to
        // whatever activity lies below it on the back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
