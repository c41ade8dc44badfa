/*
 * Native part of com.raldadex.Crypt4AllLite.NativeLib, built against OpenSSL's libcrypto.
 *
 * AESFile encrypts or decrypts a whole file with AES-256-GCM. The key is PBKDF2-HMAC-SHA256 over
 * the password followed by the token, with a random salt. File format:
 *   "AES", version byte 1, 16-byte salt, 12-byte IV, ciphertext, 16-byte GCM tag;
 * the 32 header bytes are authenticated too, so a wrong password or a damaged file is detected.
 * ZeroFile overwrites a file with zero bytes, flushes it to disk and deletes it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define PACKAGE_NAME "com.raldadex.Crypt4AllLite"
#define FORMAT_VERSION 1
#define MAGIC_LEN 4
#define SALT_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define HEADER_LEN (MAGIC_LEN + SALT_LEN + IV_LEN)
#define KEY_LEN 32
#define ITERATIONS 100000
#define CHUNK 65536

/* Result codes, as Crypt4AllLite.showReport maps them. */
enum { DONE = 0, WRONG_PACKAGE = 1, BAD_ARGUMENT = 2, CRYPT_FAILED = 3, MALLOC_FAILED = 4,
	CALLOC_FAILED = 6, EMPTY_INPUT = 7, NOT_ENCRYPTED = 8, NOT_DELETED = 9 };

static const unsigned char MAGIC[MAGIC_LEN] = { 'A', 'E', 'S', FORMAT_VERSION };

/* Overwrites the file with zeros, flushes it to disk and deletes it. Returns 0 when it is gone. */
static int zero_file(const char *path)
{
	int wiped = 0;
	FILE *file = fopen(path, "r+b");

	if (file != NULL) {
		static const unsigned char zeros[CHUNK];
		long left = -1;
		if (fseek(file, 0, SEEK_END) == 0 && (left = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0) {
			while (left > 0) {
				size_t n = left < CHUNK ? (size_t) left : CHUNK;
				if (fwrite(zeros, 1, n, file) != n)
					break;
				left -= (long) n;
			}
		}
		wiped = left == 0 && fflush(file) == 0 && fsync(fileno(file)) == 0;
		if (fclose(file) != 0)
			wiped = 0;
	}
	if (wiped)
		unlink(path);
	return access(path, F_OK) == 0;
}

static int derive_key(const char *password, const char *token, const unsigned char *salt, unsigned char *key)
{
	size_t password_len = strlen(password), token_len = strlen(token);
	char *secret = malloc(password_len + token_len + 1);
	int ok;

	if (secret == NULL)
		return MALLOC_FAILED;
	memcpy(secret, password, password_len);
	memcpy(secret + password_len, token, token_len);
	ok = PKCS5_PBKDF2_HMAC(secret, (int) (password_len + token_len), salt, SALT_LEN, ITERATIONS, EVP_sha256(), KEY_LEN, key);
	OPENSSL_cleanse(secret, password_len + token_len);
	free(secret);
	return ok ? DONE : CRYPT_FAILED;
}

/* Runs the cipher over the input into the output; the output is removed unless the run succeeds. */
static int crypt_file(int encrypt, const char *token, const char *password, const char *in_path, const char *out_path)
{
	unsigned char header[HEADER_LEN], key[KEY_LEN], tag[TAG_LEN];
	unsigned char *in_buf = NULL, *out_buf = NULL;
	FILE *in, *out = NULL;
	EVP_CIPHER_CTX *ctx = NULL;
	long size, left = 0;
	int result = CRYPT_FAILED, len;

	in = fopen(in_path, "rb");
	if (in == NULL)
		return CRYPT_FAILED;
	if (fseek(in, 0, SEEK_END) != 0 || (size = ftell(in)) < 0 || fseek(in, 0, SEEK_SET) != 0)
		goto end;
	if (size == 0) {
		result = EMPTY_INPUT;
		goto end;
	}
	if (encrypt) {
		memcpy(header, MAGIC, MAGIC_LEN);
		if (RAND_bytes(header + MAGIC_LEN, SALT_LEN + IV_LEN) != 1)
			goto end;
	} else {
		if (fread(header, 1, MAGIC_LEN, in) != MAGIC_LEN || memcmp(header, MAGIC, MAGIC_LEN) != 0) {
			result = NOT_ENCRYPTED;
			goto end;
		}
		left = size - HEADER_LEN - TAG_LEN;
		if (left < 0 || fread(header + MAGIC_LEN, 1, SALT_LEN + IV_LEN, in) != SALT_LEN + IV_LEN)
			goto end;
	}
	if ((in_buf = malloc(CHUNK)) == NULL) {
		result = MALLOC_FAILED;
		goto end;
	}
	if ((out_buf = calloc(CHUNK + TAG_LEN, 1)) == NULL) {
		result = CALLOC_FAILED;
		goto end;
	}
	if ((result = derive_key(password, token, header + MAGIC_LEN, key)) != DONE)
		goto end;
	result = CRYPT_FAILED;
	if ((ctx = EVP_CIPHER_CTX_new()) == NULL
			|| EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, header + MAGIC_LEN + SALT_LEN, encrypt) != 1
			|| EVP_CipherUpdate(ctx, NULL, &len, header, HEADER_LEN) != 1)
		goto end;
	if ((out = fopen(out_path, "wb")) == NULL)
		goto end;
	if (encrypt && fwrite(header, 1, HEADER_LEN, out) != HEADER_LEN)
		goto end;
	for (;;) {
		size_t want = encrypt || left > CHUNK ? CHUNK : (size_t) left;
		size_t n = want > 0 ? fread(in_buf, 1, want, in) : 0;
		if (n == 0)
			break;
		if (!encrypt)
			left -= (long) n;
		if (EVP_CipherUpdate(ctx, out_buf, &len, in_buf, (int) n) != 1 || fwrite(out_buf, 1, (size_t) len, out) != (size_t) len)
			goto end;
	}
	if (ferror(in) || left != 0)
		goto end;
	if (encrypt) {
		if (EVP_CipherFinal_ex(ctx, out_buf, &len) != 1 || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag) != 1
				|| fwrite(tag, 1, TAG_LEN, out) != TAG_LEN)
			goto end;
	} else {
		if (fread(tag, 1, TAG_LEN, in) != TAG_LEN || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag) != 1
				|| EVP_CipherFinal_ex(ctx, out_buf, &len) != 1)
			goto end;
	}
	result = DONE;
