/*
 * Holds one picture's width, height and four links, and parcels them by hand. writeToParcel writes
 * the six fields in a fixed order, and CREATOR reads them back in that same order through the
 * six-argument constructor. Of the links, only small and big have accessors, and big serves the
 * ImageAdapter contract the album uses.
 */
package ru.garnetix.migration.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image in its sizes. Java, because callers read the small size both as a property and as
 * getSmall().
 */
public class Image implements ImageAdapter {
    private int width;
    private int height;
    private String original;
    private String small;
    private String medium;
    private String big;

    public Image() {
    }

    /** A local file shown in every size. */
    public Image(String path) {
        this(0, 0, path, path, path, path);
    }

    public Image(int width, int height, String original, String small, String medium, String big) {
        this.width = width;
        this.height = height;
        this.original = original;
        this.small = small;
        this.medium = medium;
        this.big = big;
    }

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    @Override
    public String getBig() {
        return big;
    }

    public void setBig(String big) {
        this.big = big;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters here: Java evaluates the constructor arguments in createFromParcel left to
        // right, so the reads line up with these writes, and reordering either side swaps fields.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(original);
        dest.writeString(small);
        dest.writeString(medium);
        dest.writeString(big);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Image[] newArray(int size) {
            // Returns an array of nulls of the requested size for the platform to fill.
            return new Image[size];
        }
    };
}
