package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's host, playing Android's part for one run of the app under Robolectric: it
 * serves stubs/releases as the release-manifest host, starts the manifest's launcher activity as
 * Android does (create, start, resume), prints what the WebView was told to load and the update
 * events that the app dispatched to the page, then closes the activity.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public final class Start {
    @Test
    public void run() throws Exception {
        HttpsServer host = ManifestHost.start(Path.of("stubs/releases"), 443);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            ShadowWebView page = shadowOf(findWebView(controller.get().getWindow().getDecorView()));
            System.out.println("Started " + launch.getComponent().flattenToShortString());
            System.out.println("WebView loads: " + page.getLastLoadedUrl());

            String event = null;
            // Unlike on a device, where the main looper runs posted work by itself, work the app
            // posts to the main thread here runs only when this loop idles the looper, every 100
            // ms for up to 10 s.
            for (long end = System.currentTimeMillis() + 10_000; event == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                event = page.getLastEvaluatedJavascript();
            }
            System.out.println(event == null ? "No update event within 10 s" : "Page event: " + event);
            controller.pause().stop().destroy();
        } finally {
            host.stop(0);
        }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
