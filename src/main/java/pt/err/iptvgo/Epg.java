/*
 * Fetches XMLTV guides from a list of URLs and turns the programmes of chosen channels into one
 * compact JSON string. load streams each response into parse, which shares two maps across all
 * URLs: per-channel programme arrays, and normalized display name to channel id. A channel is
 * chosen by its id, or by a display name whose norm form is in the wanted names. Only programmes
 * overlapping a window from three hours ago to 36 hours ahead are kept. time converts XMLTV
 * timestamps and skip jumps over unwanted programmes.
 */
package pt.err.iptvgo;

import android.util.Xml;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class Epg {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern BRACKETS = Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)");
    private static final Pattern QUALITY = Pattern.compile(
        "\\b(fhd|uhd|hd|sd|4k|hevc|h265|h264|1080p?|720p?)\\b");
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-z0-9]+");

    /**
     * Reduces a channel name to a matching key. It lowercases, splits accents into marks with NFD
     * and drops them, blanks bracketed parts and quality tags, then removes every character
     * outside a-z0-9. For example, "Canal (1) HD" loses "(1)" and "hd" and ends as "canal".
     */
    static String norm(String s) {
        String n = Normalizer.normalize(s.toLowerCase(), Normalizer.Form.NFD);
        n = MARKS.matcher(n).replaceAll("");
        n = BRACKETS.matcher(n).replaceAll(" "); // tira "(1)", "[HD]"
        n = QUALITY.matcher(n).replaceAll(" ");
        return NON_ALNUM.matcher(n).replaceAll("");
    }

    /// Descarrega os XMLTV (o gzip é detetado por magic bytes em Http) e lê-os
    /// fluxo-a-fluxo com XmlPullParser. Devolve o resultado já em JSON.
    static String load(List<String> urls, Set<String> wanted, Set<String> wantedNorms) throws Exception {
        // Times are in epoch seconds, as returned by time.
        long now = System.currentTimeMillis() / 1000;
        long from = now - 3 * 3600;
        long to = now + 36 * 3600;
        Map<String, StringBuilder> progs = new HashMap<>();
        HashMap<String, String> names = new HashMap<>(); // normName → channelId
        // A failing URL only records its exception, so one good guide is enough for a result.
        Exception last = null;
        int ok = 0;
        for (String url : urls) {
            try {
                Http.Response r = Http.open(url, null, 120_000);
                try {
                    if (r.status >= 400) throw new Exception("HTTP " + r.status);
                    parse(r.body, wanted, wantedNorms, from, to, progs, names);
                } finally {
                    r.conn.disconnect();
                }
                ok++;
            } catch (Exception e) {
                last = e;
            }
        }
        // Throws the last error only when every URL failed; an empty URL list returns an empty
        // result instead.
        if (ok == 0 && last != null) throw last;
        // Each programme buffer already holds JSON array text, so it is spliced in directly rather
        // than rebuilt through org.json.
        StringBuilder out = new StringBuilder(1 << 20);
        out.append("{\"progs\":{");
        boolean first = true;
        for (Map.Entry<String, StringBuilder> e : progs.entrySet()) {
            if (!first) out.append(',');
            out.append(JSONObject.quote(e.getKey())).append(":[").append(e.getValue()).append(']');
            first = false;
        }
        // org.json trata do escape dos nomes, que podem trazer qualquer caractere.
        out.append("},\"names\":").append(new JSONObject(names).toString()).append('}');
        return out.toString();
    }

    /**
     * Walks one XML document event by event. A display-name whose norm is wanted adds the
     * enclosing channel id to keep, so a channel matched only by name gets programmes that appear
     * after its channel element. For a kept programme, the first title and desc are buffered and
     * appended to progs on its end tag as [start,stop,title,desc].
     */
    private static void parse(InputStream in, Set<String> wanted, Set<String> wantedNorms, long from, long to,
                              Map<String, StringBuilder> progs, Map<String, String> names) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        p.setInput(in, null);

        // keep is built per document while names is shared, so a name already mapped by an earlier
        // URL keeps that earlier id.
        Set<String> keep = new HashSet<>(wanted);
        String curChannel = null;
        String pchan = null;
        String title = null, desc = null;
        long start = 0, stop = 0;
        boolean keeping = false;

        int ev = p.getEventType();
        while (ev != XmlPullParser.END_DOCUMENT) {
            if (ev == XmlPullParser.START_TAG) {
                String tag = p.getName();
                if ("channel".equals(tag)) {
                    curChannel = p.getAttributeValue(null, "id");
                } else if ("display-name".equals(tag) && curChannel != null) {
                    String nrm = norm(p.nextText());
                    if (wantedNorms.contains(nrm)) {
                        keep.add(curChannel);
                        // O primeiro canal encontrado com este nome fica.
                        if (!names.containsKey(nrm)) names.put(nrm, curChannel);
                    }
                } else if ("programme".equals(tag)) {
                    pchan = p.getAttributeValue(null, "channel");
                    start = time(p.getAttributeValue(null, "start"));
                    stop = time(p.getAttributeValue(null, "stop"));
                    // start > 0 drops programmes whose start failed to parse, since time returns 0
                    // then. The overlap test also keeps a programme that began before from but
                    // ends after it.
                    keeping = pchan != null && keep.contains(pchan)
                        && stop > from && start < to && start > 0;
                    // skip leaves the parser on this programme's end tag, so the end-tag branch
                    // below never sees rejected programmes.
                    if (!keeping) skip(p);
                    // Reset for each programme so the null checks below take only the first title
                    // and desc.
                    title = null; desc = null;
                } else if (keeping && "title".equals(tag) && title == null) {
                    title = p.nextText();
                } else if (keeping && "desc".equals(tag) && desc == null) {
                    desc = p.nextText();
                    if (desc.length() > 300) desc = desc.substring(0, 300);
                }
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if ("channel".equals(tag)) {
                    curChannel = null;
                } else if ("programme".equals(tag) && keeping) {
                    StringBuilder sb = progs.get(pchan);
                    // The first programme of a channel creates its buffer; later ones are preceded
                    // by a comma.
                    if (sb == null) { sb = new StringBuilder(); progs.put(pchan, sb); }
                    else sb.append(',');
                    sb.append('[').append(start).append(',').append(stop).append(',')
                      .append(JSONObject.quote(title == null ? "" : title.trim())).append(',')
                      .append(JSONObject.quote(desc == null ? "" : desc.trim())).append(']');
                    keeping = false;
                }
            }
            ev = p.next();
        }
    }

    /**
     * Called while on a start tag, hence depth 1. It returns positioned on the matching end tag,
     * or at document end for truncated input.
     */
    private static void skip(XmlPullParser p) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int e = p.next();
            if (e == XmlPullParser.START_TAG) depth++;
            else if (e == XmlPullParser.END_TAG) depth--;
            else if (e == XmlPullParser.END_DOCUMENT) break;
        }
    }

    /** "20240520212000 +0100" → epoch segundos (UTC) */
    static long time(String s) {
        // A string shorter than yyyyMMddHHmm, or any parse failure, gives 0, which parse treats as
        // invalid.
        if (s == null || s.length() < 12) return 0;
        try {
            int y = Integer.parseInt(s.substring(0, 4));
            int mo = Integer.parseInt(s.substring(4, 6));
            int d = Integer.parseInt(s.substring(6, 8));
            int h = Integer.parseInt(s.substring(8, 10));
            int mi = Integer.parseInt(s.substring(10, 12));
            // Seconds are read only when the character after the minutes is a digit.
            int se = (s.length() >= 14 && Character.isDigit(s.charAt(12)))
                ? Integer.parseInt(s.substring(12, 14)) : 0;
            // Fields are set as UTC, and the offset is applied afterwards; clear removes leftover
            // milliseconds from the current time.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.clear();
            c.set(y, mo - 1, d, h, mi, se);
            long ep = c.getTimeInMillis() / 1000;
            // The offset follows the seconds, or the minutes when there are no seconds.
            String tz = s.substring(s.length() >= 14 && Character.isDigit(s.charAt(12)) ? 14 : 12).trim();
            if (tz.length() >= 5 && (tz.charAt(0) == '+' || tz.charAt(0) == '-')) {
                int off = Integer.parseInt(tz.substring(1, 3)) * 3600
                    + Integer.parseInt(tz.substring(3, 5)) * 60;
                // Local time minus offset gives UTC, so "+0100" subtracts 3600 seconds and "-0330"
                // adds 12600.
                ep -= tz.charAt(0) == '+' ? off : -off;
            }
            return ep;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A null array gives an empty list, so a missing urls argument reaches load as no URLs.
     */
    static List<String> list(JSONArray a) throws Exception {
        List<String> r = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) r.add(a.getString(i));
        return r;
    }
}
