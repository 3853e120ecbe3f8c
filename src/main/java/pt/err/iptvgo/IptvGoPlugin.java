/*
 * Exposes native helpers to the Capacitor WebView. HTTP GET and EPG loading run on a four-thread
 * pool, and the call is resolved or rejected from that worker. play launches PlayerActivity and
 * answers when it closes. The item list is handed over through a static field before the activity
 * starts, and the result comes back through the playerResult activity callback. info and openUrl
 * answer synchronously.
 */
package pt.err.iptvgo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "IptvGo")
public class IptvGoPlugin extends Plugin {
    /**
     * Shared by get and epg, so at most four requests run at once and further ones queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(4);

    /**
     * GET genérico para o WebView, feito no lado nativo; devolve o status,
     * o URL final e o texto da resposta.
     */
    @PluginMethod
    public void get(PluginCall call) {
        String url = call.getString("url");
        if (url == null) {
            call.reject("url required");
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // Header values are read with optString, so non-string values are sent as their text form.
        JSObject h = call.getObject("headers");
        if (h != null) {
            for (Iterator<String> it = h.keys(); it.hasNext();) {
                String k = it.next();
                headers.put(k, h.optString(k));
            }
        }
        io.execute(() -> {
            try {
                // The body is read fully before the connection is closed in finally.
                Http.Response r = Http.open(url, headers, 90_000);
                String body;
                try {
                    body = Http.text(r.body);
                } finally {
                    r.conn.disconnect();
                }
                JSObject res = new JSObject();
                res.put("status", r.status);
                res.put("url", r.url);
                res.put("text", body);
                call.resolve(res);
            } catch (Exception e) {
                // Exceptions without a message fall back to toString, so the rejection always
                // carries text.
                call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Carrega a EPG dos URLs pedidos, filtrada pelos ids e nomes de canais,
     * e devolve-a como texto JSON.
     */
    @PluginMethod
    public void epg(PluginCall call) {
        io.execute(() -> {
            try {
                // A missing urls array yields an empty list, and load then returns empty progs and
                // names instead of failing.
                List<String> urls = Epg.list(call.getArray("urls"));
                Set<String> wanted = new HashSet<>(Epg.list(call.getArray("ids", new JSArray())));
                // names are compared as they are with Epg.norm output, so callers must send names
                // that are already normalized.
                Set<String> wantedNorms = new HashSet<>(Epg.list(call.getArray("names", new JSArray())));
                String json = Epg.load(urls, wanted, wantedNorms);
                JSObject res = new JSObject();
                res.put("json", json); // {"progs":{"id":[[start,stop,"t","d"]...]},"names":{...}}
                call.resolve(res);
            } catch (Exception e) {
                call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Abre o PlayerActivity com os items. Resolve quando o player fecha,
     * com {position, duration, index} de volta.
     */
    @PluginMethod
    public void play(PluginCall call) {
        JSArray items = call.getArray("items");
        if (items == null || items.length() == 0) {
            call.reject("items required");
            return;
        }
        // Items travel through this static field rather than an intent extra, and it is set before
        // the activity is started.
        PlayerActivity.pendingItems = items.toString();
        Intent it = new Intent(getContext(), PlayerActivity.class);
        it.putExtra("index", call.getInt("index", 0));
        // position arrives as a JS number and is truncated to a long.
        it.putExtra("position", call.getDouble("position", 0.0).longValue());
        it.putExtra("live", call.getBoolean("live", false));
        // The call stays open until playerResult runs.
        startActivityForResult(call, it, "playerResult");
    }

    @ActivityCallback
    private void playerResult(PluginCall call, ActivityResult result) {
        // A null call leaves nothing to resolve.
        if (call == null) return;
        JSObject res = new JSObject();
        Intent data = result.getData();
        // Without result data, position, duration and index all report 0.
        res.put("position", data != null ? data.getLongExtra("position", 0) : 0);
        res.put("duration", data != null ? data.getLongExtra("duration", 0) : 0);
        res.put("index", data != null ? data.getIntExtra("index", 0) : 0);
        if (data != null && data.getStringExtra("error") != null) {
            res.put("error", data.getStringExtra("error"));
        }
        call.resolve(res);
    }

    /// Versão instalada da app
    @PluginMethod
    public void info(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject res = new JSObject();
            res.put("versionCode", PackageInfoCompat.getLongVersionCode(pi));
            res.put("versionName", pi.versionName);
            call.resolve(res);
        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        try {
            // Failures such as having no app to handle the URL become a rejection through the
            // catch.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString("url")));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            call.resolve();
        } catch (Exception e) {
            call.reject(e.toString());
        }
    }

    /**
     * Returns null for a missing or empty value, or for the literal text "null".
     */
    static String str(JSONObject o, String k) {
        String v = o.optString(k, "");
        return v.isEmpty() || "null".equals(v) ? null : v;
    }
}
