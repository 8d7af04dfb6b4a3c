package com.galnerex.tvlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * STAND-IN for the TV: runs the app under Robolectric as a TV would, with the dashboard and
 * download-host stand-in serving stubs/data. It sends the boot broadcast, starts the launcher it
 * asks for (or MainActivity), waits for the agent's first pass and prints what the launcher shows.
 * Started by the README's start command; the test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class TvStart {
    @Test
    public void boot() throws Exception {
        try (StandInServer server = new StandInServer(new File("stubs/data"), "1234")) {
            Application app = RuntimeEnvironment.getApplication();
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            Intent launch = shadowOf(app).getNextStartedActivity();
            MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Kit.await(() -> TvPolicy.errors(app).length() > 0);
            View content = a.findViewById(android.R.id.content);
            WebView web = a.findViewById(R.id.webview);
            System.out.println("== TV start ==");
            System.out.println("boot launch:     " + (launch == null ? "none" : launch.getComponent().getClassName()));
            System.out.println("launcher shows:  " + (web != null
                    ? "WebView at " + shadowOf(web).getLastLoadedUrl() + " (JavaScript "
                        + web.getSettings().getJavaScriptEnabled() + ", bridge GZ)"
                    : "safe-mode screen " + content));
            System.out.println("page sees GZ.status(): " + new KioskBridge(a).status());
            System.out.println("stand-in served: " + server.requests);
        }
    }
}
