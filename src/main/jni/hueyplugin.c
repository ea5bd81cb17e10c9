/*
 * Native part of SemcResUtil: reads MetaData from an ISO base media file (MP4/3GPP).
 */
#define _FILE_OFFSET_BITS 64

#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define FOURCC(a, b, c, d) ((uint32_t) (a) << 24 | (uint32_t) (b) << 16 | (c) << 8 | (d))

/* What one trak tells. */
typedef struct {
    uint32_t handler;
    uint32_t format;
    uint32_t timescale;
    uint64_t duration;
    int width, height, profile, level;
    int channels, sampleRate, objectTypeIndication, audioBitrate, objectTypeId;
    uint32_t sampleCount;
    uint64_t sampleBytes;
} Track;

typedef struct {
    FILE *file;
    int64_t fileSize;
    int hasMoov;
    Track video, audio;
} Walk;

static uint32_t be16(const uint8_t *p) { return p[0] << 8 | p[1]; }
static uint32_t be32(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const uint8_t *p) { return (uint64_t) be32(p) << 32 | be32(p + 4); }

/* Reads the tag and the 1 to 4 byte size of the descriptor at *pos; 0 when it doesn't fit. */
static int readDescriptor(const uint8_t *p, size_t n, size_t *pos, int *tag, size_t *len)
{
    int i;
    if (*pos >= n) {
        return 0;
    }
    *tag = p[(*pos)++];
    *len = 0;
    for (i = 0; i < 4 && *pos < n; i++) {
        uint8_t b = p[(*pos)++];
        *len = *len << 7 | (b & 0x7f);
        if (!(b & 0x80)) {
            return *pos + *len <= n;
        }
    }
    return 0;
}

/* Reads count bits from bit *bit on; bits past n read as 0. */
static uint32_t readBits(const uint8_t *p, size_t n, size_t *bit, int count)
{
    uint32_t value = 0;
    for (; count > 0; count--, (*bit)++) {
        value = value << 1 | (*bit / 8 < n ? p[*bit / 8] >> (7 - *bit % 8) & 1 : 0);
    }
    return value;
}

/* DecoderSpecificInfo: the audio object type, and the channel configuration when it gives one. */
static void parseAudioSpecificConfig(const uint8_t *p, size_t n, Track *t)
{
    size_t bit = 0;
    int channels;
    t->objectTypeId = (int) readBits(p, n, &bit, 5);
    if (t->objectTypeId == 31) {
        t->objectTypeId = 32 + (int) readBits(p, n, &bit, 6);
    }
    if (readBits(p, n, &bit, 4) == 15) {
        readBits(p, n, &bit, 24);
    }
    channels = (int) readBits(p, n, &bit, 4);
    if (channels != 0) {
        t->channels = channels;
    }
}

/* esds payload: ES_Descriptor, holding DecoderConfigDescriptor, holding DecoderSpecificInfo. */
static void parseEsds(const uint8_t *p, size_t n, Track *t)
{
    size_t pos = 4, len;
    int tag;
    while (readDescriptor(p, n, &pos, &tag, &len)) {
        if (tag == 3 && len >= 3) {
            uint8_t flags = p[pos + 2];
            pos += 3;
            if (flags & 0x80) {
                pos += 2;
            }
            if ((flags & 0x40) && pos < n) {
                pos += 1 + p[pos];
            }
            if (flags & 0x20) {
                pos += 2;
            }
        } else if (tag == 4 && len >= 13) {
            t->objectTypeIndication = p[pos];
            t->audioBitrate = (int) be32(p + pos + 9);
            pos += 13;
        } else {
            if (tag == 5) {
                parseAudioSpecificConfig(p + pos, len, t);
            }
            pos += len;
        }
    }
}

/* Child boxes of a sample entry: avcC and esds. */
static void parseEntryChildren(const uint8_t *p, size_t n, Track *t)
{
    size_t pos = 0;
    while (pos + 8 <= n) {
        uint32_t size = be32(p + pos), type = be32(p + pos + 4);
        if (size < 8 || size > n - pos) {
            return;
        }
        if (type == FOURCC('a', 'v', 'c', 'C') && size >= 12) {
            t->profile = p[pos + 9];
            t->level = p[pos + 11];
        } else if (type == FOURCC('e', 's', 'd', 's')) {
            parseEsds(p + pos + 8, size - 8, t);
        }
        pos += size;
    }
}

