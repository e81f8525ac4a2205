/*
 * Stand-in for the game engine's native side: implements the library's native callbacks by
 * printing each call, with its arguments, as a line on Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_org_pridato_store_GooglePlayStore_onProductsLoaded(JNIEnv *env, jobject store, jboolean failed)
{
	say(env, failed ? "engine: onProductsLoaded(true)" : "engine: onProductsLoaded(false)");
}

JNIEXPORT void JNICALL Java_org_pridato_store_GooglePlayStore_onPurchased(JNIEnv *env, jobject store, jstring id)
{
	char line[256];
	const char *sku = (*env)->GetStringUTFChars(env, id, NULL);
	snprintf(line, sizeof line, "engine: onPurchased(%s)", sku);
	(*env)->ReleaseStringUTFChars(env, id, sku);
	say(env, line);
}

JNIEXPORT void JNICALL Java_org_pridato_games_GooglePlayGames_onPlayerAuthenticated(JNIEnv *env, jobject games)
{
	say(env, "engine: onPlayerAuthenticated()");
}

JNIEXPORT void JNICALL Java_org_pridato_games_GooglePlayGames_onPlayerDeauthenticated(JNIEnv *env, jobject games)
{
	say(env, "engine: onPlayerDeauthenticated()");
}

JNIEXPORT void JNICALL Java_org_pridato_games_GooglePlayGames_onScoreReported(JNIEnv *env, jobject games)
{
	say(env, "engine: onScoreReported()");
}
