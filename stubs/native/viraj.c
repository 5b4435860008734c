/*
 * Stand-in for libviraj, the device's MP4 muxer behind com.obtalin.video.Mp4Muxer (handle in its
 * `context` field). It writes a real minimal file: ftyp, then an mdat that takes the samples as
 * they come, and on closeFile the moov (an avc1/avcC video track, an mp4a/esds audio track, one
 * chunk a sample). Track timescale: the one given, 1000 when 0. Timestamps given with a sample are
 * milliseconds; a sample without one follows the last by 1024 ticks (audio) or a 30th of a second
 * (video). The boolean a video sample comes with marks a sync sample (every AAC frame is one).
 * openFileHandler rewrites a file that must exist already.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_obtalin_video_Mp4Muxer_##name

typedef struct { uint32_t off, size, dts; int sync; } sample;

typedef struct {
    int audio, timescale, w, h, channels, n, cap, asc_len, sps_len, pps_len;
    uint8_t asc[5], sps[256], pps[256];
    sample *s;
} track;

typedef struct {
    FILE *f;
    long mdat;
    int ntracks;
    track t[4];
} mp4;

typedef struct { uint8_t *b; size_t n, cap; } buf;

static void bytes(buf *b, const void *p, size_t n) {
    if (b->n + n > b->cap) b->b = realloc(b->b, b->cap = 2 * (b->n + n));
    if (p) memcpy(b->b + b->n, p, n);
    else memset(b->b + b->n, 0, n);
    b->n += n;
}

static void u8(buf *b, unsigned v) {
    uint8_t c = v;
    bytes(b, &c, 1);
}

static void u16(buf *b, unsigned v) {
    u8(b, v >> 8);
    u8(b, v);
}

static void u32(buf *b, uint32_t v) {
    u16(b, v >> 16);
    u16(b, v);
}

static size_t box(buf *b, const char *type) {
    size_t at = b->n;
    u32(b, 0);
    bytes(b, type, 4);
    return at;
}

static size_t fullbox(buf *b, const char *type, uint32_t version_flags) {
    size_t at = box(b, type);
    u32(b, version_flags);
    return at;
}

static void end(buf *b, size_t at) {
    uint32_t n = b->n - at;
    uint8_t be[4] = {n >> 24, n >> 16, n >> 8, n};
    memcpy(b->b + at, be, 4);
}

static void matrix(buf *b) {
    static const uint32_t m[9] = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    for (int i = 0; i < 9; i++) u32(b, m[i]);
}

static uint32_t delta(track *t, int i) {
    if (i + 1 < t->n) return t->s[i + 1].dts - t->s[i].dts;
    return i ? delta(t, i - 1) : t->audio ? 1024 : t->timescale / 30;
}

static uint32_t duration(track *t) {
    return t->n ? t->s[t->n - 1].dts + delta(t, t->n - 1) : 0;
}

static void stsd(buf *b, track *t) {
    size_t d = fullbox(b, "stsd", 0), e;
    u32(b, 1);
    e = box(b, t->audio ? "mp4a" : "avc1");
    bytes(b, NULL, 6);
    u16(b, 1); /* data reference */
    if (t->audio) {
        int dsi = 2 + t->asc_len, dc = 13 + dsi, es = 3 + 2 + dc + 3;
        bytes(b, NULL, 8);
        u16(b, t->channels);
        u16(b, 16);
        u32(b, 0);
        u32(b, (uint32_t) t->timescale << 16);
        size_t x = fullbox(b, "esds", 0);
        u8(b, 3), u8(b, es), u16(b, 0), u8(b, 0); /* ES_Descriptor */
        u8(b, 4), u8(b, dc), u8(b, 0x40), u8(b, 0x15); /* DecoderConfig: AAC, audio stream */
        bytes(b, NULL, 11); /* buffer size, max/avg bitrate */
        u8(b, 5), u8(b, t->asc_len), bytes(b, t->asc, t->asc_len);
        u8(b, 6), u8(b, 1), u8(b, 2); /* SLConfig: MP4 */
        end(b, x);
    } else {
        bytes(b, NULL, 16);
        u16(b, t->w);
        u16(b, t->h);
        u32(b, 0x480000);
        u32(b, 0x480000);
        u32(b, 0);
        u16(b, 1); /* frame count */
        bytes(b, NULL, 32);
        u16(b, 0x18);
        u16(b, 0xffff);
        size_t c = box(b, "avcC");
        u8(b, 1);
        bytes(b, t->sps + 1, 3); /* profile, compatibility, level */
        u8(b, 0xff); /* 4-byte NAL lengths */
        u8(b, 0xe0 | (t->sps_len > 0)), u16(b, t->sps_len), bytes(b, t->sps, t->sps_len);
        u8(b, t->pps_len > 0), u16(b, t->pps_len), bytes(b, t->pps, t->pps_len);
        end(b, c);
    }
    end(b, e);
    end(b, d);
}

