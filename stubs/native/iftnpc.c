/*
 * Stand-in for the IFTNPC native library (libIFTNPC.so / IFTNPC.dll), loaded by
 * QuadeFen.NPC with System.loadLibrary("IFTNPC"). The original drove a modem for
 * fax, pager and SMS (and sent the Windows broadcast); that device is not here.
 * Each native method of QuadeFen.NPC does no device work: it appends one line
 * naming the call and its arguments to the file named by the environment
 * variable IFTNPC_LOG (else iftnpc.log in the working folder) and returns true.
 *
 * Line format: Name key=value key=value ... e.g. "SendFax file=/tmp/a info=x"
 * Values are the Java strings as UTF-8 (GetStringUTFChars); a null string is
 * written as "null". So that each call stays on one line, trailing CR/LF of a
 * value are dropped and inner CR/LF are written as the two characters \r / \n.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void put(FILE *f, const char *s)
{
    size_t n = strlen(s), i;
    while (n > 0 && (s[n - 1] == '\r' || s[n - 1] == '\n'))
        n--;
    for (i = 0; i < n; i++) {
        if (s[i] == '\r') fputs("\\r", f);
        else if (s[i] == '\n') fputs("\\n", f);
        else fputc(s[i], f);
    }
}

/* call: call name (may already hold a formatted first argument);
   then up to three (key, jstring) pairs, a NULL key ends the list */
static jboolean logcall(JNIEnv *env, const char *call,
                        const char *k1, jstring v1, const char *k2, jstring v2,
                        const char *k3, jstring v3)
{
    const char *keys[3] = { k1, k2, k3 };
    jstring vals[3] = { v1, v2, v3 };
    const char *path = getenv("IFTNPC_LOG");
    FILE *f;
    int i;

    if (path == NULL || *path == '\0')
        path = "iftnpc.log";
    pthread_mutex_lock(&lock);
    f = fopen(path, "a");
    if (f != NULL) {
        fputs(call, f);
        for (i = 0; i < 3 && keys[i] != NULL; i++) {
            fprintf(f, " %s=", keys[i]);
            if (vals[i] == NULL) {
                fputs("null", f);
            } else {
                const char *s = (*env)->GetStringUTFChars(env, vals[i], NULL);
                if (s != NULL) {
                    put(f, s);
                    (*env)->ReleaseStringUTFChars(env, vals[i], s);
                }
            }
        }
        fputc('\n', f);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_InitSms(JNIEnv *env, jobject o, jint total, jstring info)
{
    char call[64];
    snprintf(call, sizeof call, "InitSms channels=%d", (int)total);
    return logcall(env, call, "info", info, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_ChangePinSms(JNIEnv *env, jobject o, jstring pin, jstring info)
{
    return logcall(env, "ChangePinSms", "pin", pin, "info", info, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendSms(JNIEnv *env, jobject o, jstring phone, jstring msg)
{
    return logcall(env, "SendSms", "phone", phone, "message", msg, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermSms(JNIEnv *env, jobject o)
{
    return logcall(env, "TermSms", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_InitPager(JNIEnv *env, jobject o, jstring script)
{
    return logcall(env, "InitPager", "script", script, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendPager(JNIEnv *env, jobject o, jstring msg)
{
    return logcall(env, "SendPager", "message", msg, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermPager(JNIEnv *env, jobject o)
{
    return logcall(env, "TermPager", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_InitFax(JNIEnv *env, jobject o, jstring cmd, jstring trap, jstring batch)
{
    return logcall(env, "InitFax", "cmd", cmd, "trap", trap, "log", batch);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendFax(JNIEnv *env, jobject o, jstring file, jstring info)
{
    return logcall(env, "SendFax", "file", file, "info", info, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermFax(JNIEnv *env, jobject o)
{
    return logcall(env, "TermFax", NULL, NULL, NULL, NULL, NULL, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_DoBroadcast(JNIEnv *env, jobject o, jstring ip, jstring msg)
{
    return logcall(env, "DoBroadcast", "ip", ip, "message", msg, NULL, NULL);
}
