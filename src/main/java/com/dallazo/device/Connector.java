/*
 * Forwards scanned data from Android to a native library through the static OnDataReceived call,
 * passing the mCallObject handle and an event name each time. show() must come first: it runs
 * run() on the UI thread, which loads the library and sets mLibOk. start() picks one source by
 * scan mode: a broadcast action with an extra, clipboard changes, or the serial stream of a paired
 * Bluetooth device. It also always registers a receiver for hardware keycode broadcasts, and
 * stop() undoes whatever start() set up. In Bluetooth mode ConnectThread opens the socket,
 * connected() hands it over, and ConnectedThread reads from it until the stream ends or fails.
 */
package com.dallazo.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;

public class Connector implements Runnable, ClipboardManager.OnPrimaryClipChangedListener
{
    /**
     * Always added to the filter, whatever the scan mode. Its "keycode" extra is forwarded as a
     * "HWKeycode" event.
     */
    private static final String KeyCodeActionName = "com.dallazo.message.keycode";
	Activity mActivity;
	/**
	 * Handle passed back on every native call. The broadcast receiver forwards nothing while it is
	 * 0.
	 */
	long mCallObject;
    /**
     * Set only after run() loads the native library. The broadcast receiver checks it before
     * forwarding anything.
     */
    boolean mLibOk;
	BroadcastReceiver mReceiver;
    /**
     * Compared against "clipboard" and "bluetooth" in both start() and stop(), so it must not
     * change between those calls. Any other value means broadcast mode.
     */
    String mScanMode;
    /**
     * In broadcast mode this is the intent action to listen for. In Bluetooth mode it is a
     * substring matched against paired device names.
     */
    String mActionName;
    String mExtraData;
    String TAG = "awms.LOG";
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    ConnectedThread mConnectedThread;
    ConnectThread mConnectThread;
    private BluetoothDevice mmDevice;
    /**
     * Service UUID for the first RFCOMM connect attempt in ConnectThread.
     */
    private static final UUID ADAPTER_UUID =
			  UUID.fromString("601f98a2-d12b-11ec-9d64-0242ac120002");


	public Connector( Activity activity, long callObject )
	{
		mActivity = activity;
		mCallObject = callObject;
		mReceiver = null;
        mScanMode = "broadcast";
        mConnectedThread = null;
        mmDevice = null;
        mLibOk = false;
    }

	/**
	 * The library loading happens in run(), so this must be called before any data is expected.
	 */
	public void show( )
	{
		mActivity.runOnUiThread( this );
	}

	public void run()
	{
        try
        {
            // If loading fails, mLibOk stays false and broadcasts are dropped.
            System.loadLibrary( "com_dallazo_DeviceConnector" );
            mLibOk = true;
        }
        catch( UnsatisfiedLinkError e )
        {
            Log.e(TAG, "load library error " );
        }
	}

