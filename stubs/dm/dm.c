/*
 * Stands in for the game engine (libdm), which cannot be had here. It implements every native
 * method of DmActivity, Tl2Textures and Tl2Touch with plain behaviour and keeps a log of the calls,
 * so the app can start, show the game's screens and be checked:
 * - the log (nativeLogPath(): <externalDir>/dm-stub.log) gets one line per call,
 *   "<method> <arg> ... [-> <result>]" (booleans true/false, floats %.3f, arrays as their length);
 *   lines of calls before nativeStart are kept in memory and written first when the log opens;
 *   at nativeStart one "env DM_NAME=value" line per DM_* variable, read through android.system.Os
 *   so it sees what the Java side set (on a device and under Robolectric alike);
 * - nativeStart answers -2 without a data folder, else DM_STUB_START when set, else 0;
 * - the game's UI: a panel over the left half of the picture and a map over the right half;
 * - a few 64x64 solid-colour skill icons, seven or DM_STUB_ICONS of them;
 * - a texture encoder that moves one step per progress call and writes astc/tl2-astc.pack and
 *   astc/manifest.json in the data folder.
 * nativeContext begins a new session (state cleared, log closed), as each process calls it once
 * after loading the library.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(cls, name) JNICALL Java_com_elvinex_d2r_##cls##_##name
#define TF(b) ((b) ? "true" : "false")

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char logpath[4096];          /* "" until nativeStart */
static char *pending;               /* lines logged before nativeStart */
static size_t npending;
static int started, opmode = -1;
static char *driver;                /* nativeDriverStatus' answer, set at nativeStart */
static int panel, panelWhich, map;  /* the game's UI */

/* ==== Log ==== */

/* Writes one line to the log, or keeps it in memory while the log is not open yet. */
static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    char *line = NULL;
    int n = vasprintf(&line, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    pthread_mutex_lock(&mu);
    if (logpath[0]) {
        FILE *f = fopen(logpath, "a");
        if (f) { fprintf(f, "%s\n", line); fclose(f); }
    } else {
        char *p = realloc(pending, npending + n + 2);
        if (p) {
            pending = p;
            memcpy(pending + npending, line, n);
            pending[npending + n] = '\n';
            npending += n + 1;
        }
    }
    pthread_mutex_unlock(&mu);
    free(line);
}

/* A malloc'd copy of a Java string, "null" for null. */
static char *str(JNIEnv *e, jstring s) {
    if (!s) return strdup("null");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* ==== Environment, through android.system.Os ==== */

/* Os.getenv(name) as a malloc'd string; NULL when unset or unreadable. */
static char *envget(JNIEnv *e, const char *name) {
    jclass os = (*e)->FindClass(e, "android/system/Os");
    jmethodID m = os ? (*e)->GetStaticMethodID(e, os, "getenv", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring v = m ? (jstring) (*e)->CallStaticObjectMethod(e, os, m, (*e)->NewStringUTF(e, name)) : NULL;
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return NULL; }
    return v ? str(e, v) : NULL;
}

static int envint(JNIEnv *e, const char *name, int def) {
    char *v = envget(e, name);
    int r = v && *v ? atoi(v) : def;
    free(v);
    return r;
}

/* Logs "env DM_NAME=value" for each DM_* entry of Os.environ(). */
static void logenv(JNIEnv *e) {
    jclass os = (*e)->FindClass(e, "android/system/Os");
    jmethodID m = os ? (*e)->GetStaticMethodID(e, os, "environ", "()[Ljava/lang/String;") : NULL;
    jobjectArray a = m ? (jobjectArray) (*e)->CallStaticObjectMethod(e, os, m) : NULL;
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return; }
    jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*e)->GetObjectArrayElement(e, a, i);
        char *v = str(e, s);
        if (!strncmp(v, "DM_", 3)) say("env %s", v);
        free(v);
        if (s) (*e)->DeleteLocalRef(e, s);
    }
}

/* ==== Session ==== */

JNIEXPORT void FN(DmActivity, nativeContext)(JNIEnv *e, jclass c, jobject ctx) {
    pthread_mutex_lock(&mu);
    logpath[0] = 0;
    free(pending); pending = NULL; npending = 0;
    free(driver); driver = NULL;
    started = 0; opmode = -1; panel = map = 0;
    pthread_mutex_unlock(&mu);
    say("nativeContext %s", ctx ? "context" : "null");
}

