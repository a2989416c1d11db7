/*
 * Part of the stand-in for the BabyMat mat, a Bluetooth device: test code on Robolectric's
 * Bluetooth shadows.
 */
package com.WelveRel.BabyMat.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives every RFCOMM connect its own socket and hands it to the stand-in mat, which takes it when
 * the address and service are its own. Either way the connect takes a while, as paging a device
 * does; a socket nobody takes then fails to connect.
 */
@Implements(BluetoothDevice.class)
public class MatBluetoothDeviceShadow extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		StandInMat mat = StandInMat.current;
		if (mat == null) {
			socket.close();
		} else {
			mat.page(device, uuid, socket);
		}
		return socket;
	}
}
