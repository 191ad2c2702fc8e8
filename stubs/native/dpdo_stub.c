/*
 * dpdo_stub.c - stand-in for the native player core (libusb + dpdo core) that cannot be had here.
 * Built into libdpdo_jni.so, it implements every external fun of cn.taldalia.player.PlayerBridge
 * plainly from its inputs: it reads WAV/FLAC/DSF headers, "plays" in real time (decoding nothing),
 * reports through log lines, keeps the USB values it is given and grants nothing: its licence gate
 * stays shut until nativeSetEntitlement(true).
 *
 * nativeRun(argv):
 *   argv[0] = "dpdo", then options, each "--name value":
 *     --mode auto|dop|pcm    --out auto|shared|exclusive|direct|bitperfect|audiotrack
 *     --pcm-bits n  --pcm-float 0|1  --pcm-rate n  --peak-guard 0|1  --buffer-ms n
 *     --volume 0..100  --decoder <path>  --start-sec s (plays on to the end of the file)
 *   Unknown tokens are skipped one at a time. The LAST element is the file path.
 *   Returns 0 when the play thread started, 2 (and an Error line) when the file is unusable, and
 *   3 with "Error: playback is locked: no licence" while the entitlement is off (nothing starts).
 *   --toc, nativeProbeCover, nativeDsdVerdict and the USB calls are not playback: the gate skips them.
 *   Special form "dpdo --toc <file>": logs the file's disc table synchronously and returns 0, or
 *   2 and an Error line when there is none; a running playback is not touched.
 *
 * Log protocol: every line ends with "\n"; nativePollLog() returns and clears the buffered text
 * (null when empty); after nativeSetLogFile(path) each line is also appended to that file.
 *   Format: codec=<wav|flac|dsf> rate=<Hz> bits=<n> ch=<n> dur=<sec, 3 decimals>
 *   OutPath: <out> backend=<name> mode=<pcm|dop> rate=<Hz> bits=<n> ch=<n>[ engaged=<0|1>]
 *   Volume: <n>
 *   Pos: sec=<s.sss> dur=<d.sss> pct=<0..100>
 *   Paused: <0|1>
 *   Ctl: <command exactly as sent>
 *   LevelMap: <base> <hex>   cells from index base, 4 lowercase hex digits a cell (left, right byte)
 *   LevelMapEnd: <n>         the map is complete with n cells
 *   LevelMap: unavailable
 *   Error: <text>
 *   Done: reason=<end|stop> pos=<s.sss>
 *   --toc: "cue\t<title>\t<artist>", then per track
 *          "TRACK\t<n>\t<start s>\t<end s>\t<title>\t<artist>\t<file>" (end 0 = to the end)
 *   Free text for the other calls: "Usb: handoff fd=3 want=1", "Usb: <answer>", "Entitlement: 1",
 *   "Conf: <path>", "DsdMark: <token> 1", "Usb: keep-ownership 1".
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dlfcn.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define CELLS_PER_SEC 20   /* 1 / LevelMapStore.STEP_SEC (0.05 s a cell) */
#define MAX_CELLS 40000    /* LevelMapStore.CAP */
#define LOG_CAP (8 << 20)  /* unpolled backlog beyond this is dropped */
#define BLK 65536

#define FN(name) Java_cn_taldalia_player_PlayerBridge_##name

/* ---------- log ---------- */
static pthread_mutex_t log_mu = PTHREAD_MUTEX_INITIALIZER;
static char *log_buf;
static size_t log_len, log_cap;
static FILE *log_file;

static void logln(const char *fmt, ...) {
    va_list ap;
    char *s = NULL;
    va_start(ap, fmt);
    int n = vasprintf(&s, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    pthread_mutex_lock(&log_mu);
    if (log_len + n + 1 > LOG_CAP) log_len = 0;
    if (log_len + n + 2 > log_cap) { /* +2: the newline and room for poll's NUL */
        size_t c = (log_len + n + 2) * 2;
        char *nb = realloc(log_buf, c);
        if (nb) { log_buf = nb; log_cap = c; }
    }
    if (log_len + n + 2 <= log_cap) {
        memcpy(log_buf + log_len, s, n);
        log_len += n;
        log_buf[log_len++] = '\n';
    }
    if (log_file) { fprintf(log_file, "%s\n", s); fflush(log_file); }
    pthread_mutex_unlock(&log_mu);
    free(s);
}

/* ---------- strings: Java UTF-16 <-> standard UTF-8 ---------- */
static char *jstr(JNIEnv *env, jstring js) {
    jsize n = js ? (*env)->GetStringLength(env, js) : 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    char *o = malloc(n * 3 + 1), *p = o;
    if (n) (*env)->GetStringRegion(env, js, 0, n, u);
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        if (c < 0x80) *p++ = c;
        else if (c < 0x800) { *p++ = 0xC0 | c >> 6; *p++ = 0x80 | (c & 63); }
        else if (c < 0x10000) { *p++ = 0xE0 | c >> 12; *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63); }
        else {
            *p++ = 0xF0 | c >> 18; *p++ = 0x80 | (c >> 12 & 63);
            *p++ = 0x80 | (c >> 6 & 63); *p++ = 0x80 | (c & 63);
        }
    }
    *p = 0;
    free(u);
    return o;
}

