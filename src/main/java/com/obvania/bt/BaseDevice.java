/*
 * Reads a BLE scan record into identity fields. fromBroadcast turns the raw record into uppercase
 * hex, takes the first service-data and manufacturer-data entries from BroadcastPacketsUtil, and
 * matches one of three payload layouts to set HardwareType and Version before recording MAC, RSSI
 * and the local time. getDeviceType maps HardwareType onto DeviceType, and GetDevice uses that to
 * choose a model class that parses the same record again.
 */
package com.obvania.bt;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.Date;
import java.util.List;

public class BaseDevice {
    /**
     * ID
     */
    public String ID;

    public String getID() {
        return ID;
    }

    /**
     * Name
     */
    public String Name;

    public String getName() {
        return Name;
    }

    /**
     * MAC
     */
    public String Mac;

    public String getMac() {
        return Mac;
    }

    /**
     * HardwareId
     */
    public String HardwareType;

    public String getHardwareType() {
        return HardwareType;
    }

    /**
     * Version
     */
    public String Version;

    public String getVersion() {
        return Version;
    }

    /**
     * 信號強度
     */
    public int Rssi = -1000;

    /**
     * Stays -1000 until fromBroadcast matches a layout and stores the scan's RSSI.
     */
    public int getRssi() {
        return Rssi;
    }

    /**
     * 裝置時間
     */
    public long DeviceTime = 0;

    /**
     * Zero until a layout matches; after that it holds the local clock in epoch milliseconds at
     * parse time, not a time read from the device.
     */
    public long getDeviceTime() {
        return DeviceTime;
    }

    /**
     * Returns Object. Known temperature models come back as a new instance of their own Device
     * class, filled in from the same broadcast. Anything else returns this BaseDevice, filled in
     * on success and left unfilled on failure.
     */
    public static Object GetDevice(BleDevice bleDevice) {
        // A first parse serves only to learn the hardware type; a matching model class then parses
        // the record itself.
        BaseDevice baseDevice = new BaseDevice();
        if (baseDevice.fromBroadcast(bleDevice)) {
            if (baseDevice.getDeviceType() == DeviceType.TempU06L60) {
                return Filled(new com.obvania.bt.u06L60.Device(), bleDevice);
            } else if (baseDevice.getDeviceType() == DeviceType.TempU06L80) {
                return Filled(new com.obvania.bt.u06L80.Device(), bleDevice);
            } else if (baseDevice.getDeviceType() == DeviceType.TempU06L100) {
                return Filled(new com.obvania.bt.u06L100.Device(), bleDevice);
            } else if (baseDevice.getDeviceType() == DeviceType.TempU06L200) {
                return Filled(new com.obvania.bt.u06L200.Device(), bleDevice);
            } else {
                return baseDevice;
            }
        } else {
            return baseDevice;
        }
    }

    private static BaseDevice Filled(BaseDevice device, BleDevice bleDevice) {
        // The boolean from fromBroadcast is discarded, so the instance comes back whatever the
        // parse reports.
        device.fromBroadcast(bleDevice);
        return device;
    }

    public boolean fromBroadcast(BleDevice bleDevice) {
        try {
            if (bleDevice == null || bleDevice.getScanRecord() == null ||
                    bleDevice.getScanRecord().length == 0) {
                return false;
            }

            String hex = com.obvania.bluetooth.utils.HexUtil.
                    formatHexString(bleDevice.getScanRecord()).toUpperCase();

            // "16" and "ff" are the BLE advertising-data type codes for service data and
            // manufacturer-specific data; only the first entry of each list is used below.
            List<String> serviceDataList = BroadcastPacketsUtil.GetScanParam(hex, "16");

            List<String> manufacturerDataList = BroadcastPacketsUtil.GetScanParam(hex, "ff");

            if (serviceDataList == null && manufacturerDataList == null) {
                return false;
            }

            String serviceData = null;
            String manufacturerData = null;

            if (serviceDataList != null) {
                // An empty list would throw here and end in the catch, returning false.
                serviceData = serviceDataList.get(0).toUpperCase();
            }

            if (manufacturerDataList != null) {
                manufacturerData = manufacturerDataList.get(0).toUpperCase();
            }

            // Manufacturer data starting with "2308": hardware type at 4~6, version at 6~10
            if (manufacturerData != null && manufacturerData.substring(0, 4).equals("2308")) {
                HardwareType = manufacturerData.substring(4, 6);
                // Example: for chars 6~10 equal to "0102", Version is "1" + "." + "02" = "1.02";
                // the first of the four chars is ignored.
                Version = (manufacturerData.substring(6, 10).substring(1, 2) + "." + manufacturerData.substring(6, 10).substring(2, 4));
                // Name changes only when the scan reports one, so an earlier Name survives
                // otherwise.
                if (bleDevice.getName() != null) {
                    Name = bleDevice.getName();
                }
            }
            else if (serviceData != null && serviceData.substring(4, 6).equals("A0")) {

                // Reached when manufacturer data is absent or does not start with 2308; the byte
                // A0 at chars 4~6 of the service data marks this layout.
                HardwareType = "A0";//硬體代碼
                // Version is the hex byte at chars 6~8 shown in decimal; for example, "1F" gives
                // "31".
                Version = (Integer.parseInt(serviceData.substring(6, 8), 16) + "");
                if (bleDevice.getName() != null) {
                    Name = bleDevice.getName();

                }
            } else if (serviceData != null &&
                    (serviceData.substring(6, 10).equals("3901") ||
                            serviceData.substring(6, 10).equals("3A01") ||
                            serviceData.substring(6, 10).equals("3C01") ||
                            serviceData.substring(6, 10).equals("3A04"))) {

                // The four-char code is kept whole for getDeviceType; Version is the byte at chars
                // 10~12 in decimal, so "0A" gives "10".
                HardwareType = serviceData.substring(6, 10);//硬體代碼
                Version = (Integer.parseInt(serviceData.substring(10, 12), 16) + "");
                if (bleDevice.getName() != null) {
                    Name = bleDevice.getName();

                }
            } else {
                return false;
            }

            Mac = bleDevice.getMac();
            Rssi = bleDevice.getRssi();
            DeviceTime = new Date().getTime();
        } catch (Exception ex) {
            // A record shorter than a layout's offsets makes substring throw, and a non-hex
            // version byte makes parseInt throw; both end here as false.
            Log.e("BaseDevice", "fromScanData => " + ex.toString());
            return false;
        }
        return true;
    }

    /**
     * 裝置類型
     */
    public DeviceType getDeviceType() {
        // Two-char codes come from the manufacturer layout and four-char codes from the service
        // layout; any unlisted code, like null or empty, is Unknown.
        if (HardwareType == null || HardwareType.equals("")) {
            return DeviceType.Unknown;
        } else if (HardwareType.equals("3901")) {
            return DeviceType.BT04;
        } else if (HardwareType.equals("3A01")) {
            return DeviceType.BT05;
        } else if (HardwareType.equals("3C01")) {
            return DeviceType.BT04B;
        } else if (HardwareType.equals("3A04")) {
            return DeviceType.BT05B;
        } else if (HardwareType.equals("A0")) {
            return DeviceType.BT10;
        } else if (HardwareType.equals("04")) {
            return DeviceType.TempU06L60;
        } else if (HardwareType.equals("07")) {
            return DeviceType.TempU06L100;
        } else if (HardwareType.equals("08")) {
            return DeviceType.TempU06L200;
        }

        return DeviceType.Unknown;
    }
}
