/*
 * libchmreader: JNI glue between com.zallalio.chmreader.core.chm.ChmNative and chmlib.
 * ChmNative is a Kotlin object, so its external funs are instance methods (jobject receiver).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <chm_lib.h>

#define FN(name) Java_com_zallalio_chmreader_core_chm_ChmNative_##name

JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jobject self, jstring path) {
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) return 0;
    struct chmFile *file = chm_open(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return (jlong) (intptr_t) file;
}

struct path_list {
    char **items;
    size_t count;
    size_t capacity;
};

static int collect_path(struct chmFile *file, struct chmUnitInfo *ui, void *context) {
    struct path_list *list = context;
    /* Only the archive's normal files: not its special /#, /$ or :: entries. */
    if (ui->path[0] != '/' || ui->path[1] == '#' || ui->path[1] == '$' || strstr(ui->path, "::") != NULL)
        return CHM_ENUMERATOR_CONTINUE;
    if (list->count == list->capacity) {
        size_t capacity = list->capacity ? list->capacity * 2 : 64;
        char **items = realloc(list->items, capacity * sizeof(char *));
        if (items == NULL) return CHM_ENUMERATOR_FAILURE;
        list->items = items;
        list->capacity = capacity;
    }
    list->items[list->count] = strdup(ui->path);
    if (list->items[list->count] == NULL) return CHM_ENUMERATOR_FAILURE;
    list->count++;
    return CHM_ENUMERATOR_CONTINUE;
}

JNIEXPORT jobjectArray JNICALL FN(nativeEnumerateFiles)(JNIEnv *env, jobject self, jlong handle) {
    struct chmFile *file = (struct chmFile *) (intptr_t) handle;
    if (file == NULL) return NULL;
    struct path_list list = {NULL, 0, 0};
    jobjectArray result = NULL;
    if (chm_enumerate(file, CHM_ENUMERATE_NORMAL | CHM_ENUMERATE_FILES, collect_path, &list)) {
        jclass string_class = (*env)->FindClass(env, "java/lang/String");
        result = string_class ? (*env)->NewObjectArray(env, (jsize) list.count, string_class, NULL) : NULL;
        for (size_t i = 0; result != NULL && i < list.count; i++) {
            jstring s = (*env)->NewStringUTF(env, list.items[i]);
            if (s == NULL) { result = NULL; break; }
            (*env)->SetObjectArrayElement(env, result, (jsize) i, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    for (size_t i = 0; i < list.count; i++) free(list.items[i]);
    free(list.items);
    return result;
}

JNIEXPORT jbyteArray JNICALL FN(nativeReadFile)(JNIEnv *env, jobject self, jlong handle, jstring path) {
    struct chmFile *file = (struct chmFile *) (intptr_t) handle;
    if (file == NULL || path == NULL) return NULL;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) return NULL;
    struct chmUnitInfo ui;
    int found = chm_resolve_object(file, cpath, &ui) == CHM_RESOLVE_SUCCESS;
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (!found || ui.length > INT32_MAX) return NULL;

    jsize length = (jsize) ui.length;
    unsigned char *buffer = malloc(length > 0 ? (size_t) length : 1);
    if (buffer == NULL) return NULL;
    LONGUINT64 done = 0;
    while (done < ui.length) {
        LONGINT64 got = chm_retrieve_object(file, &ui, buffer + done, done, (LONGINT64) (ui.length - done));
        if (got <= 0) break;
        done += (LONGUINT64) got;
    }
    jbyteArray result = NULL;
    if (done == ui.length) {
        result = (*env)->NewByteArray(env, length);
        if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) buffer);
    }
    free(buffer);
    return result;
}

JNIEXPORT void JNICALL FN(nativeClose)(JNIEnv *env, jobject self, jlong handle) {
    struct chmFile *file = (struct chmFile *) (intptr_t) handle;
    if (file != NULL) chm_close(file);
}
