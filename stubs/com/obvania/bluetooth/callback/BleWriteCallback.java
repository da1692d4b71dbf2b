// Stand-in for the BLE library's write callback (stubs/: no registry serves the library).
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
