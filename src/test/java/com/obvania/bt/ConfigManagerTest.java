/*
 * Runs each logger model's ConfigManager against a logger held by BleManager. It checks that every
 * setting written can be read back, and that bad input is refused with nothing written. A Recorder
 * stands in for IConfigCallback: take and peek fetch the arguments of the named callback, and held
 * shows the bytes stored under a characteristic id, or null when nothing was written. Each case
 * uses its own MAC, so no two cases share a logger's values.
 */
package com.obvania.bt;

import static com.obvania.bt.Recorder.held;
import static com.obvania.bt.Recorder.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.data.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /**
     * The order here matches the rows of ranges in alarmLimitsStayWithinEachModelsRange.
     */
    private static ConfigManagerBase[] models() {
        return new ConfigManagerBase[]{
                new com.obvania.bt.bt04.ConfigManager(), new com.obvania.bt.bt04b.ConfigManager(),
                new com.obvania.bt.bt05.ConfigManager(), new com.obvania.bt.bt05b.ConfigManager()};
    }

    /**
     * Puts a logger in range holding its hardware code and version, and joins the manager to it.
     */
    private static Recorder connect(ConfigManagerBase manager, String mac) {
        Map<String, byte[]> values = new HashMap<>();
        // Only the hardware code and version are preset; characteristics a test does not write
        // stay empty, which failedReadReportsFalse relies on.
        values.put(uuid("23"), new byte[]{0x39, 0x01, 0x19});
        BleManager.getInstance().putLogger(mac, values);
        Recorder recorder = new Recorder();
        manager.InitSetting(new BleDevice("BT", mac, -50, null), recorder.as(IConfigCallback.class));
        return recorder;
    }

    private static List<AlarmSetting> alarm(boolean enable, double low, double high) {
        // The first flag enables the low limit and the second the high one, as the toString
        // checked below shows for -10 and 30.
        return Collections.singletonList(new AlarmSetting(enable, low, true, high, 0, 0, 0, 0));
    }

    @Test
    public void configuresEachModel() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed default zone makes the run independent of the machine's zone; finally restores
        // it even when an assert fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            int i = 0;
            for (ConfigManagerBase manager : models()) {
                // MACs end in 0 to 3, one logger per model.
                String mac = "CF:00:00:00:00:0" + i++;
                Recorder callback = connect(manager, mac);

                manager.Unlock("123456");
                assertArrayEquals(new Object[]{true, true}, callback.take("onUnlock"));

                // Seven bytes and the length byte: the most a name may take.
                manager.SetDeviceName("ColdRm7");
                assertArrayEquals(new Object[]{true}, callback.take("onSetDeviceName"));
                manager.GetDeviceInfo();
                // Hardware code and version come back as hex text from the preset bytes 39 01 19.
                assertArrayEquals(new Object[]{true, "ColdRm7", null, "3901", "19", 2}, callback.take("onDeviceInfo"));

                long now = System.currentTimeMillis();
                manager.SetDateTime(0, false, 0, now);
                assertArrayEquals(new Object[]{true}, callback.take("onSetDateTime"));
                manager.GetDateTime();
                Object[] time = callback.take("onGetDateTime");
                assertEquals(true, time[0]);
                // Allows 2 s between the time set and the time read back.
                assertEquals(now, (long) time[4], 2000);

                manager.SetBroadcastSetting(1000, -8);
                assertArrayEquals(new Object[]{true}, callback.take("onSetBroadcastSetting"));
                manager.GetBroadcastSetting();
                assertArrayEquals(new Object[]{true, 1000L, -8}, callback.take("onGetBroadcastSetting"));

                manager.SetLogSetting(300, 60, false, false, 0, false, 0, 0);
                assertArrayEquals(new Object[]{true}, callback.take("onSetLogSetting"));
                // The interval, then the start delay.
                assertArrayEquals(new byte[]{0x01, 0x2C, 0x00, 0x3C}, held(mac, "16"));
                manager.GetLogSetting();
                assertArrayEquals(new Object[]{true, 300L, 0L, false, false, 0, false, 0, 0L}, callback.take("onGetLogSetting"));

                // 56 bytes fill all three description slots.
                String description = "Cold room 3, shelf B: vaccines, keep between 2 and 8 °C";
                // 55 characters make 56 bytes because UTF-8 writes '°' in two bytes.
                assertEquals(56, description.getBytes("UTF-8").length);
                manager.SetPDFSetting(null, false, description);
                assertArrayEquals(new Object[]{true}, callback.take("onSetPDFSetting"));
                manager.GetPDFSetting();
                assertArrayEquals(new Object[]{true, null, false, description}, callback.take("onGetPDFSetting"));

                manager.SetAlarm(alarm(true, -10, 30));
                assertArrayEquals(new Object[]{true}, callback.take("onSetAlarm"));
                manager.GetAlarm();
                Object[] alarms = callback.take("onGetAlarm");
                assertEquals(true, alarms[0]);
                // The limits come back as doubles, with alarm types and delays of 0.
                assertEquals("L_Enable:true L:-10.0 L_AlarmType:0 L_DelayTime:0 H_Enable:true H:30.0 H_AlarmType:0 H_DelayTime:0",
                        ((List<?>) alarms[1]).get(0).toString());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void unlockAndNewPasswordTakeOnlySixDigits() throws Exception {
        com.obvania.bt.bt04.ConfigManager manager = new com.obvania.bt.bt04.ConfigManager();
        Recorder callback = connect(manager, "CF:00:00:00:01:00");
        // A letter among the six characters is refused.
        manager.Unlock("12345a");
        // The failure is posted, not called before Unlock returns.
        assertNull(callback.peek("onUnlock"));
        // take, unlike peek, sees the posted call.
        assertArrayEquals(new Object[]{true, false}, callback.take("onUnlock"));
        manager.SetPassword(0, "12345");
        assertArrayEquals(new Object[]{false}, callback.take("onSetPassword"));
        // A refused password leaves characteristic 13 unwritten.
        assertNull(held("CF:00:00:00:01:00", "13"));
    }

    @Test
    public void deviceNameOverEightBytesIsRefused() throws Exception {
        com.obvania.bt.bt05.ConfigManager manager = new com.obvania.bt.bt05.ConfigManager();
        Recorder callback = connect(manager, "CF:00:00:00:01:01");
        // Eight characters are one byte more than the limit reached with seven in
        // configuresEachModel.
        manager.SetDeviceName("ColdRm78");
        assertArrayEquals(new Object[]{false}, callback.take("onSetDeviceName"));
        assertNull(held("CF:00:00:00:01:01", "40"));
    }

    @Test
    public void alarmLimitsStayWithinEachModelsRange() throws Exception {
        ConfigManagerBase[] managers = models();
        // Each row is the low and high limit of the model at the same index of models().
        double[][] ranges = {{-40, 125}, {-40, 125}, {-20, 60}, {-40, 80}};
        for (int i = 0; i < managers.length; i++) {
            ConfigManagerBase manager = managers[i];
            double low = ranges[i][0];
            double high = ranges[i][1];
            Recorder callback = connect(manager, "CF:00:00:00:02:0" + i);

            manager.SetAlarm(alarm(true, low - 1, high));
            assertArrayEquals(new Object[]{false}, callback.peek("onSetAlarm"));
            manager.SetAlarm(alarm(true, low, high + 1));
            assertArrayEquals(new Object[]{false}, callback.peek("onSetAlarm"));
            // Even inside the range, a setting whose low limit is disabled is refused.
            manager.SetAlarm(alarm(false, low, high));
            assertArrayEquals(new Object[]{false}, callback.peek("onSetAlarm"));
            // None of the three refusals wrote characteristic 19.
            assertNull(held("CF:00:00:00:02:0" + i, "19"));

            manager.SetAlarm(alarm(true, low, high));
            assertArrayEquals(new Object[]{true}, callback.peek("onSetAlarm"));
            // Each limit is stored as one signed byte: -40 is D8 and 125 is 7D.
            assertArrayEquals(new byte[]{(byte) low, (byte) high}, held("CF:00:00:00:02:0" + i, "19"));
        }
    }

    @Test
    public void descriptionOverFiftySixBytesIsRefused() {
        com.obvania.bt.bt05b.ConfigManager manager = new com.obvania.bt.bt05b.ConfigManager();
        Recorder callback = connect(manager, "CF:00:00:00:01:02");
        // The added "!" makes 57 bytes, one past the limit.
        manager.SetPDFSetting(null, false, "Cold room 3, shelf B: vaccines, keep between 2 and 8 °C!");
        assertArrayEquals(new Object[]{false}, callback.peek("onSetPDFSetting"));
        assertNull(held("CF:00:00:00:01:02", "29"));
    }

    @Test
    public void failedReadReportsFalse() throws Exception {
        com.obvania.bt.bt04b.ConfigManager manager = new com.obvania.bt.bt04b.ConfigManager();
        Recorder callback = connect(manager, "CF:00:00:00:01:03");
        manager.GetAlarm();
        // No alarm value was preset, so the read fails and delivers null settings.
        assertArrayEquals(new Object[]{false, null}, callback.take("onGetAlarm"));
    }
}
