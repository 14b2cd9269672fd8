/* Stand-in libcorona.so: the engine's external-texture call, for the stand-in LuaState.
 * A lua_State * here is a weak global reference to the Java com.naef.jnlua.LuaState. The pushed
 * texture is a com.ansca.corona.CoronaExternalTexture that reads the callbacks each time it is asked. */
#include <jni.h>
#include "CoronaGraphics.h"

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	vm = jvm;
	return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_com_naef_jnlua_LuaState_newThread(JNIEnv *env, jobject self) {
	return (jlong) (*env)->NewWeakGlobalRef(env, self);
}

int CoronaExternalPushTexture(lua_State *L, const CoronaExternalTextureCallbacks *callbacks, void *context) {
	JNIEnv *env;
	(*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6);
	jclass texture_class = (*env)->FindClass(env, "com/ansca/corona/CoronaExternalTexture");
	jobject texture = (*env)->NewObject(env, texture_class,
			(*env)->GetMethodID(env, texture_class, "<init>", "(JJ)V"), (jlong) callbacks, (jlong) context);
	jobject state = (jobject) L;
	jclass state_class = (*env)->GetObjectClass(env, state);
	(*env)->CallVoidMethod(env, state,
			(*env)->GetMethodID(env, state_class, "pushJavaObject", "(Ljava/lang/Object;)V"), texture);
	return 1;
}

#define CALLBACKS ((const CoronaExternalTextureCallbacks *) callbacks)
#define CONTEXT ((void *) context)

JNIEXPORT jint JNICALL Java_com_ansca_corona_CoronaExternalTexture_width(JNIEnv *env, jclass c, jlong callbacks, jlong context) {
	return CALLBACKS->getWidth(CONTEXT);
}

JNIEXPORT jint JNICALL Java_com_ansca_corona_CoronaExternalTexture_height(JNIEnv *env, jclass c, jlong callbacks, jlong context) {
	return CALLBACKS->getHeight(CONTEXT);
}

/* Copies the requested bitmap, width * height pixels of the reported format, into a Java array. */
JNIEXPORT jbyteArray JNICALL Java_com_ansca_corona_CoronaExternalTexture_pixels(JNIEnv *env, jclass c, jlong callbacks, jlong context) {
	static const int bytes_per_pixel[] = { 0, 1, 3, 4 };
	jsize size = CALLBACKS->getWidth(CONTEXT) * CALLBACKS->getHeight(CONTEXT)
			* bytes_per_pixel[CALLBACKS->getFormat(CONTEXT)];
	jbyteArray pixels = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, pixels, 0, size, CALLBACKS->onRequestBitmap(CONTEXT));
	CALLBACKS->onReleaseBitmap(CONTEXT);
	return pixels;
}

JNIEXPORT void JNICALL Java_com_ansca_corona_CoronaExternalTexture_finalizeTexture(JNIEnv *env, jclass c, jlong callbacks, jlong context) {
	CALLBACKS->onFinalize(CONTEXT);
}
