/* Stand-in for the maker's native faac library behind com.sellalin.FAACEncorder. No AAC encoder is
 * served small enough, so encode is a plain stand-in that returns no frame (null): recordings hold
 * video only; init and close have nothing to set up. Real work: pcmByteToShort (16-bit
 * little-endian bytes to samples), resample (doubles the rate by linear interpolation: HDViewer
 * calls it twice to go from the 11025 Hz of its Speex resampler to the 44100 Hz it gives init),
 * preEmphize (y[n] = x[n] - 15/16 x[n-1] over the first count samples). */
#include <jni.h>
#include <stdlib.h>

static jshort last;

JNIEXPORT jint JNICALL Java_com_sellalin_FAACEncorder_init(JNIEnv *env, jobject obj, jint sampleRate, jint channels)
{
	return 0;
}

JNIEXPORT jshortArray JNICALL Java_com_sellalin_FAACEncorder_pcmByteToShort(JNIEnv *env, jobject obj, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf) / 2, i;
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	jshort *s = malloc((n + 1) * sizeof(jshort));
	jshortArray ret = (*env)->NewShortArray(env, n);
	for (i = 0; i < n; i++)
		s[i] = (jshort) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
	(*env)->SetShortArrayRegion(env, ret, 0, n, s);
	free(s);
	return ret;
}

JNIEXPORT jshortArray JNICALL Java_com_sellalin_FAACEncorder_resample(JNIEnv *env, jobject obj, jshortArray in)
{
	jsize n = (*env)->GetArrayLength(env, in), i;
	jshort *x = (*env)->GetShortArrayElements(env, in, NULL);
	jshort *y = malloc((2 * n + 1) * sizeof(jshort));
	jshortArray ret = (*env)->NewShortArray(env, 2 * n);
	for (i = 0; i < n; i++) {
		y[2 * i] = x[i];
		y[2 * i + 1] = (jshort) (i + 1 < n ? (x[i] + x[i + 1]) / 2 : x[i]);
	}
	(*env)->ReleaseShortArrayElements(env, in, x, JNI_ABORT);
	(*env)->SetShortArrayRegion(env, ret, 0, 2 * n, y);
	free(y);
	return ret;
}

JNIEXPORT jshortArray JNICALL Java_com_sellalin_FAACEncorder_preEmphize(JNIEnv *env, jobject obj, jshortArray in, jint count)
{
	jsize n = (*env)->GetArrayLength(env, in), i;
	jshort *x = (*env)->GetShortArrayElements(env, in, NULL);
	jshortArray ret;
	int v;
	if (count < n)
		n = count;
	ret = (*env)->NewShortArray(env, n);
	for (i = 0; i < n; i++) {
		v = x[i] - (last * 15) / 16;
		last = x[i];
		x[i] = (jshort) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
	}
	(*env)->SetShortArrayRegion(env, ret, 0, n, x);
	(*env)->ReleaseShortArrayElements(env, in, x, JNI_ABORT);
	return ret;
}

JNIEXPORT jbyteArray JNICALL Java_com_sellalin_FAACEncorder_encode(JNIEnv *env, jobject obj, jshortArray in)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_sellalin_FAACEncorder_close(JNIEnv *env, jobject obj)
{
	return 0;
}