JNIEXPORT jint FN(DmActivity, nativeStart)(JNIEnv *e, jclass c, jstring files, jstring ext,
                                            jstring data, jstring lang) {
    char *f = str(e, files), *x = str(e, ext), *d = str(e, data), *l = str(e, lang);
    struct stat st;
    char *start = envget(e, "DM_STUB_START");
    int rc = stat(d, &st) || !S_ISDIR(st.st_mode) ? -2 : start && *start ? atoi(start) : 0;
    free(start);
    /* The driver VkDrivers exported: active when its library file exists. */
    char *path = envget(e, "DM_VK_DRIVER"), *name = envget(e, "DM_VK_DRIVER_NAME"), ds[8400];
    const char *req = name ? name : "";
    if (!path && !name) strcpy(ds, "\tsystem\t");
    else if (path && access(path, F_OK) == 0) snprintf(ds, sizeof ds, "%s\t%s\t", req, req);
    else snprintf(ds, sizeof ds, "%s\tsystem\tmissing_lib\t%s", req, path ? path : "");
    char *status = strdup(ds);
    free(path); free(name);
    int mode = envint(e, "DM_OPMODE", 1);

    pthread_mutex_lock(&mu);
    snprintf(logpath, sizeof logpath, "%s/dm-stub.log", x);
    FILE *o = fopen(logpath, "a");
    if (o) { if (npending) fwrite(pending, 1, npending, o); fclose(o); }
    free(pending); pending = NULL; npending = 0;
    free(driver); driver = status;
    started = 1; opmode = mode; panel = map = 0;
    pthread_mutex_unlock(&mu);

    say("nativeStart %s %s %s %s -> %d", f, x, d, l, rc);
    logenv(e);
    free(f); free(x); free(d); free(l);
    return rc;
}

JNIEXPORT void FN(DmActivity, nativeQuit)(JNIEnv *e, jclass c) { say("nativeQuit"); }

JNIEXPORT void FN(DmActivity, nativeLog)(JNIEnv *e, jclass c, jstring line) {
    char *s = str(e, line);
    say("log %s", s);
    free(s);
}

JNIEXPORT jstring FN(DmActivity, nativeLogPath)(JNIEnv *e, jclass c) {
    char p[sizeof logpath];
    pthread_mutex_lock(&mu);
    strcpy(p, logpath);
    pthread_mutex_unlock(&mu);
    say("nativeLogPath -> %s", p);
    return (*e)->NewStringUTF(e, p);
}

JNIEXPORT jstring FN(DmActivity, nativeDriverStatus)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    char *s = driver ? strdup(driver) : NULL;
    pthread_mutex_unlock(&mu);
    say("nativeDriverStatus -> %s", s ? s : "null");
    jstring r = s ? (*e)->NewStringUTF(e, s) : NULL;
    free(s);
    return r;
}

JNIEXPORT void FN(DmActivity, nativeFrameStats)(JNIEnv *e, jclass c, jfloatArray out) {
    float hz = 0;
    char *v = envget(e, "DM_PRESENT_MAX_HZ");
    if (v) hz = atof(v);
    free(v);
    if (hz <= 0) hz = 60;
    /* fps, frame time ms, worst frame time ms, GPU time ms (-1: not measured). */
    float s[4] = { hz, 1000 / hz, 1.5f * 1000 / hz, -1 };
    jsize n = out ? (*e)->GetArrayLength(e, out) : 0;
    if (n) (*e)->SetFloatArrayRegion(e, out, 0, n < 4 ? n : 4, s);
    say("nativeFrameStats %d", (int) n);
}

JNIEXPORT jint FN(DmActivity, nativeOpmode)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    int m = opmode;
    pthread_mutex_unlock(&mu);
    if (m < 0) m = envint(e, "DM_OPMODE", 1);
    say("nativeOpmode -> %d", m);
    return m;
}

JNIEXPORT void FN(DmActivity, nativeSetOpmode)(JNIEnv *e, jclass c, jint mode) {
    pthread_mutex_lock(&mu);
    opmode = mode;
    pthread_mutex_unlock(&mu);
    say("nativeSetOpmode %d", mode);
}

/* ==== Calls that are only logged ==== */