static void trak(buf *b, track *t, int id) {
    size_t tr = box(b, "trak"), x, mdia, minf, stbl;
    uint32_t dur = duration(t), movie = (uint64_t) dur * 1000 / t->timescale;
    int runs = 0, syncs = 0;
    x = fullbox(b, "tkhd", 3); /* enabled, in movie */
    u32(b, 0), u32(b, 0), u32(b, id), u32(b, 0), u32(b, movie);
    bytes(b, NULL, 8);
    u16(b, 0), u16(b, 0), u16(b, t->audio ? 0x100 : 0), u16(b, 0);
    matrix(b);
    u32(b, (uint32_t) t->w << 16), u32(b, (uint32_t) t->h << 16);
    end(b, x);
    mdia = box(b, "mdia");
    x = fullbox(b, "mdhd", 0);
    u32(b, 0), u32(b, 0), u32(b, t->timescale), u32(b, dur), u16(b, 0x55c4), u16(b, 0); /* und */
    end(b, x);
    x = fullbox(b, "hdlr", 0);
    u32(b, 0), bytes(b, t->audio ? "soun" : "vide", 4), bytes(b, NULL, 12);
    bytes(b, t->audio ? "SoundHandler" : "VideoHandler", 13);
    end(b, x);
    minf = box(b, "minf");
    x = t->audio ? fullbox(b, "smhd", 0) : fullbox(b, "vmhd", 1);
    bytes(b, NULL, t->audio ? 4 : 8);
    end(b, x);
    x = box(b, "dinf");
    size_t dref = fullbox(b, "dref", 0);
    u32(b, 1);
    end(b, fullbox(b, "url ", 1)); /* media in this file */
    end(b, dref);
    end(b, x);
    stbl = box(b, "stbl");
    stsd(b, t);
    x = fullbox(b, "stts", 0);
    u32(b, 0);
    for (int i = 0, j; i < t->n; i = j, runs++) {
        for (j = i + 1; j < t->n && delta(t, j) == delta(t, i); j++) continue;
        u32(b, j - i), u32(b, delta(t, i));
    }
    memcpy(b->b + x + 12, (uint8_t[4]) {runs >> 24, runs >> 16, runs >> 8, runs}, 4);
    end(b, x);
    for (int i = 0; i < t->n; i++) syncs += t->s[i].sync;
    if (syncs < t->n) {
        x = fullbox(b, "stss", 0);
        u32(b, syncs);
        for (int i = 0; i < t->n; i++) if (t->s[i].sync) u32(b, i + 1);
        end(b, x);
    }
    x = fullbox(b, "stsc", 0);
    u32(b, 1), u32(b, 1), u32(b, 1), u32(b, 1);
    end(b, x);
    x = fullbox(b, "stsz", 0);
    u32(b, 0), u32(b, t->n);
    for (int i = 0; i < t->n; i++) u32(b, t->s[i].size);
    end(b, x);
    x = fullbox(b, "stco", 0);
    u32(b, t->n);
    for (int i = 0; i < t->n; i++) u32(b, t->s[i].off);
    end(b, x);
    end(b, stbl);
    end(b, minf);
    end(b, mdia);
    end(b, tr);
}

