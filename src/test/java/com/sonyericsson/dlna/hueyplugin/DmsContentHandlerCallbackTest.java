/*
 * Checks DmsContentHandlerCallback's two image calls against small images that each test encodes
 * itself, with no stored fixtures. getMetaInfo is expected to return a three-int array of format
 * code, height and width, or null for a null path. encodeImage2JpegFile is expected to decode with
 * a sample size, write a JPEG to a given path and return the same kind of array for the written
 * image. The shared writeImage helper is also used by SemcResUtilTest to build JPEG inputs.
 */
package com.sonyericsson.dlna.hueyplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls DmsContentHandlerCallback as the media server does, on images the test writes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DmsContentHandlerCallbackTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so file names such as
     * a.png can repeat across tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private DmsContentHandlerCallback mCallback;

    @Before
    public void setUp() {
        // A new callback per test, built on the Robolectric application context.
        mCallback = new DmsContentHandlerCallback(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a width x height image in the given format and returns its path.
     */
    static String writeImage(File file, Bitmap.CompressFormat format, int width, int height)
            throws IOException {
        // A plain one-colour ARGB bitmap is enough, because the tests check only format and size,
        // never pixels.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream os = new FileOutputStream(file)) {
            // Quality 90 matters only for lossy formats such as JPEG; the PNG and lossless WebP
            // inputs keep every pixel.
            bitmap.compress(format, 90, os);
        }
        return file.getPath();
    }

    @Test
    public void getMetaInfoGivesFormatHeightAndWidth() throws IOException {
        String png = writeImage(mFolder.newFile("a.png"), Bitmap.CompressFormat.PNG, 40, 30);
        String jpeg = writeImage(mFolder.newFile("b.jpg"), Bitmap.CompressFormat.JPEG, 64, 48);

        // Order is format, height, width: the 40x30 PNG gives {5, 30, 40}, and the JPEG has code 4
        // instead of 5.
        assertArrayEquals(new int[] {5, 30, 40}, mCallback.getMetaInfo(png));
        assertArrayEquals(new int[] {4, 48, 64}, mCallback.getMetaInfo(jpeg));
    }

    @Test
    public void getMetaInfoOnNullNonImageAndUnmappedType() throws IOException {
        assertNull(mCallback.getMetaInfo(null));

        File text = mFolder.newFile("c.txt");
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));
        // A file that exists but does not decode still gives an array, with format 0 and -1 for
        // both sizes, unlike the null path above.
        assertArrayEquals(new int[] {0, -1, -1}, mCallback.getMetaInfo(text.getPath()));

        String webp = writeImage(mFolder.newFile("d.webp"), Bitmap.CompressFormat.WEBP_LOSSLESS,
                20, 10);
        // WebP decodes, so its 20x10 size is reported, but the format slot falls back to 0.
        assertArrayEquals(new int[] {0, 10, 20}, mCallback.getMetaInfo(webp));
    }

    @Test
    public void encodeImage2JpegFileWritesSampledJpeg() throws IOException {
        String png = writeImage(mFolder.newFile("e.png"), Bitmap.CompressFormat.PNG, 400, 300);
        String tmp = new File(mFolder.getRoot(), "e.jpg").getPath();

        // Sample size 2 halves each side: 400x300 becomes 200x150, returned as {4, 150, 200} in
        // the same order as getMetaInfo.
        assertArrayEquals(new int[] {4, 150, 200}, mCallback.encodeImage2JpegFile(png, 2, tmp));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header of the written file, to confirm it is really a JPEG of the sampled
        // size and not just what the return value claims.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(tmp, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(200, options.outWidth);
        assertEquals(150, options.outHeight);
    }

    @Test
    public void encodeImage2JpegFileGivesNullOnBadArguments() throws IOException {
        String png = writeImage(mFolder.newFile("f.png"), Bitmap.CompressFormat.PNG, 8, 8);
        String tmp = new File(mFolder.getRoot(), "f.jpg").getPath();
        File text = mFolder.newFile("g.txt");
        Files.write(text.toPath(), "no image".getBytes("UTF-8"));

        // Null source, null target, an undecodable source and a target whose parent folder does
        // not exist all give null rather than an exception.
        assertNull(mCallback.encodeImage2JpegFile(null, 1, tmp));
        assertNull(mCallback.encodeImage2JpegFile(png, 1, null));
        assertNull(mCallback.encodeImage2JpegFile(text.getPath(), 1, tmp));
        assertNull(mCallback.encodeImage2JpegFile(png, 1,
                new File(mFolder.getRoot(), "missing/f.jpg").getPath()));
    }
}
