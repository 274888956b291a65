/*
 * Stand-in for the game engine (libgame.so). The real engine is a host program that is not rebuilt
 * here; this library only gives MainActivity's natives plain working state so that the launcher and
 * the game screens run. Every call it receives is logged to stderr with the prefix "GAME", and also
 * appended to the file that STANDIN_GAME_LOG names, when it is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_priroria_firstmission_MainActivity_##name

static int held[1024];
static int context_id, frame, renderer, monitor, width = 1280, height = 720;
static char line[256];
static size_t line_length;
static int pad_buttons = -1;
static float pad[6], deadzone = -1;
static double last_tick, samples[128];
static int sample_count, sample_next;

static void say(const char *format, ...) {
    char message[4096];
    va_list arguments;
    va_start(arguments, format);
    vsnprintf(message, sizeof message, format, arguments);
    va_end(arguments);
    fprintf(stderr, "GAME %s\n", message);
    const char *path = getenv("STANDIN_GAME_LOG");
    FILE *file = path != NULL && *path ? fopen(path, "a") : NULL;
    if (file != NULL) { fprintf(file, "GAME %s\n", message); fclose(file); }
}

static double now_ms(void) {
    struct timespec clock;
    clock_gettime(CLOCK_MONOTONIC, &clock);
    return clock.tv_sec * 1000.0 + clock.tv_nsec / 1e6;
}

static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size) {
    buffer[0] = 0;
    if (value == NULL) return buffer;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

static const char *facts(void) {
    const char *value = getenv("STANDIN_DEVICE_FACTS");
    return value != NULL && *value ? value : "{\"gpu\":\"Stand-in GPU\"}";
}

JNIEXPORT void JNICALL FN(nativeStart)(JNIEnv *env, jclass type, jobject surface, jstring game,
        jstring command, jstring driver, jstring angle, jstring crash) {
    char directory[1024], line_text[1024], library[1024], angle_dir[1024], log[1024];
    text(env, game, directory, sizeof directory);
    text(env, command, line_text, sizeof line_text);
    text(env, driver, library, sizeof library);
    text(env, angle, angle_dir, sizeof angle_dir);
    text(env, crash, log, sizeof log);
    say("start game=%s cmd=[%s] driver=%s angle=%s crash=%s", directory,
            line_text, library, angle_dir, log);
    context_id = strstr(line_text, "+map") != NULL || strstr(line_text, "+connect") != NULL;
    frame = 1;
    /* Each run starts with fresh input state, so its first pad tick is logged. */
    pad_buttons = -1;
    line_length = 0;
    line[0] = 0;
    sample_count = sample_next = 0;
    last_tick = now_ms();
}

JNIEXPORT void JNICALL FN(nativeOptions)(JNIEnv *env, jclass type, jintArray values,
        jfloat sensitivity, jint w, jint h) {
    jsize count = (*env)->GetArrayLength(env, values);
    jint *items = (*env)->GetIntArrayElements(env, values, NULL);
    char list[1024] = "";
    for (jsize i = 0; i < count && strlen(list) < sizeof list - 16; i++)
        snprintf(list + strlen(list), sizeof list - strlen(list), i ? ",%d" : "%d", items[i]);
    say("options size=%dx%d sensitivity=%.2f values=%s", w, h, sensitivity, list);
    if (count > 26) renderer = items[26];
    (*env)->ReleaseIntArrayElements(env, values, items, JNI_ABORT);
    width = w;
    height = h;
}

JNIEXPORT void JNICALL FN(nativePad)(JNIEnv *env, jclass type, jint buttons, jfloat x, jfloat y,
        jfloat rx, jfloat ry, jfloat lt, jfloat rt) {
    float next[6] = {x, y, rx, ry, lt, rt};
    double tick = now_ms();
    if (last_tick > 0) {
        samples[sample_next] = tick - last_tick;
        sample_next = (sample_next + 1) % 128;
        if (sample_count < 128) sample_count++;
    }
    last_tick = tick;
    if (buttons == pad_buttons && memcmp(next, pad, sizeof pad) == 0) return;
    pad_buttons = buttons;
    memcpy(pad, next, sizeof pad);
    say("pad buttons=%d x=%.2f y=%.2f rx=%.2f ry=%.2f lt=%.2f rt=%.2f", buttons,
            x, y, rx, ry, lt, rt);
}

