/*
 * Stand-in for the BabyMat mat, a Bluetooth device, and for the phone's Bluetooth radio around
 * it: test code on Robolectric's Bluetooth shadows. Use it with MatBluetoothDeviceShadow in the
 * test's @Config shadows.
 */
package com.WelveRel.BabyMat.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.WelveRel.BabyMat.AppContext;
import com.WelveRel.BabyMat.DeviceController;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The mat answers the app's commands over the RFCOMM socket in its own frame layouts, sends its
 * status every second and breath-scope samples while the wave is on, all computed from the state
 * its caller sets. Its timing runs on the main looper's clock; run() advances that clock.
 */
public class StandInMat {
	public static final String ADDRESS = "00:12:6F:4D:41:54";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The mat that the device shadow hands sockets to. */
	static volatile StandInMat current;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice device;
	private final BluetoothA2dp a2dp;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	// what the mat knows
	private volatile boolean on = true;
	private boolean quiet = false;
	private volatile int pages = 0;
	private int alarmFlags = 0x0F;
	private int sensitivity = 2;
	private int volume = 2;
	private final int bluetoothVersion = 16;
	private final int mcuVersion = 0x0F021A;
	private int statusFlags = 0x00;
	private int breathRate = 40;
	private int rssi = 0xB4;
	private double temperatureC = 23.5;
	private long clockOffset = 0;
	private boolean waveOn = false;
	/** Activity records: time in ms to the two status bytes, flags then breath rate. */
	private final TreeMap<Long, Integer> log = new TreeMap<Long, Integer>();

	// the link
	private BluetoothSocket socket = null;
	private PipedOutputStream toApp = null;
	private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

	// the phone's radio
	private boolean discovering = false;
	private long discoveryStart;
	private boolean found;
	private int adapterState;

	/**
	 * Grants the app its manifest permissions as installing it would, switches Bluetooth on and
	 * puts the mat in range under the name res/xml/config.xml gives it.
	 */
	public static StandInMat attach() {
		return new StandInMat();
	}

