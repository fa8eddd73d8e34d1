/*
 * Stand-in for libntil-android-c2c, the maker's native C2C client library behind
 * com.norvevia.c2c.C2CHandle. It binds the natives that the app reaches and forwards each to
 * com.norvevia.c2c.stub.C2CCloud (stubs/java), which stands in for the cloud and the HD
 * cameras and answers through C2CHandle's own callbacks from its own threads.
 */
#include <jni.h>

#define CLOUD "com/norvevia/c2c/stub/C2CCloud"
#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"

/* FindClass in a native called from C2CHandle uses C2CHandle's class loader (Robolectric's
 * sandbox loader under tests), which also holds the stand-in class. */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, CLOUD);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define INT_CALL(name, sig, ...) \
    jclass c; jmethodID m = method(env, &c, name, sig); \
    return m ? (*env)->CallStaticIntMethod(env, c, m, __VA_ARGS__) : -1;

#define STR_CALL(name, sig, ...) \
    jclass c; jmethodID m = method(env, &c, name, sig); \
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, __VA_ARGS__) : NULL;

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1initialize(JNIEnv *env, jobject h,
        jstring server, jstring acc, jstring pwd)
{
    INT_CALL("initialize", "(" O S S S ")I", h, server, acc, pwd)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1deInitialize(JNIEnv *env, jobject h)
{
    INT_CALL("deInitialize", "(" O ")I", h)
}

JNIEXPORT jstring JNICALL Java_com_norvevia_c2c_C2CHandle__1getRegistrationUID(JNIEnv *env, jobject h,
        jstring prefix, jstring domain)
{
    STR_CALL("registrationUID", "(" S S ")" S, prefix, domain)
}

JNIEXPORT jstring JNICALL Java_com_norvevia_c2c_C2CHandle__1getRegistrationPassword(JNIEnv *env, jobject h,
        jstring uid)
{
    STR_CALL("registrationPassword", "(" S ")" S, uid)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1startConnection(JNIEnv *env, jobject h,
        jstring peer, jstring acc, jstring pwd, jstring msg)
{
    INT_CALL("startConnection", "(" O S S S S ")I", h, peer, acc, pwd, msg)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1terminateConnection(JNIEnv *env, jobject h, jint line)
{
    INT_CALL("terminateConnection", "(" O "I)I", h, line)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle__1sendCommandByRtp(JNIEnv *env, jobject h,
        jint line, jstring tag, jstring content, jboolean rtcp)
{
    INT_CALL("sendCommandByRtp", "(" O "I" S S ")I", h, line, tag, content)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle_sendCommandByProtocol_1StringArgs(JNIEnv *env, jobject h,
        jstring peer, jstring acc, jstring pwd, jstring cmd)
{
    INT_CALL("sendCommandByProtocol", "(" O S S S S ")I", h, peer, acc, pwd, cmd)
}

JNIEXPORT jint JNICALL Java_com_norvevia_c2c_C2CHandle_setNotification(JNIEnv *env, jobject h,
        jstring token, jstring peer, jint flag)
{
    INT_CALL("setNotification", "(" O S S "I)I", h, token, peer, flag)
}
