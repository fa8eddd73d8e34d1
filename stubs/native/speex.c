/* Stand-in for the maker's native speex library behind com.talsalio.Speex: hands on to Debian's
 * libspeexdsp resampler. init(channels, inRate, outRate, quality) as HDViewer calls it
 * (1, 8000, 11025, 3); process(channel, samples, room) returns the samples resampled, at most room
 * of them; destroy frees the resampler. */
// LIBS: -lspeexdsp
#include <jni.h>
#include <stdlib.h>
#include <speex/speex_resampler.h>

static SpeexResamplerState *st;

JNIEXPORT jint JNICALL Java_com_talsalio_Speex_init(JNIEnv *env, jobject obj, jint channels, jint inRate, jint outRate, jint quality)
{
	int err = 0;
	if (st)
		speex_resampler_destroy(st);
	st = speex_resampler_init(channels, inRate, outRate, quality, &err);
	return err;
}

JNIEXPORT jshortArray JNICALL Java_com_talsalio_Speex_process(JNIEnv *env, jobject obj, jint channel, jshortArray bin, jint room)
{
	spx_uint32_t inLen = (*env)->GetArrayLength(env, bin), outLen = room;
	jshortArray ret;
	jshort *in, *out;
	if (!st || room <= 0)
		return bin;
	out = malloc(room * sizeof(jshort));
	in = (*env)->GetShortArrayElements(env, bin, NULL);
	speex_resampler_process_int(st, channel, in, &inLen, out, &outLen);
	(*env)->ReleaseShortArrayElements(env, bin, in, JNI_ABORT);
	ret = (*env)->NewShortArray(env, outLen);
	(*env)->SetShortArrayRegion(env, ret, 0, outLen, out);
	free(out);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_talsalio_Speex_destroy(JNIEnv *env, jobject obj)
{
	if (st)
		speex_resampler_destroy(st);
	st = NULL;
	return 0;
}
