/*
 * Gallery helpers built around PhotoInfo lists. groupByDate splits a list into runs of photos from
 * the same local calendar day. insertDateHeaders turns those runs into alternating header and
 * photo rows, and isDateHeader tells the two kinds of row apart by their class. formatDate and
 * loadThumbnail use the application context held by the shared instance, and BucketInfo carries
 * one folder's photos through a Parcel.
 */
package com.cydelor.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.widget.ImageView;

import com.cydelor.common.util.BitmapUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 相册工具：相册和图片信息，按日期分组，日期标题，缩略图
 */
public class GalleryUtil {

    /**
     * Created by the first getInstance call; every later call returns it and ignores the context
     * it passes.
     */
    private static GalleryUtil instance = null;

    private Context context;

    public GalleryUtil(Context context) {
        // Only the application context is kept, so the instance does not hold on to the activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    public static synchronized GalleryUtil getInstance(Context context) {
        if (instance == null) {
            instance = new GalleryUtil(context);
        }
        return instance;
    }

    /**
     * 一张图片：路径和加入时间（秒）。同一路径即同一张图片。
     */
    public static class PhotoInfo {
        public String path;
        public long dateAdded;

        public PhotoInfo(String path, long dateAdded) {
            this.path = path;
            this.dateAdded = dateAdded;
        }

        @Override
        public boolean equals(Object o) {
            // A null path equals nothing, not even the same object, and hashCode gives 0 for it.
            return o instanceof PhotoInfo && path != null && path.equals(((PhotoInfo) o).path);
        }

        @Override
        public int hashCode() {
            return path == null ? 0 : path.hashCode();
        }
    }

    /**
     * 一个相册（一个文件夹）：id 为文件夹路径小写的 hash，与 MediaStore 的 bucket id 同式。
     */
    public static class BucketInfo implements Parcelable {
        public int bucketId;
        public String bucketName;
        public String coverPath;
        public int count;
        public List<PhotoInfo> photos = new ArrayList<>();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // CREATOR must read in exactly this order; photos go as their count followed by one
            // path and time pair each.
            dest.writeInt(bucketId);
            dest.writeString(bucketName);
            dest.writeString(coverPath);
            dest.writeInt(count);
            dest.writeInt(photos.size());
            for (PhotoInfo p : photos) {
                dest.writeString(p.path);
                dest.writeLong(p.dateAdded);
            }
        }

        public static final Creator<BucketInfo> CREATOR = new Creator<BucketInfo>() {
            @Override
            public BucketInfo createFromParcel(Parcel in) {
                BucketInfo b = new BucketInfo();
                b.bucketId = in.readInt();
                b.bucketName = in.readString();
                b.coverPath = in.readString();
                b.count = in.readInt();
                // The counter starts at the photo count written first, so the loop consumes
                // exactly the pairs that writeToParcel wrote.
                for (int i = in.readInt(); i > 0; i--) {
                    b.photos.add(new PhotoInfo(in.readString(), in.readLong()));
                }
                return b;
            }

            @Override
            public BucketInfo[] newArray(int size) {
                return new BucketInfo[size];
            }
        };
    }

    /**
     * 日期标题行：只含该日第一张图片，用于取日期。
     */
    private static class DateHeader extends ArrayList<PhotoInfo> {
    }

    /**
     * 按日分组（本地日历日），保持原有顺序；相邻同日的图片为一组。
     */
    public static ArrayList<ArrayList<PhotoInfo>> groupByDate(List<PhotoInfo> photos) {
        ArrayList<ArrayList<PhotoInfo>> groups = new ArrayList<>();
        long lastDay = Long.MIN_VALUE;
        Calendar c = Calendar.getInstance();
        for (PhotoInfo p : photos) {
            c.setTimeInMillis(p.dateAdded * 1000L);
            // Day of year is at most 366, so year times 400 plus day is unique per day: day 366 of
            // year Y gives Y*400+366, below day 1 of Y+1 at Y*400+401.
            long day = c.get(Calendar.YEAR) * 400L + c.get(Calendar.DAY_OF_YEAR);
            // Only neighbours are compared, so a day that shows up again after some other day
            // starts a new group.
            if (groups.isEmpty() || day != lastDay) {
                groups.add(new ArrayList<PhotoInfo>());
                lastDay = day;
            }
            groups.get(groups.size() - 1).add(p);
        }
        return groups;
    }

    /**
     * 每组前插入一个日期标题行。
     */
    public static ArrayList<ArrayList<PhotoInfo>> insertDateHeaders(ArrayList<ArrayList<PhotoInfo>> groups) {
        ArrayList<ArrayList<PhotoInfo>> rows = new ArrayList<>();
        for (ArrayList<PhotoInfo> group : groups) {
            DateHeader header = new DateHeader();
            // Each group must hold at least one photo, which groupByDate ensures; an empty group
            // throws here.
            header.add(group.get(0));
            rows.add(header);
            rows.add(group);
        }
        return rows;
    }

    public static boolean isDateHeader(List<PhotoInfo> row) {
        return row instanceof DateHeader;
    }

    /**
     * @param millis 毫秒
     */
    public String formatDate(long millis) {
        // Takes milliseconds, so a PhotoInfo.dateAdded in seconds must first be multiplied by
        // 1000, as groupByDate does.
        return DateFormat.getLongDateFormat(context).format(millis);
    }

    /**
     * 先显示占位图，再解码一张不大于 view 尺寸（至少 120px）的缩略图；无法解码时保留占位图。
     */
    public void loadThumbnail(String path, ImageView view, Bitmap placeholder) {
        view.setImageBitmap(placeholder);
        // Before layout the view measures 0 by 0, so 120 is used; a 300 by 200 view asks for 300.
        // Decoding runs on the calling thread.
        Bitmap bitmap = BitmapUtil.decodeFile(path, Math.max(Math.max(view.getWidth(), view.getHeight()), 120));
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
