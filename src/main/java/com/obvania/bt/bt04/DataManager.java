/*
 * Talks to a Bluetooth LE temperature and humidity logger over one GATT service through the shared
 * BleManager, and reports every result to the IDataCallback given to InitSetting. Configuration
 * calls (unlock, password, start/stop, date range) are single characteristic writes. Status, alarm
 * and info calls are reads; RequestDataInfo chains seven reads, each started from the previous
 * one's success. Download starts with Receive(true): notifications pass through AddQueue, which
 * splits each packet into 7-byte timestamped records in Buffer. A watcher thread then waits for
 * the stream to go quiet and calls OnReceived, which decodes the records into Data and hands them
 * to onData. InitSetting must come first, because every other call returns silently while no
 * device is set.
 */
package com.obvania.bt.bt04;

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
 * 資料控制
 */

public class DataManager extends DataManagerBase {
    /**
     * Binds the handler to the main looper, so callbacks posted from the watcher and decoding
     * threads run on the UI thread.
     */
    public DataManager() {
        _MainHandler = new Handler(Looper.getMainLooper());
    }

    public final String TAG = "DataManager";
    /**
     * Every read, write and notify in this class goes to characteristics under this service.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Written by both Unlock and SetPassword with the same six-byte digit encoding.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Receives the 9-byte begin/end payload built by SetConfig.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Its notifications carry the logged records; Receive subscribes to it and unsubscribes from
     * it.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    private Handler _MainHandler;
    /**
     * Set by Receive(true) and cleared by Receive(false) or OnReceived. While false, incoming
     * packets are ignored and the watcher loop ends.
     */
    public boolean IsSynchronizing = false;
    /**
     * Expected number of records. RequestDataInfo sets it from a little-endian read, and type 2
     * and type 3 packets in AddQueue overwrite it. AddQueue divides by it to get progress.
     */
    public int DataCount = 0;
    /**
     * Each entry is 7 bytes: a 4-byte big-endian time in seconds followed by 3 data bytes.
     * AddQueue fills it and OnReceived drains it.
     */
    public Queue<byte[]> Buffer = new LinkedBlockingQueue<byte[]>();
    /**
     * Reported as infoArray[1]. SetConfig's parameter of the same name shadows this field, so
     * SetConfig leaves it unchanged.
     */
    public long BeginTime = 0;
    /**
     * Interval read as the first step of RequestDataInfo and reported as infoArray[2].
     */
    public long TimeSpan = 0;
    /**
     * Rebuilt by each OnReceived and passed to onData. The same list object is cleared and
     * refilled on the next download.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();


    /**
     * 設定裝置與資料回呼
     */
    @Override
    public void InitSetting(BleDevice bleDevice, IDataCallback dataCallback) {
        // Both arguments are required. Until this runs, the other public calls return without any
        // callback.
        if (bleDevice == null) throw new IllegalArgumentException("BleDevice can not be Null!");
        if (dataCallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");
        this._BleDevice = bleDevice;
        this._DataCallback = dataCallback;
    }

    /**
     * Notify服務是否成功開啟
     */
    @Override
    public void Notify() {

    }

    /**
     * 對裝置進行解鎖
     */
    @Override
    public void Unlock(String Password) {
        // With no device set, nothing is reported at all, not even a failure.
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        // The whole string must be exactly six ASCII digits. Anything else posts onUnlock(true,
        // false) on the main thread and writes nothing.
        if (!Pattern.matches("[0-9]{6}", Password)) { //密碼錯誤
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }
        // Each digit is sent as its numeric value, not its character code. For example, "120534"
        // becomes the bytes 1,2,0,5,3,4 rather than 0x31,0x32 and so on.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(Password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(Password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(Password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(Password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(Password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(Password.substring(5, 6));

        // Write success reports onUnlock(true, true) and failure reports onUnlock(true, false).
        // These callbacks are invoked directly from the BleManager callback, not posted through
        // _MainHandler.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onUnlock(true, false);
            }
        });
    }

    /**
     * 取得目前開始 / 停止紀錄設定狀態
     */
    @Override
    public void GetLogStatus() {
        // Reads the status characteristic that SetStart and SetStop write and that RequestDataInfo
        // reads as its last step.
        if (_BleDevice == null) return;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // A first byte of 0x01 means Recording; any other value maps to Stop_App. The
                // result is cached in RecordStatus before it is reported.
                if (data[0] == 0x01) RecordStatus = DeviceRecordType.Recording;
                else RecordStatus = DeviceRecordType.Stop_App;
                if (_DataCallback != null) _DataCallback.onGetLogStatus(true, RecordStatus);
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    /**
     * Of the fields below, only RecordStatus, Description and Note are assigned after
     * construction. RequestDataInfo reports the rest with their initial values.
     */
    private int Timezone = 0;
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;
    private String Description = null;
    private String Note = null;

    /**
     * 設定起始與停止日期
     */
    @Override
    public void SetConfig(long BeginTime, long EndTime) {
        // Builds 9 bytes: bytes 0 to 3 hold the begin time and bytes 4 to 7 the end time, both in
        // whole seconds, most significant byte first. Byte 8 is fixed at 0x01.
        if (_BleDevice == null) return;

        byte[] bytes = new byte[9];
        long _value = 0;

        bytes[0] = 0;
        bytes[1] = 0;
        bytes[2] = 0;
        bytes[3] = 0;

        // Milliseconds are truncated to seconds. A result of zero or less (any input under 1000
        // ms) leaves the four bytes at zero. For example, 1,000,000 ms gives 1000 s, hex 3e8,
        // stored as 00 00 03 E8.
        _value = BeginTime / 1000;
        if (_value > 0) {
            byte[] _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_value), 8));
            bytes[0] = _bytes[0];
            bytes[1] = _bytes[1];
            bytes[2] = _bytes[2];
            bytes[3] = _bytes[3];
        }
        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 0;

        _value = EndTime / 1000;
        if (_value > 0) {
            byte[] _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(_value), 8));
            bytes[4] = _bytes[0];
            bytes[5] = _bytes[1];
            bytes[6] = _bytes[2];
            bytes[7] = _bytes[3];
        }

        bytes[8] = 0x01;

        // Write success reports onSetConfig(true) and failure reports onSetConfig(false). The
        // device's reply is not read back.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onSetConfig(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * Five slots of 20, 20, 20, 20 and 16 bytes. Slots 0 and 1 form the 40-byte Note, and slots 2
     * to 4 form the 56-byte Description.
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();

    /**
     * 取得記錄資料資訊
     */
    @Override
    public void RequestDataInfo() {
        // Each step's read starts only from the previous step's onReadSuccess. Any read failure,
        // or an exception caught around a step's parsing, reports onRequestDataInfo(false, null)
        // and ends the chain. The final array is therefore delivered only after all seven reads
        // succeed.
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");

        // Fresh zero-filled slots on every call, so a slot whose read returns too few bytes stays
        // all zeros instead of keeping data from an earlier device.
        OtherBytes=new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // TimeSpan is taken big-endian from the first two bytes. For example, 0x01
                    // 0x2C becomes "012c", which is 300.
                    byte[] _bytes = new byte[2];
                    _bytes[0] = data[0];
                    _bytes[1] = data[1];
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(_bytes), 16);
                    Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // This count is stored little-endian, so the bytes are swapped
                                // before parsing. For example, data 0x2C 0x01 becomes "012c",
                                // which is 300.
                                byte[] _bytes = new byte[2];
                                _bytes[0] = data[1];
                                _bytes[1] = data[0]; //L to H
                                DataCount = Integer.parseInt(HexUtil.formatHexString(_bytes), 16);
                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                        // Only the first 20 bytes are kept. A null or shorter
                                        // reply leaves the zero slot in place rather than failing
                                        // the chain.
                                        if (data != null && data.length >= 20) {
                                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                                        }

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                if (data != null && data.length >= 20) {
                                                    OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                                }

                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                        if (data != null && data.length >= 20) {
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                        }

                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                if (data != null && data.length >= 20) {
                                                                    OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                }

                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                                        // The last slot takes 16 bytes, so the five slots
                                                                        // total 96 bytes.
                                                                        if (data != null && data.length >= 16) {
                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                        }

                                                                        try {
                                                                            // The Note is slots 0 and 1 joined, with trailing
                                                                            // bytes removed by TrimEnd. String.trim then strips
                                                                            // any leading or trailing characters at or below
                                                                            // U+0020, which includes zero padding.
                                                                            byte[] bytes = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (bytes != null) Note = new String(bytes, "UTF-8").trim();

                                                                            // Description is not passed through TrimEnd. Zero
                                                                            // padding at its ends is still removed by
                                                                            // String.trim, because NUL is below U+0020.
                                                                            bytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (bytes != null) Description = new String(bytes, "UTF-8").trim();

                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] data) {
                                                                                    // Same mapping as GetLogStatus, so RecordStatus also
                                                                                    // reflects this read.
                                                                                    if (data[0] == 0x01)
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    else
                                                                                        RecordStatus = DeviceRecordType.Stop_App;

                                                                                    // Index layout: 0 count, 1 BeginTime, 2 TimeSpan, 3
                                                                                    // RecordStatus ordinal, 4 DelayTime, 5 RepeatStart
                                                                                    // as 1/0, 6 temperature unit name, 7 StopButton as
                                                                                    // 1/0, 8 StartMode, 9 StartTime, 10 Description, 11
                                                                                    // Note, 12 always empty.
                                                                                    String[] infoArray = new String[13];
                                                                                    infoArray[0] = DataCount + "";
                                                                                    infoArray[1] = BeginTime + "";
                                                                                    infoArray[2] = TimeSpan + "";
                                                                                    infoArray[3] = RecordStatus.ordinal() + "";
                                                                                    infoArray[4] = DelayTime + "";
                                                                                    infoArray[5] = (RepeatStart ? 1 : 0) + "";
                                                                                    infoArray[6] = TemperatureUnit.toString() + "";
                                                                                    infoArray[7] = (StopButton ? 1 : 0) + "";
                                                                                    infoArray[8] = StartMode + "";
                                                                                    infoArray[9] = StartTime + "";
                                                                                    infoArray[10] = (Description != null ? Description : "");
                                                                                    infoArray[11] = (Note != null ? Note : "");
                                                                                    infoArray[12] = "";

                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(true, infoArray);
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            });
                                                                        } catch (Exception ex) {
                                                                            if (_DataCallback != null)
                                                                                _DataCallback.onRequestDataInfo(false, null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_DataCallback != null)
                                                                            _DataCallback.onRequestDataInfo(false, null);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_DataCallback != null)
                                                            _DataCallback.onRequestDataInfo(false, null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                if (_DataCallback != null)
                                                    _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_DataCallback != null)
                                            _DataCallback.onRequestDataInfo(false, null);
                                    }
                                });
                            } catch (Exception ex) {
                                if (_DataCallback != null)
                                    _DataCallback.onRequestDataInfo(false, null);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                        }
                    });
                } catch (Exception ex) {
                    if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
            }
        });
    }

    /**
     * Null between a GetAlarm call and its successful reply. A failure callback receives whatever
     * the list holds at that moment.
     */
    private List<AlarmSetting> AlarmList = null;

    /**
     * 取得警報警告狀態
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        // Cleared first so a failed read reports null rather than a list from an earlier call.
        AlarmList = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    boolean l_Enable = true;
                    int l_alarmType = 0;
                    long l_delayTime = 0;
                    // Both limits come from signed bytes, so each ranges from -128 to 127. For
                    // example, 0xF6 gives -10.
                    double l = data[0];

                    // Enable flags are always true, and alarm types and delays are always 0. Only
                    // the two limit values come from the device.
                    boolean h_Enable = true;
                    int h_alarmType = 0;
                    long h_delayTime = 0;
                    double h = data[1];

                    // Because the list was nulled at the start of GetAlarm, a single call normally
                    // yields a list with exactly one AlarmSetting.
                    if (AlarmList == null) AlarmList = new ArrayList<AlarmSetting>();
                    AlarmList.add(new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime));

                    if (_DataCallback != null) _DataCallback.onGetAlarm(true, AlarmList);
                } catch (Exception ex) {
                    // Reached when the reply is null or shorter than two bytes, since the index
                    // access throws before the list is built.
                    if (_DataCallback != null) _DataCallback.onGetAlarm(false, AlarmList);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onGetAlarm(false, AlarmList);
            }
        });
    }

    /**
     *  取得Mark狀態及設定
     */
    @Override
    public void GetMark() {

    }

    /**
     * 送出接收資料指令
     */
    @Override
    public void Receive(final boolean Enable) {


        // Enable starts a download and disable stops it. In both cases the outcome reaches the
        // caller through callbacks rather than a return value.
        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + Enable);

        if (Enable) {
            // The buffer is emptied and the flag raised before subscribing, so old records do not
            // mix in and the first packets are not dropped.
            Buffer.clear();
            IsSynchronizing = true;
            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    // This reports only whether the subscription succeeded. Records arrive later
                    // through onCharacteristicChanged.
                    if (_DataCallback != null) _DataCallback.onReceive(true, Enable);
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    if (_DataCallback != null) _DataCallback.onReceive(false, Enable);
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // The lock taken here is the callback object itself. AddQueue takes its own
                    // separate lock on the DataManager.
                    synchronized (this) {
                        if (data == null || data.length == 0) return;
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        // Packets that arrive after Receive(false) or OnReceived has cleared the
                        // flag are logged but discarded.
                        if (IsSynchronizing) AddQueue(data);
                    }
                }
            });

            // Finish once no new data has arrived for more than 3 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // dt is the last moment the buffer was seen growing; the timer starts when
                    // this thread starts. If no data arrives at all, the wait still ends after
                    // about three to four seconds.
                    long dt = new Date().getTime();
                    int LastSize = 0;
                    while (IsSynchronizing) {
                        try {
                            // Checked once per second, so the loop ends at the first poll more
                            // than 3000 ms after the last growth. For example, if growth is seen
                            // at 5 s, the checks at 6, 7 and 8 s find it quiet, and the poll just
                            // after 8 s (or at 9 s) exits.
                            if (new Date().getTime() - dt > 3000) break;
                            if (Buffer.size() > LastSize) dt = new Date().getTime();
                            LastSize = Buffer.size();
                            // Exceptions, including interruption of the sleep, are swallowed and
                            // polling continues.
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }
                    }
                    // Posted on every exit path, including one caused by Receive(false). Stopping
                    // early still delivers whatever is already buffered.
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        } else {
            // Clearing the flag stops AddQueue from accepting packets and ends the watcher loop at
            // its next poll.
            IsSynchronizing = false;

            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);

            // Reports success once stopNotify has been called; the outcome of stopNotify is not
            // checked.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onReceive(true, Enable);
                }
            });
        }
    }

    /**
     * 設定登入密碼
     */
    @Override
    public void SetPassword(int Mode, String Password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        // As in Unlock, anything but six ASCII digits reports onPassword(false) on the main thread
        // without writing. The digits are encoded the same way as in Unlock.
        if (!Pattern.matches("[0-9]{6}", Password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onPassword(false);
                }
            });
            return;
        }

        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(Password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(Password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(Password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(Password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(Password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(Password.substring(5, 6));

        // Write success reports onPassword(true) and failure reports onPassword(false). These are
        // called directly from the BleManager callback, whereas the validation failure is posted
        // through the main handler.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * 設定飛行模式
     */
    @Override
    public void SetFligthMode() {

    }

    /**
     * 設定開始記錄
     */
    @Override
    public void SetStart() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");

        // The single byte 0x01 is what GetLogStatus and RequestDataInfo read back as Recording.
        byte[] bytes = new byte[]{0x01};

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onStart(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onStart(false);
            }
        });
    }

    /**
     * 設定停止記錄
     */
    @Override
    public void SetStop() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");

        // The single byte 0x00 reads back as Stop_App through the same characteristic.
        byte[] bytes = new byte[]{0x00};

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) _DataCallback.onStop(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) _DataCallback.onStop(false);
            }
        });
    }

    /**
     * 設定 Mark記號
     */
    @Override
    public void SetMark() {

    }

    /**
     * Time in seconds to stamp on the next record. A type 1 packet sets it and each record
     * advances it by DataTimeSpan. Both fields persist across packets, so continuation packets
     * carry on the same time sequence.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    // Splits one notification packet into 3-byte records, each prefixed with its 4-byte timestamp
    private void AddQueue(byte[] bytes) {
        // Serialises buffer updates and the DataDateTime advance on the DataManager instance.
        synchronized (this) {
            try {
                boolean isEnd = false;
                int DataType = -1;
                int Serial = 0;

                // DataType is the top three bits of the first byte. For example, 0x45 is 01000101,
                // whose top bits 010 give type 2, and 0x20 gives 001, which is type 1.
                DataType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8).substring(0, 3), 2);
                // The low 13 bits of the first two bytes, read from the 16-bit binary string after
                // its first three characters.
                Serial = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes, 0, 2)).substring(3), 2);

                // A 4-byte type 2 packet and a 6-byte type 3 packet carry a new count in bytes 2
                // and 3, most significant byte first.
                if (bytes.length == 4 && DataType == 2) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    if (DataCount == 0) isEnd = true;
                }
                if (bytes.length == 6 && DataType == 3) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    isEnd = true;
                }
                // A type 1 packet is a header: bytes 2 to 5 give the start time and bytes 6 to 9
                // the interval, both big-endian seconds.
                if (bytes.length >= 8 && DataType == 1) {
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }
                // Count packets carry no records, so they return without updating progress.
                if (DataType == 2 || DataType == 3) return;

                // In a type 1 packet, records start at offset 10, so a 19-byte packet holds three.
                // Every other type starts at offset 2 and holds up to six records in 20 bytes. A
                // record is taken only if all three of its bytes are present.
                if (DataType == 1) {
                    if (bytes.length >= 13) {
                        // Prefixes the current time, zero-padded to 4 bytes, to the 3 record
                        // bytes, then steps the time forward. For example, with time 1000 and
                        // interval 60, a 20-byte continuation stamps 1000, 1060 and so on up to
                        // 1300, and the next record starts at 1360.
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                } else {

                    if (bytes.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if (bytes.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }
                // Float division, so a zero DataCount yields Infinity (clamped to 100) or NaN
                // (cast to 0). For example, 150 buffered records out of 300 gives 50.
                int p = (int) ((float) Buffer.size() / DataCount * 100);
                if (p > 100) p = 100;
                OnProgress(p);
            } catch (Exception ex) {
                // The bad packet is dropped, but records it already added stay in the buffer.
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Time of the last posted progress update, used by OnProgress to throttle posts.
     */
    private Date _ProgressRefreshTime = new Date();

    protected void OnProgress(final int progress) {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        // Posts at most about once every 100 ms, and always posts 100. Values in between are
        // dropped rather than queued.
        if (progress == 100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onProgress(progress);
                }
            });
            _ProgressRefreshTime = now;
        }
    }

    /**
     * Runs on the main thread, posted by the Receive watcher. Clearing the flag here stops any
     * late packets from entering the buffer while it is drained.
     */
    protected void OnReceived() {
        IsSynchronizing = false;
        // An empty download is reported as onData(null), not as an empty list.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onData(null);
                }
            });
            return;
        }

        Data.clear();

        // Decoding runs off the main thread. Each record's index is its position in the buffer,
        // starting at 0, whether or not a LoggingData is produced for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LoggingData myData = null;
                try {
                    int index = 0;
                    while (Buffer.size() > 0) {
                        byte[] data = Buffer.remove();
                        myData = LoggingDataAnalysis(index, data);
                        if (myData != null) Data.add(myData);
                        index++;
                    }

                    // Delivered to the main thread 100 ms later. If decoding throws, the error is
                    // only logged and onData is not called.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    //自行撰寫時，請在此將單筆資料內容轉換成溫溼度
    public LoggingData LoggingDataAnalysis(int Index, byte[] data) {
        // -1000 marks a reading as invalid for both values.
        double Temperature = -1000;
        double Humidity = -1000;

        String b = HexUtil.formatBinaryString(data);
        // The record's first 32 bits are the time in seconds, converted here to milliseconds.
        long devTime = Long.parseLong(b.substring(0, 32), 2) * 1000;

        // Bits 32 to 38 are a 7-bit humidity from 0 to 127. The leading "0" keeps the parsed value
        // non-negative.
        int myHum = Integer.parseInt("0" + b.substring(32, 39), 2);
        // Bits 39 to 49 are an 11-bit temperature in tenths of a degree. Any bits after 49 are
        // ignored.
        double myTemp = Integer.parseInt(b.substring(39, 50), 2);

        // Raw values of 1250 and above are read as negative in two's complement over 2048. For
        // example, 253 gives 25.3, and 2000 gives (2000 - 2048) / 10 = -4.8. Decoded values
        // therefore lie between -79.8 and 124.9.
        if (myTemp < 1250) {
            myTemp = myTemp / 10;
        } else {
            myTemp = (myTemp - 2048) / 10;
        }

        if (myTemp < -200 || myTemp > 600) {
            Temperature = -1000;
        } else {
            Temperature = myTemp;
        }

        // Humidity above 100 is stored as -1000. For example, bits 0111100 give 60.
        if (myHum < 0 || myHum > 100) {
            Humidity = -1000;
        } else {
            Humidity = myHum;
        }

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(devTime) + " " + Temperature + " " + Humidity);
        LoggingData myData = new LoggingData(Index, Temperature, Humidity, LoggingData.DataType.Normal, devTime);
        return myData;
    }

    /**
     * Adds the signed byte values modulo 65535 and returns the last two hex digits. For example,
     * {0x01, 0x02} gives 3, padded to "03". For {0xFF}, the sum is -1, whose hex string ffffffff
     * ends in "ff".
     */
    public String CRC(byte[] bytes) {
        int base = 65535;
        int sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            sum = (sum + bytes[i]) % base;
        }
        String hex = Integer.toHexString(sum);
        // Pads to an even number of digits so a single-digit sum still yields two characters. For
        // example, a sum of 300 gives "12c", then "012c", then "2c".
        if (hex.length() % 2 > 0) hex = "0" + hex;
        hex = hex.substring(hex.length() - 2);
        return hex;
    }
}
