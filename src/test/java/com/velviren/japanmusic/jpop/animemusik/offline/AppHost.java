/*
 * start builds the host, finds the launcher activity whose class name ends with the requested
 * screen name and sets it up. It then runs the host for two seconds so services and background
 * work settle. Finally it walks the window's views for text and draws the decor view into a
 * bitmap, and collectText's depth-first walk skips invisible subtrees.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Plays the host's part on this machine: with AndroidHost standing in for the system, launches the screen named by the system
 * property "screen" (default Audio574418) from its launcher entry under Robolectric, prints the screen's visible text
 * and writes a PNG of its window to target/SCREEN.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // Pass -Dscreen=Name to pick another screen.
        String screen = System.getProperty("screen", "Audio574418");
        AndroidHost host = new AndroidHost();
        Intent launcher = null;
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(query, 0)) {
            // Matching is by suffix after a dot, so if several activities share that simple name
            // the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                launcher = new Intent(query).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (launcher == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its window is
        // laid out before it is drawn.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // Two seconds of started intents and looper passes let bound services connect and posted
        // work finish before capture.
        host.run(2000);
        View window = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(window, text);
        System.out.println("== " + screen + " ==\n" + text);
        // The bitmap takes the laid-out window size; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist; the image is replaced on each run.
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window image: " + png.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are skipped; buttons and edit fields count too, since they are
        // TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