static const char *videoMimeType(uint32_t format)
{
    switch (format) {
    case FOURCC('a', 'v', 'c', '1'):
    case FOURCC('a', 'v', 'c', '3'):
        return "video/avc";
    case FOURCC('m', 'p', '4', 'v'):
        return "video/mp4v-es";
    case FOURCC('s', '2', '6', '3'):
        return "video/3gpp";
    }
    return NULL;
}

static const char *audioMimeType(uint32_t format)
{
    switch (format) {
    case FOURCC('m', 'p', '4', 'a'):
        return "audio/mp4a-latm";
    case FOURCC('s', 'a', 'm', 'r'):
        return "audio/3gpp";
    case FOURCC('s', 'a', 'w', 'b'):
        return "audio/amr-wb";
    }
    return NULL;
}

/* stsd payload: the first sample entry. */
static void parseStsd(const uint8_t *p, size_t n, Track *t)
{
    size_t size;
    if (n < 16 || be32(p + 4) == 0) {
        return;
    }
    p += 8;
    size = be32(p);
    if (size < 16 || size > n - 8) {
        return;
    }
    t->format = be32(p + 4);
    if (videoMimeType(t->format) != NULL && size >= 86) {
        t->width = be16(p + 32);
        t->height = be16(p + 34);
        parseEntryChildren(p + 86, size - 86, t);
    } else if (audioMimeType(t->format) != NULL && size >= 36) {
        t->channels = be16(p + 24);
        t->sampleRate = be16(p + 32);
        parseEntryChildren(p + 36, size - 36, t);
    }
}

static void parseLeaf(uint32_t type, const uint8_t *p, size_t n, Track *t)
{
    if (type == FOURCC('h', 'd', 'l', 'r') && n >= 12) {
        t->handler = be32(p + 8);
    } else if (type == FOURCC('m', 'd', 'h', 'd') && n >= 20) {
        if (p[0] == 1 && n >= 32) {
            t->timescale = be32(p + 20);
            t->duration = be64(p + 24);
        } else if (p[0] == 0) {
            t->timescale = be32(p + 12);
            t->duration = be32(p + 16);
        }
    } else if (type == FOURCC('s', 't', 's', 'd')) {
        parseStsd(p, n, t);
    } else if (type == FOURCC('s', 't', 's', 'z') && n >= 12) {
        uint32_t i, sampleSize = be32(p + 4);
        t->sampleCount = be32(p + 8);
        if (sampleSize != 0) {
            t->sampleBytes = (uint64_t) sampleSize * t->sampleCount;
        } else {
            for (i = 0; i < t->sampleCount && 12 + 4 * (size_t) i + 4 <= n; i++) {
                t->sampleBytes += be32(p + 12 + 4 * (size_t) i);
            }
        }
    }
}

/* Walks the boxes between start and end; t is the trak being read, or NULL outside one. */
static void walk(Walk *w, int64_t start, int64_t end, Track *t)
{
    int64_t pos = start;
    uint8_t h[16];
    while (pos + 8 <= end) {
        uint64_t size;
        uint32_t type;
        int header = 8;
        if (fseeko(w->file, pos, SEEK_SET) != 0 || fread(h, 1, 8, w->file) != 8) {
            return;
        }
        size = be32(h);
        type = be32(h + 4);
        if (size == 1) {
            if (fread(h + 8, 1, 8, w->file) != 8) {
                return;
            }
            size = be64(h + 8);
            header = 16;
        } else if (size == 0) {
            size = (uint64_t) (w->fileSize - pos);
        }
        if (size < (uint64_t) header || size > (uint64_t) (end - pos)) {
            return;
        }
        if (type == FOURCC('m', 'o', 'o', 'v')) {
            w->hasMoov = 1;
            walk(w, pos + header, pos + size, NULL);
        } else if (type == FOURCC('t', 'r', 'a', 'k')) {
            Track track;
            memset(&track, 0, sizeof(track));
            walk(w, pos + header, pos + size, &track);
            if (track.handler == FOURCC('v', 'i', 'd', 'e') && w->video.handler == 0) {
                w->video = track;
            } else if (track.handler == FOURCC('s', 'o', 'u', 'n') && w->audio.handler == 0) {
                w->audio = track;
            }
        } else if (t != NULL && (type == FOURCC('m', 'd', 'i', 'a')
                || type == FOURCC('m', 'i', 'n', 'f') || type == FOURCC('s', 't', 'b', 'l'))) {
            walk(w, pos + header, pos + size, t);
        } else if (t != NULL && (type == FOURCC('h', 'd', 'l', 'r') || type == FOURCC('m', 'd', 'h', 'd')
                || type == FOURCC('s', 't', 's', 'd') || type == FOURCC('s', 't', 's', 'z'))) {
            size_t n = (size_t) (size - header);
            uint8_t *p = malloc(n ? n : 1);
            if (p == NULL || fread(p, 1, n, w->file) != n) {
                free(p);
                return;
            }
            parseLeaf(type, p, n, t);
            free(p);
        }
        pos += size;
    }
}

