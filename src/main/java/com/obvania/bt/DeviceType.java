/*
 * Device models that BaseDevice.getDeviceType maps hardware codes onto.
 */
package com.obvania.bt;

public enum DeviceType {
    Unknown,
    BT04,
    BT04B,
    BT05,
    BT05B,
    BT10,
    TempU06L60,
    TempU06L80,
    TempU06L100,
    TempU06L200
}
