/*
 * Stand-in for libhev-socks5-tunnel.so, the tun-to-SOCKS5 bridge behind hev.htproxy.TProxyService.
 * It implements TProxyService's natives with honest state only: start checks and stores the config
 * path and the tun descriptor and marks the bridge running and ready, stop clears them, and the
 * statistics are zeros because no packet is read from the descriptor or forwarded anywhere.
 */
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;
static int ready;
static char *config_path;
static int tun_fd = -1;

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyStartService(JNIEnv *env, jclass cls,
                                                                             jstring jpath, jint fd) {
    (void) cls;
    if (jpath == NULL || fd < 0) {
        return JNI_FALSE;
    }
    const char *utf = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (utf == NULL) {
        return JNI_FALSE;
    }
    char *path = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, jpath, utf);
    /* The bridge reads its YAML config from the path and works on the descriptor: both must exist. */
    if (path == NULL || access(path, R_OK) != 0 || fcntl(fd, F_GETFD) == -1) {
        free(path);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    if (running) {
        /* One bridge at a time; the caller stops the old one first. */
        pthread_mutex_unlock(&lock);
        free(path);
        return JNI_FALSE;
    }
    free(config_path);
    config_path = path;
    tun_fd = fd;
    running = 1;
    ready = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyStopService(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    int was_running = running;
    running = 0;
    ready = 0;
    free(config_path);
    config_path = NULL;
    /* The descriptor stays owned by the caller, which closes it after stopping the bridge. */
    tun_fd = -1;
    pthread_mutex_unlock(&lock);
    return was_running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyIsRunning(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    int value = running;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_hev_htproxy_TProxyService_TProxyIsReady(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    int value = running && ready;
    pthread_mutex_unlock(&lock);
    return value ? JNI_TRUE : JNI_FALSE;
}

/* tx packets, tx bytes, rx packets, rx bytes: all zero, since nothing is forwarded. */
JNIEXPORT jlongArray JNICALL Java_hev_htproxy_TProxyService_TProxyGetStats(JNIEnv *env, jclass cls) {
    (void) cls;
    /* A new Java long[] is zero-filled. */
    return (*env)->NewLongArray(env, 4);
}
