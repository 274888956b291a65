/*
 * Stand-in for the Vulkan probe library (libc4vk.so) of DriverProbeActivity. The real library loads
 * the driver through the bound ANGLE build and presents a frame on a device; this one only checks
 * what it can check on any machine: that the driver library is an ELF file and that the ANGLE folder
 * holds a libGLESv2_angle.so bound to libc4vk.so. Its answer is the JSON the activity records.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jstring answer(JNIEnv *env, const char *stage, const char *reason) {
    char json[1024];
    if (reason == NULL) snprintf(json, sizeof json, "{\"passed\":true,\"stage\":\"%s\"}", stage);
    else snprintf(json, sizeof json, "{\"passed\":false,\"stage\":\"%s\",\"reason\":\"%s\"}", stage, reason);
    return (*env)->NewStringUTF(env, json);
}

static int file_holds(const char *path, const char *needle, size_t length, int at_start) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) return 0;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    char *data = size > 0 && size < (64L << 20) ? malloc((size_t) size) : NULL;
    int found = 0;
    if (data != NULL && fread(data, 1, (size_t) size, file) == (size_t) size) {
        for (long i = 0; i + (long) length <= size && !found; i++) {
            found = memcmp(data + i, needle, length) == 0;
            if (at_start) break;
        }
    }
    free(data);
    fclose(file);
    return found;
}

JNIEXPORT jstring JNICALL Java_com_priroria_firstmission_DriverProbeActivity_nativeProbe(
        JNIEnv *env, jclass type, jstring zip, jstring name, jstring native_dir, jstring angle,
        jobject surface) {
    char driver[2048], library[2048];
    const char *directory = (*env)->GetStringUTFChars(env, zip, NULL);
    const char *file = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(driver, sizeof driver, "%s/%s", directory, file);
    (*env)->ReleaseStringUTFChars(env, zip, directory);
    (*env)->ReleaseStringUTFChars(env, name, file);
    library[0] = 0;
    if (angle != NULL) {
        const char *folder = (*env)->GetStringUTFChars(env, angle, NULL);
        snprintf(library, sizeof library, "%s/libGLESv2_angle.so", folder);
        (*env)->ReleaseStringUTFChars(env, angle, folder);
    }
    fprintf(stderr, "C4VK probe driver=%s angle=%s\n", driver, library);
    if (!file_holds(driver, "\177ELF", 4, 1)) return answer(env, "load", "Driver library is not an ELF file");
    if (!file_holds(library, "libc4vk.so", 10, 0)) return answer(env, "angle", "ANGLE library is not bound to libc4vk.so");
    return answer(env, "present", NULL);
}
