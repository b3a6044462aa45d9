/*
 * Wraps the Android Bluetooth adapter for one Activity. It turns adapter, discovery, visibility,
 * bonding, UUID and A2DP broadcasts into calls on a single OnEventBluetooth listener, keeps a
 * per-scan list of found devices without duplicates, and keeps per-device profile proxies in
 * mapProxys. The adapter is fetched lazily by isBluetoothSupported, while enableBluetooth,
 * linkDevice and connectDevice use the field directly, so a successful support check must come
 * first. Proxies are requested by configureProfiles after bonding, UUID or paired-list events,
 * arrive later in ProfileListener, and are then read by canConnect, isConnectedDevice and
 * connectDevice.
 */
package com.bratator.utils.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.bratator.utils.GestionLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagerBluetooth
{
    /**
     * Request code that requestEnableBluetooth passes to startActivityForResult, so the Activity's
     * result handler can tell which answer belongs to the enable-Bluetooth dialog.
     */
    public static final int REQUEST_ENABLE_BT = 20181105;

    /**
     * Sent as EXTRA_DISCOVERABLE_DURATION by startVisibleDevice; the platform reads that extra as
     * seconds.
     */
    private final int TIME_VISIBLE_DEVICE = 300; //5min

    /**
     * Null until isBluetoothSupported fetches it, and set back to null when the adapter turns off,
     * so the next support check fetches it again.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private final BroadcastReceiver mReceiver;
    /**
     * Devices from the current scan, in arrival order. startDiscoverDevices clears it and the
     * receiver appends to it; getListDevicesDiscovered hands out this same list, so callers see
     * later additions.
     */
    private final List<StructBluetooth> listDevicesDiscovered;

    /**
     * Every callback site checks for null, so events are simply dropped while no listener is set.
     */
    private OnEventBluetooth onEventBluetooth = null;
    private Activity activity;
    /**
     * Keyed by StructBluetooth, whose equals and hashCode use the device address, so two wrappers
     * for the same device share one entry. Entries are created by configureProfiles or
     * ProfileListener and cleared when the adapter turns off.
     */
    private Map<StructBluetooth, BluetoothProxy> mapProxys = new HashMap<StructBluetooth, BluetoothProxy>();

    public ManagerBluetooth(Activity pActivity)
    {
        mReceiver = new BR_BluetoothDeviceFound();
        listDevicesDiscovered = new ArrayList<StructBluetooth>();
        this.activity = pActivity;
    }

    public void setOnEventBluetooth(OnEventBluetooth pOnEventBluetooth)
    {
        this.onEventBluetooth = pOnEventBluetooth;
    }

    /**
     * Must run before any callback can fire; removeReceiver is its counterpart. A registration
     * failure is only logged, so the caller gets no signal.
     */
    public void activeReceiver()
    {
        try
        {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

            // The overload with flags exists from TIRAMISU on; RECEIVER_NOT_EXPORTED stops other
            // apps from sending to this receiver, while system broadcasts such as these still
            // arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                activity.registerReceiver(mReceiver, filter);
        }
        catch (Exception e)
        {
            GestionLog.logError("ManagerBluetooth.activeReceiver : " + e.getMessage());
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, so a second call or a call without
     * activeReceiver only logs a warning.
     */
    public void removeReceiver()
    {
        try
        {
            activity.unregisterReceiver(mReceiver);
        }
        catch (Exception e)
        {
            GestionLog.logWarning("ManagerBluetooth.removeReceiver : " + e.getMessage());
        }
    }

    /**
     * Each branch maps one broadcast action to listener calls or profile setup. Any exception is
     * caught and logged so it does not leave onReceive.
     */
    private class BR_BluetoothDeviceFound extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) //Un device est detecter
                {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    StructBluetooth sDevice = new StructBluetooth(device);
                    // indexOf relies on StructBluetooth.equals, which compares addresses, so a
                    // device announced several times in one scan is added and reported once.
                    if (listDevicesDiscovered.indexOf(sDevice) == -1)
                    {
                        listDevicesDiscovered.add(sDevice);
                        //callback
                        if (onEventBluetooth != null)
                            onEventBluetooth.onAddDeviceDiscovered(sDevice);
                    }
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                {
                    if (onEventBluetooth != null)
                        onEventBluetooth.onFinishScan();
                }
                else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                {
                    if (onEventBluetooth != null)
                        onEventBluetooth.onStartScan();
                }
                else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                {
                    // A missing extra yields ERROR, which falls to the default branch and is
                    // ignored, as are the turning-on states.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            // Proxies from the old adapter session are dropped together with the
                            // adapter; the listener hears false as soon as turning off starts, but
                            // true only at STATE_ON.
                            mBluetoothAdapter = null;
                            mapProxys.clear();
                            if (onEventBluetooth != null)
                                onEventBluetooth.onStateChanged(false);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (onEventBluetooth != null)
                                onEventBluetooth.onStateChanged(true);
                            break;
                        default:
                            break;
                    }
                }
                //Le mode de scan (visible ou non) a changé
                else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
                {
                    // With a missing extra, -1 matches none of the three modes, so only
                    // onStateChanged(true) is sent.
                    int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, -1);

                    if (onEventBluetooth != null)
                        onEventBluetooth.onStateChanged(true);
                    // Only CONNECTABLE_DISCOVERABLE counts as visible; CONNECTABLE and NONE both
                    // report false.
                    if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                    {
                        if (onEventBluetooth != null)
                            onEventBluetooth.onVisibility(true);
                    }
                    else if (mode == BluetoothAdapter.SCAN_MODE_CONNECTABLE)//Visibiliter off
                    {
                        if (onEventBluetooth != null)
                            onEventBluetooth.onVisibility(false);
                    }
                    else if (mode == BluetoothAdapter.SCAN_MODE_NONE)
                    {
                        if (onEventBluetooth != null)
                            onEventBluetooth.onVisibility(false);
                    }
                }
                //Le status d'apairage a changé
                else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                {
                    // Any bond change, including a drop to BOND_NONE, reconfigures profiles and
                    // calls onLinkedDevice; the listener must check isAssociated for the new
                    // state.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (device != null)
                    {
                        StructBluetooth sDevice = new StructBluetooth(device);
                        configureProfiles(sDevice);
                        if (onEventBluetooth != null)
                            onEventBluetooth.onLinkedDevice(sDevice);
                    }
                }
                else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))//Request bond device
                {
                }
                else if (BluetoothDevice.ACTION_UUID.equals(action))
                {
                    // The UUIDs in the extra are only logged; configureProfiles reads them again
                    // through getUuids on the device.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Parcelable[] uuid = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (uuid != null)
                    {
                        for (Parcelable pUuid : uuid)
                            GestionLog.log("pUuid = " + pUuid.toString());
                    }

                    StructBluetooth sDevice = new StructBluetooth(device);
                    configureProfiles(sDevice);
                }
                else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action))
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // A missing extra gives -1, so isConnected is false; connecting and
                    // disconnecting states also report false.
                    int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                    boolean isConnected = state == BluetoothA2dp.STATE_CONNECTED;

                    if (onEventBluetooth != null)
                        onEventBluetooth.onConnectedDevice(new StructBluetooth(device), isConnected);
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("ManagerBluetooth.BR_BluetoothDeviceFound.onReceive : " + e.getMessage());
            }
        }
    }

    /**
     * Hardware without Bluetooth gives a null default adapter, so the field stays null and each
     * later call asks again.
     */
    public boolean isBluetoothSupported()
    {
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null);
    }

    public boolean isEnabledBluetooth()
    {
        // The short-circuit ensures the adapter is non-null before isEnabled is called.
        return isBluetoothSupported() && mBluetoothAdapter.isEnabled();
    }

    /**
     * The switch is asynchronous and the return value is dropped; the outcome reaches the listener
     * through ACTION_STATE_CHANGED as onStateChanged.
     */
    public void enableBluetooth()
    {
        mBluetoothAdapter.enable();
    }

    public void disableBluetooth()
    {
        mBluetoothAdapter.disable();
    }

    /**
     * Does nothing when Bluetooth is already on; otherwise the system dialog opens and its answer
     * comes back to the Activity tagged with REQUEST_ENABLE_BT.
     */
    public void requestEnableBluetooth()
    {
        if (!isEnabledBluetooth())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Get list devices historic ...
     */
    public List<StructBluetooth> getListDevicesPaired()
    {
        // A new list on each call, empty when Bluetooth is unsupported. As a side effect, each
        // bonded device without a mapProxys entry gets configureProfiles, so this call is one way
        // profile proxies get requested.
        List<StructBluetooth> listPaired = new ArrayList<StructBluetooth>();
        if (isBluetoothSupported())//Support Bluetooth
        {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            for (BluetoothDevice deviceBonded : pairedDevices)
            {
                StructBluetooth sDevice = new StructBluetooth(deviceBonded);
                listPaired.add(sDevice);

                //Check if Listerner HeadsetProfile is not present
                if (!mapProxys.containsKey(sDevice))
                    configureProfiles(sDevice);
            }
        }
        return listPaired;
    }

    /**
     * Get list devices discovered
     *
     * @return List of devices discovered
     */
    public List<StructBluetooth> getListDevicesDiscovered()
    {
        // Returns the live list, not a copy.
        return listDevicesDiscovered;
    }

    public boolean startDiscoverDevices()
    {
        boolean isRunDiscover = false;

        if (isEnabledBluetooth())//Enabled Bluetooth
        {
            // Cleared before the start attempt, so the list is emptied even when startDiscovery
            // returns false.
            listDevicesDiscovered.clear();
            // Returns at once with whether the scan started; devices arrive later through
            // ACTION_FOUND.
            isRunDiscover = mBluetoothAdapter.startDiscovery();
        }
        return isRunDiscover;
    }

    public boolean isDiscoveringDevices()
    {
        return (isEnabledBluetooth() && mBluetoothAdapter.isDiscovering());
    }

    /**
     * Returns false only when Bluetooth is off or unsupported; it returns true when no scan was
     * running.
     */
    public boolean stopDiscoverDevices()
    {
        boolean isOk = true;

        if (isEnabledBluetooth())//Enabled Bluetooth
        {
            if (mBluetoothAdapter.isDiscovering())
                mBluetoothAdapter.cancelDiscovery();
        }
        else
            isOk = false;
        return isOk;
    }

    /**
     * Execute internent to active the bluetooth visibility
     *
     * @return Id active the visibility
     */
    public boolean startVisibleDevice()
    {
        // True means the system request was launched, not that the user accepted; a real change
        // arrives as a scan-mode broadcast and then onVisibility.
        boolean isOk = true;
        try
        {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, TIME_VISIBLE_DEVICE);
            activity.startActivity(discoverableIntent);
        }
        catch (Exception e)
        {
            GestionLog.logError("ManagerBluetooth.startVisibleDevice : " + e.getMessage());
            isOk = false;
        }
        return isOk;
    }

    /**
     * Discovery is cancelled first because an ongoing scan slows connection setup. createBond is
     * asynchronous; its result comes back as ACTION_BOND_STATE_CHANGED, which reconfigures
     * profiles.
     */
    public void linkDevice(StructBluetooth pDevice)
    {
        if (mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();
        pDevice.getDevice().createBond();
    }

    /**
     * A new listener is made for each profile request, tying the asynchronous proxy callback to
     * the device it was requested for.
     */
    private class ProfileListener implements BluetoothProfile.ServiceListener
    {
        StructBluetooth structBluetooth;

        public ProfileListener(StructBluetooth pStructBluetooth)
        {
            structBluetooth = pStructBluetooth;
        }

        @Override
        public void onServiceConnected(int PROFILE, BluetoothProfile proxy)
        {
            // The entry can be gone if the adapter turned off between request and callback, so it
            // is recreated before the get calls below.
            if (!mapProxys.containsKey(structBluetooth))
                mapProxys.put(structBluetooth, new BluetoothProxy());

            if (PROFILE == BluetoothProfile.A2DP)
            {
                // After storing the wrapper and notifying the listener, connect is started at
                // once, so receiving an A2DP proxy also starts connecting the device.
                BluetoothA2dpCustom mBluetoothA2dp = new BluetoothA2dpCustom((BluetoothA2dp) proxy);
                mapProxys.get(structBluetooth).setmBluetoothA2dp(mBluetoothA2dp);
                if (onEventBluetooth != null)
                    onEventBluetooth.onConnectedA2dp(structBluetooth, mBluetoothA2dp);

                mBluetoothA2dp.connect(structBluetooth.getDevice());
            }
            else if (PROFILE == BluetoothProfile.HEADSET)
            {
                BluetoothHeadset mBluetoothHeadset = (BluetoothHeadset) proxy;
                mapProxys.get(structBluetooth).setmBluetoothHeadset(mBluetoothHeadset);
                if (onEventBluetooth != null)
                    onEventBluetooth.onConnectedHeadset(structBluetooth, mBluetoothHeadset);
            }
            else if (PROFILE == BluetoothProfile.GATT)
            {
                BluetoothGattServer mBluetoothGatt = (BluetoothGattServer) proxy;
                mapProxys.get(structBluetooth).setmBluetoothGatt(mBluetoothGatt);
                if (onEventBluetooth != null)
                    onEventBluetooth.onConnectedGatt(structBluetooth, mBluetoothGatt);

                mBluetoothGatt.connect(structBluetooth.getDevice(), true);
            }
            else if (PROFILE == getInputDeviceHiddenConstant())
            {
                // The input-device profile has no public proxy class, so the raw proxy is wrapped;
                // connect is only called when the device is not already connected.
                BluetoothInputDeviceCustom mBluetoothInputDevice = new BluetoothInputDeviceCustom(proxy);
                mapProxys.get(structBluetooth).setmBluetoothInputDevice(mBluetoothInputDevice);
                if (onEventBluetooth != null)
                    onEventBluetooth.onConnectedInputDevice(structBluetooth, mBluetoothInputDevice);

                if (mBluetoothInputDevice.getConnectionState(structBluetooth.getDevice()) != BluetoothProfile.STATE_CONNECTED)
                    mBluetoothInputDevice.connect(structBluetooth.getDevice());
            }
        }

        @Override
        public void onServiceDisconnected(int PROFILE)
        {
            // Only the slot of the lost profile is cleared and the entry stays, so canConnect
            // turns false only once both the A2DP and input slots are null.
            if (PROFILE == BluetoothProfile.A2DP)
            {
                if (mapProxys.containsKey(structBluetooth))
                    mapProxys.get(structBluetooth).setmBluetoothA2dp(null);
            }
            else if (PROFILE == BluetoothProfile.HEADSET)
            {
                if (mapProxys.containsKey(structBluetooth))
                    mapProxys.get(structBluetooth).setmBluetoothHeadset(null);
            }
            else if (PROFILE == BluetoothProfile.GATT)
            {
                if (mapProxys.containsKey(structBluetooth))
                    mapProxys.get(structBluetooth).setmBluetoothGatt(null);
            }
            else if (PROFILE == getInputDeviceHiddenConstant())
            {
                if (mapProxys.containsKey(structBluetooth))
                    mapProxys.get(structBluetooth).setmBluetoothInputDevice(null);
            }
        }
    }

    /**
     * A headset proxy alone does not count; an A2DP or input-device proxy must be stored for the
     * device.
     */
    public boolean canConnect(StructBluetooth pStructBluetooth)
    {
        return mapProxys.containsKey(pStructBluetooth) &&
                (mapProxys.get(pStructBluetooth).getmBluetoothA2dp() != null ||
                        mapProxys.get(pStructBluetooth).getmBluetoothInputDevice() != null);
    }

    /**
     * A2DP takes precedence: when an A2DP proxy exists, its state alone decides, even if an input
     * proxy is also stored. A keyboard with only an input proxy is judged by that proxy.
     */
    public boolean isConnectedDevice(StructBluetooth pStructBluetooth)
    {
        boolean isConnected = false;
        if (mapProxys.containsKey(pStructBluetooth))
        {
            if (mapProxys.get(pStructBluetooth).getmBluetoothA2dp() != null)
                isConnected = (mapProxys.get(pStructBluetooth).getmBluetoothA2dp().getConnectionState(pStructBluetooth.getDevice()) == BluetoothProfile.STATE_CONNECTED);
            else if (mapProxys.get(pStructBluetooth).getmBluetoothInputDevice() != null)
                isConnected = (mapProxys.get(pStructBluetooth).getmBluetoothInputDevice().getConnectionState(pStructBluetooth.getDevice()) == BluetoothProfile.STATE_CONNECTED);
        }

        return isConnected;
    }

    /**
     * Tries A2DP first, then the input profile, but the latter only for devices whose major class
     * is PERIPHERAL. Returns false while no matching proxy has arrived yet.
     */
    public boolean connectDevice(StructBluetooth pStructBluetooth)
    {
        boolean isOk = false;

        if (mBluetoothAdapter.isDiscovering())
            mBluetoothAdapter.cancelDiscovery();

        if (mapProxys.containsKey(pStructBluetooth) && mapProxys.get(pStructBluetooth).getmBluetoothA2dp() != null)
            isOk = mapProxys.get(pStructBluetooth).getmBluetoothA2dp().connect(pStructBluetooth.getDevice());
        else if (pStructBluetooth.isKeyboardDevice() && mapProxys.containsKey(pStructBluetooth)
                && mapProxys.get(pStructBluetooth).getmBluetoothInputDevice() != null)
            isOk = mapProxys.get(pStructBluetooth).getmBluetoothInputDevice().connect(pStructBluetooth.getDevice());

        return isOk;
    }

    /**
     * Creates the map entry first so later reads find it, collects each profile the device
     * advertises whose slot is still empty, then requests a proxy for each. A device advertising
     * one audio-sink UUID and one handsfree UUID, with both slots empty, gets two requests and two
     * ProfileListener callbacks.
     */
    private void configureProfiles(StructBluetooth pDevice)
    {
        if (!mapProxys.containsKey(pDevice))
            mapProxys.put(pDevice, new BluetoothProxy());

        ArrayList<Integer> listProfilsToGet = new ArrayList<Integer>();
        // getUuids can be null before the service records are known; containsAnyUuid then returns
        // false, so nothing is requested until a later UUID or bond broadcast runs this again.
        ParcelUuid[] pUuids = pDevice.getDevice().getUuids();
        //Get list uuids, to have list profiles
        if (BluetoothUuid.containsAnyUuid(pUuids, BluetoothUuid.HEADSET_PROFILE_UUIDS))
        {
            if (mapProxys.get(pDevice).getmBluetoothHeadset() == null)
                listProfilsToGet.add(BluetoothProfile.HEADSET);
        }
        if (BluetoothUuid.containsAnyUuid(pUuids, BluetoothUuid.A2DP_SINK_PROFILE_UUIDS))
        {
            if (mapProxys.get(pDevice).getmBluetoothA2dp() == null)
                listProfilsToGet.add(BluetoothProfile.A2DP);
        }
        if (BluetoothUuid.containsAnyUuid(pUuids, BluetoothUuid.HID_PROFILE_UUIDS))
        {
            if (mapProxys.get(pDevice).getmBluetoothGatt() == null)
                listProfilsToGet.add(getInputDeviceHiddenConstant());
        }

        for (int PROFILE : listProfilsToGet)
        {
            // A false return means the request could not be made; it is logged and not retried.
            if (!mBluetoothAdapter.getProfileProxy(activity, new ProfileListener(pDevice), PROFILE))
                GestionLog.log("!getProfileProxy : " + PROFILE);
        }
    }

    /**
     * Get hidden value input device
     */
    public static int getInputDeviceHiddenConstant()
    {
        // Looks up INPUT_DEVICE among the public static final fields of BluetoothProfile by
        // reflection and returns its int value, or -1 when no such field exists or reading it
        // fails. It runs on each call, including every profile callback.
        int INPUT_DEVICE = -1;
        for (Field f : BluetoothProfile.class.getFields())
        {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod))
            {
                try
                {
                    String nameField = f.getName();
                    // The first field with this name ends the search; a read failure is logged and
                    // the loop goes on.
                    if (nameField.equals("INPUT_DEVICE"))
                        return f.getInt(null);
                }
                catch (Exception e)
                {
                    GestionLog.logError("ManagerBluetooth.getInputDeviceHiddenConstant : " + e.getMessage());
                }
            }
        }
        return INPUT_DEVICE;
    }

    /**
     * Profile UUIDs from the Bluetooth assigned numbers (0000xxxx-0000-1000-8000-00805F9B34FB):
     * android.bluetooth.BluetoothUuid is hidden and no longer has these arrays.
     */
    private static class BluetoothUuid
    {
        static final ParcelUuid[] HEADSET_PROFILE_UUIDS = {uuid("1108"), uuid("111E")}; // HSP, Handsfree
        static final ParcelUuid[] A2DP_SINK_PROFILE_UUIDS = {uuid("110B"), uuid("110D")}; // AudioSink, AdvAudioDist
        static final ParcelUuid[] HID_PROFILE_UUIDS = {uuid("1124"), uuid("1812")}; // HID, HID over GATT

        /**
         * Builds the full UUID by placing the four-digit id into the fixed base given above; the
         * arrays are filled once at class initialisation.
         */
        private static ParcelUuid uuid(String id16)
        {
            return ParcelUuid.fromString("0000" + id16 + "-0000-1000-8000-00805F9B34FB");
        }

        /**
         * False when the device has no UUIDs yet (null).
         */
        static boolean containsAnyUuid(ParcelUuid[] uuids, ParcelUuid[] profileUuids)
        {
            // A null array means no UUIDs are known yet and yields false; otherwise the first
            // match between the two arrays returns true.
            if (uuids != null)
                for (ParcelUuid uuid : uuids)
                    for (ParcelUuid profileUuid : profileUuids)
                        if (profileUuid.equals(uuid))
                            return true;
            return false;
        }
    }

    /**
     * Interface event Bluetooth
     */
    public interface OnEventBluetooth
    {
        /**
         * Sent on DISCOVERY_STARTED; onFinishScan pairs with it on DISCOVERY_FINISHED.
         */
        void onStartScan();

        void onFinishScan();

        void onAddDeviceDiscovered(StructBluetooth pSDevice);

        void onVisibility(boolean pIsVisibility);

        /**
         * True at STATE_ON and on every scan-mode change; false as soon as turning off starts.
         */
        void onStateChanged(boolean isOn);

        /**
         * Sent on any bond state change, not only on a completed bond.
         */
        void onLinkedDevice(StructBluetooth pSDevice);

        void onConnectedHeadset(StructBluetooth pSDevice, BluetoothHeadset pBluetoothHeadset);

        /**
         * Sent when the A2DP proxy is ready, just before the manager starts connecting through it.
         */
        void onConnectedA2dp(StructBluetooth pSDevice, BluetoothA2dpCustom pBluetoothA2dp);

        void onConnectedInputDevice(StructBluetooth pSDevice, BluetoothInputDeviceCustom pBluetoothInputDevice);

        void onConnectedGatt(StructBluetooth pSDevice, BluetoothGattServer pBluetoothGatt);

        /**
         * Driven by the A2DP connection broadcast; any state other than connected reports false.
         */
        void onConnectedDevice(StructBluetooth pSDevice, boolean pIsConnect);
    }
}
