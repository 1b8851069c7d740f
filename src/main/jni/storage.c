/*
 * libstorage: the native file I/O that StorageWorkload times.
 *
 * Sizes come in KB (1024 bytes); a file of fileSize KB is fileSize / blockSize blocks of blockSize KB.
 * The timed functions return the speed in KB/s, or a negative value on error. Reads and writes go
 * around the page cache with O_DIRECT where the file system allows it (else the file's cached pages
 * are dropped first); a write run ends with fsync, so its time includes reaching storage.
 * Progress (0-100 per run) goes to StorageWorkload.showProgress, messages to
 * StorageWorkload.printMessageFromNative.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define KB 1024L
#define ALIGN 4096

static void message(JNIEnv *env, jobject self, const char *what, const char *path)
{
	char text[512];
	snprintf(text, sizeof text, "%s %s: %s", what, path, strerror(errno));
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID mid = (*env)->GetMethodID(env, cls, "printMessageFromNative", "(Ljava/lang/String;)V");
	jstring jtext = (*env)->NewStringUTF(env, text);
	if (mid != NULL)
		(*env)->CallVoidMethod(env, self, mid, jtext);
	(*env)->DeleteLocalRef(env, jtext);
	(*env)->DeleteLocalRef(env, cls);
}

static void progress(JNIEnv *env, jobject self, long done, long total, int *last)
{
	int percent = (int) (done * 100 / total);
	if (percent == *last)
		return;
	*last = percent;
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID mid = (*env)->GetMethodID(env, cls, "showProgress", "(I)V");
	if (mid != NULL)
		(*env)->CallVoidMethod(env, self, mid, percent);
	(*env)->DeleteLocalRef(env, cls);
}

static double now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double speed(long blocks, jint blockSize, double seconds)
{
	if (seconds <= 0)
		seconds = 1e-9;
	return blocks * (double) blockSize / seconds;
}

/* A block-aligned buffer (O_DIRECT needs one) filled with data that does not compress. */
static char *block_buffer(jint blockSize)
{
	void *buf;
	if (blockSize <= 0 || posix_memalign(&buf, ALIGN, blockSize * KB) != 0)
		return NULL;
	unsigned int seed = (unsigned int) time(NULL);
	for (long i = 0; i < blockSize * KB; i++)
		((char *) buf)[i] = (char) rand_r(&seed);
	return buf;
}

/*
 * Opens with O_DIRECT, or without it where the file system does not allow it (dropping the file's
 * cached pages, so reads still come from storage).
 */
static int open_uncached(const char *path, int flags)
{
	int fd = open(path, flags | O_DIRECT, 0600);
	if (fd < 0 && errno == EINVAL) {
		fd = open(path, flags, 0600);
		if (fd >= 0)
			posix_fadvise(fd, 0, 0, POSIX_FADV_DONTNEED);
	}
	return fd;
}

/* Writes or reads the given blocks (in order when order is NULL); returns KB/s or -1. */
static double run(JNIEnv *env, jobject self, jstring jpath, jint blockSize, jint fileSize,
		jintArray jorder, int write)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	long blocks = blockSize > 0 ? fileSize / blockSize : 0;
	jint *order = jorder != NULL ? (*env)->GetIntArrayElements(env, jorder, NULL) : NULL;
	if (jorder != NULL)
		blocks = (*env)->GetArrayLength(env, jorder);
	char *buf = block_buffer(blockSize);
	double result = -1;
	int fd = -1, last = -1;
	if (buf == NULL || blocks <= 0) {
		errno = EINVAL;
		message(env, self, "Bad block or file size for", path);
		goto out;
	}
	if (write) {
		fd = open_uncached(path, O_WRONLY | O_CREAT | (order == NULL ? O_TRUNC : 0));
		if (fd >= 0 && order != NULL && ftruncate(fd, fileSize * KB) != 0) {
			close(fd);
			fd = -1;
		}
	} else {
		fd = open_uncached(path, O_RDONLY);
	}
	if (fd < 0) {
		message(env, self, "Cannot open", path);
		goto out;
	}
	double start = now();
	for (long i = 0; i < blocks; i++) {
		long block = order != NULL ? order[i] : i;
		if (block < 0 || block >= fileSize / blockSize) {
			errno = EINVAL;
			message(env, self, "Block number out of the file", path);
			goto out;
		}
		off_t offset = block * blockSize * KB;
		ssize_t n = write ? pwrite(fd, buf, blockSize * KB, offset) : pread(fd, buf, blockSize * KB, offset);
		if (n != blockSize * KB) {
			if (n >= 0)
				errno = EIO;
			message(env, self, write ? "Cannot write" : "Cannot read", path);
			goto out;
		}
		progress(env, self, i + 1, blocks, &last);
		if ((*env)->ExceptionCheck(env))
			goto out; /* thrown by showProgress: it reaches the caller */
	}
	if (write && fsync(fd) != 0) {
		message(env, self, "Cannot sync", path);
		goto out;
	}
	result = speed(blocks, blockSize, now() - start);
