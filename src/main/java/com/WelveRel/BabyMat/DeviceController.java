/*
 * Owns the phone side of the mat's Bluetooth link: the adapter switches, discovery, the A2DP proxy
 * lookups and the RFCOMM command link. connectToServer starts a connect thread, and on success a
 * read thread pushes the incoming bytes into DataRedirector. Outgoing bytes come back from
 * DataRedirector as what-7 messages on a main-looper handler, which writes them to the socket.
 * mConnectionId is a generation counter that connect, drop and stop each raise. Every thread
 * checks the id it captured under the object lock before changing state or reporting, so a
 * superseded thread closes its own socket and stays silent.
 */
package com.WelveRel.BabyMat;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The Bluetooth link to the mat: the serial (RFCOMM) connection that carries the mat's commands,
 * and the A2DP profile that plays music through its speaker. It reports to MainActivity's handler
 * with what 10 (arg1 = state) and what 12 (a text under MainActivity.TOAST).
 */
public class DeviceController {
	private static final String TAG = "DeviceController";

	/**
	 * The serial service that only version-1 mats advertise.
	 */
	public static final UUID MAT_UUID_VERSION_1 = UUID.fromString("5b4e7e3c-0d35-4f6a-9b1e-53545331303b");
	/**
	 * The standard Serial Port Profile UUID, used for every mat that is not version 1.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private final Handler mUiHandler;
	private final BluetoothAdapter mAdapter;
	private final DataRedirector mDataRedirector;
	/**
	 * Set and cleared by the proxy callbacks. Readers copy it into a local first, so it cannot
	 * turn null between the check and the use.
	 */
	private volatile BluetoothA2dp mA2dp = null;

	/**
	 * Volatile so that getState can read it without the lock; every write happens under the lock
	 * together with mConnectionId.
	 */
	private volatile int mState = STATE_NONE;
	/** The socket writes go to: the link's, until its close has run behind the writes handed over before it. */
	private BluetoothSocket mSocket = null;
	/** Raised by every connect and stop, so threads of an older connection stay silent. */
	private int mConnectionId = 0;

