/*
 * libKeyButler_1: the natives of nfc.ndk.fun.NDKactivity that the app calls.
 * Natives that no caller reaches stay unimplemented (calling one throws UnsatisfiedLinkError); among
 * them CombineCode (only when GlobalVar.UseNDK is false) and Byte2Desc40 (its class is unused).
 * AES and HMAC come from libcrypto (link with -lcrypto).
 *
 * Argument order is the one the callers use, which differs from some declared parameter names:
 * CallAesEncrypt(data, key), CallAesDecrypt(key, data), CallHashHMacFix(data, key).
 *
 * A null array is read as an empty one. AES keys are the first 16 bytes of the key array,
 * zero-filled when shorter. AES is ECB; data that is not a multiple of 16 is zero-padded and
 * the result has the padded length.
 *
 * Derivations (a lock stand-in computes the same from what it receives; App_Key is the secret both
 * sides hold). HMAC = HMAC-SHA256, "||" = concatenation of the arrays as passed, base = mime length + 6
 * (the first byte after status, class, cmd of a reply record; the data fields start at base + 1):
 *  Pairing reply data: DID at base+1, lock random RL at base+17, SN at base+33, rolling (4, BE) at base+34.
 *   K = HMAC(App_Key, DID || RL || OriginalCode || time || mode)[0..16]
 *   result (53) = AES_enc(K, key randSim) | DID | RL | SN | rolling; null if the reply is too short.
 *  Auth: Response1 = HMAC(K, Challenge1)[0..16], Challenge1 at mime length + 39 (NFC-mapped frame)
 *   or at 38 (raw BLE frame, bleCallAuthResponse). K = AES_dec(sealed key, key randSim), or the
 *   plain key passed to CallAuthResponseRegister.
 *  IPA: K = HMAC(App_Key, DID || RandomKey || OriginalCode_IPA || authTime || mode)[0..16],
 *   DID at base+17, RandomKey at base+49; null if the reply is too short.
 *  CallPairingIn(a, b, c) = HMAC(a, b || c).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

typedef struct { unsigned char *b; int n; } buf;

static buf get(JNIEnv *env, jbyteArray a)
{
	buf r;
	r.n = a ? (*env)->GetArrayLength(env, a) : 0;
	r.b = calloc(r.n + 1, 1);
	if (r.n)
		(*env)->GetByteArrayRegion(env, a, 0, r.n, (jbyte *) r.b);
	return r;
}

static jbyteArray put(JNIEnv *env, const unsigned char *b, int n)
{
	jbyteArray r = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) b);
	return r;
}

/* AES-128-ECB over n bytes zero-padded to a multiple of 16; out holds the padded length */
static int aes(buf key, const unsigned char *in, int n, unsigned char *out, int enc)
{
	unsigned char k[16] = {0};
	int len = (n + 15) / 16 * 16, l;
	unsigned char *p = calloc(len + 1, 1);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	memcpy(k, key.b, key.n < 16 ? key.n : 16);
	memcpy(p, in, n);
	EVP_CipherInit_ex(c, EVP_aes_128_ecb(), NULL, k, NULL, enc);
	EVP_CIPHER_CTX_set_padding(c, 0);
	EVP_CipherUpdate(c, out, &l, p, len);
	EVP_CIPHER_CTX_free(c);
	free(p);
	return len;
}

static void hmac(buf key, const unsigned char *msg, int n, unsigned char out[32])
{
	unsigned int l;
	HMAC(EVP_sha256(), key.b, key.n, msg, n, out, &l);
}

