/*
 * libminivoice: streaming pitch shifter behind NativeTransposer. A phase vocoder with peak-locked
 * spectral shifting: each analysis frame of `block` samples (Hann window, hop `interval`) is
 * transformed, its spectral peaks get their true frequency from the phase advance since the last
 * frame, and every peak's region of bins is moved to the peak's frequency times the ratio, with a
 * phase rotation that keeps the shifted peak coherent from frame to frame. Regions whose peak lands
 * past Nyquist are dropped. Output is overlap-added with the same window; latency is `block`.
 * Portable C99, any block size (mixed-radix FFT).
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { double re, im; } cpx;

typedef struct {
    int n, hop, half, fill;
    double ratio, norm;
    float *in, *acc, *outq;
    double *win, *mag;
    cpx *tw, *buf, *spec, *x, *xprev, *y, *yprev, *scratch;
    int *peaks, *bounds;
    int factors[64];
} Voice;

static const double TAU = 6.283185307179586;

/* Mixed-radix decimation-in-time step: p sub-transforms of length m, then a radix-p butterfly. */
static void fft_work(const Voice *v, cpx *out, const cpx *in, int fstride, const int *f)
{
    int p = f[0], m = f[1];
    if (m == 1) for (int j = 0; j < p; j++) out[j] = in[j * fstride];
    else for (int j = 0; j < p; j++) fft_work(v, out + j * m, in + j * fstride, fstride * p, f + 2);
    for (int u = 0; u < m; u++) {
        for (int q = 0; q < p; q++) v->scratch[q] = out[u + q * m];
        for (int q1 = 0; q1 < p; q1++) {
            int k = u + q1 * m, t = 0;
            cpx s = v->scratch[0];
            for (int q = 1; q < p; q++) {
                t += fstride * k;
                if (t >= v->n) t %= v->n;
                cpx a = v->scratch[q], w = v->tw[t];
                s.re += a.re * w.re - a.im * w.im;
                s.im += a.re * w.im + a.im * w.re;
            }
            out[k] = s;
        }
    }
}

static double arg(cpx a) { return atan2(a.im, a.re); }

static void frame(Voice *v)
{
    int n = v->n, half = v->half, np = 0;
    /* Window and rotate so the frame centre sits at index 0: bin phases then refer to the centre. */
    for (int i = 0; i < n; i++) {
        int j = (i + n / 2) % n;
        v->buf[i].re = v->in[j] * v->win[j];
        v->buf[i].im = 0;
    }
    fft_work(v, v->x, v->buf, 1, v->factors);
    for (int k = 0; k <= half; k++) v->mag[k] = v->x[k].re * v->x[k].re + v->x[k].im * v->x[k].im;
    for (int k = 1; k < half; k++)
        if (v->mag[k] > v->mag[k - 1] && v->mag[k] >= v->mag[k + 1]) v->peaks[np++] = k;
    /* Each peak owns the bins up to the lowest point between it and the next peak. */
    v->bounds[0] = 0;
    for (int i = 0; i + 1 < np; i++) {
        int b = v->peaks[i] + 1;
        for (int k = b; k <= v->peaks[i + 1]; k++) if (v->mag[k] < v->mag[b]) b = k;
        v->bounds[i + 1] = b;
    }
    v->bounds[np] = half + 1;
    memset(v->y, 0, (half + 1) * sizeof(cpx));
    for (int i = 0; i < np; i++) {
        int kp = v->peaks[i];
        cpx a = v->x[kp], b = v->xprev[kp];
        cpx d = { a.re * b.re + a.im * b.im, a.im * b.re - a.re * b.im };
        double dphi = arg(d) - TAU * kp * v->hop / n;
        dphi -= TAU * floor(dphi / TAU + 0.5);
        double fb = kp + dphi * n / (TAU * v->hop);          /* true frequency in bins */
        int s = (int)lround((v->ratio - 1) * fb), jp = kp + s;
        if (jp < 0 || jp > half) continue;                   /* shifted past Nyquist: dropped */
        /* The shifted peak continues the phase found under it last frame; where the last frame had
         * nothing (stream start, after digital silence) it starts unrotated, so ratio 1 is exact. */
        cpx p = v->yprev[jp];
        double th = p.re == 0 && p.im == 0 ? 0 : arg(p) + TAU * v->ratio * fb * v->hop / n - arg(a);
        double c = cos(th), sn = sin(th);
        for (int k = v->bounds[i]; k < v->bounds[i + 1]; k++) {
            int j = k + s;
            if (j < 0 || j > half) continue;
            cpx z = v->x[k];
            v->y[j].re += z.re * c - z.im * sn;
            v->y[j].im += z.re * sn + z.im * c;
        }
    }
    memcpy(v->xprev, v->x, (half + 1) * sizeof(cpx));
    memcpy(v->yprev, v->y, (half + 1) * sizeof(cpx));
    /* Hermitian spectrum, inverse transform as conj(FFT(conj Y)), synthesis window, overlap-add. */
    for (int k = 0; k < n; k++) {
        cpx z = k <= half ? v->y[k] : v->y[n - k];
        v->buf[k].re = z.re;
        v->buf[k].im = k <= half ? -z.im : z.im;
    }
    fft_work(v, v->spec, v->buf, 1, v->factors);
    double g = 1.0 / (n * v->norm);
    for (int i = 0; i < n; i++) {
        int j = (i + n / 2) % n;
        v->acc[j] += (float)(v->spec[i].re * v->win[j] * g);
    }
}