JNIEXPORT void JNICALL FN(nativeConsole)(JNIEnv *env, jclass type, jint code) {
    if (code >= 32 && code < 127) {
        if (line_length + 1 < sizeof line) line[line_length++] = (char) code;
        line[line_length] = 0;
    } else if (code == -1) {
        if (line_length > 0) line[--line_length] = 0;
    } else if (code == -2) {
        say("console: %s", line);
        if (strncmp(line, "context ", 8) == 0) context_id = atoi(line + 8);
        line_length = 0;
        line[0] = 0;
    }
}

JNIEXPORT void JNICALL FN(nativeMonitor)(JNIEnv *env, jclass type, jboolean enabled) {
    say("monitor %d", enabled ? 1 : 0);
    monitor = enabled ? 1 : 0;
}

JNIEXPORT void JNICALL FN(nativeTouch)(JNIEnv *env, jclass type, jint action, jfloat x, jfloat y) {
    say("touch %d %.0f %.0f", action, x, y);
}

JNIEXPORT void JNICALL FN(nativeKey)(JNIEnv *env, jclass type, jint key, jboolean down) {
    if (key >= 0 && key < 1024) held[key] = down;
    say("key %d %s", key, down ? "down" : "up");
}

JNIEXPORT void JNICALL FN(nativeMouseDelta)(JNIEnv *env, jclass type, jfloat dx, jfloat dy) {
    say("look %.1f %.1f", dx, dy);
}

JNIEXPORT void JNICALL FN(nativePadDeadzone)(JNIEnv *env, jclass type, jfloat value) {
    if (value == deadzone) return;
    deadzone = value;
    say("deadzone %.2f", value);
}

JNIEXPORT void JNICALL FN(nativePresentation)(JNIEnv *env, jclass type, jboolean gamepad) {
    say("presentation gamepad=%d", gamepad ? 1 : 0);
}

JNIEXPORT jint JNICALL FN(nativeContext)(JNIEnv *env, jclass type) { return context_id; }
JNIEXPORT jboolean JNICALL FN(nativeHasFrame)(JNIEnv *env, jclass type) { return frame; }
JNIEXPORT jint JNICALL FN(nativeRenderer)(JNIEnv *env, jclass type) { return renderer; }
/* -1 until the engine has started, then the last nativeMonitor value (0 by default). */
JNIEXPORT jint JNICALL FN(nativeMonitorState)(JNIEnv *env, jclass type) { return frame ? monitor : -1; }

JNIEXPORT jfloatArray JNICALL FN(nativePerformance)(JNIEnv *env, jclass type) {
    float values[136] = {0};
    double total = 0;
    for (int i = 0; i < sample_count; i++) {
        /* Oldest first, so the graph runs left to right in time. */
        int index = (sample_next - sample_count + i + 128) % 128;
        values[8 + i] = (float) samples[index];
        total += samples[index];
    }
    if (sample_count > 0 && total > 0) {
        values[1] = (float) (total / sample_count);
        values[0] = (float) (1000.0 / values[1]);
    }
    values[4] = (float) width;
    values[5] = (float) height;
    values[7] = (float) sample_count;
    jfloatArray result = (*env)->NewFloatArray(env, 136);
    (*env)->SetFloatArrayRegion(env, result, 0, 136, values);
    return result;
}

JNIEXPORT jstring JNICALL FN(nativeDeviceFacts)(JNIEnv *env, jclass type) {
    return (*env)->NewStringUTF(env, facts());
}

JNIEXPORT jstring JNICALL FN(nativeGpuName)(JNIEnv *env, jclass type) {
    char name[256] = "";
    const char *key = strstr(facts(), "\"gpu\"");
    const char *start = key ? strchr(key + 5, '"') : NULL;
    const char *end = start ? strchr(start + 1, '"') : NULL;
    if (end != NULL && end - start - 1 < (long) sizeof name)
        snprintf(name, sizeof name, "%.*s", (int) (end - start - 1), start + 1);
    return (*env)->NewStringUTF(env, name);
}
