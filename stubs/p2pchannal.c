/*
 * Stand-in for the native channel library libp2pchannal (outside code, not available here).
 * Each native method of com.braravel.service.P2pchannalManager hands over to the Java stand-in
 * server stubs.ChannelServer. The UDP socket opened by init stands for the channel's own socket,
 * whose descriptor the server hands to operatorTun for protect().
 */
#include <jni.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <unistd.h>

static int channel_socket = -1;

static jclass server(JNIEnv *env)
{
	return (*env)->FindClass(env, "stubs/ChannelServer");
}

static jint call_int(JNIEnv *env, const char *name, jobject self, jobject arg)
{
	jclass cls = server(env);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, name,
		"(Lcom/braravel/service/P2pchannalManager;Ljava/lang/Object;I)I");
	return (*env)->CallStaticIntMethod(env, cls, m, self, arg, channel_socket);
}

JNIEXPORT jint JNICALL Java_com_braravel_service_P2pchannalManager_init(JNIEnv *env, jobject self, jobject parm)
{
	if (channel_socket < 0)
		channel_socket = socket(AF_INET, SOCK_DGRAM, 0);
	return call_int(env, "init", self, parm);
}

JNIEXPORT jint JNICALL Java_com_braravel_service_P2pchannalManager_sendMessage(JNIEnv *env, jobject self, jobject message)
{
	return call_int(env, "sendMessage", self, message);
}

JNIEXPORT jint JNICALL Java_com_braravel_service_P2pchannalManager_updataConfig(JNIEnv *env, jobject self, jobject message)
{
	return call_int(env, "updataConfig", self, message);
}

JNIEXPORT jobject JNICALL Java_com_braravel_service_P2pchannalManager_getConfig(JNIEnv *env, jobject self, jobject names)
{
	jclass cls = server(env);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getConfig", "(Ljava/util/List;)Ljava/util/Map;");
	return (*env)->CallStaticObjectMethod(env, cls, m, names);
}

JNIEXPORT jint JNICALL Java_com_braravel_service_P2pchannalManager_release(JNIEnv *env, jobject self)
{
	jint ret = call_int(env, "release", self, NULL);
	if (channel_socket >= 0) {
		close(channel_socket);
		channel_socket = -1;
	}
	return ret;
}
