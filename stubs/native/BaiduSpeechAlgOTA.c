/*
 * Stand-in for the native library BaiduSpeechAlgOTA, which can't be had.
 * Each OtaServiceJNI native that the SDK calls forwards to the static method of the same name in
 * standin.AlgOtaNative (stubs/java), which does the work. FindClass inside a native method uses
 * the class loader of OtaServiceJNI, so that class is found beside the SDK.
 */
#include <jni.h>

#define S "Ljava/lang/String;"
#define FN(name) JNICALL Java_com_baidu_algota_OtaServiceJNI_##name

static jmethodID find(JNIEnv *env, const char *name, const char *sig, jclass *cls) {
    *cls = (*env)->FindClass(env, "standin/AlgOtaNative");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define VOID_OF(name, type, sig)                                           \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, type a) {               \
        jclass cls;                                                        \
        jmethodID m = find(env, #name, sig, &cls);                         \
        if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, a);       \
    }

VOID_OF(nativeSetPid, jint, "(I)V")
VOID_OF(nativeSetModule, jstring, "(" S ")V")
VOID_OF(nativeSetErrorCode, jint, "(I)V")
VOID_OF(nativeSetPlat, jstring, "(" S ")V")
VOID_OF(nativeSetUrl, jstring, "(" S ")V")
VOID_OF(setLogLevel, jint, "(I)V")
VOID_OF(nativeSetCuid, jstring, "(" S ")V")
VOID_OF(setCollectionTrigger, jboolean, "(Z)V")
VOID_OF(setExternal, jstring, "(" S ")V")

JNIEXPORT void FN(nativeInitNetwork)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeInitNetwork", "()V", &cls);
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT void FN(nativeCheckLocalOtaStatus)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeCheckLocalOtaStatus", "()V", &cls);
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jint FN(nativeStart)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeStart", "()I", &cls);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jint FN(nativeCancelDownloader)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeCancelDownloader", "()I", &cls);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m);
}

JNIEXPORT jint FN(nativeSetPath)(JNIEnv *env, jclass c, jstring path) {
    jclass cls;
    jmethodID m = find(env, "nativeSetPath", "(" S ")I", &cls);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, path);
}

JNIEXPORT jint FN(setAlgType)(JNIEnv *env, jclass c, jstring alg, jstring type) {
    jclass cls;
    jmethodID m = find(env, "setAlgType", "(" S S ")I", &cls);
    return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, alg, type);
}

JNIEXPORT jboolean FN(nativeGetModelPoolStatus)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeGetModelPoolStatus", "()Z", &cls);
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, cls, m);
}

JNIEXPORT jstring FN(nativeGetModelPoolPath)(JNIEnv *env, jclass c) {
    jclass cls;
    jmethodID m = find(env, "nativeGetModelPoolPath", "()" S, &cls);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}