JNIEXPORT void FN(DmActivity, nativeFocus)(JNIEnv *e, jclass c, jint s) { say("nativeFocus %d", s); }
JNIEXPORT void FN(DmActivity, nativeHold)(JNIEnv *e, jclass c, jboolean h) { say("nativeHold %s", TF(h)); }
JNIEXPORT void FN(DmActivity, nativeRefresh)(JNIEnv *e, jclass c, jfloat hz) { say("nativeRefresh %.3f", hz); }
JNIEXPORT void FN(DmActivity, nativeRotation)(JNIEnv *e, jclass c, jint r) { say("nativeRotation %d", r); }
JNIEXPORT void FN(DmActivity, nativeSetDrs)(JNIEnv *e, jclass c, jboolean on) { say("nativeSetDrs %s", TF(on)); }
JNIEXPORT void FN(DmActivity, nativePadRemoved)(JNIEnv *e, jclass c, jint d) { say("nativePadRemoved %d", d); }

JNIEXPORT void FN(DmActivity, nativeSurface)(JNIEnv *e, jclass c, jobject s, jint w, jint h) {
    say("nativeSurface %s %d %d", s ? "surface" : "null", w, h);
}

JNIEXPORT void FN(DmActivity, nativeTouch)(JNIEnv *e, jclass c, jint phase, jintArray ids,
                                           jfloatArray xs, jfloatArray ys) {
    say("nativeTouch %d %d %d %d", phase, ids ? (*e)->GetArrayLength(e, ids) : 0,
         xs ? (*e)->GetArrayLength(e, xs) : 0, ys ? (*e)->GetArrayLength(e, ys) : 0);
}

JNIEXPORT void FN(DmActivity, nativePadAxes)(JNIEnv *e, jclass c, jint d, jfloat x, jfloat y,
                                             jfloat z, jfloat rz, jfloat lt, jfloat rt,
                                             jfloat hx, jfloat hy) {
    say("nativePadAxes %d %.3f %.3f %.3f %.3f %.3f %.3f %.3f %.3f", d, x, y, z, rz, lt, rt, hx, hy);
}

JNIEXPORT jboolean FN(DmActivity, nativePadKey)(JNIEnv *e, jclass c, jint d, jint code, jboolean down) {
    say("nativePadKey %d %d %s -> true", d, code, TF(down));
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(DmActivity, nativeLookDelta)(JNIEnv *e, jclass c, jfloat dx, jfloat dy, jfloat sens) {
    say("nativeLookDelta %.3f %.3f %.3f -> true", dx, dy, sens);
    return JNI_TRUE;
}

JNIEXPORT void FN(DmActivity, nativeTextResult)(JNIEnv *e, jclass c, jlong id, jboolean ok, jstring text) {
    char *s = str(e, text);
    say("nativeTextResult %lld %s %s", (long long) id, TF(ok), s);
    free(s);
}

/* ==== The game's UI: a panel over the left half, a map over the right half ==== */

/* Whether (nx, ny) lies on an open panel (left half) or, with withMap, on the open map. */
static int onUi(float nx, int withPanel, int withMap) {
    pthread_mutex_lock(&mu);
    int r = (withPanel && panel && nx < 0.5f) || (withMap && map && nx >= 0.5f);
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2OpenPanel)(JNIEnv *e, jclass c, jint which) {
    pthread_mutex_lock(&mu);
    /* The open panel closes; another one replaces it. */
    panel = !(panel && panelWhich == which);
    panelWhich = which;
    pthread_mutex_unlock(&mu);
    say("nativeTl2OpenPanel %d -> true", which);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2ToggleMap)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    map = !map;
    pthread_mutex_unlock(&mu);
    say("nativeTl2ToggleMap -> true");
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2MenuOpen)(JNIEnv *e, jclass c) {
    int r = onUi(0, 1, 0) || onUi(1, 0, 1);
    say("nativeTl2MenuOpen -> %s", TF(r));
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2UiTab)(JNIEnv *e, jclass c, jint dx) {
    int r = onUi(0, 1, 0);
    say("nativeTl2UiTab %d -> %s", dx, TF(r));
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2UiTap)(JNIEnv *e, jclass c, jfloat nx, jfloat ny) {
    int r = onUi(nx, 1, 1);
    say("nativeTl2UiTap %.3f %.3f -> %s", nx, ny, TF(r));
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2UiListHit)(JNIEnv *e, jclass c, jfloat nx, jfloat ny) {
    int r = onUi(nx, 1, 1);
    say("nativeTl2UiListHit %.3f %.3f -> %s", nx, ny, TF(r));
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2UiDrag)(JNIEnv *e, jclass c, jfloat nx, jfloat ny,
                                                   jfloat delta, jint phase) {
    int r = onUi(nx, 1, 1);
    say("nativeTl2UiDrag %.3f %.3f %.3f %d -> %s", nx, ny, delta, phase, TF(r));
    return r;
}

