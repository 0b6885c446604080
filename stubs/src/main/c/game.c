/*
 * Stand-in for the game's native side (the cocos2d-x game itself is not part of this project).
 * Each native method of the Java classes prints its call and arguments on one line through System.out;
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
