/*
 * Stand-in for libopenshort, the touch controller maker's open/short test library, which talks to
 * the touch panel. Neither the library nor the panel can be had here, so this small replacement
 * reads the panel from a text file and applies the ini limits itself. It holds only the functions
 * that com.ralmetro.share.OpenShortCheck's callers use.
 *
 * The panel file is named by the Java system property "openshort.node". Its first line is
 * "channels=drv,sen,scDrv,scSen,key"; every further line is one frame of scDrv*scSen screen values
 * followed by key values, comma-separated.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define VERSION "openshort-stub 1.0"
#define MAX_LINE 65536

static char iniDir[512];
static char dataDir[512];
static char iniFormat[128] = "test";

static int nodeOpen;
static int channels[5]; /* drv, sen, scDrv, scSen, key */
static int screenLen, frameLen, frameCount;
static short *frames;

static void copyBytes(JNIEnv *env, jbyteArray buf, jint len, char *to, size_t size) {
    jsize n = (*env)->GetArrayLength(env, buf);
    if (len > n) len = n;
    if ((size_t) len > size - 1) len = size - 1;
    (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) to);
    to[len] = '\0';
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_setIniFindDir(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    copyBytes(env, buf, len, iniDir, sizeof iniDir);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_setDataSaveDir(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    copyBytes(env, buf, len, dataDir, sizeof dataDir);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_setIniFormat(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    copyBytes(env, buf, len, iniFormat, sizeof iniFormat);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_closeNode(JNIEnv *env, jclass cls) {
    free(frames);
    frames = NULL;
    frameCount = 0;
    nodeOpen = 0;
    return 0;
}

/* Reads the comma-separated values of one line; returns how many there were. */
static int parseValues(char *line, int *out, int max) {
    int n = 0;
    char *end;
    while (n < max) {
        long v = strtol(line, &end, 10);
        if (end == line) break;
        out[n++] = (int) v;
        line = end;
        while (*line == ' ' || *line == ',') line++;
    }
    return n;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_openNode(JNIEnv *env, jclass cls) {
    Java_com_ralmetro_share_OpenShortCheck_closeNode(env, cls);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "openshort.node"));
    if (path == NULL) return -1;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(cpath, "r");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (f == NULL) return -1;

    char *line = malloc(MAX_LINE);
    int ok = fgets(line, MAX_LINE, f) != NULL && strncmp(line, "channels=", 9) == 0
            && parseValues(line + 9, channels, 5) == 5 && channels[2] > 0 && channels[3] > 0;
    if (ok) {
        screenLen = channels[2] * channels[3];
        frameLen = screenLen + channels[4];
        int *values = malloc(sizeof(int) * (frameLen + 1));
        while (ok && fgets(line, MAX_LINE, f) != NULL) {
            if (strspn(line, " \r\n") == strlen(line)) continue;
            ok = parseValues(line, values, frameLen + 1) == frameLen;
            frames = realloc(frames, sizeof(short) * frameLen * (frameCount + 1));
            for (int i = 0; ok && i < frameLen; i++) frames[frameCount * frameLen + i] = (short) values[i];
            frameCount++;
        }
        free(values);
    }
    free(line);
    fclose(f);
    if (!ok || frameCount == 0) {
        Java_com_ralmetro_share_OpenShortCheck_closeNode(env, cls);
        return -1;
    }
    nodeOpen = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_getLibraryVersion(JNIEnv *env, jclass cls, jbyteArray buf) {
    jsize n = (*env)->GetArrayLength(env, buf);
    jsize len = (jsize) strlen(VERSION);
    if (len > n - 1) len = n - 1;
    (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) VERSION);
    return len;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_getICMsg(JNIEnv *env, jclass cls, jbyteArray buf) {
    if (!nodeOpen) return -1;
    jbyte msg[5];
    for (int i = 0; i < 5; i++) msg[i] = (jbyte) channels[i];
    (*env)->SetByteArrayRegion(env, buf, 0, 5, msg);
    return 0;
}

/* Opens "<ini dir><format>.ini". */
static FILE *openIni(void) {
    char path[sizeof iniDir + sizeof iniFormat + 8];
    snprintf(path, sizeof path, "%s%s.ini", iniDir, iniFormat);
    return fopen(path, "r");
}

/* Splits a "key=value" ini line in place; returns the value, or NULL when there is no '='. */
static char *iniValue(char *line) {
    char *eq = strchr(line, '=');
    if (eq == NULL) return NULL;
    *eq = '\0';
    line[strcspn(line, " \t")] = '\0';
    eq[1 + strcspn(eq + 1, "\r\n")] = '\0';
    return eq + 1;
}

#define BEYOND_MAX (1 << 0)
#define BEYOND_MIN (1 << 1)
#define BEYOND_ACCORD (1 << 2)
#define KEY_BEYOND_MAX (1 << 12)
#define KEY_BEYOND_MIN (1 << 13)
#define BETWEEN_ACCORD_AND_LINE (1 << 30)

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_opneShortTest(JNIEnv *env, jclass cls) {
    if (!nodeOpen) return -1;
    FILE *f = openIni();
    if (f == NULL) return -2;
    /* RawMax, RawMin, KeyMax, KeyMin, AccordLimit, AccordLine; a key that is absent is not checked */
    static const char *keys[6] = { "RawMax", "RawMin", "KeyMax", "KeyMin", "AccordLimit", "AccordLine" };
    double limit[6];
    int has[6] = { 0 };
    char line[512];
    while (fgets(line, sizeof line, f) != NULL) {
        char *value = iniValue(line);
        for (int k = 0; value != NULL && k < 6; k++) {
            if (strcmp(line, keys[k]) == 0) {
                limit[k] = atof(value);
                has[k] = 1;
            }
        }
    }
    fclose(f);

    int result = 0;
    for (int fr = 0; fr < frameCount; fr++) {
        const short *v = frames + fr * frameLen;
        double mean = 0;
        for (int i = 0; i < screenLen; i++) mean += v[i];
        mean /= screenLen;
        for (int i = 0; i < screenLen; i++) {
            if (has[0] && v[i] > limit[0]) result |= BEYOND_MAX;
            if (has[1] && v[i] < limit[1]) result |= BEYOND_MIN;
            double deviation = mean == 0 ? 0 : (v[i] > mean ? v[i] - mean : mean - v[i]) * 100 / mean;
            if (has[4] && deviation > limit[4]) result |= BEYOND_ACCORD;
            else if (has[5] && deviation > limit[5]) result |= BETWEEN_ACCORD_AND_LINE;
        }
        for (int i = screenLen; i < frameLen; i++) {
            if (has[2] && v[i] > limit[2]) result |= KEY_BEYOND_MAX;
            if (has[3] && v[i] < limit[3]) result |= KEY_BEYOND_MIN;
        }
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_sampleRawDataProc(JNIEnv *env, jclass cls, jint framesToSample) {
    if (!nodeOpen) return -1;
    char path[sizeof dataDir + 16];
    mkdir(dataDir, 0777);
    snprintf(path, sizeof path, "%srawdata.csv", dataDir);
    FILE *f = fopen(path, "w");
    if (f == NULL) return -1;
    for (int n = 0; n < framesToSample; n++) {
        const short *v = frames + (n % frameCount) * frameLen;
        for (int i = 0; i < frameLen; i++) fprintf(f, i == 0 ? "%d" : ",%d", v[i]);
        fputc('\n', f);
    }
    return fclose(f) == 0 ? framesToSample : -1;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_getRawOrDiff(JNIEnv *env, jclass cls, jshortArray data, jint len, jint mode) {
    if (!nodeOpen) return -1;
    jsize n = (*env)->GetArrayLength(env, data);
    if (len > n) len = n;
    if (len > frameLen) len = frameLen;
    const short *last = frames + (frameCount - 1) * frameLen;
    jshort *out = malloc(sizeof(jshort) * (len > 0 ? len : 1));
    /* mode 1: raw values of the last frame; mode 2: the last frame less the first */
    for (int i = 0; i < len; i++) out[i] = (jshort) (mode == 2 ? last[i] - frames[i] : last[i]);
    (*env)->SetShortArrayRegion(env, data, 0, len, out);
    free(out);
    return len;
}

JNIEXPORT jint JNICALL Java_com_ralmetro_share_OpenShortCheck_getDrawLineTestParameters(JNIEnv *env, jclass cls, jbyteArray buf, jint len) {
    jsize n = (*env)->GetArrayLength(env, buf);
    if (len > n) len = n;
    FILE *f = openIni();
    if (f == NULL) return -1;
    char *out = calloc(len > 0 ? len : 1, 1);
    char line[512];
    int used = 0, fits = 1;
    while (fits && fgets(line, sizeof line, f) != NULL) {
        char *value = iniValue(line);
        if (value == NULL || (strcmp(line, "LineMode") != 0 && strcmp(line, "LineNumber") != 0
                && strncmp(line, "Size_", 5) != 0)) continue;
        int w = snprintf(out + used, len - used, "%s=%s\r\n", line, value);
        fits = w >= 0 && used + w < len;
        used += w;
    }
    fclose(f);
    if (fits && used > 0) (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) out);
    free(out);
    return fits && used > 0 ? used : -1;
}
