/*
 * Base for the app's screens; subclasses turn each feature on by overriding the boolean hooks, all
 * of which default to false. onCreate first asks the subclass for its layout through
 * setContentView, then may install the layout's toolbar and an Up arrow. onPostCreate then passes
 * the theme's primary colour to onToolbarSwatchReady. An Up press closes the screen rather than
 * opening a parent activity, and the About item opens through the intent attached to it.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the player screens: sets the content view, puts the layout's toolbar up as action bar
 * with an Up arrow under the material theme, adds the About item to the options menu and hands
 * the toolbar colour to the screen once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity runs under a theme whose name contains a given word.
     */
    public static class ParentActivityChecker {

        public ParentActivityChecker() {
        }

        /**
         * Reads the theme recorded for this activity in its package info and matches the word
         * case-insensitively under Locale.US, so the device language never changes the result; for
         * example, a theme entry named AppTheme.Material contains "material". An unknown
         * component, a theme id of 0 or a missing resource entry each give false.
         */
        public boolean isReachable(Activity activity, String word) {
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                int theme = info.getThemeResource();
                if (theme == 0) {
                    return false;
                }
                String name = activity.getResources().getResourceEntryName(theme);
                return name.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById would find
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the action bar as the theme made it.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // The Up arrow appears only when a subclass reports a reachable parent, and
        // onOptionsItemSelected uses the same check before it handles the press.
        if (isParentReachable()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for the title colour: the screen derives it from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected abstract void setContentView();

    /**
     * Subclasses return true to get the Up arrow and to have the home item finish this screen.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * By default there are no parent class names, so the array is empty rather than null.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Without an override, the toolbar in the layout is never made the action bar.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called once per creation from onPostCreate; the default ignores both colours.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Takes a string resource id, not text, and passes it to setTitle as is.
     */
    protected void setToolbarTitle(int id) {
        setTitle(id);
    }

    /**
     * Adds the About item. Its intent is started by the framework when onOptionsItemSelected
     * does not handle it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The title is the About string filled in with the app name, taken from a second string
        // resource.
        MenuItem about = menu.add(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        about.setIntent(new Intent(this, AndromoAboutActivity.class));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, which returns to whatever lies below it in the back stack,
        // and only when a parent is reachable; every other item, About included, goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