/* Invalid UTF-8 (e.g. a GBK cue sheet) becomes U+FFFD instead of upsetting NewStringUTF. */
static jstring jnew(JNIEnv *env, const char *s) {
    if (!s) return NULL;
    size_t k = 0;
    jchar *u = malloc((strlen(s) + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t c = *p;
        int len = c < 0x80 ? 1 : c >= 0xC2 && c < 0xE0 ? 2 : c >= 0xE0 && c < 0xF0 ? 3 : c >= 0xF0 && c < 0xF5 ? 4 : 0;
        int i = 1;
        if (len > 1) c &= 0xFF >> (len + 1);
        for (; i < len && (p[i] & 0xC0) == 0x80; i++) c = c << 6 | (p[i] & 63);
        if (len == 0 || i < len || (len == 3 && (c < 0x800 || (c >= 0xD800 && c < 0xE000))) ||
            (len == 4 && (c < 0x10000 || c > 0x10FFFF))) {
            u[k++] = 0xFFFD;
            p++;
            continue;
        }
        p += len;
        if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xD800 + (c >> 10); u[k++] = 0xDC00 + (c & 0x3FF); }
        else u[k++] = c;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

/* ---------- state ---------- */
typedef struct {
    char path[4096], out[32], mode[16];
    int codec; /* 0 wav, 1 flac, 2 dsf */
    int rate, bits, ch, isfloat, buffer_ms;
    double dur, lo;
    long long data_off, data_len;
} Track;

static pthread_mutex_t st_mu = PTHREAD_MUTEX_INITIALIZER;   /* playback state */
static pthread_mutex_t join_mu = PTHREAD_MUTEX_INITIALIZER; /* the thread handle */
static pthread_t play_th;
static int have_th, running, stop_req, paused, volume = 100, exit_code = -1;
static double pos;
static Track T;

static pthread_mutex_t usb_mu = PTHREAD_MUTEX_INITIALIZER;
static int handoff_fd = -1, entitled, keep_own;
static char holder[16] = "system";

static JavaVM *vm;
static jclass at_cls, bp_cls;
static jmethodID at_begin, at_write, at_end, bp_engage, bp_release;

static int exc(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static void cache_classes(JNIEnv *env) {
    if (!vm) (*env)->GetJavaVM(env, &vm);
    if (!at_cls) {
        jclass c = (*env)->FindClass(env, "cn/taldalia/player/AudioTrackSink");
        if (exc(env) || !c) return;
        at_cls = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
        at_begin = (*env)->GetStaticMethodID(env, at_cls, "begin", "(IIIZI)Z"); exc(env);
        at_write = (*env)->GetStaticMethodID(env, at_cls, "write", "(Ljava/nio/ByteBuffer;I)I"); exc(env);
        at_end = (*env)->GetStaticMethodID(env, at_cls, "end", "()V"); exc(env);
    }
    if (!bp_cls) {
        jclass c = (*env)->FindClass(env, "cn/taldalia/player/BitPerfectOutlet");
        if (exc(env) || !c) return;
        bp_cls = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
        bp_engage = (*env)->GetStaticMethodID(env, bp_cls, "engage", "(IIIZZI)Z"); exc(env);
        bp_release = (*env)->GetStaticMethodID(env, bp_cls, "release", "()V"); exc(env);
    }
}

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---------- headers ---------- */
static uint32_t le16(const unsigned char *b) { return b[0] | b[1] << 8; }
static uint32_t le32(const unsigned char *b) { return b[0] | b[1] << 8 | b[2] << 16 | (uint32_t)b[3] << 24; }
static uint64_t le64(const unsigned char *b) { return le32(b) | (uint64_t)le32(b + 4) << 32; }
static uint32_t be32(const unsigned char *b) { return (uint32_t)b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]; }

/* Fills t from the file's header; on failure returns a short text of what went wrong. */
static const char *read_header(const char *path, Track *t) {
    unsigned char h[96] = {0};
    struct stat sb;
    FILE *f = fopen(path, "rb");
    if (!f) return "cannot open";
    if (fstat(fileno(f), &sb) != 0 || S_ISDIR(sb.st_mode)) { fclose(f); return "cannot open"; }
    long long size = sb.st_size;
    size_t n = fread(h, 1, 80, f);
    const char *err = NULL;
    if (size == 0) err = "empty file";
    else if (n >= 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        long long off = 12;
        int got_fmt = 0, got_data = 0, tag = 0;
        while (off + 8 <= size && !got_data) {
            unsigned char c[40];
            if (fseeko(f, off, SEEK_SET) || fread(c, 1, 8, f) != 8) break;
            uint32_t sz = le32(c + 4);
            if (!memcmp(c, "fmt ", 4)) {
                size_t want = sz < 40 ? sz : 40;
                if (sz < 16 || fread(c, 1, want, f) != want) break;
                tag = le16(c);
                t->ch = le16(c + 2);
                t->rate = le32(c + 4);
                t->bits = le16(c + 14);
                if (tag == 0xFFFE && sz >= 26) tag = le16(c + 24);
                got_fmt = 1;
            } else if (!memcmp(c, "data", 4) && got_fmt) {
                t->data_off = off + 8;
                t->data_len = sz < size - t->data_off ? (long long)sz : size - t->data_off;
                got_data = 1;
            }
            off += 8 + (long long)sz + (sz & 1);
        }
        t->isfloat = tag == 3;
        if (!got_fmt) err = "WAV without fmt chunk";
        else if (!got_data) err = "WAV without data chunk";
        else if ((tag != 1 && tag != 3) || (tag == 3 && t->bits != 32) ||
                 (tag == 1 && t->bits != 8 && t->bits != 16 && t->bits != 24 && t->bits != 32))
            err = "unsupported WAV encoding";
        else if (t->rate <= 0 || t->ch <= 0) err = "bad WAV format";
        else {
            long long fb = (long long)t->ch * t->bits / 8;
            t->data_len -= t->data_len % fb;
            t->dur = (double)t->data_len / ((double)t->rate * fb);
            t->codec = 0;
        }
    } else if (n >= 4 && !memcmp(h, "fLaC", 4)) {
        const unsigned char *s = h + 8;
        if (n < 42) err = "truncated FLAC header";
        else if ((h[4] & 0x7F) != 0) err = "FLAC without STREAMINFO";
        else {
            t->rate = s[10] << 12 | s[11] << 4 | s[12] >> 4;
            t->ch = ((s[12] >> 1) & 7) + 1;
            t->bits = (((s[12] & 1) << 4) | s[13] >> 4) + 1;
            uint64_t total = (uint64_t)(s[13] & 0xF) << 32 | be32(s + 14);
            if (t->rate <= 0) err = "bad FLAC STREAMINFO";
            else { t->dur = (double)total / t->rate; t->codec = 1; }
        }
    } else if (n >= 4 && !memcmp(h, "DSD ", 4)) {
        const unsigned char *s = h + 28;
        if (n < 80) err = "truncated DSF header";
        else if (memcmp(s, "fmt ", 4)) err = "DSF without fmt chunk";
        else {
            t->ch = le32(s + 24);
            t->rate = le32(s + 28);
            t->bits = le32(s + 32);
            uint64_t count = le64(s + 36);
            if (t->rate <= 0 || t->ch <= 0) err = "bad DSF format";
            else { t->dur = (double)count / t->rate; t->codec = 2; }
        }
    } else err = n < 12 ? "file too short" : "unrecognised format";
    fclose(f);
    return err;
}

/* ---------- level map ---------- */
static float sample_abs(const unsigned char *p, int bits, int isfloat) {
    if (bits == 8) return fabsf((p[0] - 128) / 128.0f);
    if (bits == 16) return fabsf((int16_t)le16(p) / 32768.0f);
    if (bits == 24) return fabsf((float)((int32_t)(le32(p) << 8) >> 8) / 8388608.0f);
    if (isfloat) {
        float x;
        uint32_t u = le32(p);
        memcpy(&x, &u, 4);
        return isnan(x) ? 0 : fabsf(x);
    }
    return (float)fabs((int32_t)le32(p) / 2147483648.0);
}

static int level_byte(float peak) {
    if (!(peak > 0)) return 0;
    double b = (20 * log10(peak) + 96) / 96 * 255;
    return b < 0 ? 0 : b > 255 ? 255 : (int)lround(b);
}

static int stopping(void) {
    pthread_mutex_lock(&st_mu);
    int s = stop_req;
    pthread_mutex_unlock(&st_mu);
    return s;
}

static void level_map(FILE *f, const Track *t) {
    int bps = t->bits / 8, fb = bps * t->ch;
    /* cell of a frame = frame / (rate * STEP_SEC); frames past MAX_CELLS cells are not scanned */
    long long frames = t->data_len / fb, lim = ((long long)MAX_CELLS * t->rate + CELLS_PER_SEC - 1) / CELLS_PER_SEC;
    if (frames > lim) frames = lim;
    long long ncells = (frames * CELLS_PER_SEC + t->rate - 1) / t->rate, fr = 0;
    float *pk = calloc(ncells * 2 + 2, sizeof(float));
    unsigned char *buf = malloc(BLK);
    if (!pk || !buf || fseeko(f, t->data_off, SEEK_SET)) { free(pk); free(buf); logln("LevelMap: unavailable"); return; }
    while (fr < frames) {
        if (stopping()) { free(pk); free(buf); return; }
        long long want = (frames - fr) * fb < BLK / fb * fb ? (frames - fr) * fb : BLK / fb * fb;
        size_t got = fread(buf, 1, want, f) / fb * fb;
        if (!got) break;
        for (size_t o = 0; o < got; o += fb, fr++) {
            float *c = pk + (fr * CELLS_PER_SEC / t->rate) * 2;
            for (int k = 0; k < 2 && k < t->ch; k++) {
                float v = sample_abs(buf + o + k * bps, t->bits, t->isfloat);
                if (v > c[k]) c[k] = v;
            }
        }
    }
    char line[256 * 4 + 1];
    for (long long base = 0; base < ncells; base += 256) {
        char *q = line;
        for (long long i = base; i < ncells && i < base + 256; i++)
            q += sprintf(q, "%02x%02x", level_byte(pk[i * 2]), level_byte(pk[i * 2 + (t->ch > 1)]));
        logln("LevelMap: %lld %s", base, line);
    }
    logln("LevelMapEnd: %lld", ncells);
    free(pk);
    free(buf);
}

/* ---------- play thread ---------- */
static void log_pos(double p, double dur) {
    int pct = dur > 0 ? (int)(p / dur * 100) : 0;
    logln("Pos: sec=%.3f dur=%.3f pct=%d", p, dur, pct < 0 ? 0 : pct > 100 ? 100 : pct);
}

/* Writes the PCM of [p0, p1) seconds through AudioTrackSink.write. */
static void write_pcm(JNIEnv *env, FILE *f, const Track *t, unsigned char *blk, double p0, double p1) {
    long long fb = (long long)t->ch * t->bits / 8, total = t->data_len / fb;
    long long f0 = (long long)(p0 * t->rate), f1 = (long long)(p1 * t->rate);
    if (f1 > total) f1 = total;
    if (f0 >= f1 || fseeko(f, t->data_off + f0 * fb, SEEK_SET)) return;
    while (f0 < f1) {
        long long nfr = f1 - f0 < BLK / fb ? f1 - f0 : BLK / fb;
        size_t got = fread(blk, 1, nfr * fb, f);
        if (!got) break;
        jobject bb = (*env)->NewDirectByteBuffer(env, blk, (jlong)got);
        if (exc(env) || !bb) break;
        (*env)->CallStaticIntMethod(env, at_cls, at_write, bb, (jint)got);
        exc(env);
        (*env)->DeleteLocalRef(env, bb);
        f0 += nfr;
    }
}

static void *play_main(void *arg) {
    const Track *t = &T;
    static const char *codecs[] = {"wav", "flac", "dsf"};
    JNIEnv *env = NULL;
    int attached = vm && (*vm)->AttachCurrentThread(vm, (void **)&env, NULL) == JNI_OK;
    int dsd = t->codec == 2, used_at = 0, used_bp = 0, engaged = -1, ok;
    int orate = dsd ? 88200 : t->rate, obits = dsd ? 24 : t->bits;
    const char *backend = "aaudio";
    (void)arg;

    pthread_mutex_lock(&st_mu);
    int vol = volume;
    pthread_mutex_unlock(&st_mu);
    logln("Format: codec=%s rate=%d bits=%d ch=%d dur=%.3f", codecs[t->codec], t->rate, t->bits, t->ch, t->dur);
    logln("Volume: %d", vol);

    if (!strcmp(t->out, "audiotrack")) {
        if (t->codec == 0 && attached && at_begin) {
            used_at = 1;
            ok = (*env)->CallStaticBooleanMethod(env, at_cls, at_begin, t->rate, t->bits, t->ch,
                                                 (jboolean)t->isfloat, t->buffer_ms);
            if (!exc(env) && ok) backend = "audiotrack";
        }
    } else if (!strcmp(t->out, "bitperfect")) {
        engaged = 0;
        if (attached && bp_engage) {
            used_bp = 1;
            ok = (*env)->CallStaticBooleanMethod(env, bp_cls, bp_engage, orate, obits, t->ch,
                                                 (jboolean)t->isfloat, (jboolean)dsd, dsd ? t->rate : 0);
            engaged = !exc(env) && ok;
        }
        if (engaged) backend = "bitperfect";
    } else if (!strcmp(t->out, "direct")) {
        pthread_mutex_lock(&usb_mu);
        if (handoff_fd >= 0) backend = "usb";
        pthread_mutex_unlock(&usb_mu);
    } else if (!strcmp(t->out, "exclusive")) backend = "aaudio-exclusive";
    int dop = dsd && !strcmp(t->mode, "dop") && !strcmp(backend, "usb");
    if (dop) orate = 176400;
    char eng[16] = "";
    if (engaged >= 0) snprintf(eng, sizeof eng, " engaged=%d", engaged);
    logln("OutPath: %s backend=%s mode=%s rate=%d bits=%d ch=%d%s", t->out, backend, dop ? "dop" : "pcm",
          orate, obits, t->ch, eng);

    FILE *f = t->codec == 0 ? fopen(t->path, "rb") : NULL;
    if (t->codec == 0 && f) level_map(f, t);
    else logln("LevelMap: unavailable");

    int use_at = !strcmp(backend, "audiotrack") && f;
    unsigned char *blk = use_at ? malloc(BLK) : NULL;
    const char *reason = "end";
    double last = now(), lastlog = last, p;
    pthread_mutex_lock(&st_mu);
    p = pos;
    pthread_mutex_unlock(&st_mu);
    log_pos(p, t->dur);
    for (;;) {
        struct timespec ts = {0, 20 * 1000 * 1000};
        nanosleep(&ts, NULL);
        double tn = now(), dt = tn - last, p0;
        last = tn;
        pthread_mutex_lock(&st_mu);
        if (stop_req) { reason = "stop"; p = pos; pthread_mutex_unlock(&st_mu); break; }
        p0 = pos;
        if (!paused) pos += dt;
        if (pos > t->dur) pos = t->dur;
        p = pos;
        pthread_mutex_unlock(&st_mu);
        if (blk && p > p0) write_pcm(env, f, t, blk, p0, p);
        if (p >= t->dur) break;
        if (tn - lastlog >= 0.2) { log_pos(p, t->dur); lastlog = tn; }
    }
    log_pos(p, t->dur);
    logln("Done: reason=%s pos=%.3f", reason, p);
    if (used_at) { (*env)->CallStaticVoidMethod(env, at_cls, at_end); exc(env); }
    if (used_bp) { (*env)->CallStaticVoidMethod(env, bp_cls, bp_release); exc(env); }
    free(blk);
    if (f) fclose(f);
    pthread_mutex_lock(&st_mu);
    exit_code = 0;
    running = 0;
    pthread_mutex_unlock(&st_mu);
    if (attached) (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* ---------- disc table (.cue) ---------- */
typedef struct {
    int no, fidx, has_start;
    double start;
    char title[512], perf[512], file[1024];
} CueTrack;

static int kw(char **p, const char *word) {
    size_t n = strlen(word);
    if (strncasecmp(*p, word, n) || ((*p)[n] && !isspace((unsigned char)(*p)[n]))) return 0;
    *p += n;
    while (isspace((unsigned char)**p)) (*p)++;
    return 1;
}

/* A quoted or bare value; for FILE the trailing type word is dropped. Tabs become spaces. */
static void cue_val(const char *p, char *out, size_t n, int is_file) {
    const char *e;
    if (*p == '"') {
        p++;
        e = strchr(p, '"');
        if (!e) e = p + strlen(p);
    } else {
        e = p + strlen(p);
        while (e > p && isspace((unsigned char)e[-1])) e--;
        if (is_file) {
            const char *s = e;
            while (s > p && !isspace((unsigned char)s[-1])) s--;
            if (s > p) for (e = s; e > p && isspace((unsigned char)e[-1]); e--) {}
        }
    }
    size_t k = (size_t)(e - p) < n ? (size_t)(e - p) : n - 1;
    memcpy(out, p, k);
    out[k] = 0;
    for (char *q = out; *q; q++) if (*q == '\t') *q = ' ';
}

static int toc(const char *path) {
    size_t len = strlen(path);
    if (len < 4 || strcasecmp(path + len - 4, ".cue")) { logln("Error: no disc table for %s", path); return 2; }
    FILE *f = fopen(path, "rb");
    if (!f) { logln("Error: cannot open %s", path); return 2; }
    char *buf = malloc((1 << 20) + 1);
    size_t n = buf ? fread(buf, 1, 1 << 20, f) : 0;
    fclose(f);
    if (!buf) return 2;
    buf[n] = 0;
    char title[512] = "", perf[512] = "", file[1024] = "";
    CueTrack *tr = NULL, *cur = NULL;
    int nt = 0, fidx = 0, seen_track = 0;
    char *line = buf;
    if (!memcmp(line, "\xEF\xBB\xBF", 3)) line += 3;
    while (line && *line) {
        char *nl = strchr(line, '\n'), *p = line;
        if (nl) *nl = 0;
        for (char *e = line + strlen(line); e > line && (e[-1] == '\r' || e[-1] == ' '); e--) e[-1] = 0;
        line = nl ? nl + 1 : NULL;
        while (isspace((unsigned char)*p)) p++;
        if (kw(&p, "TITLE")) {
            if (cur) cue_val(p, cur->title, sizeof cur->title, 0);
            else if (!seen_track) cue_val(p, title, sizeof title, 0);
        } else if (kw(&p, "PERFORMER")) {
            if (cur) cue_val(p, cur->perf, sizeof cur->perf, 0);
            else if (!seen_track) cue_val(p, perf, sizeof perf, 0);
        } else if (kw(&p, "FILE")) {
            cue_val(p, file, sizeof file, 1);
            fidx++;
            cur = NULL;
        } else if (kw(&p, "TRACK")) {
            char *q = p;
            int no = (int)strtol(p, &q, 10);
            while (isspace((unsigned char)*q)) q++;
            seen_track = 1;
            cur = NULL;
            if (strncasecmp(q, "AUDIO", 5)) continue; /* data tracks have no audio to list */
            CueTrack *nb = realloc(tr, (nt + 1) * sizeof *tr);
            if (!nb) break;
            tr = nb;
            cur = &tr[nt++];
            memset(cur, 0, sizeof *cur);
            cur->no = no;
            cur->fidx = fidx;
            snprintf(cur->file, sizeof cur->file, "%s", file);
        } else if (kw(&p, "INDEX")) {
            int idx, mm, ss, ff;
            if (cur && sscanf(p, "%d %d:%d:%d", &idx, &mm, &ss, &ff) == 4 && idx == 1) {
                cur->start = mm * 60 + ss + ff / 75.0;
                cur->has_start = 1;
            }
        }
    }
    int k = 0;
    for (int i = 0; i < nt; i++) if (tr[i].has_start) tr[k++] = tr[i];
    if (k == 0) {
        logln("Error: no tracks in %s", path);
    } else {
        logln("cue\t%s\t%s", title, perf);
        for (int i = 0; i < k; i++) {
            double end = i + 1 < k && tr[i + 1].fidx == tr[i].fidx ? tr[i + 1].start : 0;
            logln("TRACK\t%d\t%.3f\t%.3f\t%s\t%s\t%s", tr[i].no, tr[i].start, end, tr[i].title,
                  tr[i].perf[0] ? tr[i].perf : perf, tr[i].file);
        }
    }
    free(tr);
    free(buf);
    return k ? 0 : 2;
}

/* ---------- nativeRun ---------- */
static int start_play(JNIEnv *env, int argc, char **a) {
    Track t;
    int vol = 100;
    double start = 0;
    memset(&t, 0, sizeof t);
    strcpy(t.out, "auto");
    strcpy(t.mode, "auto");
    cache_classes(env);

    pthread_mutex_lock(&join_mu);
    pthread_mutex_lock(&st_mu);
    if (running) stop_req = 1;
    pthread_mutex_unlock(&st_mu);
    if (have_th) { pthread_join(play_th, NULL); have_th = 0; }

    static const char *opts[] = {"--mode", "--out", "--pcm-bits", "--pcm-float", "--pcm-rate", "--peak-guard",
                                 "--buffer-ms", "--volume", "--decoder", "--start-sec"};
    for (int i = 1; i < argc - 1; i++) {
        int o = -1;
        for (int j = 0; j < (int)(sizeof opts / sizeof *opts); j++) if (!strcmp(a[i], opts[j])) o = j;
        if (o < 0 || i + 1 >= argc - 1) continue; /* unknown token: skipped alone */
        const char *v = a[++i];
        if (o == 0) snprintf(t.mode, sizeof t.mode, "%s", v);
        else if (o == 1) snprintf(t.out, sizeof t.out, "%s", v);
        else if (o == 6) t.buffer_ms = atoi(v);
        else if (o == 7) { vol = atoi(v); vol = vol < 0 ? 0 : vol > 100 ? 100 : vol; }
        else if (o == 9) start = atof(v);
        /* --pcm-*, --peak-guard, --decoder: accepted; the stand-in converts nothing */
    }
    const char *path = argc >= 2 ? a[argc - 1] : "";
    snprintf(t.path, sizeof t.path, "%s", path);
    const char *err = argc >= 2 ? read_header(path, &t) : "no file given";
    if (err) {
        logln("Error: %s %s", err, path);
        pthread_mutex_lock(&st_mu);
        exit_code = 2;
        pthread_mutex_unlock(&st_mu);
        pthread_mutex_unlock(&join_mu);
        return 2;
    }
    t.lo = start > 0 ? (start < t.dur ? start : t.dur) : 0;
    T = t;
    pthread_mutex_lock(&st_mu);
    running = 1;
    stop_req = 0;
    paused = 0;
    volume = vol;
    exit_code = -1;
    pos = t.lo;
    pthread_mutex_unlock(&st_mu);
    int rc = 0;
    if (pthread_create(&play_th, NULL, play_main, NULL) != 0) {
        logln("Error: cannot start the play thread %s", path);
        pthread_mutex_lock(&st_mu);
        running = 0;
        exit_code = 2;
        pthread_mutex_unlock(&st_mu);
        rc = 2;
    } else have_th = 1;
    pthread_mutex_unlock(&join_mu);
    return rc;
}

JNIEXPORT jint JNICALL FN(nativeRun)(JNIEnv *env, jobject thiz, jobjectArray argv) {
    int argc = argv ? (*env)->GetArrayLength(env, argv) : 0, rc;
    char **a = calloc(argc + 1, sizeof *a);
    (void)thiz;
    for (int i = 0; i < argc; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, argv, i);
        a[i] = jstr(env, s);
        if (s) (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_lock(&usb_mu);
    int open_gate = entitled;
    pthread_mutex_unlock(&usb_mu);
    if (argc >= 3 && !strcmp(a[1], "--toc")) rc = toc(a[argc - 1]);
    else if (!open_gate) { logln("Error: playback is locked: no licence"); rc = 3; }
    else rc = start_play(env, argc, a);
    for (int i = 0; i < argc; i++) free(a[i]);
    free(a);
    return rc;
}

JNIEXPORT jstring JNICALL FN(nativePollLog)(JNIEnv *env, jobject thiz) {
    jstring r = NULL;
    (void)thiz;
    pthread_mutex_lock(&log_mu);
    if (log_len) {
        log_buf[log_len] = 0;
        r = jnew(env, log_buf);
        log_len = 0;
    }
    pthread_mutex_unlock(&log_mu);
    return r;
}

JNIEXPORT jboolean JNICALL FN(nativeIsRunning)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&st_mu);
    int r = running;
    pthread_mutex_unlock(&st_mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeStop)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&st_mu);
    int r = running;
    if (r) stop_req = 1;
    pthread_mutex_unlock(&st_mu);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(nativeExitCode)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&st_mu);
    int r = exit_code;
    pthread_mutex_unlock(&st_mu);
    return r;
}

JNIEXPORT jboolean JNICALL FN(nativeJoin)(JNIEnv *env, jobject thiz) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&join_mu);
    if (have_th) { pthread_join(play_th, NULL); have_th = 0; }
    pthread_mutex_unlock(&join_mu);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeSendControl)(JNIEnv *env, jobject thiz, jstring jcmd) {
    char *c = jstr(env, jcmd), *e;
    (void)thiz;
    pthread_mutex_lock(&st_mu);
    int r = running;
    if (r) {
        logln("Ctl: %s", c);
        if (!strcmp(c, "pause")) { paused = 1; logln("Paused: 1"); }
        else if (!strcmp(c, "resume")) { paused = 0; logln("Paused: 0"); }
        else if (!strncmp(c, "seek ", 5)) {
            double s = strtod(c + 5, &e);
            if (e != c + 5) pos = s < T.lo ? T.lo : s > T.dur ? T.dur : s;
        } else if (!strncmp(c, "volume ", 7)) {
            long v = strtol(c + 7, &e, 10);
            if (e != c + 7) { volume = v < 0 ? 0 : v > 100 ? 100 : (int)v; logln("Volume: %d", volume); }
        }
    }
    pthread_mutex_unlock(&st_mu);
    free(c);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* ---------- the other calls ---------- */
JNIEXPORT jboolean JNICALL FN(nativeProbeCover)(JNIEnv *env, jobject thiz, jstring jsrc, jstring jout) {
    static const char *names[] = {"cover.jpg", "folder.jpg", "cover.png"};
    char *src = jstr(env, jsrc), *out = jstr(env, jout), *slash = strrchr(src, '/');
    int ok = 0;
    (void)thiz;
    if (slash) *slash = 0;
    for (int i = 0; i < 3; i++) {
        char cand[4200];
        snprintf(cand, sizeof cand, "%s/%s", slash ? src : ".", names[i]);
        FILE *in = fopen(cand, "rb"), *o;
        if (!in) continue;
        if ((o = fopen(out, "wb"))) {
            char b[BLK];
            size_t n;
            ok = 1;
            while ((n = fread(b, 1, sizeof b, in)) > 0) if (fwrite(b, 1, n, o) != n) { ok = 0; break; }
            if (ferror(in)) ok = 0;
            if (fclose(o) != 0) ok = 0;
            if (!ok) remove(out);
        }
        fclose(in);
        break;
    }
    free(src);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeSetLogFile)(JNIEnv *env, jobject thiz, jstring jpath) {
    char *p = jstr(env, jpath);
    (void)thiz;
    pthread_mutex_lock(&log_mu);
    if (log_file) fclose(log_file);
    log_file = p[0] ? fopen(p, "a") : NULL;
    int ok = log_file != NULL;
    pthread_mutex_unlock(&log_mu);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(nativeExtAbiCheck)(JNIEnv *env, jobject thiz, jstring jpath) {
    char *p = jstr(env, jpath);
    (void)thiz;
    void *h = dlopen(p, RTLD_NOW | RTLD_LOCAL);
    free(p);
    if (h) { dlclose(h); return jnew(env, "ok"); }
    const char *e = dlerror();
    return jnew(env, e ? e : "dlopen failed");
}

JNIEXPORT void JNICALL FN(nativeSetConfPath)(JNIEnv *env, jobject thiz, jstring jpath) {
    char *p = jstr(env, jpath);
    (void)thiz;
    logln("Conf: %s", p);
    free(p);
}

JNIEXPORT jstring JNICALL FN(nativeDsdVerdict)(JNIEnv *env, jobject thiz, jstring jdesc, jboolean usb, jstring jrates) {
    char *desc = jstr(env, jdesc), *rates = jstr(env, jrates), *msg = NULL, *p = rates, *e;
    int has = 0;
    (void)thiz;
    while (*p) {
        long v = strtol(p, &e, 10);
        if (e != p && v == 176400) has = 1;
        p = strchr(e, ',');
        if (!p) break;
        p++;
    }
    for (p = rates; isspace((unsigned char)*p); p++) {}
    int n = !usb ? asprintf(&msg, "no: no USB audio device")
          : has ? asprintf(&msg, "ok: DoP DSD64 over 176400 Hz PCM via %s", desc)
          : asprintf(&msg, "no: %s offers no 176400 Hz (rates: %s)", desc, *p ? p : "none");
    if (n < 0) msg = NULL;
    jstring r = jnew(env, msg ? msg : "no: out of memory");
    free(msg);
    free(desc);
    free(rates);
    return r;
}

JNIEXPORT void JNICALL FN(nativeSetEntitlement)(JNIEnv *env, jobject thiz, jboolean on) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&usb_mu);
    entitled = on ? 1 : 0;
    pthread_mutex_unlock(&usb_mu);
    logln("Entitlement: %d", on ? 1 : 0);
}