JNIEXPORT jboolean FN(DmActivity, nativeTl2MapHit)(JNIEnv *e, jclass c, jfloat nx, jfloat ny) {
    int r = onUi(nx, 0, 1);
    say("nativeTl2MapHit %.3f %.3f -> %s", nx, ny, TF(r));
    return r;
}

/* ==== Skill icons (Tl2Icons): 8 slots of 64x64 ARGB pixels, 4 meta ints per slot ==== */

/* How many of the first seven slots hold an icon: DM_STUB_ICONS (0 to 7) when set, else 7. */
static int icons(JNIEnv *e) {
    int n = envint(e, "DM_STUB_ICONS", 7);
    return n < 0 ? 0 : n > 7 ? 7 : n;
}

JNIEXPORT jint FN(Tl2Touch, nativeTl2IconSerial)(JNIEnv *e, jclass c) {
    int n = icons(e);
    pthread_mutex_lock(&mu);
    int s = started ? 8 - n : -1;   /* the icons exist once the game runs; a new set, a new serial */
    pthread_mutex_unlock(&mu);
    say("nativeTl2IconSerial -> %d", s);
    return s;
}

JNIEXPORT jint FN(Tl2Touch, nativeTl2Icons)(JNIEnv *e, jclass c, jintArray px, jintArray meta) {
    /* Icon codes as Tl2Icons.codeOf gives them; the last slot is empty (state 2), and so are
       the slots past DM_STUB_ICONS, with no code. */
    static const int codes[8] = { 0, 1, 2, 3, 8, 9, 10, 11 };
    static const jint colour[8] = { (jint) 0xFFC0392B, (jint) 0xFF2980B9, (jint) 0xFF27AE60,
                                    (jint) 0xFF8E44AD, (jint) 0xFFD35400, (jint) 0xFF16A085,
                                    (jint) 0xFFF1C40F, 0 };
    static jint icon[64 * 64];
    jsize np = px ? (*e)->GetArrayLength(e, px) : 0, nm = meta ? (*e)->GetArrayLength(e, meta) : 0;
    int n = icons(e);
    for (int i = 0; i < 8; i++) {
        if ((i + 1) * 64 * 64 <= np) {
            for (int k = 0; k < 64 * 64; k++) icon[k] = colour[i];
            (*e)->SetIntArrayRegion(e, px, i * 64 * 64, 64 * 64, icon);
        }
        jint m[4] = { i < n || i == 7 ? codes[i] : -1, i < n ? 1 : 2, 0, 0 };
        if (4 * (i + 1) <= nm) (*e)->SetIntArrayRegion(e, meta, 4 * i, 4, m);
    }
    say("nativeTl2Icons %d %d -> %d", (int) np, (int) nm, 8 - n);
    return 8 - n;
}

/* ==== Texture encoder (Tl2Textures) ==== */

#define NPACK 2          /* packs read in state 1 */
#define NTEX 6           /* textures encoded in state 2, one per progress call */
#define TEXB (16 + 4096) /* one 64x64 ASTC 4x4 texture: file header and 256 blocks */

static struct {
    int state, packs, done, threads, failed;
    long bytes;
    struct timespec t0;
    char dir[4096];      /* <dataDir>/astc */
} job;

/* Appends one texture to the pack's .part file; 0 on success. */
static int encodeOne(void) {
    char p[4200];
    snprintf(p, sizeof p, "%s/tl2-astc.pack.part", job.dir);
    FILE *f = fopen(p, "a");
    if (!f) return -1;
    static const unsigned char head[16] = { 0x13, 0xAB, 0xA1, 0x5C, 4, 4, 1, 64, 0, 0, 64, 0, 0, 1, 0, 0 };
    static unsigned char blocks[4096];
    int bad = fwrite(head, 1, 16, f) != 16 || fwrite(blocks, 1, sizeof blocks, f) != sizeof blocks;
    return fclose(f) || bad ? -1 : 0;
}

