/*
 * Drives a Bluetooth LE data logger through one GATT service via the BleManager singleton, turning
 * each request into characteristic reads, writes or a notification subscription, with results sent
 * to an IDataCallback. InitSetting has to run first, since the requests that check the base-class
 * device field return silently while it is null. A download starts with Receive(true): each
 * notification goes through AddQueue, which unpacks packets into seven-byte records (a four-byte
 * timestamp then three sample bytes) in Buffer and reports throttled progress. Meanwhile a watcher
 * thread waits for the stream to go quiet and then posts OnReceived, which decodes every record
 * with LoggingDataAnalysis into Data. Buffer, DataCount, IsSynchronizing and the running timestamp
 * are shared by the notification callback, the watcher thread and the decoder thread.
 */
package com.obvania.bt.bt05;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.bt.AlarmSetting;
import com.obvania.bt.DataManagerBase;
import com.obvania.bt.DeviceRecordType;
import com.obvania.bt.IDataCallback;
import com.obvania.bt.LoggingData;
import com.obvania.bt.TemperatureUnitType;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * Implements the DataManagerBase requests for this device's service. Some results are posted to
 * the main looper and others are called straight from the BleManager callbacks.
 */
public class DataManager extends DataManagerBase {


    /**
     * Log tag used by every Log call in this class.
     */
    public final String TAG = "DataManager";
    /**
     * Every read, write and notify in this class addresses this service, including the
     * characteristics passed inline as string literals.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Written by both Unlock and SetPassword with the same six-byte digit payload.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Target of the nine-byte start/end payload built by SetConfig.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Subscribed by Receive(true) and released by Receive(false); its notifications carry the
     * packets that AddQueue unpacks.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Bound to the main looper, so callbacks posted through it run on the UI thread whichever
     * thread posts them.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from Receive(true) until Receive(false) or OnReceived clears it. While it is false,
     * incoming notifications are dropped and the watcher loop in Receive exits.
     */
    public boolean IsSynchronizing = false;
    /**
     * Expected number of readings, set from the count characteristic in RequestDataInfo and
     * overwritten by type-2 and type-3 notification packets. AddQueue divides the buffered record
     * count by it to get progress.
     */
    public int DataCount = 0;
    /**
     * Holds the seven-byte records queued by AddQueue on the notification thread and drained by
     * the OnReceived worker thread. LinkedBlockingQueue lets those threads share it without extra
     * locking.
     */
    public Queue<byte[]> Buffer = new LinkedBlockingQueue<>();
    /**
     * Reported as the second entry of the RequestDataInfo array; this class only reads it.
     */
    public long BeginTime = 0;
    /**
     * Interval read by RequestDataInfo from the first two bytes of its first characteristic,
     * big-endian, and reported as the third info entry.
     */
    public long TimeSpan = 0;
    /**
     * Decoded readings from the last download. OnReceived clears and refills this same list and
     * hands it to onData, so a caller that keeps the reference sees it change on the next
     * download.
     */
    public List<LoggingData> Data = new ArrayList<>();




    /**
     * Rejects a null device or callback with IllegalArgumentException before storing anything, so
     * a failed call leaves any earlier device and callback in place. The requests below that check
     * the device do nothing until this has succeeded once.
     */
    @Override
    public void InitSetting(BleDevice bleDevice, IDataCallback dataCallback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        // These base-class fields are what every request and BLE callback in this class reads,
        // including callbacks still pending from an earlier device.
        _BleDevice = bleDevice;
        _DataCallback = dataCallback;




    }




    @Override
    public void Notify() {

    }
    /**
     * Sends the six digits of password as six raw byte values, not ASCII: "407213" becomes
     * {4,0,7,2,1,3}. onUnlock receives true as its first argument on every path here; the second
     * is true only when the BLE write succeeds.
     */
    @Override
    public void Unlock(final String password) {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "Unlock");

