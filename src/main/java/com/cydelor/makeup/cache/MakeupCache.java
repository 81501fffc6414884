/*
 * Fetch and read are separate: init downloads on its own thread and writes the file, while
 * getOnlineItems reads that file on the caller's thread, so its result reflects whichever fetch
 * last finished. A failed fetch or bad response leaves the previously saved copy untouched. An
 * unreadable or unparsable file makes getOnlineItems return an empty list.
 */
package com.cydelor.makeup.cache;

import android.content.Context;

import com.cydelor.makeup.data.MakeupMaterialManager;
import com.cydelor.makeup.data.OnlineMakeupItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The online makeup catalogue: a JSON array of pack names served at SERVER/catalogue. init fetches
 * it in the background; the last copy that parsed is kept in a file for getOnlineItems.
 */
public class MakeupCache {
    private static final String CACHE_FILE = "makeup_catalogue.json";

    private Context context;

    public MakeupCache(Context context) {
        this.context = context.getApplicationContext();
    }

    public void init() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(MakeupMaterialManager.getServerUrl(context) + "/catalogue").openConnection();
                    String json = new String(read(conn.getInputStream()), "UTF-8");
                    // Parsed only as a check: text that is not a JSON array throws JSONException
                    // here, before anything is written, so it never replaces the saved copy.
                    new JSONArray(json);
                    File tmp = new File(context.getFilesDir(), CACHE_FILE + ".tmp");
                    FileOutputStream out = new FileOutputStream(tmp);
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                    // Written under a .tmp name and renamed only after close, so a reader does not
                    // see a half-written catalogue.
                    tmp.renameTo(new File(context.getFilesDir(), CACHE_FILE));
                } catch (IOException e) {
                } catch (JSONException e) {
                }
            }
        }).start();
    }

    /** The packs of the last catalogue fetched, in its order; empty when none was fetched. */
    public List<OnlineMakeupItem> getOnlineItems() {
        List<OnlineMakeupItem> items = new ArrayList<OnlineMakeupItem>();
        try {
            JSONArray names = new JSONArray(new String(read(new FileInputStream(new File(context.getFilesDir(), CACHE_FILE))), "UTF-8"));
            for (int i = 0; i < names.length(); i++) {
                // Each name becomes a pack whose path lies in the download folder, so it counts as
                // valid once downloaded.
                items.add(new OnlineMakeupItem(context, names.getString(i)));
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return items;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, holding the whole body in memory, then
     * closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int len; (len = in.read(buf)) != -1; ) {
            out.write(buf, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
