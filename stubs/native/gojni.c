/*
 * Stand-in for libgojni.so, the gomobile-bound Go core behind dev.jservice.jservicecore.Jservicecore
 * (loaded by go.Seq). It implements every native method of Jservicecore and of its nested
 * proxyProtector, keeping honest state only: a running flag, the last config and its arguments,
 * probe instances and probe slots, zero counters and a diagnostics log that names this stand-in.
 * No Go core runs here: nothing is proxied, the config's inbounds do not listen, and the
 * Protectors handed in are held but never called, because no outbound socket is ever opened.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STANDIN_VERSION "gojni-standin 1.0 (no Go core)"
#define PROBE_SLOTS 16
#define LOG_CAPACITY 16384
#define JSON_MAX_DEPTH 512

/* One started instance (the core, the probe, or a probe slot). */
struct instance {
    int running;
    char *config;
    char *mode;
    char *options;
    jobject protector; /* global ref of the Protector handed in, or NULL */
    jint refnum;       /* number under which the held Protector is known, 0 = none */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static struct instance core;
static struct instance probe;
static struct instance slots[PROBE_SLOTS];
static char *last_config; /* the last core config passed to validate or start */
static jint next_refnum = -1; /* native-side references are numbered -1, -2, ... */
static long cancel_count;
static char log_buf[LOG_CAPACITY];
static size_t log_len;

/* Appends one line to the diagnostics log; the oldest text is dropped when the log is full. */
static void log_line(const char *fmt, ...) {
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(line, sizeof(line) - 1, fmt, ap);
    va_end(ap);
    if (n < 0) {
        return;
    }
    if ((size_t) n > sizeof(line) - 2) {
        n = (int) sizeof(line) - 2;
    }
    line[n++] = '\n';
    line[n] = '\0';
    if (log_len + (size_t) n >= LOG_CAPACITY) {
        size_t drop = log_len + (size_t) n - LOG_CAPACITY + 1;
        char *cut = memchr(log_buf + drop, '\n', log_len - drop);
        drop = cut != NULL ? (size_t) (cut - log_buf) + 1 : log_len;
        memmove(log_buf, log_buf + drop, log_len - drop);
        log_len -= drop;
    }
    memcpy(log_buf + log_len, line, (size_t) n);
    log_len += (size_t) n;
    log_buf[log_len] = '\0';
}

static void throw_new(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

/* Copies a Java string into malloc'd UTF-8; null becomes "" as gomobile passes it to Go. */
static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        char *empty = malloc(1);
        if (empty != NULL) {
            empty[0] = '\0';
        }
        return empty;
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL) {
        return NULL;
    }
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* ---- minimal JSON syntax check ---- */

struct json_cursor {
    const char *p;
    const char *start;
    const char *error;
};

static void json_ws(struct json_cursor *c) {
    while (*c->p == ' ' || *c->p == '\t' || *c->p == '\n' || *c->p == '\r') {
        c->p++;
    }
}

static int json_fail(struct json_cursor *c, const char *error) {
    c->error = error;
    return 0;
}

static int is_hex(char ch) {
    return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
}

static int json_string(struct json_cursor *c) {
    c->p++; /* opening quote */
    for (;;) {
        unsigned char ch = (unsigned char) *c->p;
        if (ch == '\0') {
            return json_fail(c, "unterminated string");
        }
        if (ch < 0x20) {
            return json_fail(c, "control character in string");
        }
        c->p++;
        if (ch == '"') {
            return 1;
        }
        if (ch == '\\') {
            char e = *c->p;
            if (e == 'u') {
                for (int i = 1; i <= 4; i++) {
                    if (!is_hex(c->p[i])) {
                        return json_fail(c, "bad \\u escape");
                    }
                }
                c->p += 5;
            } else if (e != '\0' && strchr("\"\\/bfnrt", e) != NULL) {
                c->p++;
            } else {
                return json_fail(c, "bad escape");
            }
        }
    }
}

static int json_number(struct json_cursor *c) {
    if (*c->p == '-') {
        c->p++;
    }
    if (*c->p == '0') {
        c->p++;
    } else if (*c->p >= '1' && *c->p <= '9') {
        while (*c->p >= '0' && *c->p <= '9') {
            c->p++;
        }
    } else {
        return json_fail(c, "bad number");
    }
    if (*c->p == '.') {
        c->p++;
        if (!(*c->p >= '0' && *c->p <= '9')) {
            return json_fail(c, "bad fraction");
        }
        while (*c->p >= '0' && *c->p <= '9') {
            c->p++;
        }
    }
    if (*c->p == 'e' || *c->p == 'E') {
        c->p++;
        if (*c->p == '+' || *c->p == '-') {
            c->p++;
        }
        if (!(*c->p >= '0' && *c->p <= '9')) {
            return json_fail(c, "bad exponent");
        }
        while (*c->p >= '0' && *c->p <= '9') {
            c->p++;
        }
    }
    return 1;
}

static int json_value(struct json_cursor *c, int depth);

static int json_object(struct json_cursor *c, int depth) {
    c->p++; /* '{' */
    json_ws(c);
    if (*c->p == '}') {
        c->p++;
        return 1;
    }
    for (;;) {
        json_ws(c);
        if (*c->p != '"') {
            return json_fail(c, "expected a member name");
        }
        if (!json_string(c)) {
            return 0;
        }
        json_ws(c);
        if (*c->p != ':') {
            return json_fail(c, "expected ':'");
        }
        c->p++;
        if (!json_value(c, depth + 1)) {
            return 0;
        }
        json_ws(c);
        if (*c->p == ',') {
            c->p++;
        } else if (*c->p == '}') {
            c->p++;
            return 1;
        } else {
            return json_fail(c, "expected ',' or '}'");
        }
    }
}

static int json_array(struct json_cursor *c, int depth) {
    c->p++; /* '[' */
    json_ws(c);
    if (*c->p == ']') {
        c->p++;
        return 1;
    }
    for (;;) {
        if (!json_value(c, depth + 1)) {
            return 0;
        }
        json_ws(c);
        if (*c->p == ',') {
            c->p++;
        } else if (*c->p == ']') {
            c->p++;
            return 1;
        } else {
            return json_fail(c, "expected ',' or ']'");
        }
    }
}

static int json_value(struct json_cursor *c, int depth) {
    if (depth > JSON_MAX_DEPTH) {
        return json_fail(c, "nesting too deep");
    }
    json_ws(c);
    switch (*c->p) {
        case '{':
            return json_object(c, depth);
        case '[':
            return json_array(c, depth);
        case '"':
            return json_string(c);
        case 't':
            if (strncmp(c->p, "true", 4) == 0) {
                c->p += 4;
                return 1;
            }
            break;
        case 'f':
            if (strncmp(c->p, "false", 5) == 0) {
                c->p += 5;
                return 1;
            }
            break;
        case 'n':
            if (strncmp(c->p, "null", 4) == 0) {
                c->p += 4;
                return 1;
            }
            break;
        case '\0':
            return json_fail(c, "unexpected end of input");
        default:
            if (*c->p == '-' || (*c->p >= '0' && *c->p <= '9')) {
                return json_number(c);
            }
            break;
    }
    return json_fail(c, "unexpected character");
}

/*
 * Checks that config is one well-formed JSON object. Returns NULL when it is, or writes the
 * reason into err and returns err.
 */
static const char *check_config(const char *config, char *err, size_t err_size) {
    struct json_cursor c = {config, config, NULL};
    json_ws(&c);
    if (*c.p == '\0') {
        snprintf(err, err_size, "config is empty");
        return err;
    }
    if (*c.p != '{') {
        snprintf(err, err_size, "config is not a JSON object (offset %ld)", (long) (c.p - c.start));
        return err;
    }
    if (json_value(&c, 0)) {
        json_ws(&c);
        if (*c.p == '\0') {
            return NULL;
        }
        c.error = "trailing data after the object";
    }
    snprintf(err, err_size, "config is not valid JSON: %s at offset %ld", c.error, (long) (c.p - c.start));
    return err;
}

/* ---- instances ---- */

static void instance_clear(JNIEnv *env, struct instance *in) {
    free(in->config);
    free(in->mode);
    free(in->options);
    if (in->protector != NULL) {
        (*env)->DeleteGlobalRef(env, in->protector);
    }
    memset(in, 0, sizeof(*in));
}

static void remember_config(const char *config) {
    char *copy = strdup(config);
    if (copy != NULL) {
        free(last_config);
        last_config = copy;
    }
}

/*
 * Validates config and fills in (replacing whatever it held). On failure throws
 * java.lang.Exception (a Go error, as gomobile reports it) and returns 0.
 */
static int instance_start(JNIEnv *env, struct instance *in, const char *what, jstring jconfig, jstring jmode,
                          jstring joptions, jobject protector) {
    char *config = copy_string(env, jconfig);
    char *mode = copy_string(env, jmode);
    char *options = copy_string(env, joptions);
    if (config == NULL || mode == NULL || options == NULL) {
        free(config);
        free(mode);
        free(options);
        if (!(*env)->ExceptionCheck(env)) {
            throw_new(env, "java/lang/OutOfMemoryError", "gojni stand-in: out of memory");
        }
        return 0;
    }
    char err[256];
    pthread_mutex_lock(&lock);
    if (in == &core) {
        remember_config(config);
    }
    if (check_config(config, err, sizeof(err)) != NULL) {
        log_line("%s: refused: %s", what, err);
        pthread_mutex_unlock(&lock);
        free(config);
        free(mode);
        free(options);
        throw_new(env, "java/lang/Exception", err);
        return 0;
    }
    if (in->running) {
        log_line("%s: replacing the running instance", what);
    }
    instance_clear(env, in);
    in->running = 1;
    in->config = config;
    in->mode = mode;
    in->options = options;
    if (protector != NULL) {
        in->protector = (*env)->NewGlobalRef(env, protector);
        in->refnum = next_refnum--;
    }
    log_line("%s: started (config %zu bytes, arg2 \"%s\", arg3 \"%s\", protector %s); no traffic is proxied",
             what, strlen(config), mode, options, in->protector != NULL ? "held" : "none");
    pthread_mutex_unlock(&lock);
    return 1;
}

static void instance_stop(JNIEnv *env, struct instance *in, const char *what) {
    pthread_mutex_lock(&lock);
    if (in->running) {
        log_line("%s: stopped", what);
    }
    instance_clear(env, in);
    pthread_mutex_unlock(&lock);
}

/* ---- Jservicecore natives ---- */

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore__1init(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    if (!initialized) {
        initialized = 1;
        log_line("init: %s loaded", STANDIN_VERSION);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_start(JNIEnv *env, jclass cls, jstring config,
                                                                         jstring mode, jstring options,
                                                                         jobject protector) {
    (void) cls;
    instance_start(env, &core, "core", config, mode, options, protector);
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_stop(JNIEnv *env, jclass cls) {
    (void) cls;
    instance_stop(env, &core, "core");
}

JNIEXPORT jboolean JNICALL Java_dev_jservice_jservicecore_Jservicecore_isRunning(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    int running = core.running;
    pthread_mutex_unlock(&lock);
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_validate(JNIEnv *env, jclass cls, jstring config,
                                                                            jstring mode) {
    (void) cls;
    (void) mode;
    char *text = copy_string(env, config);
    if (text == NULL) {
        if (!(*env)->ExceptionCheck(env)) {
            throw_new(env, "java/lang/OutOfMemoryError", "gojni stand-in: out of memory");
        }
        return;
    }
    char err[256];
    pthread_mutex_lock(&lock);
    remember_config(text);
    const char *failure = check_config(text, err, sizeof(err));
    if (failure != NULL) {
        log_line("validate: %s", failure);
    } else {
        log_line("validate: config is a well-formed JSON object (%zu bytes)", strlen(text));
    }
    pthread_mutex_unlock(&lock);
    free(text);
    if (failure != NULL) {
        throw_new(env, "java/lang/Exception", failure);
    }
}

JNIEXPORT jstring JNICALL Java_dev_jservice_jservicecore_Jservicecore_version(JNIEnv *env, jclass cls) {
    (void) cls;
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_dev_jservice_jservicecore_Jservicecore_diagnostics(JNIEnv *env, jclass cls) {
    (void) cls;
    char head[1024];
    char active[PROBE_SLOTS * 4 + 8];
    size_t used = 0;
    pthread_mutex_lock(&lock);
    active[0] = '\0';
    for (int i = 0; i < PROBE_SLOTS; i++) {
        if (slots[i].running) {
            used += (size_t) snprintf(active + used, sizeof(active) - used, "%s%d", used > 0 ? "," : "", i);
        }
    }
    snprintf(head, sizeof(head),
             "native core: %s, stand-in without a Go core, nothing is proxied\n"
             "core_running=%s last_config_bytes=%zu probe_running=%s probe_slots=[%s] probe_cancels=%ld counters=0\n",
             STANDIN_VERSION, core.running ? "true" : "false", last_config != NULL ? strlen(last_config) : (size_t) 0,
             probe.running ? "true" : "false", active, cancel_count);
    size_t head_len = strlen(head);
    char *text = malloc(head_len + log_len + 1);
    if (text == NULL) {
        pthread_mutex_unlock(&lock);
        throw_new(env, "java/lang/OutOfMemoryError", "gojni stand-in: out of memory");
        return NULL;
    }
    memcpy(text, head, head_len);
    memcpy(text + head_len, log_buf, log_len);
    size_t len = head_len + log_len;
    pthread_mutex_unlock(&lock);
    while (len > 0 && text[len - 1] == '\n') {
        len--;
    }
    text[len] = '\0';
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_clearDiagnostics(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    log_len = 0;
    log_buf[0] = '\0';
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_dev_jservice_jservicecore_Jservicecore_counter(JNIEnv *env, jclass cls, jstring name,
                                                                           jboolean reset) {
    (void) cls;
    (void) reset;
    if (name == NULL) {
        throw_new(env, "java/lang/NullPointerException", "counter name is null");
        return 0;
    }
    /* No traffic passes through the stand-in, so every counter is zero, before and after a reset. */
    return 0;
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_startProbe(JNIEnv *env, jclass cls, jstring config,
                                                                              jstring mode, jstring options,
                                                                              jobject protector) {
    (void) cls;
    instance_start(env, &probe, "probe", config, mode, options, protector);
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_stopProbe(JNIEnv *env, jclass cls) {
    (void) cls;
    instance_stop(env, &probe, "probe");
}

static int check_slot(JNIEnv *env, jint slot) {
    if (slot < 0 || slot >= PROBE_SLOTS) {
        char msg[64];
        snprintf(msg, sizeof(msg), "probe slot %d out of range 0..%d", (int) slot, PROBE_SLOTS - 1);
        throw_new(env, "java/lang/Exception", msg);
        return 0;
    }
    return 1;
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_startProbeSlot(JNIEnv *env, jclass cls, jint slot,
                                                                                  jstring config, jstring mode,
                                                                                  jobject protector) {
    (void) cls;
    if (!check_slot(env, slot)) {
        return;
    }
    char what[32];
    snprintf(what, sizeof(what), "probe slot %d", (int) slot);
    instance_start(env, &slots[slot], what, config, mode, NULL, protector);
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_stopProbeSlot(JNIEnv *env, jclass cls, jint slot) {
    (void) cls;
    if (!check_slot(env, slot)) {
        return;
    }
    char what[32];
    snprintf(what, sizeof(what), "probe slot %d", (int) slot);
    instance_stop(env, &slots[slot], what);
}

JNIEXPORT void JNICALL Java_dev_jservice_jservicecore_Jservicecore_cancelProbe(JNIEnv *env, jclass cls) {
    (void) env;
    (void) cls;
    pthread_mutex_lock(&lock);
    /* Probe connections would be aborted here; the stand-in never opens any, so only the request is kept. */
    cancel_count++;
    log_line("probe: cancel requested (no probe connection in flight)");
    pthread_mutex_unlock(&lock);
}

/*
 * proxyProtector wraps a Protector held on the native side, named by its refnum. The native side's
 * Protectors are the ones handed to start, startProbe and startProbeSlot; the call is forwarded to
 * the one with that refnum.
 */
JNIEXPORT jboolean JNICALL Java_dev_jservice_jservicecore_Jservicecore_00024proxyProtector_protect(JNIEnv *env,
                                                                                                  jobject self,
                                                                                                  jlong fd) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID field = (*env)->GetFieldID(env, cls, "refnum", "I");
    if (field == NULL) {
        return JNI_FALSE;
    }
    jint refnum = (*env)->GetIntField(env, self, field);
    jobject target = NULL;
    pthread_mutex_lock(&lock);
    struct instance *held[PROBE_SLOTS + 2];
    held[0] = &core;
    held[1] = &probe;
    for (int i = 0; i < PROBE_SLOTS; i++) {
        held[i + 2] = &slots[i];
    }
    for (int i = 0; i < PROBE_SLOTS + 2; i++) {
        if (held[i]->protector != NULL && held[i]->refnum == refnum) {
            target = (*env)->NewLocalRef(env, held[i]->protector);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (target == NULL) {
        char msg[96];
        snprintf(msg, sizeof(msg), "no native-side Protector with refnum %d", (int) refnum);
        throw_new(env, "java/lang/IllegalStateException", msg);
        return JNI_FALSE;
    }
    jclass protector_cls = (*env)->FindClass(env, "dev/jservice/jservicecore/Protector");
    if (protector_cls == NULL) {
        return JNI_FALSE;
    }
    jmethodID protect = (*env)->GetMethodID(env, protector_cls, "protect", "(J)Z");
    if (protect == NULL) {
        return JNI_FALSE;
    }
    jboolean ok = (*env)->CallBooleanMethod(env, target, protect, fd);
    (*env)->DeleteLocalRef(env, target);
    return ok;
}
