/*
 * Stand-in for libriraj, the device's H.264 encoder, AAC encoder and FLV muxer behind
 * com.obtalin.video.H264Encoder, AacEncoder and FlvMuxer (handles in their `context` fields).
 * Nothing is compressed. The H.264 encoder writes one NAL a frame (Annex-B or 4-byte length
 * prefix, SPS/PPS ahead of key frames when headers repeat), sized by the bitrate's share of a
 * frame (three shares for a key frame, at most half the picture), its bytes sampled from the
 * picture; a key frame every keyint_max frames; SPS/PPS are a baseline pair built from
 * width/height. The AAC encoder writes an ADTS frame for every 1024 samples a channel, its payload
 * sized by the bitrate, and gives the AudioSpecificConfig of its object type, rate and channels.
 * The FLV muxer writes the tag bodies an RTMP stream carries (VIDEODATA/AUDIODATA header, AVC
 * decoder configuration record, AAC sequence header, packets, the ADTS header dropped); as its
 * callers pass them, the input comes first and the output buffer last.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) JNICALL Java_com_obtalin_video_##cls##_##name

static jfieldID ctx_field(JNIEnv *env, jobject o) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "context", "J");
}

static void *ctx(JNIEnv *env, jobject o) {
    return (void *) (intptr_t) (*env)->GetLongField(env, o, ctx_field(env, o));
}

static void set_ctx(JNIEnv *env, jobject o, void *p) {
    (*env)->SetLongField(env, o, ctx_field(env, o), (jlong) (intptr_t) p);
}

static jint close_ctx(JNIEnv *env, jobject o) {
    free(ctx(env, o));
    set_ctx(env, o, NULL);
    return 0;
}

/* MSB-first bit writer for the parameter sets and the AudioSpecificConfig */
typedef struct { uint8_t b[64]; int n; } bits;

static void put(bits *w, unsigned v, int n) {
    while (n--) {
        if (v >> n & 1) w->b[w->n >> 3] |= 0x80 >> (w->n & 7);
        w->n++;
    }
}

static void ue(bits *w, unsigned v) {
    int n = 0;
    while ((v + 1) >> (n + 1)) n++;
    put(w, 0, n);
    put(w, v + 1, n + 1);
}

/* ends the RBSP (stop bit, alignment) and escapes it into a NAL unit; gives the NAL's size */
static int nal(bits *w, uint8_t *out) {
    int len, k = 0, zeros = 0;
    put(w, 1, 1);
    len = (w->n + 7) >> 3;
    for (int i = 0; i < len; i++) {
        if (zeros >= 2 && w->b[i] <= 3) {
            out[k++] = 3;
            zeros = 0;
        }
        out[k++] = w->b[i];
        zeros = w->b[i] ? 0 : zeros + 1;
    }
    return k;
}

/* ---- H264Encoder ---- */

typedef struct {
    int w, h, bitrate, fps_num, fps_den, level, refs, keymax, annexb, repeat;
    unsigned frame;
    uint8_t sps[80], pps[16];
    int sps_len, pps_len;
} h264;

