/*
 * Runs MainActivity under Robolectric and stands in for the web page when talking to it. run
 * replays a file of bridge messages; the tests use start, call and play directly. call posts a
 * message to the androidBridge interface and drains the main looper one task at a time until the
 * WebView evaluates a fromNative reply. If an activity is started for a result meanwhile, play
 * runs PlayerActivity and returns its result within the same loop.
 */
package pt.err.iptvgo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MainActivity under Robolectric and plays the web page's part, posting each
 * line of the calls file (-Dcalls=FILE) through the bridge as Capacitor's page does and printing
 * each reply. Its helpers drive the tests the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** Seconds of playback the player gets before Back is pressed. */
    static final int PLAY_SECONDS = 10;

    @Test
    public void run() throws Exception {
        // The device's part: every stream lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 500));
        MainActivity a = start();
        System.out.println("started: " + a.getBridge().getWebView().getUrl());
        // Each non-blank line must be a complete bridge message, since it is posted as it stands.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) System.out.println(call(a, line));
        }
    }

    static MainActivity start() {
        // Robolectric has no system WebView; Capacitor checks its version.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "140.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one message as the page does and returns the reply given to fromNative. */
    static String call(MainActivity a, String msg) throws Exception {
        WebView view = a.getBridge().getWebView();
        ShadowWebView web = shadowOf(view);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Compared by reference below, so any newly evaluated string counts even if its text
        // repeats the last reply.
        String before = web.getLastEvaluatedJavascript();
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(msg);
        // Wall-clock limit of 60 s; if no reply arrives in time, the AssertionError at the end is
        // thrown.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
            // openUrl's plain startActivity is logged here too, without a request code.
            if (started != null && started.requestCode >= 0) play(a, started);
            // With nothing queued, work on other threads may still post the reply, so the loop
            // waits 5 ms and checks again.
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Running one task at a time lets each evaluated script be checked before a later one
            // replaces it.
            main.runOneTask();
            String js = web.getLastEvaluatedJavascript();
            if (js != before && js.startsWith("window.Capacitor.fromNative(")) {
                // Strips the prefix and the trailing ")", leaving the JSON reply argument.
                return js.substring("window.Capacitor.fromNative(".length(), js.length() - 1);
            }
        }
        throw new AssertionError("no reply to " + msg);
    }

    /** Opens the player as Android would, lets it play, presses Back and hands its result back. */
    static void play(MainActivity a, ShadowActivity.IntentForResult started) {
        // The player is built from the intent the app started, so onCreate opens the requested
        // item.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        // Advances the shadow clock 10 s, running the player's preparation, playback, completion
        // and error callbacks on the way.
        ShadowLooper.idleMainLooper(PLAY_SECONDS, TimeUnit.SECONDS);
        // A player that already closed itself at the end of the list or on an error is not sent
        // Back.
        if (!c.get().isFinishing()) c.get().onBackPressed();
        ShadowActivity player = shadowOf(c.get());
        shadowOf(a).receiveResult(started.intent, player.getResultCode(), player.getResultIntent());
    }
}
