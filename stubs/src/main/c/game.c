/*
 * Stand-in for the game's native side (the cocos2d-x game itself is not part of this project).
 * Each native method of the Java classes prints its call, its arguments and the thread it runs on, on one line through
 * System.out;
 * those that return a value answer from environment settings (GANG2_*), or build their answer from their arguments.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char buf[8192];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jclass threads = (*env)->FindClass(env, "java/lang/Thread");
	jobject thread = (*env)->CallStaticObjectMethod(env, threads,
		(*env)->GetStaticMethodID(env, threads, "currentThread", "()Ljava/lang/Thread;"));
	jstring name = (*env)->CallObjectMethod(env, thread, (*env)->GetMethodID(env, threads, "getName", "()Ljava/lang/String;"));
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	size_t len = strlen(buf);
	snprintf(buf + len, sizeof buf - len, " [%s]", n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, buf));
}

/* A copy of a Java string ("null" for null), to be freed. */
static char *utf(JNIEnv *env, jstring s)
{
	if (s == NULL) {
		return strdup("null");
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static jstring setting(JNIEnv *env, const char *call, const char *name, const char *fallback)
{
	const char *value = getenv(name);
	if (value == NULL) {
		value = fallback;
	}
	say(env, "%s() -> %s", call, value);
	return (*env)->NewStringUTF(env, value);
}

static jstring billingParams(JNIEnv *env, const char *call, jstring signature, jstring signedData, jstring orderId,
	jstring productId)
{
	char *a = utf(env, signature), *b = utf(env, signedData), *c = utf(env, orderId), *d = utf(env, productId);
	const char *user = getenv("GANG2_USER_ID");
	size_t n = strlen(a) + strlen(b) + strlen(c) + strlen(d) + 256;
	char *json = malloc(n);
	snprintf(json, n, "{\"userId\":\"%s\",\"signature\":\"%s\",\"signedData\":\"%s\",\"orderId\":\"%s\",\"productId\":\"%s\"}",
		user ? user : "", a, b, c, d);
	say(env, "%s(%s, %s, %s, %s) -> %s", call, a, b, c, d, json);
	jstring result = (*env)->NewStringUTF(env, json);
	free(json);
	free(a);
	free(b);
	free(c);
	free(d);
	return result;
}

/* jp.co.soltavex.gang2.android.chaos */

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getapiPath(JNIEnv *env, jclass cls)
{
	return setting(env, "chaos.getapiPath", "GANG2_API_PATH", "");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getinitRequestParamObject(JNIEnv *env, jclass cls)
{
	return setting(env, "chaos.getinitRequestParamObject", "GANG2_INIT_REQUEST_PARAMS", "{}");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getinitRequestParamWithUseridObject(JNIEnv *env,
	jclass cls)
{
	return setting(env, "chaos.getinitRequestParamWithUseridObject", "GANG2_INIT_REQUEST_PARAMS_WITH_USERID", "{}");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getIndividualPopupMessage(JNIEnv *env, jclass cls)
{
	return setting(env, "chaos.getIndividualPopupMessage", "GANG2_INDIVIDUAL_POPUP_MESSAGE", "");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getapiPathToBilling(JNIEnv *env, jclass cls)
{
	return setting(env, "chaos.getapiPathToBilling", "GANG2_BILLING_API_PATH", "");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_chaos_getinitRequestParamObjectToBilling(JNIEnv *env,
	jclass cls, jstring signature, jstring signedData, jstring orderId, jstring productId)
{
	return billingParams(env, "chaos.getinitRequestParamObjectToBilling", signature, signedData, orderId, productId);
}

JNIEXPORT void JNICALL Java_jp_co_soltavex_gang2_android_chaos_paymentCompletion(JNIEnv *env, jclass cls,
	jstring productId, jboolean isGoldSale)
{
	char *p = utf(env, productId);
	say(env, "chaos.paymentCompletion(%s, %s)", p, isGoldSale ? "true" : "false");
	free(p);
}

/* jp.co.soltavex.gang2.android.WebView */

JNIEXPORT void JNICALL Java_jp_co_soltavex_gang2_android_WebView_WebViewLoadURLHandler(JNIEnv *env, jclass cls,
	jstring url)
{
	char *u = utf(env, url);
	say(env, "WebView.WebViewLoadURLHandler(%s)", u);
	free(u);
}

/* jp.co.soltavex.gang2.android.AppReceiver */

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_AppReceiver_getapiPathToBilling(JNIEnv *env, jclass cls)
{
	return setting(env, "AppReceiver.getapiPathToBilling", "GANG2_BILLING_API_PATH", "");
}

JNIEXPORT jstring JNICALL Java_jp_co_soltavex_gang2_android_AppReceiver_getinitRequestParamObjectToBilling(JNIEnv *env,
	jclass cls, jstring signature, jstring signedData, jstring orderId, jstring productId)
{
	return billingParams(env, "AppReceiver.getinitRequestParamObjectToBilling", signature, signedData, orderId, productId);
}

/* jp.zenvanex.omotenashi.cocos2dx.OmotenashiCocos2dx */

JNIEXPORT void JNICALL Java_jp_zenvanex_omotenashi_cocos2dx_OmotenashiCocos2dx_nativeAdApiCallback(JNIEnv *env,
	jclass cls, jobjectArray infos, jlong pointer)
{
	char ads[4096] = "";
	jsize n = infos ? (*env)->GetArrayLength(env, infos) : 0;
	for (jsize i = 0; i < n; i++) {
		jobject info = (*env)->GetObjectArrayElement(env, infos, i);
		jclass k = (*env)->GetObjectClass(env, info);
		jint id = (*env)->GetIntField(env, info, (*env)->GetFieldID(env, k, "AD_ID", "I"));
		char *url = utf(env, (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, k, "URL", "Ljava/lang/String;")));
		size_t len = strlen(ads);
		snprintf(ads + len, sizeof ads - len, "%s%d %s", i ? ", " : "", id, url);
		free(url);
	}
	say(env, "OmotenashiCocos2dx.nativeAdApiCallback([%s], %lld)", ads, (long long)pointer);
}

/* The Adfurikun cocos2d-x bridges' callbacks: (appId), (appId, boolean), (appId, int), (appId, String). */

static void callback(JNIEnv *env, const char *call, jstring appId, const char *more)
{
	char *a = utf(env, appId);
	say(env, "%s(%s%s)", call, a, more);
	free(a);
}

#define BRIDGE(pkg, cls, name) Java_jp_tjkapp_adfurikun_##pkg##_cocos2dx_##cls##_##name
#define ON_S(pkg, cls, name) JNIEXPORT void JNICALL BRIDGE(pkg, cls, name)(JNIEnv *env, jclass c, jstring appId) \
	{ callback(env, #cls "." #name, appId, ""); }
#define ON_SB(pkg, cls, name) JNIEXPORT void JNICALL BRIDGE(pkg, cls, name)(JNIEnv *env, jclass c, jstring appId, \
	jboolean b) { callback(env, #cls "." #name, appId, b ? ", true" : ", false"); }
#define ON_SI(pkg, cls, name) JNIEXPORT void JNICALL BRIDGE(pkg, cls, name)(JNIEnv *env, jclass c, jstring appId, \
	jint i) { char more[32]; snprintf(more, sizeof more, ", %d", (int)i); callback(env, #cls "." #name, appId, more); }
#define ON_SS(pkg, cls, name) JNIEXPORT void JNICALL BRIDGE(pkg, cls, name)(JNIEnv *env, jclass c, jstring appId, \
	jstring s) { char *v = utf(env, s); char more[512]; snprintf(more, sizeof more, ", %s", v); free(v); \
	callback(env, #cls "." #name, appId, more); }

ON_SB(interstitial, AdfurikunInterstitialActivityBridge, onPrepareSuccess)
ON_SI(interstitial, AdfurikunInterstitialActivityBridge, onPrepareFailure)
ON_SS(interstitial, AdfurikunInterstitialActivityBridge, onStartPlaying)
ON_SS(interstitial, AdfurikunInterstitialActivityBridge, onFinishedPlaying)
ON_SS(interstitial, AdfurikunInterstitialActivityBridge, onFailedPlaying)
ON_SS(interstitial, AdfurikunInterstitialActivityBridge, onAdClose)
ON_SS(interstitial, AdfurikunInterstitialActivityBridge, onClick)

ON_S(rectangle, AdfurikunRectangleActivityBridge, onRectangleLoadFinish)
ON_SI(rectangle, AdfurikunRectangleActivityBridge, onRectangleLoadError)
ON_S(rectangle, AdfurikunRectangleActivityBridge, onRectanglePlayStart)
ON_SB(rectangle, AdfurikunRectangleActivityBridge, onRectanglePlayFinish)
ON_SI(rectangle, AdfurikunRectangleActivityBridge, onRectanglePlayFail)
ON_S(rectangle, AdfurikunRectangleActivityBridge, onRectangleClicked)

ON_S(nativead, AdfurikunNativeAdActivityBridge, onNativeAdLoadFinish)
ON_SI(nativead, AdfurikunNativeAdActivityBridge, onNativeAdLoadError)
ON_S(nativead, AdfurikunNativeAdActivityBridge, onNativeAdPlayStart)
ON_SB(nativead, AdfurikunNativeAdActivityBridge, onNativeAdPlayFinish)
ON_SI(nativead, AdfurikunNativeAdActivityBridge, onNativeAdPlayFail)
ON_S(nativead, AdfurikunNativeAdActivityBridge, onNativeAdClicked)
