/*
 * Stand-in for liblibtincan, the streaming client behind com.braderix.libtincan (Publisher,
 * Player, ServiceLooper). A publisher started on a url (scheme://...) and a stream name owns that
 * stream (one publisher a stream); what it sends goes to every player started on the same url and
 * name, in-process, and the stream's last AVC and AAC sequence headers are kept for players that
 * join later. A publisher's close ends its players. On an rtmp:// url the publisher also publishes
 * to that server, as the library does: handshake, "connect" to the url's app with the stream name
 * as its token, "createStream", "publish" of the name; Start fails unless the server answers
 * NetStream.Publish.Start, and each packet then goes to the server as an audio or video message.
 * Start needs ServiceLooper.Init, and the events (start, audio, video, close) reach the Java
 * objects' private callbacks (onStart, onAudio, onVideo, onClose) from ServiceLooper.Pulse, one a
 * call, as the app's loop drives it. The handle is in `context`.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

enum { START, AUDIO, VIDEO, CLOSE };

typedef struct session {
    jobject obj;
    int player, hdr_len[2], fd, sid;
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

/* RTMP publishing: AMF0 values, messages in 128-byte chunks (full headers), the replies read */
static int amf_str(uint8_t *p, const char *v, int n) {
    p[0] = 2;
    p[1] = n >> 8;
    p[2] = n;
    memcpy(p + 3, v, n);
    return n + 3;
}

static int amf_num(uint8_t *p, double v) {
    uint64_t b;
    memcpy(&b, &v, 8);
    p[0] = 0;
    for (int i = 0; i < 8; i++) p[1 + i] = b >> (56 - 8 * i);
    return 9;
}

static int amf_prop(uint8_t *p, const char *k, const char *v, int n) {
    int kl = strlen(k);
    p[0] = kl >> 8;
    p[1] = kl;
    memcpy(p + 2, k, kl);
    return kl + 2 + amf_str(p + kl + 2, v, n);
}

static int io(int fd, void *d, int len, int out) {
    for (int k, n = 0; n < len; n += k) {
        if ((k = out ? write(fd, (uint8_t *) d + n, len - n) : read(fd, (uint8_t *) d + n, len - n)) <= 0) return -1;
    }
    return 0;
}

static int rtmp_send(int fd, int cs, int type, int ts, int sid, const uint8_t *d, int len) {
    uint8_t h[12] = {cs, ts >> 16, ts >> 8, ts, len >> 16, len >> 8, len, type, sid, sid >> 8, sid >> 16, sid >> 24};
    uint8_t more = 0xc0 | cs;
    if (io(fd, h, 12, 1)) return -1;
    for (int i = 0; i < len; i += 128) {
        if ((i && io(fd, &more, 1, 1)) || io(fd, (uint8_t *) d + i, len - i < 128 ? len - i : 128, 1)) return -1;
    }
    return 0;
}

/* reads the next whole message; gives its type, its body in out (size cap) and its length */
static int rtmp_recv(int fd, uint8_t *out, int cap, int *type) {
    static const int hl[] = {11, 7, 3, 0};
    static int lens[64], types[64];
    uint8_t b, h[11];
    int len = -1, got = 0;
    while (len < 0 || got < len) {
        if (io(fd, &b, 1, 0) || io(fd, h, hl[b >> 6], 0)) return -1;
        int cs = b & 63;
        if (b >> 6 < 2) {
            lens[cs] = h[3] << 16 | h[4] << 8 | h[5];
            types[cs] = h[6];
        }
        len = lens[cs];
        *type = types[cs];
        int n = len - got < 128 ? len - got : 128;
        uint8_t chunk[128];
        if (io(fd, chunk, n, 0)) return -1;
        if (got < cap) memcpy(out + got, chunk, got + n > cap ? cap - got : n);
        got += n;
    }
    return len;
}

/* connects to url (rtmp://host[:port]/app) and publishes name; gives the socket, or -1 */
static int rtmp_publish(const char *url, const char *name, int *sid) {
    char host[256] = {0}, port[8] = "1935", *app;
    const char *h = url + 7;
    int fd = -1, len, type, nl = strlen(name);
    uint8_t m[1024], c1[1 + 1536] = {3};
    struct addrinfo *ai, hints = {0};
    struct timeval tv = {5, 0};
    if (strlen(h) >= sizeof host || strlen(name) > 400) return -1;
    strcpy(host, h);
    if (!(app = strchr(host, '/'))) return -1;
    *app++ = 0;
    if (strchr(host, ':')) {
        snprintf(port, sizeof port, "%s", strchr(host, ':') + 1);
        *strchr(host, ':') = 0;
    }
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai)) return -1;
    fd = socket(ai->ai_family, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(ai);
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    /* C0 C1 out, S0 S1 S2 in, C2 (S1 again) out */
    uint8_t *s = malloc(1 + 2 * 1536);
    int ok = !io(fd, c1, sizeof c1, 1) && !io(fd, s, 1 + 2 * 1536, 0) && !io(fd, s + 1, 1536, 1);
    free(s);
    len = amf_str(m, "connect", 7);
    len += amf_num(m + len, 1);
    m[len++] = 3;
    len += amf_prop(m + len, "app", app, strlen(app));
    len += amf_prop(m + len, "tcUrl", url, strlen(url));
    memcpy(m + len, "\0\0\11", 3);
    len += 3;
    len += amf_str(m + len, name, nl);
    ok = ok && !rtmp_send(fd, 3, 20, 0, 0, m, len);
    len = amf_str(m, "createStream", 12);
    len += amf_num(m + len, 2);
    m[len++] = 5;
    ok = ok && !rtmp_send(fd, 3, 20, 0, 0, m, len);
    /* the replies: connect's, then createStream's _result with the stream id */
    while (ok && (len = rtmp_recv(fd, m, sizeof m, &type)) >= 0) {
        if (type == 20 && len >= 29 && !memcmp(m + 3, "_error", 6)) ok = 0;
        if (type == 20 && len >= 29 && !memcmp(m + 3, "_result", 7) && m[11] == 0x40) {
            uint64_t b = 0;
            double v;
            for (int i = 0; i < 8; i++) b = b << 8 | m[21 + i];
            memcpy(&v, &b, 8);
            *sid = (int) v;
            break;
        }
    }
    len = amf_str(m, "publish", 7);
    len += amf_num(m + len, 0);
    m[len++] = 5;
    len += amf_str(m + len, name, nl);
    len += amf_str(m + len, "live", 4);
    ok = ok && len >= 0 && !rtmp_send(fd, 3, 20, 0, *sid, m, len);
    while (ok && (len = rtmp_recv(fd, m, sizeof m, &type)) >= 0 && type != 20) continue;
    if (!ok || len < 0 || !memmem(m, len < (int) sizeof m ? len : (int) sizeof m, "NetStream.Publish.Start", 23)) {
        close(fd);
        return -1;
    }
    return fd;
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
    if (s->fd > 0) close(s->fd);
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
    int fd = -1, sid = 0;
    if (!player && !strncmp(key, "rtmp://", 7)) {
        key[ul] = 0;
        fd = rtmp_publish(key, key + ul + 1, &sid);
        key[ul] = '/';
        if (fd < 0) {
            pthread_mutex_unlock(&mu);
            return JNI_FALSE;
        }
    }
    session *n = calloc(1, sizeof *n);
    n->fd = fd;
    n->sid = sid;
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
    if (s->fd > 0 && rtmp_send(s->fd, k ? 5 : 4, k ? 9 : 8, ts, s->sid, d, len)) len = -1;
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
