/*
 * Stand-in for the hash functions of the native library GoToMeetingJNI, which can't be had:
 * SHA-1 (com.seltaren.foundation.crypto.SHA1), HMAC-SHA1 (HMACSHA1) and PBKDF2 with HMAC-SHA1
 * (PbKdf2SHA1), computed here as their standards define them, and the AES key schedule
 * (CipherAESCTRNoPadding.setKey, FIPS-197). Built into the same library as GoToMeetingJNI.c.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SHA1_SIZE 20
#define SHA1_BLOCK 64

typedef struct {
	uint32_t h[5];
	uint64_t length;
	unsigned char block[SHA1_BLOCK];
	int used;
} sha1_ctx;

static uint32_t rol(uint32_t x, int n)
{
	return (x << n) | (x >> (32 - n));
}

static void sha1_block(sha1_ctx *c, const unsigned char *p)
{
	uint32_t w[80], a, b, d, e, f, k, t, cc;
	for (int i = 0; i < 16; i++)
		w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
	for (int i = 16; i < 80; i++)
		w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
	a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4];
	for (int i = 0; i < 80; i++) {
		if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
		else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
		else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
		else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
		t = rol(a, 5) + f + e + k + w[i];
		e = d; d = cc; cc = rol(b, 30); b = a; a = t;
	}
	c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e;
}

static void sha1_init(sha1_ctx *c)
{
	c->h[0] = 0x67452301; c->h[1] = 0xEFCDAB89; c->h[2] = 0x98BADCFE; c->h[3] = 0x10325476; c->h[4] = 0xC3D2E1F0;
	c->length = 0;
	c->used = 0;
}

static void sha1_update(sha1_ctx *c, const unsigned char *p, size_t n)
{
	c->length += n;
	while (n > 0) {
		size_t take = SHA1_BLOCK - c->used;
		if (take > n) take = n;
		memcpy(c->block + c->used, p, take);
		c->used += take; p += take; n -= take;
		if (c->used == SHA1_BLOCK) {
			sha1_block(c, c->block);
			c->used = 0;
		}
	}
}

static void sha1_final(sha1_ctx *c, unsigned char *out)
{
	uint64_t bits = c->length * 8;
	unsigned char pad = 0x80, zero = 0, len[8];
	sha1_update(c, &pad, 1);
	while (c->used != 56)
		sha1_update(c, &zero, 1);
	for (int i = 0; i < 8; i++)
		len[i] = (unsigned char) (bits >> (56 - 8 * i));
	sha1_update(c, len, 8);
	for (int i = 0; i < 5; i++) {
		out[4 * i] = c->h[i] >> 24; out[4 * i + 1] = c->h[i] >> 16;
		out[4 * i + 2] = c->h[i] >> 8; out[4 * i + 3] = c->h[i];
	}
}

/* HMAC-SHA1 (RFC 2104) of the concatenation of two parts. */
static void hmac_sha1(const unsigned char *key, size_t keyLength, const unsigned char *data, size_t length,
		const unsigned char *data2, size_t length2, unsigned char *out)
{
	unsigned char k[SHA1_BLOCK], pad[SHA1_BLOCK], inner[SHA1_SIZE];
	sha1_ctx c;
	memset(k, 0, sizeof k);
	if (keyLength > SHA1_BLOCK) {
		sha1_init(&c);
		sha1_update(&c, key, keyLength);
		sha1_final(&c, k);
	} else {
		memcpy(k, key, keyLength);
	}
	for (int i = 0; i < SHA1_BLOCK; i++) pad[i] = k[i] ^ 0x36;
	sha1_init(&c);
	sha1_update(&c, pad, SHA1_BLOCK);
	sha1_update(&c, data, length);
	sha1_update(&c, data2, length2);
	sha1_final(&c, inner);
	for (int i = 0; i < SHA1_BLOCK; i++) pad[i] = k[i] ^ 0x5c;
	sha1_init(&c);
	sha1_update(&c, pad, SHA1_BLOCK);
	sha1_update(&c, inner, SHA1_SIZE);
	sha1_final(&c, out);
}

JNIEXPORT jint JNICALL Java_com_seltaren_foundation_crypto_SHA1_hashSize(JNIEnv *env, jobject self)
{
	return SHA1_SIZE;
}

JNIEXPORT void JNICALL Java_com_seltaren_foundation_crypto_SHA1_sha1(JNIEnv *env, jobject self,
		jbyteArray in, jint length, jbyteArray digest)
{
	unsigned char out[SHA1_SIZE];
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	sha1_ctx c;
	sha1_init(&c);
	sha1_update(&c, (unsigned char *) data, length);
	sha1_final(&c, out);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, digest, 0, SHA1_SIZE, (jbyte *) out);
}

