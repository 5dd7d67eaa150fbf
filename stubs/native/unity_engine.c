/*
 * Stand-in for the Unity engine's native side of com.tordavan.ANRWatchCat (Unity is a host, not
 * rebuilt). The UnityPlayer stand-in loads it. anrCall prints what it is given; uepCall answers 0,
 * as no engine exception is pending.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_tordavan_ANRWatchCat_anrCall(JNIEnv *env, jclass cls, jint n)
{
    printf("[engine] anrCall(%d)\n", (int) n);
    fflush(stdout);
}

JNIEXPORT jint JNICALL Java_com_tordavan_ANRWatchCat_uepCall(JNIEnv *env, jclass cls)
{
    return 0;
}
