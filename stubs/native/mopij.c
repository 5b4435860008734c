/*
 * Stand-in for libmopij, the device's GL filter pipeline behind com.obtalin.mopi.Filters (handle
 * in its `context` field). No GL here: write() keeps the input frame (width x height rows of the
 * input type), process() takes it to a YUV 4:4:4 working frame of the pipeline's size (nearest
 * sample, input flips applied) and runs the filters on it, read() gives that frame in the output
 * type and size (output flips applied); render() has no surface to draw on. Of the filters,
 * LUMINANCE applies brightness/contrast, INKWELL/GRAY drops the colour and BLENDALPHA lays the RGBA
 * watermark over; the others (beauty, bilateral, ...) pass the frame on. A filter's setters name it
 * by its index in the array given to create. Transforms: FLIP_UPSIDE_DOWN and FLIP_MIRROR.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_obtalin_mopi_Filters_##name

enum { RGBA, ARGB, BGRA, I420, NV21, YV12 };
enum { BLENDALPHA = 2, INKWELL = 6, LUMINANCE = 9 };

typedef struct {
    int type, ww, wh, wx, wy;
    float p[2]; /* brightness, contrast; alpha */
    uint8_t *wm;
} filter;

typedef struct {
    int w, h, nf, iw, ih, it, itr, ow, oh, ot, otr, has_input;
    filter *f;
    uint8_t *in, *work;
} pipe;

static const int R[] = {0, 1, 2}, G[] = {1, 2, 1}, B[] = {2, 3, 0};

static uint8_t clip(float v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

static int frame_size(int t, int w, int h) {
    return t <= BGRA ? w * h * 4 : w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
}

static void to_yuv(int r, int g, int b, uint8_t *o) {
    o[0] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    o[1] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
    o[2] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
}

/* the pixel (x, y) of a w x h frame of type t, as Y, U, V; or stores it there */
static void pixel(uint8_t *b, int t, int w, int h, int x, int y, uint8_t *yuv, int store) {
    int cw = (w + 1) / 2, c = y / 2 * cw + x / 2, n = w * h, q = cw * ((h + 1) / 2);
    if (t <= BGRA) {
        uint8_t *p = b + 4 * (y * w + x);
        if (!store) {
            to_yuv(p[R[t]], p[G[t]], p[B[t]], yuv);
            return;
        }
        int l = 298 * (yuv[0] - 16), u = yuv[1] - 128, v = yuv[2] - 128;
        p[R[t]] = clip((l + 409 * v + 128) >> 8);
        p[G[t]] = clip((l - 100 * u - 208 * v + 128) >> 8);
        p[B[t]] = clip((l + 516 * u + 128) >> 8);
        p[t == ARGB ? 0 : 3] = 255;
        return;
    }
    uint8_t *at[3] = {b + y * w + x, b + n + (t == I420 ? 0 : q) + c, b + n + (t == I420 ? q : 0) + c};
    if (t == NV21) {
        at[1] = b + n + 2 * c + 1;
        at[2] = b + n + 2 * c;
    }
    for (int k = 0; k < 3; k++) {
        if (!store) yuv[k] = *at[k];
        else if (!k || (x % 2 == 0 && y % 2 == 0)) *at[k] = yuv[k];
    }
}

static void apply(filter *f, int x, int y, uint8_t *px) {
    if (f->type == LUMINANCE) {
        for (int k = 0; k < 3; k++) px[k] = clip((px[k] - 128 + (k ? 0 : f->p[0] * 255)) * f->p[1] + 128);
    } else if (f->type == INKWELL) {
        px[1] = px[2] = 128;
    } else if (f->type == BLENDALPHA && f->wm && x >= f->wx && y >= f->wy && x < f->wx + f->ww && y < f->wy + f->wh) {
        uint8_t *m = f->wm + 4 * ((y - f->wy) * f->ww + x - f->wx), over[3];
        float a = m[3] / 255.f * f->p[0];
        to_yuv(m[0], m[1], m[2], over);
        for (int k = 0; k < 3; k++) px[k] = clip(px[k] * (1 - a) + over[k] * a);
    }
}

static pipe *ctx(JNIEnv *env, jobject o, jfieldID *id) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "context", "J");
    if (id) *id = f;
    return (pipe *) (intptr_t) (*env)->GetLongField(env, o, f);
}

