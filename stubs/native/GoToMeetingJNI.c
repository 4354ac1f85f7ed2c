/*
 * Stand-in for the native library GoToMeetingJNI, which can't be had.
 * It holds what the Java code calls through JNI: the memory behind
 * com.seltaren.foundation.utils.DataBuffer (plain malloc'd blocks, numbers
 * in big-endian order as java.io.DataInput/DataOutput read and write them)
 * and JNI._initJNI, which has nothing to set up here.
 * Built by the Maven build with the machine's own gcc into target/native.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <pthread.h>

#define DB(name) Java_com_seltaren_foundation_utils_DataBuffer_##name

/*
 * Handles are indexes into a table of blocks (Java keeps them in an int); 0 is
 * no block. The table grows by chunks that never move, so reading a block's
 * address needs no lock; taking and freeing a slot does.
 */
#define CHUNK 4096
static unsigned char **chunks[CHUNK];
static int *freeSlots = NULL;
static int freeCount = 0, freeCapacity = 0, nextSlot = 1;
static pthread_mutex_t slotLock = PTHREAD_MUTEX_INITIALIZER;

static unsigned char **slot(jint handle)
{
	return &chunks[handle / CHUNK][handle % CHUNK];
}

static unsigned char *at(jint handle, jint position)
{
	return *slot(handle) + position;
}

static void putBig(jint handle, jint position, uint64_t value, int size)
{
	unsigned char *p = at(handle, position);
	for (int i = size - 1; i >= 0; i--) {
		p[i] = (unsigned char) value;
		value >>= 8;
	}
}

static uint64_t getBig(jint handle, jint position, int size)
{
	unsigned char *p = at(handle, position);
	uint64_t value = 0;
	for (int i = 0; i < size; i++)
		value = (value << 8) | p[i];
	return value;
}

JNIEXPORT void JNICALL Java_com_seltaren_android_gotomeeting_JNI__1initJNI(JNIEnv *env, jclass cls, jstring path)
{
}

JNIEXPORT jint JNICALL DB(_1init)(JNIEnv *env, jobject self, jint capacity)
{
	unsigned char *block = calloc(capacity > 0 ? capacity : 1, 1);
	if (block == NULL)
		return 0;
	jint handle = 0;
	pthread_mutex_lock(&slotLock);
	if (freeCount > 0)
		handle = freeSlots[--freeCount];
	else if (nextSlot < CHUNK * CHUNK) {
		if (chunks[nextSlot / CHUNK] == NULL)
			chunks[nextSlot / CHUNK] = calloc(CHUNK, sizeof(unsigned char *));
		if (chunks[nextSlot / CHUNK] != NULL)
			handle = nextSlot++;
	}
	pthread_mutex_unlock(&slotLock);
	if (handle == 0)
		free(block);
	else
		*slot(handle) = block;
	return handle;
}

JNIEXPORT void JNICALL DB(_1release)(JNIEnv *env, jobject self, jint handle, jint capacity)
{
	free(*slot(handle));
	*slot(handle) = NULL;
	pthread_mutex_lock(&slotLock);
	if (freeCount == freeCapacity) {
		int count = freeCapacity == 0 ? 256 : freeCapacity * 2;
		int *grown = realloc(freeSlots, count * sizeof(int));
		if (grown != NULL) {
			freeSlots = grown;
			freeCapacity = count;
		}
	}
	if (freeCount < freeCapacity)
		freeSlots[freeCount++] = handle;
	pthread_mutex_unlock(&slotLock);
}

JNIEXPORT jint JNICALL DB(_1expand)(JNIEnv *env, jobject self, jint handle, jint newSize, jint oldSize)
{
	unsigned char *grown = realloc(*slot(handle), newSize);
	if (grown == NULL)
		return 0;
	memset(grown + oldSize, 0, newSize - oldSize);
	*slot(handle) = grown;
	return handle;
}

JNIEXPORT jint JNICALL DB(_1append)(JNIEnv *env, jobject self, jint handle, jint position, jint source, jint sourcePosition, jint count)
{
	memmove(at(handle, position), at(source, sourcePosition), count);
	return count;
}

JNIEXPORT jint JNICALL DB(_1copy)(JNIEnv *env, jobject self, jint handle, jbyteArray dest, jint position, jint count)
{
	(*env)->SetByteArrayRegion(env, dest, 0, count, (jbyte *) at(handle, position));
	return count;
}

JNIEXPORT jint JNICALL DB(_1write__IIB)(JNIEnv *env, jobject self, jint handle, jint position, jbyte value)
{
	putBig(handle, position, (uint8_t) value, 1);
	return 1;
}

