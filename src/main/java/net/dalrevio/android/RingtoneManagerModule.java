/*
 * Bridges a React Native app to Android for placing audio files in the MediaStore as ringtone,
 * notification, alarm or contact tones, setting wallpapers, tracking DownloadManager downloads,
 * opening the Play in-app review and sending log events. Downloads are enqueued through a
 * DownloadHelper. Callbacks waiting for a download's end are kept in appDownloads, keyed by
 * download id. The completion broadcast receiver reads that map, and so do download and
 * attachOnCompleteListener, all under its lock. The review flow holds one pending promise that
 * show sets and the completion handlers settle and clear. Most methods resolve a text or a boolean
 * rather than rejecting, so JavaScript must check the value it gets.
 */
package net.dalrevio.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.LongSparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sf.DownloadHelper;

public class RingtoneManagerModule extends ReactContextBaseJavaModule {  
    private static final String TAG = "RingtoneManagerModule";

    private static final String TYPE_ALARM_KEY = "TYPE_ALARM";
    private static final String TYPE_ALL_KEY = "TYPE_ALL";
    private static final String TYPE_NOTIFICATION_KEY = "TYPE_NOTIFICATION";
    private static final String TYPE_RINGTONE_KEY = "TYPE_RINGTONE";

    private final ReactApplicationContext reactContext;
    /**
     * Promise of the review flow in progress; show overwrites it, and resolvePromise or
     * rejectPromise settles it once and then sets it to null.
     */
    private Promise pendingPromise;

    /**
     * Download id to the JavaScript callback waiting for that download's end; used as its own lock
     * by the receiver, download and attachOnCompleteListener.
     */
    private LongSparseArray<Callback> appDownloads;
    /**
     * Builds download requests, reads status maps and sends log events; also holds the
     * DownloadManager that enqueue, remove and status lookups use.
     */
    private DownloadHelper downloader;

    /**
     * Receives every download-complete broadcast the system sends; ids that no callback waits for
     * are ignored.
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without the extra gives -1, which matches no key, so nothing is
                // invoked.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The receiver runs on the main thread and the module's methods on their own,
                // so appDownloads is only touched while holding its lock.
                synchronized (appDownloads) {
                    if (appDownloads.indexOfKey(downloadId) >= 0) {
                        ReadableMap status = downloader.getDownloadStatus(downloadId);
                        Callback callback = appDownloads.get(downloadId);

                        // Success calls back as (null, status), and every other status as (status,
                        // null), so the failed state arrives in the error slot.
                        String statusText = status.getString("status");

                        if (statusText.equalsIgnoreCase("STATUS_SUCCESSFUL")) {
                            callback.invoke(null, status);
                        } else {
                            callback.invoke(status, null);
                        }

                        // Remove the listener since download is complete
                        appDownloads.remove(downloadId);
                    }
                }
            } catch(Exception e) {
                // Any failure here, such as a status map without a "status" key, is logged through
                // the helper and to logcat; the callback is not invoked and its entry stays in the
                // map.
                JSONObject errorDict = new JSONObject();
                try {
                    errorDict.put("error", e.toString());

                    downloader.logEvent("DownloadManager - downloadReceiver", errorDict);
                } catch (JSONException je) {
                    Log.e("RN_DOWNLOAD_MANAGER", Log.getStackTraceString(e));
                }
                Log.e("RN_DOWNLOAD_MANAGER", Log.getStackTraceString(e));
            }
        }
    };

    public RingtoneManagerModule(ReactApplicationContext context) {
        super(context);

        reactContext = context;
        downloader = new DownloadHelper(context);
        appDownloads = new LongSparseArray<>();

        // Registered once per module instance and unregistered in invalidate, so a reload does not
        // leave two receivers firing the same callbacks.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(downloadReceiver, intentFilter);
    }

    /** React Native calls this when the module is torn down, e.g. on a reload. */
    @Override
    public void invalidate() {
        reactContext.unregisterReceiver(downloadReceiver);
    }

