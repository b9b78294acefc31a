/*
 * Stand-in for the proprietary native library icocodec behind com.iflytek.xiri.tool.ICOCodec.
 * Only the natives that IcoDecoder calls. The ICO codec itself is not rebuilt: each of the 320
 * bits of a 40-byte frame becomes one 16-bit little-endian PCM sample (a set bit high, a clear
 * bit low), so the 640 bytes out are computed from the input.
 */
#include <jni.h>

#define FRAME_IN 40
#define FRAME_OUT 640

JNIEXPORT void JNICALL Java_com_iflytek_xiri_tool_ICOCodec_initCodec(JNIEnv *env, jclass cls, jint keyLen) {
	/* The stand-in keeps no codec state. */
}

JNIEXPORT void JNICALL Java_com_iflytek_xiri_tool_ICOCodec_reset(JNIEnv *env, jclass cls, jint keyLen) {
	/* The stand-in keeps no codec state. */
}

JNIEXPORT jint JNICALL Java_com_iflytek_xiri_tool_ICOCodec_getDecodeFrameSize(JNIEnv *env, jclass cls) {
	return FRAME_OUT;
}

JNIEXPORT jboolean JNICALL Java_com_iflytek_xiri_tool_ICOCodec_decode(JNIEnv *env, jclass cls, jbyteArray ico, jbyteArray pcm) {
	jbyte in[FRAME_IN], out[FRAME_OUT];
	int i;
	if (ico == NULL || pcm == NULL || (*env)->GetArrayLength(env, ico) != FRAME_IN
			|| (*env)->GetArrayLength(env, pcm) != FRAME_OUT) return JNI_FALSE;
	(*env)->GetByteArrayRegion(env, ico, 0, FRAME_IN, in);
	for (i = 0; i < FRAME_IN * 8; i++) {
		short sample = (in[i / 8] >> (7 - i % 8)) & 1 ? 8000 : -8000;
		out[2 * i] = (jbyte) (sample & 0xff);
		out[2 * i + 1] = (jbyte) ((sample >> 8) & 0xff);
	}
	(*env)->SetByteArrayRegion(env, pcm, 0, FRAME_OUT, out);
	return JNI_TRUE;
}
