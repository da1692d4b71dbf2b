// Stand-in for the BLE library's read callback (stubs/: no registry serves the library).
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
