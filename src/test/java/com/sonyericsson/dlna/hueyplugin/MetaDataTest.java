/*
 * Sends a MetaData through a Parcel and reads it back, to show that every field survives, as it
 * must when the object crosses a Binder call. Each field gets a distinct value, so two swapped
 * fields would show in the comparison. toString lists every field, so comparing the strings covers
 * them all at once.
 */
package com.sonyericsson.dlna.hueyplugin;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Carries MetaData through a Parcel, as a Binder call does.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaDataTest {

    @Test
    public void parcelRoundTripKeepsEveryValue() {
        MetaData metaData = new MetaData();
        metaData.setSampleRate(1);
        metaData.setSampleCount(2);
        metaData.setFrameCount(3);
        metaData.setTimeScale(4);
        // A duration beyond the int range shows that it travels as a long and is not cut to 32
        // bits.
        metaData.setDuration(5000000000L);
        metaData.setWidth(6);
        metaData.setHeight(7);
        metaData.setAudioBitrate(8);
        metaData.setVideoBitrate(9);
        metaData.setProfile(10);
        metaData.setLevel(11);
        metaData.setChannelCount(12);
        metaData.setObjectTypeIndication(13);
        metaData.setObjectTypeId(14);
        // The audio MIME type is left unset, so the round trip must also carry a null string.
        metaData.setVideoMimeType("video/avc");

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(metaData, 0);
        // Writing leaves the position at the end, so it must be rewound before reading.
        parcel.setDataPosition(0);
        MetaData read = parcel.readParcelable(MetaData.class.getClassLoader());
        parcel.recycle();

        // Pins the toString layout first, so the round-trip comparison below cannot pass on two
        // empty strings.
        assertEquals("SampleRate:[1] SampleCount:[2] FrameCount:[3] TimeScale:[4] "
                + "Duration:[5000000000] Width:[6] Height:[7] AudioBitrate:[8] VideoBitrate:[9] "
                + "Profile:[10] Level:[11] ChannelCount:[12] ObjectTypeIndication:[13] "
                + "ObjectTypeId:[14] AudioMimeType:[null] VideoMimeType:[video/avc]",
                metaData.toString());
        assertEquals(metaData.toString(), read.toString());
    }
}
