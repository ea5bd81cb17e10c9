/*
 * Probes images, and video thumbnails reached through a special path, for their format, height and
 * width, and can re-encode them as JPEG files. getMetaInfo only reads headers, while
 * encodeImage2JpegFile decodes the picture, optionally downsampled, and writes it at quality 70 to
 * a temporary file the caller names. Both public methods get their pixels or bounds through the
 * private getBitmap. getBitmap either decodes a file directly or asks the MediaStore for a video
 * thumbnail, using the ContentResolver taken in the constructor. Both return an int array laid out
 * as format, height, width, or null when the input is rejected or the work fails.
 */
package com.sonyericsson.dlna.hueyplugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads image meta info and encodes images to jpeg files.
 */
public class DmsContentHandlerCallback {

    // Members
    private static final String TAG = "SemcHueyPlugin:" + DmsContentHandlerCallback.class.getSimpleName() + " ";

    /**
     * When true, each public call logs its arguments and the three result values at verbose level.
     */
    private static final boolean DEBUG = true;

    /**
     * array postion of META INFO
     */
    private static final int META_INFO_OFFSET_FORMAT = 0;
    /**
     * The result layout is format at 0, height at 1 and width at 2, so height always precedes
     * width in the returned arrays.
     */
    private static final int META_INFO_OFFSET_HEIGHT = 1;
    private static final int META_INFO_OFFSET_WIDTH = 2;
    /**
     * Size of every result array; it must stay one more than the highest index above.
     */
    private static final int META_INFO_OFF_SET_LENGTH = 3; // length

    /**
     * Mime type
     */
    private static final int MIMETYPE_IMAGE_UNKNOWN_FORMAT = 0x00;
    /**
     * Numeric format codes stored in slot 0; 0 means the decoder's MIME string was not found in
     * sMimeTypeMap.
     */
    private static final int MIMETYPE_IMAGE_BMP = 0x01;
    private static final int MIMETYPE_IMAGE_GIF = 0x02;
    private static final int MIMETYPE_IMAGE_ICO = 0x03;
    private static final int MIMETYPE_IMAGE_JPEG = 0x04;
    private static final int MIMETYPE_IMAGE_PNG = 0x05;
    private static final int MIMETYPE_IMAGE_WBMP = 0x06;

    /**
     * convert String mimetype to int mimetype
     */
    private static final Map<String, Integer> sMimeTypeMap = new HashMap<String, Integer>();
    static {
        // Keys must match the MIME strings BitmapFactory reports in outMimeType exactly; two
        // spellings map to the BMP code, and any string missing here, null included, leaves the
        // format at 0.
        sMimeTypeMap.put("image/jpeg", MIMETYPE_IMAGE_JPEG);
        sMimeTypeMap.put("image/png", MIMETYPE_IMAGE_PNG);
        sMimeTypeMap.put("image/x-ico", MIMETYPE_IMAGE_ICO);
        sMimeTypeMap.put("image/bmp", MIMETYPE_IMAGE_BMP);
        sMimeTypeMap.put("image/x-ms-bmp", MIMETYPE_IMAGE_BMP);
        sMimeTypeMap.put("image/vnd.wap.wbmp", MIMETYPE_IMAGE_WBMP);
        sMimeTypeMap.put("image/gif", MIMETYPE_IMAGE_GIF);
    }

    // quality value of convert jpge
    private static final int COMPRESS_QUALITY_VALUE = 70;

    // Handling the video thunbnails URIs
    private static final String PREFIX_VIDEO_THUMBNAIL = "/dlna/dms/video_thumbnalis/";
    /**
     * Counted from the end of the split path: 1 selects the last segment, which holds the numeric
     * video id.
     */
    private static final int PATH_IDX_MEDIA_ID = 1;

    /**
     * Stays null when the constructor gets no Context; only the video-thumbnail branch of
     * getBitmap uses it.
     */
    private ContentResolver mContentResolver = null;

    /**
     * Constructor
     * @param context
     */
    public DmsContentHandlerCallback(Context context) {
        if (context != null) {
            mContentResolver = context.getContentResolver();
        }
    }

