/*
 * Wraps a BluetoothDevice for display and type checks, and bases identity on the hardware address,
 * so wrappers built from separate broadcasts of one device compare equal in lists and map keys.
 */
package com.bratator.utils.Bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class StructBluetooth
{
    private BluetoothDevice device;

    public StructBluetooth(BluetoothDevice pDevice)
    {
        device = pDevice;
    }

    public BluetoothDevice getDevice()
    {
        return device;
    }

    public String getNameShow()
    {
        String name = device.getAddress();

        if (device.getName() != null)
            name = device.getName();
        return name;
    }

    public boolean isAssociated()
    {
        // True for BONDING as well as BONDED.
        return (device.getBondState() != BluetoothDevice.BOND_NONE);
    }

    public boolean isAudioDevice()
    {
        return (getTypeDevice() == BluetoothClass.Device.Major.AUDIO_VIDEO);
    }

    public boolean isKeyboardDevice()
    {
        return (getTypeDevice() == BluetoothClass.Device.Major.PERIPHERAL);
    }

    /**
     * With the uncategorized fallback, isAudioDevice and isKeyboardDevice both return false.
     */
    public int getTypeDevice()
    {
        // getBluetoothClass() can be null for some devices; those are reported as uncategorized.
        BluetoothClass btClass = device.getBluetoothClass();
        return (btClass != null) ? btClass.getMajorDeviceClass() : BluetoothClass.Device.Major.UNCATEGORIZED;
    }

    public void copy(StructBluetooth pSource)
    {
        device = pSource.device;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Also equals a raw BluetoothDevice with the same address; a wrapper whose device is null
        // equals nothing.
        if (obj instanceof StructBluetooth && device != null && ((StructBluetooth) obj).device != null)
            return (((StructBluetooth) obj).device.getAddress().equals(device.getAddress()));
        if (obj instanceof BluetoothDevice && device != null)
            return (((BluetoothDevice) obj).getAddress().equals(device.getAddress()));

        return false;
    }

    // Consistent with equals, so instances can be used as map keys
    @Override
    public int hashCode()
    {
        return (device != null && device.getAddress() != null) ? device.getAddress().hashCode() : 0;
    }
}
