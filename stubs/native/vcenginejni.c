/*
 * Stand-in for the native library vcenginejni, which can't be had: the device-side video engine
 * behind com.pelvaro.video.VcEngine and VideoRenderer. No media flows: the capture and events
 * devices that VcEngine writes camera frames and rotations to are links to /dev/null, and a
 * renderer draws nothing. Each engine answers through the handler it was constructed with, from
 * a thread of the engine's own, as a connect and a disconnect complete. The engines of this
 * process connected to one conference (the video session's id) tell each other's video
 * destination of their webcam streams: a share started comes as a stream added, whose user is
 * the sharer's participant id, and a share stopped, or its engine disconnected, as one removed.
 * Built by the Maven build with the machine's own gcc into target/native.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define VC(name) Java_com_pelvaro_video_VcEngine_##name
#define MAX_ENGINES 16

struct engine {
	jobject self, handler, destination; /* global references */
	char participant[64], conference[256];
	int connected;
	jlong stream; /* its webcam stream's id while it shares, else 0 */
};

/* What the engine's thread reports, to a handler (connected, disconnected) or a destination. */
enum kind { CONNECTED, DISCONNECTED, ADDED, REMOVED };
struct event {
	enum kind kind;
	jobject target; /* global reference */
	jlong stream;
	char participant[64];
	struct event *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static struct engine engines[MAX_ENGINES];
static int engineCount = 0;
static jlong nextStream = 1;
static struct event *first = NULL, *last = NULL;
static JavaVM *vm = NULL;
/* Looked up on a Java thread: the engine's own thread doesn't see the app's class loader. */
static jclass streamClass, userClass;

static void fail(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "com/pelvaro/video/CitrixApiException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* The engine of a VcEngine, taken at its first call; NULL with an exception if there's no room. Under lock. */
static struct engine *engineOf(JNIEnv *env, jobject self)
{
	for (int i = 0; i < engineCount; i++)
		if ((*env)->IsSameObject(env, engines[i].self, self))
			return &engines[i];
	if (engineCount == MAX_ENGINES) {
		fail(env, "no room for another engine");
		return NULL;
	}
	engines[engineCount].self = (*env)->NewGlobalRef(env, self);
	return &engines[engineCount++];
}

/* Queues a report for the engine's thread; from, for a stream. Under lock. */
static void post(JNIEnv *env, enum kind kind, jobject target, const struct engine *from)
{
	struct event *e = calloc(1, sizeof *e);
	e->kind = kind;
	e->target = (*env)->NewGlobalRef(env, target);
	if (from != NULL) {
		e->stream = from->stream;
		strcpy(e->participant, from->participant);
	}
	if (last != NULL)
		last->next = e;
	else
		first = e;
	last = e;
	pthread_cond_signal(&queued);
}

static void deliver(JNIEnv *env, struct event *e)
{
	(*env)->PushLocalFrame(env, 8);
	jclass cls = (*env)->GetObjectClass(env, e->target);
	if (e->kind == CONNECTED || e->kind == DISCONNECTED) {
		jmethodID done = (*env)->GetMethodID(env, cls, e->kind == CONNECTED ? "connectCompleted" : "disconnectCompleted", "(Z)V");
		(*env)->CallVoidMethod(env, e->target, done, JNI_TRUE);
	} else {
		jobject user = (*env)->NewObject(env, userClass, (*env)->GetMethodID(env, userClass, "<init>", "(Ljava/lang/String;)V"),
			(*env)->NewStringUTF(env, e->participant));
		jobject stream = (*env)->NewObject(env, streamClass,
			(*env)->GetMethodID(env, streamClass, "<init>", "(JLcom/pelvaro/video/UserInfo;)V"), e->stream, user);
		jmethodID told = (*env)->GetMethodID(env, cls, e->kind == ADDED ? "videoStreamAdded" : "videoStreamRemoved",
			"(Lcom/pelvaro/video/VideoStream;)V");
		(*env)->CallVoidMethod(env, e->target, told, stream);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->PopLocalFrame(env, NULL);
}

/* The engines' thread: reports in the order they were queued. */
static void *engineThread(void *unused)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	for (;;) {
		pthread_mutex_lock(&lock);
		while (first == NULL)
			pthread_cond_wait(&queued, &lock);
		struct event *e = first;
		first = e->next;
		if (first == NULL)
			last = NULL;
		pthread_mutex_unlock(&lock);
		deliver(env, e);
		(*env)->DeleteGlobalRef(env, e->target);
		free(e);
	}
	return NULL;
}

/* Tells to's destination of from's stream, when both are connected to one conference. Under lock. */
static void tell(JNIEnv *env, struct engine *from, struct engine *to, enum kind kind)
{
	if (from != to && from->stream != 0 && to->destination != NULL && from->connected && to->connected
			&& strcmp(from->conference, to->conference) == 0)
		post(env, kind, to->destination, from);
}

/* As e joins or leaves its conference: the others learn of its stream, and it of theirs. Under lock. */
static void meet(JNIEnv *env, struct engine *e, enum kind kind)
{
	for (int i = 0; i < engineCount; i++) {
		tell(env, e, &engines[i], kind);
		tell(env, &engines[i], e, kind);
	}
}

/* A capture or events device that sinks what is written to it. */
static void device(JNIEnv *env, jstring path)
{
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	unlink(name);
	symlink("/dev/null", name);
	(*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL VC(_1setDeviceRoot)(JNIEnv *env, jobject self, jstring root)
{
}

JNIEXPORT void JNICALL VC(_1createCameraDevice)(JNIEnv *env, jobject self, jstring path)
{
	device(env, path);
}

JNIEXPORT void JNICALL VC(_1createEventStream)(JNIEnv *env, jobject self, jstring path)
{
	device(env, path);
}

JNIEXPORT void JNICALL VC(_1setCameraConfiguration)(JNIEnv *env, jobject self, jint width, jint height)
{
}

JNIEXPORT void JNICALL VC(construct_1native)(JNIEnv *env, jobject self, jobject handler, jint maxCpuLoad,
	jint maxUpStream, jint maxDownStream, jboolean useLiveCert, jstring participantId)
{
	const char *participant = (*env)->GetStringUTFChars(env, participantId, NULL);
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL) {
		e->handler = (*env)->NewGlobalRef(env, handler);
		strncpy(e->participant, participant, sizeof(e->participant) - 1);
	}
	if (vm == NULL) {
		pthread_t thread;
		(*env)->GetJavaVM(env, &vm);
		streamClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/pelvaro/video/VideoStream"));
		userClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/pelvaro/video/UserInfo"));
		pthread_create(&thread, NULL, engineThread, NULL);
		pthread_detach(thread);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, participantId, participant);
}

JNIEXPORT void JNICALL VC(connect_1native)(JNIEnv *env, jobject self, jstring cluster, jstring conferenceId, jstring logonPwd)
{
	if (cluster == NULL || conferenceId == NULL) {
		fail(env, "no video cluster or conference");
		return;
	}
	const char *conference = (*env)->GetStringUTFChars(env, conferenceId, NULL);
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL && (e->handler == NULL || e->connected))
		fail(env, e->connected ? "already connected" : "engine not constructed");
	else if (e != NULL) {
		strncpy(e->conference, conference, sizeof(e->conference) - 1);
		e->connected = 1;
		post(env, CONNECTED, e->handler, NULL);
		meet(env, e, ADDED);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, conferenceId, conference);
}

JNIEXPORT void JNICALL VC(disconnect_1native)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL && e->connected) {
		meet(env, e, REMOVED);
		e->connected = 0;
		post(env, DISCONNECTED, e->handler, NULL);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL VC(setVideoDestinationCallback_1native)(JNIEnv *env, jobject self, jobject destination)
{
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL) {
		if (e->destination != NULL)
			(*env)->DeleteGlobalRef(env, e->destination);
		e->destination = (destination == NULL) ? NULL : (*env)->NewGlobalRef(env, destination);
		for (int i = 0; i < engineCount; i++)
			tell(env, &engines[i], e, ADDED);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL VC(_1startWebcamShareNative)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL && e->stream == 0) {
		e->stream = nextStream++;
		for (int i = 0; i < engineCount; i++)
			tell(env, e, &engines[i], ADDED);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL VC(_1stopWebcamShareNative)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	struct engine *e = engineOf(env, self);
	if (e != NULL && e->stream != 0) {
		for (int i = 0; i < engineCount; i++)
			tell(env, e, &engines[i], REMOVED);
		e->stream = 0;
	}
	pthread_mutex_unlock(&lock);
}

/* A renderer draws no frames, so its stream's rotation never changes. */
JNIEXPORT void JNICALL Java_com_pelvaro_video_VideoRenderer_construct_1native(JNIEnv *env, jobject self, jobject stream)
{
}

JNIEXPORT void JNICALL Java_com_pelvaro_video_VideoRenderer_setVideoRendererCallback_1native(JNIEnv *env, jobject self,
	jlong streamId, jobject callback)
{
}