static uint64_t durationMillis(const Track *t)
{
    return t->timescale ? t->duration * 1000 / t->timescale : 0;
}

static void setInt(JNIEnv *env, jclass cls, jobject obj, const char *name, int value)
{
    jmethodID id = (*env)->GetMethodID(env, cls, name, "(I)V");
    (*env)->CallVoidMethod(env, obj, id, (jint) value);
}

static void setString(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *value)
{
    jmethodID id = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, obj, id, value ? (*env)->NewStringUTF(env, value) : NULL);
}

static int isIsoMimeType(const char *mimeType)
{
    return strcasecmp(mimeType, "video/mp4") == 0 || strcasecmp(mimeType, "video/3gpp") == 0
            || strcasecmp(mimeType, "audio/mp4") == 0 || strcasecmp(mimeType, "audio/3gpp") == 0;
}

JNIEXPORT jobject JNICALL Java_com_sonyericsson_dlna_hueyplugin_SemcResUtil_getMetaData(
        JNIEnv *env, jclass clazz, jstring locator, jstring mimeType)
{
    Walk w;
    const char *path, *mime;
    int isoMimeType;
    jclass cls;
    jobject metaData;
    const Track *v = &w.video, *a = &w.audio;

    if (locator == NULL || mimeType == NULL) {
        return NULL;
    }
    mime = (*env)->GetStringUTFChars(env, mimeType, NULL);
    isoMimeType = isIsoMimeType(mime);
    (*env)->ReleaseStringUTFChars(env, mimeType, mime);
    if (!isoMimeType) {
        return NULL;
    }

    memset(&w, 0, sizeof(w));
    path = (*env)->GetStringUTFChars(env, locator, NULL);
    w.file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, locator, path);
    if (w.file == NULL) {
        return NULL;
    }
    if (fseeko(w.file, 0, SEEK_END) == 0) {
        w.fileSize = ftello(w.file);
        walk(&w, 0, w.fileSize, NULL);
    }
    fclose(w.file);
    if (!w.hasMoov) {
        return NULL;
    }

    cls = (*env)->FindClass(env, "com/sonyericsson/dlna/hueyplugin/MetaData");
    metaData = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    setString(env, cls, metaData, "setVideoMimeType", videoMimeType(v->format));
    setInt(env, cls, metaData, "setWidth", v->width);
    setInt(env, cls, metaData, "setHeight", v->height);
    setInt(env, cls, metaData, "setProfile", v->profile);
    setInt(env, cls, metaData, "setLevel", v->level);
    setInt(env, cls, metaData, "setSampleCount", (int) v->sampleCount);
    setInt(env, cls, metaData, "setTimeScale", (int) v->timescale);
    if (v->duration != 0) {
        setInt(env, cls, metaData, "setVideoBitrate",
                (int) ((double) v->sampleBytes * 8 * v->timescale / v->duration));
    }
    (*env)->CallVoidMethod(env, metaData, (*env)->GetMethodID(env, cls, "setDuration", "(J)V"),
            (jlong) durationMillis(v->handler ? v : a));

    setString(env, cls, metaData, "setAudioMimeType", audioMimeType(a->format));
    setInt(env, cls, metaData, "setChannelCount", a->channels);
    setInt(env, cls, metaData, "setSampleRate", a->sampleRate);
    setInt(env, cls, metaData, "setObjectTypeIndication", a->objectTypeIndication);
    setInt(env, cls, metaData, "setAudioBitrate", a->audioBitrate);
    setInt(env, cls, metaData, "setObjectTypeId", a->objectTypeId);
    setInt(env, cls, metaData, "setFrameCount", (int) a->sampleCount);
    return metaData;
}
