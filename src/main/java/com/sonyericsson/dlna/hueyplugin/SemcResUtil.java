/*
 * Works out the DLNA protocolInfo strings and resolution attributes that describe a media file,
 * based on its MIME type and, for some types, on details read from the file. generateResAttrsList
 * is the entry point. It sorts the MIME type with isAudio, isVideo or isImage. For MP4 video it
 * calls the native getMetaData and then generatePnValue, which picks a profile name through the
 * isCIF15, isCIF30, isSD and isHD checks, each built on getFrameRate. For JPEG it reads image
 * bounds through BitmapFactory. Every entry it returns carries a string built by
 * generateProtocolInfo. The static blocks fill the three playable-type lists and load the native
 * library before getMetaData can be called.
 */
package com.sonyericsson.dlna.hueyplugin;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provides convenient methods to generate proper ContentFeature TV sends back
 * with document browsing.
 */
public class SemcResUtil {
    /**
     * Log tag for the warning that generateResAttrsList writes when a JPEG's dimensions cannot be
     * read.
     */
    private static final String TAG = "SemcResUtil";
    
    /**
     * Defines MIME TYPEs used for resources.
     */
    public static class MIME_TYPE {

        /**
         * The only MIME type for which generateProtocolInfo writes DLNA.ORG_OP=00 instead of 01;
         * the match ignores case.
         */
        public static final String AUDIO_L16 = "audio/L16";

        public static final String AUDIO_MP3 = "audio/mpeg";

        public static final String AUDIO_MP4 = "audio/mp4";

        public static final String AUDIO_3GPP = "audio/3gpp";

        public static final String AUDIO_MSWMA = "audio/x-ms-wma";

        /**
         * Compared with the audio MIME type reported by MetaData, not with the file's MIME type,
         * in generatePnValue.
         */
        public static final String AUDIO_AAC = "audio/mp4a-latm";

        /**
         * Holds the same string as AUDIO_3GPP; generatePnValue's AMR branch compares against
         * AUDIO_3GPP.
         */
        public static final String AUDIO_AMR = "audio/3gpp";

        public static final String AUDIO_AMR_WB = "audio/amr-wb";

        public static final String VIDEO_MP4 = "video/mp4";

        public static final String VIDEO_3GPP = "video/3gpp";

        public static final String VIDEO_MSWMV = "video/x-ms-wmv";

        /**
         * Compared with MetaData's video MIME type in generatePnValue; both AVC branches need it.
         */
        public static final String VIDEO_AVC = "video/avc";

        public static final String IMAGE_JPEG = "image/jpeg";

        public static final String IMAGE_PNG = "image/png";

        public static final String IMAGE_GIF = "image/gif";

        public static final String IMAGE_BMP = "image/bmp";

        /**
         * When a file has this type, generateResAttrsList adds a second entry that uses IMAGE_BMP.
         */
        public static final String IMAGE_MSBMP = "image/x-ms-bmp";
    }

    /**
     * Defines AV FORMAT PROFILE.
     */
    public static class AV_FORMAT_PROFILE {

        public static final String MPEG4_P2_3GPP_SP_L0B_AAC = "MPEG4_P2_3GPP_SP_L0B_AAC";

        public static final String MPEG4_P2_3GPP_SP_L0B_AMR = "MPEG4_P2_3GPP_SP_L0B_AMR";

        public static final String MPEG4_P2_MP4_SP_L2_AAC = "MPEG4_P2_MP4_SP_L2_AAC";

        public static final String MPEG4_P2_MP4_SP_L2_AMR = "MPEG4_P2_MP4_SP_L2_AMR";

        public static final String MPEG4_P2_MP4_SP_AAC = "MPEG4_P2_MP4_SP_AAC";

        public static final String MPEG4_P2_MP4_SP_HEAAC = "MPEG4_P2_MP4_SP_HEAAC";

        public static final String MPEG4_P2_MP4_SP_VGA_AAC = "MPEG4_P2_MP4_SP_VGA_AAC";

        public static final String MPEG4_P2_MP4_SP_VGA_HEAAC = "MPEG4_P2_MP4_SP_VGA_HEAAC";

        public static final String AVC_MP4_BL_CIF15_AAC = "AVC_MP4_BL_CIF15_AAC";

        /**
         * Chosen when the combined audio and video bitrate is at most 350000; generateResAttrsList
         * then also lists the resource under the 520 name.
         */
        public static final String AVC_MP4_BL_CIF15_AAC_350 = "AVC_MP4_BL_CIF15_AAC_350";

