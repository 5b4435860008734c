/*
 * Stand-in for libyuv's converter behind rc.letshow.util.YuvConverter: ABGR (bytes R, G, B, A in
 * memory, as an Android bitmap's pixels) to I420 and back, BT.601 studio swing, the chroma of a
 * 2x2 block from its mean colour. Rows are packed; "has stride" pads them to 16-byte multiples
 * (I420 as Android's YV12 layout: luma stride align16(width), chroma align16(luma stride / 2)).
 * The handle is a live-converter marker; 0 on success, -1 on a bad handle, size or buffer.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_rc_letshow_util_YuvConverter_##name
#define A16(v) (((v) + 15) & ~15)

static uint8_t clip(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

typedef struct { int as, ys, cs, ch; uint8_t *a, *y, *u, *v; jbyteArray aa, ia; } frame;

/* lays out both buffers and pins them; 0 when they are too small */
static int pin(JNIEnv *env, frame *f, jbyteArray abgr, jbyteArray i420, int w, int h, int astride, int istride) {
    f->as = astride ? A16(w * 4) : w * 4;
    f->ys = istride ? A16(w) : w;
    f->cs = istride ? A16(f->ys / 2) : (w + 1) / 2;
    f->ch = (h + 1) / 2;
    if (w <= 0 || h <= 0 || (*env)->GetArrayLength(env, abgr) < f->as * (h - 1) + w * 4
        || (*env)->GetArrayLength(env, i420) < f->ys * h + 2 * f->cs * f->ch) return 0;
    f->aa = abgr;
    f->ia = i420;
    f->a = (*env)->GetPrimitiveArrayCritical(env, abgr, NULL);
    f->y = (*env)->GetPrimitiveArrayCritical(env, i420, NULL);
    f->u = f->y + f->ys * h;
    f->v = f->u + f->cs * f->ch;
    return 1;
}

static void unpin(JNIEnv *env, frame *f) {
    (*env)->ReleasePrimitiveArrayCritical(env, f->ia, f->y, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, f->aa, f->a, 0);
}

JNIEXPORT jlong FN(init)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) malloc(1);
}

JNIEXPORT jint FN(release)(JNIEnv *env, jobject self, jlong c) {
    free((void *) (intptr_t) c);
    return 0;
}

JNIEXPORT jint FN(convertAbgrToI420)(JNIEnv *env, jobject self, jlong c, jbyteArray abgr, jbyteArray i420, jint w,
                                     jint h, jboolean astride, jboolean istride) {
    frame f;
    if (!c || !pin(env, &f, abgr, i420, w, h, astride, istride)) return -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            uint8_t *p = f.a + y * f.as + x * 4;
            f.y[y * f.ys + x] = ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16;
        }
    }
    for (int y = 0; y < h; y += 2) {
        for (int x = 0; x < w; x += 2) {
            int rgb[3] = {0}, n = 0;
            for (int dy = 0; dy < 2 && y + dy < h; dy++) {
                for (int dx = 0; dx < 2 && x + dx < w; dx++, n++) {
                    for (int k = 0; k < 3; k++) rgb[k] += f.a[(y + dy) * f.as + (x + dx) * 4 + k];
                }
            }
            for (int k = 0; k < 3; k++) rgb[k] /= n;
            f.u[y / 2 * f.cs + x / 2] = ((-38 * rgb[0] - 74 * rgb[1] + 112 * rgb[2] + 128) >> 8) + 128;
            f.v[y / 2 * f.cs + x / 2] = ((112 * rgb[0] - 94 * rgb[1] - 18 * rgb[2] + 128) >> 8) + 128;
        }
    }
    unpin(env, &f);
    return 0;
}

JNIEXPORT jint FN(convertI420ToAbgr)(JNIEnv *env, jobject self, jlong c, jbyteArray i420, jbyteArray abgr, jint w,
                                     jint h, jboolean istride, jboolean astride) {
    frame f;
    if (!c || !pin(env, &f, abgr, i420, w, h, astride, istride)) return -1;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int l = 298 * (f.y[y * f.ys + x] - 16) + 128;
            int u = f.u[y / 2 * f.cs + x / 2] - 128, v = f.v[y / 2 * f.cs + x / 2] - 128;
            uint8_t *p = f.a + y * f.as + x * 4;
            p[0] = clip((l + 409 * v) >> 8);
            p[1] = clip((l - 100 * u - 208 * v) >> 8);
            p[2] = clip((l + 516 * u) >> 8);
            p[3] = 255;
        }
    }
    unpin(env, &f);
    return 0;
}
