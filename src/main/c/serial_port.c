/*
 * Native side of com.sandy.obr_ebm.SerialPortNative: a tty opened raw at a given baud. No call
 * blocks for ever: writes, drains and reads wait a bounded time.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define WRITE_TIMEOUT_MS 2000
#define DRAIN_TIMEOUT_MS 2000
#define READ_TIMEOUT_MS 500

static speed_t baud_to_speed(jint baud) {
    switch (baud) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Returns the fd, or -errno when the port does not open, -EINVAL for an unknown baud. */
JNIEXPORT jint JNICALL Java_com_sandy_obr_1ebm_SerialPortNative_nativeOpen(JNIEnv *env, jclass cls, jstring path, jint baud) {
    speed_t speed = baud_to_speed(baud);
    if (speed == 0) {
        return -EINVAL;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return -ENOMEM;
    }
    /* Non-blocking, so that a port waiting for a carrier cannot hold the open or a write. */
    int fd = open(cpath, O_RDWR | O_NOCTTY | O_NONBLOCK);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (fd < 0) {
        return -errno;
    }
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        int err = errno;
        close(fd);
        return -err;
    }
    cfmakeraw(&tio);
    tio.c_cflag |= CLOCAL | CREAD;
    tio.c_cflag &= ~CRTSCTS;
    tio.c_cc[VMIN] = 0;
    tio.c_cc[VTIME] = 0;
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        int err = errno;
        close(fd);
        return -err;
    }
    tcflush(fd, TCIOFLUSH);
    return fd;
}

/* Returns the count written, 0 when the port took nothing in time, or -errno. */
JNIEXPORT jint JNICALL Java_com_sandy_obr_1ebm_SerialPortNative_nativeWrite(JNIEnv *env, jclass cls, jint fd, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data == NULL) {
        return -ENOMEM;
    }
    jsize sent = 0;
    long deadline = now_ms() + WRITE_TIMEOUT_MS;
    int result = 0;
    while (sent < length) {
        long left = deadline - now_ms();
        if (left <= 0) {
            break;
        }
        struct pollfd pfd = {fd, POLLOUT, 0};
        int ready = poll(&pfd, 1, (int) left);
        if (ready < 0 && errno == EINTR) {
            continue;
        }
        if (ready <= 0 || (pfd.revents & (POLLERR | POLLNVAL))) {
            result = ready < 0 ? -errno : (pfd.revents ? -EIO : 0);
            break;
        }
        ssize_t n = write(fd, data + sent, (size_t) (length - sent));
        if (n < 0) {
            if (errno == EAGAIN || errno == EINTR) {
                continue;
            }
            result = -errno;
            break;
        }
        sent += (jsize) n;
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return sent > 0 ? sent : result;
}

/* Waits, at most DRAIN_TIMEOUT_MS, until the output queue is empty, then tcdrain. */
JNIEXPORT jint JNICALL Java_com_sandy_obr_1ebm_SerialPortNative_nativeDrain(JNIEnv *env, jclass cls, jint fd) {
    long deadline = now_ms() + DRAIN_TIMEOUT_MS;
    int queued = 0;
    while (ioctl(fd, TIOCOUTQ, &queued) == 0 && queued > 0) {
        if (now_ms() >= deadline) {
            return -ETIMEDOUT;
        }
        usleep(10000);
    }
    return tcdrain(fd) == 0 ? 0 : -errno;
}

/* Returns the count read within READ_TIMEOUT_MS (0 when nothing came), or -errno. */
JNIEXPORT jint JNICALL Java_com_sandy_obr_1ebm_SerialPortNative_nativeRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer) {
    jsize capacity = (*env)->GetArrayLength(env, buffer);
    struct pollfd pfd = {fd, POLLIN, 0};
    int ready = poll(&pfd, 1, READ_TIMEOUT_MS);
    if (ready <= 0) {
        return ready < 0 ? -errno : 0;
    }
    jbyte data[256];
    ssize_t n = read(fd, data, (size_t) (capacity < (jsize) sizeof data ? capacity : (jsize) sizeof data));
    if (n < 0) {
        return errno == EAGAIN ? 0 : -errno;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, data);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_com_sandy_obr_1ebm_SerialPortNative_nativeClose(JNIEnv *env, jclass cls, jint fd) {
    close(fd);
}
