/*
 * Wraps a generic BluetoothProfile and treats it as the input device profile. Both connect and
 * getConnectionState look up the class and method by name on every call. Any failure is logged and
 * returns a default result instead of being thrown.
 */
package com.bratator.utils.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.bratator.utils.GestionLog;

import java.lang.reflect.Method;

/**
 * Calls android.bluetooth.BluetoothInputDevice through reflection.
 */
public class BluetoothInputDeviceCustom {

	BluetoothProfile btProfil = null;

	public BluetoothInputDeviceCustom(BluetoothProfile btProfil) {
		this.btProfil = btProfil;
	}
	
	public boolean connect(BluetoothDevice device) {
		boolean res = false;
		try {
			Class<?> inputDeviceClass = Class.forName("android.bluetooth.BluetoothInputDevice");
			// getDeclaredMethod sees only methods declared on that class itself, not inherited
			// ones.
			Method method = inputDeviceClass.getDeclaredMethod("connect", BluetoothDevice.class);
			// If btProfil is some other profile, the cast throws ClassCastException. The catch
			// below handles it, so res stays false.
			res = (Boolean) method.invoke(inputDeviceClass.cast(btProfil), device);
		} catch (Exception ex) {
			GestionLog.logError("BluetoothInputDeviceCustom.connect : " + ex.getMessage() + " - " + ex.getCause());
		}
		return res;
	}
	
	public int getConnectionState(BluetoothDevice device) {
		// This value is returned on any failure. In BluetoothProfile, 0 is STATE_DISCONNECTED.
		int state = 0;
		try {
			Class<?> inputDeviceClass = Class.forName("android.bluetooth.BluetoothInputDevice");
			Method method = inputDeviceClass.getDeclaredMethod("getConnectionState", BluetoothDevice.class);
			state = (Integer) method.invoke(inputDeviceClass.cast(btProfil), device);
		} catch (Exception ex) {
			GestionLog.logError("BluetoothInputDeviceCustom.connect : " + ex.getMessage() + " - " + ex.getCause());
		}
		return state;
	}

}
