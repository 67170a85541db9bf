/*
 * Shared by the stand-ins of ASNative and NativeFacade: their state lives in plain text files in the
 * folder named by the environment variable STUB_STATE_DIR (the working folder when it is unset).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LINE 256

static FILE *open_state(const char *name, const char *mode)
{
    char path[4096];
    const char *dir = getenv("STUB_STATE_DIR");
    snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", name);
    return fopen(path, mode);
}

/* Reads up to n lines of a state file, without their line ends; returns how many it read. */
static int read_lines(const char *name, char lines[][LINE], int n)
{
    FILE *f = open_state(name, "r");
    int i = 0;
    if (!f)
        return 0;
    while (i < n && fgets(lines[i], LINE, f))
    {
        lines[i][strcspn(lines[i], "\r\n")] = 0;
        i++;
    }
    fclose(f);
    return i;
}

static void set_string(JNIEnv *env, jobject obj, const char *field, const char *value)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, id, (*env)->NewStringUTF(env, value));
}