end:
	if (out != NULL && fclose(out) != 0)
		result = CRYPT_FAILED;
	if (out != NULL && result != DONE)
		unlink(out_path);
	OPENSSL_cleanse(key, KEY_LEN);
	EVP_CIPHER_CTX_free(ctx);
	free(in_buf);
	free(out_buf);
	fclose(in);
	return result;
}

static int is_own_package(JNIEnv *env, jobject self, jstring argument)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getPackageName", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring name;
	const char *chars;
	int same;

	if (method == NULL || (name = (*env)->CallObjectMethod(env, self, method, argument)) == NULL || (*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	chars = (*env)->GetStringUTFChars(env, name, NULL);
	same = chars != NULL && strcmp(chars, PACKAGE_NAME) == 0;
	if (chars != NULL)
		(*env)->ReleaseStringUTFChars(env, name, chars);
	return same;
}

/* Arguments in the order Crypt4AllLite passes them: mode, token, password, input, output, delete flag. */
JNIEXPORT jint JNICALL Java_com_raldadex_Crypt4AllLite_NativeLib_AESFile(JNIEnv *env, jobject self, jstring mode,
		jstring token, jstring password, jstring input, jstring output, jstring delete_flag)
{
	jstring strings[6] = { mode, token, password, input, output, delete_flag };
	const char *chars[6] = { NULL };
	int result = BAD_ARGUMENT, i, count;

	if (!is_own_package(env, self, mode))
		return WRONG_PACKAGE;
	for (count = 0; count < 6; count++)
		if (strings[count] == NULL || (chars[count] = (*env)->GetStringUTFChars(env, strings[count], NULL)) == NULL)
			break;
	if (count == 6 && (strcmp(chars[0], "ENC") == 0 || strcmp(chars[0], "DEC") == 0)) {
		result = crypt_file(strcmp(chars[0], "ENC") == 0, chars[1], chars[2], chars[3], chars[4]);
		if (result == DONE && strcmp(chars[5], "*") == 0 && zero_file(chars[3]) != 0)
			result = NOT_DELETED;
	}
	for (i = 0; i < count; i++)
		(*env)->ReleaseStringUTFChars(env, strings[i], chars[i]);
	return result;
}

JNIEXPORT jint JNICALL Java_com_raldadex_Crypt4AllLite_NativeLib_ZeroFile(JNIEnv *env, jobject self, jstring input)
{
	const char *path;
	int result;

	if (input == NULL || (path = (*env)->GetStringUTFChars(env, input, NULL)) == NULL)
		return BAD_ARGUMENT;
	result = zero_file(path);
	(*env)->ReleaseStringUTFChars(env, input, path);
	return result;
}