/* the filter at index id, when it is of the given type */
static filter *at(JNIEnv *env, jobject self, int id, int type) {
    pipe *p = ctx(env, self, NULL);
    return p && id >= 0 && id < p->nf && p->f[id].type == type ? &p->f[id] : NULL;
}

static int flips(JNIEnv *env, jintArray transforms) {
    int m = 0, n = transforms ? (*env)->GetArrayLength(env, transforms) : 0;
    jint t[8];
    if (n > 8) n = 8;
    if (n) (*env)->GetIntArrayRegion(env, transforms, 0, n, t);
    for (int i = 0; i < n; i++) m ^= t[i] & 3;
    return m;
}

JNIEXPORT jint FN(getVersion)(JNIEnv *env, jclass cls, jbyteArray version) {
    static const char v[] = "mopij stand-in 1.0";
    if ((*env)->GetArrayLength(env, version) < (jsize) sizeof v) return -1;
    (*env)->SetByteArrayRegion(env, version, 0, sizeof v, (const jbyte *) v);
    return sizeof v - 1;
}

JNIEXPORT jint FN(create)(JNIEnv *env, jobject self, jint w, jint h, jintArray filters) {
    jfieldID id;
    pipe *p;
    if (ctx(env, self, &id) || w <= 0 || h <= 0 || !(p = calloc(1, sizeof *p))) return -1;
    p->nf = filters ? (*env)->GetArrayLength(env, filters) : 0;
    p->f = calloc(p->nf + 1, sizeof *p->f);
    p->work = calloc(3, w * h);
    for (int i = 0; i < p->nf; i++) {
        (*env)->GetIntArrayRegion(env, filters, i, 1, &p->f[i].type);
        p->f[i].p[0] = p->f[i].type == BLENDALPHA;
        p->f[i].p[1] = 1;
    }
    p->w = p->iw = p->ow = w;
    p->h = p->ih = p->oh = h;
    (*env)->SetLongField(env, self, id, (jlong) (intptr_t) p);
    return 0;
}

static jint params(JNIEnv *env, jobject self, int out, int w, int h, int type, jintArray transforms) {
    pipe *p = ctx(env, self, NULL);
    if (!p || w <= 0 || h <= 0 || type < RGBA || type > YV12) return -1;
    if (out) {
        p->ow = w, p->oh = h, p->ot = type, p->otr = flips(env, transforms);
    } else {
        p->iw = w, p->ih = h, p->it = type, p->itr = flips(env, transforms);
        p->has_input = 0;
    }
    return 0;
}

JNIEXPORT jint FN(setInputParams)(JNIEnv *env, jobject self, jint w, jint h, jint type, jintArray transforms) {
    return params(env, self, 0, w, h, type, transforms);
}

JNIEXPORT jint FN(setOutputParams)(JNIEnv *env, jobject self, jint w, jint h, jint type, jintArray transforms) {
    return params(env, self, 1, w, h, type, transforms);
}

JNIEXPORT jint FN(setRenderParams)(JNIEnv *env, jobject self, jint w, jint h, jint transform) {
    return ctx(env, self, NULL) ? 0 : -1;
}

static jint set(filter *f, int k, float v) {
    if (!f) return -1;
    f->p[k] = v;
    return 0;
}

JNIEXPORT jint FN(setLuminanceBrightness)(JNIEnv *env, jobject self, jint id, jfloat v) {
    return set(at(env, self, id, LUMINANCE), 0, v);
}

JNIEXPORT jint FN(setLuminanceContrast)(JNIEnv *env, jobject self, jint id, jfloat v) {
    return set(at(env, self, id, LUMINANCE), 1, v);
}

JNIEXPORT jint FN(setBlendAlphaAlpha)(JNIEnv *env, jobject self, jint id, jfloat v) {
    return set(at(env, self, id, BLENDALPHA), 0, v);
}

