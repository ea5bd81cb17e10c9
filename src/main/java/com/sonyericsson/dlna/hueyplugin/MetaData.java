/*
 * Holds decoded media properties as plain fields, each with one getter and one setter. These cover
 * sample and frame counts, timing, picture size, audio and video bitrates, profile and level,
 * channel count, the two object type values and two MIME strings. The object crosses process
 * boundaries as a Parcelable. writeToParcel flattens the fields in one fixed order and
 * CREATOR.createFromParcel reads them into a fresh instance in the same order, so the two lists
 * must always change together. No setter checks its value, and toString prints every field on one
 * line for logging.
 */
package com.sonyericsson.dlna.hueyplugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MetaData is storage of decoded media information.
 */
public class MetaData implements Parcelable {

    /**
     * SampleRate
     */
    private int mSampleRate;

    /**
     * SampleCount
     */
    private int mSampleCount;

    /**
     * FrameCount
     */
    private int mFrameCount;

    /**
     * TimeScale
     */
    private int mTimeScale;

    /**
     * Duration
     */
    private long mDuration;

    /**
     * Width
     */
    private int mWidth;

    /**
     * Height
     */
    private int mHeight;

    /**
     * AudioBitrate
     */
    private int mAudioBitrate;

    /**
     * VideoBitrate
     */
    private int mVideoBitrate;

    /**
     * Profile
     */
    private int mProfile;

    /**
     * Level
     */
    private int mLevel;

    /**
     * ChannelCount
     */
    private int mChannelCount;

    /**
     * ObjectTypeIndication
     */
    private int mObjectTypeIndication;

    /**
     * ObjectTypeId
     */
    private int mObjectTypeId;

    /**
     * AudioMimeType
     */
    private String mAudioMimeType;

    /**
     * VideoMimeType
     */
    private String mVideoMimeType;

    /**
     * Reads a MetaData back from a Parcel, in writeToParcel's order.
     */
    public static final Parcelable.Creator<MetaData> CREATOR = new Parcelable.Creator<MetaData>() {

        /**
         * @see android.os.Parcelable.Creator#createFromParcel(android.os.Parcel)
         */
        @Override
        public MetaData createFromParcel(Parcel in) {
            // Starts from the default constructor, so every field holds 0 or null until it is
            // overwritten from the parcel.
            MetaData metaData = new MetaData();
            // A Parcel carries no field names, only a sequence of values, so each read must sit at
            // the same position as its write; a dropped or swapped line shifts every later value
            // into the wrong field.
            metaData.mSampleRate = in.readInt();
            metaData.mSampleCount = in.readInt();
            metaData.mFrameCount = in.readInt();
            metaData.mTimeScale = in.readInt();
            // Duration is the only long field and is read with readLong to match writeLong;
            // reading it as an int would misalign every value after it.
            metaData.mDuration = in.readLong();
            metaData.mWidth = in.readInt();
            metaData.mHeight = in.readInt();
            metaData.mAudioBitrate = in.readInt();
            metaData.mVideoBitrate = in.readInt();
            metaData.mProfile = in.readInt();
            metaData.mLevel = in.readInt();
            metaData.mChannelCount = in.readInt();
            metaData.mObjectTypeIndication = in.readInt();
            metaData.mObjectTypeId = in.readInt();
            // The strings come last; readString gives back null when null was written, so absent
            // MIME types survive the round trip.
            metaData.mAudioMimeType = in.readString();
            metaData.mVideoMimeType = in.readString();
            return metaData;
        }

        /**
         * @see android.os.Parcelable.Creator#newArray(int)
         */
        @Override
        public MetaData[] newArray(int size) {
            // Only allocates the array; its slots stay null until the Parcel machinery fills them.
            return new MetaData[size];
        }
    };

    /**
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // 0 declares that the flattened form holds no special contents such as file descriptors.
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is four ints, the long duration, nine more ints, then the two strings;
        // createFromParcel depends on exactly this sequence.
        out.writeInt(mSampleRate);
        out.writeInt(mSampleCount);
        out.writeInt(mFrameCount);
        out.writeInt(mTimeScale);
        // The single eight-byte value; writeLong here must stay paired with readLong in CREATOR.
        out.writeLong(mDuration);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeInt(mAudioBitrate);
        out.writeInt(mVideoBitrate);
        out.writeInt(mProfile);
        out.writeInt(mLevel);
        out.writeInt(mChannelCount);
        out.writeInt(mObjectTypeIndication);
        out.writeInt(mObjectTypeId);
        // Null strings are allowed here, because writeString records the null and readString
        // restores it.
        out.writeString(mAudioMimeType);
        out.writeString(mVideoMimeType);
    }

    /**
     * toString
     */
    @Override
    public String toString() {
        // Builds Name:[value] pairs joined by single spaces, in the same field order as the
        // parcel; a fresh instance starts SampleRate:[0] SampleCount:[0] and so on.
        StringBuilder sb = new StringBuilder();

        sb.append("SampleRate:[").append(mSampleRate).append("] ");
        sb.append("SampleCount:[").append(mSampleCount).append("] ");
        sb.append("FrameCount:[").append(mFrameCount).append("] ");
        sb.append("TimeScale:[").append(mTimeScale).append("] ");
        sb.append("Duration:[").append(mDuration).append("] ");
        sb.append("Width:[").append(mWidth).append("] ");
        sb.append("Height:[").append(mHeight).append("] ");
        sb.append("AudioBitrate:[").append(mAudioBitrate).append("] ");
        sb.append("VideoBitrate:[").append(mVideoBitrate).append("] ");
        sb.append("Profile:[").append(mProfile).append("] ");
        sb.append("Level:[").append(mLevel).append("] ");
        sb.append("ChannelCount:[").append(mChannelCount).append("] ");
        sb.append("ObjectTypeIndication:[").append(mObjectTypeIndication).append("] ");
        sb.append("ObjectTypeId:[").append(mObjectTypeId).append("] ");
        // A null MIME type prints as the text null inside the brackets, since StringBuilder.append
        // turns a null String into that word.
        sb.append("AudioMimeType:[").append(mAudioMimeType).append("] ");
        // The last pair has no trailing space, unlike every pair before it.
        sb.append("VideoMimeType:[").append(mVideoMimeType).append("]");

        return sb.toString();
    }

