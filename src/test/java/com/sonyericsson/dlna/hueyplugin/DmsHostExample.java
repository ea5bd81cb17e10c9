/*
 * Acts as the media server by hand, run as a JUnit test so that Robolectric supplies the Android
 * classes; it asserts nothing. It reads the -Dmedia pairs and, for each file, prints the res
 * attributes from SemcResUtil. It also prints the MP4 metadata for video/mp4 files. For images it
 * prints getMetaInfo and then the result of encoding the file into the -Dout folder.
 */
package com.sonyericsson.dlna.hueyplugin;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: plays the media server's part under Robolectric. For each file of
 * -Dmedia=FILE=MIME,FILE=MIME it prints what the server would use, and encodes images into the
 * folder -Dout with the sample size -Dsample (1 when not given).
 * mvn -q test -Dtest=DmsHostExample -Dmedia=... -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class DmsHostExample {

    @Test
    public void serve() {
        DmsContentHandlerCallback callback =
                new DmsContentHandlerCallback(RuntimeEnvironment.getApplication());
        // Without -Dout the encoded JPEGs go to the JVM temporary directory.
        File out = new File(System.getProperty("out", System.getProperty("java.io.tmpdir")));
        int sampleSize = Integer.parseInt(System.getProperty("sample", "1"));

        // Without -Dmedia the split yields one empty entry, which the '=' check below skips, so
        // the run prints nothing.
        for (String media : System.getProperty("media", "").split(",")) {
            // The last '=' is the split point, so a path that itself contains '=' stays whole;
            // only the MIME type must not contain one.
            int split = media.lastIndexOf('=');
            if (split < 0) {
                continue;
            }
            String path = media.substring(0, split);
            String mimeType = media.substring(split + 1);
            System.out.println(path + " " + mimeType);

            for (SemcResAttrs attrs : SemcResUtil.generateResAttrsList(path, mimeType)) {
                System.out.println("  res: " + attrs.mProtocolInfo + " " + attrs.mResolution);
            }
            // The MIME comparison ignores case, so "VIDEO/MP4" also gets its metadata printed.
            if (mimeType.equalsIgnoreCase(SemcResUtil.MIME_TYPE.VIDEO_MP4)) {
                System.out.println("  metadata: " + SemcResUtil.getMetaData(path, mimeType));
            }
            if (SemcResUtil.isImage(mimeType)) {
                System.out.println("  metaInfo: " + Arrays.toString(callback.getMetaInfo(path)));
                // The output name keeps the source name and appends ".jpg", e.g. photo.png becomes
                // photo.png.jpg; two sources with the same name in different folders write the
                // same output file.
                String tmpFilePath = new File(out, new File(path).getName() + ".jpg").getPath();
                System.out.println("  encodeImage2JpegFile " + tmpFilePath + ": "
                        + Arrays.toString(callback.encodeImage2JpegFile(path, sampleSize,
                                tmpFilePath)));
            }
        }
    }
}
