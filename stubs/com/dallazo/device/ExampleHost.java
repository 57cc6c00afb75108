// Example host, a stand-in for the native program that drives Connector through JNI. Under Robolectric
// it creates the Activity and the Connector, calls show and start, delivers each scan the way its real
// source would, one hardware key, then stop and update; stubs/native_side.c hands it every event.
// mvn -q test -Dtest=ExampleHost -Dmode=broadcast|clipboard|bluetooth -Daction=... -Dscans=a,b
package com.dallazo.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
    @Test
    public void run() throws Exception
    {
        String mode = System.getProperty( "mode", "broadcast" );
        String action = System.getProperty( "action", "com.dallazo.SCAN" );
        String category = System.getProperty( "category", "" );
        String dataTag = System.getProperty( "dataTag", "barcode" );
        Activity activity = Robolectric.setupActivity( Activity.class );
        BluetoothSocket socket = bondDevice( action + " 1" );
        Connector connector = new Connector( activity, Long.getLong( "callObject", 1 ) );
        connector.show();
        connector.start( mode, action, category, dataTag );
        for( String scan : System.getProperty( "scans", "4600000000001" ).split( "," ) )
        {
            if( mode.equals( "clipboard" ) )
                copy( activity, scan );
            else if( mode.equals( "bluetooth" ) )
                feed( socket, scan );
            else
                broadcast( activity, action, category, dataTag, scan );
        }
        broadcast( activity, "com.dallazo.message.keycode", null, "keycode", "139" );
        connector.stop();
        connector.update( System.getProperty( "path", "/sdcard/update.zip" ) );
    }

    static void broadcast( Context context, String action, String category, String tag, String data )
    {
        Intent intent = new Intent( action ).putExtra( tag, data );
        if( category != null && !category.isEmpty() )
            intent.addCategory( category );
        context.sendBroadcast( intent );
        ShadowLooper.idleMainLooper();
    }

    static void copy( Context context, String text )
    {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService( Context.CLIPBOARD_SERVICE );
        clipboard.setPrimaryClip( ClipData.newPlainText( "scan", text ) );
        ShadowLooper.idleMainLooper();
    }

    // Turns the adapter on and bonds one device; its RFCOMM socket is the one the Connector gets.
    static BluetoothSocket bondDevice( String name ) throws Exception
    {
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.BLUETOOTH_CONNECT );
        BluetoothDevice device = ShadowBluetoothDevice.newInstance( "00:11:22:33:44:55" );
        shadowOf( device ).setName( name );
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf( adapter ).setEnabled( true );
        shadowOf( adapter ).setBondedDevices( Collections.singleton( device ) );
        return device.createRfcommSocketToServiceRecord( UUID.randomUUID() );
    }

    // Writes one scan on the socket and waits until the host has its event: one read takes all that waits.
    static void feed( BluetoothSocket socket, String scan ) throws Exception
    {
        shadowOf( socket ).getInputStreamFeeder().write( scan.getBytes() );
        shadowOf( socket ).getInputStreamFeeder().flush();
        for( int i = 0; i < 100 && !NativeHost.events.toString().contains( scan ); i++ )
            TimeUnit.MILLISECONDS.sleep( 50 );
    }
}
