/*
 * Checks the strings the media server puts in an item's res entries, the protocolInfo and
 * resolution, for each MIME type. It also checks the MIME type checks, the MP4 track reader
 * getMetaData and the DLNA profile naming in generatePnValue. The JPEG inputs are written at test
 * time with DmsContentHandlerCallbackTest.writeImage. The MP4 inputs are the two clips described
 * above, loaded from the classpath. Each res list is flattened to "protocolInfo resolution" lines
 * so that a whole list compares with one assertEquals.
 */
package com.sonyericsson.dlna.hueyplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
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
 * The MP4 clips under src/test/resources were made with Debian's ffmpeg:
 * ffmpeg -f lavfi -i testsrc=size=176x144:rate=15 -f lavfi -i sine=frequency=440:sample_rate=22050
 *   -t 2 -c:v libx264 -profile:v baseline -level 1.1 -b:v 100k -pix_fmt yuv420p -c:a aac -ac 1
 *   -b:a 32k cif15.mp4
 * ffmpeg -f lavfi -i testsrc=size=1280x720:rate=30 -f lavfi -i sine=frequency=440:sample_rate=44100
 *   -t 1 -c:v libx264 -profile:v main -level 3.1 -b:v 200k -pix_fmt yuv420p -c:a aac -ac 2
 *   -b:a 64k hd720.mp4
 */
@RunWith(RobolectricTestRunner.class)
public class SemcResUtilTest {

    /**
     * Each expected JPEG line is this prefix plus the fourth protocolInfo field and the
     * resolution.
     */
    private static final String JPEG = "http-get:*:image/jpeg:";

    private static final String MP4 = "http-get:*:video/mp4:";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Flattens res attributes to "protocolInfo resolution" lines.
     */
    private static List<String> lines(List<SemcResAttrs> list) {
        List<String> lines = new ArrayList<String>();
        for (SemcResAttrs attrs : list) {
            // An entry with no resolution prints as "null", which the expected lines below rely
            // on.
            lines.add(attrs.mProtocolInfo + " " + attrs.mResolution);
        }
        return lines;
    }

    static String clip(String name) throws URISyntaxException {
        // The leading slash makes the name absolute on the classpath; a missing resource makes
        // getResource return null, so the test fails at toURI.
        return new File(SemcResUtilTest.class.getResource("/" + name).toURI()).getPath();
    }

    private List<String> jpegLines(int width, int height) throws IOException {
        // The file is named after its size, e.g. 1024x768.jpg, so each call in one test gets its
        // own file.
        String path = DmsContentHandlerCallbackTest.writeImage(
                mFolder.newFile(width + "x" + height + ".jpg"), Bitmap.CompressFormat.JPEG,
                width, height);
        return lines(SemcResUtil.generateResAttrsList(path, "image/jpeg"));
    }

