package com.gallelor.qwicknote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Attached file.
 */
public class AttachedFile implements Parcelable {

    private String pathToContent;
    private String mimeType;

    /**
     * Instantiates a new Attached file.
     *
     * @param pathToContent the path to content
     * @param mimeType      the mime type
     */
    public AttachedFile(String pathToContent, String mimeType) {
        this.pathToContent = pathToContent;
        this.mimeType = mimeType;
    }

    /**
     * Gets path to content.
     *
     * @return the path to content
     */
    public String getPathToContent() {
        return pathToContent;
    }

    /**
     * Sets path to content.
     *
     * @param pathToContent the path to content
     */
    public void setPathToContent(String pathToContent) {
        this.pathToContent = pathToContent;
    }

    /**
     * Gets mime type.
     *
     * @return the mime type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Sets mime type.
     *
     * @param mimeType the mime type
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }


    //================================ Parcelable implementation

    // Creator class
    public static final Creator<AttachedFile> CREATOR = new Creator<AttachedFile>() {
        @Override
        public AttachedFile createFromParcel(final Parcel in) {
            return new AttachedFile(in);
        }

        @Override
        public AttachedFile[] newArray(final int size) {
            return new AttachedFile[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one order means
     * changing the other.
     */
    private AttachedFile(final Parcel in) {
        this.pathToContent = in.readString();
        this.mimeType = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // readString and writeString both carry null, so null fields survive the round trip.
        dest.writeString(this.pathToContent);
        dest.writeString(this.mimeType);
    }
}