	/** Writes what DataRedirector hands over (what 7) to the open socket. */
	private final Handler mWriteHandler = new Handler(Looper.getMainLooper()) {
		// Runs on the main thread one message at a time. Writes therefore reach the socket in the
		// order they were handed over, and a close that stop posts runs after them.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 7) {
				write((byte[]) msg.obj);
			}
		}
	};

	public DeviceController(Context context, Handler uiHandler) {
		mUiHandler = uiHandler;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, only what 14 is sent. The redirector is still created and registered,
		// but no A2DP proxy is requested.
		if (mAdapter == null) {
			mUiHandler.sendEmptyMessage(14);
		}
		mDataRedirector = new DataRedirector(mWriteHandler);
		AppContext.getInstance().setDataRedirector(mDataRedirector);
		if (mAdapter != null) {
			// The proxy binds asynchronously, so the A2DP lookups give null or false until
			// onServiceConnected has run.
			mAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					mA2dp = (BluetoothA2dp) proxy;
				}

				public void onServiceDisconnected(int profile) {
					mA2dp = null;
				}
			}, BluetoothProfile.A2DP);
		}
	}

	public boolean isEnabled() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public void enableBluetooth() {
		if (mAdapter != null) {
			mAdapter.enable();
		}
	}

	public void startDiscovery() {
		if (mAdapter != null) {
			mAdapter.startDiscovery();
		}
	}

	/**
	 * True only when a running discovery was cancelled.
	 */
	public boolean cancelDiscovery() {
		return mAdapter != null && mAdapter.isDiscovering() && mAdapter.cancelDiscovery();
	}

	public boolean isDiscovering() {
		return mAdapter != null && mAdapter.isDiscovering();
	}

	public String getDefaultDeviceNameToConnect() {
		return AppContext.MAT_BLUETOOTH_NAME;
	}

	/**
	 * The A2DP-connected device whose name contains namePart, or null.
	 */
	public BluetoothDevice getA2dpConnectedSink(String namePart) {
		BluetoothA2dp a2dp = mA2dp;
		if (a2dp == null || namePart == null) {
			return null;
		}
		// The first name match in the proxy's list is returned; a device whose name is still
		// unknown is skipped.
		for (BluetoothDevice device : a2dp.getConnectedDevices()) {
			if (device.getName() != null && device.getName().contains(namePart)) {
				return device;
			}
		}
		return null;
	}

	/**
	 * The device with that address, or null for a missing or malformed address.
	 */
	public BluetoothDevice getRemoteDeviceByMac(String mac) {
		if (mAdapter == null || mac == null) {
			return null;
		}
		try {
			return mAdapter.getRemoteDevice(mac);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "invalid address " + mac);
			return null;
		}
	}

	public boolean checkA2dpConnected(String mac) {
		BluetoothA2dp a2dp = mA2dp;
		if (a2dp == null || mac == null) {
			return false;
		}
		for (BluetoothDevice device : a2dp.getConnectedDevices()) {
			if (mac.equalsIgnoreCase(device.getAddress())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Profile 1 opens the serial link on a worker thread; the outcome reaches the UI handler.
	 * Other profiles are left to the mat, which the app asks for A2DP by command.
	 */
	public void connectToServer(final String mac, int profile, int retryTimes) {
		if (profile != 1 || mAdapter == null) {
			return;
		}
		final int id;
		// stop(false) closes any older link without a loss toast and raises the id. The new id is
		// read inside the same lock, so no drop or stop can slip in between.
		synchronized (this) {
			stop(false);
			id = mConnectionId;
			mState = STATE_CONNECTING;
		}
		// Queued before the worker starts, so CONNECTING reaches the UI ahead of CONNECTED or the
		// failure toast.
		mUiHandler.obtainMessage(10, STATE_CONNECTING, -1).sendToTarget();
		new Thread("DeviceController-connect") {
			@Override
			public void run() {
				connect(mac, id);
			}
		}.start();
	}

	private void connect(String mac, int id) {
		BluetoothSocket socket = null;
		try {
			// A running discovery would compete with this connect for the radio.
			mAdapter.cancelDiscovery();
			BluetoothDevice device = mAdapter.getRemoteDevice(mac);
			UUID uuid = AppContext.getInstance().getMatVersion() == AppContext.MATVERSION_1 ? MAT_UUID_VERSION_1 : SPP_UUID;
			socket = device.createRfcommSocketToServiceRecord(uuid);
			// Blocks until the link is up or fails. A stop or a newer connect may run in the
			// meantime, which is why the id is checked afterwards.
			socket.connect();
		} catch (Exception e) {
			Log.e(TAG, "connect failed: " + e);
			// Any failure, an unparsable mac from getRemoteDevice included, closes the half-made
			// socket. Only the current attempt resets the state and shows the toast.
			close(socket);
			synchronized (this) {
				if (id != mConnectionId) {
					return;
				}
				mState = STATE_NONE;
			}
			toast("Unable to connect device");
			return;
		}
		synchronized (this) {
			if (id != mConnectionId) {
				// A stop came during the blocking connect and could not see this socket, so it is
				// closed here.
				close(socket);
				return;
			}
			mSocket = socket;
			mState = STATE_CONNECTED;
		}
		final BluetoothSocket connected = socket;
		new Thread("DeviceController-read") {
			@Override
			public void run() {
				read(connected, id);
			}
		}.start();
		mUiHandler.obtainMessage(10, STATE_CONNECTED, -1).sendToTarget();
	}

	/** Hands every chunk the mat sends to DataRedirector until the link drops. */
	private void read(BluetoothSocket socket, int id) {
		// The same buffer is reused for every read and passed with its count, so only its first
		// length bytes are new each time.
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int length;
			// read returns -1 at end of stream and throws once the socket is closed, either by
			// stop or by the mat; both cases end the loop.
			while ((length = in.read(buffer)) >= 0) {
				if (length > 0) {
					mDataRedirector.receive(buffer, length);
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "read ended: " + e);
		}
		synchronized (this) {
			// A close by stop or by a newer connect has already moved the id on, so this thread
			// returns silently. Only a real drop raises the id itself and reports the loss. A stop
			// made after that finds nothing to close.
			if (id != mConnectionId) {
				return;
			}
			mConnectionId++;
			mSocket = null;
			mState = STATE_NONE;
		}
		close(socket);
		toast("Device connection was lost");
	}

	private void write(byte[] bytes) {
		BluetoothSocket socket;
		// The socket is read under the lock but written outside it, so a slow write never holds up
		// the connect, read or stop threads.
		synchronized (this) {
			socket = mSocket;
		}
		if (socket == null) {
			Log.e(TAG, "write dropped, not connected");
			return;
		}
		try {
			socket.getOutputStream().write(bytes);
		} catch (IOException e) {
			Log.e(TAG, "write failed: " + e);
		}
	}

	/**
	 * Disconnects the phone's A2DP link to the mat through the platform's hidden disconnect call.
	 */
	public void disconnectA2dpFromServer(String mac) {
		BluetoothA2dp a2dp = mA2dp;
		BluetoothDevice device = getRemoteDeviceByMac(mac);
		try {
			// disconnect is reached by reflection. Any failure ends in the toast, including a
			// proxy that is not bound yet.
			BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class).invoke(a2dp, device);
		} catch (Exception e) {
			Log.e(TAG, "A2DP disconnect: " + e);
			toast("not support this Android version");
		}
	}

	/**
	 * Closes the serial link. What was handed over for the mat before is written first; a link
	 * that was connected then reports its loss (what 12) as a drop does. Safe to call again.
	 */
	public void stop() {
		stop(true);
	}

	private void stop(final boolean reportLoss) {
		final BluetoothSocket socket;
		synchronized (this) {
			mConnectionId++;
			// Only a connected link hands over its socket here. While connecting, the socket still
			// belongs to the connect thread, which closes it once it sees the raised id.
			socket = mState == STATE_CONNECTED ? mSocket : null;
			mState = STATE_NONE;
		}
		// With nothing connected there is no close and no toast, which is why a second stop does
		// nothing.
		if (socket == null) {
			return;
		}
		// queued behind the writes handed over before the close
		mWriteHandler.post(new Runnable() {
			public void run() {
				synchronized (DeviceController.this) {
					// A newer connection may own mSocket by the time this runs, so only this
					// link's socket is cleared.
					if (mSocket == socket) {
						mSocket = null;
					}
				}
				// Closing makes the read thread's blocked read throw. That thread then sees the
				// raised id and stays silent, so the toast below is the only loss report.
				close(socket);
				if (reportLoss) {
					toast("Device connection was lost");
				}
			}
		});
	}

	public int getState() {
		return mState;
	}

	private static void close(BluetoothSocket socket) {
		// A null socket is allowed, since a connect may fail before it creates one.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed: " + e);
			}
		}
	}

	private void toast(String text) {
		Message msg = mUiHandler.obtainMessage(12);
		Bundle b = new Bundle();
		b.putString(MainActivity.TOAST, text);
		msg.setData(b);
		mUiHandler.sendMessage(msg);
	}
}
