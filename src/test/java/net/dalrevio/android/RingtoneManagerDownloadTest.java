/*
 * Tests the module's download calls against Robolectric's DownloadManager shadow. Each test drives
 * the module, sets the shadow request's status, then broadcasts ACTION_DOWNLOAD_COMPLETE and idles
 * the main looper so the module's receiver runs. Every callback appends its argument array to
 * calls, read as [error, result]. The tests check that a completion is reported once, how failure
 * and bad input are reported, and how status, cancel and logging answer.
 */
package net.dalrevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * ShadowArguments lets Arguments.createMap work on the JVM. Instrumenting the bridge package is
 * what lets that shadow apply to React Native's classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class RingtoneManagerDownloadTest {
    private static final String URL = "https://example.com/tone.mp3";
    /**
     * Environment.DIRECTORY_RINGTONES is "Ringtones", so the destination path ends in
     * /Ringtones/tone.mp3.
     */
    private static final ReadableMap FILES = JavaOnlyMap.of("dir", Environment.DIRECTORY_RINGTONES, "name", "tone.mp3");
    private static final ReadableMap META = JavaOnlyMap.of("title", "Tone", "description", "Downloading a tone");

    private Application app;
    private RingtoneManagerModule module;
    private ShadowDownloadManager downloads;
    /**
     * Holds one Object[] per callback invocation, in call order. Index 0 is the error and index 1
     * is the result.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built through the package, as React Native does, so the test also covers that
        // registration.
        module = (RingtoneManagerModule) new RingtoneManagerPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void setStatus(long id, int status) {
        // The module learns the outcome by querying DownloadManager, so the status must be set
        // before the broadcast is sent.
        shadowOf(downloads.getRequest(id)).setStatus(status);
    }

    /** What the system does when a download ends. */
    private void broadcastComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is only delivered when the main looper runs. Without idle() the callback
        // would not have fired by the time the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(Object map) {
        return ((ReadableMap) map).getString("status");
    }

    @Test
    public void downloadCallsBackOnceWhenItCompletes() {
        module.download(URL, FILES, META, calls::add);
        // Robolectric's DownloadManager numbers downloads from 0.
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("Tone", shadowOf(request).getTitle().toString());
        assertEquals("Downloading a tone", shadowOf(request).getDescription().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Ringtones/tone.mp3"));
        // Nothing is reported until the download completes.
        assertTrue(calls.isEmpty());

        setStatus(0, DownloadManager.STATUS_SUCCESSFUL);
        broadcastComplete(0);
        // A second broadcast for the same id; the single entry asserted below shows the callback
        // is not repeated.
        broadcastComplete(0);

        assertEquals(1, calls.size());
        // On success the error slot is null and the status map comes second.
        assertNull(calls.get(0)[0]);
        assertEquals("STATUS_SUCCESSFUL", status(calls.get(0)[1]));
        assertTrue(((ReadableMap) calls.get(0)[1]).getString("localUri").endsWith("/Ringtones/tone.mp3"));
    }

    @Test
    public void failedDownloadCallsBackTheStatusAsTheError() {
        module.download(URL, FILES, META, calls::add);
        setStatus(0, DownloadManager.STATUS_FAILED);
        broadcastComplete(0);

        // On failure the status map is passed as the error, and the result is null.
        assertEquals("STATUS_FAILED", status(calls.get(0)[0]));
        assertNull(calls.get(0)[1]);
    }

    @Test
    public void downloadOfABadUrlCallsBackTheErrorAtOnce() {
        // DownloadManager.Request rejects an ftp URL, so the error comes back at once. Its text
        // contains the URL, and no request is enqueued.
        module.download("ftp://example.com/tone.mp3", FILES, META, calls::add);

        assertTrue(((String) calls.get(0)[0]).contains("ftp://example.com/tone.mp3"));
        assertNull(calls.get(0)[1]);
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void queuedDownloadIsHeardOnceThroughItsListener() {
        module.queueDownload(URL, FILES, META, calls::add);
        assertNull(calls.get(0)[0]);
        // queueDownload answers immediately with the download id as a string, here "0".
        assertEquals("0", calls.get(0)[1]);

        setStatus(0, DownloadManager.STATUS_RUNNING);
        module.attachOnCompleteListener("0", calls::add);
        // The download is still running, so attaching the listener reports nothing yet.
        assertEquals(1, calls.size());

        setStatus(0, DownloadManager.STATUS_SUCCESSFUL);
        broadcastComplete(0);
        broadcastComplete(0);
        // Two broadcasts add only one entry: the queue answer plus one completion.
        assertEquals(2, calls.size());
        assertEquals("STATUS_SUCCESSFUL", status(calls.get(1)[1]));
    }

    @Test
    public void listenerOnAFinishedDownloadFiresAtOnceAndOnlyOnce() {
        module.queueDownload(URL, FILES, META, calls::add);
        setStatus(0, DownloadManager.STATUS_FAILED);

        // The download has already failed, so the listener fires at once. The later broadcast adds
        // nothing, which leaves two entries.
        module.attachOnCompleteListener("0", calls::add);
        broadcastComplete(0);

        assertEquals(2, calls.size());
        // Unlike download's callback, the listener reports a failed status as its result, with a
        // null error.
        assertNull(calls.get(1)[0]);
        assertEquals("STATUS_FAILED", status(calls.get(1)[1]));
    }

    @Test
    public void checkStatusAnswersTheStatusOrTheError() {
        module.queueDownload(URL, FILES, META, calls::add);
        setStatus(0, DownloadManager.STATUS_PAUSED);

        module.checkStatus("0", calls::add);
        module.checkStatus("99", calls::add);

        // Entry 0 is the queue answer, entry 1 the paused status, and entry 2 the error for the
        // unknown id 99.
        assertEquals("STATUS_PAUSED", status(calls.get(1)[1]));
        assertEquals("Download 99 not found", calls.get(2)[0]);
        assertNull(calls.get(2)[1]);
    }

    @Test
    public void cancelRemovesTheDownload() {
        module.queueDownload(URL, FILES, META, calls::add);

        module.cancel("0", calls::add);
        // "tone" is not a numeric id, so cancel reports an error whose text contains it.
        module.cancel("tone", calls::add);

        assertEquals(0, downloads.getRequestCount());
        assertNull(calls.get(1)[0]);
        assertEquals("0", calls.get(1)[1]);
        assertTrue(((String) calls.get(2)[0]).contains("tone"));
    }

    @Test
    public void submitErrorLogsLogsTheMapAsJson() throws Exception {
        JsPromise promise = new JsPromise();

        // The nested JavaOnlyMap must come out as a nested JSON object, and the int and boolean
        // values must keep their JSON types.
        module.submitErrorLogs("player", JavaOnlyMap.of("screen", "home", "code", 3, "nested", JavaOnlyMap.of("ok", false)), promise);

        assertEquals(true, promise.value);
        // The module logs through DownloadHelper, so its tag is where the line appears.
        String logged = ShadowLog.getLogsForTag("DownloadHelper").get(0).msg;
        assertTrue(logged, logged.startsWith("player: {"));
        assertTrue(logged, logged.contains("\"screen\":\"home\""));
        assertTrue(logged, logged.contains("\"code\":3"));
        assertTrue(logged, logged.contains("\"nested\":{\"ok\":false}"));
    }
}
