/*
 * Stand-in for the lamp maker's native protocol library (libpelletia-jni behind
 * com.mivato.ELBtBridge). It is NOT the real library: the maker's code can't be had, so this
 * is a plain protocol of its own, written from the Java callers, for tests and the host example.
 *
 * Frames, both ways: command byte, length byte (of the data), data.
 * Data fields: a string is its length byte then its bytes (null counts as empty), an int is
 * 4 bytes little-endian, a MAC is its 6 bytes (hex digit pairs of the text, any case).
 *
 * Phone -> lamp (data = the arguments in order):
 *   0x0a setMeshNet2(mac, n)            mac, int
 *   0x0b setTlDevAddrData(mac, addr)    mac, int
 *   0x0c setTlLoginData(name, pwd, mac) string, string, mac
 *   0x04/0x05/0x06 setTlAddData(mac, part 0/1/2, name, pwd, ltk)   mac, string (name/pwd/ltk)
 *   0x21 setup packet (getSetSSIDPck)   the five initSetSSID arguments: 3 strings, int, string
 *   0x20 initSetSSID's own packet       2 bytes: setup data length, sum of setup data bytes
 * Lamp -> phone (read back from the characteristic):
 *   0x0d 06 mac   login accepted: rspTlLogin gives 1 when mac is the lamp's, else 0
 *   0x07 06 mac   device added:   rspTlAdd gives 1 when mac is the lamp's, else 0
 *   0x22 01 s     setup status:   procSetSSID gives s as a signed byte, 0 (busy), 2 (send the
 *                 setup packet) or 0xfe (-2, lamp refused); other s give -1
 *   0x23 n s id   setup result:   procSetSSID gives 1; getSetSSIDUUID gives "<id in hex> <s>"
 *                 (s 1 = joined, 2 = failed, other = still connecting)
 *   anything else (own packets read back, short frames): 0 for login/add, -1 for procSetSSID.
 * encPkt/decPkt: XOR with the MAC bytes of the first argument, so each undoes the other.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

typedef struct {
	unsigned char b[2 + 255];
	int n;		/* data length, -1 once it no longer fits */
} frame;

static frame setup;	/* the setup packet of the current SETSSID job */
static char ssid_result[2 * 255 + 8];

static void begin(frame *f, int cmd)
{
	f->b[0] = (unsigned char)cmd;
	f->n = 0;
}

static void put(frame *f, const void *p, int len)
{
	if (f->n < 0 || f->n + len > 255) {
		f->n = -1;
		return;
	}
	memcpy(f->b + 2 + f->n, p, len);
	f->n += len;
}

static void put_int(frame *f, int v)
{
	unsigned char le[4] = { v, v >> 8, v >> 16, v >> 24 };
	put(f, le, 4);
}

static void put_str(JNIEnv *env, frame *f, jstring s)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
	int len = strlen(c);
	unsigned char l = len;

	if (len > 255)
		f->n = -1;
	put(f, &l, 1);
	put(f, c, len);
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

