/*
 * Stand-in for the device's JNI library "sdx_jni" (libsdx_jni.so): binds the natives of
 * com.teltemex.android.SmartCardJni to the stand-in card library in sdx.c.
 */
#include <jni.h>
#include "sdx.h"

JNIEXPORT jobject JNICALL Java_com_teltemex_android_SmartCardJni_getLibraryVersion(JNIEnv *env, jclass cls)
{
    jclass versionClass = (*env)->FindClass(env, "com/teltemex/android/SmartCardVersion");
    if (versionClass == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, versionClass, "<init>", "()V");
    jobject version = (*env)->NewObject(env, versionClass, init);
    if (version == NULL)
        return NULL;
    (*env)->SetIntField(env, version, (*env)->GetFieldID(env, versionClass, "Version", "I"), SDX_VERSION);
    (*env)->SetObjectField(env, version, (*env)->GetFieldID(env, versionClass, "Release", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, SDX_RELEASE));
    (*env)->SetObjectField(env, version, (*env)->GetFieldID(env, versionClass, "Text", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, SDX_TEXT));
    return version;
}

JNIEXPORT jstring JNICALL Java_com_teltemex_android_SmartCardJni_getReturncodeText(JNIEnv *env, jclass cls, jint rc)
{
    return (*env)->NewStringUTF(env, sdx_returncode_text(rc));
}

JNIEXPORT jintArray JNICALL Java_com_teltemex_android_SmartCardJni_enumerateCards(JNIEnv *env, jclass cls)
{
    int ids[8];
    int count = sdx_enumerate(ids, 8);
    jintArray cards = (*env)->NewIntArray(env, count);
    if (cards != NULL)
        (*env)->SetIntArrayRegion(env, cards, 0, count, ids);
    return cards;
}

JNIEXPORT jint JNICALL Java_com_teltemex_android_SmartCardJni_open(JNIEnv *env, jclass cls)
{
    return sdx_open();
}

JNIEXPORT jint JNICALL Java_com_teltemex_android_SmartCardJni_close(JNIEnv *env, jclass cls)
{
    return sdx_close();
}

JNIEXPORT jint JNICALL Java_com_teltemex_android_SmartCardJni_waitForStatusChange(JNIEnv *env, jclass cls, jint zeroIfAny)
{
    return sdx_wait_for_status_change(zeroIfAny);
}

JNIEXPORT jint JNICALL Java_com_teltemex_android_SmartCardJni_apdu(JNIEnv *env, jclass cls, jbyteArray tx, jbyteArray rx)
{
    if (tx == NULL || rx == NULL)
        return SDX_ERR_PARAM;
    jsize txlen = (*env)->GetArrayLength(env, tx);
    jsize rxmax = (*env)->GetArrayLength(env, rx);
    jbyte *txBytes = (*env)->GetByteArrayElements(env, tx, NULL);
    jbyte *rxBytes = (*env)->GetByteArrayElements(env, rx, NULL);
    int len = sdx_apdu((const unsigned char *) txBytes, txlen, (unsigned char *) rxBytes, rxmax);
    (*env)->ReleaseByteArrayElements(env, tx, txBytes, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, rx, rxBytes, len > 0 ? 0 : JNI_ABORT);
    return len;
}
