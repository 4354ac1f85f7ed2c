/*
 * Stand-in for the voice part of the native library GoToMeetingJNI, which can't be had: the voice
 * engine behind com.seltaren.gotomeeting.VoipSession (a device: it carries no audio; see below),
 * and G2MDebugSetting's choice of certificates. Built into the same library as GoToMeetingJNI.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

/* Which certificate set the engine's own connections trust; kept, as there are none here. */
static int useLiveCertificate = 1;

JNIEXPORT void JNICALL Java_com_seltaren_android_gotomeeting_G2MDebugSetting__1useLiveCert(JNIEnv *env, jclass cls, jboolean useLive)
{
	useLiveCertificate = useLive;
}

/*
 * The voice engine behind com.seltaren.gotomeeting.VoipSession. It carries no
 * audio. It checks the connect parameters that VoipSession serializes and
 * reports back through the dispatch handler what the engine reports, with the
 * event ids and fields that G2MVoIPDispatchHandler reads: the network connect,
 * the association of a VoIP connection when audio is both received and sent,
 * each mute and unmute, drops and the network disconnect. A PSTN leg is never
 * associated: no phone line calls in here. Reports are made before the call
 * returns; an exception thrown by the handler is printed and cleared.
 */
#define VS(name) Java_com_seltaren_gotomeeting_VoipSession_##name

/* Result codes as ECError numbers them. */
#define NO_ERROR 2000
#define BAD_PARAMETER 2005
#define NOT_FOUND 2008
#define BAD_STATE 2035
/* Event ids as the dispatch handler maps them. */
#define EVENT_ASSOCIATION 3
#define EVENT_DROP 4
#define EVENT_MUTE 6
#define EVENT_CONNECT 11
#define EVENT_DISCONNECT 12
/* Mute states as EMuteState numbers them. */
#define UNMUTED 0
#define RELAXED 1
#define VOIP_TYPE 1
#define PIPE_ID 1
#define MAX_CONNECTIONS 64

static pthread_mutex_t voiceLock = PTHREAD_MUTEX_INITIALIZER;
static jobject voiceHandler = NULL; /* global reference while connected */
static int channelId = 0, nextConnectionId = 1;
static struct { int id, self, org; } connections[MAX_CONNECTIONS];
static int connectionCount = 0;
static int echoCancellation = 0, echoSuppression = 0;

/* The mute record of a connection, added when add is set; NULL if not there or no room. */
static int *muteRecord(int id, int add)
{
	for (int i = 0; i < connectionCount; i++)
		if (connections[i].id == id)
			return &connections[i].self;
	if (!add || connectionCount == MAX_CONNECTIONS)
		return NULL;
	connections[connectionCount].id = id;
	connections[connectionCount].self = UNMUTED;
	connections[connectionCount].org = UNMUTED;
	return &connections[connectionCount++].self;
}

/* Appends <member><name>name</name><value><int>value</int></value></member>. */
static void member(char *buf, size_t size, const char *name, int value)
{
	size_t used = strlen(buf);
	snprintf(buf + used, size - used, "<member><name>%s</name><value><int>%d</int></value></member>", name, value);
}

/* Hands an event, a struct of int members given as name/value pairs, to the handler. */
static void report(JNIEnv *env, jobject handler, int eventId, int count, const char **names, const int *values)
{
	char args[1024] = "<?xml version=\"1.0\"?><ecxml><struct>";
	for (int i = 0; i < count; i++)
		member(args, sizeof(args), names[i], values[i]);
	strncat(args, "</struct></ecxml>", sizeof(args) - strlen(args) - 1);

	jclass cls = (*env)->GetObjectClass(env, handler);
	jmethodID dispatch = (*env)->GetMethodID(env, cls, "handleDispatch", "(ILjava/lang/String;)I");
	jstring text = (*env)->NewStringUTF(env, args);
	(*env)->CallIntMethod(env, handler, dispatch, (jint) eventId, text);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, cls);
}

/* The text of the first value after <name>key</name>, or NULL. */
static const char *valueOf(const char *params, const char *key)
{
	char tag[64];
	snprintf(tag, sizeof(tag), "<name>%s</name>", key);
	const char *at = strstr(params, tag);
	if (at == NULL)
		return NULL;
	at = strstr(at + strlen(tag), "<value>");
	if (at == NULL)
		return NULL;
	at = strchr(at + 7, '>');
	return (at == NULL) ? NULL : at + 1;
}

static int flag(const char *params, const char *key)
{
	const char *value = valueOf(params, key);
	return value != NULL && value[0] == '1';
}