JNIEXPORT jboolean JNICALL FN(nativeDsdMark)(JNIEnv *env, jobject thiz, jstring jtoken, jboolean on) {
    char *tok = jstr(env, jtoken);
    (void)thiz;
    logln("DsdMark: %s %d", tok, on ? 1 : 0);
    free(tok);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeUsbSetKeepOwnership)(JNIEnv *env, jobject thiz, jboolean keep) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&usb_mu);
    keep_own = keep ? 1 : 0;
    pthread_mutex_unlock(&usb_mu);
    logln("Usb: keep-ownership %d", keep ? 1 : 0);
}

JNIEXPORT void JNICALL FN(nativeUsbDirectHandoff)(JNIEnv *env, jobject thiz, jint fd, jboolean want) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&usb_mu);
    handoff_fd = want ? fd : -1;
    pthread_mutex_unlock(&usb_mu);
    logln("Usb: handoff fd=%d want=%d", (int)fd, want ? 1 : 0);
}

/* ---------- USB: one device's state ---------- */
enum { U_HOLDER, U_TAKE, U_REATTACH, U_RESET, U_PROBE, U_SILENCE, U_TONE, U_PCM };

static jstring usb_op(JNIEnv *env, int op, int fd, int a1, int a2, const char *path) {
    char msg[4400];
    pthread_mutex_lock(&usb_mu);
    if (fd < 0) snprintf(msg, sizeof msg, "unknown:badfd");
    else switch (op) {
    case U_HOLDER: snprintf(msg, sizeof msg, "%s", holder); break;
    case U_TAKE: strcpy(holder, "dpdo"); snprintf(msg, sizeof msg, "detach ok fd=%d holder=dpdo", fd); break;
    case U_REATTACH: strcpy(holder, "system"); snprintf(msg, sizeof msg, "reattach ok fd=%d holder=system", fd); break;
    case U_RESET: snprintf(msg, sizeof msg, "reset ok fd=%d holder=%s", fd, holder); break;
    case U_PROBE: snprintf(msg, sizeof msg, "probe fd=%d holder=%s", fd, holder); break;
    case U_SILENCE: snprintf(msg, sizeof msg, "silence fd=%d frames=4800", fd); break;
    case U_TONE: snprintf(msg, sizeof msg, "tone fd=%d hz=%d seconds=%d", fd, a1, a2); break;
    default: {
        struct stat sb;
        long long bytes = stat(path, &sb) == 0 ? (long long)sb.st_size : -1;
        snprintf(msg, sizeof msg, "pcm fd=%d file=%s bytes=%lld max=%ds", fd, path, bytes, a1);
    }
    }
    pthread_mutex_unlock(&usb_mu);
    logln("Usb: %s", msg);
    return jnew(env, msg);
}

