// Stand-in for the BLE library's notify callback (stubs/: no registry serves the library).
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
