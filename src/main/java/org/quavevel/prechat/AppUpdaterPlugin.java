/*
 * Serves the page's AppUpdater.downloadAndInstall call. It streams the file at the given URL into
 * updates/update.apk under the cache folder, then starts an ACTION_VIEW activity on a content URI
 * for that file so the package installer can read it. The call is rejected, and no activity is
 * started, if the url option is missing or empty, the server answers anything but 200, or opening,
 * reading or writing throws. It resolves as soon as the installer is started, not when the install
 * finishes.
 */
package org.quavevel.prechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a new APK into the cache and opens the system installer on it.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    /** Capacitor runs plugin methods on its own background thread, so the download blocks only that. */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // An absent or empty url ends the call here, before any folder or connection is touched.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        Context ctx = getContext();
        // The folder that res/xml/file_paths.xml shares.
        File apk = new File(new File(ctx.getCacheDir(), "updates"), "update.apk");
        try {
            apk.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = conn.getResponseCode();
                // Only 200 counts as success. A 404 is rejected with the status in its message,
                // and because the output stream is never opened, any earlier update.apk is left as
                // it was.
                if (status != HttpURLConnection.HTTP_OK) {
                    call.reject("Download failed: HTTP " + status);
                    return;
                }
                // FileOutputStream truncates update.apk, so each download replaces the previous
                // one.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            } finally {
                // This also runs on the non-200 return above.
                conn.disconnect();
            }
        } catch (Exception e) {
            call.reject("Download failed: " + e, e);
            return;
        }
        // The authority is the package name plus .fileprovider, which the plugin test expects as
        // org.quavevel.prechat.fileprovider.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK is needed because the
        // activity is started from a Context, not an Activity.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(install);
        call.resolve();
    }
}
