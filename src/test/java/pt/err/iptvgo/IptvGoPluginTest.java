/*
 * Calls each IptvGo plugin method through MainActivity's Capacitor bridge using Launcher.call, and
 * reads the JSON reply. The stream tests register durations with ShadowMediaPlayer. When the
 * plugin starts the player, Launcher.play runs PlayerActivity for PLAY_SECONDS, presses Back if it
 * is still open, and returns its result. Expected positions therefore follow from the start
 * position, the stream lengths and those ten seconds. Every test gets a fresh MainActivity and a
 * fresh Web server.
 */
package pt.err.iptvgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Each plugin method as the page calls it, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class IptvGoPluginTest {
    private final Web web;
    private MainActivity app;

    public IptvGoPluginTest() throws IOException {
        web = new Web();
    }

    @Before
    public void start() {
        app = Launcher.start();
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    private JSONObject call(String method, String options) throws Exception {
        // Builds a bridge message with callbackId, pluginId, methodName and options. The reply
        // holds success plus either data or error.
        return new JSONObject(Launcher.call(app, "{\"callbackId\":\"7\",\"pluginId\":\"IptvGo\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}"));
    }

    private static String error(JSONObject reply) throws Exception {
        // Fails the test if the call succeeded, before reading the error message.
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** A source of the given length in ms, known to the shadow player. */
    private MediaInfo media(String url, int ms) {
        // MediaInfo takes the duration and the preparation delay; a delay of 0 means the shadow
        // player is ready at once.
        MediaInfo m = new MediaInfo(ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), m);
        return m;
    }

    @Test
    public void startLoadsTheAppPageWithIptvGo() {
        assertNotNull(app.getBridge().getPlugin("IptvGo"));
        assertEquals("https://localhost", app.getBridge().getWebView().getUrl());
    }

    @Test
    public void get() throws Exception {
        // The second response has a byte-order mark and is gzipped, with no Content-Encoding
        // header. Getting back "olá" shows the plugin both unzips the bytes and drops the mark.
        web.on("/a", 302, "", "Location", "/b").on("/b", 200, Web.gzip("\uFEFFolá"));
        JSONObject d = call("get", "{\"url\":\"" + web.url("/a") + "\",\"headers\":{\"X-N\":5}}").getJSONObject("data");
        assertEquals(200, d.getInt("status"));
        assertEquals(web.url("/b"), d.getString("url"));
        assertEquals("olá", d.getString("text"));
        // seen.get(1) is the redirected request, and the numeric header value 5 arrives as the
        // text "5".
        assertEquals("5", web.seen.get(1).getFirst("X-N"));
        assertEquals("url required", error(call("get", "{}")));
        // Nothing listens on port 1, so the connection failure comes back as an error reply.
        assertEquals("Connection refused", error(call("get", "{\"url\":\"http://127.0.0.1:1/\"}")));
    }

    @Test
    public void epg() throws Exception {
        web.on("/tv", 200, "<tv><channel id=\"x\"><display-name>Canal X</display-name></channel></tv>");
        JSONObject d = call("epg", "{\"urls\":[\"" + web.url("/tv") + "\"],\"names\":[\"canalx\"]}").getJSONObject("data");
        // json is a string; progs is empty because the feed only declares the channel.
        assertEquals("{\"progs\":{},\"names\":{\"canalx\":\"x\"}}", d.getString("json"));
    }

    @Test
    public void info() throws Exception {
        JSONObject d = call("info", "{}").getJSONObject("data");
        assertEquals(1, d.getInt("versionCode"));
        assertEquals("1.0", d.getString("versionName"));
    }

    @Test
    public void openUrl() throws Exception {
        assertTrue(call("openUrl", "{\"url\":\"https://example.com/x\"}").getBoolean("success"));
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.com/x", it.getDataString());
        // After this, a started activity that matches nothing throws, so the same call now fails
        // with ActivityNotFoundException in its message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(error(call("openUrl", "{\"url\":\"https://example.com/x\"}")).contains("ActivityNotFoundException"));
    }

    @Test
    public void play() throws Exception {
        media("http://tv/a", 60_000);
        media("http://tv/b", 60_000);
        // Starting at index 1 and position 5000.7 ms, the player seeks to 5000 and plays for 10 s
        // before Back, giving 15000 of 60000.
        JSONObject d = call("play", "{\"items\":[{\"url\":\"http://tv/a\"},{\"url\":\"http://tv/b\"}],\"index\":1,"
            + "\"position\":5000.7}").getJSONObject("data");
        assertEquals(1, d.getInt("index"));
        assertEquals(5000 + Launcher.PLAY_SECONDS * 1000, d.getLong("position"));
        assertEquals(60_000, d.getLong("duration"));
        assertFalse(d.has("error"));
    }

    @Test
    public void playMovesOnSkipsSeekingLiveAndReportsErrors() throws Exception {
        media("http://tv/short", 4000);
        media("http://tv/long", 60_000);
        media("http://tv/bad", 60_000).scheduleErrorAtOffset(2000, 1, -1004);
        // The 4 s item ends and the player moves to index 1 from zero, so after 10 s the position
        // is about 10000 − 4000 = 6000, give or take 50.
        JSONObject d = call("play", "{\"items\":[{\"url\":\"http://tv/short\"},{\"url\":\"http://tv/long\"}]}")
            .getJSONObject("data");
        assertEquals(1, d.getInt("index"));
        assertEquals(Launcher.PLAY_SECONDS * 1000 - 4000, d.getLong("position"), 50);
        // live skips the seek to 5000, so the position is just the 10 s played.
        d = call("play", "{\"items\":[{\"url\":\"http://tv/long\"}],\"position\":5000,\"live\":true}").getJSONObject("data");
        assertEquals(Launcher.PLAY_SECONDS * 1000, d.getLong("position"));
        // The error scheduled at 2000 ms arrives as data with an error field, not as a failed
        // call.
        assertEquals("player error 1/-1004", call("play", "{\"items\":[{\"url\":\"http://tv/bad\"}]}")
            .getJSONObject("data").getString("error"));
        // A url of "null" counts as having no url.
        assertEquals("no url", call("play", "{\"items\":[{\"url\":\"null\"}]}").getJSONObject("data").getString("error"));
        // An empty list is rejected by the plugin before any player starts.
        assertEquals("items required", error(call("play", "{\"items\":[]}")));
    }
}