    /**
     * getSampleRate
     * @return int
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * setSampleRate
     * @param sampleRate int
     */
    public void setSampleRate(int sampleRate) {
        // Setters store values exactly as given, with no range checks, so zero or negative values
        // pass through unchanged to the parcel and to toString.
        mSampleRate = sampleRate;
    }

    /**
     * getSampleCount
     * @return int
     */
    public int getSampleCount() {
        return mSampleCount;
    }

    /**
     * setSampleCount
     * @param sampleCount int
     */
    public void setSampleCount(int sampleCount) {
        mSampleCount = sampleCount;
    }

    /**
     * getFrameCount
     * @return int
     */
    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * setFrameCount
     * @param frameCount int
     */
    public void setFrameCount(int frameCount) {
        mFrameCount = frameCount;
    }

    /**
     * getTimeScale
     * @return int
     */
    public int getTimeScale() {
        return mTimeScale;
    }

    /**
     * setTimeScale
     * @param timeScale int
     */
    public void setTimeScale(int timeScale) {
        mTimeScale = timeScale;
    }

    /**
     * getDuration
     * @return long
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * setDuration
     * @param duration long
     */
    public void setDuration(long duration) {
        // Held as a long, the only non-int numeric field, so values beyond the int range keep all
        // their bits through the parcel.
        mDuration = duration;
    }

    /**
     * getWidth
     * @return int
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * setWidth
     * @param width int
     */
    public void setWidth(int width) {
        // Width and height are separate fields; nothing here ties them to each other or to the
        // video MIME type.
        mWidth = width;
    }

    /**
     * getHeight
     * @return int
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * setHeight
     * @param height int
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * getAudioBitrate
     * @return int
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * setAudioBitrate
     * @param audioBitrate int
     */
    public void setAudioBitrate(int audioBitrate) {
        mAudioBitrate = audioBitrate;
    }

    /**
     * getVideoBitrate
     * @return int
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * setVideoBitrate
     * @param videoBitrate int
     */
    public void setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    /**
     * getProfile
     * @return int
     */
    public int getProfile() {
        return mProfile;
    }

    /**
     * setProfile
     * @param profile int
     */
    public void setProfile(int profile) {
        mProfile = profile;
    }

    /**
     * getLevel
     * @return int
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * setLevel
     * @param level int
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * getChannelCount
     * @return int
     */
    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * setChannelCount
     * @param channelCount int
     */
    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }

    /**
     * getObjectTypeIndication
     * @return int
     */
    public int getObjectTypeIndication() {
        return mObjectTypeIndication;
    }

    /**
     * setObjectTypeIndication
     * @param objectTypeIndication int
     */
    public void setObjectTypeIndication(int objectTypeIndication) {
        mObjectTypeIndication = objectTypeIndication;
    }

    /**
     * getObjectTypeId
     * @return int
     */
    public int getObjectTypeId() {
        return mObjectTypeId;
    }

    /**
     * setObjectTypeId
     * @param objectTypeId int
     */
    public void setObjectTypeId(int objectTypeId) {
        mObjectTypeId = objectTypeId;
    }

    /**
     * getAudioMimeType
     * @return String
     */
    public String getAudioMimeType() {
        return mAudioMimeType;
    }

    /**
     * setAudioMimeType
     * @param audioMimeType String
     */
    public void setAudioMimeType(String audioMimeType) {
        // May be set to null; both the parcel round trip and toString accept a null value.
        mAudioMimeType = audioMimeType;
    }

    /**
     * getVideoMimeType
     * @return String
     */
    public String getVideoMimeType() {
        return mVideoMimeType;
    }

    /**
     * setVideoMimeType
     * @param videoMimeType String
     */
    public void setVideoMimeType(String videoMimeType) {
        // This is the last field written and read, so a new field is best appended after it in
        // both writeToParcel and createFromParcel to keep the two orders equal.
        mVideoMimeType = videoMimeType;
    }
}
