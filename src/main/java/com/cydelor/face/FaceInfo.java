/*
 * Carries the boxes of a marked face between components through a Parcel. writeToParcel writes
 * face, eye1, eye2 and mouth in that order, and the Parcel constructor reads them back in the same
 * order. A new field must therefore go at the same spot in both.
 */
package com.cydelor.face;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A face marked on a picture: its box and the boxes of both eyes and the mouth, in picture pixels.
 */
public class FaceInfo implements Parcelable {
    public Rect face = new Rect();
    public Rect eye1 = new Rect();
    public Rect eye2 = new Rect();
    public Rect mouth = new Rect();

    public FaceInfo() {
    }

    protected FaceInfo(Parcel in) {
        // Reading from the Parcel replaces the empty rects created at declaration.
        face = in.readParcelable(Rect.class.getClassLoader());
        eye1 = in.readParcelable(Rect.class.getClassLoader());
        eye2 = in.readParcelable(Rect.class.getClassLoader());
        mouth = in.readParcelable(Rect.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(face, flags);
        dest.writeParcelable(eye1, flags);
        dest.writeParcelable(eye2, flags);
        dest.writeParcelable(mouth, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is the field the platform looks up to rebuild a FaceInfo, or an array of them, from
     * a Parcel.
     */
    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
