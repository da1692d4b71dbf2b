/*
 * Parses a BT05B advertisement into hardware type, version, ID, battery, one temperature and an
 * alarm flag, with BT05's layout but version floor 0x12. fromBroadcast runs the BaseDevice parse,
 * checks the device type, and reads the first type-16 service-data string at fixed hex offsets.
 * Chars 28–31 are not read. Failures are logged and return false, and missing values keep their
 * earlier state.
 */
package com.obvania.bt.bt05b;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.bt.BaseDevice;
import com.obvania.bt.DeviceType;
import com.obvania.bt.IDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.math.BigDecimal;
import java.util.List;

public class Device extends BaseDevice implements IDevice
{
    public final String TAG = "Device";

    /**
     * Stays -1000 until a lenInfo-4 broadcast has the presence bit clear.
     */
    private double Temperature  = -1000;
    /**
     * Byte from chars 20–21, kept unscaled.
     */
    private int Battery;
    /**
     * Becomes 3 on the alarm bit and is never cleared here.
     */
    private int AlarmStatus;

    @Override
    public boolean fromBroadcast(BleDevice ble)
    {
        try {
            if (!super.fromBroadcast(ble)) return false;
            if (getDeviceType() != DeviceType.BT05B) return false;


            String scanData = HexUtil.formatHexString(ble.getScanRecord()).toUpperCase();

            // Only the first entry is used; a null list returns false, and an empty one throws
            // into the catch.
            List<String> serviceDataList =  BroadcastPacketsUtil.GetScanParam(scanData, "16");

            // 没有数据
            if (serviceDataList == null) return false;


            String serviceData = serviceDataList.get(0);


            // 基本数据
            serviceData = serviceData.toUpperCase();
            // These assignments persist even when a later step fails and the method returns false.
            HardwareType =  serviceData.substring(6, 10).toUpperCase();
            Version = serviceData.substring(10,12);
            // Version is a hex byte, as BaseDevice reads it: "12" passes this floor, "11" fails.
            if (Integer.parseInt(Version, 16) < 0x12) return false;


            ID = serviceData.substring(12,20);


            Battery = Integer.parseInt(serviceData.substring(20,22), 16);


            // 数据长度不能少于此位数
            int needLen = 20+4;

            // Only 4 enables the temperature decode, while any value shifts the alarm offset.
            int lenInfo = Integer.parseInt(serviceData.substring(needLen - 4 + 2,needLen - 4 + 4),16);

            if (lenInfo == 4)
            {
                String bStr = HexUtil.formatBinaryString(serviceData.substring(needLen - 4 + 4,needLen - 4 + 6));

                // Bit 7 marks a missing reading and bit 6 a negative one.
                String presenceBit = bStr.substring(0,1);
                if (presenceBit.equals("0"))
                {
                    // 负温度
                    String signBit = bStr.substring(1,2);
                    int negative = 1;
                    if (signBit.equals("1"))
                    {
                        negative = -1;
                    }

                    bStr = "00" + bStr.substring(2,8);

                    // 0B B8 gives 0x0BB8 = 3000, so 30.00; 4B B8 gives -30.00.
                    BigDecimal b = new BigDecimal(Integer.parseInt(HexUtil.formatHexString(HexUtil.binaryStringToBytes(bStr)) + serviceData.substring(needLen - 4 + 6,needLen - 4 + 8),16));
                    b = b.divide(new BigDecimal(100),2,BigDecimal.ROUND_HALF_UP); // 保留2位小数

                    Temperature = b.doubleValue() * negative;
                }

            }

            // 报警状态
            needLen = 20+2+ lenInfo * 2;

            // The flag byte follows the lenInfo data bytes: chars 36–37 with lenInfo 4.
            if (serviceData.length() >= needLen + 8) {

                // The second binary character, bit 6, is the alarm bit.
                String _bStr = HexUtil.formatBinaryString(serviceData.substring(needLen + 6,needLen+8));
                if (_bStr.substring(1,2).equals("1"))
                {
                    AlarmStatus = 3;
                }
            }

            // True once the header parses, whether or not temperature or alarm bytes follow.
            return true;
        }catch (Exception e)
        {
            Log.e(TAG, "fromScanData => " + e.toString());
            return false;
        }
    }


    public double getTemperature() {
        return Temperature;
    }


    public int getBattery() {
        return Battery;
    }

    public int getAlarmStatus() {
        return AlarmStatus;
    }
}