/* hex digit pairs of the text, other characters skipped; returns the count */
static int mac_bytes(JNIEnv *env, jstring s, unsigned char *out, int max)
{
	const char *c;
	int i, n = 0, half = -1;

	memset(out, 0, max);
	if (!s)
		return 0;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	for (i = 0; c[i] && n < max; i++) {
		int d;
		if (c[i] >= '0' && c[i] <= '9')
			d = c[i] - '0';
		else if (c[i] >= 'a' && c[i] <= 'f')
			d = c[i] - 'a' + 10;
		else if (c[i] >= 'A' && c[i] <= 'F')
			d = c[i] - 'A' + 10;
		else
			continue;
		if (half < 0) {
			half = d;
		} else {
			out[n++] = half << 4 | d;
			half = -1;
		}
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
	return n;
}

static void put_mac(JNIEnv *env, frame *f, jstring mac)
{
	unsigned char m[6];

	mac_bytes(env, mac, m, 6);
	put(f, m, 6);
}

static jbyteArray finish(JNIEnv *env, frame *f)
{
	jbyteArray a;

	if (f->n < 0)
		return NULL;
	f->b[1] = f->n;
	a = (*env)->NewByteArray(env, f->n + 2);
	(*env)->SetByteArrayRegion(env, a, 0, f->n + 2, (const jbyte *)f->b);
	return a;
}

/* copies up to max bytes of a, returns the array's length (0 for null) */
static int get_bytes(JNIEnv *env, jbyteArray a, unsigned char *out, int max)
{
	int len;

	if (!a)
		return 0;
	len = (*env)->GetArrayLength(env, a);
	(*env)->GetByteArrayRegion(env, a, 0, len < max ? len : max, (jbyte *)out);
	return len;
}

/* reply 'cmd 06 mac' from the lamp whose MAC is given */
static int mac_reply(JNIEnv *env, jstring mac, jbyteArray pkt, int cmd)
{
	unsigned char p[8], m[6];

	if (get_bytes(env, pkt, p, 8) < 8 || p[0] != cmd || p[1] != 6)
		return 0;
	mac_bytes(env, mac, m, 6);
	return memcmp(p + 2, m, 6) == 0 ? 1 : 0;
}

static jbyteArray xor_mac(JNIEnv *env, jstring mac, jbyteArray data)
{
	unsigned char k[6];
	int i, n, len;
	jbyte *d;
	jbyteArray out;

	n = mac_bytes(env, mac, k, 6);
	len = (*env)->GetArrayLength(env, data);
	out = (*env)->NewByteArray(env, len);
	d = (*env)->GetByteArrayElements(env, out, NULL);
	(*env)->GetByteArrayRegion(env, data, 0, len, d);
	for (i = 0; n > 0 && i < len; i++)
		d[i] ^= k[i % n];
	(*env)->ReleaseByteArrayElements(env, out, d, 0);
	return out;
}

/* element i = byte i of the manufacturer data handed over (the company ID is bytes 0-1) */
JNIEXPORT jint JNICALL Java_com_mivato_ELBtBridge_manuElem(JNIEnv *env, jobject thiz,
		jbyteArray rec, jint i)
{
	jbyte v;

	if (i < 0 || i >= (*env)->GetArrayLength(env, rec))
		return 0;
	(*env)->GetByteArrayRegion(env, rec, i, 1, &v);
	return v & 0xff;
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_setMeshNet2(JNIEnv *env, jobject thiz,
		jstring mac, jint n)
{
	frame f;

	begin(&f, 0x0a);
	put_mac(env, &f, mac);
	put_int(&f, n);
	return finish(env, &f);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_setTlDevAddrData(JNIEnv *env,
		jobject thiz, jstring mac, jint addr)
{
	frame f;

	begin(&f, 0x0b);
	put_mac(env, &f, mac);
	put_int(&f, addr);
	return finish(env, &f);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_setTlLoginData(JNIEnv *env,
		jobject thiz, jstring name, jstring pwd, jstring mac)
{
	frame f;

	begin(&f, 0x0c);
	put_str(env, &f, name);
	put_str(env, &f, pwd);
	put_mac(env, &f, mac);
	return finish(env, &f);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_setTlAddData(JNIEnv *env, jobject thiz,
		jstring mac, jint part, jstring name, jstring pwd, jstring ltk)
{
	frame f;

	if (part < 0 || part > 2)
		return NULL;
	begin(&f, 0x04 + part);
	put_mac(env, &f, mac);
	put_str(env, &f, part == 0 ? name : part == 1 ? pwd : ltk);
	return finish(env, &f);
}

JNIEXPORT jint JNICALL Java_com_mivato_ELBtBridge_rspTlLogin(JNIEnv *env, jobject thiz,
		jstring mac, jbyteArray pkt)
{
	return mac_reply(env, mac, pkt, 0x0d);
}

JNIEXPORT jint JNICALL Java_com_mivato_ELBtBridge_rspTlAdd(JNIEnv *env, jobject thiz,
		jstring mac, jbyteArray pkt)
{
	return mac_reply(env, mac, pkt, 0x07);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_encPkt(JNIEnv *env, jobject thiz,
		jstring mac, jbyteArray data)
{
	return xor_mac(env, mac, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_decPkt(JNIEnv *env, jobject thiz,
		jstring mac, jbyteArray pkt)
{
	return xor_mac(env, mac, pkt);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_initSetSSID(JNIEnv *env, jobject thiz,
		jstring a, jstring b, jstring c, jint ip, jstring d)
{
	frame f;
	int i, sum = 0;

	ssid_result[0] = 0;
	begin(&setup, 0x21);
	put_str(env, &setup, a);
	put_str(env, &setup, b);
	put_str(env, &setup, c);
	put_int(&setup, ip);
	put_str(env, &setup, d);
	if (setup.n < 0)
		return NULL;
	for (i = 0; i < setup.n; i++)
		sum += setup.b[2 + i];
	begin(&f, 0x20);
	f.b[2] = setup.n;
	f.b[3] = sum;
	f.n = 2;
	return finish(env, &f);
}

JNIEXPORT jbyteArray JNICALL Java_com_mivato_ELBtBridge_getSetSSIDPck(JNIEnv *env, jobject thiz)
{
	return finish(env, &setup);
}

JNIEXPORT jint JNICALL Java_com_mivato_ELBtBridge_procSetSSID(JNIEnv *env, jobject thiz,
		jbyteArray rsp)
{
	unsigned char p[2 + 255];
	int i, len = get_bytes(env, rsp, p, sizeof(p));

	if (len < 3 || p[1] < 1 || 2 + p[1] > len)
		return -1;
	if (p[0] == 0x22) {
		signed char s = p[2];
		return s == 0 || s == 2 || s == -2 ? s : -1;
	}
	if (p[0] != 0x23)
		return -1;
	for (i = 3; i < 2 + p[1]; i++)
		sprintf(ssid_result + 2 * (i - 3), "%02x", p[i]);
	sprintf(ssid_result + 2 * (i - 3), " %d", p[2]);
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_mivato_ELBtBridge_getSetSSIDUUID(JNIEnv *env, jobject thiz)
{
	return (*env)->NewStringUTF(env, ssid_result);
}
