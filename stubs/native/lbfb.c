/* A plain stand-in for the game's native lbfb library and its patch/merge library, which are not in
 * the repository and are not rebuilt. It serves the natives of download/AssetRedirector, download/WWW,
 * NativeUtil and lbsdk/main/bwbx/HoudiniBridge: it keeps what it is handed, records visited files,
 * writes and copies files, tracks downloaded blocks, and answers false for every patch and merge. */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* What nativeInit / nativeInitHoudini and the setters were handed. */
static jclass wwwClass;
static char *apkPath, *cacheDir, *gameCacheDir, *gameApkPath, *huListPath, *workSpace, *hulistPath, *houdiniData;
static int record, handleAssetManager, usesAssetManagerHook, handleStrncpy, engine, bigAsset, houdini;
static jobject amrHookMethod;
static int amrHookHoudini, useCache, downloadFinished, downloadSuccess, mp4Download, deepLearnStop, logging;

struct list { char **v; int n, cap; };
static struct list logged, dlVisited;                 /* getVisitedFiles, getDlVisitedFiles */
static struct cached { char *name, *path; int cached; struct cached *next; } *cachedFiles;
static struct block { char *name; int index; jlong offset, size; int complete; struct block *next; } *blocks;
static struct request { int id, piece, done; char *headers, *error, *body; size_t bodyLen;
                        float progress, elapse; double bitrate; struct request *next; } *requests;

