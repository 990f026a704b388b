/*
 * Stand-in for the agent's native library SMagent and for the disk array's UTM LUN behind it,
 * for machines that have neither. It is not the real library.
 *
 * Devices are plain files in the directory named by the system property utm.devices; a handle is
 * the file's descriptor, and block n is the file's bytes n*512 to n*512+511. A write whose first
 * block starts with the UTM magic cookie is taken by the LUN itself: written anywhere but the
 * token last issued on that handle, it asks for a token; written to the token, it is a command,
 * whose reply is its own payload. All numbers in the UTM blocks are big-endian.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define BLOCK 512
#define MAX_HANDLES 1024

/* Byte offsets in the UTM blocks, as UTMDevice lays them out. */
#define WRITE_LENGTH_OFFSET       (33 * 4)
#define WRITE_HOST_TAG_OFFSET     (40 * 4)
#define WRITE_COMMAND_DATA_OFFSET (46 * 4)
#define READ_HOST_TAG_OFFSET      (8 * 4)
#define READ_UTM_STATUS_OFFSET    (10 * 4)
#define READ_DATA_LENGTH_OFFSET   (12 * 4)
#define READ_DATA_OFFSET          (13 * 4)
#define UTM_TOKEN_VALUE_OFFSET    (13 * 4)

#define UTM_COMPLETE     0
#define UTM_IN_PROGRESS  1
#define UTM_TOKEN_ISSUED 2

static const char UTM_MAGIC_COOKIE[] = "|MagicCookieEnablesfeaturesforRAIDManagement| "
                                       "|tnemeganaMDIARrofserutaefselbanEeikooCcigaM| "
                                       "UTM UTM UTM UTM    MTU MTU MTU MTU $";

/* What the LUN keeps for one handle: the token it issued and the command written to it. */
struct lun_state
{
    jlong token;          /* -1: none issued */
    int host_tag;
    int reads;            /* reads of the token since the command */
    unsigned char *reply;
    int reply_length;     /* -1: no command yet */
    int reply_position;
};

static struct lun_state states[MAX_HANDLES];

static void throw_io(JNIEnv *env, const char *what, const char *why)
{
    char message[1024];

    snprintf(message, sizeof message, "%s: %s", what, why);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

static void forget(int handle)
{
    free(states[handle].reply);
    memset(&states[handle], 0, sizeof states[handle]);
    states[handle].token = -1;
    states[handle].reply_length = -1;
}

static void put_int(unsigned char *buf, int offset, int value)
{
    buf[offset] = (unsigned char) (value >> 24);
    buf[offset + 1] = (unsigned char) (value >> 16);
    buf[offset + 2] = (unsigned char) (value >> 8);
    buf[offset + 3] = (unsigned char) value;
}

static int get_int(const unsigned char *buf, int offset)
{
    return (int) ((unsigned) buf[offset] << 24 | buf[offset + 1] << 16 | buf[offset + 2] << 8 | buf[offset + 3]);
}

/* The devices directory, from System.getProperty("utm.devices"); NULL when it is unset. */
static char *devices_directory(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
                                                             (*env)->NewStringUTF(env, "utm.devices"));
    const char *chars;
    char *directory;

    if (value == NULL)
    {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    directory = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return directory;
}

/* The paths of the regular files in the devices directory, sorted by name. */
static jobjectArray list_devices(JNIEnv *env)
{
    char *directory = devices_directory(env);
    struct dirent **names;
    char **paths;
    struct stat status;
    jobjectArray result;
    int count, found = 0, i;

    if (directory == NULL)
    {
        throw_io(env, "utm.devices", "the system property is not set");
        return NULL;
    }
    count = scandir(directory, &names, NULL, alphasort);
    if (count < 0)
    {
        throw_io(env, directory, strerror(errno));
        free(directory);
        return NULL;
    }
    paths = calloc(count + 1, sizeof *paths);
    for (i = 0; i < count; i++)
    {
        if (asprintf(&paths[found], "%s/%s", directory, names[i]->d_name) >= 0
            && stat(paths[found], &status) == 0 && S_ISREG(status.st_mode))
        {
            found++;
        }
        else
        {
            free(paths[found]);
            paths[found] = NULL;
        }
        free(names[i]);
    }
    free(names);
    free(directory);

    result = (*env)->NewObjectArray(env, found, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < found; i++)
    {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, paths[i]));
        free(paths[i]);
    }
    free(paths);
    return result;
}