static void headers(h264 *e) {
    int mbw = (e->w + 15) / 16, mbh = (e->h + 15) / 16, mbs = mbw * mbh;
    int cr = (mbw * 16 - e->w) / 2, cb = (mbh * 16 - e->h) / 2;
    bits s = {{0}}, p = {{0}};
    put(&s, 0x67, 8);
    put(&s, 66, 8); /* baseline */
    put(&s, 0xc0, 8); /* constraint_set0/1 */
    put(&s, e->level ? e->level : mbs <= 1620 ? 30 : mbs <= 3600 ? 31 : mbs <= 8192 ? 40 : 51, 8);
    ue(&s, 0); /* sps id */
    ue(&s, 0); /* log2_max_frame_num - 4 */
    ue(&s, 2); /* pic_order_cnt_type */
    ue(&s, e->refs);
    put(&s, 0, 1);
    ue(&s, mbw - 1);
    ue(&s, mbh - 1);
    put(&s, 3, 2); /* frame_mbs_only, direct_8x8_inference */
    put(&s, cr || cb, 1);
    if (cr || cb) {
        ue(&s, 0);
        ue(&s, cr);
        ue(&s, 0);
        ue(&s, cb);
    }
    put(&s, 0, 1); /* no VUI */
    e->sps_len = nal(&s, e->sps);
    put(&p, 0x68, 8);
    ue(&p, 0); /* pps id */
    ue(&p, 0); /* sps id */
    put(&p, 0, 2); /* CAVLC, no bottom_field_pic_order */
    ue(&p, 0); /* slice groups - 1 */
    ue(&p, 0); /* l0 refs - 1 */
    ue(&p, 0); /* l1 refs - 1 */
    put(&p, 0, 3); /* weighted pred/bipred */
    ue(&p, 0); /* pic_init_qp - 26 */
    ue(&p, 0); /* pic_init_qs - 26 */
    ue(&p, 0); /* chroma_qp_index_offset */
    put(&p, 4, 3); /* deblocking control present */
    e->pps_len = nal(&p, e->pps);
}

/* a start code, or the NAL's length */
static int prefix(h264 *e, uint8_t *o, int len) {
    for (int k = 0; k < 4; k++) o[k] = e->annexb ? k == 3 : len >> (24 - 8 * k);
    return 4;
}

static jint encode(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jbyteArray param) {
    h264 *e = ctx(env, self);
    jsize inl = (*env)->GetArrayLength(env, in), outl = (*env)->GetArrayLength(env, out);
    int n = 0;
    jbyte key;
    long size;
    uint8_t *i, *o;
    if (!e) return -1;
    key = e->frame % e->keymax == 0;
    headers(e);
    size = (long) e->bitrate * e->fps_den / (8L * e->fps_num) * (key ? 3 : 1);
    if (key && e->repeat) n = 8 + e->sps_len + e->pps_len;
    if (size > inl / 2) size = inl / 2; /* a compressed frame: at most half its picture */
    if (size > outl - n - 4) size = outl - n - 4;
    if (size < 2) return -1;
    e->frame++;
    i = (uint8_t *) (*env)->GetByteArrayElements(env, in, NULL);
    o = (uint8_t *) (*env)->GetByteArrayElements(env, out, NULL);
    if (n) {
        n = prefix(e, o, e->sps_len);
        memcpy(o + n, e->sps, e->sps_len);
        n += e->sps_len;
        n += prefix(e, o + n, e->pps_len);
        memcpy(o + n, e->pps, e->pps_len);
        n += e->pps_len;
    }
    n += prefix(e, o + n, size);
    o[n] = key ? 0x65 : 0x41; /* IDR / non-IDR slice */
    for (long k = 1; k < size; k++) o[n + k] = i[k * inl / size] | 1; /* no zero byte: no start code */
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *) i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, (jbyte *) o, 0);
    if ((*env)->GetArrayLength(env, param) > 0) (*env)->SetByteArrayRegion(env, param, 0, 1, &key);
    return n + size;
}

JNIEXPORT jint FN(H264Encoder, create)(JNIEnv *env, jobject self, jint w, jint h) {
    h264 *e;
    if (w <= 0 || h <= 0 || !(e = calloc(1, sizeof *e))) return -1;
    free(ctx(env, self));
    e->w = w;
    e->h = h;
    e->bitrate = w * h * 3; /* ~0.1 bit a pixel at 30 fps, until setBitrate */
    e->fps_num = 25;
    e->fps_den = 1;
    e->refs = 1;
    e->keymax = 250;
    e->annexb = e->repeat = 1;
    set_ctx(env, self, e);
    return 0;
}

#define SET(cls, T, name, type, field, cond) \
    JNIEXPORT jint FN(cls, name)(JNIEnv *env, jobject self, type v) { \
        T *c = ctx(env, self); \
        return c && (cond) ? c->field = v, 0 : -1; \
    }

