/*
 * Stand-in for liblibtincan, the streaming client behind com.braderix.libtincan (Publisher,
 * Player, ServiceLooper). No media server can be reached, so the library plays one in-process: a
 * publisher started on a url (scheme://...) and a stream name owns that stream (one publisher a
 * stream); what it sends goes to every player started on the same url and name, and the stream's
 * last AVC and AAC sequence headers are kept for players that join later. A publisher's close
 * ends its players. Start needs ServiceLooper.Init, and the events (start, audio, video, close)
 * reach the Java objects' private callbacks (onStart, onAudio, onVideo, onClose) from
 * ServiceLooper.Pulse, one a call, as the app's loop drives it. The handle is in `context`.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { START, AUDIO, VIDEO, CLOSE };

typedef struct session {
    jobject obj;
    int player, hdr_len[2];
    char key[512];
    uint8_t *hdr[2]; /* sequence headers: AAC, AVC */
    struct session *next;
} session;

typedef struct event {
    jobject obj;
    int kind, ts, len;
    struct event *next;
    uint8_t data[];
} event;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static session *sessions;
static event *head, *tail;
static int loopers;

static jfieldID ctx_field(JNIEnv *env, jobject o) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), "context", "J");
}

static session *ctx(JNIEnv *env, jobject o) {
    return (session *) (intptr_t) (*env)->GetLongField(env, o, ctx_field(env, o));
}

/* queues an event for obj; called under mu */
static void post(JNIEnv *env, jobject obj, int kind, int ts, const uint8_t *data, int len) {
    event *e = malloc(sizeof *e + len);
    e->obj = (*env)->NewGlobalRef(env, obj);
    e->kind = kind;
    e->ts = ts;
    e->len = len;
    e->next = NULL;
    if (len) memcpy(e->data, data, len);
    *(tail ? &tail->next : &head) = e;
    tail = e;
}

/* unlinks and frees a session, its Java object's handle cleared; called under mu */
static void end(JNIEnv *env, session *s, int notify) {
    for (session **p = &sessions; *p; p = &(*p)->next) {
        if (*p == s) {
            *p = s->next;
            break;
        }
    }
    if (notify) post(env, s->obj, CLOSE, 0, NULL, 0);
    (*env)->SetLongField(env, s->obj, ctx_field(env, s->obj), 0);
    (*env)->DeleteGlobalRef(env, s->obj);
    free(s->hdr[0]);
    free(s->hdr[1]);
    free(s);
}

static jboolean start(JNIEnv *env, jobject self, jbyteArray url, jint ul, jbyteArray name, jint nl, int player) {
    session *s;
    char key[512] = {0};
    if (ul > (*env)->GetArrayLength(env, url)) ul = (*env)->GetArrayLength(env, url);
    if (nl > (*env)->GetArrayLength(env, name)) nl = (*env)->GetArrayLength(env, name);
    if (ul <= 0 || nl <= 0 || ul + nl + 2 > (int) sizeof key || ctx(env, self)) return JNI_FALSE;
    (*env)->GetByteArrayRegion(env, url, 0, ul, (jbyte *) key);
    key[ul] = '/';
    (*env)->GetByteArrayRegion(env, name, 0, nl, (jbyte *) key + ul + 1);
    if (!strstr(key, "://") || strstr(key, "://") == key) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    for (s = sessions; s && (s->player || strcmp(s->key, key)); s = s->next) continue;
    if (!loopers || (s && !player)) {
        pthread_mutex_unlock(&mu);
        return JNI_FALSE;
    }
    session *n = calloc(1, sizeof *n);
    n->obj = (*env)->NewGlobalRef(env, self);
    n->player = player;
    strcpy(n->key, key);
    n->next = sessions;
    sessions = n;
    (*env)->SetLongField(env, self, ctx_field(env, self), (jlong) (intptr_t) n);
    post(env, self, START, 0, NULL, 0);
    for (int k = 0; s && k < 2; k++) {
        if (s->hdr[k]) post(env, self, k ? VIDEO : AUDIO, 0, s->hdr[k], s->hdr_len[k]);
    }
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}