out:
	if (fd >= 0)
		close(fd);
	if (write && fd >= 0)
		unlink(path);
	free(buf);
	if (order != NULL)
		(*env)->ReleaseIntArrayElements(env, jorder, order, JNI_ABORT);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}

JNIEXPORT jdouble JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_sequentialWriteFile(
		JNIEnv *env, jobject self, jstring path, jint blockSize, jint fileSize)
{
	return run(env, self, path, blockSize, fileSize, NULL, 1);
}

JNIEXPORT jdouble JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_sequentialReadFile(
		JNIEnv *env, jobject self, jstring path, jint blockSize, jint fileSize)
{
	return run(env, self, path, blockSize, fileSize, NULL, 0);
}

JNIEXPORT jdouble JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_randomWriteFile(
		JNIEnv *env, jobject self, jstring path, jint blockSize, jint fileSize, jintArray blocks)
{
	return run(env, self, path, blockSize, fileSize, blocks, 1);
}

JNIEXPORT jdouble JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_randomReadFile(
		JNIEnv *env, jobject self, jstring path, jint blockSize, jint fileSize, jintArray blocks)
{
	return run(env, self, path, blockSize, fileSize, blocks, 0);
}

/* Writes the file to be read: fileSize KB of data, synced to storage. Returns 0 or -1. */
JNIEXPORT jint JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_initFile(
		JNIEnv *env, jobject self, jstring jpath, jint fileSize)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char *buf = block_buffer(1);
	int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
	int result = -1;
	if (fd < 0 || buf == NULL) {
		message(env, self, "Cannot create", path);
		goto out;
	}
	for (long i = 0; i < fileSize; i++) {
		if (write(fd, buf, KB) != KB) {
			message(env, self, "Cannot write", path);
			goto out;
		}
	}
	result = fsync(fd) == 0 ? 0 : -1;
out:
	if (fd >= 0)
		close(fd);
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}

/* Drops the file's pages from the page cache after syncing it. Returns 0 or -1. */
JNIEXPORT jint JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_clearMemory(
		JNIEnv *env, jobject self, jstring jpath, jint blockSize, jint fileSize)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int fd = open(path, O_RDONLY);
	int result = -1;
	if (fd >= 0) {
		result = fdatasync(fd) == 0 && posix_fadvise(fd, 0, fileSize * KB, POSIX_FADV_DONTNEED) == 0 ? 0 : -1;
		close(fd);
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}

/*
 * Whether the file system under path allows O_DIRECT: writes one block to a probe file next to
 * path with O_DIRECT. Returns 0 if it does, -1 if not.
 */
JNIEXPORT jint JNICALL Java_com_nornetec_hasapiko_storagetest_StorageWorkload_checkODirectAvailableOnExternalStorage(
		JNIEnv *env, jobject self, jstring jpath, jint blockSize, jint fileSize)
{
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char probe[4096];
	snprintf(probe, sizeof probe, "%s.odirect", path);
	char *buf = block_buffer(blockSize);
	int result = -1;
	int fd = open(probe, O_WRONLY | O_CREAT | O_TRUNC | O_DIRECT, 0600);
	if (fd >= 0) {
		if (buf != NULL && write(fd, buf, blockSize * KB) == blockSize * KB)
			result = 0;
		close(fd);
		unlink(probe);
	}
	if (result < 0)
		message(env, self, "No O_DIRECT for", path);
	free(buf);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}