/* settings that only steer a real rate control or coder: accepted */
#define ACCEPT(cls, name, type) \
    JNIEXPORT jint FN(cls, name)(JNIEnv *env, jobject self, type v) { \
        return ctx(env, self) ? 0 : -1; \
    }

SET(H264Encoder, h264, setIdc, jint, level, v >= 0)
SET(H264Encoder, h264, setBitrate, jint, bitrate, v > 0)
SET(H264Encoder, h264, setInterFrameReference, jint, refs, v >= 0 && v <= 16)
SET(H264Encoder, h264, setKeyFrameIntervalMax, jint, keymax, v > 0)
SET(H264Encoder, h264, setAnnexB, jboolean, annexb, 1)
SET(H264Encoder, h264, setRepeatHeaders, jboolean, repeat, 1)
ACCEPT(H264Encoder, setPictureQuanlity, jint)
ACCEPT(H264Encoder, setPreset, jint)
ACCEPT(H264Encoder, setKeyFrameIntervalMin, jint)

JNIEXPORT jint FN(H264Encoder, setFramePerSecond)(JNIEnv *env, jobject self, jint num, jint den) {
    h264 *e = ctx(env, self);
    if (!e || num <= 0 || den <= 0) return -1;
    e->fps_num = num;
    e->fps_den = den;
    return 0;
}

JNIEXPORT jint FN(H264Encoder, encodeInterleaved)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out,
                                                  jbyteArray param) {
    return encode(env, self, in, out, param);
}

JNIEXPORT jint FN(H264Encoder, encode)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jbyteArray ints,
                                       jbyteArray floats, jbyteArray bools) {
    return encode(env, self, in, out, bools);
}

/* no frame is held back (no lookahead, no B-frames): nothing to flush */
JNIEXPORT jint FN(H264Encoder, flush)(JNIEnv *env, jobject self, jbyteArray out, jbyteArray param) {
    jbyte no = 0;
    if ((*env)->GetArrayLength(env, param) > 0) (*env)->SetByteArrayRegion(env, param, 0, 1, &no);
    return ctx(env, self) ? 0 : -1;
}

JNIEXPORT jint FN(H264Encoder, close)(JNIEnv *env, jobject self) {
    return close_ctx(env, self);
}

static jint param_set(JNIEnv *env, jobject self, jbyteArray dst, int pps) {
    h264 *e = ctx(env, self);
    int len;
    if (!e) return -1;
    headers(e);
    len = pps ? e->pps_len : e->sps_len;
    if (!dst) return len;
    if ((*env)->GetArrayLength(env, dst) < len) return -1;
    (*env)->SetByteArrayRegion(env, dst, 0, len, (jbyte *) (pps ? e->pps : e->sps));
    return len;
}

JNIEXPORT jint FN(H264Encoder, getSequenceParameterSet)(JNIEnv *env, jobject self, jbyteArray sps) {
    return param_set(env, self, sps, 0);
}

JNIEXPORT jint FN(H264Encoder, getPictureParameterSet)(JNIEnv *env, jobject self, jbyteArray pps) {
    return param_set(env, self, pps, 1);
}

JNIEXPORT jint FN(H264Encoder, getSequenceParameterSetSize)(JNIEnv *env, jobject self) {
    return param_set(env, self, NULL, 0);
}

JNIEXPORT jint FN(H264Encoder, getPictureParameterSetSize)(JNIEnv *env, jobject self) {
    return param_set(env, self, NULL, 1);
}

/* ---- AacEncoder ---- */

typedef struct { int channels, rate, bitrate, aot, held; } aac;

static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

static int rate_index(int rate) {
    int i = 0;
    while (i < 13 && rates[i] != rate) i++;
    return i < 13 ? i : 15;
}