static jint close_file(mp4 *m) {
    buf b = {0};
    uint32_t dur = 0;
    long size;
    size_t moov;
    if (!m || !m->f) return -1;
    fseek(m->f, 0, SEEK_END);
    size = ftell(m->f) - m->mdat;
    for (int i = 0; i < m->ntracks; i++) {
        uint32_t d = (uint64_t) duration(&m->t[i]) * 1000 / m->t[i].timescale;
        if (d > dur) dur = d;
    }
    moov = box(&b, "moov");
    size_t x = fullbox(&b, "mvhd", 0);
    u32(&b, 0), u32(&b, 0), u32(&b, 1000), u32(&b, dur), u32(&b, 0x10000), u16(&b, 0x100);
    bytes(&b, NULL, 10);
    matrix(&b);
    bytes(&b, NULL, 24);
    u32(&b, m->ntracks + 1);
    end(&b, x);
    for (int i = 0; i < m->ntracks; i++) trak(&b, &m->t[i], i + 1);
    end(&b, moov);
    fwrite(b.b, 1, b.n, m->f);
    fseek(m->f, m->mdat, SEEK_SET);
    fwrite((uint8_t[4]) {size >> 24, size >> 16, size >> 8, size}, 1, 4, m->f);
    fclose(m->f);
    m->f = NULL;
    free(b.b);
    return 0;
}

static mp4 *ctx(JNIEnv *env, jobject o, jfieldID *f) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "context", "J");
    if (f) *f = id;
    return (mp4 *) (intptr_t) (*env)->GetLongField(env, o, id);
}

static track *get(JNIEnv *env, jobject self, jint i) {
    mp4 *m = ctx(env, self, NULL);
    return m && i >= 0 && i < m->ntracks ? &m->t[i] : NULL;
}

static jint add(JNIEnv *env, jobject self, int audio, int timescale, int a, int b) {
    mp4 *m = ctx(env, self, NULL);
    track *t;
    if (!m || m->ntracks == 4) return -1;
    t = &m->t[m->ntracks];
    t->audio = audio;
    t->timescale = timescale > 0 ? timescale : 1000;
    t->w = audio ? 0 : a;
    t->h = audio ? 0 : b;
    t->channels = audio ? a : 0;
    return m->ntracks++;
}

static jint put_sample(JNIEnv *env, jobject self, jint i, jbyteArray data, jint size, jboolean sync, int ms) {
    mp4 *m = ctx(env, self, NULL);
    track *t = get(env, self, i);
    sample *s;
    jbyte *p;
    if (!t || !m->f || size > (*env)->GetArrayLength(env, data)) return -1;
    if (size <= 0) return 0;
    if (t->n == t->cap) t->s = realloc(t->s, (t->cap = t->cap * 2 + 64) * sizeof *t->s);
    s = &t->s[t->n];
    s->off = ftell(m->f);
    s->size = size;
    s->sync = t->audio || sync; /* every AAC frame is a sync sample */
    s->dts = ms >= 0 ? (uint64_t) ms * t->timescale / 1000 : t->n ? t->s[t->n - 1].dts + delta(t, t->n - 1) : 0;
    if (t->n && s->dts <= t->s[t->n - 1].dts) s->dts = t->s[t->n - 1].dts + 1;
    t->n++;
    p = (*env)->GetByteArrayElements(env, data, NULL);
    fwrite(p, 1, size, m->f);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return 0;
}

static jint start(JNIEnv *env, jobject self, jbyteArray path, int must_exist) {
    mp4 *m = ctx(env, self, NULL);
    char p[4096] = {0};
    jsize n = (*env)->GetArrayLength(env, path);
    if (!m || m->f || n >= (jsize) sizeof p) return -1;
    (*env)->GetByteArrayRegion(env, path, 0, n, (jbyte *) p);
    if ((must_exist && access(p, F_OK)) || !(m->f = fopen(p, "wb"))) return -1;
    static const uint8_t ftyp[] = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                                   'i', 's', 'o', 'm', 'a', 'v', 'c', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
    fwrite(ftyp, 1, sizeof ftyp, m->f);
    m->mdat = 24;
    return 0;
}

