/*
 * Checks Http.open against a local Web server: redirects are followed with the same headers and
 * Http.UA, the number of redirects is capped, and error statuses return their body instead of
 * throwing.
 */
package pt.err.iptvgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class HttpTest {
    private final Web web;

    public HttpTest() throws IOException {
        web = new Web();
    }

    @After
    public void stop() {
        web.server.stop(0);
    }

    @Test
    public void followsRelativeRedirectsWithTheSameHeaders() throws Exception {
        // The relative Location "two" resolves against /dir/one to /dir/two, so two requests are
        // seen and both carry X-Key.
        web.on("/dir/one", 302, "", "Location", "two").on("/dir/two", 200, "ok");
        Http.Response r = Http.open(web.url("/dir/one"), Map.of("X-Key", "k"), 5000);
        assertEquals(200, r.status);
        assertEquals(web.url("/dir/two"), r.url);
        assertEquals("ok", Http.text(r.body));
        assertEquals(2, web.seen.size());
        for (var h : web.seen) {
            assertEquals("k", h.getFirst("X-Key"));
            assertEquals(Http.UA, h.getFirst("User-Agent"));
        }
    }

    @Test
    public void stopsAfterEightRedirects() {
        // /loop redirects to itself; eight requests are made before the IOException.
        web.on("/loop", 301, "", "Location", "/loop");
        IOException e = assertThrows(IOException.class, () -> Http.open(web.url("/loop"), null, 5000));
        assertEquals("Too many redirects", e.getMessage());
        assertEquals(8, web.seen.size());
    }

    @Test
    public void returnsErrorBodiesWithTheirStatus() throws Exception {
        // A 404 is returned as a Response with its UTF-8 body, not thrown.
        web.on("/gone", 404, "não há");
        Http.Response r = Http.open(web.url("/gone"), null, 5000);
        assertEquals(404, r.status);
        assertEquals("não há", Http.text(r.body));
    }
}