        /**
         * Chosen for combined bitrates above 350000 and up to 520000.
         */
        public static final String AVC_MP4_BL_CIF15_AAC_520 = "AVC_MP4_BL_CIF15_AAC_520";

        public static final String AVC_MP4_BL_CIF15_AMR = "AVC_MP4_BL_CIF15_AMR";

        public static final String AVC_MP4_BL_L2_CIF30_AAC = "AVC_MP4_BL_L2_CIF30_AAC";

        public static final String AVC_MP4_BL_L3_SD_AAC = "AVC_MP4_BL_L3_SD_AAC";

        public static final String AVC_MP4_BL_L31_HD_AAC = "AVC_MP4_BL_L31_HD_AAC";

        public static final String AVC_MP4_BL_L32_HD_AAC = "AVC_MP4_BL_L32_HD_AAC";

        public static final String AVC_MP4_BL_L3L_SD_AAC = "AVC_MP4_BL_L3L_SD_AAC";

        public static final String AVC_MP4_HP_HD_AAC = "AVC_MP4_HP_HD_AAC";

        public static final String AVC_MP4_MP_HD_1080i_AAC = "AVC_MP4_MP_HD_1080i_AAC";

        public static final String AVC_MP4_MP_HD_720p_AAC = "AVC_MP4_MP_HD_720p_AAC";

        public static final String AVC_MP4_MP_SD_AAC_LC = "AVC_MP4_MP_SD_AAC_LC";

        public static final String WMVSPML_BASE = "WMVSPML_BASE";

    }

    /**
     * Defines IMAGE FORMAT PROFILE.
     */
    public static class IMAGE_FORMAT_PROFILE {

        /**
         * Given to JPEGs of at most 640x480, and to the CI=1 extra entries of every larger JPEG
         * tier.
         */
        public static final String JPEG_SM = "JPEG_SM";

        public static final String JPEG_MED = "JPEG_MED";

        public static final String JPEG_LRG = "JPEG_LRG";

        public static final String JPEG_TN = "JPEG_TN";

        public static final String JPEG_SM_ICO = "JPEG_SM_ICO";

        public static final String JPEG_LRG_ICO = "JPEG_LRG_ICO";

        public static final String PNG_TN = "PNG_TN";

        public static final String PNG_LRG = "PNG_LRG";

        public static final String PNG_SM_ICO = "PNG_SM_ICO";

        public static final String PNG_LRG_ICO = "PNG_LRG_ICO";

        public static final String GIF_LRG = "GIF_LRG";

        // Image without a DLNA profile
        public static final String INVALID = "";
    }


    /**
     * Defines AUDIO FORMAT PROFILE.
     */
    public static class AUDIO_FORMAT_PROFILE {

        public static final String AMR_3GPP = "AMR_3GPP";

        public static final String AMR_WBplus = "AMR_WBplus";

        /**
         * Profile name that generateResAttrsList gives to audio/mpeg files.
         */
        public static final String MP3 = "MP3";

        public static final String LPCM = "LPCM";

        public static final String MP3X = "MP3X";

        /**
         * Profile name that generateResAttrsList gives to audio/mp4 files.
         */
        public static final String AAC_ISO_320 = "AAC_ISO_320";

        public static final String HEAAC_L2_ISO_320 = "HEAAC_L2_ISO_320";

        public static final String HEAAC_L3_ISO_320 = "HEAAC_L3_ISO_320";

        public static final String HEAACv2_L2_ISO_320 = "HEAACv2_L2_ISO_320";

        public static final String WMABASE = "WMABASE";

    }

    /**
     * isSupportedAudio lowercases its argument with the default locale before calling contains, so
     * every entry here must be lowercase to be matched.
     */
    public static final List<String> AUDIO_PLAYABLE_MIME_TYPE_LIST = 
        new ArrayList<String>();
    
    /**
     * Lookup set for isSupportedVideo; entries are compared with a lowercased MIME type, so they
     * must stay lowercase.
     */
    public static final List<String> VIDEO_PLAYABLE_MIME_TYPE_LIST =
        new ArrayList<String>();
    
    /**
     * Lookup set for isSupportedImage and, through it, for the extra JPEG_SM entry that
     * generateResAttrsList adds to non-JPEG images.
     */
    public static final List<String> IMAGE_PLAYABLE_MIME_TYPE_LIST =
        new ArrayList<String>();
    
