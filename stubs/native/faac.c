/* Stand-in for the maker's native faac library behind com.sellalin.FAACEncorder. The AAC encoding
 * hands on to FFmpeg's AAC (LC) encoder in Debian's libavcodec: init(sampleRate, channels) opens it
 * (HDViewer gives 44100 Hz mono); encode gathers the samples it is given into the encoder's frames
 * and returns one encoded frame, with the 7-byte ADTS header that com.mp4v2.MP4v2 reads, when one
 * is ready (null until then); close frees it. Also real: pcmByteToShort (16-bit little-endian bytes
 * to samples), resample (doubles the rate by linear interpolation: HDViewer calls it twice to go
 * from the 11025 Hz of its Speex resampler to the 44100 Hz it gives init), preEmphize
 * (y[n] = x[n] - 15/16 x[n-1] over the first count samples). */
// LIBS: -lavcodec -lavutil
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>

static jshort last;
static AVCodecContext *ctx;
static AVFrame *frame;
static AVPacket *pkt;
/* Interleaved samples given to encode and not yet in a frame. */
static jshort *pending;
static int npending, cap;

JNIEXPORT jint JNICALL Java_com_sellalin_FAACEncorder_close(JNIEnv *env, jobject obj);

JNIEXPORT jint JNICALL Java_com_sellalin_FAACEncorder_init(JNIEnv *env, jobject obj, jint sampleRate, jint channels)
{
	const AVCodec *aac = avcodec_find_encoder(AV_CODEC_ID_AAC);
	Java_com_sellalin_FAACEncorder_close(env, obj);
	if (!aac || !(ctx = avcodec_alloc_context3(aac)))
		return -1;
	ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
	ctx->sample_rate = sampleRate;
	av_channel_layout_default(&ctx->ch_layout, channels);
	ctx->bit_rate = 64000 * channels;
	frame = av_frame_alloc();
	pkt = av_packet_alloc();
	if (!frame || !pkt || avcodec_open2(ctx, aac, NULL) < 0)
		return Java_com_sellalin_FAACEncorder_close(env, obj) - 1;
	frame->nb_samples = ctx->frame_size;
	frame->format = ctx->sample_fmt;
	frame->sample_rate = sampleRate;
	av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
	if (av_frame_get_buffer(frame, 0) < 0)
		return Java_com_sellalin_FAACEncorder_close(env, obj) - 1;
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
	jsize n = in ? (*env)->GetArrayLength(env, in) : 0;
	jbyteArray ret;
	int ch, need, c, i, len;
	unsigned char adts[7];
	if (!ctx)
		return NULL;
	ch = ctx->ch_layout.nb_channels;
	need = ctx->frame_size * ch;
	if (npending + n > cap)
		pending = realloc(pending, (cap = npending + n) * sizeof(jshort));
	(*env)->GetShortArrayRegion(env, in, 0, n, pending + npending);
	npending += n;
	if (npending >= need && av_frame_make_writable(frame) >= 0) {
		for (c = 0; c < ch; c++)
			for (i = 0; i < ctx->frame_size; i++)
				((float *) frame->extended_data[c])[i] = pending[i * ch + c] / 32768.0f;
		memmove(pending, pending + need, (npending -= need) * sizeof(jshort));
		avcodec_send_frame(ctx, frame);
	}
	if (avcodec_receive_packet(ctx, pkt) < 0)
		return NULL;
	/* ADTS: MPEG-4, no CRC; object type, rate index and channels from the AudioSpecificConfig. */
	len = pkt->size + 7;
	adts[0] = 0xff;
	adts[1] = 0xf1;
	adts[2] = (((ctx->extradata[0] >> 3) - 1) << 6) | (((ctx->extradata[0] & 7) << 1 | ctx->extradata[1] >> 7) << 2)
			| (ch >> 2);
	adts[3] = ((ch & 3) << 6) | (len >> 11);
	adts[4] = (len >> 3) & 0xff;
	adts[5] = ((len & 7) << 5) | 0x1f;
	adts[6] = 0xfc;
	ret = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, ret, 0, 7, (jbyte *) adts);
	(*env)->SetByteArrayRegion(env, ret, 7, pkt->size, (jbyte *) pkt->data);
	av_packet_unref(pkt);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_sellalin_FAACEncorder_close(JNIEnv *env, jobject obj)
{
	avcodec_free_context(&ctx);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	free(pending);
	pending = NULL;
	npending = cap = 0;
	return 0;
}
