/*
 * pisdlib.c - STAND-IN for the game's native engine libpisdlib. This is NOT the real engine.
 *
 * The real engine/renderer cannot be had, so this library only implements the natives of
 * com.evsavo.fmh2016.PISDLIB that the program calls (plus the test probe standin.EngineProbe) well
 * enough for the Java front end to run under Robolectric: it keeps the state the Java side sets and
 * hands it back, draws a plain frame of ten coloured bands and turns taps on those bands into the
 * engine's signals.
 * There is no game here.
 *
 * All state lives in one struct guarded by one pthread mutex: the UI thread and a
 * java.util.Timer thread both call in. No Java method is ever called with the mutex held.
 *
 * The frame: ten equal horizontal bands, band i covering rows [i*h/10, (i+1)*h/10) of the
 * bitmap's height h, each one solid opaque ARGB colour. Top to bottom they are the engine's menu:
 *
 *   band  action                      colour (ARGB)
 *   0     open web manual             0xFFE53935  red
 *   1     open privacy policy         0xFF1E88E5  blue
 *   2     open EULA                   0xFF43A047  green
 *   3     open insider page           0xFF8E24AA  purple
 *   4     open store link             0xFFFB8C00  orange
 *   5     buy product 0               0xFF00ACC1  cyan      (0xFFFFC107 gold when item 0 owned)
 *   6     buy product 1               0xFFD81B60  pink      (0xFFFFC107 gold when item 1 owned)
 *   7     refresh purchases           0xFF6D4C41  brown
 *   8     log event "tap" / "<x>,<y>" 0xFF546E7A  blue grey
 *   9     exit                        0xFF212121  near black
 *
 * "Owned" means the product id is in the purchased set (PISDAddPurchasedItem).
 *
 * Start-up error rule: PISDInitialise clears the start-up error, then sets it when a base
 * directory was given as the SECOND argument of PISDSetupDir (non-null, non-empty) and the folder
 * <base>/data does not exist (checked with stat()). If PISDSetupDir was never called: no error.
 *
 * Update config: <base>/data/update_data/new_update.txt, read on every call; line 1 is the icon
 * name, line 2 the store link (trailing \r and \n stripped); "" when the file or line is absent.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define JNAME(n) Java_com_evsavo_fmh2016_PISDLIB_##n
#define PNAME(n) Java_standin_EngineProbe_##n
#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

#define BANDS 10
#define OWNED_COLOUR ((jint)0xFFFFC107u)
#define MAX_SALE 16
#define MAX_PURCHASED 64
#define MAX_LOG 32

static const unsigned int band_colour[BANDS] = {
    0xFFE53935u, 0xFF1E88E5u, 0xFF43A047u, 0xFF8E24AAu, 0xFFFB8C00u,
    0xFF00ACC1u, 0xFFD81B60u, 0xFF6D4C41u, 0xFF546E7Au, 0xFF212121u,
};

/* Signals raised by taps (and the back button), lowered by the matching PISDClear* call. */
enum { SIG_WEB_MANUAL, SIG_PRIVACY, SIG_EULA, SIG_INSIDER, SIG_STORE_LINK, SIG_REFRESH, SIG_EXIT,
       SIG_COUNT };

typedef struct { char *id, *price; } sale_t;
typedef struct { char id[16], info[32]; } log_event_t;

typedef struct {
    int initialised;
    int display_w, display_h, ui_w, ui_h, x_off, y_off, view_w, view_h, stretch;
    int startup_error, render_pending, paused;
    jlong secure_id, purchasing_available;
    char *language, *dir_external;
    int signal[SIG_COUNT];
    int purchase_pending;                               /* -1 = none */
    int purchased[MAX_PURCHASED], n_purchased;          /* kept sorted */
    sale_t sale[MAX_SALE];
    int n_sale;
    log_event_t log[MAX_LOG];                           /* log[0] is the oldest */
    int n_log;
} engine_t;

#define ENGINE_START { .display_w = -1, .display_h = -1, .purchase_pending = -1 }

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static engine_t E = ENGINE_START;

/* ---------- helpers ---------- */

