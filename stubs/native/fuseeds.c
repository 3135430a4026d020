/*
 * Stand-in for the JNI libraries "fuse" and "fuseeds" of a rooted device, which these machines
 * lack. The Maven build compiles this file twice: with EDS_FUSE_JNI as libfuseeds
 * (FuseMountIFS's four native methods) and without it as an empty libfuse.
 *
 * It does not talk to the kernel. The eds-setup stand-in answers fuse_init by writing, at the
 * socket path it was given, the path of the mount record it keeps in its folder; receiving the
 * channel reads that answer. startFs returns once the record is gone, i.e. once the mount point
 * has been unmounted. FUSE requests are not served from here: tests call FuseMountIFS's upcalls
 * the way the native side does (getCurrentThreadFuse, then the instance callbacks).
 */
#ifdef EDS_FUSE_JNI
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_HANDLES 4096
#define POLL_USEC 20000
#define RECEIVE_TIMEOUT_USEC 20000000

static char *sockets[MAX_HANDLES];  /* socket path per receiving handle */
static char *records[MAX_HANDLES];  /* mount record path per channel */
static int next_socket, next_channel;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int add(char **table, int *next, const char *value)
{
	int h = -1;
	pthread_mutex_lock(&lock);
	if(*next < MAX_HANDLES)
	{
		h = (*next)++;
		table[h] = strdup(value);
	}
	pthread_mutex_unlock(&lock);
	return h;
}

static const char *get(char **table, int h)
{
	const char *res = NULL;
	pthread_mutex_lock(&lock);
	if(h >= 0 && h < MAX_HANDLES)
		res = table[h];
	pthread_mutex_unlock(&lock);
	return res;
}

static jfieldID fuse_ptr_field(JNIEnv *env, jobject self)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	return (*env)->GetFieldID(env, cls, "_fusePtr", "J");
}

JNIEXPORT jint JNICALL Java_com_brinetro_eds_fs_fuse_FuseMountIFS_initRecvSocket(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int h;
	if(p == NULL)
		return -1;
	h = add(sockets, &next_socket, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return h;
}

/* Waits for the helper's answer: one line naming the mount record. */
JNIEXPORT jint JNICALL Java_com_brinetro_eds_fs_fuse_FuseMountIFS_receiveChannel(JNIEnv *env, jobject self, jint handle)
{
	const char *path = get(sockets, handle);
	char line[4096];
	long waited;
	if(path == NULL)
		return -1;
	for(waited = 0; waited < RECEIVE_TIMEOUT_USEC; waited += POLL_USEC)
	{
		FILE *f = fopen(path, "r");
		if(f != NULL)
		{
			char *got = fgets(line, sizeof line, f);
			fclose(f);
			if(got != NULL && strchr(line, '\n') != NULL)
			{
				*strchr(line, '\n') = 0;
				/* An empty answer: the helper failed and sent no channel. */
				return line[0] ? add(records, &next_channel, line) : -1;
			}
		}
		usleep(POLL_USEC);
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_com_brinetro_eds_fs_fuse_FuseMountIFS_attachToChannel(JNIEnv *env, jobject self, jint channel, jint fsId)
{
	if(get(records, channel) == NULL || fsId <= 0)
		return -1;
	(*env)->SetLongField(env, self, fuse_ptr_field(env, self), (jlong) channel + 1);
	return 0;
}

/* Serves until the mount record disappears (unmount_path), then returns 0. */
JNIEXPORT jint JNICALL Java_com_brinetro_eds_fs_fuse_FuseMountIFS_startFs(JNIEnv *env, jobject self)
{
	jlong ptr = (*env)->GetLongField(env, self, fuse_ptr_field(env, self));
	const char *record = get(records, (int) ptr - 1);
	if(record == NULL)
		return -1;
	while(access(record, F_OK) == 0)
		usleep(POLL_USEC);
	return 0;
}
#endif