    /**
     * get meta info of image
     * @param filePath
     * @return int[] meta data
     */
    public int[] getMetaInfo(String filePath) {
        if (DEBUG) {
            Log.v(TAG, "getMetaInfo() enter");
            Log.v(TAG, "getMetaInfo() filePath : " + filePath);
        }

        // A null path yields null, while for other paths the array is built from whatever the
        // decoder reports.
        if (filePath == null) {
            Log.e(TAG, "getMetaInfo : filePath is null");
            return null;
        }

        // initialize meta info
        int[] metaInfo = new int[META_INFO_OFF_SET_LENGTH];
        // format
        metaInfo[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_UNKNOWN_FORMAT;
        // height
        metaInfo[META_INFO_OFFSET_HEIGHT] = 0;
        // width
        metaInfo[META_INFO_OFFSET_WIDTH] = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder reads only the header and fills outMimeType,
        // outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        // Called only for its effect on options, so the returned Bitmap is dropped; for a
        // video-thumbnail path the bounds describe the MediaStore micro thumbnail, not the video
        // frame size.
        getBitmap(filePath, options);

        // check mime type
        String sMimeType = options.outMimeType;
        Integer mimeType = sMimeTypeMap.get(sMimeType);
        if (mimeType != null) {
            metaInfo[META_INFO_OFFSET_FORMAT] = mimeType;
        }
        // check height / width
        metaInfo[META_INFO_OFFSET_HEIGHT] = options.outHeight;
        metaInfo[META_INFO_OFFSET_WIDTH] = options.outWidth;

        if (DEBUG) {
            Log.v(TAG, "getMetaInfo() return format : " + metaInfo[META_INFO_OFFSET_FORMAT]);
            Log.v(TAG, "getMetaInfo() return height : " + metaInfo[META_INFO_OFFSET_HEIGHT]);
            Log.v(TAG, "getMetaInfo() return width : " + metaInfo[META_INFO_OFFSET_WIDTH]);
        }

        return metaInfo;
    }

    /**
     * get Bitmap object
     * @param path image absolute file path
     * @param opt options
     * @return Bitmap
     */
    private Bitmap getBitmap(final String path, BitmapFactory.Options opt) {
        Bitmap bitmap = null;

        // The video branch is taken when PREFIX_VIDEO_THUMBNAIL occurs anywhere in the path, not
        // only at its start; every other non-null path is decoded as an image file.
        if (path == null) {
            // Do nothing
        } else if (path.indexOf(PREFIX_VIDEO_THUMBNAIL) != -1) {

            // Get the media ID
            String[] parts = path.split("/");
            // Example: a path ending in /dlna/dms/video_thumbnalis/42 splits into segments whose
            // last is "42", giving id 42; a non-numeric last segment makes Long.valueOf throw
            // NumberFormatException.
            long id = Long.valueOf(parts[parts.length - PATH_IDX_MEDIA_ID]);

            // The bounds-only request from getMetaInfo passes the same options to the stored micro
            // thumbnail lookup, so the header fields land in the caller's options.
            if (opt.inJustDecodeBounds) {
                // Get bitmap for width height and mime type
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResolver, id,
                        MediaStore.Video.Thumbnails.MICRO_KIND, opt);
            } else {

                // Get the file path
                String videoFilePath = null;
                String[] proj = {MediaStore.Video.Media.DATA};
                // The video's file path is found by appending the id to the external video content
                // URI and reading its DATA column.
                Uri videoUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                // Get the cursor
                Cursor cursor = mContentResolver.query(videoUri,
                        proj, null, null, null);

                // Get the data (= path)
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is read; with no rows or a null cursor videoFilePath
                    // stays null.
                    cursor.moveToFirst();
                    videoFilePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                }

                // Close
                if (cursor != null) {
                    cursor.close();
                }

                // Builds a fresh micro-kind thumbnail from the video file; opt, and with it
                // inSampleSize, is not passed here, so the sample size does not change video
                // thumbnails.
                bitmap = ThumbnailUtils.createVideoThumbnail(videoFilePath, MediaStore.Video.Thumbnails.MICRO_KIND);
            }
        } else {
            // Ordinary images are decoded with the caller's options, giving either bounds only or
            // a sampled bitmap, depending on how they were set.
            bitmap = BitmapFactory.decodeFile(path, opt);
        }

