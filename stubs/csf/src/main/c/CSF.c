/*
 * Stand-in for the native credential store libCSF. GetPassword answers the password of a
 * user from the file that the environment variable CSF_PASSWORD_FILE names (or the system
 * property of the same name), one "user=password" a line, '#' starting a comment; NULL when
 * the user is unknown.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *passwordFile(JNIEnv *env)
{
    const char *f = getenv("CSF_PASSWORD_FILE");
    static char prop[4096];
    jclass sys;
    jmethodID get;
    jstring key, val;
    const char *s;

    if (f != NULL && *f != '\0')
        return f;
    sys = (*env)->FindClass(env, "java/lang/System");
    get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    key = (*env)->NewStringUTF(env, "CSF_PASSWORD_FILE");
    val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    if (val == NULL)
        return NULL;
    s = (*env)->GetStringUTFChars(env, val, NULL);
    strncpy(prop, s, sizeof(prop) - 1);
    prop[sizeof(prop) - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, val, s);
    return prop;
}

JNIEXPORT jstring JNICALL
Java_com_brivanex_activation_util_CSF_GetPassword(JNIEnv *env, jobject self, jstring user)
{
    const char *name, *file;
    char line[1024], *eq, *end;
    jstring result = NULL;
    FILE *fp;

    if (user == NULL || (file = passwordFile(env)) == NULL || (fp = fopen(file, "r")) == NULL)
        return NULL;
    name = (*env)->GetStringUTFChars(env, user, NULL);
    while (result == NULL && fgets(line, sizeof(line), fp) != NULL) {
        if (line[0] == '#' || (eq = strchr(line, '=')) == NULL)
            continue;
        *eq = '\0';
        end = eq + 1 + strcspn(eq + 1, "\r\n");
        *end = '\0';
        if (strcmp(line, name) == 0)
            result = (*env)->NewStringUTF(env, eq + 1);
    }
    fclose(fp);
    (*env)->ReleaseStringUTFChars(env, user, name);
    return result;
}
