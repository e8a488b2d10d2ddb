/*
 * Stand-in for the native library "core" behind Core.signed. The genuine check compares the
 * app's signing certificate with its maker's, which can't be had here, so this stand-in refuses
 * every app.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_online_belriren_OPERAlite_uhahhtik_tok_uhahhtiktokkk_Core_signed(JNIEnv *env, jclass type, jobject context) {
    return JNI_FALSE;
}