static char *jdup(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static void keep(char **slot, char *v) { free(*slot); *slot = v; }

static void add(struct list *l, const char *s) {
    char *d = strdup(s);
    if (d == NULL) return;
    if (l->n == l->cap) {
        int cap = l->cap ? l->cap * 2 : 64;
        char **v = realloc(l->v, cap * sizeof *v);
        if (v == NULL) { free(d); return; }
        l->v = v; l->cap = cap;
    }
    l->v[l->n++] = d;
}

static jstring join(JNIEnv *env, struct list *l, int from, const char *sep) {
    size_t len = 1;
    for (int i = from; i < l->n; i++) len += strlen(l->v[i]) + 1;
    char *s = malloc(len), *p = s;
    if (s == NULL) return NULL;
    for (int i = from; i < l->n; i++) {
        if (i > from) *p++ = *sep;
        p = stpcpy(p, l->v[i]);
    }
    *p = 0;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

static struct cached *findCached(const char *name) {
    for (struct cached *c = cachedFiles; c; c = c->next) if (strcmp(c->name, name) == 0) return c;
    return NULL;
}

static struct block *findBlock(const char *name, int index) {
    for (struct block *b = blocks; b; b = b->next) if (b->index == index && strcmp(b->name, name) == 0) return b;
    return NULL;
}

static struct request *findRequest(int id) {
    struct request *r;
    for (r = requests; r; r = r->next) if (r->id == id) return r;
    if ((r = calloc(1, sizeof *r)) == NULL) return NULL;
    r->id = id; r->next = requests; requests = r;
    return r;
}

/* A name's file: where setCached put it, else the name itself when absolute, else under the cache
 * directory that nativeInit was given. */
static char *resolve(const char *name) {
    struct cached *c = findCached(name);
    if (c && c->path) name = c->path;
    if (name[0] == '/' || cacheDir == NULL) return strdup(name);
    size_t n = strlen(cacheDir);
    char *p = malloc(n + strlen(name) + 2);
    if (p) strcpy(stpcpy(stpcpy(p, cacheDir), n && cacheDir[n - 1] == '/' ? "" : "/"), name);
    return p;
}

static int writeAll(int fd, const char *buf, size_t len, off_t off) {
    while (len > 0) {
        ssize_t w = off >= 0 ? pwrite(fd, buf, len, off) : write(fd, buf, len);
        if (w <= 0) return 0;
        buf += w; len -= w;
        if (off >= 0) off += w;
    }
    return 1;
}

static void init(JNIEnv *env, jclass www, jstring apk, jstring cache, jstring gameCache, jstring gameApk,
                 jboolean rec, jboolean ham, jboolean amHook, jboolean strn, jint eng, jboolean big, int isHoudini) {
    pthread_mutex_lock(&mu);
    if (wwwClass) (*env)->DeleteGlobalRef(env, wwwClass);
    wwwClass = www ? (*env)->NewGlobalRef(env, www) : NULL;
    keep(&apkPath, jdup(env, apk));
    keep(&cacheDir, jdup(env, cache));
    keep(&gameCacheDir, jdup(env, gameCache));
    keep(&gameApkPath, jdup(env, gameApk));
    record = rec; handleAssetManager = ham; usesAssetManagerHook = amHook; handleStrncpy = strn;
    engine = eng; bigAsset = big;
    if (isHoudini) houdini = 1;
    pthread_mutex_unlock(&mu);
}

static void hook(JNIEnv *env, jobject method, int isHoudini) {
    pthread_mutex_lock(&mu);
    if (amrHookMethod) (*env)->DeleteGlobalRef(env, amrHookMethod);
    amrHookMethod = method ? (*env)->NewGlobalRef(env, method) : NULL;
    amrHookHoudini = isHoudini;
    pthread_mutex_unlock(&mu);
}

static void keepString(JNIEnv *env, char **slot, jstring s) {
    char *v = jdup(env, s);
    pthread_mutex_lock(&mu);
    keep(slot, v);
    pthread_mutex_unlock(&mu);
}

static void keepInt(int *slot, int v) {
    pthread_mutex_lock(&mu);
    *slot = v;
    pthread_mutex_unlock(&mu);
}

#define AR(name) JNICALL Java_com_galtenor_lebian_main_download_AssetRedirector_##name
#define WWW(name) JNICALL Java_com_galtenor_lebian_main_download_WWW_##name
#define NU(name) JNICALL Java_com_galtenor_lebian_main_NativeUtil_##name

/* ---- download/AssetRedirector ---- */

JNIEXPORT void AR(nativeInit)(JNIEnv *env, jclass c, jclass www, jstring apk, jstring cache, jstring gameCache,
        jstring gameApk, jboolean rec, jboolean ham, jboolean hk, jboolean strn, jint eng, jboolean big) {
    init(env, www, apk, cache, gameCache, gameApk, rec, ham, hk, strn, eng, big, 0);
}

JNIEXPORT void AR(nativeInitHoudini)(JNIEnv *env, jclass c, jclass www, jstring apk, jstring cache, jstring gameCache,
        jstring gameApk, jboolean rec, jboolean ham, jboolean hk, jboolean strn, jint eng, jboolean big) {
    init(env, www, apk, cache, gameCache, gameApk, rec, ham, hk, strn, eng, big, 1);
}

/* The x86 (Houdini) variant is needed once nativeInitHoudini has initialised it. */
JNIEXPORT jboolean AR(isLoadX86LibNeeded)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    jboolean r = houdini ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void AR(nativeAMRHook)(JNIEnv *env, jclass c, jobject m) { hook(env, m, 0); }
JNIEXPORT void AR(nativeAMRHookHoudini)(JNIEnv *env, jclass c, jobject m) { hook(env, m, 1); }
JNIEXPORT void AR(setHuListPath)(JNIEnv *env, jclass c, jstring p) { keepString(env, &huListPath, p); }
JNIEXPORT void AR(setUseCache)(JNIEnv *env, jclass c, jboolean v) { keepInt(&useCache, v); }
JNIEXPORT void AR(setUseMp4Download)(JNIEnv *env, jclass c, jint v) { keepInt(&mp4Download, v); }
JNIEXPORT void AR(setDeepLearnStop)(JNIEnv *env, jclass c, jboolean v) { keepInt(&deepLearnStop, v); }

JNIEXPORT void AR(setDownloadFinished)(JNIEnv *env, jclass c, jboolean finished, jboolean success) {
    pthread_mutex_lock(&mu);
    downloadFinished = finished; downloadSuccess = success;
    pthread_mutex_unlock(&mu);
}

/* Starts a new log of visited files. */
JNIEXPORT void AR(startLogging)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    for (int i = 0; i < logged.n; i++) free(logged.v[i]);
    logged.n = 0;
    logging = 1;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void AR(stopLogging)(JNIEnv *env, jclass c) { keepInt(&logging, 0); }

/* A visited file goes into the log while logging is on, and into the deep-learn list unless deep
 * learning was stopped. */
JNIEXPORT void AR(recordWwwVisitedFile)(JNIEnv *env, jclass c, jstring path) {
    char *p = jdup(env, path);
    if (p == NULL) return;
    pthread_mutex_lock(&mu);
    if (logging) add(&logged, p);
    if (!deepLearnStop) add(&dlVisited, p);
    pthread_mutex_unlock(&mu);
    free(p);
}

/* The files logged since the last call, one per line. */
JNIEXPORT jstring AR(getVisitedFiles)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mu);
    jstring r = join(env, &logged, 0, "\n");
    for (int i = 0; i < logged.n; i++) free(logged.v[i]);
    logged.n = 0;
    pthread_mutex_unlock(&mu);
    return r;
}

