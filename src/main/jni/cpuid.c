/*
 * libcpuid: the native side of GALRALOR.CPUID.iCPUID, the raw CPUID instruction.
 * iCPUID(leaf, subleaf, out) runs CPUID with EAX=leaf and ECX=subleaf and writes EAX, EBX, ECX
 * and EDX into out[0..3]; it returns 0. A CPU without the instruction (Arm and others) gets out
 * all zeros, which the callers read as "highest leaf 0, no HTT, no caches", and -1.
 */
#include <jni.h>
#include "GALRALOR_CPUID.h"

#if defined(__i386__) || defined(__x86_64__)
#include <cpuid.h>
#endif

JNIEXPORT jint JNICALL Java_GALRALOR_CPUID_iCPUID(JNIEnv *env, jclass cls, jint request, jint processor,
                                                  jintArray output)
{
    jint regs[4] = {0, 0, 0, 0};
    jint result = -1;
    (void) cls;

#if defined(__i386__) || defined(__x86_64__)
    unsigned int eax, ebx, ecx, edx;
    __cpuid_count((unsigned int) request, (unsigned int) processor, eax, ebx, ecx, edx);
    regs[0] = (jint) eax;
    regs[1] = (jint) ebx;
    regs[2] = (jint) ecx;
    regs[3] = (jint) edx;
    result = 0;
#else
    (void) request;
    (void) processor;
#endif

    if (output != NULL && (*env)->GetArrayLength(env, output) >= 4)
        (*env)->SetIntArrayRegion(env, output, 0, 4, regs);
    return result;
}
