package com.selrivio.myapp;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: content view, toolbar, up navigation, toolbar colours and the
 * delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parents are part of this build.
     */
    public static class Helper {

        /**
         * A parent is reachable when one of the classes the screen names as its parents is an
         * activity of this build. The style names the screens' look and is not needed for the test.
         */
        public boolean checkReachable(AndromoActivity activity, String style) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    try {
                        if (android.app.Activity.class.isAssignableFrom(Class.forName(className))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // Not in this build
                    }
                }
            }
            return false;
        }
    }

    private boolean adLoadPosted;

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Called with the toolbar's colour (-1 when the theme names none) and the theme's accent.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

    /**
     * Called once, after the screen has started. The base holds no ads of its own.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has built its views by now, so it can colour them.
        int toolbarColor = -1;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getToolbarColor(ThemeUtils.obtainTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(toolbarColor, ThemeUtils.resolveColor(this, R.attr.colorAccent));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * The screens share no menu items, so this only completes the menu the screen inflated.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
