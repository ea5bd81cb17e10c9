package com.sonyericsson.dlna.hueyplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls SemcResUtil as the media server does when it writes the res attributes of an item.
 */
@RunWith(RobolectricTestRunner.class)
public class SemcResUtilTest {

    private static final String JPEG = "http-get:*:image/jpeg:";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Flattens res attributes to "protocolInfo resolution" lines.
     */
    private static List<String> lines(List<SemcResAttrs> list) {
        List<String> lines = new ArrayList<String>();
        for (SemcResAttrs attrs : list) {
            lines.add(attrs.mProtocolInfo + " " + attrs.mResolution);
        }
        return lines;
    }

    private List<String> jpegLines(int width, int height) throws IOException {
        String path = DmsContentHandlerCallbackTest.writeImage(
                mFolder.newFile(width + "x" + height + ".jpg"), Bitmap.CompressFormat.JPEG,
                width, height);
        return lines(SemcResUtil.generateResAttrsList(path, "image/jpeg"));
    }

    @Test
    public void jpegSizeTiers() throws IOException {
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0 640x480"),
                jpegLines(640, 480));
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=0 1024x768",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(1024, 768));
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0 4096x8",
                JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(4096, 8));
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_CI=0 4097x8",
                JPEG + "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(4097, 8));
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_CI=0 -1x-1"),
                lines(SemcResUtil.generateResAttrsList(null, "image/jpeg")));
    }

    @Test
    public void msBmpIsAlsoBmpAndConvertedJpeg() {
        assertEquals(Arrays.asList("http-get:*:image/x-ms-bmp:DLNA.ORG_CI=0 null",
                "http-get:*:image/bmp:DLNA.ORG_CI=0 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"),
                lines(SemcResUtil.generateResAttrsList(null, "image/x-ms-bmp")));
    }

    @Test
    public void audioAndOtherVideo() {
        assertEquals(Arrays.asList(
                "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0 null"),
                lines(SemcResUtil.generateResAttrsList(null, "audio/mpeg")));
        assertEquals(Arrays.asList("http-get:*:audio/L16:DLNA.ORG_OP=00;DLNA.ORG_CI=0 null"),
                lines(SemcResUtil.generateResAttrsList(null, "audio/L16")));
        assertEquals(Arrays.asList("http-get:*:video/3gpp:DLNA.ORG_OP=01;DLNA.ORG_CI=0 null"),
                lines(SemcResUtil.generateResAttrsList(null, "video/3gpp")));
    }

    @Test
    public void supportedTypes() {
        assertTrue(SemcResUtil.isSupportedAudio("audio/mpeg"));
        assertTrue(SemcResUtil.isSupportedAudio("APPLICATION/OGG"));
        assertFalse(SemcResUtil.isSupportedAudio("audio/L16"));
        assertFalse(SemcResUtil.isSupportedAudio("video/mp4"));
        assertTrue(SemcResUtil.isSupportedVideo("Video/MP4"));
        assertFalse(SemcResUtil.isSupportedVideo("video/x-flv"));
        assertFalse(SemcResUtil.isSupportedVideo("application/vnd.ms-wpl"));
        assertTrue(SemcResUtil.isSupportedImage("image/vnd.wap.wbmp"));
        assertFalse(SemcResUtil.isSupportedImage("image/bmp"));
        assertFalse(SemcResUtil.isSupportedImage(null));
    }
}