JNIEXPORT jint JNICALL VS(_1connect)(JNIEnv *env, jobject self, jstring params, jobject handler)
{
	if (params == NULL || handler == NULL)
		return BAD_PARAMETER;
	const char *text = (*env)->GetStringUTFChars(env, params, NULL);
	int valid = valueOf(text, "ConferenceParams") != NULL && valueOf(text, "VCBParams") != NULL
		&& valueOf(text, "Codec") != NULL && valueOf(text, "CommParams") != NULL;
	int withAudio = flag(text, "recv") && flag(text, "send");
	(*env)->ReleaseStringUTFChars(env, params, text);
	if (!valid)
		return BAD_PARAMETER;

	int channel, connection = 0;
	pthread_mutex_lock(&voiceLock);
	if (voiceHandler != NULL) {
		pthread_mutex_unlock(&voiceLock);
		return BAD_STATE;
	}
	voiceHandler = (*env)->NewGlobalRef(env, handler);
	channel = ++channelId;
	if (withAudio) {
		connection = nextConnectionId++;
		muteRecord(connection, 1);
	}
	pthread_mutex_unlock(&voiceLock);

	const char *connectNames[] = { "currentState", "channelId" };
	int connectValues[] = { 1, channel };
	report(env, handler, EVENT_CONNECT, 2, connectNames, connectValues);
	if (connection != 0) {
		const char *names[] = { "pipeId", "VoIPConnID", "PSTNConnID", "type", "selfState", "orgState" };
		int values[] = { PIPE_ID, connection, 0, VOIP_TYPE, UNMUTED, UNMUTED };
		report(env, handler, EVENT_ASSOCIATION, 6, names, values);
	}
	return NO_ERROR;
}

/*
 * As the voice client (vc) it sets the self state of its own connection;
 * otherwise it is an organizer's mute of any connection, which the conference
 * reports back to everyone.
 */
JNIEXPORT jint JNICALL VS(_1mute)(JNIEnv *env, jobject self, jboolean mute, jint connection, jboolean vc, jint sequence)
{
	int selfState, orgState;
	jobject handler;
	pthread_mutex_lock(&voiceLock);
	if (voiceHandler == NULL) {
		pthread_mutex_unlock(&voiceLock);
		return BAD_STATE;
	}
	int *record = muteRecord(connection, !vc);
	if (record == NULL) {
		pthread_mutex_unlock(&voiceLock);
		return vc ? NOT_FOUND : BAD_PARAMETER;
	}
	record[vc ? 0 : 1] = mute ? RELAXED : UNMUTED;
	selfState = record[0];
	orgState = record[1];
	handler = (*env)->NewLocalRef(env, voiceHandler);
	pthread_mutex_unlock(&voiceLock);

	const char *names[] = { "pipeId", "connId", "orgState", "selfState" };
	int values[] = { PIPE_ID, connection, orgState, selfState };
	report(env, handler, EVENT_MUTE, 4, names, values);
	(*env)->DeleteLocalRef(env, handler);
	return NO_ERROR;
}

JNIEXPORT jint JNICALL VS(_1drop)(JNIEnv *env, jobject self, jint connection)
{
	jobject handler;
	pthread_mutex_lock(&voiceLock);
	if (voiceHandler == NULL) {
		pthread_mutex_unlock(&voiceLock);
		return BAD_STATE;
	}
	for (int i = 0; i < connectionCount; i++) {
		if (connections[i].id == connection) {
			connections[i] = connections[--connectionCount];
			break;
		}
	}
	handler = (*env)->NewLocalRef(env, voiceHandler);
	pthread_mutex_unlock(&voiceLock);

	const char *names[] = { "pipeId", "size", "0" };
	int values[] = { PIPE_ID, 1, connection };
	report(env, handler, EVENT_DROP, 3, names, values);
	(*env)->DeleteLocalRef(env, handler);
	return NO_ERROR;
}

JNIEXPORT jint JNICALL VS(_1enableEchoCancellation)(JNIEnv *env, jobject self, jboolean enable)
{
	echoCancellation = enable;
	return NO_ERROR;
}

JNIEXPORT jint JNICALL VS(_1enableEchoSuppression)(JNIEnv *env, jobject self, jboolean enable)
{
	echoSuppression = enable;
	return NO_ERROR;
}

JNIEXPORT jint JNICALL VS(_1disconnect)(JNIEnv *env, jobject self)
{
	jobject handler;
	int channel;
	pthread_mutex_lock(&voiceLock);
	if (voiceHandler == NULL) {
		pthread_mutex_unlock(&voiceLock);
		return BAD_STATE;
	}
	handler = voiceHandler;
	voiceHandler = NULL;
	connectionCount = 0;
	channel = channelId;
	pthread_mutex_unlock(&voiceLock);

	const char *names[] = { "currentState", "channelId" };
	int values[] = { 0, channel };
	report(env, handler, EVENT_DISCONNECT, 2, names, values);
	(*env)->DeleteGlobalRef(env, handler);
	return NO_ERROR;
}
