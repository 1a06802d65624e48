/*
 * Stand-in for the camera maker's libsocket, which cannot be had: the command link and the video
 * link to the Wi-Fi camera, over UDP to camera.ip (the Java system property, default
 * 192.168.10.123) port 50000. Only the natives of com.calrora.ICameraOperation that the app calls.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "com_calrora_ICameraOperation.h"

#define CAMERA_PORT 50000
#define REPLY_TIMEOUT_MS 500
#define FRAME_TIMEOUT_MS 100
#define MAX_DATAGRAM 65536

static int cmd_fd = -1;
/* the capture thread starts, polls and stops its own video link */
static __thread int video_fd = -1;
static struct sockaddr_in camera;
static pthread_mutex_t cmd_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char uart_reply[MAX_DATAGRAM];
static int uart_reply_len = 0;

/* camera.ip, read as the Java code reads it */
static int camera_address(JNIEnv *env, struct sockaddr_in *addr)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	jstring ip = (*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, "camera.ip"), (*env)->NewStringUTF(env, "192.168.10.123"));
	const char *text = (*env)->GetStringUTFChars(env, ip, NULL);
	memset(addr, 0, sizeof(*addr));
	addr->sin_family = AF_INET;
	addr->sin_port = htons(CAMERA_PORT);
	int ok = inet_pton(AF_INET, text, &addr->sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, ip, text);
	return ok;
}

static int receive(int fd, unsigned char *buf, int size, int timeout_ms)
{
	struct pollfd p = { fd, POLLIN, 0 };
	if (poll(&p, 1, timeout_ms) <= 0)
		return -1;
	return recv(fd, buf, size, 0);
}

/* one command and its answer; returns the answer's length, or -1 without one within 500 ms */
static int transact(const void *cmd, int len, unsigned char *reply, int size)
{
	int n = -1;
	pthread_mutex_lock(&cmd_lock);
	if (cmd_fd >= 0 && sendto(cmd_fd, cmd, len, 0, (struct sockaddr *) &camera, sizeof(camera)) == len)
		n = receive(cmd_fd, reply, size, REPLY_TIMEOUT_MS);
	pthread_mutex_unlock(&cmd_lock);
	return n;
}

static jint send_text(const char *cmd)
{
	unsigned char reply[MAX_DATAGRAM];
	return transact(cmd, strlen(cmd), reply, sizeof(reply)) >= 0 ? 1 : 0;
}

static jint send_prefixed(JNIEnv *env, const char *prefix, jstring value)
{
	char cmd[512];
	const char *text = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(cmd, sizeof(cmd), "%s%s", prefix, text);
	(*env)->ReleaseStringUTFChars(env, value, text);
	return send_text(cmd);
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_iCameraInitSocket(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&cmd_lock);
	if (cmd_fd < 0 && camera_address(env, &camera))
		cmd_fd = socket(AF_INET, SOCK_DGRAM, 0);
	uart_reply_len = 0;
	pthread_mutex_unlock(&cmd_lock);
	return cmd_fd >= 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_iCameraCloseSocket(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&cmd_lock);
	if (cmd_fd >= 0)
		close(cmd_fd);
	cmd_fd = -1;
	pthread_mutex_unlock(&cmd_lock);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_sendChangeName(JNIEnv *env, jobject self, jstring name)
{
	return send_prefixed(env, "APNAME=", name);
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_sendChangePassword(JNIEnv *env, jobject self, jstring password)
{
	return send_prefixed(env, "APPASS=", password);
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_sendClearPassword(JNIEnv *env, jobject self)
{
	return send_text("ClearPass_____");
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_sendReboot(JNIEnv *env, jobject self)
{
	return send_text("RestartServer_");
}

JNIEXPORT jint JNICALL Java_com_calrora_ICameraOperation_sendChangeResolution(JNIEnv *env, jobject self, jint width, jint height)
{
	char cmd[64];
	snprintf(cmd, sizeof(cmd), "APRES=%d*%d", width, height);
	return send_text(cmd);
}

/* the camera's list: a count byte, then per entry width and height (16 bits, low byte first) and fps */
JNIEXPORT jbyteArray JNICALL Java_com_calrora_ICameraOperation_getResolution(JNIEnv *env, jobject self)
{
	unsigned char reply[MAX_DATAGRAM];
	int n = transact("GetResolution_", 14, reply, sizeof(reply));
	if (n <= 0)
		return NULL;
	jbyteArray result = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) reply);
	return result;
}

/* the flag byte, then the data, to the camera's UART; with needRespond its answer is kept */
JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraInsertCmdData(JNIEnv *env, jobject self,
		jbyteArray data, jint len, jint needRespond, jbyte flag)
{
	unsigned char cmd[MAX_DATAGRAM], reply[MAX_DATAGRAM];
	if (len < 0 || len >= MAX_DATAGRAM)
		return;
	cmd[0] = (unsigned char) flag;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) cmd + 1);
	int n = transact(cmd, len + 1, reply, sizeof(reply));
	if (needRespond && n > 1) {
		pthread_mutex_lock(&cmd_lock);
		memcpy(uart_reply, reply + 1, n - 1);
		uart_reply_len = n - 1;
		pthread_mutex_unlock(&cmd_lock);
	}
}

JNIEXPORT jbyteArray JNICALL Java_com_calrora_ICameraOperation_iCameraGetCmdData(JNIEnv *env, jobject self)
{
	jbyteArray result = NULL;
	pthread_mutex_lock(&cmd_lock);
	if (uart_reply_len > 0) {
		result = (*env)->NewByteArray(env, uart_reply_len);
		(*env)->SetByteArrayRegion(env, result, 0, uart_reply_len, (jbyte *) uart_reply);
		uart_reply_len = 0;
	}
	pthread_mutex_unlock(&cmd_lock);
	return result;
}

/* asks the camera to stream its JPEG frames to this socket, one datagram a frame */
JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraServerStart(JNIEnv *env, jobject self)
{
	struct sockaddr_in addr;
	if (!camera_address(env, &addr))
		return;
	if (video_fd < 0)
		video_fd = socket(AF_INET, SOCK_DGRAM, 0);
	sendto(video_fd, "StartStream___", 14, 0, (struct sockaddr *) &addr, sizeof(addr));
}

JNIEXPORT jbyteArray JNICALL Java_com_calrora_ICameraOperation_iCameraGetFrame(JNIEnv *env, jobject self)
{
	static unsigned char frame[MAX_DATAGRAM];
	if (video_fd < 0)
		return NULL;
	int n = receive(video_fd, frame, sizeof(frame), FRAME_TIMEOUT_MS);
	/* a whole JPEG: starts with SOI, ends with EOI */
	if (n < 4 || frame[0] != 0xFF || frame[1] != 0xD8 || frame[n - 2] != 0xFF || frame[n - 1] != 0xD9)
		return NULL;
	jbyteArray result = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) frame);
	return result;
}

JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraServerStop(JNIEnv *env, jobject self)
{
	struct sockaddr_in addr;
	if (video_fd < 0)
		return;
	if (camera_address(env, &addr))
		sendto(video_fd, "StopStream____", 14, 0, (struct sockaddr *) &addr, sizeof(addr));
	close(video_fd);
	video_fd = -1;
}