/* Copies a Java string into malloc'd memory; NULL for a null string. */
static char *jdup(JNIEnv *env, jstring s)
{
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static char *sdup(const char *s) { return strdup(s ? s : ""); }

static char *fmtdup(const char *fmt, ...)
{
    char buf[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    return strdup(buf);
}

/* Makes a Java string from text kept from Java or built here (modified UTF-8); frees s. */
static jstring to_jstring(JNIEnv *env, char *s)
{
    if (s == NULL) return NULL;
    jstring out = (*env)->NewStringUTF(env, s);
    free(s);
    return out;
}

/* Makes a Java string from real UTF-8 bytes, as file contents are; frees s. */
static jstring utf8_to_jstring(JNIEnv *env, char *s)
{
    if (s == NULL) return NULL;
    jstring out = NULL;
    jsize n = (jsize)strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    jclass str_class = (*env)->FindClass(env, "java/lang/String");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (bytes && str_class && charset) {
        (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
        jmethodID ctor = (*env)->GetMethodID(env, str_class, "<init>", "([BLjava/lang/String;)V");
        if (ctor) out = (jstring)(*env)->NewObject(env, str_class, ctor, bytes, charset);
    }
    free(s);
    return out;
}

static int is_purchased(int id)
{
    for (int i = 0; i < E.n_purchased; i++)
        if (E.purchased[i] == id) return 1;
    return 0;
}

/* Returns the engine to its state before PISDInitialise. Called with the mutex held. */
static void reset_locked(void)
{
    free(E.language);
    free(E.dir_external);
    for (int i = 0; i < E.n_sale; i++) {
        free(E.sale[i].id);
        free(E.sale[i].price);
    }
    engine_t fresh = ENGINE_START;
    E = fresh;
}

/* Line 'want' (0-based) of the update config file, malloc'd; "" when absent. */
static char *update_config_line(int want)
{
    LOCK();
    char *base = (E.dir_external && E.dir_external[0]) ? strdup(E.dir_external) : NULL;
    UNLOCK();
    if (base == NULL) return sdup("");

    char *path = malloc(strlen(base) + 64);
    sprintf(path, "%s/data/update_data/new_update.txt", base);
    free(base);
    FILE *f = fopen(path, "r");
    free(path);
    if (f == NULL) return sdup("");

    char *line = NULL, *result = NULL;
    size_t cap = 0;
    for (int i = 0; i <= want; i++) {
        if (getline(&line, &cap, f) < 0) break;
        if (i == want) {
            size_t n = strlen(line);
            while (n > 0 && (line[n - 1] == '\n' || line[n - 1] == '\r')) line[--n] = '\0';
            result = strdup(line);
        }
    }
    free(line);
    fclose(f);
    return result ? result : sdup("");
}

/* Fills the bitmap through its own Java methods, which is what works under Robolectric. */
static jint draw_frame(JNIEnv *env, jobject bitmap)
{
    jint colour[BANDS];
    LOCK();
    int ok = E.initialised;
    for (int i = 0; i < BANDS; i++) colour[i] = (jint)band_colour[i];
    if (is_purchased(0)) colour[5] = OWNED_COLOUR;
    if (is_purchased(1)) colour[6] = OWNED_COLOUR;
    UNLOCK();
    if (!ok || bitmap == NULL) return 0;

    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID get_w = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID get_h = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID set_px = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (!get_w || !get_h || !set_px) return 0;
    jint w = (*env)->CallIntMethod(env, bitmap, get_w);
    if ((*env)->ExceptionCheck(env)) return 0;
    jint h = (*env)->CallIntMethod(env, bitmap, get_h);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0 || (long long)w * h > 0x7fffffff) return 0;

    jintArray pixels = (*env)->NewIntArray(env, w * h);
    if (pixels == NULL) return 0;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (px == NULL) return 0;
    for (int band = 0; band < BANDS; band++) {
        long long y0 = (long long)band * h / BANDS, y1 = (long long)(band + 1) * h / BANDS;
        for (long long i = y0 * w; i < y1 * w; i++) px[i] = colour[band];
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    (*env)->CallVoidMethod(env, bitmap, set_px, pixels, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, pixels);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? 0 : 1;
}

/* ---------- boilerplate shapes ---------- */

#define GET_INT(name, expr) \
    JNIEXPORT jint JNICALL JNAME(name)(JNIEnv *env, jclass cls) \
    { LOCK(); jint v = (jint)(expr); UNLOCK(); return v; }
#define DO_VOID(name, stmt) \
    JNIEXPORT void JNICALL JNAME(name)(JNIEnv *env, jclass cls) { LOCK(); stmt; UNLOCK(); }
/* What the real engine keeps and this stand-in has no use for. */
#define NOTHING(name) JNIEXPORT void JNICALL JNAME(name)(JNIEnv *env, jclass cls) {}
#define IGNORE_INT(name) JNIEXPORT void JNICALL JNAME(name)(JNIEnv *env, jclass cls, jint v) {}

/* ---------- display, offsets, stretch ---------- */

JNIEXPORT void JNICALL JNAME(PISDInitialise)(JNIEnv *env, jclass cls, jint w, jint h)
{
    LOCK();
    E.initialised = 1;
    E.display_w = E.ui_w = w;
    E.display_h = E.ui_h = h;
    E.x_off = E.y_off = 0;      /* the UI is the whole display until PISDResetOffsets */
    E.startup_error = 0;
    if (E.dir_external && E.dir_external[0]) {   /* the engine needs <base>/data */
        char *data = malloc(strlen(E.dir_external) + 8);
        struct stat st;
        sprintf(data, "%s/data", E.dir_external);
        if (stat(data, &st) != 0 || !S_ISDIR(st.st_mode)) E.startup_error = 1;
        free(data);
    }
    UNLOCK();
}

/* The view is w x h. Before PISDInitialise only the view size is kept (the UI size stays 0). */
JNIEXPORT void JNICALL JNAME(PISDResetOffsets)(JNIEnv *env, jclass cls, jint w, jint h)
{
    LOCK();
    E.view_w = w;
    E.view_h = h;
    if (E.initialised) {
        E.ui_w = E.display_w < w ? E.display_w : w;
        E.ui_h = E.display_h < h ? E.display_h : h;
        E.x_off = (w - E.ui_w) / 2;
        E.y_off = (h - E.ui_h) / 2;
    }
    UNLOCK();
}

GET_INT(PISDGetDisplayWidth, E.display_w)
GET_INT(PISDGetUIWidth, E.ui_w)
GET_INT(PISDGetUIHeight, E.ui_h)
GET_INT(PISDGetXOffset, E.x_off)
GET_INT(PISDGetYOffset, E.y_off)
GET_INT(PISDIsBorderVisible, E.x_off > 0 || E.y_off > 0)
GET_INT(PISDStretchBitmap, E.stretch)
DO_VOID(PISDSSettretchBitmap, E.stretch = 1)
GET_INT(PISDHasStartupErrorOccurred, E.startup_error)

/* ---------- drawing ---------- */

DO_VOID(PISDForceBlit, E.render_pending = 1)
GET_INT(PISDIsRenderPending, E.render_pending)
DO_VOID(PISDClearRenderPending, E.render_pending = 0)

JNIEXPORT jint JNICALL JNAME(PISDDrawFrame)(JNIEnv *env, jclass cls, jobject bitmap)
{
    return draw_frame(env, bitmap);
}

/* width and height are the UI size the bitmap was made with; the bitmap's own size is used. */
JNIEXPORT jint JNICALL JNAME(PISDDrawLowResFrame)(JNIEnv *env, jclass cls, jobject bitmap,
                                                  jint width, jint height)
{
    return draw_frame(env, bitmap);
}

/* ---------- input ---------- */

/* Down and move signal nothing. */
#define IGNORE_POINT(name) \
    JNIEXPORT void JNICALL JNAME(name)(JNIEnv *env, jclass cls, jint x, jint y) {}
IGNORE_POINT(PISDTouchDown)
IGNORE_POINT(PISDTouchMove)

/* (x, y) is in the view's coordinates; it is mapped to the UI with the stretch or the offsets. */
JNIEXPORT void JNICALL JNAME(PISDTouchUp)(JNIEnv *env, jclass cls, jint x, jint y)
{
    LOCK();
    long long ux, uy;
    if (!E.initialised || E.ui_w <= 0 || E.ui_h <= 0) goto done;
    if (E.stretch) {
        long long vw = E.view_w > 0 ? E.view_w : E.ui_w, vh = E.view_h > 0 ? E.view_h : E.ui_h;
        if (x < 0 || y < 0) goto done;
        ux = (long long)x * E.ui_w / vw;
        uy = (long long)y * E.ui_h / vh;
    } else {
        ux = (long long)x - E.x_off;
        uy = (long long)y - E.y_off;
    }
    if (ux < 0 || uy < 0 || ux >= E.ui_w || uy >= E.ui_h) goto done;

    switch ((int)(uy * BANDS / E.ui_h)) {
    case 0: E.signal[SIG_WEB_MANUAL] = 1; break;
    case 1: E.signal[SIG_PRIVACY] = 1; break;
    case 2: E.signal[SIG_EULA] = 1; break;
    case 3: E.signal[SIG_INSIDER] = 1; break;
    case 4: E.signal[SIG_STORE_LINK] = 1; break;
    case 5: E.purchase_pending = 0; break;
    case 6: E.purchase_pending = 1; break;
    case 7: E.signal[SIG_REFRESH] = 1; break;
    case 8:
        if (E.n_log < MAX_LOG) {      /* when full the newest is dropped */
            log_event_t *ev = &E.log[E.n_log++];
            snprintf(ev->id, sizeof ev->id, "tap");
            snprintf(ev->info, sizeof ev->info, "%d,%d", (int)x, (int)y);
        }
        break;
    default: E.signal[SIG_EXIT] = 1; break;
    }
    E.render_pending = 1;
done:
    UNLOCK();
}

DO_VOID(PISDAndroidBackButtonPressed, E.signal[SIG_EXIT] = 1)
DO_VOID(PISDPause, E.paused = 1)
DO_VOID(PISDResume, E.paused = 0)

/* ---------- signals ---------- */

GET_INT(PISDOpenWebManual, E.signal[SIG_WEB_MANUAL])
GET_INT(PISDOpenPrivacyPolicy, E.signal[SIG_PRIVACY])
GET_INT(PISDOpenEULA, E.signal[SIG_EULA])
GET_INT(PISDOpenSIInsider, E.signal[SIG_INSIDER])
GET_INT(PISDOpenProductPlayStoreLink, E.signal[SIG_STORE_LINK])
GET_INT(PISDNeedsPurchaseRefresh, E.signal[SIG_REFRESH])
GET_INT(PISDIsExitRequested, E.signal[SIG_EXIT])
DO_VOID(PISDClearOpenWebManual, E.signal[SIG_WEB_MANUAL] = 0)
DO_VOID(PISDClearOpenPrivacyPolicy, E.signal[SIG_PRIVACY] = 0)
DO_VOID(PISDClearOpenEULA, E.signal[SIG_EULA] = 0)
DO_VOID(PISDClearOpenSIInsider, E.signal[SIG_INSIDER] = 0)
DO_VOID(PISDClearProductPlayStoreLink, E.signal[SIG_STORE_LINK] = 0)
DO_VOID(PISDClearRefreshPurchases, E.signal[SIG_REFRESH] = 0)
DO_VOID(PISDClearExitRequested, E.signal[SIG_EXIT] = 0)

GET_INT(PISDIsAttemptItemPurchasePending, E.purchase_pending >= 0)
GET_INT(PISDGetPurchasePendingId, E.purchase_pending)
DO_VOID(PISDClearItemPurchasePending, E.purchase_pending = -1)

GET_INT(PISDIsLogEventPending, E.n_log > 0)

JNIEXPORT void JNICALL JNAME(PISDClearTopLogEventPending)(JNIEnv *env, jclass cls)
{
    LOCK();
    if (E.n_log > 0) {
        E.n_log--;
        memmove(&E.log[0], &E.log[1], sizeof E.log[0] * (size_t)E.n_log);
    }
    UNLOCK();
}

JNIEXPORT jstring JNICALL JNAME(PISDGetEventLogPendingId)(JNIEnv *env, jclass cls)
{
    LOCK(); char *s = sdup(E.n_log > 0 ? E.log[0].id : ""); UNLOCK();
    return to_jstring(env, s);
}

JNIEXPORT jstring JNICALL JNAME(PISDGetEventLogPendingInfo)(JNIEnv *env, jclass cls)
{
    LOCK(); char *s = sdup(E.n_log > 0 ? E.log[0].info : ""); UNLOCK();
    return to_jstring(env, s);
}

JNIEXPORT jstring JNICALL JNAME(PISDGetUpdateConfigIconName)(JNIEnv *env, jclass cls)
{
    return utf8_to_jstring(env, update_config_line(0));
}

JNIEXPORT jstring JNICALL JNAME(PISDGetUpdatePlayStoreLink)(JNIEnv *env, jclass cls)
{
    return utf8_to_jstring(env, update_config_line(1));
}

/* ---------- device and app settings ---------- */

IGNORE_INT(PISDSetHeapSize)
IGNORE_INT(PISDSetAndroidVersion)
NOTHING(PISDSetNetworkAvailable)
NOTHING(PISDClearNetworkAvailable)
GET_INT(PISDSetAsTablet, 1)
NOTHING(PISDSetFreshInstall)

JNIEXPORT void JNICALL JNAME(PISDSetSecureId)(JNIEnv *env, jclass cls, jlong id)
{
    LOCK(); E.secure_id = id; UNLOCK();
}

JNIEXPORT void JNICALL JNAME(PISDSetAndroidLanguage)(JNIEnv *env, jclass cls, jstring lang)
{
    char *s = jdup(env, lang);
    LOCK(); free(E.language); E.language = s; UNLOCK();
}

JNIEXPORT void JNICALL JNAME(PISDSetupDir)(JNIEnv *env, jclass cls, jstring internal,
                                           jstring external)
{
    char *ex = jdup(env, external);
    LOCK();
    free(E.dir_external);
    E.dir_external = ex;
    UNLOCK();
}

#define IGNORE_ACTIVITY(name) \
    JNIEXPORT void JNICALL JNAME(name)(JNIEnv *env, jclass cls, jobject activity) {}
IGNORE_ACTIVITY(PISDRegisterMainActivity)
IGNORE_ACTIVITY(PISDRegisterCurrentActivity)

/* ---------- purchases ---------- */

JNIEXPORT void JNICALL JNAME(PISDSetPurchasingAvailable)(JNIEnv *env, jclass cls, jlong v)
{
    LOCK(); E.purchasing_available = v; UNLOCK();
}

/* Keeps up to MAX_SALE (product id, price) pairs; a known product id gets its price replaced. */
JNIEXPORT void JNICALL JNAME(PISDRegisterSaleProduct)(JNIEnv *env, jclass cls, jstring product,
                                                      jstring price)
{
    char *id = jdup(env, product), *pr = jdup(env, price);
    if (id == NULL) { free(pr); return; }
    LOCK();
    int i = 0;
    while (i < E.n_sale && strcmp(E.sale[i].id, id) != 0) i++;
    if (i < E.n_sale) {
        free(E.sale[i].price);
        E.sale[i].price = pr;
        free(id);
    } else if (E.n_sale < MAX_SALE) {
        E.sale[E.n_sale].id = id;
        E.sale[E.n_sale++].price = pr;
    } else {
        free(id);
        free(pr);
    }
    UNLOCK();
}

JNIEXPORT void JNICALL JNAME(PISDAddPurchasedItem)(JNIEnv *env, jclass cls, jint item)
{
    LOCK();
    if (!is_purchased(item) && E.n_purchased < MAX_PURCHASED) {
        int i = E.n_purchased++;
        while (i > 0 && E.purchased[i - 1] > item) { E.purchased[i] = E.purchased[i - 1]; i--; }
        E.purchased[i] = item;
    }
    UNLOCK();
}

DO_VOID(PISDClearPurchaseList, E.n_purchased = 0)

/* ---------- standin.EngineProbe: reads this stand-in's state for the tests ---------- */

/* The kept value for key as malloc'd text, or NULL for an unknown key. Mutex held. */
static char *probe_locked(const char *k)
{
    static const char sale_prefix[] = "sale_price:";
    static const struct { const char *key; const int *field; } ints[] = {
        {"display_width", &E.display_w}, {"display_height", &E.display_h},
        {"ui_height", &E.ui_h}, {"y_offset", &E.y_off}, {"paused", &E.paused},
    };
    for (size_t i = 0; i < sizeof ints / sizeof ints[0]; i++)
        if (!strcmp(k, ints[i].key)) return fmtdup("%d", *ints[i].field);
    if (!strcmp(k, "secure_id")) return fmtdup("%lld", (long long)E.secure_id);
    if (!strcmp(k, "purchasing_available")) return fmtdup("%lld", (long long)E.purchasing_available);
    if (!strcmp(k, "language")) return sdup(E.language);
    if (!strcmp(k, "purchased")) {
        char *out = malloc((size_t)E.n_purchased * 13 + 1), *p = out;
        *p = '\0';
        for (int i = 0; i < E.n_purchased; i++)
            p += sprintf(p, i ? ",%d" : "%d", E.purchased[i]);
        return out;
    }
    if (!strncmp(k, sale_prefix, sizeof sale_prefix - 1)) {
        for (int i = 0; i < E.n_sale; i++)
            if (!strcmp(E.sale[i].id, k + sizeof sale_prefix - 1)) return sdup(E.sale[i].price);
        return sdup("");
    }
    return NULL;
}

JNIEXPORT jstring JNICALL PNAME(state)(JNIEnv *env, jclass cls, jstring key)
{
    char *k = jdup(env, key);
    if (k == NULL) return NULL;
    LOCK();
    char *v = probe_locked(k);
    UNLOCK();
    free(k);
    return to_jstring(env, v);
}

JNIEXPORT void JNICALL PNAME(reset)(JNIEnv *env, jclass cls)
{
    LOCK(); reset_locked(); UNLOCK();
}
