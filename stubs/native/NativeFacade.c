/*
 * Stand-in for NativeFacade, the engine's native library, and the engine admin account it keeps.
 * State (see stubstate.h): engine-account.txt, two lines: user name, password.
 * Each native returns 0 on success and non-zero on failure.
 */
#include "stubstate.h"

JNIEXPORT jlong JNICALL Java_com_ca_arcflash_webservice_jni_WSJNI_AFReadAdminAccount(JNIEnv *env, jclass cls, jobject account)
{
    char lines[2][LINE];
    if (read_lines("engine-account.txt", lines, 2) != 2)
        return 1;
    set_string(env, account, "userName", lines[0]);
    set_string(env, account, "password", lines[1]);
    return 0;
}

static const char *get_string(JNIEnv *env, jobject obj, const char *field)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
    jstring value = (*env)->GetObjectField(env, obj, id);
    return value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
}

JNIEXPORT jlong JNICALL Java_com_ca_arcflash_webservice_jni_WSJNI_AFSaveAdminAccount(JNIEnv *env, jclass cls, jobject account)
{
    FILE *f = open_state("engine-account.txt", "w");
    if (!f)
        return 1;
    fprintf(f, "%s\n%s\n", get_string(env, account, "userName"), get_string(env, account, "password"));
    return fclose(f) != 0;
}