/* takes `samples` (a channel) of 16-bit PCM; writes an ADTS frame for every 1024 gathered */
static jint aac_run(JNIEnv *env, aac *a, jbyteArray in, int samples, jbyteArray out) {
    int size = 7 + (int) ((long) a->bitrate * 1024 / (8L * a->rate)), n = 0, total = samples * a->channels;
    int outl = (*env)->GetArrayLength(env, out);
    int16_t *pcm = in ? (*env)->GetPrimitiveArrayCritical(env, in, NULL) : NULL;
    uint8_t *o = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (a->held += samples; a->held >= 1024 && n + size <= outl; a->held -= 1024) {
        bits h = {{0}};
        put(&h, 0xfff1, 16); /* sync word, MPEG-4, no CRC */
        put(&h, a->aot - 1, 2);
        put(&h, rate_index(a->rate), 4);
        put(&h, a->channels, 4);
        put(&h, 0, 4);
        put(&h, size, 13);
        put(&h, 0x7ff, 11); /* variable bitrate */
        put(&h, 0, 2); /* one raw data block */
        memcpy(o + n, h.b, 7);
        for (int i = 7; i < size; i++) o[n + i] = total ? pcm[(long) i * total / size] >> 8 : 0;
        n += size;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, o, 0);
    if (pcm) (*env)->ReleasePrimitiveArrayCritical(env, in, pcm, JNI_ABORT);
    return n;
}

JNIEXPORT jint FN(AacEncoder, create)(JNIEnv *env, jobject self, jint channels) {
    aac *a;
    if (channels < 1 || channels > 7 || !(a = calloc(1, sizeof *a))) return -1;
    free(ctx(env, self));
    a->channels = channels;
    a->rate = 44100;
    a->bitrate = 64000;
    a->aot = 2; /* AAC LC */
    set_ctx(env, self, a);
    return 0;
}

SET(AacEncoder, aac, setInputSamplerate, jint, rate, v > 0)
SET(AacEncoder, aac, setBitrate, jint, bitrate, v > 0)
SET(AacEncoder, aac, setAudioObjectType, jint, aot, v > 0 && v < 31)
ACCEPT(AacEncoder, setSBR, jboolean)

JNIEXPORT jint FN(AacEncoder, encodeInterleaved)(JNIEnv *env, jobject self, jbyteArray in, jint frames,
                                                 jbyteArray out) {
    aac *a = ctx(env, self);
    int max;
    if (!a || frames < 0) return -1;
    max = (*env)->GetArrayLength(env, in) / 2 / a->channels;
    return aac_run(env, a, in, frames < max ? frames : max, out);
}

/* inputLen in bytes; the bytes taken go to bytesUsed as a little-endian int */
JNIEXPORT jint FN(AacEncoder, encode)(JNIEnv *env, jobject self, jbyteArray in, jbyteArray out, jint len,
                                      jbyteArray used) {
    aac *a = ctx(env, self);
    int max, frames;
    if (!a || len < 0) return -1;
    max = (*env)->GetArrayLength(env, in);
    frames = (len < max ? len : max) / 2 / a->channels;
    if ((*env)->GetArrayLength(env, used) >= 4) {
        int32_t n = frames * 2 * a->channels;
        (*env)->SetByteArrayRegion(env, used, 0, 4, (jbyte *) &n);
    }
    return aac_run(env, a, in, frames, out);
}

/* pads what is held to a last frame */
JNIEXPORT jint FN(AacEncoder, flush)(JNIEnv *env, jobject self, jbyteArray out) {
    aac *a = ctx(env, self);
    if (!a) return -1;
    if (!a->held) return 0;
    a->held = 1024;
    return aac_run(env, a, NULL, 0, out);
}

JNIEXPORT jint FN(AacEncoder, getAudioSpecificConfig)(JNIEnv *env, jobject self, jbyteArray dst) {
    aac *a = ctx(env, self);
    bits w = {{0}};
    int len;
    if (!a) return -1;
    put(&w, a->aot, 5);
    put(&w, rate_index(a->rate), 4);
    if (rate_index(a->rate) == 15) put(&w, a->rate, 24);
    put(&w, a->channels, 4);
    put(&w, 0, 3); /* 1024-sample frames, no core coder, no extension */
    len = (w.n + 7) >> 3;
    if ((*env)->GetArrayLength(env, dst) < len) return -1;
    (*env)->SetByteArrayRegion(env, dst, 0, len, (jbyte *) w.b);
    return len;
}

