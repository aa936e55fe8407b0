// stutils: JniHelper.onDecrypt. The encrypted text is Base64 of the password's UTF-8 bytes XOR KEY.
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "zalvidor.shentu";

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static int b64value(char c) {
    const char *p = strchr(B64, c);
    return c && p ? (int) (p - B64) : -1;
}

// Decodes padded Base64 into out; returns its length, or -1 when the text is not Base64.
static int b64decode(const char *in, size_t len, unsigned char *out) {
    int n = 0;
    if (len % 4 != 0) return -1;
    for (size_t i = 0; i < len; i += 4) {
        int v[4], pad = 0;
        for (int j = 0; j < 4; j++) {
            if (in[i + j] == '=' && i + 4 == len && j >= 2) {
                v[j] = 0;
                pad++;
            } else if (pad > 0 || (v[j] = b64value(in[i + j])) < 0) {
                return -1;
            }
        }
        unsigned int bits = (v[0] << 18) | (v[1] << 12) | (v[2] << 6) | v[3];
        out[n++] = bits >> 16;
        if (pad < 2) out[n++] = (bits >> 8) & 0xff;
        if (pad < 1) out[n++] = bits & 0xff;
    }
    return n;
}

JNIEXPORT jstring JNICALL Java_com_zalvidor_main_jni_JniHelper_onDecrypt(JNIEnv *env, jclass clazz, jstring encrypted) {
    const char *text = (*env)->GetStringUTFChars(env, encrypted, NULL);
    size_t len = strlen(text);
    unsigned char *plain = malloc(len / 4 * 3 + 1);
    int n = plain ? b64decode(text, len, plain) : -1;
    (*env)->ReleaseStringUTFChars(env, encrypted, text);
    if (n < 0) {
        free(plain);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not Base64");
        return NULL;
    }
    for (int i = 0; i < n; i++) {
        plain[i] ^= KEY[i % (sizeof(KEY) - 1)];
    }
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) plain);
    free(plain);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}
