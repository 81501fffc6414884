/*
 * Builds the album list from the MediaStore image table on one background thread and hands it to
 * listeners on the main thread. getInstance gives the shared loader. init must run before refresh,
 * because it creates the thread. Each refresh queues one full query, replaces the list on the main
 * thread, and then tells every registered listener. getBuckets and getDefaultBucket see only the
 * last finished list, which starts out empty.
 */
package com.cydelor.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.cydelor.common.util.CameraStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 相册加载：在后台线程读取 MediaStore 的图片并按文件夹分成相册，完成后在主线程通知监听者。
 */
public class GalleryLoader {

    public interface RefreshListener {
        void onRefreshCompleted(GalleryLoader source);
    }

    private static GalleryLoader instance = null;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RefreshListener> listeners = new ArrayList<>();
    /**
     * Null until init, so refresh before init throws NullPointerException.
     */
    private ExecutorService executor = null;
    /**
     * 按最新图片排序的相册，只在主线程替换
     */
    private List<GalleryUtil.BucketInfo> buckets = new ArrayList<>();

    private GalleryLoader(Context context) {
        this.context = context;
    }

    /**
     * One loader per application (a new application, as in each test run, gets a new one).
     */
    public static synchronized GalleryLoader getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GalleryLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 创建后台线程，之后的 refresh 依次在其中读取
     */
    public void init() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    public void refresh() {
        // Refreshes run one after another on the single thread, so their results arrive in the
        // order they were asked for.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<GalleryUtil.BucketInfo> result = load();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped on the main thread, so main-thread readers never see
                        // a half-built list.
                        buckets = result;
                        // The loop runs over a copy, so a listener may add or remove listeners
                        // while it is being told.
                        for (RefreshListener listener : new ArrayList<>(listeners)) {
                            listener.onRefreshCompleted(GalleryLoader.this);
                        }
                    }
                });
            }
        });
    }

    private List<GalleryUtil.BucketInfo> load() {
        // The LinkedHashMap keeps albums in first-seen order. With the newest-first query, each
        // album's first photo is its newest, so albums are ordered by their latest picture and
        // that picture becomes the cover.
        Map<Integer, GalleryUtil.BucketInfo> map = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                File folder = new File(path).getParentFile();
                // The album id is the hash of the lower-cased folder path, so folders that differ
                // only in case share one album. getDefaultBucket matches this id against
                // CameraStorage.bucketId.
                int id = folder.getPath().toLowerCase().hashCode();
                GalleryUtil.BucketInfo bucket = map.get(id);
                if (bucket == null) {
                    bucket = new GalleryUtil.BucketInfo();
                    bucket.bucketId = id;
                    bucket.bucketName = folder.getName();
                    bucket.coverPath = path;
                    map.put(id, bucket);
                }
                bucket.photos.add(new GalleryUtil.PhotoInfo(path, cursor.getLong(1)));
                // count is updated after each add, so it always equals the number of photos
                // gathered for that folder.
                bucket.count = bucket.photos.size();
            }
            cursor.close();
        }
        return new ArrayList<>(map.values());
    }

    public void addListener(RefreshListener listener) {
        // Adding the same listener twice registers it only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RefreshListener listener) {
        listeners.remove(listener);
    }

    public List<GalleryUtil.BucketInfo> getBuckets() {
        return buckets;
    }

    /**
     * 相机文件夹，没有时为最新的相册，没有图片时为 null
     */
    public GalleryUtil.BucketInfo getDefaultBucket() {
        // CameraStorage.bucketId must hold a decimal int; parseInt throws NumberFormatException
        // otherwise.
        GalleryUtil.BucketInfo bucket = getBucket(Integer.parseInt(CameraStorage.bucketId));
        // Example: with no camera album and albums [A, B], the result is A, the album with the
        // newest picture; with no albums, the result is null.
        return bucket != null || buckets.isEmpty() ? bucket : buckets.get(0);
    }

    public GalleryUtil.BucketInfo getBucket(int bucketId) {
        // A linear search of the last finished list; the result is null when no album has the id.
        for (GalleryUtil.BucketInfo bucket : buckets) {
            if (bucket.bucketId == bucketId) {
                return bucket;
            }
        }
        return null;
    }
}