        // Pattern.matches must match the whole string, so "12345", "1234567" and "12a456" all take
        // this branch.
        if (!Pattern.matches("[0-9]{6}", password))
        {
            // Invalid input is reported on the main thread through _MainHandler, whereas the write
            // results below are delivered without it.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Callback
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, false);
                    }
                }
            });
            // Returning here means nothing is written to the device for a rejected password.
            return;
        }


        //Digits to byte values
        byte[] _Password = new byte[6];
        // Each one-character substring is a digit the pattern has already accepted, so parseInt
        // succeeds and the value 0 to 9 fits a byte.
        _Password[0] = (byte) Integer.parseInt(password.substring(0, 1));
        _Password[1] = (byte) Integer.parseInt(password.substring(1, 2));
        _Password[2] = (byte) Integer.parseInt(password.substring(2, 3));
        _Password[3] = (byte) Integer.parseInt(password.substring(3, 4));
        _Password[4] = (byte) Integer.parseInt(password.substring(4, 5));
        _Password[5] = (byte) Integer.parseInt(password.substring(5, 6));


        //Write Password
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                _Password,
                new BleWriteCallback() {

                    // A successful write is reported as unlocked, without reading anything back
                    // from the device.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, false);
                        }
                    }
                });

    }

    /**
     * Reads the status characteristic that SetStart and SetStop write. A first byte of 0x01 maps
     * to Recording and anything else to Stop_App, and the result is stored in RecordStatus before
     * the callback runs. A failed read reports Unknown and leaves RecordStatus as it was.
     */
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) { return; }

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        //Return RecordStatus
                        if (data[0] == 0x01) { RecordStatus = DeviceRecordType.Recording; }
                        else { RecordStatus = DeviceRecordType.Stop_App; }

                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onGetLogStatus(true, RecordStatus);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                        }
                    }
                });
    }







    /**
     * Builds a nine-byte payload. Bytes 0-3 hold the start time and bytes 4-7 the end time, each
     * converted from milliseconds to whole seconds and laid out big-endian, and byte 8 is 0x01.
     * Only the outcome of the write is reported, through onSetConfig.
     */
    @Override
    public void SetConfig(final long _StartTime, final long _EndTime) {

        if (_BleDevice == null) { return; }


        //Start and end time in seconds, big-endian
        byte[] bytes = new byte[9];
        // Zero-filled first, so a start time of zero or less after division leaves these four
        // bytes at zero.
        bytes[0] = (byte)0;
        bytes[1] = (byte)0;
        bytes[2] = (byte)0;
        bytes[3] = (byte)0;

        // Integer division drops the millisecond remainder. For example, 3,600,999 ms becomes 3600
        // s, which is hex "e10", padded to "00000e10" and split into {0x00,0x00,0x0E,0x10}.
        long StartTime = _StartTime / 1000;
        if (StartTime > 0) {
            String StartTimeHex = Long.toHexString(StartTime);
            StartTimeHex = StringUtil.PadLeft(StartTimeHex, 8);
            byte[] StartTimeBytes = HexUtil.hexStringToBytes(StartTimeHex);
            bytes[0] = StartTimeBytes[0];
            bytes[1] = StartTimeBytes[1];
            bytes[2] = StartTimeBytes[2];
            bytes[3] = StartTimeBytes[3];
        }

        bytes[4] = (byte)0;
        bytes[5] = (byte)0;
        bytes[6] = (byte)0;
        bytes[7] = (byte)0;

        // The end time follows the same rule: 999 ms or less divides to 0 and keeps bytes 4-7 at
        // zero.
        long EndTime = _EndTime / 1000;
        if (EndTime > 0) {
            String EndTimeHex = Long.toHexString(EndTime);
            EndTimeHex = StringUtil.PadLeft(EndTimeHex, 8);
            byte[] EndTimeBytes = HexUtil.hexStringToBytes(EndTimeHex);
            bytes[4] = EndTimeBytes[0];
            bytes[5] = EndTimeBytes[1];
            bytes[6] = EndTimeBytes[2];
            bytes[7] = EndTimeBytes[3];
        }
        // The last byte is 0x01 on every call, whatever times are given.
        bytes[8] = (byte)0x01;


        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_SyncMode,
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onSetConfig(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onSetConfig(false);
                        }
                    }
                });
    }



    /**
     * Of the fields that follow, RequestDataInfo updates only RecordStatus, Description and Note.
     * The rest go into its info array with the values they hold.
     */
    private int Timezone = 0;
    /**
     * Shared by GetLogStatus and RequestDataInfo, both of which overwrite it from the status
     * characteristic.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    private long DelayTime = 0;
    private boolean RepeatStart = false;

    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;

    /**
     * Reported as the ninth info entry; it starts at -1.
     */
    private int StartMode = -1;
    private long StartTime = 0;

    private String Description = null;
    private String Note = null;

    /**
     * Five slots refilled by RequestDataInfo. Slots 0-1 form the note text and slots 2-4 form the
     * description.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();

    /**
     * Runs a strict chain of eight reads, each issued from the previous read's success callback:
     * interval, reading count, five text chunks, then record status. Only when the last read
     * succeeds is onRequestDataInfo called with true and a 13-entry string array. Any failed read,
     * or an exception caught by the try blocks, reports false with null and ends the chain.
     * TimeSpan, DataCount, OtherBytes, Note, Description and RecordStatus are updated along the
     * way, even if a later step fails.
     */
    @Override
    public void RequestDataInfo() {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "RequestDataInfo");


        // A fresh list of zero-filled slots is built on each call. A chunk read that comes back
        // short therefore leaves its slot all zeros instead of keeping text from an earlier
        // request.
        OtherBytes = new ArrayList<>();
        byte[] OtherBytes_0 = new byte[20];
        byte[] OtherBytes_1 = new byte[20];
        byte[] OtherBytes_2 = new byte[20];
        byte[] OtherBytes_3 = new byte[20];
        byte[] OtherBytes_4 = new byte[16];
        OtherBytes.add(OtherBytes_0);
        OtherBytes.add(OtherBytes_1);
        OtherBytes.add(OtherBytes_2);
        OtherBytes.add(OtherBytes_3);
        OtherBytes.add(OtherBytes_4);


        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        try
                        {
                            // The two bytes are read big-endian: {0x00, 0x3C} formats as "003c"
                            // and parses to 60.
                            int reading_interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                            TimeSpan = reading_interval;
                            Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B18-999C-4D6A-9FC4-C7272BE10900",
                                    new BleReadCallback() {

                                        @Override
                                        public void onReadSuccess(byte[] data) {

                                            try
                                            {
                                                // Unlike the interval, the count is little-endian,
                                                // so the bytes are swapped before formatting: data
                                                // {0x10, 0x02} becomes "0210", which is 528.
                                                byte[] bytes = new byte[] { data[1], data[0] };
                                                int reading_count = Integer.parseInt(HexUtil.formatHexString(bytes), 16);
                                                DataCount = reading_count;
                                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                                BleManager.getInstance().read(
                                                        _BleDevice,
                                                        Device_SERVICE,
                                                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                                                        new BleReadCallback() {

                                                            @Override
                                                            public void onReadSuccess(byte[] data) {

                                                                Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                // A chunk replaces its slot only if it is at least
                                                                // the slot's length; any bytes beyond the first 20
                                                                // are dropped.
                                                                if (data != null && data.length >= 20) OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                                                                BleManager.getInstance().read(
                                                                        _BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                                                        new BleReadCallback() {

                                                                            @Override
                                                                            public void onReadSuccess(byte[] data) {

                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                if (data != null && data.length >= 20) OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                                                                                BleManager.getInstance().read(
                                                                                        _BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                                                        new BleReadCallback() {

                                                                                            @Override
                                                                                            public void onReadSuccess(byte[] data) {

                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                                if (data != null && data.length >= 20) OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                                                                                BleManager.getInstance().read(
                                                                                                        _BleDevice,
                                                                                                        Device_SERVICE,
                                                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                                                        new BleReadCallback() {

                                                                                                            @Override
                                                                                                            public void onReadSuccess(byte[] data) {

                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                                                if (data != null && data.length >= 20) OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                                                                                                BleManager.getInstance().read(
                                                                                                                        _BleDevice,
                                                                                                                        Device_SERVICE,
                                                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                        new BleReadCallback() {

                                                                                                                            @Override
                                                                                                                            public void onReadSuccess(byte[] data) {

                                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                                                                                // The last slot takes 16 bytes, so the description
                                                                                                                                // spans 20+20+16 = 56 bytes and the note spans 40.
                                                                                                                                if (data != null && data.length >= 16) OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));

                                                                                                                                try {

                                                                                                                                    // The note joins slots 0 and 1, and the description
                                                                                                                                    // joins slots 2, 3 and 4, in that order.
                                                                                                                                    byte[] NoteBytes = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                                                                    // String.trim removes every leading and trailing
                                                                                                                                    // char at or below U+0020, NUL included, so zero
                                                                                                                                    // padding left in the slots does not appear in Note
                                                                                                                                    // or Description.
                                                                                                                                    if (NoteBytes != null)  Note = new String(NoteBytes, "UTF-8").trim();

                                                                                                                                    byte[] DescriptionBytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                                                                    if (DescriptionBytes != null) Description = new String(DescriptionBytes, "UTF-8").trim();

                                                                                                                                    //Return RecordStatus
                                                                                                                                    BleManager.getInstance().read(
                                                                                                                                            _BleDevice,
                                                                                                                                            Device_SERVICE,
                                                                                                                                            "27763B22-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                                            new BleReadCallback() {

                                                                                                                                                @Override
                                                                                                                                                public void onReadSuccess(byte[] data) {
                                                                                                                                                    // This uses the same mapping as GetLogStatus, and
                                                                                                                                                    // the fresh value goes into the fourth info entry as
                                                                                                                                                    // its enum ordinal.
                                                                                                                                                    if (data[0] == 0x01) { RecordStatus = DeviceRecordType.Recording; }
                                                                                                                                                    else { RecordStatus = DeviceRecordType.Stop_App; }

                                                                                                                                                    // Positions: count, BeginTime, interval, status
                                                                                                                                                    // ordinal, DelayTime, RepeatStart as 1/0, unit name,
                                                                                                                                                    // StopButton as 1/0, StartMode, StartTime,
                                                                                                                                                    // description, note, and an empty final entry. A
                                                                                                                                                    // missing description or note becomes an empty
                                                                                                                                                    // string, not null.
                                                                                                                                                    String[] info = new String[] {
                                                                                                                                                            DataCount + "",
                                                                                                                                                            BeginTime + "",
                                                                                                                                                            TimeSpan + "",
                                                                                                                                                            RecordStatus.ordinal() + "",
                                                                                                                                                            DelayTime + "",
                                                                                                                                                            (RepeatStart ? 1 : 0) + "",
                                                                                                                                                            TemperatureUnit.toString() + "",
                                                                                                                                                            (StopButton ? 1 : 0) + "",
                                                                                                                                                            StartMode + "",
                                                                                                                                                            StartTime + "",
                                                                                                                                                            Description != null ? Description : "",
                                                                                                                                                            Note != null ? Note : "",
                                                                                                                                                            ""
                                                                                                                                                    };

                                                                                                                                                    //Callback
                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(true, info);
                                                                                                                                                    }
                                                                                                                                                }

                                                                                                                                                @Override
                                                                                                                                                public void onReadFailure(BleException exception) {
                                                                                                                                                    //Callback
                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                }
                                                                                                                                catch (Exception ee) {
                                                                                                                                    //Callback
                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onReadFailure(BleException exception) {
                                                                                                                                //Callback
                                                                                                                                if (_DataCallback != null) {
                                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void onReadFailure(BleException exception) {
                                                                                                                //Callback
                                                                                                                if (_DataCallback != null) {
                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                }
                                                                                                            }
                                                                                                        });
                                                                                            }

                                                                                            @Override
                                                                                            public void onReadFailure(BleException exception) {
                                                                                                //Callback
                                                                                                if (_DataCallback != null) {
                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                            }

                                                                            @Override
                                                                            public void onReadFailure(BleException exception) {
                                                                                //Callback
                                                                                if (_DataCallback != null) {
                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                //Callback
                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                }
                                                            }
                                                        });
                                            }
                                            catch (Exception ee) {
                                                //Callback
                                                if (_DataCallback != null) {
                                                    _DataCallback.onRequestDataInfo(false, null);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            //Callback
                                            if (_DataCallback != null) {
                                                _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        }
                                    });
                        }
                        catch (Exception ee) {
                            //Callback
                            if (_DataCallback != null) {
                                _DataCallback.onRequestDataInfo(false, null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onRequestDataInfo(false, null);
                        }
                    }
                });
    }



    /**
     * Built by GetAlarm and passed to onGetAlarm; it is reset to null at the start of every
     * GetAlarm call.
     */
    private List<AlarmSetting> AlarmList = null;

    /**
     * Reads the alarm characteristic and turns its first two bytes into one AlarmSetting, with
     * both limits enabled, both alarm types 0 and both delays 0. The bytes are signed, so 0xF6
     * gives a low limit of -10.0 and 0x1E gives a high limit of 30.0.
     */
    @Override
    public void GetAlarm() {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetAlarm");
        AlarmList = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {

                        try
                        {
                            boolean l_Enable = true;
                            // data[0] is the low limit and data[1] is the high limit, each taken
                            // as a signed byte and widened to double.
                            double l = data[0];
                            int l_alarmType = 0;
                            long l_delayTime = 0;

                            boolean h_Enable = true;
                            double h = data[1];
                            int h_alarmType = 0;
                            long h_delayTime = 0;


                            if (AlarmList == null) { AlarmList = new ArrayList<>(); }

                            AlarmList.add(new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime));

                            //Callback
                            if (_DataCallback != null) {
                                _DataCallback.onGetAlarm(true, AlarmList);
                            }
                        }
                        catch (Exception ex) {
                            //Callback
                            if (_DataCallback != null) {
                                // A reply shorter than two bytes throws on data[0] or data[1]
                                // before the list is created, so this path reports the list as the
                                // reset left it, null.
                                _DataCallback.onGetAlarm(false, AlarmList);
                            }
                        }

                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            // A failed read also passes the list as GetAlarm reset it, null.
                            _DataCallback.onGetAlarm(false, AlarmList);
                        }
                    }
                });
    }




    @Override
    public void GetMark() {


    }




    /**
     * With isOpen true, this starts a download: the queue is emptied, notifications are subscribed
     * and queued through AddQueue, and a watcher thread decides when the stream has ended. With
     * isOpen false, it stops queuing, unsubscribes and reports onReceive(true, false) on the main
     * thread. Stopping also ends the watcher loop, which then posts OnReceived, so whatever was
     * buffered is still decoded.
     */
    @Override
    public void Receive(final boolean isOpen) {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "Receive: " + isOpen);


        if (isOpen)
        {
            // Clearing the queue before subscribing keeps records from an earlier download out of
            // this download's progress and data.
            Buffer.clear();
            IsSynchronizing = true;
            BleManager.getInstance().notify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify,
                    new BleNotifyCallback() {

                        @Override
                        public void onNotifySuccess() {
                            //Callback
                            if (_DataCallback != null) {
                                // This reports only that the subscription succeeded; readings
                                // arrive later through onCharacteristicChanged.
                                _DataCallback.onReceive(true, isOpen);
                            }
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            //Callback
                            if (_DataCallback != null) {
                                _DataCallback.onReceive(false, isOpen);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // Here this is the anonymous callback object, not the DataManager;
                            // AddQueue takes its own lock on the DataManager.
                            synchronized(this) {

                                // Empty notifications are skipped before any logging or parsing.
                                if (data == null || data.length <= 0) { return; }

                                Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                // Packets still arriving after Receive(false), or after OnReceived
                                // has run, are dropped here.
                                if (IsSynchronizing) {
                                    AddQueue(data);
                                }
                            }
                        }
                    });

            // The watcher checks Buffer about once a second, resets its timer whenever the size
            // has grown since the last check, and stops once more than 3000 ms pass without
            // growth. Example: if growth is last seen at the 5 s check, the checks at 6, 7 and 8 s
            // show at most 3000 ms, and the 9 s check shows 4000 ms and ends the wait. With no
            // data at all the wait also ends after about four seconds, and OnReceived then reports
            // null.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    //Wait until no new data arrived for more than 3 seconds
                    long dt = new Date().getTime();
                    int lastSize = 0;
                    // If Receive(false) clears the flag, the loop also ends; in either case
                    // OnReceived is posted to the main thread afterwards.
                    while (IsSynchronizing) {
                        try {
                            if (new Date().getTime() - dt > 3000) { break; }
                            if (Buffer.size() > lastSize) { dt = new Date().getTime(); }
                            lastSize = Buffer.size();
                            Thread.sleep(1000);
                        }
                        catch (Exception ex) { }
                    }

                    //Callback
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Callback
                            OnReceived();
                        }
                    });
                }
            }).start();

        }
        else
        {
            // Clearing the flag first stops AddQueue calls from any notification still in flight
            // and lets the watcher thread leave its loop.
            IsSynchronizing = false;
            // stopNotify is given no callback here, so the onReceive reported below does not
            // depend on whether it succeeds.
            BleManager.getInstance().stopNotify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify);

            //Callback
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Callback
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, isOpen);
                    }
                }
            });
        }


    }

    /**
     * As in Unlock, anything but six ASCII digits reports onPassword(false) on the main thread
     * without writing. The digits are sent one byte each as in Unlock.
     */
    @Override
    public void SetPassword(int level, String password) {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPassword");

        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) { _DataCallback.onPassword(false); }
                }
            });
            return;
        }


        //Digits to byte values
        byte[] _Password = new byte[6];
        _Password[0] = (byte) Integer.parseInt(password.substring(0, 1));
        _Password[1] = (byte) Integer.parseInt(password.substring(1, 2));
        _Password[2] = (byte) Integer.parseInt(password.substring(2, 3));
        _Password[3] = (byte) Integer.parseInt(password.substring(3, 4));
        _Password[4] = (byte) Integer.parseInt(password.substring(4, 5));
        _Password[5] = (byte) Integer.parseInt(password.substring(5, 6));


        //Write Password
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                _Password,
                new BleWriteCallback() {

                    // Write results call onPassword without going through _MainHandler, unlike the
                    // invalid-input path above, which posts to the main thread.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onPassword(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onPassword(false);
                        }
                    }
                });
    }
    @Override
    public void SetFligthMode() {

    }
    /**
     * Writes a single 0x01 byte to the status characteristic; GetLogStatus reads that same
     * characteristic and treats 0x01 as Recording.
     */
    @Override
    public void SetStart() {


        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetStart");

        byte[] bytes = new byte[1];
        bytes[0] = (byte)0x01;


        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onStart(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onStart(false);
                        }
                    }
                });
    }

    /**
     * Writes 0x00 to the status characteristic, a value that GetLogStatus and RequestDataInfo map
     * to Stop_App.
     */
    @Override
    public void SetStop() {

        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetStop");


        byte[] bytes = new byte[1];
        bytes[0] = (byte)0;


        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onStop(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        //Callback
                        if (_DataCallback != null) {
                            _DataCallback.onStop(false);
                        }
                    }
                });
    }


    @Override
    public void SetMark() {

    }





    /**
     * Running timestamp in seconds for the next record. Each type-1 header packet sets it, and
     * each queued record advances it by DataTimeSpan, carrying over from one packet to the next.
     * Receive does not reset it, so packets that arrive before any header use the value left over.
     */
    long DataDateTime = 0;
    /**
     * Seconds added per record, taken from bytes 6-9 of a type-1 packet.
     */
    long DataTimeSpan = 0;
    /**
     * Classifies one notification by the top three bits of its first byte. Types 2 and 3 only
     * update DataCount and return. Type 1 carries a header timestamp and step plus up to three
     * readings at offsets 10, 13 and 16, and every other type carries up to six readings at
     * offsets 2, 5, 8, 11, 14 and 17. Each reading becomes a record: the current DataDateTime as
     * four big-endian bytes, then its three bytes. An exception is logged, and records not yet
     * queued from that packet are lost.
     */
    private void AddQueue(byte[] bytes) {
        synchronized(this) {
            try {
                boolean _End = false;


                //Packet type: top 3 bits of the first byte
                String _Binary = StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8);
                // Example: a first byte of 0x25 is 00100101, and its top bits 001 give type 1.
                int dataType = Integer.parseInt(_Binary.substring(0, 3), 2);

                //Serial number: remaining 13 bits of the first two bytes
                String _Binary_B12 = HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes, 0, 2));
                int serial = Integer.parseInt(_Binary_B12.substring(3), 2);



                if (bytes.length == 4 && dataType == 2)
                {
                    // Bytes 2-3 are read big-endian, so {0x02, 0x58} gives a count of 600.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);

                    if(DataCount==0)
                    {
                        _End=true;
                    }
                }
                if (bytes.length == 6 && dataType == 3)
                {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);



                    _End=true;
                }
                // Type-1 header: bytes 2-5 hold the start time and bytes 6-9 the step, both
                // big-endian.
                if (bytes.length >= 8 && dataType == 1)
                {
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }
                // Count packets stop here, so they add no records and trigger no progress update.
                if (dataType == 2) { return; }
                if (dataType == 3) { return; }



                if (dataType == 1)
                {
                    // Each three-byte slot is read only when the packet is long enough to hold it,
                    // so a 16-byte type-1 packet yields two records, from offsets 10 and 13.
                    if (bytes.length >= 13)
                    {

                        // Example: with DataDateTime 1000 and a step of 60, this packet's three
                        // records are stamped 1000, 1060 and 1120, leaving 1180 for the next
                        // packet.
                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 10, 3)));


                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 16)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 13, 3)));

                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 19)
                    {

                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 16, 3)));

                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                }
                else
                {
                    // Without a header, readings start right after the two type/serial bytes: a
                    // full 20-byte packet gives six records and a 14-byte packet gives four.
                    if (bytes.length >= 5)
                    {

                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 2, 3)));


                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 8)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 5, 3)));

                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 11)
                    {

                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 8, 3)));


                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 14)
                    {

                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 11, 3)));


                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 17)
                    {

                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 14, 3)));


                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (bytes.length >= 20)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(
                                HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),
                                BytesUtil.CloneRange(bytes, 17, 3)));

                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                }


                // This is float division: 150 records against a DataCount of 600 gives 25. With a
                // DataCount of 0 the quotient is infinite or NaN; the int cast turns infinity into
                // Integer.MAX_VALUE, which is clamped to 100 below, and turns NaN into 0.
                float count = (float)Buffer.size() / DataCount * 100;
                int _Progress = (int)count;
                if (_Progress > 100) {  _Progress = 100;  }

                //Callback
                OnProgress(_Progress);


            }
            catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }


    private Date _ProgressRefreshTime = new Date();
    /**
     * Throttles posts to the main thread: a value goes out only if more than 100 ms have passed
     * since the last posted one, or if it is 100. The refresh time moves only when something is
     * posted, so skipped values do not delay the next post.
     */
    protected void OnProgress(final int progress) {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Callback
                    if (_DataCallback != null) {
                        _DataCallback.onProgress(progress);
                    }
                }
            });
            _ProgressRefreshTime = now;
        }
    }

    /**
     * Runs on the main thread, posted by the watcher in Receive. It ends queuing and reports
     * onData(null) for an empty buffer. Otherwise it drains Buffer on a new thread, decoding
     * records in arrival order with a zero-based index, and posts onData(Data) 100 ms after
     * decoding finishes. An exception during decoding is only logged, and onData is not called for
     * that download.
     */
    protected void OnReceived() {
        IsSynchronizing = false;
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    //Callback
                    if (_DataCallback != null) {
                        _DataCallback.onData(null);
                    }
                }
            });



            return;
        }
        // Data is cleared on the main thread before the worker starts, so the list that onData
        // receives holds only this download.
        Data.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    int index = 0;
                    // Buffer.remove takes records from the head, so index follows the order in
                    // which AddQueue queued them.
                    while (Buffer.size() > 0) {
                        byte[] bytes = Buffer.remove();
                        LoggingData ld = LoggingDataAnalysis(index, bytes);
                        if (ld != null) Data.add(ld);
                        index++;
                    }

                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //Callback
                            if (_DataCallback != null) {
                                _DataCallback.onData(Data);
                            }
                        }
                    }, 100);

                }
                catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }



    /**
     * Reads one seven-byte record as a bit string: bits 0-31 are the timestamp AddQueue stamped,
     * and bits 39-49 are an 11-bit temperature in tenths. Humidity is always the -1000 marker, and
     * so is any temperature outside -200 to 600.
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] BinArray) {

        double temperature = -1000;
        double humidity = -1000;


        String d = HexUtil.formatBinaryString(BinArray);
        // Multiplying by 1000 turns the seconds stamped in AddQueue into milliseconds.
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;

        //Humidity bits, not used
        Integer.parseInt("0" + d.substring(32, 39), 2);

        // For the raw 11-bit value, anything below 1250 is positive tenths, so 253 gives 25.3.
        // From 1250 up, subtracting 2048 takes it below zero, so 2000 gives -4.8.
        double tempData = Integer.parseInt(d.substring(39, 50), 2);
        if (tempData < 1250) {
            temperature = tempData / 10;
        }
        else {
            temperature = (tempData - 2048) / 10;
        }
        // -1000 serves as the no-value marker for both temperature and humidity.
        temperature = temperature < -200 || temperature > 600 ? -1000 : temperature;


        humidity = -1000;


        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature);
        LoggingData ld = new LoggingData(index, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
        return ld;
    }


    /**
     * Adds the bytes as signed values, keeps the sum modulo 0xFFFF, and returns the last two
     * lowercase hex digits. For {0x01,0x02,0xFF} the sum is 1+2-1 = 2, formatted "2" and padded to
     * "02". A negative sum stays negative under Java's %, so toHexString gives eight digits of
     * two's complement: a lone 0x80 gives -128, which is "ffffff80", returned as "80".
     */
    public String CRC(byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum = (sum + bytes[i]) % 0xFFFF;
        }


        String hs = Integer.toHexString(sum);
        // Padding to an even length guarantees at least two characters for the substring below, so
        // "a" becomes "0a" and a sum of 0 returns "00".
        if (hs.length() % 2 > 0) { hs = "0" + hs; }
        hs = hs.substring(hs.length() - 2);
        return hs;
    }









}
