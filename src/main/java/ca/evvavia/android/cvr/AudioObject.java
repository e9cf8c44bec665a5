/*
 * Holds one recording's id, title, file path, duration and type, and carries it between components
 * as a Parcelable. The constructor, writeToParcel and CREATOR all depend on one field order, so a
 * copy read back from a Parcel has the same values as the object written. The file itself is
 * reached only through the stored path.
 */
package ca.evvavia.android.cvr;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One stored recording, as a row of the recordings table describes it.
 */
public class AudioObject implements Parcelable {

    // The values of the type column; the list filter's FILTER_VOICE and FILTER_CALL match them.
    public static final int TYPE_VOICE = 1;
    public static final int TYPE_CALL = 2;

    private long id;
    private String title;
    private String filePath;
    private long duration;
    private int type;

    public AudioObject(long id, String title, String filePath, long duration, int type) {
        this.id = id;
        this.title = title;
        this.filePath = filePath;
        this.duration = duration;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Builds a new File from the stored path on each call. Nothing here checks that the file
     * exists.
     */
    public File getFile() {
        return new File(filePath);
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public String getContentType() {
        // Every recording reports the same wildcard audio MIME type, whatever its file actually
        // holds.
        return "audio/*";
    }

    @Override
    public String toString() {
        return title + " [" + filePath + "]";
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as long, String, String, long, int, in constructor order. createFromParcel
        // reads them back by position only, so adding or moving a field here needs the same change
        // there, or values land in the wrong fields.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(filePath);
        dest.writeLong(duration);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel in) {
            return new AudioObject(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readInt());
        }

        @Override
        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };
}
