/*
 * Stand-in for ASNative, the console's native library, and for the Windows accounts, local users and
 * domain controller behind it. State (see stubstate.h):
 *   console-account.txt  three lines: domain ("." for a local account), user name, password
 *   local-users.txt      name password
 *   domain-users.txt     DOMAIN name password time state: time in milliseconds since 1970 of the
 *                        user's last change or deletion, state "changed" or "deleted"; a name's
 *                        latest line is its state
 * Each native returns 0 on success and non-zero on failure; validate returns 1 for rejected
 * credentials. The domain ignores the bind credentials and the server it is passed.
 */
#include "stubstate.h"
#include <strings.h>

#define JNI(name) JNICALL Java_com_ca_mimenex_edge_app_base_jni_BaseWSJNI_##name

JNIEXPORT jint JNI(getEdgeAccount)(JNIEnv *env, jclass cls, jobject account)
{
    char lines[3][LINE];
    if (read_lines("console-account.txt", lines, 3) != 3)
        return 1;
    set_string(env, account, "domain", lines[0]);
    set_string(env, account, "userName", lines[1]);
    set_string(env, account, "password", lines[2]);
    return 0;
}

JNIEXPORT jint JNI(saveEdgeAccount)(JNIEnv *env, jclass cls, jstring userName, jstring password)
{
    const char *user = (*env)->GetStringUTFChars(env, userName, NULL);
    const char *pass = (*env)->GetStringUTFChars(env, password, NULL);
    const char *slash = strchr(user, '\\');
    FILE *f = open_state("console-account.txt", "w");
    if (f && slash)
        fprintf(f, "%.*s\n%s\n%s\n", (int)(slash - user), user, slash + 1, pass);
    else if (f)
        fprintf(f, ".\n%s\n%s\n", user, pass);
    (*env)->ReleaseStringUTFChars(env, userName, user);
    (*env)->ReleaseStringUTFChars(env, password, pass);
    return !f || fclose(f) != 0;
}

static void add(JNIEnv *env, jobject list, jobject item)
{
    jmethodID addMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    (*env)->CallBooleanMethod(env, list, addMethod, item);
}

JNIEXPORT jint JNI(getLocalUserNames)(JNIEnv *env, jclass cls, jstring hostName, jobject userNames)
{
    char name[LINE], pass[LINE];
    FILE *f = open_state("local-users.txt", "r");
    if (!f)
        return 1;
    while (fscanf(f, "%255s %255s", name, pass) == 2)
        add(env, userNames, (*env)->NewStringUTF(env, name));
    fclose(f);
    return 0;
}

struct domain_user { char domain[LINE], name[LINE], pass[LINE], state[LINE]; long long time; };

/* Calls found(entry, context) for each line of domain-users.txt of the given domain. */
static int each_domain_user(const char *domain, void (*found)(struct domain_user *, void *), void *context)
{
    struct domain_user u;
    FILE *f = open_state("domain-users.txt", "r");
    if (!f)
        return 1;
    while (fscanf(f, "%255s %255s %255s %lld %255s", u.domain, u.name, u.pass, &u.time, u.state) == 5)
        if (strcasecmp(u.domain, domain) == 0)
            found(&u, context);
    fclose(f);
    return 0;
}

struct query { JNIEnv *env; jobject list; jlong since; int deleted; };

static void add_domain_user(struct domain_user *u, void *context)
{
    struct query *q = context;
    JNIEnv *env = q->env;
    if (u->time < q->since || (strcmp(u->state, "deleted") == 0) != q->deleted)
        return;
    jclass userClass = (*env)->FindClass(env, "com/ca/mimenex/edge/webservice/jni/model/DomainUser");
    jclass dateClass = (*env)->FindClass(env, "java/util/Date");
    jobject user = (*env)->AllocObject(env, userClass);
    jobject time = (*env)->NewObject(env, dateClass, (*env)->GetMethodID(env, dateClass, "<init>", "(J)V"), (jlong)u->time);
    set_string(env, user, "name", u->name);
    (*env)->SetObjectField(env, user, (*env)->GetFieldID(env, userClass, "modificationTime", "Ljava/util/Date;"), time);
    add(env, q->list, user);
}

JNIEXPORT jlong JNI(getAllDomainUsers)(JNIEnv *env, jclass cls, jstring domainName, jstring userName, jstring strPass,
        jstring strServer, jobject lastSynchroTime, jobject userCollection, jboolean retDeleted)
{
    jmethodID getTime = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, lastSynchroTime), "getTime", "()J");
    struct query q = { env, userCollection, (*env)->CallLongMethod(env, lastSynchroTime, getTime), retDeleted };
    const char *domain = (*env)->GetStringUTFChars(env, domainName, NULL);
    int result = each_domain_user(domain, add_domain_user, &q);
    (*env)->ReleaseStringUTFChars(env, domainName, domain);
    return result;
}

struct check { const char *name, *pass; long long latest; int valid; };

static void check_domain_user(struct domain_user *u, void *context)
{
    struct check *c = context;
    if (strcasecmp(u->name, c->name) != 0 || u->time < c->latest)
        return;
    c->latest = u->time;
    c->valid = strcmp(u->state, "changed") == 0 && strcmp(u->pass, c->pass) == 0;
}

JNIEXPORT jint JNI(validate)(JNIEnv *env, jclass cls, jstring domainName, jstring username, jstring password)
{
    const char *domain = domainName ? (*env)->GetStringUTFChars(env, domainName, NULL) : NULL;
    struct check c = { (*env)->GetStringUTFChars(env, username, NULL), (*env)->GetStringUTFChars(env, password, NULL), 0, 0 };
    if (domain && strcmp(domain, ".") != 0)
        each_domain_user(domain, check_domain_user, &c);
    else
    {
        char name[LINE], pass[LINE];
        FILE *f = open_state("local-users.txt", "r");
        while (f && fscanf(f, "%255s %255s", name, pass) == 2)
            c.valid |= strcasecmp(name, c.name) == 0 && strcmp(pass, c.pass) == 0;
        if (f)
            fclose(f);
    }
    if (domain)
        (*env)->ReleaseStringUTFChars(env, domainName, domain);
    (*env)->ReleaseStringUTFChars(env, username, c.name);
    (*env)->ReleaseStringUTFChars(env, password, c.pass);
    return c.valid ? 0 : 1;
}
