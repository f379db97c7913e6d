/*
 * Natives of AShMem: the shared memory that the notes app draws into, bound either as a
 * SharedMemory with its mapped direct buffer, or (legacy) as a file descriptor mapped here.
 */
#include <jni.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define JNI_ASHMEM(name) Java_com_cydario_lecturevideos_AShMem_##name

/* SharedMemory binding */
static jobject sharedMemoryRef = NULL;
static jobject byteBufferRef = NULL;
static void *sharedAddress = NULL;
static jlong sharedSize = 0;

/* file descriptor binding */
static jobject fileDescriptorRef = NULL;
static void *mappedAddress = NULL;
static size_t mappedSize = 0;

static jboolean legacy = JNI_FALSE;

JNIEXPORT jboolean JNICALL JNI_ASHMEM(clearashmem)(JNIEnv *env, jclass clazz) {
    if (sharedMemoryRef != NULL) (*env)->DeleteGlobalRef(env, sharedMemoryRef);
    if (byteBufferRef != NULL) (*env)->DeleteGlobalRef(env, byteBufferRef);
    sharedMemoryRef = NULL;
    byteBufferRef = NULL;
    sharedAddress = NULL;
    sharedSize = 0;
    legacy = JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_ASHMEM(initashmem)(JNIEnv *env, jclass clazz, jobject sharedMemory, jint size, jobject byteBuffer) {
    JNI_ASHMEM(clearashmem)(env, clazz);
    if (sharedMemory == NULL || byteBuffer == NULL || size <= 0) return JNI_FALSE;
    void *address = (*env)->GetDirectBufferAddress(env, byteBuffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, byteBuffer);
    if (address == NULL || capacity <= 0) return JNI_FALSE;
    sharedMemoryRef = (*env)->NewGlobalRef(env, sharedMemory);
    byteBufferRef = (*env)->NewGlobalRef(env, byteBuffer);
    sharedAddress = address;
    sharedSize = size < capacity ? size : capacity;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL JNI_ASHMEM(getashmembytebuffer)(JNIEnv *env, jclass clazz) {
    return byteBufferRef != NULL ? (*env)->NewLocalRef(env, byteBufferRef) : NULL;
}

JNIEXPORT jobject JNICALL JNI_ASHMEM(getashmemsharedmemory)(JNIEnv *env, jclass clazz) {
    return sharedMemoryRef != NULL ? (*env)->NewLocalRef(env, sharedMemoryRef) : NULL;
}

JNIEXPORT jboolean JNICALL JNI_ASHMEM(unbindashmem)(JNIEnv *env, jclass clazz) {
    if (mappedAddress != NULL) munmap(mappedAddress, mappedSize);
    if (fileDescriptorRef != NULL) (*env)->DeleteGlobalRef(env, fileDescriptorRef);
    mappedAddress = NULL;
    mappedSize = 0;
    fileDescriptorRef = NULL;
    legacy = JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_ASHMEM(bindashmem)(JNIEnv *env, jclass clazz, jobject parcelFileDescriptor, jint fileDescriptor) {
    JNI_ASHMEM(unbindashmem)(env, clazz);
    struct stat status;
    if (parcelFileDescriptor == NULL || fileDescriptor < 0 || fstat(fileDescriptor, &status) != 0 || status.st_size <= 0) return JNI_FALSE;
    void *address = mmap(NULL, (size_t) status.st_size, PROT_READ | PROT_WRITE, MAP_SHARED, fileDescriptor, 0);
    if (address == MAP_FAILED) return JNI_FALSE;
    mappedAddress = address;
    mappedSize = (size_t) status.st_size;
    fileDescriptorRef = (*env)->NewGlobalRef(env, parcelFileDescriptor);
    legacy = JNI_TRUE;
    return JNI_TRUE;
}

JNIEXPORT jobject JNICALL JNI_ASHMEM(getashmemfiledescriptor)(JNIEnv *env, jclass clazz) {
    return fileDescriptorRef != NULL ? (*env)->NewLocalRef(env, fileDescriptorRef) : NULL;
}

JNIEXPORT jboolean JNICALL JNI_ASHMEM(isashmemlegacy)(JNIEnv *env, jclass clazz) {
    return legacy;
}

JNIEXPORT jboolean JNICALL JNI_ASHMEM(ashmem2bitmaparray)(JNIEnv *env, jclass clazz, jbyteArray bitmap, jint fillUpTo) {
    const void *source = legacy ? mappedAddress : sharedAddress;
    jlong size = legacy ? (jlong) mappedSize : sharedSize;
    if (source == NULL || bitmap == NULL) return JNI_FALSE;
    jlong length = (*env)->GetArrayLength(env, bitmap);
    if (fillUpTo < length) length = fillUpTo;
    if (size < length) length = size;
    if (length > 0) (*env)->SetByteArrayRegion(env, bitmap, 0, (jsize) length, (const jbyte *) source);
    return JNI_TRUE;
}
