/*
 * libibmcomm: the native side of the com.ibm.comm javax.comm driver, for Linux.
 *
 * Serial ports are termios ttys (a pseudo-terminal pair stands in for a line where no device
 * exists). A parallel port is a /dev/lp* printer device, with its status read by LPGETSTATUS; a
 * plain file named as a parallel port stands in for a printer: writes are appended to it, it has
 * no input and a constant "selected, not busy, no error" status.
 *
 * Handles are file descriptors; -1 means no port and -2 an I/O error. Per-port data is a struct
 * port. Event waits poll in short slices and return 0 after WAIT_MS, so that the Java threads see
 * their stop flags; freeing per-port data is deferred while a thread is inside a wait on it.
 */
#include <errno.h>
#include <fcntl.h>
#include <linux/lp.h>
#include <linux/serial.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <termios.h>
#include <unistd.h>
#include <glob.h>
#include <jni.h>
#include "com_ibm_comm_IBMCommDriver.h"
#include "com_ibm_comm_IBMSerialPort.h"
#include "com_ibm_comm_IBMSerialInputStream.h"
#include "com_ibm_comm_IBMSerialOutputStream.h"
#include "com_ibm_comm_IBMSerialNotifyThread.h"
#include "com_ibm_comm_IBMParallelPort.h"
#include "com_ibm_comm_IBMParallelInputStream.h"
#include "com_ibm_comm_IBMParallelOutputStream.h"
#include "com_ibm_comm_IBMParallelNotifyThread.h"

#define SLICE 20        /* ms between two looks at a port */
#define WAIT_MS 250     /* an event wait returns 0 after this */
#define MAXFD 1024
#define BUFSIZE 4096    /* the tty layer's buffer; also the parallel input buffer */

/* Event bits the notify threads use (Win32 EV_* and CE_* values) */
#define EV_RXCHAR 0x0001
#define EV_TXEMPTY 0x0004
#define EV_CTS 0x0008
#define EV_DSR 0x0010
#define EV_RLSD 0x0020
#define EV_BREAK 0x0040
#define EV_ERR 0x0080
#define EV_RING 0x0100
#define ER_OVERRUN 0x100000
#define ER_PARITY 0x200000
#define ER_FRAME 0x400000

