/*
 * Plays a list of streams full screen in a MediaPlayer drawn on a SurfaceView built in code.
 * onCreate reads the start index, live flag and start position from the intent and the item list
 * from pendingItems, then open builds a player for items[index]. Completion calls next, which
 * releases that player and opens the following item from zero. Errors, Back and the end of the
 * list all go through close, which writes the result and releases the player. open and the surface
 * callbacks share holder, so the display is attached whichever of them happens first.
 */
package pt.err.iptvgo;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Player nativo: MediaPlayer num SurfaceView criado em código. Toca items[index] e segue para o
 * seguinte quando acaba; ao fechar devolve {position, duration, index} (e error) ao IptvGoPlugin.
 */
public class PlayerActivity extends Activity implements SurfaceHolder.Callback {
    /** JSON array text of the items, set by IptvGoPlugin.play before it starts this activity. */
    static String pendingItems;

    /**
     * Text that cannot be parsed gives an empty array, and open then closes with "no url" because
     * there is no item 0.
     */
    private JSONArray items;
    private int index;
    /**
     * When true, the prepared listener never seeks, so the start position is ignored.
     */
    private boolean live;
    private MediaPlayer mp;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        index = getIntent().getIntExtra("index", 0);
        live = getIntent().getBooleanExtra("live", false);
        try {
            items = new JSONArray(pendingItems);
        } catch (Exception e) {
            items = new JSONArray();
        }
        // Only the first item uses the requested position; next always opens from 0.
        open(getIntent().getLongExtra("position", 0));
    }

    /** Starts items[index] at pos ms; live streams are not seeked. */
    private void open(long pos) {
        JSONObject item = items.optJSONObject(index);
        // A missing item or a null url closes before any player exists, so close reports position
        // 0.
        String url = item == null ? null : IptvGoPlugin.str(item, "url");
        if (url == null) {
            close("no url");
            return;
        }
        mp = new MediaPlayer();
        if (holder != null) mp.setDisplay(holder);
        mp.setOnPreparedListener(p -> {
            // The seek waits for preparation and takes int milliseconds, so a position of 5000
            // seeks to 5000.
            if (!live && pos > 0) p.seekTo((int) pos);
            p.start();
        });
        mp.setOnCompletionListener(p -> next());
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener, and next is not run.
        mp.setOnErrorListener((p, what, extra) -> {
            close("player error " + what + "/" + extra);
            return true;
        });
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", Http.UA);
        try {
            mp.setDataSource(this, Uri.parse(url), headers);
            mp.prepareAsync();
        } catch (Exception e) {
            // Some exceptions have no message, so the class name and text from toString are used
            // instead.
            close(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** The next item from its start; after the last one it closes. */
    private void next() {
        // With two items and index 1, 2 >= 2 closes while mp is still set, so close can report the
        // last item's position and duration.
        if (index + 1 >= items.length()) {
            close(null);
            return;
        }
        mp.release();
        mp = null;
        index++;
        open(0);
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    /** Every way out (Back, end of the list, an error) sets the result that playerResult reads. */
    private void close(String error) {
        Intent data = new Intent();
        data.putExtra("index", index);
        // The 0L makes both branches long, so position and duration are stored as long extras.
        data.putExtra("position", mp != null ? mp.getCurrentPosition() : 0L);
        data.putExtra("duration", mp != null ? mp.getDuration() : 0L);
        if (error != null) data.putExtra("error", error);
        // The result is RESULT_OK even on failure; a failure shows only as the "error" extra.
        setResult(RESULT_OK, data);
        if (mp != null) mp.release();
        mp = null;
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        // Covers the case where open ran before the surface existed.
        if (mp != null) mp.setDisplay(h);
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
        // Detaches the player so it no longer draws to a surface that is gone.
        if (mp != null) mp.setDisplay(null);
    }
}
