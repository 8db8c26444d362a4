/*
 * Wraps the system DownloadManager for the module. createRequest turns two JS maps into a request
 * aimed at a public directory. getDownloadStatus reads one download's row back into a bridge map.
 * logEvent writes an event and its JSON data to logcat. The manager is fetched once in the
 * constructor, and every later query goes through that instance, so status lookups only work with
 * ids that this manager gave out.
 */
package sf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONObject;

/**
 * Runs downloads through Android's DownloadManager for RingtoneManagerModule, reports their status
 * as maps that the bridge hands to JS, and logs the module's events.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    /**
     * It is set once from the context's DOWNLOAD_SERVICE and never replaced. getDownloadStatus
     * reads downloads back through this same instance.
     */
    public DownloadManager downloadManager;

    public DownloadHelper(ReactApplicationContext context) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * files holds "dir", a public directory such as "Download" or "Ringtones", and "name", the
     * file name; meta holds the "title" and "description" that the download's notification shows.
     * A uri that is not http or https makes DownloadManager.Request throw.
     */
    public DownloadManager.Request createRequest(String uri, ReadableMap files, ReadableMap meta) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
        // Both keys are required: a missing "dir" or "name" fails here. For example, dir
        // "Ringtones" with name "tone.mp3" gives a destination whose path ends in
        // /Ringtones/tone.mp3, which the download test checks.
        request.setDestinationInExternalPublicDir(files.getString("dir"), files.getString("name"));

        // Both notification texts are optional; an absent key leaves DownloadManager's own default
        // in place.
        if (meta.hasKey("title")) {
            request.setTitle(meta.getString("title"));
        }
        if (meta.hasKey("description")) {
            request.setDescription(meta.getString("description"));
        }
        return request;
    }

    /**
     * "status" holds the name of DownloadManager's STATUS_ constant, "reason" the reason column and
     * "localUri" where the file was written. An id that DownloadManager doesn't know throws.
     */
    public ReadableMap getDownloadStatus(long downloadId) {
        // Filtering by a single id yields at most one row, so only the first row is read.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        try {
            // A null cursor and an empty result both count as unknown ids. For id 99 the message
            // is "Download 99 not found", which checkStatus passes to JS unchanged.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new IllegalArgumentException("Download " + downloadId + " not found");
            }
            WritableMap status = Arguments.createMap();
            // getColumnIndexOrThrow fails loudly if a column is missing, instead of reading a
            // wrong index of -1.
            status.putString("status", statusName(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))));
            status.putInt("reason", cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
            status.putString("localUri", cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
            return status;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps the five DownloadManager status codes to their constant names. Any other value becomes
     * "STATUS_UNKNOWN" rather than throwing, so JS always receives a string.
     */
    private static String statusName(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING: return "STATUS_PENDING";
            case DownloadManager.STATUS_RUNNING: return "STATUS_RUNNING";
            case DownloadManager.STATUS_PAUSED: return "STATUS_PAUSED";
            case DownloadManager.STATUS_SUCCESSFUL: return "STATUS_SUCCESSFUL";
            case DownloadManager.STATUS_FAILED: return "STATUS_FAILED";
            default: return "STATUS_UNKNOWN";
        }
    }

    public void logEvent(String eventName, JSONObject data) {
        // Logged at info level under the "DownloadHelper" tag, which is the tag the tests read
        // back. JSONObject.toString gives compact JSON, such as {"ok":false}.
        Log.i(TAG, eventName + ": " + data.toString());
    }
}
