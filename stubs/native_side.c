/* Stand-in for the native side of Connector (the real library com_dallazo_DeviceConnector can't be had).
 * Built as libcom_dallazo_DeviceConnector.so; hands each (callObject, event, data) to the Java class
 * com.dallazo.device.NativeHost, which records and prints it. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_dallazo_device_Connector_OnDataReceived(
    JNIEnv *env, jclass connector, jlong callObject, jstring event, jstring data)
{
    jclass host = (*env)->FindClass(env, "com/dallazo/device/NativeHost");
    if (host == NULL)
        return;
    jmethodID received = (*env)->GetStaticMethodID(env, host, "received",
        "(JLjava/lang/String;Ljava/lang/String;)V");
    if (received != NULL)
        (*env)->CallStaticVoidMethod(env, host, received, callObject, event, data);
}
