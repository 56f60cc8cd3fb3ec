package com.velviren.japanmusic.jpop.animemusik.offline;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Holds the layout's toolbar after onCreate, or null when the layout has no view with the
     * toolbar id.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor only exists from API 21, and the window must draw system bar
        // backgrounds for the color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        // Hookup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // This can be null, for example when no toolbar was found and set above, and then every
        // action bar setting below is skipped.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            // Hides the home icon and shows the up arrow next to the formatted title, so a tap on
            // it reaches onOptionsItemSelected as the home item.
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set app version
        TextView versionView = (TextView) findViewById(R.id.app_version);
        if(versionView != null) {
            // Html.fromHtml renders any markup in the formatted string; the developer name below
            // carries bold tags the same way.
            versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
        }

        // Set developer
        TextView devView = (TextView) findViewById(R.id.app_developer);
        if(devView != null) {
            String devName = "<b>Example Studio</b>";
            devView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, devName)));
            devView.setVisibility(View.VISIBLE);
        }

        TextView buildVersionView = (TextView) findViewById(R.id.build_version);
        if (buildVersionView != null) {
            buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Show analytics notice view if consent is enabled
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice is visible only while analytics consent is enabled, and otherwise is
            // removed from layout with GONE.
            analyticsNotice.setVisibility(AnalyticsConsent.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // This section and the three below are hidden with GONE, so they take no space even when
        // the layout defines them.
        View andromo = findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }

        View logo = findViewById(R.id.andromo_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }

        View banner = findViewById(R.id.andromo_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and the call still falls through to super, whose
        // result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