	private StandInMat() {
		try {
			// Every requested permission is granted, dangerous ones included, whereas installing
			// on Android 6 and later grants only normal permissions and leaves runtime ones to the
			// user.
			shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(adapter).setEnabled(true);
		adapterState = adapter.getState();
		a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		device = adapter.getRemoteDevice(ADDRESS);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(AppContext.MAT_BLUETOOTH_NAME);
		shadowDevice.setUuids(new ParcelUuid[] { new ParcelUuid(DeviceController.MAT_UUID_VERSION_1), new ParcelUuid(SPP_UUID) });
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		current = this;
		handler.post(radio);
		handler.post(statusTick);
	}

	/**
	 * Runs the main looper for that long on its clock, giving the app's Bluetooth threads real
	 * time to work between steps: the clock goes on only once the app has read what the mat sent.
	 */
	public void run(long millis) {
		long step = millis > 5000 ? 500 : 50;
		for (long done = 0; done < millis; done += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis - done)));
			try {
				Thread.sleep(4);
				BluetoothSocket link = socket;
				for (int waited = 0; link != null && link.getInputStream().available() > 0 && waited < 1000; waited++) {
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (IOException e) {
				// the link is gone
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The commands the app has sent, as uppercase hex, oldest first. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public void clearReceived() {
		received.clear();
	}

	public boolean isLinked() {
		return socket != null;
	}

	/** A mat that is off answers neither discovery nor connects; switching off drops the link. */
	public void setOn(boolean on) {
		this.on = on;
		if (!on) {
			dropLink();
		}
	}

	/** How many times the app has tried to connect. */
	public int pages() {
		return pages;
	}

	/** A quiet mat keeps the link but sends nothing of its own accord. */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	/** The status flags and breath rate of the next status frames; sends one now. */
	public void setStatus(int flags, int breathRate) {
		this.statusFlags = flags;
		this.breathRate = breathRate;
		sendStatus();
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setTemperature(double celsius) {
		temperatureC = celsius;
		send(temperatureFrame());
	}

	/** Changes the alarm switches on the mat itself, which then tells the app. */
	public void setAlarmFlags(int flags) {
		alarmFlags = flags;
		send(syncStatusFrame());
	}

	public int getAlarmFlags() {
		return alarmFlags;
	}

	public int getSensitivity() {
		return sensitivity;
	}

	public int getVolume() {
		return volume;
	}

	/** Records the baby's state at that time, for the activity logs the app asks for. */
	public void logRecord(Date time, int flags, int breathRate) {
		synchronized (log) {
			log.put(time.getTime(), (flags << 8) | breathRate);
		}
	}

	/** Sends any frame the mat can send, given as hex. */
	public void sendHex(String hex) {
		byte[] frame = new byte[hex.length() / 2];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		send(frame);
	}

	/** The link drops as if the mat went out of range. */
	public void dropLink() {
		PipedOutputStream out;
		synchronized (this) {
			out = toApp;
			socket = null;
			toApp = null;
			waveOn = false;
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * Called on the app's connect thread: the connect completes a second later on the main
	 * looper's clock, taken by the mat if the socket is meant for it and refused otherwise.
	 */
	void page(final BluetoothDevice target, final UUID uuid, final BluetoothSocket newSocket) {
		shadowOf(newSocket).blockConnect();
		pages++;
		handler.postDelayed(new Runnable() {
			public void run() {
				if (on && ADDRESS.equals(target.getAddress()) && (uuid.equals(SPP_UUID) || uuid.equals(DeviceController.MAT_UUID_VERSION_1))) {
					accept(newSocket);
					shadowOf(newSocket).unblockConnect();
				} else {
					try {
						newSocket.close();
					} catch (IOException e) {
						// closing a socket that never connected
					}
				}
			}
		}, 1000);
	}

	private void accept(final BluetoothSocket newSocket) {
		dropLink();
		final PipedInputStream in = shadowOf(newSocket).getOutputStreamSink();
		synchronized (this) {
			socket = newSocket;
			toApp = shadowOf(newSocket).getInputStreamFeeder();
		}
		new Thread("StandInMat-read") {
			@Override
			public void run() {
				listen(newSocket, in);
			}
		}.start();
	}

	/** Reads the app's bytes until the app closes its socket or the link is dropped. */
	private void listen(BluetoothSocket mine, PipedInputStream in) {
		boolean wasConnected = false;
		byte[] buffer = new byte[256];
		try {
			while (socket == mine) {
				// the state is read before the bytes, so what the app wrote before it closed is taken first
				boolean connected = mine.isConnected();
				wasConnected |= connected;
				if (in.available() == 0 && !connected && wasConnected) {
					handler.post(new Runnable() {
						public void run() {
							dropLink();
						}
					});
					return;
				}
				if (in.available() > 0) {
					final byte[] chunk = java.util.Arrays.copyOf(buffer, in.read(buffer));
					handler.post(new Runnable() {
						public void run() {
							receive(chunk);
						}
					});
				} else {
					Thread.sleep(2);
				}
			}
		} catch (Exception e) {
			// the link is gone
		}
	}

	private static int commandLength(int type) {
		switch (type) {
		case 0x51: case 0x59: case 0x5C: case 0x5D: case 0x5F: case 0x60:
			return 2;
		case 0x55:
			return 6;
		case 0x53:
			return 9;
		default:
			return 3;
		}
	}

	private void receive(byte[] chunk) {
		fromApp.write(chunk, 0, chunk.length);
		byte[] pending = fromApp.toByteArray();
		int start = 0;
		while (start < pending.length && pending.length - start >= commandLength(pending[start] & 0xFF)) {
			int length = commandLength(pending[start] & 0xFF);
			handle(java.util.Arrays.copyOfRange(pending, start, start + length));
			start += length;
		}
		fromApp.reset();
		fromApp.write(pending, start, pending.length - start);
	}

	private void handle(byte[] command) {
		StringBuilder hex = new StringBuilder();
		for (byte b : command) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		received.add(hex.toString());
		int value = command.length > 2 ? command[1] & 0xFF : 0;
		switch (command[0] & 0xFF) {
		case 0x50:
			for (int daysBack = 0; daysBack < 8; daysBack++) {
				if ((value & (1 << daysBack)) != 0) {
					send(activityLogFrame(daysBack));
				}
			}
			break;
		case 0x51:
			send(temperatureFrame());
			break;
		case 0x52:
			boolean wasOn = waveOn;
			waveOn = value == 1;
			if (waveOn && !wasOn) {
				handler.post(waveTick);
			}
			break;
		case 0x53:
			Calendar clock = Calendar.getInstance();
			clock.set(command[3] * 100 + command[4], command[2] - 1, command[1], command[5], command[6], command[7]);
			clockOffset = clock.getTimeInMillis() - System.currentTimeMillis();
			break;
		case 0x54:
			alarmFlags = value & 0x0F;
			send(syncStatusFrame());
			break;
		case 0x55:
			send(new byte[] { 0x07, 0x02, 0x11, (byte) 0xFF });
			send(syncStatusFrame());
			break;
		case 0x56:
			sensitivity = value;
			send(syncStatusFrame());
			break;
		case 0x57:
			volume = value;
			send(syncStatusFrame());
			break;
		case 0x5B:
			shadowOf(a2dp).addDevice(device, value == 1 ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
			// The broadcast carries no EXTRA_PREVIOUS_STATE, unlike Android's A2DP
			// connection-state broadcast, which gives the previous state beside the new one.
			app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
					.putExtra(BluetoothProfile.EXTRA_STATE, value == 1 ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			break;
		case 0x5C:
			send(new byte[] { 0x0A, (byte) (mcuVersion >> 16), (byte) (mcuVersion >> 8), (byte) mcuVersion, (byte) 0xFF });
			break;
		case 0x5F:
			send(new byte[] { 0x0D, (byte) (bluetoothVersion >> 8), (byte) bluetoothVersion, (byte) 0xFF });
			break;
		case 0x60:
			alarmFlags = 0x0F;
			sensitivity = 2;
			volume = 2;
			synchronized (log) {
				log.clear();
			}
			break;
		default:
			// 58 mute, 59 clear alarm, 5D, 5E: recorded only
			break;
		}
	}

	private void send(byte[] frame) {
		PipedOutputStream out = toApp;
		if (out == null) {
			return;
		}
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			dropLink();
		}
	}

	private void sendStatus() {
		send(new byte[] { 0x01, (byte) statusFlags, (byte) breathRate, (byte) rssi, (byte) 0xFF });
	}

	private byte[] syncStatusFrame() {
		return new byte[] { 0x05, (byte) alarmFlags, (byte) sensitivity, (byte) volume, (byte) 0xFF };
	}

	private byte[] temperatureFrame() {
		int whole = (int) Math.floor(Math.abs(temperatureC));
		int tenths = (int) Math.round((Math.abs(temperatureC) - whole) * 10);
		return new byte[] { 0x04, (byte) (temperatureC < 0 ? -whole : whole), (byte) tenths, (byte) 0xFF };
	}

	/**
	 * The streamlined log (A3) of the day that many days before the mat's clock: an 8-byte header
	 * of type, days back, year, month, day and content length, then 5 bytes a record.
	 */
	private byte[] activityLogFrame(int daysBack) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(System.currentTimeMillis() + clockOffset);
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long from = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, 1);
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		Calendar at = Calendar.getInstance();
		synchronized (log) {
			for (java.util.Map.Entry<Long, Integer> record : log.subMap(from, day.getTimeInMillis()).entrySet()) {
				at.setTimeInMillis(record.getKey());
				records.write(at.get(Calendar.HOUR_OF_DAY));
				records.write(at.get(Calendar.MINUTE));
				records.write(at.get(Calendar.SECOND));
				records.write(record.getValue() >> 8);
				records.write(record.getValue());
			}
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		int year = day.get(Calendar.YEAR);
		int length = records.size();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xA3);
		frame.write(daysBack);
		frame.write(year >> 8);
		frame.write(year);
		frame.write(day.get(Calendar.MONTH) + 1);
		frame.write(day.get(Calendar.DAY_OF_MONTH));
		frame.write(length >> 8);
		frame.write(length);
		byte[] body = records.toByteArray();
		frame.write(body, 0, body.length);
		return frame.toByteArray();
	}

	private final Runnable statusTick = new Runnable() {
		public void run() {
			if (!quiet) {
				sendStatus();
				send(temperatureFrame());
			}
			handler.postDelayed(this, 1000);
		}
	};

	/** A breath every three seconds around 54800, ten samples a second. */
	private final Runnable waveTick = new Runnable() {
		public void run() {
			if (!waveOn) {
				return;
			}
			int sample = (int) (54800 + 8000 * Math.sin(2 * Math.PI * SystemClock.uptimeMillis() / 3000.0));
			if ((sample & 0xFF) == 0xFF) {
				sample++;
			}
			send(new byte[] { 0x02, 0x02, (byte) sample, (byte) (sample >> 8), (byte) 0xFF });
			handler.postDelayed(this, 100);
		}
	};

	/** The phone's radio: adapter state broadcasts and discovery that finds the mat. */
	private final Runnable radio = new Runnable() {
		public void run() {
			int state = adapter.getState();
			if (state != adapterState) {
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
						.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapterState)
						.putExtra(BluetoothAdapter.EXTRA_STATE, state));
				adapterState = state;
			}
			long now = SystemClock.uptimeMillis();
			// Discovery is noticed only by polling every 100 ms, and no ACTION_DISCOVERY_STARTED
			// broadcast is ever sent, unlike Android, which announces the start of discovery.
			if (adapter.isDiscovering() && !discovering) {
				discovering = true;
				discoveryStart = now;
				found = false;
			}
			if (discovering && adapter.isDiscovering() && on && !found && now - discoveryStart >= 1000) {
				found = true;
				// The found broadcast always reports an RSSI of -50 and carries no EXTRA_CLASS,
				// unlike Android, which reports the measured signal strength and always includes
				// the device class.
				app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
						.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
			}
			if (discovering && adapter.isDiscovering() && now - discoveryStart >= 12000) {
				adapter.cancelDiscovery();
			}
			if (discovering && !adapter.isDiscovering()) {
				discovering = false;
				app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
			handler.postDelayed(this, 100);
		}
	};
}