static jint open_device(JNIEnv *env, jstring deviceName)
{
    const char *path = (*env)->GetStringUTFChars(env, deviceName, NULL);
    int handle = open(path, O_RDWR);

    if (handle < 0)
    {
        throw_io(env, path, strerror(errno));
    }
    else if (handle >= MAX_HANDLES)
    {
        close(handle);
        handle = -1;
        throw_io(env, path, "too many open devices");
    }
    else
    {
        forget(handle);
    }
    (*env)->ReleaseStringUTFChars(env, deviceName, path);
    return handle;
}

/* The bytes in blockCount blocks; -1, with an exception, when the array is shorter. */
static int size_of(JNIEnv *env, jbyteArray buf, jint blockCount)
{
    if (blockCount < 0 || (*env)->GetArrayLength(env, buf) < blockCount * BLOCK)
    {
        throw_io(env, "UTM stand-in", "the buffer is shorter than the blocks asked for");
        return -1;
    }
    return blockCount * BLOCK;
}

/* The LUN's reply to a read of the token it issued for a command. */
static void reply_block(struct lun_state *state, unsigned char *data, int size)
{
    int length;

    if (state->reads == 0)
    {
        put_int(data, READ_HOST_TAG_OFFSET, state->host_tag);
        put_int(data, READ_UTM_STATUS_OFFSET, UTM_IN_PROGRESS);
    }
    else if (state->reads == 1)
    {
        length = state->reply_length < BLOCK - READ_DATA_OFFSET ? state->reply_length : BLOCK - READ_DATA_OFFSET;
        put_int(data, READ_HOST_TAG_OFFSET, state->host_tag);
        put_int(data, READ_UTM_STATUS_OFFSET, UTM_COMPLETE);
        put_int(data, READ_DATA_LENGTH_OFFSET, state->reply_length);
        memcpy(data + READ_DATA_OFFSET, state->reply, length);
        state->reply_position = length;
    }
    else
    {
        length = state->reply_length - state->reply_position;
        length = length < size ? length : size;
        memcpy(data, state->reply + state->reply_position, length);
        state->reply_position += length;
    }
    state->reads++;
}

/* A block with the magic cookie, written to the LUN. */
static void utm_write(JNIEnv *env, int handle, jlong lba, const unsigned char *data, int size)
{
    struct lun_state *state = &states[handle];
    unsigned char reply[BLOCK];
    int length;

    if (lba != state->token)
    {
        forget(handle);
        state->token = lba + 1;
        memset(reply, 0, sizeof reply);
        put_int(reply, READ_UTM_STATUS_OFFSET, UTM_TOKEN_ISSUED);
        put_int(reply, UTM_TOKEN_VALUE_OFFSET, (int) state->token);
        if (pwrite(handle, reply, BLOCK, lba * BLOCK) != BLOCK)
        {
            throw_io(env, "UTM token request", strerror(errno));
        }
        return;
    }
    length = data[WRITE_LENGTH_OFFSET] << 8 | data[WRITE_LENGTH_OFFSET + 1];
    if (length > size - WRITE_COMMAND_DATA_OFFSET)
    {
        length = size - WRITE_COMMAND_DATA_OFFSET;
    }
    free(state->reply);
    state->reply = malloc(length + 1);
    memcpy(state->reply, data + WRITE_COMMAND_DATA_OFFSET, length);
    state->reply_length = length;
    state->reply_position = 0;
    state->reads = 0;
    state->host_tag = get_int(data, WRITE_HOST_TAG_OFFSET);
}

