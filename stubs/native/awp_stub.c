/*
 * Stand-in for the WiEngine native libraries and the app's libadklwp: no engine, no wallpaper.
 * Not the real libraries.
 *
 * Built with -DAWP_NATIVE (libadklwp.so): the JNI functions of com.selretro.AwpNative, which
 * only report each call through android.util.Log.i("AwpNative", ...).
 * Built without it: an empty library for each engine name.
 */

#ifdef AWP_NATIVE

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Calls android.util.Log.i("AwpNative", msg); leaves any Java exception pending. */
static void report(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
                                            "(Ljava/lang/String;Ljava/lang/String;)I");
    if (i != NULL) {
        jstring tag = (*env)->NewStringUTF(env, "AwpNative");
        jstring text = tag == NULL ? NULL : (*env)->NewStringUTF(env, msg);
        if (text != NULL) {
            (*env)->CallStaticIntMethod(env, log, i, tag, text);
            (*env)->DeleteLocalRef(env, text);
        }
        if (tag != NULL) {
            (*env)->DeleteLocalRef(env, tag);
        }
    }
    (*env)->DeleteLocalRef(env, log);
}

/* Reports "<name> <folder> <path> <true|false>". */
static void report_run(JNIEnv *env, const char *name, jstring folder, jstring path,
                       jboolean player)
{
    const char *f = folder == NULL ? NULL : (*env)->GetStringUTFChars(env, folder, NULL);
    const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    const char *fs = f == NULL ? "null" : f;
    const char *ps = p == NULL ? "null" : p;
    size_t size = strlen(name) + strlen(fs) + strlen(ps) + 16;
    char *msg = malloc(size);

    if (msg != NULL) {
        snprintf(msg, size, "%s %s %s %s", name, fs, ps, player ? "true" : "false");
    }
    if (f != NULL) {
        (*env)->ReleaseStringUTFChars(env, folder, f);
    }
    if (p != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    if (msg != NULL) {
        report(env, msg);
        free(msg);
    }
}

JNIEXPORT void JNICALL
Java_com_selretro_AwpNative_runLwp(JNIEnv *env, jclass cls, jstring folder, jstring path,
                                   jboolean player)
{
    (void) cls;
    report_run(env, "runLwp", folder, path, player);
}

JNIEXPORT void JNICALL
Java_com_selretro_AwpNative_forceRunLwp(JNIEnv *env, jclass cls, jstring folder, jstring path,
                                        jboolean player)
{
    (void) cls;
    report_run(env, "forceRunLwp", folder, path, player);
}

JNIEXPORT void JNICALL
Java_com_selretro_AwpNative_runDefaultLwp(JNIEnv *env, jclass cls)
{
    (void) cls;
    report(env, "runDefaultLwp");
}

JNIEXPORT void JNICALL
Java_com_selretro_AwpNative_endLwp(JNIEnv *env, jclass cls)
{
    (void) cls;
    report(env, "endLwp");
}

#else

/* Engine library stand-in: one harmless symbol. */
int awp_stub_empty_library(void)
{
    return 0;
}

#endif