/* The deep-learn visited files after the first `from` (those the caller already has), comma-separated. */
JNIEXPORT jstring AR(getDlVisitedFiles)(JNIEnv *env, jclass c, jint from) {
    pthread_mutex_lock(&mu);
    jstring r = join(env, &dlVisited, from < 0 ? 0 : from, ",");
    pthread_mutex_unlock(&mu);
    return r;
}

/* The stand-in has no index of big files, so it adds nothing to the map. */
JNIEXPORT void AR(listBigFileNames)(JNIEnv *env, jclass c, jobject files, jclass infoClass) {
}

/* Keeps where a file is cached; writeData and saveFile use that path for the name. */
JNIEXPORT void AR(setCached)(JNIEnv *env, jclass c, jstring name, jstring path, jboolean cached) {
    char *n = jdup(env, name), *p = jdup(env, path);
    if (n == NULL) { free(p); return; }
    pthread_mutex_lock(&mu);
    struct cached *e = findCached(n);
    if (e == NULL && (e = calloc(1, sizeof *e)) != NULL) {
        e->name = n; n = NULL; e->next = cachedFiles; cachedFiles = e;
    }
    if (e) { keep(&e->path, p); p = NULL; e->cached = cached; }
    pthread_mutex_unlock(&mu);
    free(n); free(p);
}

/* Writes data at offset into the named file and records block `index` of that file as that region,
 * complete. */
