/*
 * Stand-in for CppTestLib, the game's native engine, which is not part of this project.
 * It only logs what reaches the engine to <filesDir>/CppTestLib.log: one line a call.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

static char logPath[4096];

static FILE *openLog(void) {
    return logPath[0] ? fopen(logPath, "a") : NULL;
}

static uint32_t readLittleEndian(const jbyte *bytes) {
    const unsigned char *b = (const unsigned char *) bytes;
    return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24;
}

JNIEXPORT void JNICALL Java_com_dorleRel_AndroidShim_MainActivity_setAssetManager(
        JNIEnv *env, jclass cls, jobject assetManager, jstring filesDir) {
    const char *dir = (*env)->GetStringUTFChars(env, filesDir, NULL);
    snprintf(logPath, sizeof logPath, "%s/CppTestLib.log", dir);
    (*env)->ReleaseStringUTFChars(env, filesDir, dir);
    FILE *log = openLog();
    if (log) {
        fprintf(log, "setAssetManager %s\n", assetManager ? "non-null" : "null");
        fclose(log);
    }
}

JNIEXPORT void JNICALL Java_com_dorleRel_AndroidShim_MainActivity_mainFunction(
        JNIEnv *env, jclass cls) {
    FILE *log = openLog();
    if (log) {
        fputs("mainFunction\n", log);
        fclose(log);
    }
}

/* The frame record: int width, int height, float touchX, float touchY, then four 0/1 bytes
 * touchJustDown, touchJustUp, justLostFocus, justGainedFocus; 20 bytes, little-endian. */
JNIEXPORT void JNICALL Java_com_dorleRel_AndroidShim_MainActivity_updateFunction(
        JNIEnv *env, jclass cls, jbyteArray bytes) {
    FILE *log = openLog();
    if (!log) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    if (length != 20) {
        fprintf(log, "updateFunction length %d\n", (int) length);
    } else {
        jbyte record[20];
        uint32_t touchX, touchY;
        float x, y;
        (*env)->GetByteArrayRegion(env, bytes, 0, 20, record);
        touchX = readLittleEndian(record + 8);
        touchY = readLittleEndian(record + 12);
        memcpy(&x, &touchX, sizeof x);
        memcpy(&y, &touchY, sizeof y);
        fprintf(log, "updateFunction %d %d %g %g %d %d %d %d\n",
                (int32_t) readLittleEndian(record), (int32_t) readLittleEndian(record + 4), x, y,
                record[16], record[17], record[18], record[19]);
    }
    fclose(log);
}
