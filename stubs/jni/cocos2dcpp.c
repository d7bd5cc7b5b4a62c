/*
 * Stand-in for libcocos2dcpp, the game's native library, which is not part of this project:
 * it only loads, so that Kabedon's System.loadLibrary succeeds. It implements no native method.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
