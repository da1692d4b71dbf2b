/*
 * Walks one logger through the SDK in sequence: decoding a scanned broadcast, configuring it with
 * ConfigManager, downloading records with DataManager, then advertising with BleAdvertise. The
 * logger is a map of characteristic values registered with BleManager under MAC, and the test
 * sends its notifications itself. Callbacks are dynamic proxies that print each call, and the main
 * looper is advanced by hand so that posted callbacks run.
 */
package com.obvania;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Looper;

import com.obvania.bluetooth.Advertise.BleAdvertise;
import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.bt.AlarmSetting;
import com.obvania.bt.BaseDevice;
import com.obvania.bt.IConfigCallback;
import com.obvania.bt.IDataCallback;
import com.obvania.bt.LoggingData;
import com.obvania.bt.bt04.ConfigManager;
import com.obvania.bt.bt04.DataManager;
import com.obvania.bt.bt04.Device;
import com.obvania.utils.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One short run of the SDK against one BT04 logger, played by stubs/ (mvn -q test -Dtest=Example).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * Set by the printing proxy when onData arrives; the download step polls it.
     */
    private boolean received = false;

    /**
     * Builds a characteristic UUID by putting a two-character id into a fixed pattern, so "21"
     * gives 27763B21-999C-4D6A-9FC4-C7272BE10900.
     */
    private static String uuid(String id) {
        return "27763B" + id + "-999C-4D6A-9FC4-C7272BE10900";
    }

    /**
     * A callback that prints every call it gets, and each downloaded record.
     */
    private <T> T printing(Class<T> type) {
        // The proxy implements only the given interface and sends every method to the same
        // handler.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("onData")) {
                received = true;
                for (Object record : args[0] == null ? Collections.emptyList() : (List<?>) args[0]) {
                    LoggingData data = (LoggingData) record;
                    System.out.println("  onData: " + DateUtil.ToString(data.getCreateTime()) + "  "
                            + data.getTemperature() + " °C  " + data.getHumidity() + " %RH");
                }
            } else {
                System.out.println("  " + method.getName() + Arrays.deepToString(args));
            }
            return null;
        }));
    }

    private static void idle() {
        // Advances the main looper by 200 ms of virtual time, running the callbacks the SDK has
        // posted there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void run() throws Exception {
        // The logger's side: it holds its hardware code, version, log setting, record count, note,
        // description and status.
        Map<String, byte[]> values = new HashMap<>();
        // Hardware code 39 01 and version 19, which ConfigManagerTest reads back as "3901" and
        // "19".
        values.put(uuid("23"), new byte[]{0x39, 0x01, 0x19});
        // Log interval 60 first, then start delay 60, in the order ConfigManagerTest shows for
        // SetLogSetting.
        values.put(uuid("16"), HexUtil.hexStringToBytes("003C003C"));
        values.put(uuid("18"), HexUtil.hexStringToBytes("0400"));
        values.put(uuid("27"), new byte[20]);
        values.put(uuid("28"), new byte[20]);
        values.put(uuid("29"), Arrays.copyOf("Cold room 3".getBytes("UTF-8"), 20));
        values.put(uuid("2A"), new byte[20]);
        values.put(uuid("2B"), new byte[16]);
        values.put(uuid("22"), new byte[]{0});
        BleManager.getInstance().putLogger(MAC, values);

        System.out.println("1. Broadcast");
        // Flags, then service data: UUID, a byte, hardware code 3901, version 25, ID, battery 100,
        // a 4-byte reading block of 25.00 °C and 60.00 %RH, two bytes, and the alarm flags.
        BleDevice scanned = new BleDevice("BT04", MAC, -61,
                HexUtil.hexStringToBytes("020106" + "1416" + "AAFE00" + "3901" + "25" + "12345678" + "64" + "04" + "09C4" + "1770" + "0000" + "00"));
        // In the scanned record, the service-data length 0x14 counts its type byte plus the 19
        // data bytes after it; in the reading block, 09C4 is 2500 and 1770 is 6000, hundredths of
        // 25.00 and 60.00.
        BaseDevice identified = (BaseDevice) BaseDevice.GetDevice(scanned);
        System.out.println("  type " + identified.getDeviceType());
        Device device = new Device();
        device.fromBroadcast(scanned);
        System.out.println("  ID " + device.getID() + ", battery " + device.getBattery() + ", "
                + device.getTemperature() + " °C, " + device.getHumidity() + " %RH");

        System.out.println("2. ConfigManager");
        ConfigManager config = new ConfigManager();
        config.InitSetting(scanned, printing(IConfigCallback.class));
        config.Unlock("123456");
        config.SetDeviceName("ColdRm3");
        config.GetDeviceInfo();
        // Both limits are enabled, with low 2 and high 8.
        config.SetAlarm(Collections.singletonList(new AlarmSetting(true, 2, true, 8, 0, 0, 0, 0)));
        config.GetAlarm();
        config.SetBroadcastSetting(1000, -8);
        config.GetBroadcastSetting();
        // Runs whatever the calls above posted to the main looper.
        idle();

        System.out.println("3. DataManager");
        DataManager data = new DataManager();
        data.InitSetting(scanned, printing(IDataCallback.class));
        // Start 1,700,000,000,000 ms, which DataManagerTest shows written as 6553F100, in seconds;
        // the second argument is 0 here.
        data.SetConfig(1_700_000_000_000L, 0);
        data.RequestDataInfo();
        data.SetStart();
        data.GetLogStatus();
        // Receive(true) comes before the packets are sent, as it does in DataManagerTest.
        data.Receive(true);
        // The logger sends the record count, a first packet (start time, 60 s interval and three
        // readings of humidity and tenths of a degree), then a packet with the fourth reading.
        BleManager.getInstance().sendNotification(MAC, uuid("21"), HexUtil.hexStringToBytes("40000004"));
        // Each three-byte reading holds humidity in its top 7 bits and tenths of a degree in the
        // next 11: 643F40 is 50 %RH and 253, so 25.3 °C; 643F80 and 623FC0 give 25.4 °C at 50 %RH
        // and 25.5 °C at 49 %RH.
        BleManager.getInstance().sendNotification(MAC, uuid("21"),
                HexUtil.hexStringToBytes("20016553F1000000003C" + "643F40" + "643F80" + "623FC0"));
        // 604000 gives 25.6 °C at 48 %RH.
        BleManager.getInstance().sendNotification(MAC, uuid("21"), HexUtil.hexStringToBytes("0002" + "604000"));
        // Polls until onData fires: idle runs posted work, and the real sleep lets wall-clock time
        // pass, since a transfer ends only after a few quiet seconds, as DataManagerTest notes.
        while (!received) {
            idle();
            Thread.sleep(100);
        }

        System.out.println("4. BleAdvertise");
        BleAdvertise advertise = new BleAdvertise(
                RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class),
                new AdvertiseCallback() {
                    @Override
                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                        System.out.println("  onStartSuccess " + settingsInEffect);
                    }

                    @Override
                    public void onStartFailure(int errorCode) {
                        System.out.println("  onStartFailure " + errorCode);
                    }
                });
        // A null UUID with bytes advertises them as manufacturer-specific data, under id 428 as
        // BleAdvertiseTest checks.
        advertise.startAction(null, new byte[]{0x23, 0x08, 0x04});
        idle();
        advertise.stopAction();
        System.out.println("  stopped");
    }
}
