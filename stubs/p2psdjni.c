/*
 * Stand-in for libp2psdjni, the device's native service-discovery library, which is not on this
 * machine. It answers the five natives of P2PSDNative: each query gets an id of its own, above
 * all earlier ones; cancels are accepted; the service info to advertise is kept per type. A
 * peer's answer reaches P2PSDNative.queryResponseCallback, sent by whoever plays the peer.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Service protocol types 1 Bonjour, 2 UPnP, 3 WS-Discovery */
#define SERVICE_TYPES 4

static jint last_query_id = 0;
static jbyte *service_info[SERVICE_TYPES];
static jint service_info_length[SERVICE_TYPES];

JNIEXPORT void JNICALL
Java_com_mediatek_wifip2pwizardy_P2PSDNative_initP2PSDNative(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL
Java_com_mediatek_wifip2pwizardy_P2PSDNative_deinitP2PSDNative(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jint JNICALL
Java_com_mediatek_wifip2pwizardy_P2PSDNative_p2pServDiscReqNative(JNIEnv *env, jobject obj,
        jbyteArray peer_mac, jint service_type)
{
    if (peer_mac == NULL || (*env)->GetArrayLength(env, peer_mac) != 6) {
        return -1;
    }
    return ++last_query_id;
}

JNIEXPORT jint JNICALL
Java_com_mediatek_wifip2pwizardy_P2PSDNative_p2pServDiscCancelReqNative(JNIEnv *env, jobject obj,
        jint query_id)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_mediatek_wifip2pwizardy_P2PSDNative_p2pSetServInfoNative(JNIEnv *env, jobject obj,
        jint service_type, jbyteArray info, jint length)
{
    if (service_type < 0 || service_type >= SERVICE_TYPES || info == NULL || length < 0
            || length > (*env)->GetArrayLength(env, info)) {
        return;
    }
    free(service_info[service_type]);
    service_info[service_type] = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, info, 0, length, service_info[service_type]);
    service_info_length[service_type] = length;
}