	public void start( String scanMode, String actionName, String category, String dataTag )
	{
		// A second start() is ignored while a receiver is registered. stop() clears mReceiver so
		// that start() can run again.
		if( mReceiver != null )
			return;
        // Null arguments become empty strings so the equals and isEmpty calls below cannot throw.
        mScanMode = scanMode;
        if( mScanMode == null )
            mScanMode = "";
        mActionName = actionName;
        if( mActionName == null )
            mActionName = "";
		mExtraData = dataTag;
        if( mExtraData == null )
            mExtraData = "";
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if( mLibOk && mCallObject != 0 && intent != null)
				{
					String action = intent.getAction();
					Log.d(TAG, "on action: " + action);
					if( action != null )
					{
						// The configured action is tested first, so if it equals the keycode
						// action only a "Barcode" event is sent.
						if( action.equals(mActionName) )
				            OnDataReceived(mCallObject, "Barcode", intent.getStringExtra(mExtraData));
						else if( action.equals(KeyCodeActionName) )
						{
				            OnDataReceived(mCallObject, "HWKeycode", intent.getStringExtra("keycode"));
						}
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(KeyCodeActionName);
        // The receiver is registered in every mode (see the last line), so keycodes arrive even
        // while scanning by clipboard or Bluetooth.
        if( mScanMode.equals( "clipboard" ) )
        {
            ClipboardManager clipboardManager = getClipboardManager();
            if( clipboardManager != null )
                clipboardManager.addPrimaryClipChangedListener( this );
        }
        else if( mScanMode.equals( "bluetooth" ) )
        {
            if( bluetoothAdapter != null &&
                bluetoothAdapter.isEnabled() &&
                !mActionName.isEmpty() )
            {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // Only the first paired device whose name contains mActionName is used. For
                // example, "Scan" matches "BarcodeScanner-01". If no device matches, nothing
                // connects and nothing is reported.
                if( pairedDevices.size() > 0 )
                {
                    for( BluetoothDevice device : pairedDevices )
                    {
                        String deviceName = device.getName();
                        if( deviceName != null && deviceName.contains( mActionName ) )
                        {
                            mConnectThread = new ConnectThread( device );
                            mConnectThread.start();
                            Log.d(TAG, "use bt-device: " + deviceName );
                            break;
                        }
                    }
                }
            }
        }
        else if( !mActionName.isEmpty() && !mExtraData.isEmpty() )
        {
            // Adds the raw parameter, which equals mActionName here because that value is
            // non-empty.
            filter.addAction(actionName);
            if( category != null && !category.isEmpty() )
                filter.addCategory( category );
        }
		mActivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * Synchronized with connected(). A connect that finishes while stop() runs therefore sees the
	 * cleared mConnectThread and does not start reading.
	 */
	public synchronized void stop( )
	{
        Log.d(TAG, "stop" );
		if( mReceiver != null )
		{
			mActivity.unregisterReceiver( mReceiver );
			mReceiver = null;
		}
        if( mScanMode.equals( "clipboard" ) )
        {
            ClipboardManager clipboardManager = getClipboardManager();
            if( clipboardManager != null )
                clipboardManager.removePrimaryClipChangedListener( this );
        }
        else if( mScanMode.equals( "bluetooth" ) )
        {
            if( mConnectThread != null )
            {
                // Closing the socket makes a blocking connect() or read() on the other thread
                // fail, which ends that thread.
                mConnectThread.cancel();
                mConnectThread = null;
            }
            if( mConnectedThread != null )
            {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
        }
	}

    @Override
    public void onPrimaryClipChanged()
    {
        ClipboardManager clipboardManager = getClipboardManager();
        if( clipboardManager != null )
        {
            ClipData clip = clipboardManager.getPrimaryClip();
            if( clip != null )
            {
                // Only the first clip item is read. Items without text give null, become empty,
                // and are skipped.
                CharSequence text = clip.getItemAt( 0 ).getText();
                String data = text != null ? text.toString() : "";
                if( !data.isEmpty() )
                    OnDataReceived(mCallObject, "Barcode", data );
            }
        }
    }

    private ClipboardManager getClipboardManager()
    {
        return (ClipboardManager)mActivity.
            getSystemService( Context.CLIPBOARD_SERVICE );
    }

    /**
     * Each read from the socket becomes one "Barcode" event, with no framing.
     */
    private class ConnectedThread extends Thread
    {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;

        public ConnectedThread(BluetoothSocket socket)
        {
            Log.d(TAG, "ConnectedThread: Starting.");

            mmSocket = socket;
            InputStream tmpIn = null;

            try
            {
                tmpIn = mmSocket.getInputStream();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.e(TAG, "ConnectedThread: failed. " + e.getMessage());
            }

            mmInStream = tmpIn;
        }

        public void run()
        {
            // One read can hold part of a scan or several scans; each chunk of up to 1024 bytes is
            // sent as it is. It is decoded with the platform default charset.
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes;  // bytes returned from read()
            // If getInputStream failed, the loop never runs and the socket is closed straight
            // away.
            while (mmInStream != null)
            {
                // Read from the InputStream
                try
                {
                    bytes = mmInStream.read(buffer);
                    if( bytes < 0 )
                        break;  // end of stream
                    String incomingMessage = new String(buffer, 0, bytes);
                    Log.e(TAG, "InputStream: " + incomingMessage);
                    OnDataReceived(mCallObject, "Barcode", incomingMessage );
                }
                catch (IOException e)
                {
                    Log.e(TAG, "write: Error reading Input Stream. " + e.getMessage() );
                    break;
                }
            }
            // Reached on end of stream or a read error. The connection is closed and no reconnect
            // is attempted.
            cancel();
        }
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }

    private synchronized void connected(BluetoothSocket mmSocket)
    {
        Log.d(TAG, "Connected: Starting.");
        // If stop() has cleared mConnectThread, or a later start() has replaced it, this thread no
        // longer owns the socket, so it closes it instead of handing it on.
        if( mConnectThread != Thread.currentThread() )
        {
            // stop() came while connecting
            try { mmSocket.close(); } catch (IOException e) { }
            return;
        }

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(mmSocket);
        mConnectedThread.start();
    }

    // Updates are not supported; the native side is told so.
    public void update( String path )
    {
        Log.d(TAG, "on update(is not implemented): path=" + path );
        OnDataReceived(mCallObject, "UpdateDownloadError", "is not implemented" );
    }

    private class ConnectThread extends Thread
    {
        /**
         * Volatile so that cancel(), called from another thread, sees the socket run() created,
         * including the fallback replacement.
         */
        private volatile BluetoothSocket mmSocket;

        public ConnectThread( BluetoothDevice device )
        {
            // Writes the outer field mmDevice, which run() reads. A later ConnectThread overwrites
            // it.
            mmDevice = device;
        }

        public void run()
        {
            try {
                // Any exception leaves mmSocket null, and the thread exits without connecting.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord( ADAPTER_UUID );
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error in createRfcommSocketToServiceRecord: "+e.getMessage());
            }
            if( mmSocket == null )
                return;
            try
            {
                mmSocket.connect();
            }
            catch( IOException e)
            {
                Log.d(TAG, "Reconnect after error: " + e.getMessage());
                try
                {
                    // Fallback that connects straight to RFCOMM channel 1 through reflection,
                    // instead of looking up ADAPTER_UUID.
                    mmSocket = (BluetoothSocket)mmDevice.getClass().getMethod("createRfcommSocket",
                            new Class[] {int.class}).invoke(mmDevice,1);
                    mmSocket.connect();
                }
                catch( Exception e2 )
                {
                    Log.e(TAG, "Unable to connect: "+e2.getMessage());
                    try
                    {
                        // If the reflective call failed before assignment, this closes the first
                        // socket instead.
                        mmSocket.close();
                    }
                    catch (IOException e3)
                    {
                        Log.e(TAG, "Unable to close connection: "+e3.getMessage());
                    }
                    return;
                }
            }
            // Runs on this thread so that connected() can check ownership with
            // Thread.currentThread().
            connected( mmSocket );
        }

        public void cancel()
        {
            try
            {
                Log.d(TAG, "Cancel: Closing Client Socket.");
                if( mmSocket != null )
                    mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Cancel: close() of mmSocket in Connectthread failed. " + e.getMessage());
            }
        }
    }

	/**
	 * Called from the UI thread, the broadcast receiver, or ConnectedThread. Event names passed
	 * are "Barcode", "HWKeycode" and "UpdateDownloadError".
	 */
	private static native void OnDataReceived( long callObject, String event, String data );
}
