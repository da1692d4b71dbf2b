/*
 * Reads and writes the settings of a BT05 device over Bluetooth LE: password and unlock, name,
 * clock, advertising interval and transmit power, logging interval, a stored text description, and
 * a pair of alarm limits. Each operation sends GATT reads or writes through the shared BleManager
 * instance to characteristics under one service. It reports the outcome through the
 * IConfigCallback stored by InitSetting, which must be called first; until then every operation
 * returns without doing anything. Steps that depend on each other are chained inside the success
 * callback of the previous read or write, and the first failure reports false and ends the chain.
 * Some private fields carry partial results between chained callbacks, and OtherBytes is shared by
 * the two description operations.
 */
package com.obvania.bt.bt05;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.bt.AlarmSetting;
import com.obvania.bt.ConfigManagerBase;
import com.obvania.bt.IConfigCallback;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 *
 * BT05
 *
 */
public class ConfigManager extends ConfigManagerBase
{
    /**
     * 对应的设备参数
     */
    public final String TAG = "ConfigManager";
    /**
     * GATT service UUID under which every characteristic in this class is read or written.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword write the same six-byte payload to this characteristic; only the
     * callback they report differs.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";



    /**
     * 用于在主线程执行回调
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public String ID = null;

    /**
     * 配置工具初始化
     * @param device 蓝牙低功耗设备对象
     * @param callback 配置结束回调
     */
    @Override
    public void InitSetting( BleDevice device, IConfigCallback callback )
    {
        // Both arguments are required. A null one throws IllegalArgumentException before either
        // field is assigned, so a rejected call leaves any earlier device and callback in place.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        _BleDevice = device;
        _ConfigCallback = callback;
    }

