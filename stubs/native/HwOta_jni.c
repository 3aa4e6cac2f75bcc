/*
 * Stand-in for the watch's libHwOta_jni.so (device firmware library, not served anywhere), for
 * com.huawei.wearable.ota.util.ElectronicCardModule. The oeminfo area is kept as one file per
 * index and the charging-current mode as one file, under $HWOTA_STATE_DIR (default /data/hwota).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

static const char *state_dir(void) {
    const char *dir = getenv("HWOTA_STATE_DIR");
    dir = dir ? dir : "/data/hwota";
    mkdir(dir, 0755);
    return dir;
}

static jint set_charging(const char *mode) {
    char path[512];
    snprintf(path, sizeof(path), "%s/charging_current", state_dir());
    FILE *f = fopen(path, "w");
    if (!f) {
        return -1;
    }
    fprintf(f, "%s\n", mode);
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_huawei_wearable_ota_util_ElectronicCardModule_oeminfo_1write(
        JNIEnv *env, jclass cls, jint index, jint length, jbyteArray data) {
    char path[512];
    snprintf(path, sizeof(path), "%s/oeminfo_%d", state_dir(), (int) index);
    if (!data || length < 0 || length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    FILE *f = fopen(path, "wb");
    size_t written = f ? fwrite(bytes, 1, (size_t) length, f) : 0;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (!f) {
        return -1;
    }
    fclose(f);
    return written == (size_t) length ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_huawei_wearable_ota_util_ElectronicCardModule_oeminfo_1read(
        JNIEnv *env, jclass cls, jint index, jint length, jbyteArray data) {
    char path[512];
    snprintf(path, sizeof(path), "%s/oeminfo_%d", state_dir(), (int) index);
    if (!data || length < 0 || length > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    FILE *f = fopen(path, "rb");
    if (!f) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    size_t got = fread(bytes, 1, (size_t) length, f);
    fclose(f);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
    return got == (size_t) length ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_huawei_wearable_ota_util_ElectronicCardModule_lowChargingCurrent(
        JNIEnv *env, jclass cls) {
    return set_charging("low");
}

JNIEXPORT jint JNICALL Java_com_huawei_wearable_ota_util_ElectronicCardModule_normalChargingCurrent(
        JNIEnv *env, jclass cls) {
    return set_charging("normal");
}
