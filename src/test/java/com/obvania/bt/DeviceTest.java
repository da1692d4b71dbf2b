/*
 * Checks how BaseDevice.GetDevice picks a model from a BLE scan record, and how each model's
 * Device decodes the same broadcast. Two helpers build the records from hex. scanned wraps one AD
 * structure between a flags structure and zero padding. logger fills the service-data layout field
 * by field, so each test states a broadcast as a list of hex fields. As the asserts expect,
 * readings are hundredths and the 0x4000 bit makes them negative, battery is a plain byte, and the
 * alarm byte maps to a status code.
 */
package com.obvania.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * A scan record: flags, then one AD structure of the given type, then zero padding.
     */
    private static BleDevice scanned(String type, String data) {
        // The length byte counts the type byte plus the data bytes. For "2308040123" that is 5 + 1
        // = 6, giving "06FF2308040123". data must hold an even number of hex digits.
        String structure = String.format("%02X", data.length() / 2 + 1) + type + data;
        // "020106" is a complete flags structure (length 2, type 01), so the tested structure
        // always comes second. The padding starts with a zero length byte, which ends the AD
        // structures of a BLE scan record. Name, MAC and RSSI are fixed so the asserts can compare
        // them after decoding.
        return new BleDevice("Logger", "C0:11:22:33:44:55", -61, HexUtil.hexStringToBytes("020106" + structure + "000000"));
    }

    /**
     * Service data as the loggers broadcast it: UUID, a byte, hardware code, version, ID,
     * battery, a 4-byte reading block (temperature, humidity), two bytes, then the alarm flags.
     */
    private static BleDevice logger(String hardware, String version, String id, String battery,
                                    String temperature, String humidity, String alarm) {
        // Each field is fixed-width hex: hardware, temperature and humidity take 4 digits, ID
        // takes 8, and version, battery and alarm take 2. The service data then comes to 19 bytes,
        // so its length byte is "14".
        return scanned("16", "AAFE00" + hardware + version + id + battery + "04" + temperature + humidity + "0000" + alarm);
    }

    /**
     * GetDevice hands back an Object. The cast holds because every record tested here, the unknown
     * one included, comes back as BaseDevice or a subclass.
     */
    private static DeviceType typeOf(BleDevice bleDevice) {
        return ((BaseDevice) BaseDevice.GetDevice(bleDevice)).getDeviceType();
    }

    @Test
    public void identifiesEachModel() {
        // The four logger lines differ only in hardware code, version and, for the BT05 models, a
        // zero humidity field.
        assertEquals(DeviceType.BT04, typeOf(logger("3901", "25", "00000001", "64", "09C4", "1770", "00")));
        assertEquals(DeviceType.BT04B, typeOf(logger("3C01", "27", "00000001", "64", "09C4", "1770", "00")));
        assertEquals(DeviceType.BT05, typeOf(logger("3A01", "15", "00000001", "64", "09C4", "0000", "00")));
        assertEquals(DeviceType.BT05B, typeOf(logger("3A04", "18", "00000001", "64", "09C4", "0000", "00")));
        // BT10 is recognised from a four-byte service data, the UUID then A0 0A, without the
        // logger layout.
        assertEquals(DeviceType.BT10, typeOf(scanned("16", "AAFEA00A")));

        BaseDevice u06 = new BaseDevice();
        // A plain BaseDevice also accepts a manufacturer-data record (type FF) and takes type,
        // version and scan name from it.
        assertTrue(u06.fromBroadcast(scanned("FF", "2308040123")));
        assertEquals(DeviceType.TempU06L60, u06.getDeviceType());
        assertEquals("1.23", u06.getVersion());
        assertEquals("Logger", u06.getName());
        // The same record through GetDevice yields the u06L60 class itself, not a BaseDevice with
        // a type set.
        Object u06L60 = BaseDevice.GetDevice(scanned("FF", "2308040123"));
        assertTrue(u06L60 instanceof com.obvania.bt.u06L60.Device);
        // The model's own Device carries what the broadcast gave.
        assertEquals("C0:11:22:33:44:55", ((BaseDevice) u06L60).getMac());
        assertEquals("1.23", ((BaseDevice) u06L60).getVersion());
        assertEquals(-61, ((BaseDevice) u06L60).getRssi());
        // These records differ from the u06L60 one only in the third byte (07 and 08 against 04),
        // so that byte alone picks the class.
        assertTrue(BaseDevice.GetDevice(scanned("FF", "2308070123")) instanceof com.obvania.bt.u06L100.Device);
        assertTrue(BaseDevice.GetDevice(scanned("FF", "2308080123")) instanceof com.obvania.bt.u06L200.Device);

        // Hardware "1234" matches no model. GetDevice then returns a plain BaseDevice with type
        // Unknown, and unlike the u06L60 case its MAC stays null.
        Object unknown = BaseDevice.GetDevice(logger("1234", "25", "00000001", "64", "09C4", "1770", "00"));
        assertSame(BaseDevice.class, unknown.getClass());
        assertEquals(DeviceType.Unknown, ((BaseDevice) unknown).getDeviceType());
        assertEquals(null, ((BaseDevice) unknown).getMac());
    }

    @Test
    public void decodesTheHumidityModels() {
        // Worked values: temperature 0x09C4 = 2500 reads as 25.0 and humidity 0x1770 = 6000 as
        // 60.0, battery 0x64 is 100, and alarm byte 0x40 gives status 3.
        com.obvania.bt.bt04.Device bt04 = new com.obvania.bt.bt04.Device();
        assertTrue(bt04.fromBroadcast(logger("3901", "25", "12345678", "64", "09C4", "1770", "40")));
        assertEquals("12345678", bt04.getID());
        assertEquals(100, bt04.getBattery());
        assertEquals(25.0, bt04.getTemperature(), 0);
        assertEquals(60.0, bt04.getHumidity(), 0);
        assertEquals(3, bt04.getAlarmStatus());
        assertEquals("C0:11:22:33:44:55", bt04.getMac());
        assertEquals(-61, bt04.getRssi());

        com.obvania.bt.bt04b.Device bt04b = new com.obvania.bt.bt04b.Device();
        // 0x49C4 is 0x4000 + 0x09C4 and reads as -25.0: the 0x4000 bit gives the sign and the rest
        // is 2500 hundredths. Humidity 0x0FA0 = 4000 reads as 40.0. The ID keeps its leading zeros
        // as eight uppercase digits.
        assertTrue(bt04b.fromBroadcast(logger("3C01", "27", "00C0FFEE", "32", "49C4", "0FA0", "00")));
        assertEquals("00C0FFEE", bt04b.getID());
        assertEquals(50, bt04b.getBattery());
        assertEquals(-25.0, bt04b.getTemperature(), 0);
        assertEquals(40.0, bt04b.getHumidity(), 0);
        assertEquals(0, bt04b.getAlarmStatus());

        // The version is a hex byte: 0x1A meets BT04's 0x19 floor, 0x20 BT04B's 0x1B.
        assertTrue(new com.obvania.bt.bt04.Device().fromBroadcast(logger("3901", "1A", "12345678", "64", "09C4", "1770", "40")));
        assertTrue(new com.obvania.bt.bt04b.Device().fromBroadcast(logger("3C01", "20", "12345678", "64", "09C4", "1770", "40")));

        // A decoder refuses another model's broadcast.
        assertFalse(new com.obvania.bt.bt04b.Device().fromBroadcast(logger("3901", "25", "12345678", "64", "09C4", "1770", "40")));
    }

    @Test
    public void decodesTheTemperatureModels() {
        com.obvania.bt.bt05.Device bt05 = new com.obvania.bt.bt05.Device();
        // 0x0BB8 = 3000 reads as 30.0 and battery 0x50 as 80. The zero humidity field is not
        // asserted.
        assertTrue(bt05.fromBroadcast(logger("3A01", "15", "0000ABCD", "50", "0BB8", "0000", "40")));
        assertEquals(30.0, bt05.getTemperature(), 0);
        assertEquals(80, bt05.getBattery());
        assertEquals(3, bt05.getAlarmStatus());

        com.obvania.bt.bt05b.Device bt05b = new com.obvania.bt.bt05b.Device();
        // 0x4064 is the 0x4000 sign bit plus 0x64 = 100 hundredths, so -1.0.
        assertTrue(bt05b.fromBroadcast(logger("3A04", "18", "0000ABCE", "50", "4064", "0000", "00")));
        assertEquals(-1.0, bt05b.getTemperature(), 0);
        assertEquals("0000ABCE", bt05b.getID());

        // The version is a hex byte: 0x10 meets BT05's 0x0F floor, 0x13 BT05B's 0x12.
        assertTrue(new com.obvania.bt.bt05.Device().fromBroadcast(logger("3A01", "10", "0000ABCD", "50", "0BB8", "0000", "40")));
        assertTrue(new com.obvania.bt.bt05b.Device().fromBroadcast(logger("3A04", "13", "0000ABCE", "50", "4064", "0000", "00")));
    }
}