static jbyteArray cipher(JNIEnv *env, jbyteArray key, jbyteArray data, int enc)
{
	buf k = get(env, key), d = get(env, data);
	unsigned char *o = malloc(d.n + 16);
	jbyteArray r = put(env, o, aes(k, d.b, d.n, o, enc));
	free(o); free(k.b); free(d.b);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAesEncrypt(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
	return cipher(env, key, data, 1);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAesDecrypt(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray data)
{
	return cipher(env, key, data, 0);
}

/* CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF), high byte first */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallCRC(JNIEnv *env, jclass cls, jbyteArray input)
{
	buf d = get(env, input);
	unsigned int crc = 0xFFFF;
	unsigned char o[2];
	for (int i = 0; i < d.n; i++) {
		crc ^= d.b[i] << 8;
		for (int j = 0; j < 8; j++)
			crc = (crc & 0x8000 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
	}
	o[0] = crc >> 8; o[1] = crc;
	free(d.b);
	return put(env, o, 2);
}

/* HMAC-SHA256(key, data), 32 bytes */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallHashHMacFix(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray key)
{
	buf d = get(env, data), k = get(env, key);
	unsigned char o[32];
	hmac(k, d.b, d.n, o);
	free(d.b); free(k.b);
	return put(env, o, 32);
}

/* days since 1970-01-01 <-> civil date (proleptic Gregorian) */
static long days_from_civil(long y, unsigned m, unsigned d)
{
	y -= m <= 2;
	long era = (y >= 0 ? y : y - 399) / 400;
	unsigned yoe = (unsigned) (y - era * 400);
	unsigned doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
	unsigned doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
	return era * 146097 + (long) doe - 719468;
}

static void civil_from_days(long z, int *y, int *m, int *d)
{
	z += 719468;
	long era = (z >= 0 ? z : z - 146096) / 146097;
	unsigned doe = (unsigned) (z - era * 146097);
	unsigned yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
	unsigned doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
	unsigned mp = (5 * doy + 2) / 153;
	*d = doy - (153 * mp + 2) / 5 + 1;
	*m = mp < 10 ? mp + 3 : mp - 9;
	*y = (int) (yoe + era * 400) + (*m <= 2);
}

static void be16(unsigned char *p, int v) { p[0] = v >> 8; p[1] = v; }
static int rd16(const unsigned char *p) { return p[0] << 8 | p[1]; }

/*
 * 16-byte access right (AccessRight.TransferDB_Access): [0] pattern, [1] week mask, [2..5] month mask
 * (bit 0 of [5] = one-time), then big-endian start time (min), duration (min), start date (days),
 * end date (days), end time (min).
 * 21-byte descriptor (NDK_Convert16): mode, start year(2) M D h m, end year(2) M D h m, duration h m,
 * then Desc2Byte reads week [15] and month [16..19] (int, BE) and Byte2Desc writes week as an int
 * at [15..18] and the month's day bits at [19]; [20] one-time flag.
 */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_Byte2Desc(JNIEnv *env, jclass cls, jbyteArray input)
{
	buf in = get(env, input);
	unsigned char b[16] = {0}, d[21] = {0};
	int y, m, dd, t;
	memcpy(b, in.b, in.n < 16 ? in.n : 16);
	d[0] = b[0];
	civil_from_days(rd16(b + 10), &y, &m, &dd);
	t = rd16(b + 6);
	be16(d + 1, y); d[3] = m; d[4] = dd; d[5] = t / 60; d[6] = t % 60;
	civil_from_days(rd16(b + 12), &y, &m, &dd);
	t = rd16(b + 14);
	be16(d + 7, y); d[9] = m; d[10] = dd; d[11] = t / 60; d[12] = t % 60;
	t = rd16(b + 8);
	d[13] = t / 60; d[14] = t % 60;
	d[18] = b[1];
	d[19] = b[5] & 0xFE;
	d[20] = b[5] & 1;
	free(in.b);
	return put(env, d, 21);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_Desc2Byte(JNIEnv *env, jclass cls, jbyteArray input)
{
	buf in = get(env, input);
	unsigned char d[21] = {0}, b[16] = {0};
	memcpy(d, in.b, in.n < 21 ? in.n : 21);
	b[0] = d[0];
	b[1] = d[15];
	memcpy(b + 2, d + 16, 4);
	b[5] = (b[5] & 0xFE) | (d[20] == 1);
	be16(b + 6, d[5] * 60 + d[6]);
	be16(b + 8, d[13] * 60 + d[14]);
	be16(b + 10, (int) days_from_civil(rd16(d + 1), d[3], d[4]));
	be16(b + 12, (int) days_from_civil(rd16(d + 7), d[9], d[10]));
	be16(b + 14, d[11] * 60 + d[12]);
	free(in.b);
	return put(env, b, 16);
}

/* UPDATE BINARY at offset 0: 00 D6 00 00 Lc 00 00 record, Lc = (length + 2) & 0xFF */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_byteWrapNDEF(JNIEnv *env, jclass cls, jbyteArray input)
{
	buf in = get(env, input);
	unsigned char *o = calloc(in.n + 7, 1);
	o[1] = 0xD6; o[4] = in.n + 2;
	memcpy(o + 7, in.b, in.n);
	jbyteArray r = put(env, o, in.n + 7);
	free(o); free(in.b);
	return r;
}

/* UPDATE BINARY of the NLEN: 00 D6 00 00 02 00 (length & 0xFF) */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_byteWrapNDEF2nd(JNIEnv *env, jclass cls, jbyteArray input)
{
	unsigned char o[7] = {0x00, 0xD6, 0x00, 0x00, 0x02, 0x00, 0x00};
	o[6] = input ? (*env)->GetArrayLength(env, input) : 0;
	return put(env, o, 7);
}

/* NDEF record D2, mime length, 4 (the 2-byte command plus the version bytes added on write), mime, command */
JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_NoDataCombine(JNIEnv *env, jclass cls, jbyteArray cmd, jbyteArray mime)
{
	buf c = get(env, cmd), m = get(env, mime);
	int n = 3 + m.n + c.n;
	unsigned char *o = malloc(n);
	o[0] = 0xD2; o[1] = m.n; o[2] = 4;
	memcpy(o + 3, m.b, m.n);
	memcpy(o + 3 + m.n, c.b, c.n);
	jbyteArray r = put(env, o, n);
	free(o); free(c.b); free(m.b);
	return r;
}

/* HMAC(key, a || b || ...) of up to 5 parts */
static void hmac_cat(buf key, buf *parts, int count, unsigned char out[32])
{
	int n = 0;
	for (int i = 0; i < count; i++)
		n += parts[i].n;
	unsigned char *msg = malloc(n + 1), *p = msg;
	for (int i = 0; i < count; i++) {
		memcpy(p, parts[i].b, parts[i].n);
		p += parts[i].n;
	}
	hmac(key, msg, n, out);
	free(msg);
}

static jbyteArray pairing(JNIEnv *env, jbyteArray code, jbyteArray randSim, jbyteArray appKey, jbyteArray orig, jbyteArray mime, jbyteArray time, jbyteArray mode)
{
	buf c = get(env, code), rs = get(env, randSim), ak = get(env, appKey);
	int base = (mime ? (*env)->GetArrayLength(env, mime) : 0) + 6;
	jbyteArray r = NULL;
	if (c.n >= base + 38) {
		unsigned char o[53], h[32];
		buf parts[5] = {{c.b + base + 1, 16}, {c.b + base + 17, 16}, get(env, orig), get(env, time), get(env, mode)};
		hmac_cat(ak, parts, 5, h);
		aes(rs, h, 16, o, 1);
		memcpy(o + 16, c.b + base + 1, 37);
		r = put(env, o, 53);
		for (int i = 2; i < 5; i++)
			free(parts[i].b);
	}
	free(c.b); free(rs.b); free(ak.b);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallPairingResponse(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray randSim, jbyteArray appKey, jbyteArray orig, jbyteArray mime, jbyteArray time, jbyteArray mode)
{
	return pairing(env, code, randSim, appKey, orig, mime, time, mode);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallPairingResponse08(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray randSim, jbyteArray appKey, jbyteArray orig, jbyteArray mime, jbyteArray time, jbyteArray mode)
{
	return pairing(env, code, randSim, appKey, orig, mime, time, mode);
}

/* HMAC(K, 16-byte challenge at off)[0..16]; K = AES_dec(key, keyArg) when sealed, else keyArg itself */
static jbyteArray auth(JNIEnv *env, jbyteArray code, jbyteArray randSim, jbyteArray keyArg, int off, int sealed)
{
	buf c = get(env, code), rs = get(env, randSim), ka = get(env, keyArg);
	jbyteArray r = NULL;
	if (c.n >= off + 16) {
		unsigned char k[32] = {0}, h[32];
		buf key = {k, 16};
		if (sealed)
			aes(rs, ka.b, ka.n < 16 ? ka.n : 16, k, 0);
		else
			memcpy(k, ka.b, ka.n < 16 ? ka.n : 16);
		hmac(key, c.b + off, 16, h);
		r = put(env, h, 16);
	}
	free(c.b); free(rs.b); free(ka.b);
	return r;
}

static int mimeLen(JNIEnv *env, jbyteArray mime)
{
	return mime ? (*env)->GetArrayLength(env, mime) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAuthResponse(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray randSim, jbyteArray sealedKey, jbyteArray mime)
{
	return auth(env, code, randSim, sealedKey, mimeLen(env, mime) + 39, 1);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallAuthResponseRegister(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray randSim, jbyteArray key, jbyteArray mime)
{
	return auth(env, code, randSim, key, mimeLen(env, mime) + 39, 0);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_bleCallAuthResponse(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray randSim, jbyteArray sealedKey, jbyteArray mime)
{
	return auth(env, code, randSim, sealedKey, 38, 1);
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallIPAResponse(JNIEnv *env, jclass cls, jbyteArray code, jbyteArray mime, jbyteArray authTime, jbyteArray orig, jbyteArray appKey, jbyteArray mode)
{
	buf c = get(env, code), ak = get(env, appKey);
	int base = mimeLen(env, mime) + 6;
	jbyteArray r = NULL;
	if (c.n >= base + 65) {
		unsigned char h[32];
		buf parts[5] = {{c.b + base + 17, 16}, {c.b + base + 49, 16}, get(env, orig), get(env, authTime), get(env, mode)};
		hmac_cat(ak, parts, 5, h);
		r = put(env, h, 16);
		for (int i = 2; i < 5; i++)
			free(parts[i].b);
	}
	free(c.b); free(ak.b);
	return r;
}

JNIEXPORT jbyteArray JNICALL Java_nfc_ndk_fun_NDKactivity_CallPairingIn(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jbyteArray c)
{
	buf key = get(env, a), parts[2] = {get(env, b), get(env, c)};
	unsigned char h[32];
	hmac_cat(key, parts, 2, h);
	free(key.b); free(parts[0].b); free(parts[1].b);
	return put(env, h, 32);
}
