package com.bradetec.azzalzalah;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: gives them their content view with the toolbar as action bar, Up
 * when a parent screen is reachable, and the About item in every options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.andromo_activity);
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Called with the toolbar image's colours once they are known; -1 where there is none. */
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyColor) {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(titleId));
        } else {
            setTitle(titleId);
        }
    }

    /** Adds the items every screen's menu has: About. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.menu_about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Tells whether any of a screen's parent screens is an activity of this app. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not part of this build
                }
            }
            return false;
        }
    }
}