/* Renames the finished pack and writes the manifest that Tl2Textures.cacheState reads. */
static int finishPack(void) {
    char part[4200], pack[4200], man[4200];
    snprintf(part, sizeof part, "%s/tl2-astc.pack.part", job.dir);
    snprintf(pack, sizeof pack, "%s/tl2-astc.pack", job.dir);
    snprintf(man, sizeof man, "%s/manifest.json", job.dir);
    struct stat st;
    if (rename(part, pack) || stat(pack, &st)) return -1;
    FILE *f = fopen(man, "w");
    if (!f) return -1;
    fprintf(f, "{\"complete\": true, \"textures\": %d, \"pack_bytes\": %lld}\n", NTEX, (long long) st.st_size);
    return fclose(f) ? -1 : 0;
}

JNIEXPORT jint FN(Tl2Textures, nativeAstcStart)(JNIEnv *e, jclass c, jstring dataDir, jint threads) {
    char *d = str(e, dataDir), part[4200];
    struct stat st;
    pthread_mutex_lock(&mu);
    memset(&job, 0, sizeof job);
    job.threads = threads;
    clock_gettime(CLOCK_MONOTONIC, &job.t0);
    snprintf(job.dir, sizeof job.dir, "%s/astc", d);
    mkdir(job.dir, 0755);
    int rc = stat(job.dir, &st) || !S_ISDIR(st.st_mode) ? -1 : 0;
    /* A .part left by a cancelled run is continued where it stopped. */
    snprintf(part, sizeof part, "%s/tl2-astc.pack.part", job.dir);
    if (!rc && !stat(part, &st)) {
        job.done = st.st_size / TEXB < NTEX ? st.st_size / TEXB : NTEX;
        job.bytes = (long) job.done * TEXB;
        if (truncate(part, job.bytes)) rc = -1;
    }
    job.state = rc ? 6 : 1;
    pthread_mutex_unlock(&mu);
    say("nativeAstcStart %s %d -> %d", d, threads, rc);
    free(d);
    return rc;
}

JNIEXPORT void FN(Tl2Textures, nativeAstcProgress)(JNIEnv *e, jclass c, jlongArray out) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    pthread_mutex_lock(&mu);
    /* One step per call: a pack read (state 1), then a texture encoded (state 2), then done. */
    if (job.state == 1 && ++job.packs == NPACK) job.state = 2;
    else if (job.state == 2 && job.done < NTEX) {
        if (encodeOne()) job.state = 6;
        else job.bytes += TEXB, job.done++;
    }
    if (job.state == 2 && job.done == NTEX) job.state = finishPack() ? 6 : 4;
    jlong p[12] = { job.state, job.done, job.state ? NTEX : 0, job.done, job.state ? NTEX : 0,
                    job.state ? (now.tv_sec - job.t0.tv_sec) * 1000 + (now.tv_nsec - job.t0.tv_nsec) / 1000000 : 0,
                    job.bytes, job.threads, 0, job.packs, job.state ? NPACK : 0, job.failed };
    pthread_mutex_unlock(&mu);
    jsize n = out ? (*e)->GetArrayLength(e, out) : 0;
    if (n) (*e)->SetLongArrayRegion(e, out, 0, n < 12 ? n : 12, p);
    say("nativeAstcProgress %d", (int) n);
}

JNIEXPORT void FN(Tl2Textures, nativeAstcCancel)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&mu);
    if (job.state >= 1 && job.state <= 3) job.state = 5;
    pthread_mutex_unlock(&mu);
    say("nativeAstcCancel");
}

JNIEXPORT void FN(Tl2Textures, nativeAstcLimit)(JNIEnv *e, jclass c, jint threads) {
    pthread_mutex_lock(&mu);
    job.threads = threads;
    pthread_mutex_unlock(&mu);
    say("nativeAstcLimit %d", threads);
}

JNIEXPORT jint FN(Tl2Textures, nativeAstcBigCores)(JNIEnv *e, jclass c) {
    say("nativeAstcBigCores -> 4");
    return 4;
}

JNIEXPORT jint FN(Tl2Textures, nativeAstcEstimateMinutes)(JNIEnv *e, jclass c) {
    int m = 1 + NTEX / 100;
    say("nativeAstcEstimateMinutes -> %d", m);
    return m;
}
