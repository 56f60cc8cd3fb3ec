/*
 * Drives the track screens through each row's context menu under Robolectric. It checks that
 * setting a ringtone, notification or alarm sound ends as a MediaStore audio row that is flagged
 * for that type and holds the exact bytes of the asset or server file. It also checks that the
 * share entry builds the expected listening text. Each test gets a fresh AndroidHost in setUp,
 * fixes the write-settings app-op and storage permission, starts a screen with start(), picks an
 * entry with choose(), and answers any dialog, settings page or permission prompt before
 * asserting. Every wait polls with host.run(100) between checks and fails after ten seconds of
 * wall-clock time.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The only permission the storage prompt may ask for; answerStoragePrompt requires the request
     * to hold exactly this one entry.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Base URL of the remote tracks: remote() fetches expected bytes from it, and share text for
     * remote rows ends with it followed by the file name.
     */
    private static final String SERVER = "http://localhost:18574/audio/";
    private AndroidHost host;

    @Before
    public void setUp() {
        // A new host for every test, so each test sets its grants and app-op modes on its own
        // host.app.
        host = new AndroidHost();
    }

    @Test
    public void ringtoneOnAssetTrack() throws Exception {
        // Both write-settings access and storage are granted before the first choice, so this test
        // clicks no dialog and answers no prompt.
        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = start(Audio574418.class, 3);
        // Group 1 on row 0 is the entry the TYPE_RINGTONE assertion below ties to the ringtone.
        choose(activity, 0, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "First Tone", asset("tone_a.wav"));
    }

    @Test
    public void notificationSoundAfterWriteSettingsPageAndStoragePrompt() throws Exception {
        writeSettings(false);
        Activity activity = start(Audio574422.class, 2);
        // Without write-settings access, the notification entry (group 2) shows a dialog whose
        // positive button must start the system write-settings page for a result.
        choose(activity, 0, 2);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent page = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        // Access is switched on before RESULT_OK arrives, as the system page would leave it, so
        // the screen finds it granted when it handles the result.
        writeSettings(true);
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, null);
        answerStoragePrompt(activity, PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Stand-in Song One", remote("song1.wav"));
    }

    @Test
    public void alarmSoundAfterStorageRationale() throws Exception {
        writeSettings(true);
        // With the rationale flag set, the storage request first goes through a dialog; the
        // positive click below dismisses it before the system prompt is answered.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = start(Audio574425.class, 4);
        choose(activity, 1, 3);
        click(AlertDialog.BUTTON_POSITIVE);
        answerStoragePrompt(activity, PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_ALARM, "Second Tone", asset("tone_b.wav"));
    }

    @Test
    public void ringtoneFromDownloadedRemoteTrack() throws Exception {
        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = start(Audio574425.class, 4);
        // Group 12 on the remote row is chosen first; the loop then waits until that row offers
        // group 19, which the failure message ties to the download finishing.
        choose(activity, 2, 12);
        for (long end = System.currentTimeMillis() + 10000; entry(activity, 2, 19) == null; ) {
            assertTrue("download did not finish", System.currentTimeMillis() < end);
            host.run(100);
        }
        // Only after the download is the ringtone entry used on the same row; the expected bytes
        // come from the server's remote.wav.
        choose(activity, 2, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "Remote Tone", remote("remote.wav"));
    }

    @Test
    public void refusedPermissionsAndMissingStorageOn574418() {
        writeSettings(false);
        Activity activity = start(Audio574418.class, 3);
        choose(activity, 0, 2);
        // Declining the write-settings dialog must leave no settings page started.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        writeSettings(true);
        choose(activity, 1, 3);
        // Storage refused at the prompt: the alarm is not set, which assertNothingSet confirms at
        // the end along with the other two attempts.
        answerStoragePrompt(activity, PackageManager.PERMISSION_DENIED);

        shadowOf(host.app).grantPermissions(STORAGE);
        // Storage granted but unmounted, so the notification entry must report by toast instead of
        // setting anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 2, 2);
        assertEquals("Cannot set the notification sound without external storage.", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void liveStreamNoTelephonyAndSettingsPageDeclinedOn574425() {
        writeSettings(false);
        Activity activity = start(Audio574425.class, 4);
        choose(activity, 0, 3);
        click(AlertDialog.BUTTON_POSITIVE);
        // The settings page is taken off the queue and answered with RESULT_CANCELED; with access
        // still off, the screen must not go on to request storage.
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 3 is the live stream, and group 3 is the alarm entry.
        choose(activity, 3, 3);
        assertEquals("A live stream cannot be used as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // The ringtone item is captured while the device still has a phone. After PHONE_TYPE_NONE
        // a rebuilt menu omits it, so selecting this older item checks that the screen also
        // refuses at selection time.
        MenuItem ringtone = entry(activity, 0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(activity, 0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertNothingSet();
    }

    @Test
    public void shareSendsTitleTagsAndLinkInListeningText() {
        Activity activity = start(Audio574422.class, 2);
        // The test edits the AudioItem returned by the adapter, so it relies on the share entry
        // reading that same object.
        AudioItem song = item(activity, 0);
        song.artist = "Artist";
        song.album = "Album";
        song.year = "1999";
        assertEquals("Listening to Stand-in Song One (Artist, Album, 1999) " + SERVER + "song1.wav",
                share(activity, 0));
    }

    @Test
    public void shareTextKeepsOnlyPresentPartsAndLinksOnlyRemoteTracks() {
        Activity local = start(Audio574418.class, 3);
        AudioItem tone = item(local, 0);
        // Present parts are joined by ", " inside one pair of brackets, and there are no brackets
        // when none is present; e.g. artist "Artist", album "" and year "1999" give "(Artist,
        // 1999)".
        assertEquals("Listening to First Tone", share(local, 0));
        tone.artist = "Artist";
        tone.year = "1999";
        assertEquals("Listening to First Tone (Artist, 1999)", share(local, 0));
        tone.artist = "";
        tone.album = "Album";
        assertEquals("Listening to First Tone (Album, 1999)", share(local, 0));
        tone.album = "";
        assertEquals("Listening to First Tone (1999)", share(local, 0));
        tone.title = "";
        // An empty title falls back to the track's asset file name.
        assertEquals("Listening to tone_a.wav", share(local, 0));

        Activity remote = start(Audio574425.class, 4);
        // Only the remote row gets the SERVER link, after any bracketed parts.
        assertEquals("Listening to Remote Tone " + SERVER + "remote.wav", share(remote, 2));
        AudioItem remoteTone = item(remote, 2);
        remoteTone.artist = "Artist";
        remoteTone.album = "Album";
        assertEquals("Listening to Remote Tone (Artist, Album) " + SERVER + "remote.wav", share(remote, 2));
    }

    private <T extends Activity> T start(Class<T> type, int rows) {
        // setup() runs the activity through create, start and resume; rows may appear later, so
        // the loop polls until at least the requested number of row views exist.
        T activity = Robolectric.buildActivity(type).setup().get();
        for (long end = System.currentTimeMillis() + 10000; rows(activity).getChildCount() < rows; ) {
            assertTrue("rows not shown", System.currentTimeMillis() < end);
            host.run(100);
        }
        return activity;
    }

    /**
     * Row views are taken as the children of the first child of the view with id recycler.
     */
    private static ViewGroup rows(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static AudioItem item(Activity activity, int row) {
        // Reads the row's data from the adapter, not from its view, so callers can change fields
        // and see them in the next share.
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The row's context-menu item of the group, built by the row's own listener as a long press builds it. */
    private static MenuItem entry(Activity activity, int row, int group) {
        // createContextMenu fills the builder through the row's own context-menu listener. The
        // first item whose group id matches is returned, or null when the row offers no such
        // group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rows(activity).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity activity, int row, int group) {
        MenuItem item = entry(activity, row, group);
        // Fails with the group number when the row does not offer it, then delivers the item as a
        // context-menu selection would.
        assertNotNull("group " + group + " not offered", item);
        activity.onContextItemSelected(item);
    }

    private void click(int button) {
        // The latest AlertDialog must still be showing. After the click, the main looper is idled
        // so work the button posts runs before the caller asserts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's storage prompt, answered by the user. */
    private void answerStoragePrompt(Activity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The grant is recorded before the result is delivered, so a permission check made while
        // handling the result agrees with the answer.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer});
    }

    private String share(Activity activity, int row) {
        // Group 4 is the share entry. The screen must start an ACTION_SEND with type text/plain,
        // and its EXTRA_TEXT is returned.
        choose(activity, row, 4);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Grants or withdraws this app's write-settings access, as the system's settings page does. */
    private void writeSettings(boolean allowed) {
        // MODE_ALLOWED or MODE_ERRORED for OPSTR_WRITE_SETTINGS on this process's uid and package
        // is what the screen reads as write-settings access.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of the type becomes a MediaStore row holding the track's title and bytes. */
    private void assertDefault(int type, String title, byte[] track) throws Exception {
        Uri uri;
        // The default is written asynchronously, so the loop polls until a URI appears or ten
        // seconds pass.
        for (long end = System.currentTimeMillis() + 10000;
                (uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type)) == null; ) {
            assertTrue("default not set", System.currentTimeMillis() < end);
            host.run(100);
        }
        // The default must point at a row under the external audio content URI, not at the asset
        // or the server file.
        assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(uri, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            // With TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4, the weighted flag sum
            // equals type only when exactly the matching flag is set; e.g. notification plus
            // ringtone gives 3 and fails for 2.
            assertEquals(type, row.getInt(1) + 2 * row.getInt(2) + 4 * row.getInt(3));
        }
        // The bytes read back through the content resolver must equal the source file byte for
        // byte.
        assertArrayEquals(track, read(resolver.openInputStream(uri)));
    }

    /** No track went to SetRingtoneService since the screen started. */
    private void assertNothingSet() {
        // getNextStartedService removes each intent it returns, so the loop drains every service
        // started since the test began and rejects any aimed at SetRingtoneService.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
    }

    private byte[] asset(String name) throws Exception {
        return read(host.app.getAssets().open(name));
    }

    private static byte[] remote(String name) throws Exception {
        return read(new URL(SERVER + name).openStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies in 8192-byte chunks until read returns -1; the stream is closed here, so callers
        // pass it and do not close it themselves.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
