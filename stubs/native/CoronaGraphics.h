/* Stand-in for the engine's native graphics header: only the declarations that memorybitmap-lib
 * uses. Its implementation is the stand-in libcorona.so built from corona.c beside it. */
#ifndef CORONA_GRAPHICS_H
#define CORONA_GRAPHICS_H

typedef struct lua_State lua_State;

typedef enum {
	kExternalBitmapFormat_Undefined = 0,
	kExternalBitmapFormat_Mask,
	kExternalBitmapFormat_RGB,
	kExternalBitmapFormat_RGBA
} CoronaExternalBitmapFormat;

typedef struct CoronaExternalTextureCallbacks {
	unsigned long size;
	unsigned int (*getWidth)(void *context);
	unsigned int (*getHeight)(void *context);
	const void *(*onRequestBitmap)(void *context);
	void (*onReleaseBitmap)(void *context);
	CoronaExternalBitmapFormat (*getFormat)(void *context);
	void (*onFinalize)(void *context);
} CoronaExternalTextureCallbacks;

/* Pushes a texture whose pixels are read through the callbacks; returns how many values it pushed. */
int CoronaExternalPushTexture(lua_State *L, const CoronaExternalTextureCallbacks *callbacks, void *context);

#endif