JNIEXPORT jint JNICALL DB(_1write__IID)(JNIEnv *env, jobject self, jint handle, jint position, jdouble value)
{
	uint64_t bits;
	memcpy(&bits, &value, 8);
	putBig(handle, position, bits, 8);
	return 8;
}

JNIEXPORT jint JNICALL DB(_1write__IIF)(JNIEnv *env, jobject self, jint handle, jint position, jfloat value)
{
	uint32_t bits;
	memcpy(&bits, &value, 4);
	putBig(handle, position, bits, 4);
	return 4;
}

JNIEXPORT jint JNICALL DB(_1write__III)(JNIEnv *env, jobject self, jint handle, jint position, jint value)
{
	putBig(handle, position, (uint32_t) value, 4);
	return 4;
}

JNIEXPORT jint JNICALL DB(_1write__IIJ)(JNIEnv *env, jobject self, jint handle, jint position, jlong value)
{
	putBig(handle, position, (uint64_t) value, 8);
	return 8;
}

JNIEXPORT jint JNICALL DB(_1write__IIS)(JNIEnv *env, jobject self, jint handle, jint position, jshort value)
{
	putBig(handle, position, (uint16_t) value, 2);
	return 2;
}

JNIEXPORT jint JNICALL DB(_1write__II_3BII)(JNIEnv *env, jobject self, jint handle, jint position, jbyteArray value, jint offset, jint count)
{
	(*env)->GetByteArrayRegion(env, value, offset, count, (jbyte *) at(handle, position));
	return count;
}

/* One byte per char, the low eight bits, as DataOutput.writeBytes. */
static void putChars(JNIEnv *env, jint handle, jint position, jstring value)
{
	jsize length = (*env)->GetStringLength(env, value);
	const jchar *chars = (*env)->GetStringChars(env, value, NULL);
	for (jsize i = 0; i < length; i++)
		*at(handle, position + i) = (unsigned char) chars[i];
	(*env)->ReleaseStringChars(env, value, chars);
}

JNIEXPORT jint JNICALL DB(_1writeBytes)(JNIEnv *env, jobject self, jint handle, jint position, jstring value)
{
	putChars(env, handle, position, value);
	return (*env)->GetStringLength(env, value);
}

/* A two-byte length, then one byte per char; DataBuffer.writeUTF advances by the count returned. */
JNIEXPORT jint JNICALL DB(_1writeUTF)(JNIEnv *env, jobject self, jint handle, jint position, jstring value)
{
	jsize length = (*env)->GetStringLength(env, value);
	putBig(handle, position, (uint16_t) length, 2);
	putChars(env, handle, position + 2, value);
	return length + 2;
}

JNIEXPORT jstring JNICALL DB(_1readUTF)(JNIEnv *env, jobject self, jint handle, jint position)
{
	int length = (int) getBig(handle, position, 2);
	jchar *chars = malloc((length > 0 ? length : 1) * sizeof(jchar));
	for (int i = 0; i < length; i++)
		chars[i] = *at(handle, position + 2 + i);
	jstring text = (*env)->NewString(env, chars, length);
	free(chars);
	return text;
}

JNIEXPORT jbyte JNICALL DB(_1read)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return (jbyte) *at(handle, position);
}

JNIEXPORT jdouble JNICALL DB(_1readDouble)(JNIEnv *env, jobject self, jint handle, jint position)
{
	uint64_t bits = getBig(handle, position, 8);
	jdouble value;
	memcpy(&value, &bits, 8);
	return value;
}

JNIEXPORT jfloat JNICALL DB(_1readFloat)(JNIEnv *env, jobject self, jint handle, jint position)
{
	uint32_t bits = (uint32_t) getBig(handle, position, 4);
	jfloat value;
	memcpy(&value, &bits, 4);
	return value;
}

JNIEXPORT jint JNICALL DB(_1readFully)(JNIEnv *env, jobject self, jint handle, jint position, jbyteArray dest, jint offset, jint count)
{
	(*env)->SetByteArrayRegion(env, dest, offset, count, (jbyte *) at(handle, position));
	return count;
}

JNIEXPORT jint JNICALL DB(_1readInt)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return (jint) (uint32_t) getBig(handle, position, 4);
}

JNIEXPORT jlong JNICALL DB(_1readLong)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return (jlong) getBig(handle, position, 8);
}

JNIEXPORT jshort JNICALL DB(_1readShort)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return (jshort) (uint16_t) getBig(handle, position, 2);
}

JNIEXPORT jint JNICALL DB(_1readUnsignedByte)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return *at(handle, position);
}

JNIEXPORT jint JNICALL DB(_1readUnsignedShort)(JNIEnv *env, jobject self, jint handle, jint position)
{
	return (jint) getBig(handle, position, 2);
}
