// Stand-in for the Android Support Library's AppCompatActivity: a plain framework Activity with the
// toolbar-as-action-bar calls and the custom non-configuration-instance hook the screens use.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    /** Hook for subclasses; the framework's retain call is routed here. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The window must have no action bar of its own (theme). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** Wraps the framework action bar; null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper on each call; the library returns the same ActionBar object each time.
        return bar == null ? null : new ActionBar(bar);
    }
}
