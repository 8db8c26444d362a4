/*
 * Tests the module's non-download calls under Robolectric. These are doFile's copy into MediaStore
 * and the default it sets for each action, contact ringtones, wallpapers, setRingtone on a row an
 * app already saved, the WRITE_SETTINGS permission, the Play Services check and small queries.
 * ShadowContentResolver records every insert and update and supplies output streams for rows.
 * Settings.System is read back to see which default changed. Each test starts from a fresh
 * application, so MediaStore rows are numbered from 1 again.
 */
package net.dalrevio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class RingtoneManagerModuleTest {
    /**
     * The content to be copied; the test compares the bytes that reach MediaStore against this
     * array.
     */
    private static final byte[] TONE = {'I', 'D', '3', 4, 0, 1, 2, 3};
    /**
     * The primary external audio collection, which is where the tests expect doFile to insert.
     */
    private static final Uri AUDIO = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    /**
     * Each helper call gets its own folder, so files renamed by earlier calls never collide.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ReactApplicationContext reactContext;
    private RingtoneManagerModule module;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        reactContext = new ReactApplicationContext(app);
        module = (RingtoneManagerModule) new RingtoneManagerPackage().createNativeModules(reactContext).get(0);
        resolver = shadowOf(app.getContentResolver());
    }

    /** Writes "my tone.mp3" in a new folder and calls doFile with its URL-encoded path, as JS does. */
    private JsPromise doFile(String action, String contactId) throws IOException {
        File dir = folder.newFolder();
        Files.write(new File(dir, "my tone.mp3").toPath(), TONE);
        // The space in the name is sent as %20, so doFile has to decode the path before it can
        // find the file.
        JavaOnlyMap map = JavaOnlyMap.of("uri", dir + "/my%20tone.mp3", "filename", "a.mp3", "action", action);
        if (contactId != null) {
            map.putString("contactID", contactId);
        }
        JsPromise promise = new JsPromise();
        module.doFile(map, promise);
        // doFile leaves the source renamed to "Tonebox " plus the given filename, in the same
        // folder.
        assertTrue(new File(dir, "Tonebox a.mp3").exists());
        return promise;
    }

    private ContentValues lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Returns the newest insert, so a test that calls doFile several times checks the latest
        // one.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void packageRegistersModuleWithToneTypes() {
        List<NativeModule> modules = new RingtoneManagerPackage().createNativeModules(reactContext);
        assertEquals(1, modules.size());
        assertEquals("RingtoneManagerModule", modules.get(0).getName());
        Map<String, Object> constants = ((RingtoneManagerModule) modules.get(0)).getConstants();
        // The constants are exactly RingtoneManager's TYPE_ values, so JS can pass them back
        // unchanged.
        assertEquals(RingtoneManager.TYPE_ALARM, constants.get("TYPE_ALARM"));
        assertEquals(RingtoneManager.TYPE_ALL, constants.get("TYPE_ALL"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, constants.get("TYPE_NOTIFICATION"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, constants.get("TYPE_RINGTONE"));
        assertTrue(new RingtoneManagerPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void doFileCopiesTheToneIntoMediaStoreAndSetsTheRingtone() throws IOException {
        // Robolectric numbers the rows it inserts from 1.
        Uri row = ContentUris.withAppendedId(AUDIO, 1);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Registers a stream for row 1 so that the module's write to that row lands in copied.
        resolver.registerOutputStream(row, copied);

        assertEquals("Ringtone set successfully!", doFile("ringtone", null).value);

        ContentValues values = lastInsert();
        assertEquals(AUDIO, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Tonebox a.mp3", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The MediaStore path for a tone is its action's folder plus "/Tonebox".
        assertEquals("Ringtones/Tonebox", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertArrayEquals(TONE, copied.toByteArray());
        // The default ringtone setting holds the new row's content URI as a string.
        assertEquals(row.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void eachActionPicksItsFolderFlagAndDefault() throws IOException {
        assertEquals("Notification tone set successfully!", doFile("notification", null).value);
        assertEquals("Notifications/Tonebox", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        assertEquals("Alarm tone set successfully!", doFile("alarm", null).value);
        assertEquals("Alarms/Tonebox", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertNotNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));

        // The "download" action files the tone under plain Ringtones with IS_RINGTONE but sets no
        // default, so RINGTONE stays null.
        assertEquals("Ringtone download successfully!", doFile("download", null).value);
        assertEquals("Ringtones", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void contactActionSetsTheContactsRingtone() throws IOException {
        assertEquals("Contact tone set successfully!", doFile("contact", "42").value);

        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        // The contact row is the Contacts URI with the contactID appended, and its CUSTOM_RINGTONE
        // is the new row 1.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"), update.getUri());
        assertEquals(ContentUris.withAppendedId(AUDIO, 1).toString(),
                update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test
    public void failuresResolveTheFailedText() {
        JsPromise tone = new JsPromise();
        // A bare relative name points to no file, yet the promise resolves with the failure text
        // instead of rejecting.
        module.doFile(JavaOnlyMap.of("uri", "tone.mp3", "filename", "a.mp3", "action", "ringtone"), tone);
        assertEquals("Ringtone set failed!", tone.value);

        JsPromise wallpaper = new JsPromise();
        module.doWallpaper(JavaOnlyMap.of("uri", "wall.png", "filename", "w.png", "type", "home"), wallpaper);
        assertEquals("Wallpaper set failed!", wallpaper.value);
    }

    /**
     * Writes a 4 by 4 PNG into a new folder, calls doWallpaper with the given type, and checks
     * that the file was renamed with the "Tonebox " prefix.
     */
    private String doWallpaper(String type) throws IOException {
        File dir = folder.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "wall.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JsPromise promise = new JsPromise();
        module.doWallpaper(JavaOnlyMap.of("uri", dir + "/wall.png", "filename", "w.png", "type", type), promise);
        assertTrue(new File(dir, "Tonebox w.png").exists());
        return (String) promise.value;
    }

    @Test
    public void doWallpaperHomeSetsOnlyTheSystemWallpaper() throws IOException {
        assertEquals("Wallpaper set successfully!", doWallpaper("home"));
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
        // "home" leaves the lock screen untouched.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void doWallpaperLockSetsTheLockScreenAndAnyOtherTypeBoth() throws IOException {
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        assertEquals("Wallpaper set successfully!", doWallpaper("lock"));
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));

        // Any type other than "home" or "lock", here "both", also sets the system wallpaper, in
        // addition to the lock screen already set above.
        assertEquals("Wallpaper set successfully!", doWallpaper("both"));
        assertNotNull(wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    private void allowWriteSettings(boolean allowed) {
        // settingsCanWrite and setRingtone see this app-op mode: MODE_ALLOWED reads as allowed and
        // MODE_ERRORED as denied.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Kept as a field because setRingtoneOnSavedSong returns the row, not the promise.
     */
    private final JsPromise ringtonePromise = new JsPromise();

    /**
     * Makes a MediaStore row for Music/song.mp3 and writes the file where the row says, as an app
     * that saved the song would. Robolectric's media provider names a new row only from
     * DISPLAY_NAME, which setRingtone's own insert doesn't give, so setRingtone runs here on the
     * row that it finds for the path. Then calls setRingtone with an activity resumed, as JS does.
     */
    private Uri setRingtoneOnSavedSong(boolean mayWriteSettings, Object... typeAndContact) throws IOException {
        allowWriteSettings(mayWriteSettings);
        // Resuming an activity gives the module a current activity, as it has when JS calls it.
        reactContext.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        Uri row = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        File song;
        // The provider chose the file path for the new row, so it is read back from the DATA
        // column.
        try (Cursor cursor = app.getContentResolver().query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            song = new File(cursor.getString(0));
        }
        // The provider's folder may not exist yet on the test file system.
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), TONE);
        // Registers a 3000 duration for this path, so a MediaMetadataRetriever opened on it has
        // metadata to return.
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        JavaOnlyMap ringtone = JavaOnlyMap.of("uri", song.getAbsolutePath(), "title", "Song", "artist", "Band");
        // typeAndContact is read as key, value pairs, for example "ringtoneType", 5, "contactID",
        // "42".
        ringtone.merge(JavaOnlyMap.of(typeAndContact));
        module.setRingtone(ringtone, ringtonePromise);
        return row;
    }

    /** The module asks MediaStore which volume holds the path; the row is what must match. */
    private static void assertSameRow(Uri row, String toneUri) {
        assertEquals(MediaStore.AUTHORITY, Uri.parse(toneUri).getAuthority());
        // Only the authority and the row id are compared, not the whole URI.
        assertEquals(ContentUris.parseId(row), ContentUris.parseId(Uri.parse(toneUri)));
    }

    @Test
    public void setRingtoneFindsTheRowForThePathAndSetsTheDefaultOfItsType() throws IOException {
        Uri row = setRingtoneOnSavedSong(true, "ringtoneType", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("Ringtone set successfully!", ringtonePromise.value);

        // TYPE_NOTIFICATION sets NOTIFICATION_SOUND to the saved song's row.
        assertSameRow(row, Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void setRingtoneTypeFiveSetsTheContactsRingtone() throws IOException {
        // As this test shows, type 5 together with a contactID routes to the contact instead of a
        // system default.
        Uri row = setRingtoneOnSavedSong(true, "ringtoneType", 5, "contactID", "42");
        assertEquals("Contact tone set successfully!", ringtonePromise.value);

        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42"), update.getUri());
        assertSameRow(row, update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        // The title given in the map is stored with the "Tonebox - " prefix.
        assertEquals("Tonebox - Song", update.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void setRingtoneWithoutPermissionOpensWriteSettings() throws IOException {
        setRingtoneOnSavedSong(false, "ringtoneType", RingtoneManager.TYPE_RINGTONE);
        // Without permission the promise still resolves, with the failure text, and the system
        // settings screen is opened instead.
        assertEquals("Ringtone set failed!", ringtonePromise.value);

        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void writeSettingsPermissionIsReportedAndRequested() {
        allowWriteSettings(false);
        JsPromise denied = new JsPromise();
        module.settingsCanWrite(denied);
        assertEquals(false, denied.value);
        allowWriteSettings(true);
        JsPromise granted = new JsPromise();
        module.settingsCanWrite(granted);
        assertEquals(true, granted.value);

        // The settings screen is started from the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK, as asserted below.
        module.requestWriteSettings();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void showRejectsWithoutPlayServices() throws Exception {
        // Gradle's manifest merge brings this meta-data from play-services-basement into a real app.
        Bundle metaData = new Bundle();
        // Without this version entry the Play Services check fails on the manifest instead of
        // reporting the service as unavailable.
        metaData.putInt("com.google.android.gms.version", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        JsPromise promise = new JsPromise();

        module.show(promise);

        // The rejection carries the code "22" as a string, with the status name as its message.
        assertEquals("22", promise.code);
        assertEquals("GOOGLE_SERVICES_NOT_AVAILABLE", promise.message);
    }

    @Test
    public void smallQuestionsAreAnswered() throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2.3";
        info.versionCode = 45;
        JsPromise version = new JsPromise();
        module.getVersionString(version);
        // The version string is versionName, then "+", then versionCode.
        assertEquals("1.2.3+45", version.value);

        JsPromise android = new JsPromise();
        module.checkAndroidVersion(android);
        // It answers true under the SDK these tests run on.
        assertEquals(true, android.value);

        File dir = folder.newFolder();
        new File(dir, "Tonebox a.mp3").createNewFile();
        JsPromise exists = new JsPromise();
        // Only the directory part of the path matters: x.mp3 need not exist, but "Tonebox a.mp3"
        // beside it must.
        module.checkExist(dir + "/x.mp3", "a.mp3", exists);
        assertEquals(true, exists.value);
        JsPromise missing = new JsPromise();
        module.checkExist(dir + "/x.mp3", "b.mp3", missing);
        assertEquals(false, missing.value);
    }
}
