/*
 * Contract for types that fill themselves from a scanned BLE broadcast.
 */
package com.obvania.bt;

import com.obvania.bluetooth.data.BleDevice;

public interface IDevice {

    boolean fromBroadcast(BleDevice bleDevice);
}
