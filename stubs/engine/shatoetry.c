/* Stand-in for the native Shatoetry engine (libshatoetry). It exports every native method that
 * the Java shell declares; each one logs its name and arguments through android.util.Log under
 * the tag "ShatoetryEngine" and returns a default value. It draws, plays and encodes nothing. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void engineLog(JNIEnv *env, const char *fmt, ...)
{
	char msg[2048];
	va_list args;
	va_start(args, fmt);
	vsnprintf(msg, sizeof msg, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "ShatoetryEngine"), (*env)->NewStringUTF(env, msg));
}

/* Copies a Java string into buf ("null" for null). */
static const char *text(JNIEnv *env, jstring str, char *buf, size_t size)
{
	if (str == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return buf;
}

#define TEXT(str) text(env, str, (char[512]){0}, 512)
#define NATIVE(type, cls, name, ...) JNIEXPORT type JNICALL Java_com_##cls##_##name(JNIEnv *env, jclass clazz, ##__VA_ARGS__)
#define BASE(name, ...) NATIVE(void, raldetor_android_BaseActivity, name, ##__VA_ARGS__)
#define GAME(name, ...) NATIVE(void, ralrerio_Shatoetry_ShatoetryActivity, name, ##__VA_ARGS__)

/* com.raldetor.android.BaseActivity */
BASE(NitroInit, jstring basePath, jstring gameActivityName) { engineLog(env, "NitroInit(%s, %s)", TEXT(basePath), TEXT(gameActivityName)); }
BASE(NitroMain) { engineLog(env, "NitroMain()"); }
BASE(setResumeSFX, jint channelID, jint sfxID) { engineLog(env, "setResumeSFX(%d, %d)", channelID, sfxID); }
BASE(setResumeMusic, jint musicID) { engineLog(env, "setResumeMusic(%d)", musicID); }
BASE(nativePause) { engineLog(env, "nativePause()"); }
BASE(nativeResume) { engineLog(env, "nativeResume()"); }
BASE(handleMenuButton) { engineLog(env, "handleMenuButton()"); }
BASE(handleBackButton) { engineLog(env, "handleBackButton()"); }
BASE(handleSearchButton) { engineLog(env, "handleSearchButton()"); }
BASE(handleDialogButton, jint buttonID) { engineLog(env, "handleDialogButton(%d)", buttonID); }

/* com.raldetor.android.DSLibGLSurfaceView */
NATIVE(void, raldetor_android_DSLibGLSurfaceView, nativeBeginTouchEvent) { engineLog(env, "nativeBeginTouchEvent()"); }
NATIVE(void, raldetor_android_DSLibGLSurfaceView, nativeEndTouchEvent) { engineLog(env, "nativeEndTouchEvent()"); }
NATIVE(void, raldetor_android_DSLibGLSurfaceView, nativeAddTouchData, jint x, jint y, jint type, jint ignore) { engineLog(env, "nativeAddTouchData(%d, %d, %d, %d)", x, y, type, ignore); }

/* com.raldetor.android.DSLibRenderer */
NATIVE(void, raldetor_android_DSLibRenderer, nativeSurfaceCreated, jboolean openGL2x) { engineLog(env, "nativeSurfaceCreated(%s)", openGL2x ? "true" : "false"); }
NATIVE(void, raldetor_android_DSLibRenderer, nativeSurfaceChanged, jint width, jint height) { engineLog(env, "nativeSurfaceChanged(%d, %d)", width, height); }
NATIVE(void, raldetor_android_DSLibRenderer, nativeDrawFrame) { engineLog(env, "nativeDrawFrame()"); }
NATIVE(void, raldetor_android_DSLibRenderer, nativeFrameCaptured, jintArray pixels, jint width, jint height)
{
	jint first = 0;
	if ((*env)->GetArrayLength(env, pixels) > 0)
		(*env)->GetIntArrayRegion(env, pixels, 0, 1, &first);
	engineLog(env, "nativeFrameCaptured(%d pixels, first %08x, %d, %d)", (*env)->GetArrayLength(env, pixels), first, width, height);
}

/* com.raldetor.android.ShakeEventListener */
NATIVE(void, raldetor_android_ShakeEventListener, handleShake) { engineLog(env, "handleShake()"); }

/* com.raldetor.android.KeyboardManager */
NATIVE(void, raldetor_android_KeyboardManager, handleTextEntryComplete) { engineLog(env, "handleTextEntryComplete()"); }
NATIVE(void, raldetor_android_KeyboardManager, updateCurrentTextEntry, jstring oldString, jstring newString) { engineLog(env, "updateCurrentTextEntry(%s, %s)", TEXT(oldString), TEXT(newString)); }

/* com.ralrerio.Shatoetry.ShatoetryActivity */
GAME(handleSelectedWord, jint wordID) { engineLog(env, "handleSelectedWord(%d)", wordID); }
GAME(handleURLIntentComplete) { engineLog(env, "handleURLIntentComplete()"); }
GAME(setWorkpackEnabled, jstring workpackName) { engineLog(env, "setWorkpackEnabled(%s)", TEXT(workpackName)); }
GAME(setSharingEnabled, jboolean enabled) { engineLog(env, "setSharingEnabled(%s)", enabled ? "true" : "false"); }
GAME(setIAPFeatureEnabled, jstring invUUID) { engineLog(env, "setIAPFeatureEnabled(%s)", TEXT(invUUID)); }
GAME(setNormalBGVisible, jint visible) { engineLog(env, "setNormalBGVisible(%d)", visible); }
GAME(registerArcFile, jstring filePath) { engineLog(env, "registerArcFile(%s)", TEXT(filePath)); }
GAME(initVideoManagerHelper, jstring dirPath, jstring outPath) { engineLog(env, "initVideoManagerHelper(%s, %s)", TEXT(dirPath), TEXT(outPath)); }
GAME(handlePendingIAP) { engineLog(env, "handlePendingIAP()"); }
GAME(handleSelectedImageBufferInt, jintArray bufferIn)
{
	jint first = 0;
	if ((*env)->GetArrayLength(env, bufferIn) > 0)
		(*env)->GetIntArrayRegion(env, bufferIn, 0, 1, &first);
	engineLog(env, "handleSelectedImageBufferInt(%d pixels, first %08x)", (*env)->GetArrayLength(env, bufferIn), first);
}

/* com.ralrerio.Shatoetry.IAPManager */
NATIVE(void, ralrerio_Shatoetry_IAPManager, registerEntryData, jstring sku, jstring title, jstring description, jstring price, jint purchased, jint installed)
{
	engineLog(env, "registerEntryData(%s, %s, %s, %s, %d, %d)", TEXT(sku), TEXT(title), TEXT(description), TEXT(price), purchased, installed);
}
NATIVE(void, ralrerio_Shatoetry_IAPManager, noteCatalogAvailable) { engineLog(env, "noteCatalogAvailable()"); }

/* com.ralrerio.Shatoetry.YoutubeSubmissionActivity */
NATIVE(void, ralrerio_Shatoetry_YoutubeSubmissionActivity, onSharingComplete, jstring filePath) { engineLog(env, "onSharingComplete(%s)", TEXT(filePath)); }
NATIVE(void, ralrerio_Shatoetry_YoutubeSubmissionActivity, onSharingCanceled) { engineLog(env, "onSharingCanceled()"); }

/* com.ralrerio.Shatoetry.VideoRecorder: the encoding is the engine's; the stand-in encodes nothing. */
NATIVE(jboolean, ralrerio_Shatoetry_VideoRecorder, createVideo) { engineLog(env, "createVideo()"); return JNI_FALSE; }
NATIVE(jboolean, ralrerio_Shatoetry_VideoRecorder, createRingtone) { engineLog(env, "createRingtone()"); return JNI_FALSE; }
NATIVE(void, ralrerio_Shatoetry_VideoRecorder, onVideoCreated, jboolean success) { engineLog(env, "onVideoCreated(%s)", success ? "true" : "false"); }
NATIVE(void, ralrerio_Shatoetry_VideoRecorder, onRingtoneCreated, jboolean success) { engineLog(env, "onRingtoneCreated(%s)", success ? "true" : "false"); }
