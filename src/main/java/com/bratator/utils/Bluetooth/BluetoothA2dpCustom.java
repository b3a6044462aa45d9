/*
 * Wraps a BluetoothA2dp proxy. Its connect method is looked up by name at runtime and invoked
 * through reflection. The connection state goes straight through the public API.
 */
package com.bratator.utils.Bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;

import com.bratator.utils.GestionLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothA2dpCustom {

	private BluetoothA2dp mBluetoothA2dp;

	public BluetoothA2dpCustom(BluetoothA2dp mBluetoothA2dp) {
		this.mBluetoothA2dp = mBluetoothA2dp;
	}

	public boolean connect(BluetoothDevice device) {

		boolean isConnected = false;
		try {
			// getMethod finds only public methods, inherited ones included. A missing method
			// raises NoSuchMethodException, which is logged and leaves the result false.
			Method m = mBluetoothA2dp.getClass().getMethod("connect", BluetoothDevice.class);
			isConnected = (Boolean) m.invoke(mBluetoothA2dp, device);
		} catch (IllegalAccessException e) {
			GestionLog.logError("ManagerBluetooth.ProfileListener.onServiceConnected IllegalAccessException" + e.getMessage());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			GestionLog.logError("ManagerBluetooth.ProfileListener.onServiceConnected InvocationTargetException" + e.getMessage());
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			GestionLog.logError("ManagerBluetooth.ProfileListener.onServiceConnected NoSuchMethodException : " + e.getMessage());
			e.printStackTrace();
		}
		// Returns false both when the call reports failure and when reflection fails, so callers
		// cannot tell the two cases apart.
		return isConnected;
	}

	public int getConnectionState(BluetoothDevice device) {
		return mBluetoothA2dp.getConnectionState(device);
	}

  public BluetoothA2dp getBluetoothA2dp() {
    return mBluetoothA2dp;
  }
}