struct port {
    struct port *next;
    int fd;
    volatile int mask;          /* serial event mask */
    volatile int timeout;       /* receive timeout in ms, -1 = none */
    volatile int closed, freed, stop;
    volatile int txPending;     /* written since the last output-empty event */
    int users;                  /* threads inside a call on this data */
    int lastAvail;              /* input count when data available was last reported */
    int modem;                  /* modem lines last seen */
    struct serial_icounter_struct icount;   /* line error counts last seen */
    unsigned char buf[BUFSIZE]; /* parallel input read by _readPort */
    volatile int len;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct port *head;
static struct port *ports[MAXFD];

static struct port *byfd(jlong h)
{
    return (h >= 0 && h < MAXFD) ? ports[h] : NULL;
}

/* Takes a per-port pointer from Java; NULL once it is freed. */
static struct port *enter(jlong pp)
{
    struct port *p;
    pthread_mutex_lock(&lock);
    for (p = head; p && p != (struct port *)(intptr_t)pp; p = p->next)
        ;
    if (p && p->freed)
        p = NULL;
    if (p)
        p->users++;
    pthread_mutex_unlock(&lock);
    return p;
}

static void release(struct port *p)
{
    struct port **q;
    for (q = &head; *q; q = &(*q)->next) {
        if (*q == p) {
            *q = p->next;
            free(p);
            return;
        }
    }
}

static void leave(struct port *p)
{
    pthread_mutex_lock(&lock);
    if (--p->users == 0 && p->freed)
        release(p);
    pthread_mutex_unlock(&lock);
}

static int gone(struct port *p)
{
    return p->closed || p->freed;
}

static void nap(void)
{
    usleep(SLICE * 1000);
}

/* Waits up to ms (-1: no limit) for input: 1 ready, 0 timed out, -1 port closed. */
static int wait_in(struct port *p, int ms)
{
    for (;;) {
        struct pollfd pf = { p->fd, POLLIN, 0 };
        int slice = (ms < 0 || ms > SLICE) ? SLICE : ms;
        int r;
        if (gone(p))
            return -1;
        r = poll(&pf, 1, slice);
        if (r > 0)
            return (pf.revents & POLLNVAL) ? -1 : 1;
        if (r < 0 && errno != EINTR)
            return -1;
        if (ms >= 0 && (ms -= slice) <= 0)
            return 0;
    }
}

/* Reads at least want bytes (waiting up to ms for each, -1: no limit), at most len. */
static int read_some(struct port *p, jbyte *b, int len, int want, int ms)
{
    int got = 0;
    while (got < want) {
        ssize_t n = read(p->fd, b + got, len - got);
        int w;
        if (n > 0) {
            got += n;
            continue;
        }
        if (n == 0 || (errno != EAGAIN && errno != EINTR))
            return -2;
        w = wait_in(p, ms);
        if (w == 0)
            break;
        if (w < 0)
            return got > 0 ? got : -2;
    }
    return got;
}

static int write_all(jlong h, const jbyte *b, int len)
{
    int done = 0;
    struct port *q;
    while (done < len) {
        ssize_t n = write((int)h, b + done, len - done);
        struct pollfd pf = { (int)h, POLLOUT, 0 };
        if (n > 0) {
            done += n;
            continue;
        }
        if (n < 0 && errno != EAGAIN && errno != EINTR)
            return -2;
        if (poll(&pf, 1, SLICE) < 0 && errno != EINTR)
            return -2;
    }
    pthread_mutex_lock(&lock);
    if ((q = byfd(h)))
        q->txPending = 1;
    pthread_mutex_unlock(&lock);
    return done;
}

static int write_array(JNIEnv *env, jlong h, jbyteArray b, jint off, jint len)
{
    jbyte *tmp = malloc(len > 0 ? len : 1);
    int r;
    if (!tmp)
        return -2;
    (*env)->GetByteArrayRegion(env, b, off, len, tmp);
    r = (*env)->ExceptionCheck(env) ? -2 : write_all(h, tmp, len);
    free(tmp);
    return r;
}

static jlong new_port(jlong h)
{
    struct port *p = calloc(1, sizeof(struct port));
    if (!p)
        return 0;
    p->fd = (int)h;
    p->timeout = -1;
    ioctl(p->fd, TIOCMGET, &p->modem);
    ioctl(p->fd, TIOCGICOUNT, &p->icount);
    pthread_mutex_lock(&lock);
    p->next = head;
    head = p;
    if (h >= 0 && h < MAXFD)
        ports[h] = p;
    pthread_mutex_unlock(&lock);
    return (jlong)(intptr_t)p;
}

static jlong free_port(jlong pp)
{
    struct port *p;
    pthread_mutex_lock(&lock);
    for (p = head; p && p != (struct port *)(intptr_t)pp; p = p->next)
        ;
    if (p && !p->freed) {
        p->freed = 1;
        if (p->users == 0)
            release(p);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

static void close_port(jlong h)
{
    struct port *q;
    pthread_mutex_lock(&lock);
    if ((q = byfd(h))) {
        q->closed = 1;
        ports[h] = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (h >= 0)
        close((int)h);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
    if (f)
        (*env)->SetIntField(env, obj, f, v);
}

static void set_bool(JNIEnv *env, jobject obj, const char *name, int v)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Z");
    if (f)
        (*env)->SetBooleanField(env, obj, f, v ? JNI_TRUE : JNI_FALSE);
}

/* ---------------------------------------------------------------- driver */

/* Adds the names in the system property (':'-separated) and the devices matching the patterns. */
static jint list_ports(JNIEnv *env, jobject v, const char *prop, const char *const *patterns)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, v), "addElement", "(Ljava/lang/Object;)V");
    jstring js = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
    jint count = 0;
    size_t i;
    if (js) {
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        char *list = strdup(s), *save = NULL, *name;
        (*env)->ReleaseStringUTFChars(env, js, s);
        for (name = strtok_r(list, ":", &save); name; name = strtok_r(NULL, ":", &save), count++)
            (*env)->CallVoidMethod(env, v, add, (*env)->NewStringUTF(env, name));
        free(list);
    }
    for (; *patterns; patterns++) {
        glob_t g;
        if (glob(*patterns, 0, NULL, &g) == 0) {
            for (i = 0; i < g.gl_pathc; i++, count++)
                (*env)->CallVoidMethod(env, v, add, (*env)->NewStringUTF(env, g.gl_pathv[i]));
            globfree(&g);
        }
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMCommDriver_readRegistrySerial(JNIEnv *env, jclass cls, jobject v)
{
    static const char *const patterns[] = { "/dev/ttyS[0-9]*", "/dev/ttyUSB[0-9]*", "/dev/ttyACM[0-9]*", NULL };
    return list_ports(env, v, "com.ibm.comm.serialports", patterns);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMCommDriver_readRegistryParallel(JNIEnv *env, jclass cls, jobject v)
{
    static const char *const patterns[] = { "/dev/lp[0-9]*", NULL };
    return list_ports(env, v, "com.ibm.comm.parallelports", patterns);
}

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMCommDriver__1getPortHandle(JNIEnv *env, jobject obj, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    struct stat st;
    int fd;
    if (stat(n, &st) == 0 && S_ISREG(st.st_mode)) {
        fd = open(n, O_WRONLY | O_APPEND | O_NOCTTY);
    } else {
        fd = open(n, O_RDWR | O_NOCTTY | O_NONBLOCK);
        if (fd < 0)
            fd = open(n, O_WRONLY | O_NOCTTY | O_NONBLOCK);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    if (fd >= MAXFD) {
        close(fd);
        fd = -1;
    }
    return fd < 0 ? -1 : fd;
}

/* ---------------------------------------------------------------- serial port */

static const struct { int baud; speed_t speed; } speeds[] = {
    { 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 },
    { 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 },
    { 4800, B4800 }, { 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 },
    { 115200, B115200 }, { 230400, B230400 }, { 460800, B460800 }, { 500000, B500000 },
    { 576000, B576000 }, { 921600, B921600 }, { 1000000, B1000000 }, { 1152000, B1152000 },
    { 1500000, B1500000 }, { 2000000, B2000000 }, { 2500000, B2500000 }, { 3000000, B3000000 },
    { 3500000, B3500000 }, { 4000000, B4000000 }
};
#define NSPEEDS (sizeof(speeds) / sizeof(speeds[0]))

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMSerialPort__1getPerPortData(JNIEnv *env, jobject obj, jlong h, jstring name)
{
    return new_port(h);
}

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMSerialPort__1freePerPortData(JNIEnv *env, jobject obj, jlong pp)
{
    return free_port(pp);
}

/* Raw input and output, the line settings kept; then the settings go to the Java fields. */
JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMSerialPort__1initSerialPort(JNIEnv *env, jobject obj, jstring name, jlong h)
{
    struct termios t;
    size_t i;
    int baud = 0, data, c;
    if (tcgetattr((int)h, &t) != 0)
        return -1;
    t.c_iflag &= ~(IGNBRK | BRKINT | PARMRK | ISTRIP | INLCR | IGNCR | ICRNL);
    t.c_oflag &= ~OPOST;
    t.c_lflag &= ~(ECHO | ECHONL | ICANON | ISIG | IEXTEN);
    t.c_cflag |= CLOCAL | CREAD;
    t.c_cc[VMIN] = 1;
    t.c_cc[VTIME] = 0;
    if (tcsetattr((int)h, TCSANOW, &t) != 0)
        return -1;
    for (i = 0; i < NSPEEDS; i++)
        if (speeds[i].speed == cfgetospeed(&t))
            baud = speeds[i].baud;
    c = t.c_cflag & CSIZE;
    data = c == CS5 ? 5 : c == CS6 ? 6 : c == CS7 ? 7 : 8;
    set_int(env, obj, "BaudRate", baud);
    set_int(env, obj, "DataBits", data);
    set_int(env, obj, "StopBits", (t.c_cflag & CSTOPB) ? (data == 5 ? 1 : 2) : 0);
    set_int(env, obj, "Parity", !(t.c_cflag & PARENB) ? 0
            : (t.c_cflag & CMSPAR) ? ((t.c_cflag & PARODD) ? 3 : 4)
            : ((t.c_cflag & PARODD) ? 1 : 2));
    return h;
}

/*
 * data 5-8, stop 0/1/2 for 1/1.5/2 (1.5 only with 5 data bits), parity 0-4; 99 is unsupported.
 * A setting the device does not take (a pty keeps 8 data bits, no parity) is refused and the
 * old settings stay.
 */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setPortParams(JNIEnv *env, jobject obj, jlong h,
        jint baud, jint data, jint stop, jint parity)
{
    static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
    static const tcflag_t parities[] = { 0, PARENB | PARODD, PARENB, PARENB | CMSPAR | PARODD, PARENB | CMSPAR };
    const tcflag_t bits = CSIZE | CSTOPB | PARENB | PARODD | CMSPAR;
    struct termios old, t, now;
    size_t i;
    if (data < 5 || data > 8 || stop < 0 || stop > 2 || (stop == 1 && data != 5) || parity < 0 || parity > 4)
        return -1;
    for (i = 0; i < NSPEEDS && speeds[i].baud != baud; i++)
        ;
    if (i == NSPEEDS || tcgetattr((int)h, &old) != 0)
        return -1;
    t = old;
    cfsetispeed(&t, speeds[i].speed);
    cfsetospeed(&t, speeds[i].speed);
    t.c_cflag &= ~bits;
    t.c_cflag |= sizes[data - 5] | (stop ? CSTOPB : 0) | parities[parity];
    if (tcsetattr((int)h, TCSANOW, &t) == 0 && tcgetattr((int)h, &now) == 0
            && (now.c_cflag & bits) == (t.c_cflag & bits) && cfgetospeed(&now) == speeds[i].speed)
        return 0;
    tcsetattr((int)h, TCSANOW, &old);
    return -1;
}

/* javax.comm bits: RTSCTS_IN 1, RTSCTS_OUT 2 (Linux has them only together), XONXOFF_IN 4, _OUT 8 */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setFlowControlMode(JNIEnv *env, jobject obj, jlong h, jint mode)
{
    struct termios t;
    if ((mode & ~15) || (mode & 3) == 1 || (mode & 3) == 2 || tcgetattr((int)h, &t) != 0)
        return -1;
    t.c_cflag &= ~CRTSCTS;
    t.c_iflag &= ~(IXON | IXOFF);
    t.c_cflag |= (mode & 3) ? CRTSCTS : 0;
    t.c_iflag |= ((mode & 4) ? IXOFF : 0) | ((mode & 8) ? IXON : 0);
    return tcsetattr((int)h, TCSANOW, &t) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getFlowControlMode(JNIEnv *env, jobject obj, jlong h)
{
    struct termios t;
    if (tcgetattr((int)h, &t) != 0)
        return 0;
    return ((t.c_cflag & CRTSCTS) ? 3 : 0) | ((t.c_iflag & IXOFF) ? 4 : 0) | ((t.c_iflag & IXON) ? 8 : 0);
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1sendBreak(JNIEnv *env, jobject obj, jlong h, jint ms)
{
    if (ioctl((int)h, TIOCSBRK) == 0) {
        usleep(ms * 1000);
        ioctl((int)h, TIOCCBRK);
    } else {
        tcsendbreak((int)h, 0);
    }
}

static jint set_line(jlong h, int bit, jboolean on)
{
    return ioctl((int)h, on ? TIOCMBIS : TIOCMBIC, &bit) == 0 ? 0 : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setDTR(JNIEnv *env, jobject obj, jlong h, jboolean on)
{
    return set_line(h, TIOCM_DTR, on);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1setRTS(JNIEnv *env, jobject obj, jlong h, jboolean on)
{
    return set_line(h, TIOCM_RTS, on);
}

/* A device without modem lines (a pty) reports them all off. */
JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1setPortValues(JNIEnv *env, jobject obj, jlong h)
{
    int st = 0;
    if (ioctl((int)h, TIOCMGET, &st) != 0)
        st = 0;
    set_bool(env, obj, "DTR", st & TIOCM_DTR);
    set_bool(env, obj, "RTS", st & TIOCM_RTS);
    set_bool(env, obj, "CTS", st & TIOCM_CTS);
    set_bool(env, obj, "DSR", st & TIOCM_DSR);
    set_bool(env, obj, "RI", st & TIOCM_RNG);
    set_bool(env, obj, "CD", st & TIOCM_CAR);
}

static jint set_timeout(jlong h, int ms)
{
    struct port *q;
    pthread_mutex_lock(&lock);
    if ((q = byfd(h)))
        q->timeout = ms;
    pthread_mutex_unlock(&lock);
    return q ? 0 : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1enableReceiveTimeout(JNIEnv *env, jobject obj, jint ms, jlong h)
{
    return set_timeout(h, ms);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1disableReceiveTimeout(JNIEnv *env, jobject obj, jlong h)
{
    return set_timeout(h, -1);
}

/* Linux does not report the tty buffer sizes; its line discipline buffers BUFSIZE bytes. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getInputBufferSize(JNIEnv *env, jobject obj, jlong h)
{
    return BUFSIZE;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialPort__1getOutputBufferSize(JNIEnv *env, jobject obj, jlong h)
{
    return BUFSIZE;
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMSerialPort__1close(JNIEnv *env, jobject obj, jlong h, jstring name)
{
    close_port(h);
}

/* ---------------------------------------------------------------- serial streams */

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadByteSerial(JNIEnv *env, jobject obj, jlong h, jlong pp)
{
    struct port *p = enter(pp);
    jbyte b;
    int r;
    if (!p)
        return -2;
    r = read_some(p, &b, 1, 1, p->timeout);
    leave(p);
    return r == 1 ? (b & 0xff) : r == 0 ? -1 : r;
}

/* With minRead 0 (a receive timeout is set) waits up to the timeout for the first byte. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadByteArraySerial(JNIEnv *env, jobject obj, jlong h,
        jbyteArray b, jint off, jint len, jint minRead, jlong pp)
{
    struct port *p = enter(pp);
    jbyte *tmp;
    int r;
    if (!p)
        return -2;
    if (len <= 0 || !(tmp = malloc(len))) {
        leave(p);
        return len == 0 ? 0 : -2;
    }
    r = read_some(p, tmp, len, minRead <= 0 ? 1 : minRead < len ? minRead : len, minRead <= 0 ? p->timeout : -1);
    leave(p);
    if (r > 0)
        (*env)->SetByteArrayRegion(env, b, off, r, tmp);
    free(tmp);
    return r;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialInputStream__1ReadSerialAvailable(JNIEnv *env, jobject obj, jlong h, jlong pp)
{
    int n = 0;
    return ioctl((int)h, FIONREAD, &n) == 0 ? n : -2;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteByteSerial(JNIEnv *env, jobject obj, jlong h, jint b, jlong pp)
{
    jbyte c = (jbyte)b;
    return write_all(h, &c, 1);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteByteArraySerial(JNIEnv *env, jobject obj, jlong h,
        jbyteArray b, jint off, jint len, jlong pp)
{
    return write_array(env, h, b, off, len);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialOutputStream__1WriteSerialFlush(JNIEnv *env, jobject obj, jlong h)
{
    return tcdrain((int)h) == 0 ? 0 : -2;
}

/* ---------------------------------------------------------------- serial events */

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1setEventMask(JNIEnv *env, jobject obj, jint mask, jlong h, jlong pp)
{
    struct port *p = enter(pp);
    if (!p)
        return -2;
    p->mask = mask;
    leave(p);
    return 0;
}

/* Data available: the input count grew since it was last reported. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1waitForCommEvent(JNIEnv *env, jobject obj, jint mask, jlong h, jlong pp)
{
    struct port *p = enter(pp);
    int t, ev = 0;
    if (!p)
        return 0;
    p->mask = mask;
    for (t = 0; t < WAIT_MS && !ev && !gone(p); t += SLICE) {
        int n = 0;
        if ((p->mask & EV_RXCHAR) && ioctl(p->fd, FIONREAD, &n) == 0) {
            if (n > p->lastAvail)
                ev = EV_RXCHAR;
            p->lastAvail = n;
            if (n == 0) {
                struct pollfd pf = { p->fd, POLLIN, 0 };
                if (poll(&pf, 1, SLICE) > 0 && (pf.revents & ~POLLIN))
                    nap();
                continue;
            }
        }
        if (!ev)
            nap();
    }
    leave(p);
    return ev;
}

/* The other events: output drained, modem line changes, break and line errors. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1waitForSHEvent(JNIEnv *env, jobject obj, jlong pp)
{
    struct port *p = enter(pp);
    int t, ev = 0;
    if (!p)
        return 0;
    for (t = 0; t < WAIT_MS && !ev && !gone(p); t += SLICE) {
        int m = p->mask, st, q = 0;
        struct serial_icounter_struct ic;
        if ((m & EV_TXEMPTY) && p->txPending && (ioctl(p->fd, TIOCOUTQ, &q) != 0 || q == 0)) {
            p->txPending = 0;
            ev |= EV_TXEMPTY;
        }
        if (ioctl(p->fd, TIOCMGET, &st) == 0) {
            int ch = st ^ p->modem;
            p->modem = st;
            ev |= ((ch & TIOCM_CTS) ? EV_CTS : 0) | ((ch & TIOCM_DSR) ? EV_DSR : 0)
                | ((ch & TIOCM_CAR) ? EV_RLSD : 0) | ((ch & TIOCM_RNG) ? EV_RING : 0);
        }
        if (ioctl(p->fd, TIOCGICOUNT, &ic) == 0) {
            ev |= (ic.brk != p->icount.brk ? EV_BREAK : 0)
                | (ic.overrun + ic.buf_overrun != p->icount.overrun + p->icount.buf_overrun ? ER_OVERRUN : 0)
                | (ic.parity != p->icount.parity ? ER_PARITY : 0) | (ic.frame != p->icount.frame ? ER_FRAME : 0);
            p->icount = ic;
        }
        ev &= m;
        if (!ev)
            nap();
    }
    leave(p);
    return ev;
}

/* CTS 0x10, DSR 0x20, RING 0x40, RLSD 0x80 */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMSerialNotifyThread__1getCommStatus(JNIEnv *env, jobject obj, jlong h, jlong pp)
{
    int st = 0;
    if (ioctl((int)h, TIOCMGET, &st) != 0)
        return 0;
    return ((st & TIOCM_CTS) ? 0x10 : 0) | ((st & TIOCM_DSR) ? 0x20 : 0) | ((st & TIOCM_RNG) ? 0x40 : 0)
        | ((st & TIOCM_CAR) ? 0x80 : 0);
}

/* ---------------------------------------------------------------- parallel port */

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMParallelPort__1getPerPortData(JNIEnv *env, jobject obj, jlong h, jstring name)
{
    return new_port(h);
}

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMParallelPort__1freePerPortData(JNIEnv *env, jobject obj, jlong pp)
{
    return free_port(pp);
}

JNIEXPORT void JNICALL Java_com_ibm_comm_IBMParallelPort__1close(JNIEnv *env, jobject obj, jlong h, jstring name)
{
    close_port(h);
}

/* The status register; a file standing in for a printer is selected, not busy, without error. */
static int lp_status(jlong h)
{
    int st;
    if (ioctl((int)h, LPGETSTATUS, &st) != 0)
        st = LP_PBUSY | LP_PSELECD | LP_PERRORP;
    return st;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPaperOut(JNIEnv *env, jobject obj, jlong h)
{
    return (lp_status(h) & LP_POUTPA) != 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterBusy(JNIEnv *env, jobject obj, jlong h)
{
    return (lp_status(h) & LP_PBUSY) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterSelected(JNIEnv *env, jobject obj, jlong h)
{
    return (lp_status(h) & LP_PSELECD) != 0;
}

/* The status register has no time-out bit. */
JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterTimedOut(JNIEnv *env, jobject obj, jlong h)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_comm_IBMParallelPort__1isPrinterError(JNIEnv *env, jobject obj, jlong h)
{
    return (lp_status(h) & LP_PERRORP) == 0;
}

/* The lp driver writes in compatibility (SPP) mode. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelPort__1getMode(JNIEnv *env, jobject obj, jlong h)
{
    return 1;
}

/* ---------------------------------------------------------------- parallel streams */

/* One read from the device into the port's buffer; the reader thread calls it in a loop. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1readPort(JNIEnv *env, jobject obj, jlong pp)
{
    struct port *p = enter(pp);
    jbyte tmp[BUFSIZE];
    int w, n = -1;
    if (!p)
        return -2;
    w = (p->stop || p->len == BUFSIZE) ? -1 : wait_in(p, WAIT_MS);
    if (w > 0)
        n = read(p->fd, tmp, BUFSIZE - p->len);
    if (n > 0) {
        pthread_mutex_lock(&lock);
        memcpy(p->buf + p->len, tmp, n);
        p->len += n;
        pthread_mutex_unlock(&lock);
    } else if (w != 0) {
        usleep(WAIT_MS * 1000);     /* no input on this device now */
    }
    leave(p);
    return n > 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1stopReading(JNIEnv *env, jobject obj, jlong pp)
{
    struct port *p = enter(pp);
    if (!p)
        return -2;
    p->stop = 1;
    leave(p);
    return 0;
}

/* Takes up to len buffered bytes, waiting for the first one; -1 once the stream is stopped. */
static int take(struct port *p, jbyte *b, int len)
{
    int n = 0;
    while (!n && !gone(p) && !p->stop) {
        pthread_mutex_lock(&lock);
        if ((n = p->len < len ? p->len : len) > 0) {
            memcpy(b, p->buf, n);
            memmove(p->buf, p->buf + n, p->len - n);
            p->len -= n;
        }
        pthread_mutex_unlock(&lock);
        if (!n)
            nap();
    }
    return n ? n : -1;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadByteParallel(JNIEnv *env, jobject obj, jlong h, jlong pp)
{
    struct port *p = enter(pp);
    jbyte b;
    int r;
    if (!p)
        return -2;
    r = take(p, &b, 1);
    leave(p);
    return r == 1 ? (b & 0xff) : r;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadByteArrayParallel(JNIEnv *env, jobject obj, jlong h,
        jbyteArray b, jint off, jint len, jlong pp)
{
    struct port *p = enter(pp);
    jbyte tmp[BUFSIZE];
    int r;
    if (!p)
        return -2;
    r = take(p, tmp, len < BUFSIZE ? len : BUFSIZE);
    leave(p);
    if (r > 0)
        (*env)->SetByteArrayRegion(env, b, off, r, tmp);
    return r;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelInputStream__1ReadParallelAvailable(JNIEnv *env, jobject obj, jlong pp)
{
    struct port *p = enter(pp);
    int n;
    if (!p)
        return -2;
    n = p->len;
    leave(p);
    return n;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteByteParallel(JNIEnv *env, jobject obj, jlong h, jint b)
{
    jbyte c = (jbyte)b;
    return write_all(h, &c, 1);
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteByteArrayParallel(JNIEnv *env, jobject obj, jlong h,
        jbyteArray b, jint off, jint len)
{
    return write_array(env, h, b, off, len);
}

/* Writes go straight to the device; nothing is held back. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelOutputStream__1WriteParallelFlush(JNIEnv *env, jobject obj, jlong h)
{
    return 0;
}

/* ---------------------------------------------------------------- parallel events */

struct lpwait {
    volatile int mask;
    int error;      /* the error line as last seen */
};

JNIEXPORT jlong JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1getMemory(JNIEnv *env, jobject obj)
{
    return (jlong)(intptr_t)calloc(1, sizeof(struct lpwait));
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1freeTheMemory(JNIEnv *env, jobject obj, jlong m)
{
    free((void *)(intptr_t)m);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1setEventMask(JNIEnv *env, jobject obj, jint mask, jlong h, jlong m)
{
    if (!m)
        return -2;
    ((struct lpwait *)(intptr_t)m)->mask = mask;
    return 0;
}

/* Buffer empty (0x4) once after writes; error (0x80) when the error line comes on. */
JNIEXPORT jint JNICALL Java_com_ibm_comm_IBMParallelNotifyThread__1waitForCommEvent(JNIEnv *env, jobject obj, jint mask, jlong h, jlong m)
{
    struct lpwait *w = (struct lpwait *)(intptr_t)m;
    int t, ev = 0;
    if (!w)
        return 0;
    w->mask = mask;
    for (t = 0; t < WAIT_MS && !ev; t += SLICE) {
        struct port *q;
        int err = (lp_status(h) & LP_PERRORP) == 0;
        pthread_mutex_lock(&lock);
        if ((q = byfd(h)) && (w->mask & EV_TXEMPTY) && q->txPending) {
            q->txPending = 0;
            ev |= EV_TXEMPTY;
        }
        pthread_mutex_unlock(&lock);
        if ((w->mask & EV_ERR) && err && !w->error)
            ev |= EV_ERR;
        w->error = err;
        if (!ev)
            nap();
    }
    return ev;
}
