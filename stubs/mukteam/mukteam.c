/*
 * Stand-in for the game's native engine libmukteam (game and bgfx/GL renderer), which is not
 * rebuilt here. It renders nothing: it has every native method that GameView, BgfxView and
 * CrashLog declare, and writes one line per call with its arguments, to standard error or, when
 * MUKTEAM_LOG is set, appended to that file, so a run or a test can read what reached the engine.
 *
 * What it keeps: a touch down asks for the keyboard (as tapping a text field would), Enter (13)
 * or Escape down (111) withdraws the request; a lost surface parks the render side until the
 * surface changes; a frame takes about 16 ms.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int want_keyboard = 0;   /* 0 = no request, else the current request's number */
static int next_request = 0;
static volatile int parked = 0;
static char crash_log_path[1024];

static void say(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&lock);
    const char *path = getenv("MUKTEAM_LOG");
    FILE *out = path && *path ? fopen(path, "a") : NULL;
    FILE *f = out ? out : stderr;
    fputs("mukteam: ", f);
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    if (out) fclose(out); else fflush(stderr);
    pthread_mutex_unlock(&lock);
}

static void say_string(const char *name, JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    say("%s %s", name, c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void frame(void) {
    struct timespec t = {0, 16 * 1000 * 1000};
    nanosleep(&t, NULL);
}

static void touch(int type) {
    if (type == 0) {
        pthread_mutex_lock(&lock);
        want_keyboard = ++next_request;
        pthread_mutex_unlock(&lock);
    }
}

static void key(int ch) { if (ch == 13) want_keyboard = 0; }

static void key_state(int code, int down) { if (code == 111 && down) want_keyboard = 0; }

/* ---- BgfxView ---- */

JNIEXPORT jboolean JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxInit(
        JNIEnv *env, jclass c, jobject surface, jobject assets, jint w, jint h) {
    say("nativeBgfxInit %d %d", w, h);
    parked = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxShutdown(JNIEnv *env, jclass c) {
    say("nativeBgfxShutdown");
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxFrame(JNIEnv *env, jclass c) {
    say("nativeBgfxFrame");
    frame();
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxResize(
        JNIEnv *env, jclass c, jint w, jint h) {
    say("nativeBgfxResize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxSurfaceLost(JNIEnv *env, jclass c) {
    say("nativeBgfxSurfaceLost");
    parked = 1;
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeSetDeviceId(
        JNIEnv *env, jclass c, jstring id) {
    say_string("nativeSetDeviceId", env, id);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeSetAppCert(
        JNIEnv *env, jclass c, jstring sha256) {
    say_string("nativeSetAppCert", env, sha256);
}

JNIEXPORT jboolean JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxIsParked(JNIEnv *env, jclass c) {
    say("nativeBgfxIsParked %d", parked);
    return parked ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxTouch(
        JNIEnv *env, jclass c, jint type, jint id, jfloat x, jfloat y) {
    say("nativeBgfxTouch %d %d %.1f %.1f", type, id, x, y);
    touch(type);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxKey(JNIEnv *env, jclass c, jint ch) {
    say("nativeBgfxKey %d", ch);
    key(ch);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxKeyState(
        JNIEnv *env, jclass c, jint code, jint down) {
    say("nativeBgfxKeyState %d %d", code, down);
    key_state(code, down);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxSurfaceChanged(
        JNIEnv *env, jclass c, jobject surface, jint w, jint h) {
    say("nativeBgfxSurfaceChanged %d %d", w, h);
    parked = 0;
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxImeHeight(JNIEnv *env, jclass c, jint px) {
    say("nativeBgfxImeHeight %d", px);
}

JNIEXPORT jint JNICALL Java_net_lorvevex_client_BgfxView_nativeBgfxWantKeyboard(JNIEnv *env, jclass c) {
    int w = want_keyboard;
    say("nativeBgfxWantKeyboard %d", w);
    return w;
}

/* ---- GameView ---- */

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeInit(JNIEnv *env, jclass c, jobject assets) {
    say("nativeInit");
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeResize(JNIEnv *env, jclass c, jint w, jint h) {
    say("nativeResize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeFrame(JNIEnv *env, jclass c) {
    say("nativeFrame");
    frame();
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeTouch(
        JNIEnv *env, jclass c, jint phase, jint id, jfloat x, jfloat y) {
    say("nativeTouch %d %d %.1f %.1f", phase, id, x, y);
    touch(phase);
}

JNIEXPORT jint JNICALL Java_net_lorvevex_client_GameView_nativeWantKeyboard(JNIEnv *env, jclass c) {
    int w = want_keyboard;
    say("nativeWantKeyboard %d", w);
    return w;
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeKey(JNIEnv *env, jclass c, jint ch) {
    say("nativeKey %d", ch);
    key(ch);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeKeyState(
        JNIEnv *env, jclass c, jint vk, jint down) {
    say("nativeKeyState %d %d", vk, down);
    key_state(vk, down);
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativePause(JNIEnv *env, jclass c) {
    say("nativePause");
}

JNIEXPORT void JNICALL Java_net_lorvevex_client_GameView_nativeResume(JNIEnv *env, jclass c) {
    say("nativeResume");
}

/* ---- CrashLog ---- */

JNIEXPORT void JNICALL Java_net_lorvevex_client_CrashLog_nativeInstallCrashHandler(
        JNIEnv *env, jclass c, jstring path) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    snprintf(crash_log_path, sizeof crash_log_path, "%s", p ? p : "");
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    say("nativeInstallCrashHandler %s", crash_log_path);
}