JNIEXPORT jint FN(AacEncoder, close)(JNIEnv *env, jobject self) {
    return close_ctx(env, self);
}

/* ---- FlvMuxer: context is 1 while open ---- */

/* writes head then len bytes of src from `from` into dst; gives the tag body's size, or -1 */
static jint tag(JNIEnv *env, jobject self, const uint8_t *head, int hl, jbyteArray src, int from, int len,
               jbyteArray dst) {
    if (!ctx(env, self) || len < 0 || from + len > (*env)->GetArrayLength(env, src)
        || hl + len > (*env)->GetArrayLength(env, dst)) return -1;
    jbyte *o = (*env)->GetByteArrayElements(env, dst, NULL);
    memcpy(o, head, hl);
    (*env)->GetByteArrayRegion(env, src, from, len, o + hl);
    (*env)->ReleaseByteArrayElements(env, dst, o, 0);
    return hl + len;
}

JNIEXPORT jint FN(FlvMuxer, create)(JNIEnv *env, jobject self) {
    set_ctx(env, self, (void *) 1);
    return 0;
}

JNIEXPORT jint FN(FlvMuxer, close)(JNIEnv *env, jobject self) {
    set_ctx(env, self, NULL);
    return 0;
}

JNIEXPORT jint FN(FlvMuxer, writeAvcSequenceHeader)(JNIEnv *env, jobject self, jbyteArray sps, jint sl,
                                                    jbyteArray pps, jint pl, jbyteArray dst) {
    uint8_t h[80 + 8];
    int n;
    if (sl < 4 || sl > 80 || pl < 0 || sl > (*env)->GetArrayLength(env, sps)) return -1;
    memcpy(h, (uint8_t[]) {0x17, 0, 0, 0, 0, 1}, 6); /* key frame AVC, sequence header, cts 0, version 1 */
    (*env)->GetByteArrayRegion(env, sps, 0, sl, (jbyte *) h + 13);
    memcpy(h + 6, h + 14, 3); /* profile, compatibility, level */
    memcpy(h + 9, (uint8_t[]) {0xff, 0xe1, sl >> 8, sl}, 4); /* 4-byte NAL lengths, one SPS */
    n = 13 + sl;
    h[n++] = 1;
    h[n++] = pl >> 8;
    h[n++] = pl;
    return tag(env, self, h, n, pps, 0, pl, dst);
}

JNIEXPORT jint FN(FlvMuxer, writeVideoTag)(JNIEnv *env, jobject self, jbyteArray frame, jint len, jboolean key,
                                           jint ts, jbyteArray dst) {
    uint8_t h[5] = {key ? 0x17 : 0x27, 1}; /* AVC NALU, cts 0 (no B-frames) */
    return tag(env, self, h, 5, frame, 0, len, dst);
}

JNIEXPORT jint FN(FlvMuxer, writeAacSequenceHeader)(JNIEnv *env, jobject self, jbyteArray asc, jint len,
                                                    jbyteArray dst) {
    uint8_t h[2] = {0xaf, 0}; /* AAC, 44 kHz/16-bit/stereo as FLV fixes for AAC */
    return tag(env, self, h, 2, asc, 0, len, dst);
}

/* the encoder's ADTS header is dropped: FLV carries the raw AAC frame */
JNIEXPORT jint FN(FlvMuxer, writeAudioTag)(JNIEnv *env, jobject self, jbyteArray frame, jint len, jint ts,
                                           jbyteArray dst) {
    uint8_t h[2] = {0xaf, 1}, adts[2] = {0};
    int skip = 0;
    if (len >= 9) (*env)->GetByteArrayRegion(env, frame, 0, 2, (jbyte *) adts);
    if (adts[0] == 0xff && (adts[1] & 0xf6) == 0xf0) skip = adts[1] & 1 ? 7 : 9;
    return tag(env, self, h, 2, frame, skip, len - skip, dst);
}
