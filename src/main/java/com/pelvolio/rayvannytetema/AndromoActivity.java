package com.pelvolio.rayvannytetema;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays the screen out, titles it, loads its ads and, where the screen
 * uses the shared options, offers the app's other screens in its options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Menu ids of the shared options: the screen at index i of getActivityClasses() gets
     * SHARED_OPTION_BASE_ID + i.
     */
    private static final int SHARED_OPTION_BASE_ID = 0x7f400000;

    public abstract String[] getActivityClasses();

    protected abstract String getTitleText();

    protected abstract boolean usesSharedOptions();

    protected abstract void setLayout();

    public void loadAds() {
    }

    protected void applyTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout();
        setTitle(getTitleText());
        loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (usesSharedOptions()) {
            String[] classes = getActivityClasses();
            for (int i = 0; i < classes.length; i++) {
                if (!classes[i].equals(getClass().getSimpleName())) {
                    menu.add(Menu.NONE, SHARED_OPTION_BASE_ID + i, Menu.NONE, screenLabel(classes[i]));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = item.getItemId() - SHARED_OPTION_BASE_ID;
        String[] classes = getActivityClasses();
        if (index >= 0 && index < classes.length) {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + classes[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen's label from the manifest, or its class name where it has none.
     */
    private CharSequence screenLabel(String className) {
        try {
            return getPackageManager()
                    .getActivityInfo(new ComponentName(this, getPackageName() + "." + className), 0)
                    .loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return className;
        }
    }

    /**
     * Options that every instance of one screen shares.
     */
    static final class SharedOptions {

        /**
         * True unless the screen is named in the comma-separated list of screens that do without
         * the shared options; "none" names no screen.
         */
        boolean matches(Activity activity, String excludedScreens) {
            return !Arrays.asList(excludedScreens.split(",")).contains(activity.getClass().getSimpleName());
        }
    }
}