#define USB_FD_CALL(name, op) \
    JNIEXPORT jstring JNICALL FN(name)(JNIEnv *env, jobject thiz, jint fd) { (void)thiz; return usb_op(env, op, fd, 0, 0, NULL); }
USB_FD_CALL(nativeUsbKernelDriverHolder, U_HOLDER)
USB_FD_CALL(nativeUsbKernelDriverTake, U_TAKE)
USB_FD_CALL(nativeUsbKernelDriverReattach, U_REATTACH)
USB_FD_CALL(nativeUsbResetDevice, U_RESET)
USB_FD_CALL(nativeUsbProbe, U_PROBE)
USB_FD_CALL(nativeUsbSilenceTest, U_SILENCE)

JNIEXPORT jstring JNICALL FN(nativeUsbToneTest)(JNIEnv *env, jobject thiz, jint fd, jint hz, jint seconds) {
    (void)thiz; return usb_op(env, U_TONE, fd, hz, seconds, NULL);
}
JNIEXPORT jstring JNICALL FN(nativeUsbPlayPcm)(JNIEnv *env, jobject thiz, jint fd, jstring jpath, jint max) {
    char *p = jstr(env, jpath);
    (void)thiz;
    jstring r = usb_op(env, U_PCM, fd, max, 0, p);
    free(p);
    return r;
}