JNIEXPORT jint FN(create)(JNIEnv *env, jobject self) {
    jfieldID f;
    mp4 *m = ctx(env, self, &f);
    if (m) return 0;
    (*env)->SetLongField(env, self, f, (jlong) (intptr_t) calloc(1, sizeof(mp4)));
    return 0;
}

JNIEXPORT jint FN(createFileHandler)(JNIEnv *env, jobject self, jbyteArray path) {
    return start(env, self, path, 0);
}

JNIEXPORT jint FN(openFileHandler)(JNIEnv *env, jobject self, jbyteArray path) {
    return start(env, self, path, 1);
}

JNIEXPORT jint FN(addVideoTrack)(JNIEnv *env, jobject self, jint timescale, jint w, jint h) {
    return add(env, self, 0, timescale, w, h);
}

JNIEXPORT jint FN(addAudioTrack)(JNIEnv *env, jobject self, jint timescale, jint channels) {
    return add(env, self, 1, timescale, channels, 0);
}

/* the config's own length: 2 bytes, 5 when the rate is written out (index 15) */
JNIEXPORT jint FN(addAudioSpecificConfig)(JNIEnv *env, jobject self, jint i, jbyteArray cfg) {
    track *t = get(env, self, i);
    uint8_t c[2];
    if (!t || !t->audio || (*env)->GetArrayLength(env, cfg) < 2) return -1;
    (*env)->GetByteArrayRegion(env, cfg, 0, 2, (jbyte *) c);
    t->asc_len = ((c[0] & 7) << 1 | c[1] >> 7) == 15 ? 5 : 2;
    if ((*env)->GetArrayLength(env, cfg) < t->asc_len) return -1;
    (*env)->GetByteArrayRegion(env, cfg, 0, t->asc_len, (jbyte *) t->asc);
    return 0;
}

static jint param_set(JNIEnv *env, jobject self, jint i, jbyteArray set, int pps) {
    track *t = get(env, self, i);
    jsize n = (*env)->GetArrayLength(env, set);
    if (!t || t->audio || n > 256) return -1;
    (*env)->GetByteArrayRegion(env, set, 0, n, (jbyte *) (pps ? t->pps : t->sps));
    *(pps ? &t->pps_len : &t->sps_len) = n;
    return 0;
}

JNIEXPORT jint FN(addVideoH264SequenceParameterSet)(JNIEnv *env, jobject self, jint i, jbyteArray sps) {
    return param_set(env, self, i, sps, 0);
}

JNIEXPORT jint FN(addVideoH264PictureParameterSet)(JNIEnv *env, jobject self, jint i, jbyteArray pps) {
    return param_set(env, self, i, pps, 1);
}

JNIEXPORT jint FN(writeTrackSample)(JNIEnv *env, jobject self, jint i, jbyteArray data, jint size, jboolean sync) {
    return put_sample(env, self, i, data, size, sync, -1);
}

JNIEXPORT jint FN(writeTrackSampleWithTimestamp)(JNIEnv *env, jobject self, jint i, jbyteArray data, jint size,
                                                 jboolean sync, jint ms) {
    return put_sample(env, self, i, data, size, sync, ms < 0 ? 0 : ms);
}

JNIEXPORT jint FN(closeFile)(JNIEnv *env, jobject self) {
    return close_file(ctx(env, self, NULL));
}

JNIEXPORT jint FN(close)(JNIEnv *env, jobject self) {
    jfieldID f;
    mp4 *m = ctx(env, self, &f);
    if (!m) return 0;
    if (m->f) close_file(m);
    for (int i = 0; i < m->ntracks; i++) free(m->t[i].s);
    free(m);
    (*env)->SetLongField(env, self, f, 0);
    return 0;
}
