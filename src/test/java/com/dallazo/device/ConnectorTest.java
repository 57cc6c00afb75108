/*
 * Robolectric tests that drive a Connector through show, start, stop and update and check each
 * event it hands on by polling the shared NativeHost.events queue, where every entry reads
 * "callObject event data". The ExampleHost helpers raise each kind of input: broadcast and copy
 * idle the main looper so delivery is over before they return, and feed waits for its event.
 * Because of this, an immediate poll that returns null means no event was produced.
 */
package com.dallazo.device;

import static com.dallazo.device.ExampleHost.bondDevice;
import static com.dallazo.device.ExampleHost.broadcast;
import static com.dallazo.device.ExampleHost.copy;
import static com.dallazo.device.ExampleHost.feed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorTest
{
    /**
     * Same action that ExampleHost uses for its hardware key broadcast, with the key value under
     * the "keycode" extra.
     */
    static final String KEYCODE = "com.dallazo.message.keycode";
    Activity activity;

    @Before
    public void setUp()
    {
        activity = Robolectric.setupActivity( Activity.class );
        // The queue is static and outlives each test, so without this a leftover event from an
        // earlier test would make a later poll non-null.
        NativeHost.events.clear();
    }

    /**
     * Calls show before returning, because the first test expects nothing to be forwarded until
     * show has run.
     */
    Connector attached( long callObject )
    {
        Connector connector = new Connector( activity, callObject );
        connector.show();
        return connector;
    }

    @Test
    public void attachForwardsBroadcastsOnlyAfterShowWithACallObject()
    {
        Connector connector = new Connector( activity, 7 );
        connector.start( "broadcast", "scan", "", "code" );
        broadcast( activity, "scan", null, "code", "111" );
        // Scan 111 arrives after start but before show, so it must produce no event.
        assertNull( NativeHost.events.poll() );
        connector.show();
        broadcast( activity, "scan", null, "code", "222" );
        assertEquals( "7 Barcode 222", NativeHost.events.poll() );

        // A Connector shown with call object 0 is expected to forward nothing, even when started
        // and given a matching broadcast.
        attached( 0 ).start( "broadcast", "other", "", "code" );
        broadcast( activity, "other", null, "code", "333" );
        assertNull( NativeHost.events.poll() );
    }

    @Test
    public void broadcastScannerMatchesActionAndCategory()
    {
        attached( 7 ).start( "broadcast", "scan", "cat", "code" );
        broadcast( activity, "scan", "cat", "code", "111" );
        assertEquals( "7 Barcode 111", NativeHost.events.poll() );
        // Same category but a different action: no event may come through.
        broadcast( activity, "another", "cat", "code", "222" );
        assertNull( NativeHost.events.poll() );
        // Robolectric delivers by action alone: the category stands in the registered filter
        assertTrue( shadowOf( activity.getApplication() ).getRegisteredReceivers().get( 0 )
            .getIntentFilter().hasCategory( "cat" ) );
    }

    @Test
    public void emptyActionOrDataTagListensForKeyCodesOnly()
    {
        // One Connector has an empty data tag and the other an empty action; neither broadcast
        // below may yield a Barcode event.
        attached( 7 ).start( "broadcast", "scan", null, "" );
        attached( 8 ).start( "broadcast", "", null, "code" );
        broadcast( activity, "scan", null, "", "111" );
        broadcast( activity, "", null, "code", "222" );
        assertNull( NativeHost.events.poll() );
    }

    @Test
    public void hardwareKeysArriveInEveryMode()
    {
        attached( 7 ).start( "clipboard", "", null, "" );
        // The key broadcast is sent while the mode is clipboard, and it still gives "7 HWKeycode
        // 139".
        broadcast( activity, KEYCODE, null, "keycode", "139" );
        assertEquals( "7 HWKeycode 139", NativeHost.events.poll() );
    }

    @Test
    public void clipboardScannerSkipsEmptyTextAndNonText()
    {
        attached( 7 ).start( "clipboard", "", null, "" );
        copy( activity, "111" );
        // Of the three clips (text "111", empty text and a raw URI), only the first may produce an
        // event, so the second poll must be null.
        copy( activity, "" );
        ((ClipboardManager)activity.getSystemService( Context.CLIPBOARD_SERVICE ))
            .setPrimaryClip( ClipData.newRawUri( "scan", Uri.parse( "content://scans/1" ) ) );
        assertEquals( "7 Barcode 111", NativeHost.events.poll() );
        assertNull( NativeHost.events.poll() );
    }

    @Test
    public void bluetoothScannerReadsTheMatchingBondedDevice() throws Exception
    {
        BluetoothSocket socket = bondDevice( "Scanner 1" );
        // "Printer" does not match the bonded "Scanner 1"; the 300 ms sleep gives a background
        // connect time to happen, and the socket must still be unconnected.
        attached( 7 ).start( "bluetooth", "Printer", null, "" );
        TimeUnit.MILLISECONDS.sleep( 300 );
        assertFalse( socket.isConnected() );

        // "Scanner" is the case expected to match "Scanner 1", so this Connector connects and
        // reads the fed bytes.
        attached( 8 ).start( "bluetooth", "Scanner", null, "" );
        feed( socket, "111" );
        assertEquals( "8 Barcode 111", NativeHost.events.poll() );
        assertTrue( socket.isConnected() );
    }

    @Test
    public void stopEndsEveryModeAndStartWorksAgain() throws Exception
    {
        Connector connector = attached( 7 );
        connector.start( "clipboard", "", null, "" );
        connector.stop();
        copy( activity, "111" );
        broadcast( activity, KEYCODE, null, "keycode", "139" );
        // After stop, neither the clipboard copy nor the hardware key broadcast may reach the
        // queue, so stop ends key listening too.
        assertNull( NativeHost.events.poll() );

        connector.start( "broadcast", "scan", null, "code" );
        broadcast( activity, "scan", null, "code", "222" );
        assertEquals( "7 Barcode 222", NativeHost.events.poll() );
        connector.stop();

        // Bonds the device again with a new socket, so the Bluetooth part of this test does not
        // depend on the other tests.
        BluetoothSocket socket = bondDevice( "Scanner 1" );
        connector.start( "bluetooth", "Scanner", null, "" );
        feed( socket, "333" );
        assertEquals( "7 Barcode 333", NativeHost.events.poll() );
        connector.stop();
        // Stop is expected to close the socket that the Bluetooth mode opened.
        assertFalse( socket.isConnected() );
    }

    @Test
    public void stopWhileConnectingClosesTheLateConnection() throws Exception
    {
        BluetoothSocket socket = bondDevice( "Scanner 1" );
        // Holds connect open so that stop runs while the connection is still being made.
        shadowOf( socket ).blockConnect();
        Connector connector = attached( 7 );
        connector.start( "bluetooth", "Scanner", null, "" );
        connector.stop();
        shadowOf( socket ).unblockConnect();
        // Gives the connect that was let go time to finish, after which the Connector is expected
        // to have closed it.
        TimeUnit.MILLISECONDS.sleep( 300 );
        assertFalse( socket.isConnected() );
    }

    @Test
    public void updateIsNotImplemented()
    {
        // The path is arbitrary: the test expects only the "is not implemented" error event for
        // call object 7.
        attached( 7 ).update( "/sdcard/update.zip" );
        assertEquals( "7 UpdateDownloadError is not implemented", NativeHost.events.poll() );
    }
}