    /**
     * 判断设备在线状态
     * @return true在线
     *          false断开
     */
    public boolean IsCnnected()
    {
        // Without a device this reports disconnected instead of asking BleManager.
        if (_BleDevice == null) {
            return false;
        }
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * 开启实时通知（空实现）
     */
    @Override
    public void Notify()
    {

    }

    /**
     * 解锁设备
     * @param password 密码，长度6位数字0-9
     */
    @Override
    public void Unlock( String password )
    {
        // With no device set, Unlock returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "Unlock");

        // Pattern.matches requires the whole string to match, so "12345", "1234567" or " 123456"
        // all fail. The failure is posted to the main looper, so onUnlock runs after this method
        // has returned rather than inside it.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, false); }
                }
            });
            return;
        }

        // Each digit becomes a byte holding its numeric value, not its character code: "305921" is
        // sent as {3,0,5,9,2,1}.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // The outcome travels in the second flag: onUnlock(true, true) when the write succeeds,
        // and (true, false) for a failed write or a rejected password.
        BleManager.getInstance().write( _BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, true); }
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, false); }
            }
        });
    }

    /**
     * 获取设备信息
     */
    private String DeviceName = null;
    /**
     * The name, type and version are kept in fields so that the second read's callback can report
     * the name taken from the first read.
     */
    private String HardwareType = null;
    private String Version = null;
    @Override
    public void GetDeviceInfo()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDeviceInfo");

        // These fields are cleared at the start so that a failing call cannot leave values from an
        // earlier call behind.
        DeviceName = null;
        HardwareType = null;
        Version = null;

        // Two reads run in sequence. This characteristic holds the name, and the second read,
        // started only after this one succeeds, holds the hardware type and version. A failure at
        // either step reports onDeviceInfo(false, ...).
        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                try
                {
                    // The first byte is the name length and the name bytes follow it, the same
                    // layout SetDeviceName writes. For example, {3,'A','B','C'} gives "ABC". An
                    // encoding or range error lands in the catch below.
                    DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();

                    BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B23-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                    {
                        @Override
                        public void onReadSuccess(byte[] data)
                        {
                            // The first two bytes give the hardware type and the third byte the
                            // version, each reported as the hex text of the raw bytes.
                            HardwareType = HexUtil.formatHexString(new byte[]{data[0],data[1]});
                            Version = HexUtil.formatHexString(new byte[]{data[2]});

                            if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2); }
                        }

                        @Override
                        public void onReadFailure(BleException exception)
                        {
                            if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2); }
                        }
                    });
                }
                catch (Exception ex)
                {
                    // Reached when decoding the first reply throws, in which case the second read
                    // is never started.
                    if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2); }
                }
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2); }
            }
        } );

    }

    /**
     * 设置设备密码
     * @param level 密码级别（未使用）
     * @param password 密码
     */
    @Override
    public void SetPassword( int level, String password )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPassword");

        // As in Unlock, anything but six ASCII digits posts onSetPassword(false) and writes
        // nothing.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetPassword(false); }
                }
            });
            return;
        }
        // Uses the same one-byte-per-digit encoding as Unlock, so "000000" is sent as six zero
        // bytes.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));

        BleManager.getInstance().write( _BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetPassword(true); }
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetPassword(false); }
            }
        });
    }

    /**
     * 设置设备名
     * @param name 设备名
     */
    @Override
    public void SetDeviceName( String name )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetDeviceName");

        try
        {
            // The name is trimmed before encoding, so surrounding spaces neither count against the
            // limit nor reach the device. A null name throws here and is reported as a failure by
            // the catch.
            name = name.trim();
            byte[] nameBytes = name.getBytes("UTF-8");
            // A one-byte length prefix goes in front of the name, so the limit of 8 total bytes
            // leaves at most 7 UTF-8 bytes for the name. "Fridge1" (7 bytes) makes 8 and passes,
            // while three CJK characters (9 bytes) make 10 and are rejected.
            byte[] bytes = BytesUtil.MergeTowBytes( new byte[]{(byte)nameBytes.length}, nameBytes );
            if (bytes.length > 8) {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(false); }
                    }
                });
                return;
            }

            // Written to the same characteristic from which GetDeviceInfo reads the name, in the
            // same length-prefixed layout.
            BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B40-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
            {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(true); }
                }

                @Override
                public void onWriteFailure(BleException exception)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(false); }
                }
            });

        }
        catch (Exception ex)
        {
            // Encoding errors and a null name are also reported on the main looper, after the
            // method returns.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(false); }
                }
            });
        }
    }

    /**
     * 设置设备时间（使用系统当前时间）
     * @param timezone 时区（未使用）
     * @param dst 夏令时（未使用）
     * @param format 时间格式（未使用）
     * @param timestamp 时间戳（未使用）
     */
    @Override
    public void SetDateTime( int timezone, boolean dst, int format, long timestamp )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetDateTime");

        //转换为UTC时间
        long utc = (new Date()).getTime() - (DateUtil.GetSystemTimeZone() * 60 * 1000);
        // All four parameters are ignored, and the time comes from the phone's clock. The DateUtil
        // offset is multiplied by 60*1000, so it is treated as minutes and subtracted. Calendar
        // then breaks the shifted instant into fields, and GetDateTime adds the same offset back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(utc));

        byte[] bytes = new byte[6];
        // The year loses its first digit: 2024 becomes "024", which parses as 24. The device
        // therefore holds a two-digit year, and GetDateTime puts "20" in front of it again.
        bytes[0] = (byte) TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));
        // Calendar months run from 0 to 11, so one is added: March (2) is sent as 3.
        bytes[1] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1);
        bytes[2] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.DATE));
        bytes[3] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));
        bytes[4] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));
        bytes[5] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));

        // The payload is six bytes in the order year, month, day, hour, minute, second.
        BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDateTime(true); }
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDateTime(false); }
            }
        });
    }

    /**
     * 获取设备当前时间
     */
    @Override
    public void GetDateTime()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDateTime");

        // Reads back the six bytes that SetDateTime writes.
        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B20-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                // The device does not store time zone, DST or format, so these fixed defaults are
                // reported with every result, successful or not.
                final int timezone = 0;
                boolean dst = false;
                final int format = 0;

                try
                {
                    // Each byte becomes decimal text: {24,3,7,9,5,0} gives "2024/3/7 9:5:0", which
                    // DateUtil.fromString has to accept. A parse failure goes to the catch, which
                    // reports a timestamp of 0.
                    Date utc = DateUtil.fromString("20" + data[0] +"/" + data[1] + "/"+ data[2] + " " + data[3] +":" + data[4] +":" + data[5]);
                    // Adds back the offset that SetDateTime subtracted, turning the device's clock
                    // into an epoch value in the phone's terms.
                    long timestamp = utc.getTime() + (DateUtil.GetSystemTimeZone() * 60 * 1000);

                    if (_ConfigCallback != null) { _ConfigCallback.onGetDateTime(true, timezone, dst, format, timestamp); }
                }
                catch (Exception ex)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onGetDateTime(false, timezone, dst, format, 0); }
                }
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                final int timezone = 0;
                boolean dst = false;
                final int format = 0;

                if (_ConfigCallback != null) { _ConfigCallback.onGetDateTime(false, timezone, dst, format, 0); }
            }
        } );
    }

    /**
     * 设置广播
     * @param interval_ms 广播间隔
     * @param devicePower 发射功率
     */
    @Override
    public void SetBroadcastSetting( long interval_ms, int devicePower )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetBroadcastSetting");

        // The interval is cut to an int and turned into two bytes by GetDevice2Bytes.
        // GetBroadcastSetting decodes it with GetDeivceUint16.
        byte[] bytes = TypeConvertUtil.GetDevice2Bytes((int) interval_ms);

        // The interval is written first. The power write starts only after it succeeds, so a
        // failure here reports false and never sends the power.
        BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                // Only 4, 0, -4, -8, -12, -16 and -30 dBm have codes; for example, -8 is sent as
                // code 3. Code 6 is never sent, and any other value, such as -20, falls back to
                // code 1 (0 dBm) without any error.
                byte[] bytes = null;
                if (devicePower == 4) {
                    bytes = new byte[]{0};      //4 dbm
                }
                else if (devicePower == 0) {
                    bytes = new byte[]{1};      //0 dbm
                }
                else if (devicePower == -4) {
                    bytes = new byte[]{2};      //-4 dbm
                }
                else if (devicePower == -8) {
                    bytes = new byte[]{3};      //-8 dbm
                }
                else if (devicePower == -12) {
                    bytes = new byte[]{4};      //-12 dbm
                }
                else if (devicePower == -16) {
                    bytes = new byte[]{5};      //-16 dbm
                }
                else if (devicePower == -30) {
                    bytes = new byte[]{7};      //-30 dbm
                }
                else {
                    bytes = new byte[]{1};      //0 dbm
                }

                // onSetBroadcastSetting(true) is reported only after both writes have succeeded.
                BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(true); }
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(false); }
                    }
                });
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(false); }
            }
        });
    }

    /**
     * 获取广播配置
     */
    private long BroadcastInterval = 0;
    /**
     * Kept in fields so that the second read's callback can report the interval decoded from the
     * first read.
     */
    private int TransmitPower = 0;
    @Override
    public void GetBroadcastSetting()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetBroadcastSetting");

        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B12-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                try
                {
                    // Any exception thrown while decoding the interval lands in the catch below,
                    // so the power read is never started.
                    BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);

                    BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                    {
                        @Override
                        public void onReadSuccess(byte[] data)
                        {
                            try
                            {
                                // This is the inverse of the table in SetBroadcastSetting: code 3
                                // gives -8. Code 6 and any unknown code are reported as 0 dBm, the
                                // same as code 1, so a reported 0 does not prove the device held
                                // code 1.
                                if (data[0] == 0) {
                                    TransmitPower = 4;
                                }
                                else if (data[0] == 1) {
                                    TransmitPower = 0;
                                }
                                else if (data[0] == 2) {
                                    TransmitPower = -4;
                                }
                                else if (data[0] == 3) {
                                    TransmitPower = -8;
                                }
                                else if (data[0] == 4) {
                                    TransmitPower = -12;
                                }
                                else if (data[0] == 5) {
                                    TransmitPower = -16;
                                }
                                else if (data[0] == 7) {
                                    TransmitPower = -30;
                                }
                                else {
                                    TransmitPower = 0;
                                }

                                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower); }
                            }
                            catch (Exception ex)
                            {
                                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0); }
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception)
                        {
                            if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0); }
                        }
                    } );
                }
                catch (Exception ex)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0); }
                }
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0); }
            }
        } );
    }

    /**
     * 设置数据记录配置（只写入记录间隔）
     * @param logInterval 记录间隔
     * @param startDelay 启动延时
     * @param repeatStart 重复启动
     * @param fullCoverage 循环覆盖
     * @param unit 单位
     * @param disableStopButton 禁用停止按键
     * @param startMode 启动模式
     * @param startTime 启动时间
     */
    @Override
    public void SetLogSetting( long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean disableStopButton, int startMode, long startTime )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetLogSetting");

        byte[] bytes = null;

        // The interval and the start delay fill the two halves of the four-byte payload.
        // GetLogSetting reads back only the first two bytes. The other parameters are ignored.
        byte byte1[] = TypeConvertUtil.GetDevice2Bytes((int)logInterval);
        byte byte2[] = TypeConvertUtil.GetDevice2Bytes((int)startDelay);
        bytes = BytesUtil.MergeTowBytes(byte1, byte2);

        // A single write carries both values, and onSetLogSetting reports only whether that write
        // was accepted.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetLogSetting(true); }
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetLogSetting(false); }
            }
        });
    }

    /**
     * 获取数据记录配置
     */
    @Override
    public void GetLogSetting()
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetLogSetting");

        // Reads the same characteristic that SetLogSetting writes.
        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                // Only the interval is decoded. Every other value is reported as its zero default,
                // including the start delay that SetLogSetting writes into bytes 2 and 3.
                long logInterval = 0, firstDelay = 0;
                int dataType = 0, celOrFar = 0;
                boolean clearStored = false, repeatStart = false;
                long dayStart = 0;
                boolean lightStart = false;

                byte[] bytes = BytesUtil.CloneRange(data, 0, 2);
                // The hex text of the first two bytes is parsed in base 16, so the first byte is
                // the high-order one: {0x01,0x2C} gives "012c", which is 300. An interval written
                // by SetLogSetting reads back unchanged only if GetDevice2Bytes uses the same byte
                // order.
                logInterval = Integer.parseInt(HexUtil.formatHexString(bytes), 16);

                if (_ConfigCallback != null) { _ConfigCallback.onGetLogSetting(true, logInterval, firstDelay, clearStored, repeatStart, dataType, lightStart, celOrFar, dayStart); }
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, 0, 0); }
            }
        } );
    }

    /**
     * 设置PDF打印配置
     * @param language 语言（未使用）
     * @param showDataLis 显示数据列表（未使用）
     * @param description 描述（UTF8,总长度不超过56byte）
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    /**
     * OtherBytes is shared with GetPDFSetting and replaced at the start of each, so neither method
     * should be called while the other's chain of reads or writes is still running.
     */
    @Override
    public void SetPDFSetting( String language, boolean showDataLis, String description )
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPDFSetting");

        // The description is split into five chunks of 20, 20, 20, 20 and 16 bytes, one per
        // characteristic. Chunks 0 and 1 stay zero-filled and are written anyway, so setting a
        // description also clears whatever those two held.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try
        {
            // A null description returns here without any callback, after OtherBytes has already
            // been reset.
            if (description == null) {
                return;
            }

            byte[] bytes = description.getBytes("UTF-8");
            // 56 bytes is the room in chunks 2 to 4 (20+20+16). The limit counts UTF-8 bytes, so
            // each CJK character uses three. Unlike the validation failures in other methods, this
            // callback runs synchronously.
            if (bytes == null || bytes.length > 56) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                return;
            }

            // For a 45-byte description, chunk 2 gets bytes 0-19, chunk 3 bytes 20-39, and chunk 4
            // bytes 40-44 padded to 16. A character split across chunks is rejoined when
            // GetPDFSetting concatenates them. An empty string leaves all three chunks zero.
            if (bytes.length > 0) {
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 0, bytes.length >= 20 ? 20 : bytes.length), 20));
            }
            if (bytes.length > 20) {
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 20, bytes.length >= 40 ? 20 : bytes.length - 20), 20));
            }
            if (bytes.length > 40) {
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(bytes, 40, bytes.length >= 56 ? 16 : bytes.length - 40), 16));
            }

            // The chunks are written strictly in order (27, 28, 29, 2A, 2B), each write started
            // from the previous one's success. The first failure reports false and stops the
            // chain, so the device may be left with a mix of old and new chunks.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(0), new BleWriteCallback()
            {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite)
                {
                    BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(1), new BleWriteCallback()
                    {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite)
                        {
                            BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(2), new BleWriteCallback()
                            {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite)
                                {
                                    BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(3), new BleWriteCallback()
                                    {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite)
                                        {
                                            BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", OtherBytes.get(4), new BleWriteCallback()
                                            {
                                                @Override
                                                public void onWriteSuccess(int current, int total, byte[] justWrite)
                                                {
                                                    // Reached only after all five writes have succeeded.
                                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                                }

                                                @Override
                                                public void onWriteFailure(BleException exception)
                                                {
                                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception)
                                        {
                                            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                        }
                                    });
                                }

                                @Override
                                public void onWriteFailure(BleException exception)
                                {
                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                }
                            });
                        }

                        @Override
                        public void onWriteFailure(BleException exception)
                        {
                            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                        }
                    });
                }

                @Override
                public void onWriteFailure(BleException exception)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                }
            });
        }
        catch (Exception ex)
        {
            // Catches encoding and splitting errors thrown before the first write. Failures of the
            // writes themselves arrive through onWriteFailure instead.
            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
        }
    }

    /**
     * 获取PDF打印配置
     */
    private String Description = null;
    @Override
    public void GetPDFSetting()
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetPDFSetting");

        // Reset to zero-filled chunks and a null Description, so that a chunk the device does not
        // return stays zero rather than keeping data from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        Description = null;

        // Reads the five chunk characteristics in the same order that SetPDFSetting writes them,
        // each read started from the previous one's success. Any failure reports
        // onGetPDFSetting(false, ...).
        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data !=null ? HexUtil.formatHexString(data) : "" ));

                // A reply shorter than 20 bytes is ignored and the chunk stays zero. A longer
                // reply is cut to its first 20 bytes.
                if (data != null && data.length >= 20) {
                    OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                }

                BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                {
                    @Override
                    public void onReadSuccess(byte[] data)
                    {
                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data !=null ? HexUtil.formatHexString(data) : "" ));
                        if (data != null && data.length >= 20) {
                            OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                        }

                        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                        {
                            @Override
                            public void onReadSuccess(byte[] data)
                            {
                                Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data !=null ? HexUtil.formatHexString(data) : "" ));
                                if (data != null && data.length >= 20) {
                                    OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                }

                                BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                                {
                                    @Override
                                    public void onReadSuccess(byte[] data)
                                    {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data !=null ? HexUtil.formatHexString(data) : "" ));
                                        if (data != null && data.length >= 20) {
                                            OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                        }

                                        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
                                        {
                                            @Override
                                            public void onReadSuccess(byte[] data)
                                            {
                                                Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data !=null ? HexUtil.formatHexString(data) : "" ));

                                                // The last chunk needs only 16 bytes, matching the
                                                // size SetPDFSetting writes to it.
                                                if (data != null && data.length >= 16) {
                                                    OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                }

                                                try {

                                                    byte[] caption = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));

                                                    // Only chunks 2 to 4 make up the description, the
                                                    // inverse of SetPDFSetting's split. String.trim
                                                    // drops the zero padding, since it removes
                                                    // characters up to U+0020 at both ends.
                                                    byte[] desc = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                    if (desc != null) {
                                                        Description = new String(desc, "UTF-8").trim();
                                                    }

                                                    if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(true, null, false, Description); }
                                                }
                                                catch (Exception ex)
                                                {
                                                    if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
                                                }
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception)
                                            {
                                                if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception)
                                    {
                                        if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
                                    }
                                });
                            }

                            @Override
                            public void onReadFailure(BleException exception)
                            {
                                if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
                            }
                        });
                    }

                    @Override
                    public void onReadFailure(BleException exception)
                    {
                        if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
                    }
                });
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
            }
        } );
    }

    /**
     * 设置温度报警
     * @param alarms 阈值集合
     */
    private List<AlarmSetting> AlarmList = null;
    @Override
    public void SetAlarm( List<AlarmSetting> alarms )
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetAlarm");

        //验证报警范围
        if ( alarms == null || alarms.size() == 0 ||
                ! alarms.get(0).L_Enable ||
                ! alarms.get(0).H_Enable ||
                alarms.get(0).L < -20 ||
                alarms.get(0).H > 60) {
            // Only the first AlarmSetting is used. Both limits must be enabled, L must be at least
            // -20 and H at most 60, so L = -25 fails here. This failure is reported synchronously
            // rather than posted to the main looper.
            if (_ConfigCallback != null) { _ConfigCallback.onSetAlarm(false); }
            return;
        }

        // Each limit is narrowed to a signed byte, and the double is truncated toward zero first:
        // -5.7 becomes -5 and 25.9 becomes 25.
        byte[] bytes = new byte[]{ (byte)alarms.get(0).L, (byte)alarms.get(0).H };

        BleManager.getInstance().write( _BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if (_ConfigCallback != null) { _ConfigCallback.onSetAlarm(true); }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetAlarm(false); }
            }
        });
    }

    /**
     * 获取温度报警
     */
    @Override
    public void GetAlarm()
    {
        // With no device set, this returns without any callback.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetAlarm");

        // Cleared so that a failed read reports null rather than a list left over from an earlier
        // call.
        AlarmList = null;

        BleManager.getInstance().read( _BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback()
        {
            @Override
            public void onReadSuccess(byte[] data)
            {
                try
                {
                    // The device stores only the two limits, so both enables are reported as true
                    // and the alarm types and delays as zero.
                    boolean l_Enable = true,h_Enable = true;
                    double l = 0,h = 0;
                    int l_alarmType = 0,h_alarmType = 0;
                    long l_delayTime = 0,h_delayTime = 0;

                        // The bytes are read as signed values: 0xEC gives -20 and 0x3C gives 60,
                        // matching what SetAlarm writes.
                        l = data[0];
                        h = data[1];

                    // AlarmList was cleared at the start of this call, so the list reported
                    // normally holds just the one new entry.
                    if (AlarmList == null) { AlarmList = new ArrayList<AlarmSetting>(); }

                    AlarmList.add(new AlarmSetting(l_Enable,l,h_Enable,h,l_alarmType,l_delayTime,h_alarmType,h_delayTime));

                    if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(true, AlarmList); }
                }
                catch (Exception ex)
                {
                    if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, AlarmList); }
                }
            }

            @Override
            public void onReadFailure(BleException exception)
            {
                // Reports the list as it stands, which is normally null after the reset at the
                // start of the call.
                if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, AlarmList); }
            }
        } );
    }
}