        return bitmap;
    }

    /**
     * encode Image to jpeg file
     * @param filePath absolute file path
     * @param sampleSize sample size
     * @param tmpFilePath temporary file path
     * @return int[] meta info
     */
    public int[] encodeImage2JpegFile(final String filePath, int sampleSize, String tmpFilePath) {
        File file = null;
        OutputStream os = null;
        Bitmap bitmap = null;
        if (DEBUG) {
            Log.v(TAG, "encodeImage2JpegFile() enter");
            Log.v(TAG, "encodeImage2JpegFile() filePath : " + filePath);
            Log.v(TAG, "encodeImage2JpegFile() sampleSize : " + sampleSize);
            Log.v(TAG, "encodeImage2JpegFile() tmpFilePath : " + tmpFilePath);
        }

        // Both paths are required; null for either returns null before any decoding.
        if (filePath == null || tmpFilePath == null) {
            Log.e(TAG, "encodeImage2JpegFile : filePath or tmpFilePath are null");
            return null;
        }
        // initialize meta info
        int[] metaInfo = new int[META_INFO_OFF_SET_LENGTH];
        // format
        metaInfo[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_UNKNOWN_FORMAT;
        // height
        metaInfo[META_INFO_OFFSET_HEIGHT] = 0;
        // width
        metaInfo[META_INFO_OFFSET_WIDTH] = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize shrinks each dimension by the factor: a 4000 x 3000 image with sampleSize 4
        // decodes to about 1000 x 750, and those decoded sizes, not the source sizes, go into the
        // result.
        options.inSampleSize = sampleSize;

        try {

            bitmap = getBitmap(filePath, options);

            // A decode failure returns null; the finally block still runs but has nothing to
            // release.
            if (bitmap == null) {
                Log.e(TAG, "encodeImage2JpegFile() : can not decode bitmap.");
                return null;
            }
            // update meta info
            // make jpeg format
            metaInfo[META_INFO_OFFSET_FORMAT] = MIMETYPE_IMAGE_JPEG;
            // check height / width
            metaInfo[META_INFO_OFFSET_HEIGHT] = bitmap.getHeight();
            // The format is reported as JPEG whatever the source was, because the file written
            // below is JPEG.
            metaInfo[META_INFO_OFFSET_WIDTH] = bitmap.getWidth();

            // open output file
            file = new File(tmpFilePath);
            // false truncates any existing file at tmpFilePath instead of appending to it.
            os = new FileOutputStream(file, false);

            // Quality 70 on the 0 to 100 scale of Bitmap.compress.
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY_VALUE, os);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "encodeImage2JpegFile() :" + e.toString());
            return null;
        } catch (OutOfMemoryError e) {
            // A large image can exhaust the heap while decoding; that is reported as null instead
            // of being propagated.
            Log.e(TAG, "encodeImage2JpegFile() :" + e.toString());
            return null;
        } finally {
            // Runs on every exit, including the early returns, freeing the bitmap's pixel memory
            // and closing the stream.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "encodeImage2JpegFile() : " + e.toString());
                    // A failed close makes the method return null even after a successful
                    // compress, since this return replaces the one below.
                    return null;
                }
            }
        }

        if (DEBUG) {
            Log.v(TAG, "encodeImage2JpegFile() return format : " + metaInfo[META_INFO_OFFSET_FORMAT]);
            Log.v(TAG, "encodeImage2JpegFile() return height : " + metaInfo[META_INFO_OFFSET_HEIGHT]);
            Log.v(TAG, "encodeImage2JpegFile() return width : " + metaInfo[META_INFO_OFFSET_WIDTH]);
        }

        // The sizes returned match the pixels of the JPEG just written.
        return metaInfo;
    }
}