static jint deliver(JNIEnv *env, jobject self, jbyteArray data, jint len, jint ts, int kind) {
    session *s = ctx(env, self);
    uint8_t *d;
    int k = kind == VIDEO;
    if (!s || len < 0 || len > (*env)->GetArrayLength(env, data)) return -1;
    d = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) d);
    pthread_mutex_lock(&mu);
    /* FLV tag bodies: AAC (format 10) or AVC (codec 7) with packet type 0 is a sequence header */
    if (len > 1 && d[1] == 0 && (k ? (d[0] & 15) == 7 : d[0] >> 4 == 10)) {
        free(s->hdr[k]);
        s->hdr[k] = malloc(len);
        memcpy(s->hdr[k], d, len);
        s->hdr_len[k] = len;
    }
    for (session *p = sessions; p; p = p->next) {
        if (p->player && !strcmp(p->key, s->key)) post(env, p->obj, kind, ts, d, len);
    }
    pthread_mutex_unlock(&mu);
    free(d);
    return len;
}

static void close_session(JNIEnv *env, jobject self) {
    session *s = ctx(env, self);
    if (!s) return;
    pthread_mutex_lock(&mu);
    for (session *p = sessions, *next; !s->player && p; p = next) {
        next = p->next;
        if (p->player && !strcmp(p->key, s->key)) end(env, p, 1);
    }
    end(env, s, 1);
    pthread_mutex_unlock(&mu);
}

#define FN(cls, name) JNICALL Java_com_braderix_libtincan_##cls##_##name

JNIEXPORT jboolean FN(Publisher, Start)(JNIEnv *env, jobject self, jbyteArray url, jint ul, jbyteArray name,
                                        jint nl) {
    return start(env, self, url, ul, name, nl, 0);
}

JNIEXPORT jboolean FN(Player, Start)(JNIEnv *env, jobject self, jbyteArray url, jint ul, jbyteArray name, jint nl) {
    return start(env, self, url, ul, name, nl, 1);
}

JNIEXPORT jint FN(Publisher, SendAudio)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint ts) {
    return deliver(env, self, data, len, ts, AUDIO);
}

JNIEXPORT jint FN(Publisher, SendVideo)(JNIEnv *env, jobject self, jbyteArray data, jint len, jint ts) {
    return deliver(env, self, data, len, ts, VIDEO);
}

JNIEXPORT void FN(Publisher, Close)(JNIEnv *env, jobject self) {
    close_session(env, self);
}

JNIEXPORT void FN(Player, Close)(JNIEnv *env, jobject self) {
    close_session(env, self);
}

JNIEXPORT void FN(ServiceLooper, Init)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    loopers++;
    pthread_mutex_unlock(&mu);
}

/* the last Destroy drops the sessions and the undelivered events */
JNIEXPORT void FN(ServiceLooper, Destroy)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    if (loopers > 0 && !--loopers) {
        while (sessions) end(env, sessions, 0);
        for (event *e; (e = head); free(e)) {
            head = e->next;
            (*env)->DeleteGlobalRef(env, e->obj);
        }
        tail = NULL;
    }
    pthread_mutex_unlock(&mu);
}

/* delivers one queued event; false when there was none */
static jboolean pulse(JNIEnv *env) {
    static const char *names[] = {"onStart", "onAudio", "onVideo", "onClose"};
    event *e;
    pthread_mutex_lock(&mu);
    if ((e = head) && !(head = e->next)) tail = NULL;
    pthread_mutex_unlock(&mu);
    if (!e) return JNI_FALSE;
    jclass c = (*env)->GetObjectClass(env, e->obj);
    int media = e->kind == AUDIO || e->kind == VIDEO;
    jmethodID m = (*env)->GetMethodID(env, c, names[e->kind], media ? "(I[BI)V" : "()V");
    if (media) {
        jbyteArray a = (*env)->NewByteArray(env, e->len);
        (*env)->SetByteArrayRegion(env, a, 0, e->len, (jbyte *) e->data);
        (*env)->CallVoidMethod(env, e->obj, m, e->ts, a, e->len);
        (*env)->DeleteLocalRef(env, a);
    } else {
        (*env)->CallVoidMethod(env, e->obj, m);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteGlobalRef(env, e->obj);
    free(e);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(ServiceLooper, Pulse)(JNIEnv *env, jclass cls) {
    return pulse(env);
}

JNIEXPORT void FN(ServiceLooper, Run)(JNIEnv *env, jclass cls) {
    while (loopers) {
        if (!pulse(env)) usleep(10000);
    }
}
