/*
 * Local packs come from loadLocalItems, which lists asset folders and then the download folder,
 * keeping only those whose material_pack.json opens. Online packs come from the file MakeupCache
 * saves. download runs one worker thread per call, records it by pack name in downloadTasks, and
 * posts progress and the outcome through a main-looper Handler, so every callback runs on the UI
 * thread. The server URL is read again on each request, so a changed setting applies to the next
 * fetch.
 */
package com.cydelor.makeup.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cydelor.common.util.PermissionRequester;
import com.cydelor.common.util.ZipUtil;
import com.cydelor.makeup.R;
import com.cydelor.makeup.cache.MakeupCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Makeup packs: the bundled ones (assets/makeup/NAME), the downloaded ones (files/makeup/NAME),
 * the online catalogue kept by MakeupCache, and downloads from the material server, whose base
 * URL is the "material_server" setting in config_pref (default: R.string.material_server_url).
 */
public class MakeupMaterialManager {
    public static final String ASSET_DIR = "makeup";
    public static final String SERVER_KEY = "material_server";

    private Context context;
    /**
     * Bound to the main looper, so runnables posted from download threads run the callback on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pack name to worker thread. A new download of the same name replaces the entry without
     * stopping the earlier thread, and entries leave only through removeDownloadTask.
     */
    private Map<String, Thread> downloadTasks = new HashMap<String, Thread>();

    public MakeupMaterialManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Downloaded packs unpack here, one folder per pack name, mirroring assets/makeup.
     */
    public static File getDownloadDir(Context context) {
        return new File(context.getFilesDir(), ASSET_DIR);
    }

    public static String getServerUrl(Context context) {
        // Falls back to the bundled resource URL when the setting has never been saved.
        return context.getSharedPreferences("config_pref", Context.MODE_PRIVATE)
                .getString(SERVER_KEY, context.getString(R.string.material_server_url));
    }

    /** Valid bundled packs, then valid downloaded ones, each by name. */
    public List<MakeupItem> loadLocalItems(Context context) {
        // Uses the context argument, not the field, for both the assets and the download folder.
        List<MakeupItem> items = new ArrayList<MakeupItem>();
        List<String> paths = new ArrayList<String>();
        try {
            // Some asset managers list the files below the folder too ("rose/eye.png"): each
            // pack folder is taken once, by its first segment.
            TreeSet<String> names = new TreeSet<String>();
            for (String name : context.getAssets().list(ASSET_DIR)) {
                names.add(name.split("/")[0]);
            }
            for (String name : names) {
                paths.add(ASSET_DIR + "/" + name);
            }
        } catch (IOException e) {
        }
        // Reached even when listing assets failed. listFiles gives null while the folder does not
        // exist yet; Arrays.sort orders File objects by path, so by name within this one folder.
        File[] files = getDownloadDir(context).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                paths.add(file.getPath());
            }
        }
        // Folders without a readable material_pack.json, such as a partly unpacked one, are
        // dropped. A name that is both bundled and downloaded yields two items, since their paths
        // differ.
        for (String path : paths) {
            MakeupItem item = new MakeupItem(context, path);
            if (item.isValid()) {
                items.add(item);
            }
        }
        return items;
    }

    public List<OnlineMakeupItem> getOnlineItems() {
        // Builds a new MakeupCache and reads its file on the calling thread each time.
        return new MakeupCache(context).getOnlineItems();
    }

    /**
     * Returns the live map itself, so changes made through it affect this manager.
     */
    public Map<String, Thread> getDownloadTasks() {
        return downloadTasks;
    }

    /**
     * Only drops the map entry; a running thread keeps going and still reports.
     */
    public void removeDownloadTask(String name) {
        downloadTasks.remove(name);
    }

    /**
     * Fetches SERVER/packs/NAME.zip in the background and unpacks it into the download folder, so
     * item's path becomes a valid pack. The callback is called on the main thread: onProgress with
     * the percent fetched, then onSuccess, or onFailure when the fetch fails or gives no valid pack.
     */
    public void download(View view, final MakeupItem item, final PermissionRequester.Callback callback) {
        // The final isValid check looks at item's own path, so the archive must unpack to a folder
        // with this same name; for an OnlineMakeupItem that path is download folder/NAME.
        final String name = item.getName();
        Thread task = new Thread(new Runnable() {
            public void run() {
                File zip = new File(context.getCacheDir(), name + ".zip");
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl(context) + "/packs/" + name + ".zip").openConnection();
                    // A non-200 reply becomes an IOException, so onFailure receives a message such
                    // as "java.io.IOException: HTTP 404".
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // Is -1 when the server sends no length; then no progress is posted at all.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(zip);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int len; (len = in.read(buf)) != -1; ) {
                        out.write(buf, 0, len);
                        done += len;
                        if (total > 0) {
                            // done is a long, so done * 100 cannot overflow: 50000 of 200000 bytes
                            // gives 25. One post is made per chunk read.
                            final int percent = (int) (done * 100 / total);
                            handler.post(new Runnable() {
                                public void run() {
                                    callback.onProgress(percent);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    // Unpack progress is ignored; the callback's percent covers only the fetch.
                    ZipUtil.unzip(context, zip.getPath(), getDownloadDir(context).getPath() + File.separator, new ZipUtil.ProgressListener() {
                        public void onProgress(int percent) {
                        }
                    });
                    if (!item.isValid()) {
                        throw new IOException("no valid pack in " + name + ".zip");
                    }
                } catch (IOException e) {
                    error = e.toString();
                } finally {
                    // The archive is removed after both success and failure; only the unpacked
                    // folder stays.
                    zip.delete();
                }
                final String message = error;
                // Posted after all progress posts from this thread, so on the main thread
                // onSuccess or onFailure comes last.
                handler.post(new Runnable() {
                    public void run() {
                        if (message == null) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(message);
                        }
                    }
                });
            }
        });
        // Recorded before start, so the entry exists by the time any callback runs.
        downloadTasks.put(name, task);
        task.start();
    }
}
