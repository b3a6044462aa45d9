/*
 * Holds one reference per Bluetooth profile so other code can store it and fetch it later. A2DP
 * and the input device are held through their reflection wrappers, while the headset and the GATT
 * server are held directly. It does no connection work itself, and each field stays null until its
 * setter runs.
 */
package com.bratator.utils.Bluetooth;

import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothHeadset;

public class BluetoothProxy {
	private BluetoothA2dpCustom mBluetoothA2dp;
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothGattServer mBluetoothGatt;
	private BluetoothInputDeviceCustom mBluetoothInputDevice;

	public BluetoothA2dpCustom getmBluetoothA2dp() {
		return mBluetoothA2dp;
	}

	public void setmBluetoothA2dp(BluetoothA2dpCustom mBluetoothA2dp) {
		this.mBluetoothA2dp = mBluetoothA2dp;
	}

	public BluetoothHeadset getmBluetoothHeadset() {
		return mBluetoothHeadset;
	}

	public void setmBluetoothHeadset(BluetoothHeadset mBluetoothHeadset) {
		this.mBluetoothHeadset = mBluetoothHeadset;
	}

	public BluetoothGattServer getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setmBluetoothGatt(BluetoothGattServer mBluetoothGatt) {
		this.mBluetoothGatt = mBluetoothGatt;
	}

	public BluetoothInputDeviceCustom getmBluetoothInputDevice() {
		return mBluetoothInputDevice;
	}

	public void setmBluetoothInputDevice(BluetoothInputDeviceCustom mBluetoothInputDevice) {
		this.mBluetoothInputDevice = mBluetoothInputDevice;
	}
	
}