JNIEXPORT jlong JNICALL Java_com_cydelor_lbf_NativeTransposer_nCreate(
    JNIEnv *env, jclass cls, jint sampleRate, jint block, jint interval, jint maxFrames)
{
    (void)env; (void)cls; (void)sampleRate; (void)maxFrames;
    Voice *v = calloc(1, sizeof(Voice));
    int n = block, r = block, nf = 0, maxp = 1;
    v->n = n; v->hop = interval; v->half = n / 2; v->ratio = 1;
    for (int p = 2; r > 1; p++)
        while (r % p == 0) { r /= p; v->factors[nf++] = p; v->factors[nf++] = r; if (p > maxp) maxp = p; }
    v->in = calloc(n, sizeof(float)); v->acc = calloc(n, sizeof(float)); v->outq = calloc(n, sizeof(float));
    v->win = calloc(n, sizeof(double)); v->mag = calloc(n, sizeof(double));
    v->tw = calloc(n, sizeof(cpx)); v->buf = calloc(n, sizeof(cpx)); v->spec = calloc(n, sizeof(cpx));
    v->x = calloc(n, sizeof(cpx)); v->xprev = calloc(n, sizeof(cpx));
    v->y = calloc(n, sizeof(cpx)); v->yprev = calloc(n, sizeof(cpx));
    v->scratch = calloc(maxp, sizeof(cpx));
    v->peaks = calloc(n, sizeof(int)); v->bounds = calloc(n, sizeof(int));
    double sw = 0;
    for (int i = 0; i < n; i++) {
        v->win[i] = 0.5 - 0.5 * cos(TAU * i / n);
        sw += v->win[i] * v->win[i];
        v->tw[i].re = cos(TAU * i / n);
        v->tw[i].im = -sin(TAU * i / n);
    }
    v->norm = sw / interval;   /* overlap-added squared window per sample */
    return (jlong)(intptr_t)v;
}

JNIEXPORT void JNICALL Java_com_cydelor_lbf_NativeTransposer_nSetRatio(JNIEnv *env, jclass cls, jlong h, jfloat r)
{
    (void)env; (void)cls;
    ((Voice *)(intptr_t)h)->ratio = r;
}

JNIEXPORT jboolean JNICALL Java_com_cydelor_lbf_NativeTransposer_nProcess(
    JNIEnv *env, jclass cls, jlong h, jfloatArray input, jfloatArray out, jint n)
{
    (void)cls;
    Voice *v = (Voice *)(intptr_t)h;
    float *src = (*env)->GetPrimitiveArrayCritical(env, input, NULL);
    float *dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    int tail = v->n - v->hop;
    for (int i = 0; i < n; i++) {
        v->in[tail + v->fill] = src[i];
        dst[i] = v->outq[v->fill];
        if (++v->fill == v->hop) {
            /* The first hop of the accumulator is final; emit it over the next hop of calls. */
            frame(v);
            memcpy(v->outq, v->acc, v->hop * sizeof(float));
            memmove(v->acc, v->acc + v->hop, tail * sizeof(float));
            memset(v->acc + tail, 0, v->hop * sizeof(float));
            memmove(v->in, v->in + v->hop, tail * sizeof(float));
            v->fill = 0;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, input, src, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cydelor_lbf_NativeTransposer_nLatency(JNIEnv *env, jclass cls, jlong h)
{
    (void)env; (void)cls;
    return ((Voice *)(intptr_t)h)->n;
}

JNIEXPORT void JNICALL Java_com_cydelor_lbf_NativeTransposer_nDestroy(JNIEnv *env, jclass cls, jlong h)
{
    (void)env; (void)cls;
    Voice *v = (Voice *)(intptr_t)h;
    free(v->in); free(v->acc); free(v->outq); free(v->win); free(v->mag); free(v->tw); free(v->buf);
    free(v->spec); free(v->x); free(v->xprev); free(v->y); free(v->yprev); free(v->scratch);
    free(v->peaks); free(v->bounds); free(v);
}
