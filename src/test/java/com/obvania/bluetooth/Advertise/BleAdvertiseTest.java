/*
 * Checks BleAdvertise against Robolectric's shadow advertiser. A start registers one advertisement
 * and reports its settings through the callback, and a stop removes it. A disabled adapter makes
 * the start fail through onStartFailure. createAdvertiseData shapes its payload by which of the
 * UUID and the bytes are given.
 */
package com.obvania.bluetooth.Advertise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleAdvertiseTest {

    private static final String UUID = "0000FEAA-0000-1000-8000-00805F9B34FB";
    private static final byte[] BYTES = {0x23, 0x08, 0x04};

    private final BluetoothManager bluetoothManager =
            RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);

    @Test
    public void startsAndStopsAdvertising() {
        // A one-element array lets the anonymous callback store its result, since it can capture
        // only effectively final locals.
        final AdvertiseSettings[] started = {null};
        BleAdvertise advertise = new BleAdvertise(bluetoothManager, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                started[0] = settingsInEffect;
            }
        });
        advertise.startAction(null, BYTES);
        // The looper is run before the asserts, so any posted onStartSuccess has been delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(started[0].isConnectable());
        assertEquals(0, started[0].getTimeout());
        assertEquals(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, started[0].getMode());
        assertEquals(1, shadowOf(bluetoothManager.getAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        advertise.stopAction();
        assertEquals(0, shadowOf(bluetoothManager.getAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void withBluetoothOffStartFailsThroughTheCallback() {
        // Turning off both the adapter and BLE scan availability on the shadow is what makes the
        // start below fail.
        shadowOf(bluetoothManager.getAdapter()).setEnabled(false);
        shadowOf(bluetoothManager.getAdapter()).setBleScanAlwaysAvailable(false);
        final int[] failed = {0};
        BleAdvertise advertise = new BleAdvertise(bluetoothManager, new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                failed[0] = errorCode;
            }
        });
        advertise.startAction(null, BYTES);
        // No looper run comes before this assert, so the failure code arrives before startAction
        // returns.
        assertEquals(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED, failed[0]);
        // stopAction is still called after a failed start, and it does not throw.
        advertise.stopAction();
    }

    @Test
    public void advertiseDataTakesTheShapeOfWhatIsGiven() {
        BleAdvertise advertise = new BleAdvertise(bluetoothManager, new AdvertiseCallback() {
        });
        ParcelUuid uuid = ParcelUuid.fromString(UUID);

        AdvertiseData manufacturer = advertise.createAdvertiseData(null, BYTES);
        // With no UUID, the bytes go in as manufacturer-specific data under id 428 and no service
        // UUID is listed.
        assertArrayEquals(BYTES, manufacturer.getManufacturerSpecificData().get(428));
        assertTrue(manufacturer.getServiceUuids() == null || manufacturer.getServiceUuids().isEmpty());

        // With a UUID alone, only the UUID is advertised: there is no service data and no
        // manufacturer data.
        AdvertiseData service = advertise.createAdvertiseData(UUID, null);
        assertEquals(uuid, service.getServiceUuids().get(0));
        assertTrue(service.getServiceData().isEmpty());
        assertEquals(0, service.getManufacturerSpecificData().size());

        AdvertiseData both = advertise.createAdvertiseData(UUID, BYTES);
        assertEquals(uuid, both.getServiceUuids().get(0));
        // Given both, the bytes become service data keyed by that UUID.
        assertArrayEquals(BYTES, both.getServiceData().get(uuid));

        // A string that ParcelUuid cannot parse gives null rather than an exception.
        assertNull(advertise.createAdvertiseData("not a uuid", BYTES));
    }
}