    @Test
    public void jpegSizeTiers() throws IOException {
        // 640x480 fits the small tier, so the original is the only entry, marked DLNA.ORG_CI=0
        // with its real size.
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=0 640x480"),
                jpegLines(640, 480));
        // At 1024x768 the original is MED, and a converted SM copy (CI=1, no resolution) is
        // offered after it.
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=0 1024x768",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(1024, 768));
        // Only the larger side counts: 4096x8 is still LRG, with MED and SM conversions below it.
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=0 4096x8",
                JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(4096, 8));
        // One pixel more than 4096 drops the profile name from the original, while all three
        // conversions are still listed.
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_CI=0 4097x8",
                JPEG + "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_MED;DLNA.ORG_CI=1 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"), jpegLines(4097, 8));
        // With no file the size is -1x-1: one entry, no profile name and no conversions.
        assertEquals(Arrays.asList(JPEG + "DLNA.ORG_CI=0 -1x-1"),
                lines(SemcResUtil.generateResAttrsList(null, "image/jpeg")));
    }

    @Test
    public void msBmpIsAlsoBmpAndConvertedJpeg() {
        // Even without a file, x-ms-bmp is listed under its own type, then again as image/bmp, and
        // then as a converted small JPEG.
        assertEquals(Arrays.asList("http-get:*:image/x-ms-bmp:DLNA.ORG_CI=0 null",
                "http-get:*:image/bmp:DLNA.ORG_CI=0 null",
                JPEG + "DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1 null"),
                lines(SemcResUtil.generateResAttrsList(null, "image/x-ms-bmp")));
    }

    @Test
    public void audioAndOtherVideo() {
        // MP3 gets a profile name and DLNA.ORG_OP=01; L16 gets OP=00 and no name; 3GPP video gets
        // OP=01 and no name.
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
        // Type checks ignore case (APPLICATION/OGG, Video/MP4). They are narrower than the res
        // lists: audio/L16 and image/bmp get res entries above yet are not reported as supported.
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

    @Test
    public void mp4GetsProfileNameAndResolution() throws URISyntaxException {
        // The small clip matches two profile names, each listed with its real size, followed by a
        // plain entry with no name and no resolution; the HD clip matches only one name.
        assertEquals(Arrays.asList(
                MP4 + "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_350;DLNA.ORG_OP=01;DLNA.ORG_CI=0 176x144",
                MP4 + "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0 176x144",
                MP4 + "DLNA.ORG_OP=01;DLNA.ORG_CI=0 null"),
                lines(SemcResUtil.generateResAttrsList(clip("cif15.mp4"), "video/mp4")));
        assertEquals(Arrays.asList(
                MP4 + "DLNA.ORG_PN=AVC_MP4_MP_HD_720p_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0 1280x720",
                MP4 + "DLNA.ORG_OP=01;DLNA.ORG_CI=0 null"),
                lines(SemcResUtil.generateResAttrsList(clip("hd720.mp4"), "video/mp4")));
    }

    @Test
    public void getMetaDataReadsTracks() throws URISyntaxException {
        MetaData metaData = SemcResUtil.getMetaData(clip("cif15.mp4"), "video/mp4");
        // Profile 66 and level 11 are H.264 baseline at level 1.1, as set by the ffmpeg command;
        // the 22050 Hz mono audio comes from the same command.
        assertEquals(176, metaData.getWidth());
        assertEquals(144, metaData.getHeight());
        assertEquals(66, metaData.getProfile());
        assertEquals(11, metaData.getLevel());
        assertEquals("video/avc", metaData.getVideoMimeType());
        assertEquals("audio/mp4a-latm", metaData.getAudioMimeType());
        assertEquals(2, metaData.getObjectTypeId());
        assertEquals(0x40, metaData.getObjectTypeIndication());
        assertEquals(1, metaData.getChannelCount());
        assertEquals(22050, metaData.getSampleRate());
        assertEquals(30, metaData.getSampleCount());
        assertEquals(45, metaData.getFrameCount());
        assertEquals(15360, metaData.getTimeScale());
        assertEquals(2000, metaData.getDuration());
        // Bitrates depend on the encoder's output, so they are only checked to be present.
        assertTrue(metaData.getVideoBitrate() > 0);
        assertTrue(metaData.getAudioBitrate() > 0);
    }

    @Test
    public void getMetaDataGivesNullWithoutMovie() throws IOException, URISyntaxException {
        String jpeg = DmsContentHandlerCallbackTest.writeImage(mFolder.newFile("a.jpg"),
                Bitmap.CompressFormat.JPEG, 8, 8);
        // Null path, missing file, a file that is not MP4 and a MIME type other than video/mp4 all
        // give null.
        assertNull(SemcResUtil.getMetaData(null, "video/mp4"));
        assertNull(SemcResUtil.getMetaData(jpeg + ".missing", "video/mp4"));
        assertNull(SemcResUtil.getMetaData(jpeg, "video/mp4"));
        assertNull(SemcResUtil.getMetaData(clip("cif15.mp4"), "video/x-ms-wmv"));

        // A movie box that runs past the end of the file ends the walk
        byte[] bytes = Files.readAllBytes(Paths.get(clip("cif15.mp4")));
        File cut = mFolder.newFile("cut.mp4");
        Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length - 100));
        assertNull(SemcResUtil.getMetaData(cut.getPath(), "video/mp4"));
    }

    /**
     * An AVC and AAC LC clip of 30 video samples with 22050 Hz mono audio.
     */
    private static MetaData avc(int profile, int level, int width, int height, long duration,
            int videoBitrate, int audioBitrate) {
        // Frame count, time scale and object type indication stay at their defaults; the naming
        // rules tested below do not need them.
        MetaData metaData = new MetaData();
        metaData.setVideoMimeType("video/avc");
        metaData.setAudioMimeType("audio/mp4a-latm");
        metaData.setObjectTypeId(2);
        metaData.setProfile(profile);
        metaData.setLevel(level);
        metaData.setWidth(width);
        metaData.setHeight(height);
        metaData.setSampleCount(30);
        metaData.setDuration(duration);
        metaData.setVideoBitrate(videoBitrate);
        metaData.setAudioBitrate(audioBitrate);
        metaData.setSampleRate(22050);
        metaData.setChannelCount(1);
        return metaData;
    }

    @Test
    public void generatePnValueRules() {
        // Video plus audio bitrate picks the CIF15 suffix: 350000 in total gives _350, 520000
        // gives _520, 600000 gives plain AAC, and one more bit gives no name.
        assertEquals("AVC_MP4_BL_CIF15_AAC_350",
                SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 300000, 50000)));
        assertEquals("AVC_MP4_BL_CIF15_AAC_520",
                SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 300000, 220000)));
        assertEquals("AVC_MP4_BL_CIF15_AAC",
                SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 300000, 300000)));
        assertNull(SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 300000, 300001)));
        // 6 * 22050 Hz * 1 channel = 132300 bps of audio when its bitrate is unknown
        assertEquals("AVC_MP4_BL_CIF15_AAC_350",
                SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 217700, 0)));
        assertEquals("AVC_MP4_BL_CIF15_AAC_520",
                SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 2000, 217701, 0)));

        // With 30 samples, duration 1000 fits the 30-per-second names and 2000 the CIF15 ones; the
        // level must also fit the size, so level 20 at 640x480 gets no name.
        assertEquals("AVC_MP4_BL_L3_SD_AAC",
                SemcResUtil.generatePnValue(avc(66, 30, 640, 480, 1000, 0, 0)));
        assertEquals("AVC_MP4_BL_L2_CIF30_AAC",
                SemcResUtil.generatePnValue(avc(66, 20, 352, 288, 1000, 0, 0)));
        assertNull(SemcResUtil.generatePnValue(avc(66, 20, 640, 480, 1000, 0, 0)));
        assertEquals("AVC_MP4_HP_HD_AAC",
                SemcResUtil.generatePnValue(avc(100, 40, 1920, 1080, 1000, 0, 0)));

        MetaData amr = avc(66, 11, 176, 144, 2000, 0, 0);
        // Only the audio MIME type changes here, and the suffix follows it from AAC to AMR.
        amr.setAudioMimeType("audio/3gpp");
        assertEquals("AVC_MP4_BL_CIF15_AMR", SemcResUtil.generatePnValue(amr));

        // Under one second the frame rate is unknown, so no size check passes
        assertNull(SemcResUtil.generatePnValue(avc(66, 11, 176, 144, 990, 100000, 50000)));
    }
}
