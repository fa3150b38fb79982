package com.selrivio.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** "Set as ringtone / notification sound / alarm" from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The host's part: the MediaStore, keeping the rows inserted. */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString("mime_type");
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    private final List<String> results = new ArrayList<>();
    private MediaStoreProvider mediaStore;
    private Audio390321 screen;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        IntentFilter filter = new IntentFilter("com.selrivio.myapp.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selrivio.myapp.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void close() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.close();
    }

    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.settle();
    }

    /** @return the bytes of the type's default sound, checked to be that kind and the named shared file */
    private byte[] sound(int type, String kind, String folder, String name) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(uri) - 1);
        assertTrue(row.getAsBoolean("is_" + kind));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), name).getPath(), row.getAsString("_data"));
        return Playlist.readAll(new FileInputStream(row.getAsString("_data")));
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void eachTypeFromABundledCachedOrRemoteTrack() throws Exception {
        host.serveMedia(0);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen = host.launch().get();
        byte[] bell = Playlist.readAll(host.app.getAssets().open("audio/morning_bell.ogg"));
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
        }
        assertArrayEquals(bell, sound(1, "ringtone", "Ringtones", "morning_bell.ogg"));
        assertArrayEquals(bell, sound(2, "notification", "Notifications", "morning_bell.ogg"));
        assertArrayEquals(bell, sound(4, "alarm", "Alarms", "morning_bell.ogg"));

        select(2, 3);
        assertArrayEquals(Host.resource("/media/night_song.ogg"), sound(2, "notification", "Notifications", "night_song.ogg"));

        // A downloaded copy is taken before the server's file.
        String chime = Host.MEDIA_HOST + "/audio/evening_chime.ogg";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilename(chime, "chime.ogg");
        cache.setDownloaded(chime, true);
        Files.createDirectories(Paths.get(cache.getDirectory()));
        Files.write(Paths.get(cache.getPath(chime)), bell);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        select(1, 1);
        assertArrayEquals(bell, sound(1, "ringtone", "Ringtones", "evening_chime.ogg"));
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
    }

    @Test
    public void grantsAskedForAndAnswered() throws Exception {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen = host.launch().get();
        ShadowActivity shadowScreen = shadowOf(screen);

        // Without the write-settings grant: the confirm dialog, then the system screen.
        select(2, 0);
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowScreen.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.selrivio.myapp", settings.intent.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowScreen.receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.settle();

        // The action resumed asks for storage, with the rationale first; granted, it goes on.
        clickPositive();
        ShadowActivity.PermissionsRequest request = shadowScreen.getLastRequestedPermission();
        assertEquals(STORAGE + 2, request.requestedPermissions[0] + request.requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(2, new String[] { STORAGE }, new int[] { 0 });
        host.settle();
        sound(2, "notification", "Notifications", "morning_bell.ogg");

        // Denied: dropped.
        shadowOf(host.app).denyPermissions(STORAGE);
        select(3, 0);
        clickPositive();
        screen.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { -1 });
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, 4));
        assertEquals("[RINGTONE_SET]", results.toString());
    }

    @Test
    public void refusals() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        screen = host.launch().get();
        select(2, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        assertEquals("[6, 1, 2, 3, 4, 14, 18]", menuGroups());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[6, 2, 3, 4, 14, 18]", menuGroups());
        select(1, 0);
        assertEquals("This device can't make calls, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No external storage to save the alarm to", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", results.toString());

        // A file its server lacks: the service reports the error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.serve(0, new HashMap<String, byte[]>());
        select(3, 1);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, 4));
    }

    private String menuGroups() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}