JNIEXPORT jobjectArray JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates(JNIEnv *env, jclass cls)
{
    return list_devices(env);
}

JNIEXPORT jobjectArray JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices(JNIEnv *env, jclass cls)
{
    return list_devices(env);
}

JNIEXPORT jint JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(JNIEnv *env, jobject self, jstring deviceName)
{
    return open_device(env, deviceName);
}

JNIEXPORT jint JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeOpenx(JNIEnv *env, jobject self, jstring deviceName)
{
    return open_device(env, deviceName);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeClose(JNIEnv *env, jobject self, jint handle)
{
    if (handle >= 0 && handle < MAX_HANDLES)
    {
        close(handle);
        forget(handle);
    }
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeRead(JNIEnv *env, jobject self, jint handle, jlong lba,
                                                 jbyteArray buf, jint blockCount)
{
    int size = size_of(env, buf, blockCount);
    struct lun_state *state = handle >= 0 && handle < MAX_HANDLES ? &states[handle] : NULL;
    unsigned char *data;

    if (size < 0)
    {
        return;
    }
    data = calloc(size + 1, 1);
    if (state != NULL && state->reply_length >= 0 && lba == state->token)
    {
        reply_block(state, data, size);
    }
    else if (pread(handle, data, size, lba * BLOCK) < 0)
    {
        throw_io(env, "read", strerror(errno));
        free(data);
        return;
    }
    (*env)->SetByteArrayRegion(env, buf, 0, size, (jbyte *) data);
    free(data);
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeWrite(JNIEnv *env, jobject self, jint handle, jlong lba,
                                                  jbyteArray buf, jint blockCount)
{
    int size = size_of(env, buf, blockCount);
    unsigned char *data;

    if (size < 0)
    {
        return;
    }
    data = malloc(size + 1);
    (*env)->GetByteArrayRegion(env, buf, 0, size, (jbyte *) data);
    if (handle >= 0 && handle < MAX_HANDLES && size >= BLOCK
        && memcmp(data, UTM_MAGIC_COOKIE, strlen(UTM_MAGIC_COOKIE)) == 0)
    {
        utm_write(env, handle, lba, data, size);
    }
    else if (pwrite(handle, data, size, lba * BLOCK) != size)
    {
        throw_io(env, "write", strerror(errno));
    }
    free(data);
}

JNIEXPORT jstring JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeGetOSNameForLUN(JNIEnv *env, jobject self, jint lunId,
                                                            jstring targetName, jstring deviceIf)
{
    char *directory = devices_directory(env);
    const char *target;
    char *path = NULL;
    jstring result = NULL;

    if (directory == NULL)
    {
        return NULL;
    }
    target = (*env)->GetStringUTFChars(env, targetName, NULL);
    if (asprintf(&path, "%s/%s-%d", directory, target, (int) lunId) >= 0 && access(path, F_OK) == 0)
    {
        result = (*env)->NewStringUTF(env, path);
    }
    (*env)->ReleaseStringUTFChars(env, targetName, target);
    free(path);
    free(directory);
    return result;
}

JNIEXPORT void JNICALL
Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry(JNIEnv *env, jobject self, jint handle,
                                                          jbyteArray cdb, jbyteArray buf, jint maxBytes)
{
    /* Standard INQUIRY data: peripheral device type 0, version, response format 2, additional
     * length 31, then vendor, product and revision. */
    unsigned char inquiry[36] = { 0, 0, 5, 2, 31 };
    jsize length = (*env)->GetArrayLength(env, buf);

    memcpy(inquiry + 8, "STANDIN UTM LUN STAND-IN 0001", 28);
    (*env)->SetByteArrayRegion(env, buf, 0, length < 36 ? length : 36, (jbyte *) inquiry);
}
