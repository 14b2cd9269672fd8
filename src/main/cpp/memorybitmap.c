/* memorybitmap-lib: the native bitmap behind plugin.camera.MemoryBitmap. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "CoronaGraphics.h"

/* width * height RGBA pixels. The Java object and each texture pushed from it hold one reference,
 * so a texture keeps reading valid pixels after the MemoryBitmap is finalized. */
typedef struct {
	int width;
	int height;
	unsigned char *pixels;
	int references;
} Bitmap;

static void release(Bitmap *bitmap) {
	if (__atomic_sub_fetch(&bitmap->references, 1, __ATOMIC_ACQ_REL) == 0) {
		free(bitmap->pixels);
		free(bitmap);
	}
}

static unsigned int texture_width(void *context) { return ((Bitmap *) context)->width; }
static unsigned int texture_height(void *context) { return ((Bitmap *) context)->height; }
static const void *texture_request(void *context) { return ((Bitmap *) context)->pixels; }
static void texture_release(void *context) { }
static CoronaExternalBitmapFormat texture_format(void *context) { return kExternalBitmapFormat_RGBA; }
static void texture_finalize(void *context) { release(context); }

static const CoronaExternalTextureCallbacks texture_callbacks = {
	sizeof(CoronaExternalTextureCallbacks),
	texture_width, texture_height, texture_request, texture_release, texture_format, texture_finalize
};

static unsigned char clamp(float value) {
	return value < 0 ? 0 : value > 255 ? 255 : (unsigned char) (value + 0.5f);
}

#define BITMAP ((Bitmap *) (intptr_t) bitmap)
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_plugin_camera_MemoryBitmap_memorybitmap_1##name

NATIVE(jlong, new)(JNIEnv *env, jclass c, jint w, jint h) {
	Bitmap *bitmap = calloc(1, sizeof(Bitmap));
	bitmap->width = w;
	bitmap->height = h;
	bitmap->pixels = calloc((size_t) w * h, 4);
	bitmap->references = 1;
	return (jlong) (intptr_t) bitmap;
}

NATIVE(jint, pushTexture)(JNIEnv *env, jclass c, jlong bitmap, jobject L) {
	jclass state_class = (*env)->GetObjectClass(env, L);
	lua_State *state = (lua_State *) (intptr_t) (*env)->GetLongField(env, L,
			(*env)->GetFieldID(env, state_class, "luaThread", "J"));
	__atomic_add_fetch(&BITMAP->references, 1, __ATOMIC_ACQ_REL);
	int pushed = CoronaExternalPushTexture(state, &texture_callbacks, BITMAP);
	if (pushed == 0) {
		release(BITMAP);
	}
	return pushed;
}

NATIVE(jint, getWidth)(JNIEnv *env, jclass c, jlong bitmap) {
	return BITMAP->width;
}

NATIVE(jint, getHeight)(JNIEnv *env, jclass c, jlong bitmap) {
	return BITMAP->height;
}

NATIVE(void, resize)(JNIEnv *env, jclass c, jlong bitmap, jint w, jint h) {
	if (w == BITMAP->width && h == BITMAP->height) return;
	free(BITMAP->pixels);
	BITMAP->pixels = calloc((size_t) w * h, 4);
	BITMAP->width = w;
	BITMAP->height = h;
}

NATIVE(void, setData)(JNIEnv *env, jclass c, jlong bitmap, jbyteArray data) {
	jsize size = (*env)->GetArrayLength(env, data);
	jsize capacity = BITMAP->width * BITMAP->height * 4;
	(*env)->GetByteArrayRegion(env, data, 0, size < capacity ? size : capacity, (jbyte *) BITMAP->pixels);
}

/* Full-range BT.601, as camera2 delivers YUV_420_888. U and V are read through the given pixel and
 * row strides, one sample per 2x2 block. A device's Y plane may pad each row but the last, so its
 * row stride is what its length leaves for height - 1 rows; a packed plane gives width. */
NATIVE(void, setDataYuv)(JNIEnv *env, jclass c, jlong bitmap, jbyteArray y, jbyteArray u, jbyteArray v,
		jint pixel_stride, jint row_stride) {
	unsigned char *ys = (unsigned char *) (*env)->GetByteArrayElements(env, y, NULL);
	unsigned char *us = (unsigned char *) (*env)->GetByteArrayElements(env, u, NULL);
	unsigned char *vs = (unsigned char *) (*env)->GetByteArrayElements(env, v, NULL);
	unsigned char *out = BITMAP->pixels;
	int y_row_stride = BITMAP->height > 1
			? ((*env)->GetArrayLength(env, y) - BITMAP->width) / (BITMAP->height - 1) : BITMAP->width;
	for (int row = 0; row < BITMAP->height; row++) {
		for (int column = 0; column < BITMAP->width; column++) {
			int chroma = (column / 2) * pixel_stride + (row / 2) * row_stride;
			float luma = ys[row * y_row_stride + column];
			float cb = us[chroma] - 128.0f;
			float cr = vs[chroma] - 128.0f;
			*out++ = clamp(luma + 1.402f * cr);
			*out++ = clamp(luma - 0.344f * cb - 0.714f * cr);
			*out++ = clamp(luma + 1.772f * cb);
			*out++ = 255;
		}
	}
	(*env)->ReleaseByteArrayElements(env, y, (jbyte *) ys, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, u, (jbyte *) us, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, v, (jbyte *) vs, JNI_ABORT);
}

NATIVE(void, delete)(JNIEnv *env, jclass c, jlong bitmap) {
	release(BITMAP);
}
