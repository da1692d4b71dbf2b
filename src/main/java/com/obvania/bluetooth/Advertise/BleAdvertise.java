/*
 * Starts and stops a BLE advertisement through the Android advertiser. The constructor takes the
 * advertiser from the adapter and keeps the caller's callback. startAction pairs fixed settings
 * from createAdvSettings with a payload from createAdvertiseData and hands both to the advertiser,
 * and stopAction stops it through that same callback. Below API 21 every step is skipped, so
 * nothing is advertised and the callback hears nothing.
 */
package com.obvania.bluetooth.Advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.obvania.bluetooth.utils.HexUtil;

public class BleAdvertise {

    //region Fields

    BluetoothLeAdvertiser mBluetoothLeAdvertiser;
    AdvertiseCallback mAdvertiseCallback;

    //endregion

    //region constructor

    public BleAdvertise(BluetoothManager bluetoothManager,
                        AdvertiseCallback advertiseCallback) {
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Below API 21 both fields stay null; startAction and stopAction repeat this version
        // check, so they never touch them.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            mAdvertiseCallback = advertiseCallback;
        }
    }

    //endregion

    //region Function

    public void startAction(String uuid, byte[] bytes) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With Bluetooth off or advertising unsupported when this was built, there is no
            // advertiser, and the callback hears so.
            if (mBluetoothLeAdvertiser == null) {
                mAdvertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
                return;
            }
            // Non-connectable with timeout 0, which Android treats as advertising until
            // stopAdvertising is called; success or failure, including a payload too large for the
            // advertising packet, arrives at mAdvertiseCallback.
            mBluetoothLeAdvertiser.startAdvertising(createAdvSettings(false, 0),
                    createAdvertiseData(uuid, bytes), mAdvertiseCallback);
        }
    }

    public void stopAction()  {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothLeAdvertiser != null) {
            // Android identifies the advertisement to stop by its callback, so this must be the
            // same object that was passed to startAdvertising.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    public AdvertiseSettings createAdvSettings(boolean connectable, int timeoutMillis) {
        AdvertiseSettings mAdvertiseSettings = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseSettings.Builder mSettingsbuilder = new AdvertiseSettings.Builder();
            // Low-latency mode advertises at the highest rate, here paired with medium transmit
            // power.
            mSettingsbuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            mSettingsbuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
            mSettingsbuilder.setConnectable(connectable);
            mSettingsbuilder.setTimeout(timeoutMillis);
            mAdvertiseSettings = mSettingsbuilder.build();
        }
        return mAdvertiseSettings;
    }

    public AdvertiseData createAdvertiseData(String uuid, byte[] bytes) {
        try {
            Log.i("BleAdvertise", "createAdvertiseData: uuid => " + uuid + " bytes => " + HexUtil.formatHexString(bytes));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AdvertiseData.Builder mDataBuilder = new AdvertiseData.Builder();
                // Picks the payload by which argument is null: no UUID gives manufacturer data
                // under ID 428; no bytes gives only the service UUID; both give the UUID plus
                // service data keyed on that UUID.
                if (uuid == null) {
                    mDataBuilder.addManufacturerData(428/*Company ID => 0x01AC = 428*/, bytes);
                } else if (bytes == null) {
                    mDataBuilder.addServiceUuid(ParcelUuid.fromString(uuid));
                } else {
                    mDataBuilder.addServiceUuid(ParcelUuid.fromString(uuid));
                    mDataBuilder.addServiceData(ParcelUuid.fromString(uuid), bytes);
                }
                AdvertiseData mAdvertiseData = mDataBuilder.build();
                return mAdvertiseData;
            } else {
                return null;
            }
        }
        catch (Exception ex) {
            // A malformed UUID string makes ParcelUuid.fromString throw IllegalArgumentException,
            // which lands here and yields null instead of a payload.
            Log.e("BleAdvertise", "createAdvertiseData: Exception => " + ex.toString());
            return null;
        }
    }

    //endregion
}