    /**
     * Looks up a MediaStore audio row by exact display name and relative path and returns its
     * content URI with the id appended, or null when there is no match or the query throws. The
     * RELATIVE_PATH column it filters on is only queried from the Q-and-later branch of doFile.
     */
    public Uri contentURI(String fileName, String relativePath) {
        String[] projection,selectionArgs;
        Cursor cursor;
        Uri uri = null;
        long audioId=0;

        try
        {

            projection = new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.RELATIVE_PATH
            };
            // From Q on, the external volume URI is built by name; older releases use the fixed
            // constant.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }else{
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }

            // Both are compared with plain equality, so callers pass the relative path with its
            // trailing slash, e.g. "Ringtones/<dir>/".
            selectionArgs = new String[]{fileName, relativePath};

            cursor = reactContext.getApplicationContext().getContentResolver().query(
                    uri,
                    projection,
                    MediaStore.Audio.Media.DISPLAY_NAME+" = ? AND "+MediaStore.Audio.AudioColumns.RELATIVE_PATH+"=?",
                    selectionArgs,
                    MediaStore.Audio.Media.DISPLAY_NAME+" ASC" // Sort order.
            );

            try {

                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);

                // Only the first row is used: the method returns inside the loop, and the finally
                // block still closes the cursor.
                while (cursor.moveToNext()) {
                    audioId = cursor.getLong(idColumn);
                    System.out.println("------contentURI found " + audioId);
                    return ContentUris.withAppendedId(
                            uri,
                            audioId);

                }
            }  finally{
                if (cursor != null) {
                    cursor.close();
                }
            }

        }catch(Exception e){
        }
        // Reached when no row matched or when any step threw, including a null cursor.
        return null;
    }

    /**
     * Renames the downloaded file, registers it in the MediaStore with the flag for the requested
     * action, then applies it as a default tone or a contact tone. The action is one of
     * "notification", "alarm", "ringtone", "download" or "contact"; "download" only registers the
     * file. Any failure resolves "Ringtone set failed!" instead of rejecting.
     */
    @ReactMethod
    public void doFile (final ReadableMap map, final Promise promise) {

        try {
            ContentValues values = new ContentValues();

            // The file name is URL-decoded, e.g. "/storage/x/My%20Song.mp3" becomes "/storage/x/My
            // Song.mp3", and any "file:/" text is removed from the parent path.
            File uriFile=new File(map.getString("uri"));
            String oriFileName = URLDecoder.decode(uriFile.getName(),"UTF-8");
            File modifiedFilePath = new File(uriFile.getParent().replace("file:/",""), oriFileName);

            // The new name is a fixed prefix, a space and the given filename; checkExist builds
            // the same name, so JavaScript can see whether this rename already happened.
            File targetFilePath = new File(modifiedFilePath.getParent().replace("file:/",""), "Tonebox "+map.getString("filename"));
            if(modifiedFilePath.exists())
            {
                modifiedFilePath.renameTo(targetFilePath);
                modifiedFilePath = targetFilePath;
            }

            // Display name and title both use the renamed name, so the row can be found again by
            // contentURI on a later call.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Tonebox "+map.getString("filename"));
            values.put(MediaStore.MediaColumns.TITLE, "Tonebox "+map.getString("filename"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

            // Only the matching flag is set; an unknown action sets none, is still inserted, and
            // ends in the "download" reply.
            if(map.getString("action").equalsIgnoreCase("notification")) {
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            }else if(map.getString("action").equalsIgnoreCase("alarm")){
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
            }else if(map.getString("action").equalsIgnoreCase("ringtone")  ||map.getString("action").equalsIgnoreCase("download") || map.getString("action").equalsIgnoreCase("contact") ){
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            }
            Uri newuri = null;
            // Before Q, the DATA column points MediaStore at the file where it lies. Any row with
            // the same path is deleted first, then newuri comes from the insert.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                System.out.println("Build.VERSION.SDK_INT < Build.VERSION_CODES.Q");
                values.put(MediaStore.MediaColumns.DATA, modifiedFilePath.getAbsolutePath());
                Uri base_uri = MediaStore.Audio.Media.getContentUriForPath(modifiedFilePath.getAbsolutePath());

                reactContext.getApplicationContext().getContentResolver().delete(base_uri, MediaStore.MediaColumns.DATA + "=?", new String[]{modifiedFilePath.getAbsolutePath()});
                newuri =reactContext.getApplicationContext().getContentResolver().insert(base_uri, values);

                // newuri is null if the insert failed; setting a default with it is left to
                // RingtoneManager, and the contact branch then throws and falls to the catch.
                if(map.getString("action").equalsIgnoreCase("notification")) {
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newuri);
                    promise.resolve("Notification tone set successfully!");
                }else if(map.getString("action").equalsIgnoreCase("alarm")){
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_ALARM, newuri);
                    promise.resolve("Alarm tone set successfully!");
                }else if(map.getString("action").equalsIgnoreCase("ringtone")){
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newuri);
                    promise.resolve("Ringtone set successfully!");
                }
                else if(map.getString("action").equalsIgnoreCase("contact")){
                    // contactID is appended as the last path segment of the contacts URI, and the
                    // update writes only the custom ringtone column.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, map.getString("contactID"));
                    ContentValues cv = new ContentValues();

                    cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newuri.toString());

                    reactContext.getApplicationContext().getContentResolver().update(contactUri, cv, null, null);

                    promise.resolve("Contact tone set successfully!");
                }
                else{ promise.resolve("Ringtone download successfully!"); }


            } else {
                System.out.println("Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q");

                // From Q on, files are not registered by path; each action gets its own
                // RELATIVE_PATH, and the row copy is looked up first so a repeated call reuses it.
                Uri existingUri=null;
                if(map.getString("action").equalsIgnoreCase("notification")) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/Tonebox");
                    existingUri = contentURI("Tonebox "+map.getString("filename"),Environment.DIRECTORY_NOTIFICATIONS + "/Tonebox/");
                }
                else if(map.getString("action").equalsIgnoreCase("alarm")){
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS + "/Tonebox");
                    existingUri = contentURI("Tonebox "+map.getString("filename"),Environment.DIRECTORY_ALARMS + "/Tonebox/");
                }
                else if(map.getString("action").equalsIgnoreCase("ringtone") ||map.getString("action").equalsIgnoreCase("download") ||map.getString("action").equalsIgnoreCase("contact")){
                    if(map.getString("action").equalsIgnoreCase("ringtone") || map.getString("action").equalsIgnoreCase("contact") ){
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/Tonebox");
                        existingUri = contentURI("Tonebox "+map.getString("filename"),Environment.DIRECTORY_RINGTONES + "/Tonebox/");
                    }else {
                        // "download" skips the lookup, so existingUri stays null and each call
                        // inserts and copies a new row.
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                    }
                }

                System.out.println("MediaStore.Audio.Media.EXTERNAL_CONTENT_URI - "+MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY));

                // Copy the file into a new MediaStore entry unless one already exists
                Uri newuri_file = null;
                // A new row is created, then the bytes are copied into it through the resolver's
                // output stream.
                if(existingUri==null) {

                    System.out.println("------creating new file ");

                    newuri_file = reactContext.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    System.out.println("newuri - "+newuri_file.toString());
                    OutputStream outputStream =null;



                    try {
                        outputStream = reactContext.getApplicationContext().getContentResolver().
                                        openOutputStream(newuri_file);


                        // The whole file is read into one array sized from its length, so the file
                        // must fit in memory and be under 2 GB to fit an int.
                        byte[] buffer = new byte[(int) modifiedFilePath.length()];
                        try (InputStream is = new BufferedInputStream(new FileInputStream(modifiedFilePath))) {

                            is.read(buffer, 0, buffer.length);

                            is.close();
                            outputStream.write(buffer);
                            outputStream.close();
                            outputStream.flush();
                        }
                    } catch (Throwable throwable) {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (Throwable throwable2) {
                            }
                        }
                        throw throwable;
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }
                    }


                }else{
                    // An existing row is reused as is; its content is not rewritten.
                    newuri_file=existingUri;
                }
                if(map.getString("action").equalsIgnoreCase("notification")) {
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION, newuri_file);
                    promise.resolve("Notification tone set successfully!");
                }else if(map.getString("action").equalsIgnoreCase("alarm")){
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_ALARM, newuri_file);
                    promise.resolve("Alarm tone set successfully!");
                }else if(map.getString("action").equalsIgnoreCase("ringtone")){
                    RingtoneManager.setActualDefaultRingtoneUri(reactContext.getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newuri_file);
                    promise.resolve("Ringtone set successfully!");
                } else if(map.getString("action").equalsIgnoreCase("contact")){
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, map.getString("contactID"));
                    ContentValues cv = new ContentValues();

                    cv.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newuri_file.toString());

                    reactContext.getApplicationContext().getContentResolver().update(contactUri, cv, null, null);
                    promise.resolve("Contact tone set successfully!");
                }
                else{ promise.resolve("Ringtone download successfully!"); }




            }

        }catch (Exception e){
            // Errors resolve with this text, never reject, so JavaScript must compare the reply
            // text to learn the outcome.
            promise.resolve("Ringtone set failed!");
        }

    }

    /**
     * id is the decimal download id as text; a bad number or a failed remove goes to the
     * callback's error slot.
     */
    @ReactMethod
    public void cancel(String id, Callback callback) {
        try {
            downloader.downloadManager.remove(Long.parseLong(id));

            callback.invoke(null, id);
        } catch(Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Enqueues a download and keeps the callback until the completion broadcast arrives. Nothing
     * is called back on success here; only a failure to build or enqueue the request calls back at
     * once, as (message, null).
     */
    @ReactMethod
    public void download (String uri, ReadableMap files, ReadableMap meta, Callback callback) {
        try {
            DownloadManager.Request request = downloader.createRequest(uri, files, meta);
            long downloadId = downloader.downloadManager.enqueue(request);

            // Track the download id to attach callback
            synchronized (appDownloads) {
                appDownloads.put(downloadId, callback);
            }
        } catch(Exception e) {


            // The failure is logged with the URI before the callback, and a JSON error still lets
            // the callback run.
            JSONObject errorDict = new JSONObject();
            try {
                errorDict.put("uri", uri);
                errorDict.put("error", e.toString());

                downloader.logEvent("DownloadManager - download :- done error callback", errorDict);
            } catch (JSONException je) {
                Log.e("RN_DOWNLOAD_MANAGER", Log.getStackTraceString(e));
            }

            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Exposes the RingtoneManager type integers under fixed keys, so JavaScript can pass them back
     * as ringtoneType to setRingtone.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(TYPE_ALARM_KEY, RingtoneManager.TYPE_ALARM);
        constants.put(TYPE_ALL_KEY, RingtoneManager.TYPE_ALL);
        constants.put(TYPE_NOTIFICATION_KEY, RingtoneManager.TYPE_NOTIFICATION);
        constants.put(TYPE_RINGTONE_KEY, RingtoneManager.TYPE_RINGTONE);
        return constants;
    }

    @Override
    public String getName() {
        return "RingtoneManagerModule";
    }

    /**
     * TYPE_ALL as the expected type accepts any type; otherwise the two must be equal.
     */
    private boolean isRingtoneType(int expectedRingtoneType, int ringtoneType) {
        if (expectedRingtoneType == RingtoneManager.TYPE_ALL) {
            return true;
        }
        return ringtoneType == expectedRingtoneType;
    }

    /**
     * Unlike download, the id is returned at once as text and no callback is kept; the caller can
     * pass it later to checkStatus, cancel or attachOnCompleteListener.
     */
    @ReactMethod
    public void queueDownload (String uri, ReadableMap files, ReadableMap meta, Callback callback) {
        try {
            DownloadManager.Request request = downloader.createRequest(uri, files, meta);
            long downloadId = downloader.downloadManager.enqueue(request);

            callback.invoke(null, String.valueOf(downloadId));
        } catch(Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    @ReactMethod
    public void requestWriteSettings() {

        try {
            // Opens the system screen that grants this package permission to write settings;
            // NEW_TASK is needed because it starts from the application context, not an activity.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
            safedkContextStartActivity(reactContext, intent);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @ReactMethod public void settingsCanWrite (Promise promise) {
        try {
            boolean permitted = false;
            // Before M, the write-settings permission is granted at install, so true is resolved
            // without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                permitted = Settings.System.canWrite(reactContext);
            } else {
                permitted = true;
            }
            promise.resolve(permitted);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }
    /**
     * Without permission to write settings (M and later), this opens the system screen and
     * resolves "Ringtone set failed!", and the caller has to call again. The tone is applied only
     * when the file exists and an activity is attached; otherwise it resolves the same text.
     */
    @ReactMethod
    public void setRingtone (final ReadableMap ringtone, final Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for permission
            boolean permitted = Settings.System.canWrite(reactContext);

            if (!permitted) {
                requestWriteSettings();
                promise.resolve("Ringtone set failed!");
                return;
            }
        }
        // From here on the write permission is known to be held, or the release predates M.
        String file = ringtone.getString("uri");
        File ringtoneFile = new File(file);
        try {

            // Size in bytes, as MediaStore's SIZE column expects.
            long fileSize = ringtoneFile.length();
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(file);
            // Duration comes from the file's metadata in milliseconds; a file without that entry
            // makes parseInt throw, which resolves the failure text.
            int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, "Tonebox - " +ringtone.getString("title"));
            values.put(MediaStore.MediaColumns.SIZE, fileSize);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.Audio.Media.ARTIST, ringtone.getString("artist"));
            values.put(MediaStore.Audio.Media.DURATION, duration);

            Log.i(TAG, "RINGTONE_TYPE: "+"ringtoneType");

            int ringtoneType = ringtone.getInt("ringtoneType");

            // The row is flagged for all three tone kinds and not as music, whatever ringtoneType
            // asks for.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            // Both a file on disk and an attached activity are needed, because the queries and the
            // default-tone call go through the activity.
            if (ringtoneFile.exists() && getCurrentActivity() != null) {
                Uri uri;
                uri= MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                String[] projection = {MediaStore.Audio.Media._ID};
                String selection = MediaStore.Audio.Media.DATA;
                String[] selectionArgs = {ringtoneFile.getAbsolutePath() };

                // Query the ContentProvider
                Cursor cursor = getCurrentActivity().getContentResolver().query(uri, projection, selection + "=? ", selectionArgs, null);

                Uri currentRingtoneUri;

                // A row already holding this absolute path is reused by its id; otherwise the
                // values above are inserted as a new row.
                if (cursor != null && cursor.moveToFirst()) {
                    // Pick up the first ID
                    int idIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                    int id = cursor.getInt(idIndex);
                    currentRingtoneUri = Uri.withAppendedPath(uri, "" + id);
                }
                else {

                    // The insert can give null, in which case toString in the contact branch
                    // throws and resolves the failure text.
                    currentRingtoneUri = getCurrentActivity().getContentResolver().insert(uri, values);

                }
                if (cursor != null) {
                    cursor.close();
                }


                // 5 selects the contact branch; any other value is passed straight on as the
                // RingtoneManager type.
                if(ringtoneType==5){
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ringtone.getString("contactID"));
                    values.put("raw_contact_id", ringtone.getString("contactID"));

                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, currentRingtoneUri.toString());

                    getCurrentActivity().getContentResolver().update(contactUri, values, null, null);
                    promise.resolve("Contact tone set successfully!");

                }else{
                    // ringtoneType goes through unchanged, so it should be one of the values from
                    // getConstants.
                    RingtoneManager.setActualDefaultRingtoneUri(getCurrentActivity(), ringtoneType, currentRingtoneUri);
                    promise.resolve("Ringtone set successfully!");
                }

            }
            else{ promise.resolve("Ringtone set failed!"); }
        }
        catch (Exception e) {
            Log.d(TAG, "setRingtone.Exception" + e.getMessage());
            promise.resolve("Ringtone set failed!");
        }
    }

    /**
     * True only when GoogleApiAvailability reports SUCCESS; any other result, such as missing or
     * outdated services, gives false.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(reactContext);
        if(result == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * Rejects and clears the pending promise; a later call with no pending promise does nothing.
     */
    private void rejectPromise(String code, Error error) {
        if (pendingPromise != null) {
            pendingPromise.reject(code, error);
            pendingPromise = null;
        }
    }
    private void resolvePromise(boolean data) {
        if (pendingPromise != null) {
            pendingPromise.resolve(data);
            pendingPromise = null;
        }
    }

    /**
     * Runs once the review info request ends. On success it launches the review flow on the
     * current activity and settles the promise when the flow ends. Without an activity it rejects
     * with "24", and a failed request rejects with "23" and the exception's message.
     */
    private void onReviewFlowComplete(ReviewManager reviewManager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            JSONObject errorDict = new JSONObject();
            try {
                errorDict.put("error", "no error");

                downloader.logEvent("Popup Success Part - Succes", errorDict);
            } catch (JSONException je) {
            }

            ReviewInfo reviewInfo = task.getResult();
            Activity mainActivity = getCurrentActivity();
            if (mainActivity != null) {

                // The flow's result only tells whether it ran to the end, not whether a review was
                // written, and that is what gets resolved.
                Task<Void> flow = reviewManager.launchReviewFlow(mainActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    onReviewRequestComplete(task2);
                });
            } else {
                rejectPromise("24", new Error("ACTIVITY_DOESN'T_EXIST"));
            }
        } else {

            JSONObject errorDict = new JSONObject();
            try {
                errorDict.put("error", "not available 1");

                downloader.logEvent("isGooglePlaySerAvail - 1", errorDict);
            } catch (JSONException je) {
            }

            // Play Core sets an exception on a failed task, so its message is read here.
            Exception exception = task.getException();
            String exceptionString = exception.getMessage();
            assert exception != null;

            rejectPromise("23", new Error(exceptionString));
        }
    }

    /**
     * Resolves true when the review flow finished without error, false otherwise.
     */
    private void onReviewRequestComplete(Task<Void> task) {
        boolean isSuccess = task.isSuccessful();
        resolvePromise(isSuccess);

    }

    /**
     * Starts the in-app review; the promise settles later from the task listeners, or is rejected
     * at once with "22" when Play services are missing. A second call before the first settles
     * replaces the stored promise, so the first is never settled.
     */
    @ReactMethod public void show(Promise promise) {
        pendingPromise = promise;

        if (isGooglePlayServicesAvailable()) {
            Log.e("isGooglePlaySerAvail.", ""+isGooglePlayServicesAvailable());


            Context context = reactContext.getApplicationContext();
            // Falls back to the React context should the application context be null.
            if (context == null) {
                context = reactContext;
            }
            final ReviewManager reviewManager = ReviewManagerFactory.create(context);


            // Create request for review flow
            final Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> onReviewFlowComplete(reviewManager, task));
        } else {

            JSONObject errorDict = new JSONObject();
            try {
                errorDict.put("error", "not available 2");

                downloader.logEvent("isGooglePlaySerAvail - 2", errorDict);
            } catch (JSONException je) {
            }

            Log.e("isGooglePlaySerAvail.", ""+isGooglePlayServicesAvailable());

            rejectPromise("22" , new Error("GOOGLE_SERVICES_NOT_AVAILABLE"));
        }
    }

    /**
     * Turns the map into JSON and sends it as a log event under key; resolves true once logEvent
     * returns and false if anything throws.
     */
    @ReactMethod
    public void submitErrorLogs (String key, ReadableMap data, final Promise promise) throws Exception {
        try {
            JSONObject jsonObject = toJsonObject(data);
            downloader.logEvent(key, jsonObject);

            promise.resolve(true);
        } catch (Exception e) {
            promise.resolve(false);
        }

    }

    @ReactMethod
    public void getVersionString (Promise promise) throws Exception {
        try {
            PackageInfo pInfo = reactContext.getPackageManager().getPackageInfo(reactContext.getPackageName(), 0);
            // Version name and code joined with "+", e.g. "2.1" and 14 give "2.1+14"; a failed
            // lookup resolves "".
            String version = pInfo.versionName + "+" + pInfo.versionCode;
            promise.resolve(version);
        } catch (Exception e) {
            promise.resolve("");
        }
    }

    /**
     * True on Android N or later, false on older releases.
     */
    @ReactMethod
    public void checkAndroidVersion (Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            promise.resolve(true);
            return;
        }
        promise.resolve(false);
    }

    @ReactMethod
    public void checkExist (String absoluteFilePath, String relativeFileName, Promise promise) {
        try {
            File file = new File(absoluteFilePath);

            // Builds the same renamed path as doFile, e.g. "/storage/x/a.mp3" with "Song.mp3"
            // checks "/storage/x/<prefix> Song.mp3".
            File modifiedFilePath = new File(file.getParent().replace("file:/",""), "Tonebox "+relativeFileName);

            promise.resolve(modifiedFilePath.exists());
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Reads the current status map once for the id given as text; no callback is kept.
     */
    @ReactMethod
    public void checkStatus(String id, Callback callback) {
        try {
            ReadableMap status = downloader.getDownloadStatus(Long.parseLong(id));
            callback.invoke(null, status);
        } catch(Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Covers the race with the broadcast: a download that ended before this call would never be
     * reported again. The callback is stored first, then the status is read under the same lock,
     * so either the receiver or this method invokes it, never both.
     */
    @ReactMethod
    public void attachOnCompleteListener (String downloadId, Callback callback) {
        try {
            synchronized (appDownloads) {
                long id = Long.parseLong(downloadId);
                appDownloads.put(id, callback);

                ReadableMap status = downloader.getDownloadStatus(id);
                ArrayList<String> invokableStatusList = new ArrayList<String>(
                        Arrays.asList(
                                "STATUS_SUCCESSFUL",
                                "STATUS_FAILED"
                        )
                );

                // A finished download is reported at once and removed, so the receiver will not
                // call again; here a failed status also arrives as (null, status).
                if (invokableStatusList.contains(status.getString("status"))) {
                    appDownloads.remove(id);
                    callback.invoke(null, status);
                }
            }
        } catch(Exception e) {
            callback.invoke(e.getMessage(), null);
        }
    }

    /**
     * Renames the image file the same way doFile does, decodes it and sets it as wallpaper;
     * resolves a success or failure text and never rejects.
     */
    @ReactMethod
    @SuppressLint({"WrongConstant", "MissingPermission"})
    public void doWallpaper (final ReadableMap map, final Promise promise) {

        try {
            WallpaperManager wManager = WallpaperManager.getInstance(reactContext.getApplicationContext());

            File uriFile=new File(map.getString("uri"));
            String oriFileName = URLDecoder.decode(uriFile.getName(),"UTF-8");
            File modifiedFilePath = new File(uriFile.getParent().replace("file:/",""), oriFileName);

            File targetFilePath = new File(modifiedFilePath.getParent().replace("file:/",""), "Tonebox "+map.getString("filename"));
            if(modifiedFilePath.exists())
            {
                modifiedFilePath.renameTo(targetFilePath);
                modifiedFilePath = targetFilePath;
            }

            Bitmap bitmap =  BitmapFactory.decodeFile(modifiedFilePath.getAbsolutePath());


            // From N on, type "home" sets only the system wallpaper, "lock" only the lock screen,
            // and any other value sets both; older releases have one wallpaper, set without flags.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (map.getString("type").equals("home")) {
                    wManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                } else if (map.getString("type").equals("lock")) {
                    wManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                }else{
                    wManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                    wManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                }
            }else{
                wManager.setBitmap(bitmap);
            }

            promise.resolve("Wallpaper set successfully!");
        }catch (Exception e){
            promise.resolve("Wallpaper set failed!");

        }

    }

    /**
     * Logs the call, skips a null intent, passes the intent to BrandSafetyUtils.detectAdClick, and
     * then starts it from the activity.
     */
    public static void safedkActivityStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        activity.startActivity(intent);
    }

    /**
     * Same as the activity variant but starts from a Context; callers outside an activity must set
     * FLAG_ACTIVITY_NEW_TASK, as requestWriteSettings does.
     */
    public static void safedkContextStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        BrandSafetyUtils.detectAdClick(intent, "com.facebook.react");
        context.startActivity(intent);
    }
    //helper functions
    private JSONObject toJsonObject(ReadableMap readableMap) throws JSONException {
        // Copies a bridge map into JSON, recursing into nested maps; keys holding null or an array
        // match no case and are left out.
        JSONObject jsonObject = new JSONObject();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch (type) {
                case Boolean: jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                // Numbers always come through as doubles, so 3 becomes 3.0 in the JSON.
                case Number: jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String: jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map: jsonObject.put(key, this.toJsonObject(readableMap.getMap(key)));
                    break;
            }
        }

        return jsonObject;
    }

}
