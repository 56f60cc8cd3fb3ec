// Stand-in for the Android Support Library's Toolbar: the framework Toolbar under the support name
// used by the layouts and the About screen.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Subclasses the framework Toolbar, unlike the library class, which extends ViewGroup directly.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
