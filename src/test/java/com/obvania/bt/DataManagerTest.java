/*
 * Runs each model's DataManager against a simulated logger. It checks the control calls and the
 * values they write, the decoding of a record download sent as notifications, and the refusals and
 * failures. A Recorder stands in for IDataCallback, and held shows what a call wrote under a
 * characteristic id. Packets are built with reading(), so they can be written in terms of humidity
 * and tenths of a degree.
 */
package com.obvania.bt;

import static com.obvania.bt.Recorder.held;
import static com.obvania.bt.Recorder.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.utils.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private static DataManagerBase[] models() {
        return new DataManagerBase[]{
                new com.obvania.bt.bt04.DataManager(), new com.obvania.bt.bt04b.DataManager(),
                new com.obvania.bt.bt05.DataManager(), new com.obvania.bt.bt05b.DataManager()};
    }

    private static byte[] hex(String hex) {
        return HexUtil.hexStringToBytes(hex);
    }

    /**
     * Puts a logger in range that logs every 60 s, holds 4 records, a note, a description and
     * alarm limits -10 and 30, and is stopped; joins the manager to it.
     */
    private static Recorder connect(DataManagerBase manager, String mac) throws Exception {
        Map<String, byte[]> values = new HashMap<>();
        // 60 for the interval first, then 60 for the start delay.
        values.put(uuid("16"), hex("003C003C"));
        // Read low byte first, so 04 00 gives the count of 4.
        values.put(uuid("18"), hex("0400"));
        values.put(uuid("27"), BytesUtil.PadRight("Ward 4".getBytes("UTF-8"), 20));
        values.put(uuid("28"), new byte[20]);
        // 29 holds "Vaccines" and 27 holds "Ward 4", which RequestDataInfo returns in that order
        // near the end of its fields.
        values.put(uuid("29"), BytesUtil.PadRight("Vaccines".getBytes("UTF-8"), 20));
        values.put(uuid("2A"), new byte[20]);
        values.put(uuid("2B"), new byte[16]);
        values.put(uuid("22"), new byte[]{0});
        // The limits are signed bytes: F6 is -10 and 1E is 30.
        values.put(uuid("19"), hex("F61E"));
        BleManager.getInstance().putLogger(mac, values);
        Recorder recorder = new Recorder();
        manager.InitSetting(new BleDevice("BT", mac, -50, null), recorder.as(IDataCallback.class));
        return recorder;
    }

    @Test
    public void controlsEachModel() throws Exception {
        int i = 0;
        for (DataManagerBase manager : models()) {
            String mac = "DA:00:00:00:00:0" + i++;
            Recorder callback = connect(manager, mac);

            manager.Unlock("123456");
            assertArrayEquals(new Object[]{true, true}, callback.take("onUnlock"));
            // Unlock writes the six digits as byte values 1 to 6.
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, held(mac, "13"));

            manager.SetConfig(1_700_000_000_000L, 1_700_000_600_000L);
            assertArrayEquals(new Object[]{true}, callback.take("onSetConfig"));
            // Milliseconds become seconds, four bytes high first: 1,700,000,000 s is 6553F100 and
            // 600 s later is 6553F358, followed by a last byte 01.
            assertArrayEquals(hex("6553F1006553F35801"), held(mac, "31"));

            manager.RequestDataInfo();
            Object[] info = callback.take("onRequestDataInfo");
            assertEquals(true, info[0]);
            assertArrayEquals(new String[]{"4", "0", "60", String.valueOf(DeviceRecordType.Stop_App.ordinal()),
                    "0", "0", "C", "0", "-1", "0", "Vaccines", "Ward 4", ""}, (String[]) info[1]);

            manager.GetAlarm();
            Object[] alarms = callback.take("onGetAlarm");
            assertEquals(true, alarms[0]);
            AlarmSetting alarm = (AlarmSetting) ((List<?>) alarms[1]).get(0);
            assertEquals(-10, alarm.getL(), 0);
            assertEquals(30, alarm.getH(), 0);

            manager.SetPassword(0, "654321");
            assertArrayEquals(new Object[]{true}, callback.take("onPassword"));
            // The new password replaces the old one as digits 6 down to 1.
            assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, held(mac, "13"));

            manager.SetStart();
            assertArrayEquals(new Object[]{true}, callback.take("onStart"));
            manager.GetLogStatus();
            // Once started, the logger reports Recording; after SetStop it reports Stop_App again.
            assertArrayEquals(new Object[]{true, DeviceRecordType.Recording}, callback.take("onGetLogStatus"));

            manager.SetStop();
            assertArrayEquals(new Object[]{true}, callback.take("onStop"));
            manager.GetLogStatus();
            assertArrayEquals(new Object[]{true, DeviceRecordType.Stop_App}, callback.take("onGetLogStatus"));
        }
    }

    /**
     * A reading: humidity in 7 bits, then temperature in tenths in 11 bits, then 6 unused bits.
     */
    private static String reading(int humidity, int temperatureRaw) {
        // Humidity goes to bits 17 to 23 and the raw temperature to bits 6 to 16, giving six hex
        // digits: reading(50, 253) is 640000 plus 3F40, so 643F40.
        return String.format("%06X", (humidity << 17) | (temperatureRaw << 6));
    }

    @Test
    public void downloadsFromEachModel() throws Exception {
        DataManagerBase[] managers = models();
        Recorder[] callbacks = new Recorder[managers.length];
        // All four transfers run at once, as each ends only after a few quiet seconds.
        for (int i = 0; i < managers.length; i++) {
            String mac = "DA:00:00:00:01:0" + i;
            callbacks[i] = connect(managers[i], mac);
            managers[i].Receive(true);
            // Receive(true) reports true, true at once, before any packet arrives.
            assertArrayEquals(new Object[]{true, true}, callbacks[i].take("onReceive"));

            String send = uuid("21");
            // The count, then a first packet: start 1,700,000,000 s, every 60 s, three readings;
            // then one that goes on with a fourth.
            BleManager.getInstance().sendNotification(mac, send, hex("40000004"));
            // Start 6553F100 is 1,700,000,000 s and 003C is 60 s; the readings are 25.3 °C at 50
            // %RH, 0 at 45 and 124.9 at 100.
            BleManager.getInstance().sendNotification(mac, send, hex("20016553F1000000003C"
                    + reading(50, 253) + reading(45, 0) + reading(100, 1249)));
            // Raw 200 and humidity 0 give 20.0 °C at 0 %RH.
            BleManager.getInstance().sendNotification(mac, send, hex("0002" + reading(0, 200)));
        }
        for (int i = 0; i < managers.length; i++) {
            List<?> records = (List<?>) callbacks[i].take("onData")[0];
            // Progress reaches 100 once all four records are in.
            assertArrayEquals(new Object[]{100}, callbacks[i].take("onProgress"));
            // Only the first two models, bt04 and bt04b, report humidity; the others give -1000.
            boolean humidity = i < 2;
            assertEquals(4, records.size());
            double[][] expected = {{25.3, 50}, {0, 45}, {124.9, 100}, {20, 0}};
            for (int k = 0; k < 4; k++) {
                LoggingData record = (LoggingData) records.get(k);
                assertEquals(k, record.getID());
                // Record k is stamped 60·k s after the start, in milliseconds: record 2 is
                // 1,700,000,120,000.
                assertEquals((1_700_000_000L + 60 * k) * 1000, record.getCreateTime());
                assertEquals(expected[k][0], record.getTemperature(), 1e-9);
                assertEquals(humidity ? expected[k][1] : -1000, record.getHumidity(), 0);
            }

            managers[i].Receive(false);
            assertArrayEquals(new Object[]{true, false}, callbacks[i].take("onReceive"));
        }
    }

    @Test
    public void newPasswordTakesOnlySixDigits() throws Exception {
        com.obvania.bt.bt05b.DataManager manager = new com.obvania.bt.bt05b.DataManager();
        Recorder callback = connect(manager, "DA:00:00:00:03:00");
        // Five digits are refused, and characteristic 13 stays unwritten.
        manager.SetPassword(0, "12345");
        assertArrayEquals(new Object[]{false}, callback.take("onPassword"));
        assertEquals(null, held("DA:00:00:00:03:00", "13"));
    }

    @Test
    public void receiveWhoseNotifyFailsReportsFalse() throws Exception {
        com.obvania.bt.bt05.DataManager manager = new com.obvania.bt.bt05.DataManager();
        // No logger is registered for this MAC, so enabling notifications fails and onReceive gets
        // false, then true.
        Recorder callback = new Recorder();
        manager.InitSetting(new BleDevice("BT", "DA:00:00:00:02:00", -50, null), callback.as(IDataCallback.class));
        manager.Receive(true);
        assertArrayEquals(new Object[]{false, true}, callback.take("onReceive"));
    }

    @Test
    public void temperatureFrom1250UpIsNegative() {
        // Each model's record decoder is called directly with an index and an eight-byte record: a
        // four-byte time, then a reading.
        List<BiFunction<Integer, byte[], LoggingData>> analyses = Arrays.asList(
                new com.obvania.bt.bt04.DataManager()::LoggingDataAnalysis,
                new com.obvania.bt.bt04b.DataManager()::LoggingDataAnalysis,
                new com.obvania.bt.bt05.DataManager()::LoggingDataAnalysis,
                new com.obvania.bt.bt05b.DataManager()::LoggingDataAnalysis);
        for (BiFunction<Integer, byte[], LoggingData> analysis : analyses) {
            // Raw 1249 stays positive at 124.9, while 1250 and up wrap by 2048: 1250 gives -798
            // tenths, so -79.8, and 2047 gives -1, so -0.1.
            assertEquals(124.9, analysis.apply(0, hex("6553F100" + reading(10, 1249))).getTemperature(), 1e-9);
            assertEquals(-79.8, analysis.apply(0, hex("6553F100" + reading(10, 1250))).getTemperature(), 1e-9);
            assertEquals(-0.1, analysis.apply(0, hex("6553F100" + reading(10, 2047))).getTemperature(), 1e-9);
        }
    }
}
