/*
 * Covers the code around the track screens: the player bar's theme colours, the empty ad container
 * and Up on a track screen, and the options-menu route to the About screen with its analytics
 * notice. It also covers the install date and launch count the application keeps in shared
 * preferences. Finally, it tests how AspectRatioImageView sizes itself from a 200x100 drawable,
 * its fixedAspect mode and an optional reference ancestor. Each test builds its own AndroidHost
 * before starting any activity.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.UNSPECIFIED;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the shell around the screens (base screen, About screen, application start, AspectRatioImageView). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static final int PRIMARY = 0xFF3F51B5; // AppTheme.Material colorPrimary
    private static final int CONTROL = 0xFFFFFFFF; // ToolbarTheme android:textColorPrimary

    @Test
    public void screenHasThemedPlayerBarEmptyAdAndUpCloses() {
        AndroidHost host = new AndroidHost();
        Activity screen = Robolectric.buildActivity(Audio574418.class).setup().get();
        host.run(200);
        View bar = screen.findViewById(R.id.music_controls);
        // The bar background must be a plain ColorDrawable, or the cast fails, and its colour must
        // be the theme primary.
        assertEquals(PRIMARY, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(CONTROL, ((TextView) bar.findViewById(R.id.track_title)).getCurrentTextColor());
        // The play icon is tinted with the full control colour using SRC_IN, which keeps the
        // icon's shape and replaces its colour.
        assertEquals(new PorterDuffColorFilter(CONTROL, PorterDuff.Mode.SRC_IN),
                ((ImageView) bar.findViewById(R.id.play)).getColorFilter());
        // shuffle and repeat are off: the control colour at half alpha
        assertEquals(new PorterDuffColorFilter(0x7FFFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView) bar.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Under test no ad is added, so the ad container has no children.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertFalse(screen.isFinishing());
        // The screen is not finishing until Up is clicked, which proves that Up itself finishes
        // it.
        clickUp(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void optionsMenuAboutOpensAboutScreen() {
        AndroidHost host = new AndroidHost();
        Activity screen = Robolectric.buildActivity(Audio574418.class).setup().get();
        host.run(200);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem about = null;
        for (int i = 0; i < menu.size(); i++) {
            // The item is found by its title, and a later match would replace an earlier one.
            if ("About Anime Music Offline".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                about = menu.getItem(i);
            }
        }
        assertNotNull(about);
        // performIdentifierAction returns true only if the item was handled, and that handling
        // must start the About screen.
        assertTrue(menu.performIdentifierAction(about.getItemId(), 0));
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        // Analytics is switched off before the About screen is built, so the notice must stay
        // hidden.
        AndromoApplication.setAnalyticsEnabled(false);
        Activity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
        assertEquals("About Anime Music Offline", ((Toolbar) aboutScreen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Version 1.0", text(aboutScreen, R.id.app_version));
        assertEquals("Developed by Example Studio", text(aboutScreen, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(aboutScreen, R.id.build_version));
        assertEquals("Copyright 2019", text(aboutScreen, R.id.copyright));
        assertFalse(aboutScreen.findViewById(R.id.analytics_notice).isShown());
        clickUp(aboutScreen);
        assertTrue(aboutScreen.isFinishing());

        // The second About screen is built from the same intent with analytics on. The finally
        // block puts the setting back to false even if the assertion fails.
        AndromoApplication.setAnalyticsEnabled(true);
        try {
            aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, started).setup().get();
            assertTrue(aboutScreen.findViewById(R.id.analytics_notice).isShown());
        } finally {
            AndromoApplication.setAnalyticsEnabled(false);
        }
    }

    @Test
    public void applicationStartStoresInstallDateOnceAndCountsLaunches() {
        AndroidHost host = new AndroidHost(); // the application has started once
        SharedPreferences prefs = host.app.getSharedPreferences("android_rate_pref_file", 0);
        long installed = prefs.getLong("android_rate_install_date", 0);
        // The first start stores an install date above zero and not later than now, and counts one
        // launch.
        assertTrue(installed > 0 && installed <= System.currentTimeMillis());
        assertEquals(1, prefs.getInt("android_rate_launch_times", 0));
        // Overwriting the date with 1000 lets the later check tell a kept date from a newly
        // written one.
        prefs.edit().putLong("android_rate_install_date", 1000L).commit();
        host.app.onCreate();
        // Two more starts: the stored date stays 1000, and the launch count goes 1 → 2 → 3.
        host.app.onCreate();
        assertEquals(1000L, prefs.getLong("android_rate_install_date", 0));
        assertEquals(3, prefs.getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        AndroidHost host = new AndroidHost();
        // The drawable is 2:1. Fixed width at exactly 300 gives height 300 × 100 / 200 = 150, and
        // fixed height at exactly 100 gives width 100 × 200 / 100 = 200.
        assertEquals("300x150", measure(aspectView(host, "width"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(0, UNSPECIFIED)));
        assertEquals("200x100", measure(aspectView(host, "height"), makeMeasureSpec(0, UNSPECIFIED), makeMeasureSpec(100, EXACTLY)));
        int both = makeMeasureSpec(300, EXACTLY);
        // With both fixed and 300x300 offered, the result keeps the 2:1 ratio at 300x150.
        assertEquals("300x150", measure(aspectView(host, "width|height"), both, both));
        // Without fixedAspect, the view takes both exact specs, giving 100x100 regardless of the
        // drawable.
        assertEquals("100x100", measure(aspectView(host, null), makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY)));

        // capped by the reference ancestor's 400x400 times the ratios (width 0.5, height 0.25)
        AspectRatioImageView capped = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedAspect, "width|height").addAttribute(R.attr.referenceViewId, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        // The reference view is sized only through its LayoutParams, and middle sits between it
        // and the view, so the lookup must reach past the direct parent.
        capped.setImageDrawable(drawable200x100());
        FrameLayout reference = new FrameLayout(host.app);
        reference.setId(R.id.toolbar);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(host.app);
        middle.addView(capped);
        reference.addView(middle);
        // Caps are 400 × 0.5 = 200 wide and 400 × 0.25 = 100 tall, so the 300-wide measure is cut
        // down to 200x100, which still keeps 2:1.
        assertEquals("200x100", measure(capped, both, both));
    }

    private static AspectRatioImageView aspectView(AndroidHost host, String fixedAspect) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // A null mode leaves the attribute out entirely, which is the default the 100x100 case
        // checks.
        if (fixedAspect != null) {
            attrs.addAttribute(R.attr.fixedAspect, fixedAspect);
        }
        AspectRatioImageView view = new AspectRatioImageView(host.app, attrs.build());
        view.setImageDrawable(drawable200x100());
        return view;
    }

    private static ShapeDrawable drawable200x100() {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        return d;
    }

    /**
     * Returns "WxH" so one assertEquals checks both measured sizes.
     */
    private static String measure(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the toolbar's navigation (Up) button. */
    private static void clickUp(Activity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation button is taken to be the toolbar's first ImageButton child. An
        // AssertionError is thrown when there is none, even though a navigation icon is set.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no Up button");
    }
}
