/*
 * Performs a GET that follows up to eight redirects by hand, resolving each Location header
 * against the current URL. It returns the status, the final URL, a body stream and the open
 * connection, which the caller must disconnect after reading. The body is gunzipped when its first
 * two bytes are the gzip magic, whatever the headers say. text drains a stream into a UTF-8 string
 * and strips a leading BOM.
 */
package pt.err.iptvgo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/** GETs HTTP simples: gzip transparente, seguimento manual de redirects e
 *  devolução do URL final. Partilhado pelo IptvGoPlugin e pela EPG (Epg). */
final class Http {
    static final String UA = "IPTVGo/1.0 (Linux; Android)";

    static final class Response {
        int status;
        String url; // URL final depois dos redirects
        InputStream body; // já descomprimido, se gzip
        HttpURLConnection conn;
    }

    /** Segue redirects manualmente (até 8). */
    static Response open(String url, Map<String, String> headers, int readTimeoutMs) throws IOException {
        // Each hop opens a fresh connection. A 3xx without a Location header is returned as a
        // normal response instead of being followed.
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(readTimeoutMs);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept", "*/*");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    c.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            int st = c.getResponseCode();
            if (st >= 300 && st < 400 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            Response r = new Response();
            r.status = st;
            r.url = url;
            r.conn = c;
            // Error statuses keep their body through the error stream. That stream can be null,
            // hence the empty fallback.
            InputStream raw = st >= 400 ? c.getErrorStream() : c.getInputStream();
            if (raw == null) raw = new ByteArrayInputStream(new byte[0]);
            BufferedInputStream buf = new BufferedInputStream(raw, 65536);
            // Reading two bytes and then resetting leaves them in the buffer, so neither the gzip
            // decoder nor the caller loses them. An empty body reads -1 and stays plain.
            buf.mark(4);
            int b1 = buf.read();
            int b2 = buf.read();
            buf.reset();
            // Deteção por magic bytes, não pelo Content-Encoding.
            r.body = (b1 == 0x1f && b2 == 0x8b)
                ? new BufferedInputStream(new GZIPInputStream(buf, 65536), 65536) : buf;
            return r;
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Reads until read returns 0 or -1, then closes the stream but not the connection.
     */
    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(65536);
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        String s = out.toString(StandardCharsets.UTF_8.name());
        if (s.startsWith("\uFEFF")) s = s.substring(1); // BOM
        return s;
    }
}
