package org.quavevel.prechat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What surrounds the app on a phone, under Robolectric: a WebView provider, and the page's side
 * of the WebView (the scripts the app hands it, the answers it gives and the messages it posts).
 */
public final class Host {

    /** Every script the app hands a WebView, in order, and the callbacks still waiting for an answer. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> waiting = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            if (callback != null) waiting.add(callback);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider, whose service worker controller Capacitor sets up. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    static final List<String> scripts = RecordingWebView.scripts;

    static MainActivity launch(Intent intent) {
        scripts.clear();
        RecordingWebView.waiting.clear();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Answers every waiting callback with value, as the page's JS would, and runs what follows. */
    static void answer(String value) {
        List<ValueCallback<String>> now = new ArrayList<>(RecordingWebView.waiting);
        RecordingWebView.waiting.clear();
        for (ValueCallback<String> callback : now) callback.onReceiveValue(value);
        idle();
    }

    /** Answers as a loaded page would: true once a script has set window.__callActionDelivered. */
    static void runPage() {
        boolean delivered = false;
        for (String s : scripts) delivered |= s.contains("window.__callActionDelivered = true");
        answer(delivered ? "true" : "null");
    }

    /**
     * Posts a plugin call as the page's native bridge does, and returns the script that carries
     * the plugin's answer back to the page.
     */
    static String callPlugin(MainActivity activity, String plugin, String method, String options)
            throws InterruptedException {
        String id = "cb" + System.nanoTime();
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (int i = 0; i < 500; i++) {
            idle();
            for (String s : scripts) if (s.contains("fromNative") && s.contains(id)) return s;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    private Host() {}
}
