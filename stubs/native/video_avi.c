/*
 * Stand-in for the camera maker's libvideo_avi, which cannot be had: writes the recorded JPEG
 * frames as a Motion-JPEG AVI. Only the natives of com.calrora.ICameraOperation that the app calls.
 * RecStop may run on another thread than RecInsertData: one lock guards the file.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "com_calrora_ICameraOperation.h"

#define MOVI_DATA 224 /* RIFF header 12 + hdrl LIST 200 + movi LIST header 12 */

static pthread_mutex_t rec_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *avi = NULL;
static int rec_width = 640, rec_height = 480, rec_fps = 15;
static uint32_t frames = 0, max_frame = 0, movi_size = 4;
static uint32_t *index_entries = NULL; /* offset and size of each frame */
static uint32_t index_capacity = 0;

static void put32(FILE *f, uint32_t v)
{
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
	fwrite(b, 1, 4, f);
}

static void put16(FILE *f, uint16_t v)
{
	unsigned char b[2] = { v, v >> 8 };
	fwrite(b, 1, 2, f);
}

static void put_fourcc(FILE *f, const char *cc)
{
	fwrite(cc, 1, 4, f);
}

/* the headers, with the counts known so far */
static void write_headers(FILE *f)
{
	uint32_t frame_usec = 1000000 / (rec_fps > 0 ? rec_fps : 1);
	put_fourcc(f, "RIFF"); put32(f, 4 + 200 + 8 + movi_size + 8 + 16 * frames); put_fourcc(f, "AVI ");
	put_fourcc(f, "LIST"); put32(f, 192); put_fourcc(f, "hdrl");
	put_fourcc(f, "avih"); put32(f, 56);
	put32(f, frame_usec); put32(f, max_frame * rec_fps); put32(f, 0); put32(f, 0x10 /* AVIF_HASINDEX */);
	put32(f, frames); put32(f, 0); put32(f, 1); put32(f, max_frame);
	put32(f, rec_width); put32(f, rec_height); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
	put_fourcc(f, "LIST"); put32(f, 116); put_fourcc(f, "strl");
	put_fourcc(f, "strh"); put32(f, 56);
	put_fourcc(f, "vids"); put_fourcc(f, "MJPG"); put32(f, 0); put16(f, 0); put16(f, 0); put32(f, 0);
	put32(f, 1); put32(f, rec_fps); put32(f, 0); put32(f, frames); put32(f, max_frame);
	put32(f, 0xFFFFFFFF); put32(f, 0);
	put16(f, 0); put16(f, 0); put16(f, rec_width); put16(f, rec_height);
	put_fourcc(f, "strf"); put32(f, 40);
	put32(f, 40); put32(f, rec_width); put32(f, rec_height); put16(f, 1); put16(f, 24);
	put_fourcc(f, "MJPG"); put32(f, rec_width * rec_height * 3); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
	put_fourcc(f, "LIST"); put32(f, movi_size); put_fourcc(f, "movi");
}

JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraRecSetParams(JNIEnv *env, jobject self,
		jint width, jint height, jint fps)
{
	pthread_mutex_lock(&rec_lock);
	rec_width = width;
	rec_height = height;
	rec_fps = fps;
	pthread_mutex_unlock(&rec_lock);
}

JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraRecStart(JNIEnv *env, jobject self, jstring path)
{
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&rec_lock);
	if (avi == NULL) {
		frames = 0;
		max_frame = 0;
		movi_size = 4;
		avi = fopen(file, "wb");
		if (avi != NULL)
			write_headers(avi);
	}
	pthread_mutex_unlock(&rec_lock);
	(*env)->ReleaseStringUTFChars(env, path, file);
}

JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraRecInsertData(JNIEnv *env, jobject self,
		jbyteArray data, jint len)
{
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&rec_lock);
	if (avi != NULL && len > 0) {
		if (frames == index_capacity) {
			index_capacity = index_capacity ? index_capacity * 2 : 256;
			index_entries = realloc(index_entries, index_capacity * 2 * sizeof(uint32_t));
		}
		index_entries[2 * frames] = movi_size; /* from the 'movi' fourcc */
		index_entries[2 * frames + 1] = len;
		put_fourcc(avi, "00dc");
		put32(avi, len);
		fwrite(bytes, 1, len, avi);
		if (len & 1)
			fputc(0, avi);
		movi_size += 8 + len + (len & 1);
		if ((uint32_t) len > max_frame)
			max_frame = len;
		frames++;
	}
	pthread_mutex_unlock(&rec_lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/* the index, then the headers again with the frame count and sizes */
JNIEXPORT void JNICALL Java_com_calrora_ICameraOperation_iCameraRecStop(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&rec_lock);
	if (avi != NULL) {
		put_fourcc(avi, "idx1");
		put32(avi, 16 * frames);
		for (uint32_t i = 0; i < frames; i++) {
			put_fourcc(avi, "00dc");
			put32(avi, 0x10); /* AVIIF_KEYFRAME */
			put32(avi, index_entries[2 * i]);
			put32(avi, index_entries[2 * i + 1]);
		}
		fseek(avi, 0, SEEK_SET);
		write_headers(avi);
		fclose(avi);
		avi = NULL;
	}
	pthread_mutex_unlock(&rec_lock);
}