JNIEXPORT jint FN(setBlendAlphaWatermark)(JNIEnv *env, jobject self, jint id, jint w, jint h, jint x, jint y,
                                          jbyteArray wm) {
    filter *f = at(env, self, id, BLENDALPHA);
    if (!f || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, wm) < w * h * 4) return -1;
    f->wm = realloc(f->wm, w * h * 4);
    (*env)->GetByteArrayRegion(env, wm, 0, w * h * 4, (jbyte *) f->wm);
    f->ww = w, f->wh = h, f->wx = x, f->wy = y;
    return 0;
}

/* the bilateral and collage settings shape a GL pass this stand-in does not run */
JNIEXPORT jint FN(setBilateralDistance)(JNIEnv *env, jobject self, jint id, jfloat d) {
    return at(env, self, id, 1) ? 0 : -1;
}

JNIEXPORT jint FN(setBilateralHorizontal)(JNIEnv *env, jobject self, jint id) {
    return at(env, self, id, 1) ? 0 : -1;
}

JNIEXPORT jint FN(setBilateralVertical)(JNIEnv *env, jobject self, jint id) {
    return at(env, self, id, 1) ? 0 : -1;
}

JNIEXPORT jint FN(setCollagePlacement)(JNIEnv *env, jobject self, jint id, jint i, jint x, jint y, jint z) {
    return at(env, self, id, 8) ? 0 : -1;
}

JNIEXPORT jint FN(setCollageCover)(JNIEnv *env, jobject self, jint id, jint i, jint z, jbyteArray cover) {
    return at(env, self, id, 8) ? 0 : -1;
}

JNIEXPORT jint FN(write)(JNIEnv *env, jobject self, jbyteArray data) {
    pipe *p = ctx(env, self, NULL);
    int n;
    if (!p || (*env)->GetArrayLength(env, data) < (n = frame_size(p->it, p->iw, p->ih))) return -1;
    p->in = realloc(p->in, n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) p->in);
    p->has_input = 1;
    return 0;
}

JNIEXPORT jint FN(process)(JNIEnv *env, jobject self) {
    pipe *p = ctx(env, self, NULL);
    if (!p || !p->has_input) return -1;
    for (int y = 0; y < p->h; y++) {
        for (int x = 0; x < p->w; x++) {
            int sx = x * p->iw / p->w, sy = y * p->ih / p->h;
            uint8_t *px = p->work + 3 * (y * p->w + x);
            pixel(p->in, p->it, p->iw, p->ih, p->itr & 2 ? p->iw - 1 - sx : sx, p->itr & 1 ? p->ih - 1 - sy : sy, px, 0);
            for (int i = 0; i < p->nf; i++) apply(&p->f[i], x, y, px);
        }
    }
    return 0;
}

JNIEXPORT jint FN(switchFrameBuffer)(JNIEnv *env, jobject self) {
    return ctx(env, self, NULL) ? 0 : -1;
}

JNIEXPORT jint FN(render)(JNIEnv *env, jobject self) {
    return ctx(env, self, NULL) ? 0 : -1;
}

JNIEXPORT jint FN(read)(JNIEnv *env, jobject self, jbyteArray out) {
    pipe *p = ctx(env, self, NULL);
    uint8_t *o;
    if (!p || (*env)->GetArrayLength(env, out) < frame_size(p->ot, p->ow, p->oh)) return -1;
    o = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (int y = 0; y < p->oh; y++) {
        for (int x = 0; x < p->ow; x++) {
            int sx = x * p->w / p->ow, sy = y * p->h / p->oh;
            if (p->otr & 2) sx = p->w - 1 - sx;
            if (p->otr & 1) sy = p->h - 1 - sy;
            pixel(o, p->ot, p->ow, p->oh, x, y, p->work + 3 * (sy * p->w + sx), 1);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, o, 0);
    return 0;
}

JNIEXPORT jint FN(dispose)(JNIEnv *env, jobject self) {
    jfieldID id;
    pipe *p = ctx(env, self, &id);
    if (!p) return -1;
    for (int i = 0; i < p->nf; i++) free(p->f[i].wm);
    free(p->f);
    free(p->in);
    free(p->work);
    free(p);
    (*env)->SetLongField(env, self, id, 0);
    return 0;
}