    static {
        // Only membership is tested, so the order of these additions has no effect.
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MP3);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MP4);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_3GPP);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/wav");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.AUDIO_MSWMA);
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/amr");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/amr-wb");
        // isAudio accepts this type explicitly even though it has no "audio" prefix, so
        // isSupportedAudio can match it.
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("application/ogg");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/aac");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/midi");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/sp_midi");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/imelody");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/x-mpegurl");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("audio/x-scpls");
        AUDIO_PLAYABLE_MIME_TYPE_LIST.add("application/vnd.ms-wpl");

        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_MP4);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_3GPP);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.VIDEO_MSWMV);
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/vnd.sony.mnv");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/3gpp2");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("video/x-ms-asf");
        VIDEO_PLAYABLE_MIME_TYPE_LIST.add("application/vnd.ms-wpl");

        // Every type in this list except image/jpeg gets the extra JPEG_SM entry in
        // generateResAttrsList.
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_JPEG);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_PNG);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_GIF);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add(MIME_TYPE.IMAGE_MSBMP);
        IMAGE_PLAYABLE_MIME_TYPE_LIST.add("image/vnd.wap.wbmp");

    }

    static {
        // getMetaData is implemented by the native library
        System.loadLibrary("hueyplugin");
    }

    /**
     * getFrameRate divides the duration by this value, turning milliseconds into seconds before
     * dividing the sample count by it.
     */
    private static final BigDecimal TIME_SCALE = new BigDecimal(1000);

    /**
     * First field of every protocolInfo string, followed by ":*:" and the MIME type.
     */
    private static final String HTTP_GET = "http-get";

    // Audio attributes
    private static final int AUDIO_OBJECT_TYPE_AAC_BASE = 1;

    /**
     * The AAC branches of generatePnValue accept object type 1 or this value; the
     * AVC_MP4_MP_SD_AAC_LC rule accepts only this value.
     */
    private static final int AUDIO_OBJECT_TYPE_AAC_LC = 2;

    // Video attributes
    private static final int VIDEO_PROFILE_BASELINE = 66;

    /**
     * Compared with MetaData.getProfile() to choose the second profile branch of generatePnValue.
     */
    private static final int VIDEO_PROFILE_MAIN = 77;

    private static final int VIDEO_PROFILE_HIGH = 100;

    /**
     * Levels are integers with the decimal point removed, so level 1.3 is compared as 13. The
     * CIF15 rules use the half-open range from 10 up to, but not including, 13.
     */
    private static final int VIDEO_LEVEL_1_0 = 10;

    private static final int VIDEO_LEVEL_1_3 = 13;

    private static final int VIDEO_LEVEL_2_0 = 20;

    private static final int VIDEO_LEVEL_3_0 = 30;

    private static final int VIDEO_LEVEL_3_1 = 31;

    private static final int VIDEO_LEVEL_3_2 = 32;

    private static final int VIDEO_LEVEL_4_0 = 40;

    /**
     * Frame-rate limits are compared with getFrameRate's result, which is rounded to two decimals
     * before it is turned into a float.
     */
    private static final float FRAME_RATE_15P = 15;

    private static final float FRAME_RATE_18P = 18;

    private static final float FRAME_RATE_20P = 20;

    private static final float FRAME_RATE_25P = 25;

    private static final float FRAME_RATE_26P = 26;

    /**
     * After two-decimal rounding, a measured rate of 29.97 passes the check against this limit,
     * while 29.98 fails it.
     */
    private static final float FRAME_RATE_2997P = 29.97003F;

    private static final float FRAME_RATE_30P = 30;

    private static final float FRAME_RATE_60P = 60;

    /**
     * A measured 59.94 passes the check against this limit, but an exact 60.00 fails it. So in
     * isHD a 1920x1080 file at 60 fps does not qualify.
     */
    private static final float FRAME_RATE_60I = 59.94006F;

    /**
     * Passed as ciValue, so it becomes DLNA.ORG_CI=1. generateResAttrsList uses it only for the
     * extra JPEG entries that have no resolution.
     */
    public static final String BOOLEAN_TRUE = "1";

    public static final String BOOLEAN_FALSE = "0";

    /**
     * Written only when a non-empty profile name is given, and always followed by the ";"
     * delimiter.
     */
    private static final String PN_PARAM = "DLNA.ORG_PN=";
    
    private static final String OP_PARAM_DELIM = ";";

    private static final String OP_PARAM = "DLNA.ORG_OP=";

    /**
     * Ends the OP parameter so that the CI parameter can follow it.
     */
    private static final String CI_PARAM_DELIM = ";";

    private static final String CI_PARAM = "DLNA.ORG_CI=";

    /**
     * Generates protocol info string corresponding with given MIME type and all other arguments.
     * @param mimeType MIME type of the resource.
     * @param pnValue DLNA profile name associated with the resource.
     * @param ciValue CI_PARAM value.
     * @return generated protocol info string.
     */
    public static String generateProtocolInfo(String mimeType, String pnValue, String ciValue) {
        // Example: ("audio/mpeg", "MP3", "0") gives
        // "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0". ("image/jpeg",
        // "JPEG_SM", "1") gives "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM;DLNA.ORG_CI=1".
        StringBuffer protocolInfo = new StringBuffer();

        protocolInfo.append(HTTP_GET).append(":");
        protocolInfo.append("*").append(":");

        // mimeType must not be null: for a non-image type it is dereferenced a few lines below.
        protocolInfo.append(mimeType).append(":");

        // Without a profile name the string goes straight to OP or CI. Example:
        // "http-get:*:image/png:DLNA.ORG_CI=0".
        if (pnValue != null && pnValue.length() > 0) {
            protocolInfo.append(PN_PARAM).append(pnValue);
            protocolInfo.append(OP_PARAM_DELIM);
        }

        // OP parameter is only added for non-image resources
        if (!isImage(mimeType)) {

            // The match ignores case, so "AUDIO/L16" also gets OP 00.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_L16)) {
                // No seek support
                protocolInfo.append(OP_PARAM).append("00");
            } else {
                // Byte-range seek support
                protocolInfo.append(OP_PARAM).append("01");
            }
            // CI always comes last. The text before it ends either with ":" or with the ";"
            // written after PN or OP.
            protocolInfo.append(CI_PARAM_DELIM);
        }

        // A null or empty ciValue becomes "0", so the string always ends with a CI value.
        if (ciValue != null && ciValue.length() > 0) {
            protocolInfo.append(CI_PARAM).append(ciValue);
        } else {
            protocolInfo.append(CI_PARAM).append("0");
        }

        return protocolInfo.toString();
    }


    /**
     * Generates video or image resolution for given width and height.
     * @param width
     * @param height
     * @return String representation of resolution. E.g. "800x600".
     */
    private static String generateResolution(int width, int height) {

        // No checks on the input: (-1, -1) gives "-1x-1", and the JPEG branch of
        // generateResAttrsList relies on exactly that.
        return width + "x" + height;
    }

    /**
     * Gets image resolution from a file.
     * @param locator filepath.
     * @return BitmapFactory.Options which includes resolution information.
     */
    private static BitmapFactory.Options getImageInfo(String locator) {
        // With inJustDecodeBounds, decodeFile reads only the header into outWidth and outHeight
        // and returns no pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Presetting -1 makes a null locator, which skips decoding, show up as negative dimensions
        // to the caller.
        options.outWidth = -1;
        options.outHeight = -1;
        if (null != locator) {
            BitmapFactory.decodeFile(locator, options);
        }

        return options;
    }

    /**
     * Generates ContentFeature for given a file.
     * @param locator filepath of the resource.
     * @param mimeType MIME type of the resource.
     * @return List of ContentFeature associated with the resource.
     */
    public static List<SemcResAttrs> generateResAttrsList(String locator, String mimeType) {
        // Returns an empty list when mimeType is null or is not audio, video or image. Otherwise
        // the first entry describes the file as it is, and any further entries follow it.
        ArrayList<SemcResAttrs> resAttrsList = new ArrayList<SemcResAttrs>();
        SemcResAttrs resAttrs = null;

        // Map MIME Type and ProtocolInfo first
        if (isAudio(mimeType)) {
            // Only audio/mpeg and audio/mp4 get a profile name, matched ignoring case. Any other
            // audio type, for example audio/x-ms-wma, gets one entry without DLNA.ORG_PN.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_MP3)) {
                resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, AUDIO_FORMAT_PROFILE.MP3,
                        BOOLEAN_FALSE), null);
            } else if (mimeType.equalsIgnoreCase(MIME_TYPE.AUDIO_MP4)) {
                resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                        AUDIO_FORMAT_PROFILE.AAC_ISO_320, BOOLEAN_FALSE), null);

            } else {
                resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                        null);
            }
            resAttrsList.add(resAttrs);
        } else if (isVideo(mimeType)) {
            // Only video/mp4 is probed through the native metadata call. Other video types get
            // just the profile-less entry added after this block.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.VIDEO_MP4)) {
                // Both a null metadata result and a null profile name are handled: generatePnValue
                // returns null, and the width and height stay at -1.
                MetaData metadata = getMetaData(locator, mimeType);
                String pnValue = generatePnValue(metadata);
                String resolution = null;
                int width = -1;
                int height = -1;
                if (null != metadata) {
                    width = metadata.getWidth();
                    height = metadata.getHeight();
                }
                
                // A resolution is attached only when both dimensions are positive; otherwise null
                // is passed.
                if (width > 0 && height > 0) {
                    resolution = generateResolution(width, height);
                }
                resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, pnValue, BOOLEAN_FALSE),
                        resolution);
                resAttrsList.add(resAttrs);

                // A total bitrate of at most 350000 also meets the 520000 bound, so the same
                // resource is listed under both profile names, sharing the resolution.
                if (pnValue != null && pnValue.equals(AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_350)) {
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_520, BOOLEAN_FALSE), resolution);
                    resAttrsList.add(resAttrs);
                }

            }

            // Always offer the resource without a profile name as well
            resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE), null);
            // For video/mp4 the list ends with two or three entries; for other video types this is
            // the only entry.
            resAttrsList.add(resAttrs);
        } else if (isImage(mimeType)) {
            // JPEG size tiers. For example, 640x480 gives one JPEG_SM entry; 800x600 gives
            // JPEG_MED plus a JPEG_SM entry with CI 1; 3000x2000 gives JPEG_LRG plus MED and SM
            // entries with CI 1; 5000x3000 gives a profile-less entry plus LRG, MED and SM entries
            // with CI 1.
            if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_JPEG)) {
                BitmapFactory.Options options = getImageInfo(locator);
                // The test needs both dimensions to be negative. If only one is negative, say -1
                // by 300, it falls through to the first size tier, because -1 is within every
                // bound.
                if (options.outWidth < 0 && options.outHeight < 0) {
                    // No profile name is given, and the resolution is the literal "-1x-1".
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, null,
                            BOOLEAN_FALSE), generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    
                    Log.w(TAG, "outWidth and outHeight are negative values...");
                } else if (options.outWidth <= 640 && options.outHeight <= 480) {
                    // Fits within 640x480, so the file itself gets JPEG_SM and no smaller CI=1
                    // entries follow.
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_FALSE), generateResolution(
                            options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                } else if (options.outWidth <= 1024 && options.outHeight <= 768) {
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_MED, BOOLEAN_FALSE), generateResolution(
                            options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    
                    // Entries with CI=1 name a smaller profile and carry no resolution; only the
                    // first entry has the real dimensions.
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);                      
                } else if (options.outWidth <= 4096 && options.outHeight <= 4096) {
                    // Up to 4096 in each dimension, the file itself is named JPEG_LRG, followed by
                    // MED and SM entries with CI=1.
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_LRG, BOOLEAN_FALSE), generateResolution(
                            options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_MED, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);

                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);                      
                } else {
                    // Above 4096 in either dimension, the file itself gets no profile name, and
                    // then all three named sizes follow with CI=1.
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, null, 
                            BOOLEAN_FALSE), generateResolution(options.outWidth, options.outHeight));
                    resAttrsList.add(resAttrs);
                    
                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_LRG, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);

                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_MED, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);

                    resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType,
                            IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);
                }
            } else {
                // A non-JPEG image first gets one entry with its own MIME type and no profile
                // name.
                resAttrs = new SemcResAttrs(generateProtocolInfo(mimeType, null, BOOLEAN_FALSE),
                        null);
                resAttrsList.add(resAttrs);
                
                // image/x-ms-bmp is listed a second time under the image/bmp MIME type, matched
                // ignoring case.
                if (mimeType.equalsIgnoreCase(MIME_TYPE.IMAGE_MSBMP)) {
                    resAttrs = new SemcResAttrs(generateProtocolInfo(MIME_TYPE.IMAGE_BMP, 
                        null, BOOLEAN_FALSE), null);
                    resAttrsList.add(resAttrs);
                }
                
                // For a listed non-JPEG type such as image/png, an image/jpeg entry named JPEG_SM
                // with CI=1 is added last.
                if (isSupportedImage(mimeType)) {
                    resAttrs = new SemcResAttrs(generateProtocolInfo(MIME_TYPE.IMAGE_JPEG,
                            IMAGE_FORMAT_PROFILE.JPEG_SM, BOOLEAN_TRUE), null);
                    resAttrsList.add(resAttrs);
                }
            }
        }

        return resAttrsList;
    }

    /**
     * Generates a DLNA profile name from MetaData.
     * @param metaData
     * @return DLNA profile name.
     */
    static String generatePnValue(MetaData metaData) {
        // Returns null when no rule matches, and the caller then leaves DLNA.ORG_PN out. Only AVC
        // video with either AAC or 3gpp audio can produce a name.
        String pnValue = null;
        
        if (metaData == null) {
            return pnValue;
        }

        String audioMimeType = metaData.getAudioMimeType();
        String videoMimeType = metaData.getVideoMimeType();
        // Unlike the file's MIME type, the metadata MIME types are compared with case-sensitive
        // equals.
        if (videoMimeType != null && videoMimeType.equals(MIME_TYPE.VIDEO_AVC) &&
            audioMimeType != null && audioMimeType.equals(MIME_TYPE.AUDIO_AAC)) {
            int profile = metaData.getProfile();
            int level = metaData.getLevel();
            int objectTypeId = metaData.getObjectTypeId();
            // Inside the baseline branch the level tests run in order, and the first match wins.
            // The AAC_BASE-only rule at the end is reached only when every earlier test fails.
            if (profile == VIDEO_PROFILE_BASELINE && 
                (objectTypeId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                objectTypeId == AUDIO_OBJECT_TYPE_AAC_LC)) {
                // Levels 10, 11 and 12 qualify here. The frame size and rate must also pass
                // isCIF15.
                if (level >= VIDEO_LEVEL_1_0 && 
                    level < VIDEO_LEVEL_1_3 && isCIF15(metaData)) {
                    int channelCount = metaData.getChannelCount();
                    int audioBitRate = metaData.getAudioBitrate();
                    // Estimate the audio bitrate from sample rate and channel count if unknown
                    if (audioBitRate <= 0) {
                        int samplingRate = metaData.getSampleRate();
                        if (samplingRate > 0 && channelCount > 0) {
                            audioBitRate = 6 * samplingRate * channelCount;
                        }
                    }
                    
                    int videoBitRate = metaData.getVideoBitrate();
                    
                    // Stays -1 unless both audio and video bitrates are known
                    int videoPlusAudioBitRate = -1;
                    // If either bitrate is still zero or negative, the total stays -1 and this
                    // CIF15 case leaves pnValue null.
                    if (audioBitRate > 0 && videoBitRate > 0) {
                        videoPlusAudioBitRate = audioBitRate + videoBitRate;
                    }
                    
                    // if the total bitrate is known, generate correct pnValue
                    if (videoPlusAudioBitRate > 0) {
                        // Example: 64000 audio plus 256000 video gives 320000, which is within
                        // 350000, so the 350 name is chosen. A total above 600000 sets no name.
                        if (videoPlusAudioBitRate <= 350 * 1000) {
                            pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_350;
                        } else if (videoPlusAudioBitRate <= 520 * 1000) {
                            pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC_520;
                        } else if (videoPlusAudioBitRate <= 600 * 1000) {
                               pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AAC;
                           }
                       }
                } else if (level == VIDEO_LEVEL_1_3 && isHD(metaData)) {
                    // Level 13 with an HD-sized frame gets the L31 HD name, just as level 30 HD
                    // and level 31 HD do below.
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                } else if (level == VIDEO_LEVEL_2_0 && isCIF30(metaData)) {
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L2_CIF30_AAC;
                } else if (level == VIDEO_LEVEL_3_0) {
                    if (isSD(metaData)) {
                        // At level 30 the SD test comes first. An SD-sized file therefore gets the
                        // SD name, even though isHD's first tier would also accept sizes up to
                        // 640x480.
                        pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L3_SD_AAC;
                    } else if (isHD(metaData)) {
                        pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                    } 
                } else if (level == VIDEO_LEVEL_3_1 && isHD(metaData)) {
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L31_HD_AAC;
                } else if (level == VIDEO_LEVEL_3_2 && isHD(metaData)) {
                    // Only level 32 maps to the L32 HD name.
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L32_HD_AAC;
                } else if (level <= VIDEO_LEVEL_3_0 && isSD(metaData) && 
                    objectTypeId == AUDIO_OBJECT_TYPE_AAC_BASE) {
                    // Reached, for example, at level 20 when the frame fails isCIF30 but passes
                    // isSD, provided the audio object type is 1.
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_L3L_SD_AAC;
                }
                
            } else if (profile == VIDEO_PROFILE_MAIN && 
                       (objectTypeId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                       objectTypeId == AUDIO_OBJECT_TYPE_AAC_LC)) {
                // Main profile accepts AAC object type 1 or 2, and then chooses by level: 31 gives
                // 720p, 32 or 40 gives 1080i, and 30 with SD size and object type 2 gives the SD
                // name.
                if ((level == VIDEO_LEVEL_3_1) && isHD(metaData)) {
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_MP_HD_720p_AAC;
                } else if ((level == VIDEO_LEVEL_3_2 || 
                           level == VIDEO_LEVEL_4_0) && isHD(metaData)) {
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_MP_HD_1080i_AAC;
                } else if (objectTypeId == AUDIO_OBJECT_TYPE_AAC_LC && 
                           level == VIDEO_LEVEL_3_0 && isSD(metaData)) {
                    pnValue = AV_FORMAT_PROFILE.AVC_MP4_MP_SD_AAC_LC;
                }
            } else if (profile == VIDEO_PROFILE_HIGH && 
                       (objectTypeId == AUDIO_OBJECT_TYPE_AAC_BASE ||
                       objectTypeId == AUDIO_OBJECT_TYPE_AAC_LC) && isHD(metaData)) {
                // High profile checks no level; any HD-sized file with AAC object type 1 or 2 gets
                // this name.
                pnValue = AV_FORMAT_PROFILE.AVC_MP4_HP_HD_AAC;
            }
        } else if (videoMimeType != null && videoMimeType.equals(MIME_TYPE.VIDEO_AVC) &&
                   audioMimeType != null && audioMimeType.equals(MIME_TYPE.AUDIO_3GPP)) {
            // The AVC-with-3gpp-audio branch checks only level and CIF15 size; profile and bitrate
            // are not examined.
            int level = metaData.getLevel();
            if (level >= VIDEO_LEVEL_1_0 && level < VIDEO_LEVEL_1_3 && isCIF15(metaData)) {
                pnValue = AV_FORMAT_PROFILE.AVC_MP4_BL_CIF15_AMR;
            }
        }

        return pnValue;
    }

    /**
     * Checks if the MetaData satisfies requirement for CIF at 15fps.
     * @param metaData MetaData to be checked.
     * @return true if the MetaData satisfies requirement for CIF at 15fps.
     */
    private static boolean isCIF15(MetaData metaData) {
        // The tiers trade size against rate, and the first match wins. For example, 320x240 at 20
        // fps passes the third tier, but at 25 fps it fails them all, since only heights up to 180
        // allow 26 fps. An unknown frame rate fails every tier.
        float frameRate = getFrameRate(metaData);
        int width = metaData.getWidth();
        int height = metaData.getHeight();

        if (width <= 240 && height <= 180 && frameRate <= FRAME_RATE_30P) {
            return true;
        } else if (width <= 320 && height <= 180 && frameRate <= FRAME_RATE_26P) {
            return true;
        } else if (width <= 320 && height <= 240 && frameRate <= FRAME_RATE_20P) {
            return true;
        } else if (width <= 352 && height <= 240 && frameRate <= FRAME_RATE_18P) {
            return true;
        } else if (width <= 352 && height <= 288 && frameRate <= FRAME_RATE_15P) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the MetaData satisfies requirement for CIF[352x288]x30fps.
     * @param metaData MetaData to be checked.
     * @return true if the MetaData satisfies requirement for CIF[352x288]x30fps.
     */
    private static boolean isCIF30(MetaData metaData) {
        float frameRate = getFrameRate(metaData);
        int width = metaData.getWidth();
        int height = metaData.getHeight();

        // A single tier: up to 352x288 at no more than 30 fps. An unknown rate, which is
        // Integer.MAX_VALUE, fails.
        if (width <= 352 && height <= 288 && frameRate <= FRAME_RATE_30P) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the MetaData satisfies requirement for SD[720x480]x30fps.
     * @param metaData MetaData to be checked.
     * @return true if the MetaData satisfies requirement for SD[720x480]x30fps.
     */
    private static boolean isSD(MetaData metaData) {
        float frameRate = getFrameRate(metaData);
        int width = metaData.getWidth();
        int height = metaData.getHeight();

        // Example: 720x480 at 29.97 fps fails the first tier on width and passes the second.
        // 720x576 at 30 fps fails all three tiers.
        if (width <= 640 && height <= 480 && frameRate <= FRAME_RATE_30P) {
            return true;
        } else if (width <= 720 && height <= 480 && frameRate <= FRAME_RATE_2997P) {
            return true;
        } else if (width <= 720 && height <= 576 && frameRate <= FRAME_RATE_25P) {
            return true;
        }
        return false;
    }

    /**
     * Checks if the MetaData satisfies requirement for HD[1920x1080]x60fps.
     * @param metaData MetaData to be checked.
     * @return true if the MetaData satisfies requirement for HD[1920x1080]x60fps.
     */
    private static boolean isHD(MetaData metaData) {
        float frameRate = getFrameRate(metaData);
        int width = metaData.getWidth();
        int height = metaData.getHeight();

        // Example: 1280x720 at 60 fps passes the second tier. 1920x1080 at 60.00 fps fails,
        // because the third tier allows at most 59.94006.
        if (width <= 640 && height <= 480 && frameRate <= FRAME_RATE_60P) {
            return true;
        } else if (width <= 1280 && height <= 720 && frameRate <= FRAME_RATE_60P) {
            return true;
        } else if (width <= 1920 && height <= 1080 && frameRate <= FRAME_RATE_60I) {
            return true;
        }
        return false;
    }

    /**
     * Calculates frame rate from MetaData.
     * @param metaData MetaData for calculation.
     * @return frame rate.
     */
    private static float getFrameRate(MetaData metaData) {
        // Starts at Integer.MAX_VALUE, so a null metadata or a duration that cannot be used yields
        // a rate that fails every size and rate check.
        BigDecimal frameRate = new BigDecimal(Integer.MAX_VALUE);

        if (null != metaData) {
            BigDecimal sampleCount;
            BigDecimal duration;

            sampleCount = new BigDecimal(metaData.getSampleCount());
            duration = new BigDecimal(metaData.getDuration());

            // divide by time scale
            try {
                // Converts the duration from milliseconds to seconds, kept to 2 decimals and
                // rounded half up. For example, 30000 becomes 30.00.
                duration = duration.divide(TIME_SCALE, 2, RoundingMode.HALF_UP);

                // divide by duration
                if (duration.intValue() != 0) {
                    // Example: 1000 samples over 33.37 s is about 29.967, which rounds half-up to
                    // 29.97.
                    frameRate = sampleCount.divide(duration, 2, RoundingMode.HALF_UP);
                }
            } catch (ArithmeticException e) {
                // frame rate stays at Integer.MAX_VALUE when it could not be calculated.
            }
        }

        // Converting the Integer.MAX_VALUE default gives a float of about 2.147E9.
        return frameRate.floatValue();
    }

    /**
     * Retrieves MetaData as specific MIME type from a file.
     * @param locator absolute filepath of resource.
     * @param mimeType MIME type for retrieving.
     * @return MetaData corresponding with given MIME type.
     */
    public static native MetaData getMetaData(String locator, String mimeType);
    
    /**
     * Checks if MIME type is audio.
     * @param mimeType MIME type for checking.
     * @return true if MIME type is audio.
     */
    public static final boolean isAudio(String mimeType) {
        // Null gives false. Any type starting with "audio" counts, as do application/ogg and
        // application/vnd.ms-wpl, regardless of case.
        return mimeType != null &&
        (mimeType.toLowerCase(Locale.getDefault()).startsWith("audio") ||
         mimeType.toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/ogg") || mimeType
                .toLowerCase(Locale.getDefault()).equalsIgnoreCase("application/vnd.ms-wpl"));
    }

    /**
     * Checks if MIME type is video.
     * @param mimeType MIME type for checking.
     * @return true if MIME type is video.
     */
    public static final boolean isVideo(String mimeType) {
        // Null gives false; otherwise true for any type that starts with "video", whatever its
        // case.
        return mimeType != null && mimeType.toLowerCase(Locale.getDefault()).startsWith("video");
    }

    /**
     * Checks if MIME type is image.
     * @param mimeType MIME type for checking.
     * @return true if MIME type is image.
     */
    public static final boolean isImage(String mimeType) {
        // Null gives false. The result also decides whether generateProtocolInfo writes the OP
        // parameter.
        return mimeType != null && mimeType.toLowerCase(Locale.getDefault()).startsWith("image");
    }
    
    /**
     * Both conditions are needed: the type must start with "image" and its lowercase form must be
     * in the image list. So "IMAGE/PNG" matches, but an unlisted type such as image/bmp does not.
     */
    public static final boolean isSupportedImage(String mimeType) {
        return isImage(mimeType)
                && IMAGE_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
    }
    
    /**
     * Requires a "video" prefix as well as membership in the list, compared in lowercase.
     */
    public static final boolean isSupportedVideo(String mimeType) {
        return isVideo(mimeType)
                && VIDEO_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
    }
    
    /**
     * Requires isAudio as well as membership in the audio list, compared in lowercase with the
     * default locale.
     */
    public static final boolean isSupportedAudio(String mimeType) {
        return isAudio(mimeType)
                && AUDIO_PLAYABLE_MIME_TYPE_LIST.contains(mimeType.toLowerCase(Locale.getDefault()));
    }
}
