/*
 * Runs one JS-like session end to end under Robolectric and prints each outcome to stdout instead
 * of asserting. The session downloads a tone and completes it by broadcast, then copies the same
 * tone in as ringtone, notification and alarm. It then sets a home wallpaper from a generated PNG
 * and finally asks whether the renamed tone exists. Files live in a temporary directory, so
 * repeated runs do not interfere.
 */
package net.dalrevio.android;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's JavaScript: React Native's part is to build the module from the package, then
 * each call below is what JS makes through NativeModules.RingtoneManagerModule.
 * Run with: mvn -q test -Dtest=RingtoneManagerExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class RingtoneManagerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RingtoneManagerModule module = (RingtoneManagerModule) new RingtoneManagerPackage()
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        // A fresh temporary folder stands in for the device's download directory.
        File downloads = Files.createTempDirectory("downloads").toFile();

        // NativeModules.RingtoneManagerModule.download(url, files, meta, (error, status) => ...)
        module.download("https://example.com/bell.mp3", JavaOnlyMap.of("dir", "Ringtones", "name", "bell.mp3"),
                JavaOnlyMap.of("title", "bell.mp3", "description", "Tone"),
                (Object... result) -> System.out.println("download: " + Arrays.toString(result)));
        // The system finishes the download and broadcasts it.
        shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0))
                .setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id is passed as 0L because DownloadManager's id extra is a long, and an int extra
        // would not be found under a long lookup.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Delivers the broadcast so the download callback prints before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        for (String action : new String[]{"ringtone", "notification", "alarm"}) {
            // Each tone is downloaded anew: doFile renames the file it is given.
            Files.write(new File(downloads, "bell tone.mp3").toPath(), new byte[]{'I', 'D', '3', 4, 0});
            JsPromise promise = new JsPromise();
            // The space in the name travels as %20, as it would from JS. The file is left renamed
            // as "Tonebox bell.mp3", which is why it is written again on every pass.
            module.doFile(JavaOnlyMap.of("uri", downloads + "/bell%20tone.mp3", "filename", "bell.mp3", "action", action), promise);
            System.out.println("doFile " + action + ": " + promise.value);
        }

        try (FileOutputStream out = new FileOutputStream(new File(downloads, "sky.png"))) {
            // An 8 by 8 PNG is enough for WallpaperManager to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JsPromise wallpaper = new JsPromise();
        module.doWallpaper(JavaOnlyMap.of("uri", downloads + "/sky.png", "filename", "sky.png", "type", "home"), wallpaper);
        System.out.println("doWallpaper home: " + wallpaper.value);

        JsPromise exists = new JsPromise();
        // checkExist looks for "Tonebox " plus the filename in the directory of the given path.
        // After the loop "Tonebox bell.mp3" is there, so it prints true.
        module.checkExist(downloads + "/bell.mp3", "bell.mp3", exists);
        System.out.println("checkExist bell.mp3: " + exists.value);
    }
}
