/*
 * Stand-in for the watch's /system/lib/libwhiteboxjni.so (device whitebox crypto library, not
 * served anywhere), for com.huawei.whitebox.NdkJniUtils. encrypt and decrypt undo each other
 * (a keyed byte stream) and work only once executeAuth was given a context. getStorageInfo reads
 * the file <partition>_<index> under $WHITEBOX_STORAGE_DIR (default /data/whitebox).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int auth_checked = 0;

static jbyteArray transform(JNIEnv *env, const jbyte *in, jsize len) {
    jbyte *out = malloc(len > 0 ? (size_t) len : 1);
    for (jsize i = 0; i < len; i++) {
        out[i] = (jbyte) (in[i] ^ (0xA5 + 7 * i));
    }
    jbyteArray result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, out);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_whitebox_NdkJniUtils_encrypt(
        JNIEnv *env, jobject thiz, jstring cleartext) {
    if (!auth_checked || !cleartext) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, cleartext, NULL);
    jbyteArray result = transform(env, (const jbyte *) text, (jsize) strlen(text));
    (*env)->ReleaseStringUTFChars(env, cleartext, text);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_huawei_whitebox_NdkJniUtils_decrypt(
        JNIEnv *env, jobject thiz, jbyteArray ciphertext) {
    if (!auth_checked || !ciphertext) {
        return NULL;
    }
    jsize len = (*env)->GetArrayLength(env, ciphertext);
    jbyte *bytes = (*env)->GetByteArrayElements(env, ciphertext, NULL);
    jbyteArray result = transform(env, bytes, len);
    (*env)->ReleaseByteArrayElements(env, ciphertext, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_huawei_whitebox_NdkJniUtils_getStorageInfo(
        JNIEnv *env, jobject thiz, jint partition_id, jint info_index) {
    const char *dir = getenv("WHITEBOX_STORAGE_DIR");
    char path[512];
    char value[4096];
    snprintf(path, sizeof(path), "%s/%d_%d", dir ? dir : "/data/whitebox", (int) partition_id, (int) info_index);
    FILE *f = fopen(path, "r");
    if (!f) {
        return NULL;
    }
    size_t got = fread(value, 1, sizeof(value) - 1, f);
    fclose(f);
    value[got] = '\0';
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jboolean JNICALL Java_com_huawei_whitebox_NdkJniUtils_isAuthChecked(JNIEnv *env, jobject thiz) {
    return auth_checked ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_huawei_whitebox_NdkJniUtils_executeAuth(JNIEnv *env, jobject thiz, jobject obj) {
    auth_checked = obj != NULL;
}
