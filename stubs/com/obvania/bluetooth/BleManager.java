// Stand-in for the BLE library's manager (stubs/: no registry serves the library). It plays the
// radio and the loggers on its far side: each logger in range is a table of GATT characteristic
// values in memory, keyed by characteristic UUID, per device MAC. Callbacks run on the caller's
// thread.
package com.obvania.bluetooth;

import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {

    private static final BleManager instance = new BleManager();

    private final Map<String, Map<String, byte[]>> loggers = new ConcurrentHashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return instance;
    }

    //region Logger side

    /**
     * Puts a logger in range, holding the given characteristic values.
     */
    public void putLogger(String mac, Map<String, byte[]> characteristics) {
        loggers.put(mac, new ConcurrentHashMap<>(characteristics));
    }

    /**
     * The logger sends a notification on a characteristic; false when nothing listens to it.
     */
    public boolean sendNotification(String mac, String uuid_characteristic, byte[] data) {
        BleNotifyCallback callback = notifyCallbacks.get(mac + "/" + uuid_characteristic);
        if (callback == null) {
            return false;
        }
        callback.onCharacteristicChanged(data);
        return true;
    }

    //endregion

    public boolean isConnected(BleDevice bleDevice) {
        return loggers.containsKey(bleDevice.getMac());
    }

    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        Map<String, byte[]> logger = loggers.get(bleDevice.getMac());
        byte[] value = logger == null ? null : logger.get(uuid_read);
        if (value == null) {
            callback.onReadFailure(new BleException(logger == null ? "not connected" : "no value for " + uuid_read));
        } else {
            callback.onReadSuccess(value.clone());
        }
    }

    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        Map<String, byte[]> logger = loggers.get(bleDevice.getMac());
        if (logger == null) {
            callback.onWriteFailure(new BleException("not connected"));
            return;
        }
        logger.put(uuid_write, data.clone());
        callback.onWriteSuccess(1, 1, data);
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        if (!isConnected(bleDevice)) {
            callback.onNotifyFailure(new BleException("not connected"));
            return;
        }
        notifyCallbacks.put(bleDevice.getMac() + "/" + uuid_notify, callback);
        callback.onNotifySuccess();
    }

    public void stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        notifyCallbacks.remove(bleDevice.getMac() + "/" + uuid_notify);
    }
}