JNIEXPORT jboolean AR(writeData)(JNIEnv *env, jclass c, jstring name, jbyteArray data, jint offset, jint index) {
    char *n = jdup(env, name);
    if (n == NULL || data == NULL) { free(n); return JNI_FALSE; }
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    pthread_mutex_lock(&mu);
    char *path = resolve(n);
    int fd = path ? open(path, O_WRONLY | O_CREAT, 0644) : -1;
    int ok = fd >= 0 && bytes && offset >= 0 && writeAll(fd, (const char *) bytes, len, offset);
    if (fd >= 0) close(fd);
    if (ok) {
        struct block *b = findBlock(n, index);
        if (b == NULL && (b = calloc(1, sizeof *b)) != NULL) {
            b->name = strdup(n); b->index = index; b->next = blocks; blocks = b;
        }
        if (b) { b->offset = offset; b->size = len; b->complete = 1; }
    }
    pthread_mutex_unlock(&mu);
    if (bytes) (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    free(path); free(n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Marks block `index` of the named file incomplete again. */
JNIEXPORT void AR(resetIncompleteBlockIndex)(JNIEnv *env, jclass c, jstring name, jint index) {
    char *n = jdup(env, name);
    if (n == NULL) return;
    pthread_mutex_lock(&mu);
    struct block *b = findBlock(n, index);
    if (b) b->complete = 0;
    pthread_mutex_unlock(&mu);
    free(n);
}

/* outRegions[2] names the block; when that block is known and incomplete, its region goes to
 * outRegions[0] (offset) and outRegions[1] (length) and the answer is true. */
JNIEXPORT jboolean AR(nextIncompeleteDataRegion)(JNIEnv *env, jclass c, jstring name, jlongArray out) {
    char *n = jdup(env, name);
    if (n == NULL || out == NULL || (*env)->GetArrayLength(env, out) < 3) { free(n); return JNI_FALSE; }
    jlong region[3];
    (*env)->GetLongArrayRegion(env, out, 0, 3, region);
    pthread_mutex_lock(&mu);
    struct block *b = findBlock(n, (int) region[2]);
    int found = b != NULL && !b->complete;
    if (found) { region[0] = b->offset; region[1] = b->size; }
    pthread_mutex_unlock(&mu);
    free(n);
    if (found) (*env)->SetLongArrayRegion(env, out, 0, 2, region);
    return found ? JNI_TRUE : JNI_FALSE;
}

/* Copies the file named by the first argument to the file named by the second. */
JNIEXPORT jboolean AR(saveFile)(JNIEnv *env, jclass c, jstring src, jstring dst) {
    char *s = jdup(env, src), *d = jdup(env, dst);
    if (s == NULL || d == NULL) { free(s); free(d); return JNI_FALSE; }
    pthread_mutex_lock(&mu);
    char *sp = resolve(s), *dp = resolve(d);
    pthread_mutex_unlock(&mu);
    int in = sp ? open(sp, O_RDONLY) : -1;
    int outFd = in >= 0 && dp ? open(dp, O_WRONLY | O_CREAT | O_TRUNC, 0644) : -1;
    int ok = in >= 0 && outFd >= 0;
    char buf[65536];
    ssize_t r;
    while (ok && (r = read(in, buf, sizeof buf)) != 0) ok = r > 0 && writeAll(outFd, buf, r, -1);
    if (in >= 0) close(in);
    if (outFd >= 0 && close(outFd) != 0) ok = 0;
    free(sp); free(dp); free(s); free(d);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- download/WWW: the request's state, kept per request id ---- */

JNIEXPORT void WWW(doneCallback)(JNIEnv *env, jclass c, jint id) {
    pthread_mutex_lock(&mu);
    struct request *r = findRequest(id);
    if (r) r->done = 1;
    pthread_mutex_unlock(&mu);
}

/* Appends the first `size` bytes to the request's body; false when they are not there to take. */
JNIEXPORT jboolean WWW(readCallback)(JNIEnv *env, jclass c, jint id, jbyteArray bytes, jint size) {
    if (bytes == NULL || size < 0 || size > (*env)->GetArrayLength(env, bytes)) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    struct request *r = findRequest(id);
    char *body = r ? realloc(r->body, r->bodyLen + size + 1) : NULL;
    if (body) {
        (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *) body + r->bodyLen);
        r->body = body; r->bodyLen += size;
    }
    pthread_mutex_unlock(&mu);
    return body ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void WWW(progressCallback)(JNIEnv *env, jclass c, jint id, jfloat progress, jfloat elapse,
        jdouble bitrate, jint piece) {
    pthread_mutex_lock(&mu);
    struct request *r = findRequest(id);
    if (r) { r->progress = progress; r->elapse = elapse; r->bitrate = bitrate; r->piece = piece; }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean WWW(headerCallback)(JNIEnv *env, jclass c, jint id, jstring headers) {
    char *h = jdup(env, headers);
    pthread_mutex_lock(&mu);
    struct request *r = findRequest(id);
    if (r) { keep(&r->headers, h); h = NULL; }
    pthread_mutex_unlock(&mu);
    free(h);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void WWW(errorCallback)(JNIEnv *env, jclass c, jint id, jstring error) {
    char *e = jdup(env, error);
    pthread_mutex_lock(&mu);
    struct request *r = findRequest(id);
    if (r) { keep(&r->error, e); e = NULL; }
    pthread_mutex_unlock(&mu);
    free(e);
}

/* ---- NativeUtil: the patch and merge library cannot be rebuilt, so every patch and merge fails ---- */

JNIEXPORT void NU(setWorkSpace)(JNIEnv *env, jclass c, jstring p) { keepString(env, &workSpace, p); }
JNIEXPORT void NU(setHulistPath)(JNIEnv *env, jclass c, jstring p) { keepString(env, &hulistPath, p); }

JNIEXPORT jboolean NU(addInApkInfo)(JNIEnv *env, jclass c, jstring apk, jstring info, jint len) { return JNI_FALSE; }
JNIEXPORT jboolean NU(generateZipInfoFile)(JNIEnv *env, jclass c, jstring zip, jstring info) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeByPatch)(JNIEnv *env, jclass c, jstring oldApk, jstring newApk, jstring patch,
        jstring password, jstring testNewApk, jint population) { return JNI_FALSE; }
JNIEXPORT jboolean NU(overwriteEntry)(JNIEnv *env, jclass c, jstring zip, jstring entry, jobject value,
        jstring password, jstring dest) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeSmallByPatchFile)(JNIEnv *env, jclass c, jstring workspace, jstring src, jstring dest,
        jint mode, jint compatible) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeByPatchFile)(JNIEnv *env, jclass c, jobjectArray patches, jstring oldApk, jstring tempApk,
        jstring newApk, jstring signedCheck, jint deltaApk, jint population) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeByPatchFileAndRemoveSign)(JNIEnv *env, jclass c, jobjectArray patches, jstring fullApk,
        jstring output, jstring bakDir, jstring unpackedDir, jint deltaApk, jint population) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeByPatchNoGenApk)(JNIEnv *env, jclass c, jobjectArray patches, jstring oldApk,
        jstring unpackedDir) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeFullApkByFullRes)(JNIEnv *env, jclass c, jstring apk, jstring fullRes, jstring dest,
        jstring password) { return JNI_FALSE; }
JNIEXPORT jboolean NU(upgradeFullApkByPatchRes)(JNIEnv *env, jclass c, jstring apk, jstring patchRes, jstring dest,
        jboolean females, jstring password) { return JNI_FALSE; }

/* ---- lbsdk/main/bwbx/HoudiniBridge ---- */

JNIEXPORT void JNICALL Java_com_galtenor_lbsdk_main_bwbx_HoudiniBridge_doLoadNativeLibrary(JNIEnv *env, jclass c,
        jstring jdata) {
    keepString(env, &houdiniData, jdata);
}