JNIEXPORT jint JNICALL Java_com_seltaren_foundation_crypto_HMACSHA1_hmacsha1(JNIEnv *env, jobject self,
		jbyteArray in, jint length, jbyteArray out, jbyteArray key, jint keyLength)
{
	unsigned char mac[SHA1_SIZE];
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
	hmac_sha1((unsigned char *) k, keyLength, (unsigned char *) data, length, NULL, 0, mac);
	(*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, out, 0, SHA1_SIZE, (jbyte *) mac);
	return SHA1_SIZE;
}

/* PBKDF2 (RFC 2898) with HMAC-SHA1; fills the whole of derivedKey. */
JNIEXPORT void JNICALL Java_com_seltaren_foundation_crypto_PbKdf2SHA1_derive(JNIEnv *env, jclass cls,
		jbyteArray password, jbyteArray salt, jbyteArray derivedKey, jint count)
{
	jsize passwordLength = (*env)->GetArrayLength(env, password);
	jsize saltLength = (*env)->GetArrayLength(env, salt);
	jsize keyLength = (*env)->GetArrayLength(env, derivedKey);
	jbyte *p = (*env)->GetByteArrayElements(env, password, NULL);
	jbyte *s = (*env)->GetByteArrayElements(env, salt, NULL);
	unsigned char *key = malloc(keyLength > 0 ? keyLength : 1);
	for (jsize done = 0, blockIndex = 1; done < keyLength; blockIndex++) {
		unsigned char index[4] = { blockIndex >> 24, blockIndex >> 16, blockIndex >> 8, blockIndex };
		unsigned char u[SHA1_SIZE], t[SHA1_SIZE];
		hmac_sha1((unsigned char *) p, passwordLength, (unsigned char *) s, saltLength, index, 4, u);
		memcpy(t, u, SHA1_SIZE);
		for (int i = 1; i < count; i++) {
			hmac_sha1((unsigned char *) p, passwordLength, u, SHA1_SIZE, NULL, 0, u);
			for (int j = 0; j < SHA1_SIZE; j++) t[j] ^= u[j];
		}
		jsize take = keyLength - done < SHA1_SIZE ? keyLength - done : SHA1_SIZE;
		memcpy(key + done, t, take);
		done += take;
	}
	(*env)->ReleaseByteArrayElements(env, salt, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, password, p, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, derivedKey, 0, keyLength, (jbyte *) key);
	free(key);
}

static uint8_t rotl8(uint8_t x, int n)
{
	return (uint8_t) ((x << n) | (x >> (8 - n)));
}

/* FIPS-197 key expansion: (rounds + 1) * 4 round-key words into roundKeys; returns the rounds. */
JNIEXPORT jint JNICALL Java_com_seltaren_foundation_crypto_CipherAESCTRNoPadding_setKey(JNIEnv *env, jobject self,
		jbyteArray cipherKey, jint keyLen, jintArray roundKeys)
{
	uint8_t sbox[256], p = 1, q = 1;
	do { /* p walks the powers of 3, q those of its inverse */
		p = p ^ (uint8_t) (p << 1) ^ (p & 0x80 ? 0x1B : 0);
		q ^= q << 1; q ^= q << 2; q ^= q << 4;
		if (q & 0x80) q ^= 0x09;
		sbox[p] = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4) ^ 0x63;
	} while (p != 1);
	sbox[0] = 0x63;
	int nk = keyLen / 4, rounds = nk + 6, words = 4 * (rounds + 1);
	jint w[60];
	uint32_t rcon = 1;
	jbyte *k = (*env)->GetByteArrayElements(env, cipherKey, NULL);
	for (int i = 0; i < nk; i++)
		w[i] = (jint) ((uint32_t) (uint8_t) k[4 * i] << 24 | (uint32_t) (uint8_t) k[4 * i + 1] << 16
				| (uint32_t) (uint8_t) k[4 * i + 2] << 8 | (uint8_t) k[4 * i + 3]);
	(*env)->ReleaseByteArrayElements(env, cipherKey, k, JNI_ABORT);
	for (int i = nk; i < words; i++) {
		uint32_t t = (uint32_t) w[i - 1];
		if (i % nk == 0 || (nk > 6 && i % nk == 4)) {
			if (i % nk == 0) t = t << 8 | t >> 24;
			t = (uint32_t) sbox[t >> 24] << 24 | (uint32_t) sbox[(t >> 16) & 0xFF] << 16
					| (uint32_t) sbox[(t >> 8) & 0xFF] << 8 | sbox[t & 0xFF];
			if (i % nk == 0) { t ^= rcon << 24; rcon = (rcon << 1) ^ (rcon & 0x80 ? 0x1B : 0); }
		}
		w[i] = (jint) ((uint32_t) w[i - nk] ^ t);
	}
	(*env)->SetIntArrayRegion(env, roundKeys, 0, words, w);
	return rounds;
}
