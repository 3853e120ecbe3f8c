/*
 * Checks Epg's name normalising, XMLTV time parsing and feed loading, using XMLTV text served by a
 * local Web server. Programme times are built relative to now, so the window checks pass whatever
 * day the tests run. load is given feed URLs, wanted channel ids and wanted normalised names. Its
 * JSON result has "progs" (channel id to [start, …, title, desc] arrays) and "names" (wanted name
 * to the channel id it matched).
 */
package pt.err.iptvgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    private final Web web;
    /**
     * Fixed once per test instance in seconds, so the start that prog writes and the start that is
     * asserted are the same number.
     */
    private final long now = System.currentTimeMillis() / 1000;

    public EpgTest() throws IOException {
        web = new Web();
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    /** A programme from h hours from now, lasting one hour. */
    private String prog(String channel, double h, String title, String desc) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fractional hours are truncated to whole seconds. For example, h = 1 gives a start of
        // now+3600 and a stop of now+7200, both written as UTC with " +0000".
        long s = now + (long) (h * 3600);
        return "<programme channel=\"" + channel + "\" start=\"" + f.format(new Date(s * 1000)) + " +0000\" stop=\""
            + f.format(new Date((s + 3600) * 1000)) + " +0000\"><title>" + title + "</title>"
            + (desc == null ? "" : "<desc>" + desc + "</desc>") + "</programme>";
    }

    @Test
    public void normStripsAccentsBracketsAndQualityTags() {
        // Accents are dropped and the separate "HD" and "(1)" are removed, but in "CanalHD" the
        // tag is part of the word and stays.
        assertEquals("canalacao", Epg.norm("Canal Ação HD (1)"));
        assertEquals("rtp1", Epg.norm("[PT] RTP 1 FHD"));
        assertEquals("canalhd", Epg.norm("CanalHD"));
    }

    @Test
    public void timeReadsOffsetsAndOptionalSeconds() {
        // 21:20 at +0100 is 20:20 UTC, 1716236400. At -0030 the same clock time is 21:50 UTC. With
        // no offset the time is taken as UTC, seconds included.
        assertEquals(1716236400L, Epg.time("20240520212000 +0100"));
        assertEquals(1716241800L, Epg.time("202405202120 -0030"));
        assertEquals(1716240030L, Epg.time("20240520212030"));
        // A string too short to hold minutes, a letter O in place of a digit, and null all give 0.
        assertEquals(0L, Epg.time("2024052021"));
        assertEquals(0L, Epg.time("2024O5202120"));
        assertEquals(0L, Epg.time(null));
    }

    @Test
    public void keepsWantedChannelsInsideTheWindow() throws Exception {
        // 400 characters, which load cuts to 300 (checked at 201).
        String desc = "d".repeat(400);
        // "Canal B HD" and "Canal B" both normalise to canalb, so b and b2 are both kept. b keeps
        // only "B", so the programme placed before b's channel element is not kept. For a, the
        // programmes at -5 h and +37 h fall outside the window and the one at 0 stays; c is never
        // wanted.
        web.on("/tv.xml", 200, "<tv>" + prog("b", 0, "too early", null)
            + "<channel id=\"a\"><display-name>A</display-name></channel>"
            + "<channel id=\"b\"><display-name>Canal B HD</display-name></channel>"
            + "<channel id=\"b2\"><display-name>Canal B</display-name></channel>"
            + prog("a", 0, " Now ", desc) + prog("a", -5, "old", null) + prog("a", 37, "far", null)
            + prog("b", 1, "B", null) + prog("b2", 2, "B2", null) + prog("c", 0, "unwanted", null) + "</tv>");
        JSONObject o = new JSONObject(Epg.load(List.of(web.url("/tv.xml")), Set.of("a"), Set.of("canalb")));
        JSONObject progs = o.getJSONObject("progs");
        assertEquals(Set.of("a", "b", "b2"), progs.keySet());
        JSONArray a = progs.getJSONArray("a");
        assertEquals(1, a.length());
        assertEquals(now, a.getJSONArray(0).getLong(0));
        // The title " Now " comes back trimmed.
        assertEquals("Now", a.getJSONArray(0).getString(2));
        assertEquals(300, a.getJSONArray(0).getString(3).length());
        assertEquals("B", progs.getJSONArray("b").getJSONArray(0).getString(2));
        assertEquals(1, progs.getJSONArray("b").length());
        // Only the first channel matching canalb, id b, is recorded for the name.
        assertEquals("{\"canalb\":\"b\"}", o.getJSONObject("names").toString());
    }

    @Test
    public void skipsAFailingFeedAndFailsWhenAllFail() throws Exception {
        // The 500 feed is skipped and the gzipped feed is still read.
        web.on("/bad", 500, "").on("/tv.gz", 200, Web.gzip("<tv>" + prog("a", 0, "T", "D") + "</tv>"));
        JSONObject o = new JSONObject(Epg.load(List.of(web.url("/bad"), web.url("/tv.gz")), Set.of("a"), Set.of()));
        JSONArray p = o.getJSONObject("progs").getJSONArray("a").getJSONArray(0);
        assertEquals("T", p.getString(2));
        assertEquals("D", p.getString(3));
        // When every feed fails, the last failure is thrown with its status.
        Exception e = assertThrows(Exception.class, () -> Epg.load(List.of(web.url("/bad")), Set.of("a"), Set.of()));
        assertEquals("HTTP 500", e.getMessage());
        // With no feeds nothing fails, and progs is simply empty.
        assertFalse(new JSONObject(Epg.load(List.of(), Set.of(), Set.of())).getJSONObject("progs").keys().hasNext());
    }
}
