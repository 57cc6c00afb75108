// Stand-in for the native side of Connector: stubs/native_side.c hands each event here,
// and this class records and prints it.
package com.dallazo.device;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class NativeHost
{
    public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    static void received( long callObject, String event, String data )
    {
        String line = callObject + " " + event + " " + data;
        System.out.println( "host received: " + line );
        events.add( line );
    }
}
