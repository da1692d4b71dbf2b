/*
 * Drives one Bluetooth LE device through BleManager and reports every result through the
 * IDataCallback given to InitSetting, which must come first because the command methods return
 * without doing anything while no device is set. Commands write a six-digit password, a start or
 * stop byte and a begin/end window to characteristics of one service, and read status, summary and
 * alarm characteristics. A download runs in three stages that share Buffer and IsSynchronizing.
 * Receive(true) subscribes to notifications, and AddQueue turns each packet into seven-byte
 * records of a timestamp plus three sample bytes. A watchdog thread ends the stage once Buffer
 * stops growing, and OnReceived then parses the records through LoggingDataAnalysis into Data and
 * hands them to onData.
 */
package com.obvania.bt.bt05b;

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

/*
* BT-05B
* */
public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";

    //Service UUID
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    //密碼寫入 Write
    //變更密碼 Write
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    //Start Mode Setting Write
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    //Notify
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Handler on the main looper, used to post rejected passwords, download results and progress
     * onto the main thread; the BLE read and write callbacks in this class call _DataCallback
     * directly instead.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gate for a download: while true, the notify callback passes packets to AddQueue and the
     * watchdog loop in Receive keeps polling. Receive(false) and OnReceived set it back to false.
     */
    public boolean IsSynchronizing = false;

    //比較資料筆數使用
    public int DataCount = 0;

    /**
     * Decoded records waiting to be parsed, each seven bytes: a big-endian four-byte timestamp in
     * seconds followed by three sample bytes from a packet. AddQueue fills it from notify
     * callbacks, the watchdog thread watches its size and OnReceived drains it on another thread.
     * It is a LinkedBlockingQueue, so these threads can share it.
     */
    public Queue<byte[]> Buffer = new LinkedBlockingQueue<byte[]>();

    /**
     * Reported as the second entry of the info array in RequestDataInfo; no method in this class
     * assigns it.
     */
    public long BeginTime = 0L;
    /**
     * Set by RequestDataInfo from characteristic 3B16 and reported as the third info entry.
     */
    public long TimeSpan = 0L;

    /**
     * Parsed records of the last download. OnReceived clears and refills this same list and passes
     * the list itself to onData, so a receiver that keeps the reference sees it cleared when the
     * next download finishes.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();

    /**
     * Stores the device and callback in the inherited fields; either argument being null raises
     * IllegalArgumentException and leaves both fields as they were.
     */
    @Override
    public void InitSetting(BleDevice bleDevice, IDataCallback dataCallback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        _BleDevice = bleDevice;
        _DataCallback = dataCallback;
    }

    /**
     * Writes the six-digit password to Config_Password and reports the outcome as the second
     * argument of onUnlock; the first argument is true in every outcome of this method.
     */
    @Override
    public void Unlock(String pwd) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "Unlock");

        // Anything but exactly six ASCII digits, such as "12345" or "12a456", is refused without
        // touching the device. The failure is posted to the main thread, so it arrives after
        // Unlock has returned.
        if (!Pattern.matches("[0-9]{6}", pwd)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, false);
                    }
                }
            });
            return;
        }

        // Each digit is sent as its numeric value, not its character code: "123456" becomes the
        // bytes 01 02 03 04 05 06.
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(pwd.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(pwd.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(pwd.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(pwd.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(pwd.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(pwd.substring(5, 6));

        // onUnlock(true, true) is reported as soon as the write completes; no reply is read back
        // from the device to confirm the password.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, false);
                        }
                    }
                });
    }

    /**
     * Reads the record status from characteristic 3B22, the same characteristic SetStart and
     * SetStop write. The result is kept in RecordStatus, which RequestDataInfo also overwrites and
     * reports.
     */
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) {
            return;
        }

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // Only byte 0 counts: 01 gives Recording, while 00, 02 or any other value
                        // gives Stop_App.
                        if (data[0] == 1) {
                            RecordStatus = DeviceRecordType.Recording;
                        } else {
                            RecordStatus = DeviceRecordType.Stop_App;
                        }

                        if (_DataCallback != null) {
                            _DataCallback.onGetLogStatus(true, RecordStatus);
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        // A failed read reports Unknown and leaves RecordStatus as it was.
                        if (_DataCallback != null) {
                            _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                        }
                    }
                });
    }

    /**
     * Values reported in the info array of RequestDataInfo. Apart from RecordStatus, Description
     * and Note, nothing in this class assigns them after initialisation. They are therefore
     * reported as delay 0, repeat 0, unit C, stop button 0, start mode -1 and start time 0.
     */
    private int Timezone = 0; //時區
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording; //記錄狀態
    private long DelayTime = 0; //延遲時間
    private boolean RepeatStart = false; //重複啟動
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C; //溫度單位
    private boolean StopButton = false; //按鈕啟動/停止
    private int StartMode = -1;
    private long StartTime = 0L;
    private String Description = null;
    private String Note = null;

    /**
     * Writes a nine-byte record to Config_SyncMode. Bytes 0–3 hold the begin time and bytes 4–7
     * the end time, both as big-endian seconds, followed by a flag byte of 1. Times arrive in
     * milliseconds and are truncated to whole seconds; a result of 0 or less leaves its four bytes
     * at zero.
     */
    @Override
    public void SetConfig(long begin, long end) {
        if (_BleDevice == null) {
            return;
        }

        //begin time (4 bytes), end time (4 bytes), flag (1 byte)
        byte[] bytes = new byte[9];
        bytes[0] = 0;
        bytes[1] = 0;
        bytes[2] = 0;
        bytes[3] = 0;

        // Example: begin = 1,000,999 ms gives 1000 s, hex 3e8, padded to eight digits, giving
        // bytes 00 00 03 E8. A begin of 999 ms gives 0 s and keeps the zeros.
        long bt = begin / 1000;
        if (bt > 0) {
            byte[] bis = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(bt), 8));
            bytes[0] = bis[0];
            bytes[1] = bis[1];
            bytes[2] = bis[2];
            bytes[3] = bis[3];
        }

        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 0;

        long et = end / 1000;
        if (et > 0) {
            byte[] eis = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(et), 8));
            bytes[4] = eis[0];
            bytes[5] = eis[1];
            bytes[6] = eis[2];
            bytes[7] = eis[3];
        }

        // The flag byte is 1 in every call.
        bytes[8] = 1;

        //Write
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_SyncMode,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        if (_DataCallback != null) {
                            _DataCallback.onSetConfig(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onSetConfig(false);
                        }
                    }
                });
    }

    /**
     * Writes a new password to the same characteristic, with the same per-digit encoding, as
     * Unlock. onPassword(true) means only that the write completed; nothing is read back.
     */
    @Override
    public void SetPassword(final int Level, String pwd) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetPassword");

        // As in Unlock, anything but six ASCII digits reports onPassword(false) through the main
        // thread without writing. The encoding and characteristic are the same as in Unlock.
        if (!Pattern.matches("[0-9]{6}", pwd)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onPassword(false);
                    }
                }
            });
            return;
        }
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(pwd.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(pwd.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(pwd.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(pwd.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(pwd.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(pwd.substring(5, 6));

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        if (_DataCallback != null) {
                            _DataCallback.onPassword(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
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
     * Writes the single byte 1 to characteristic 3B22, which GetLogStatus and RequestDataInfo then
     * read back as Recording. onStart reports only whether the write succeeded.
     */
    @Override
    public void SetStart() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetStart");

        byte[] bytes = new byte[]{1};

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        if (_DataCallback != null) {
                            _DataCallback.onStart(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onStart(false);
                        }
                    }
                });
    }

    /**
     * Writes 0 to characteristic 3B22, which the status reads map to Stop_App. onStop reports only
     * whether the write succeeded.
     */
    @Override
    public void SetStop() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetStop");

        byte[] bytes = new byte[]{0};

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        if (_DataCallback != null) {
                            _DataCallback.onStop(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onStop(false);
                        }
                    }
                });
    }

    @Override
    public void SetMark() {
    }

    @Override
    public void Notify() {
    }

    /**
     * Raw text blocks filled by RequestDataInfo. Slots 0 and 1 (20 bytes each) make the note, and
     * slots 2–4 (20, 20 and 16 bytes) make the description, 96 bytes in all.
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();

    /**
     * Gathers the device summary with eight reads, each started from the previous read's success
     * callback so that they never overlap. The order is 3B16 (TimeSpan), 3B18 (DataCount), 3B27 to
     * 3B2B (text blocks) and finally 3B22 (record status). onRequestDataInfo(true, info) fires
     * only after the last read; a failure at any step stops the chain and reports (false, null).
     */
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "RequestDataInfo");

        // New zero-filled slots on every call, so a block that the device returns too short stays
        // zeros rather than keeping text from an earlier request.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // TimeSpan is bytes 0–1 in big-endian order: 00 3C gives "003c", which is
                        // 60. A reply shorter than two bytes throws, and the catch below reports
                        // it as a failure.
                        try {
                            //TimeSpan
                            TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                            Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B18-999C-4D6A-9FC4-C7272BE10900",
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                //DataCount
                                                byte[] db = new byte[2];
                                                // Unlike TimeSpan, the count arrives little-endian,
                                                // so the two bytes are swapped before parsing: 2C 01
                                                // gives "012c", which is 300. AddQueue may replace
                                                // this value during a download when a count packet
                                                // arrives.
                                                db[0] = data[1];
                                                db[1] = data[0];
                                                DataCount = Integer.parseInt(HexUtil.formatHexString(db), 16);
                                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                                BleManager.getInstance().read(
                                                        _BleDevice,
                                                        Device_SERVICE,
                                                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                                                        new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                // A block is copied only when the reply holds at
                                                                // least the slot's length (20 bytes here and for the
                                                                // next three reads, 16 for the last). Shorter or
                                                                // null replies keep the zero slot, and bytes past
                                                                // that length are dropped.
                                                                if (data != null && data.length >= 20) {
                                                                    OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                                                                }

                                                                BleManager.getInstance().read(
                                                                        _BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                                                        new BleReadCallback() {
                                                                            @Override
                                                                            public void onReadSuccess(byte[] data) {
                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                if (data != null && data.length >= 20) {
                                                                                    OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                                                                }

                                                                                BleManager.getInstance().read(
                                                                                        _BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                                                        new BleReadCallback() {
                                                                                            @Override
                                                                                            public void onReadSuccess(byte[] data) {
                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                if (data != null && data.length >= 20) {
                                                                                                    OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                                                                }

                                                                                                BleManager.getInstance().read(
                                                                                                        _BleDevice,
                                                                                                        Device_SERVICE,
                                                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                                                        new BleReadCallback() {
                                                                                                            @Override
                                                                                                            public void onReadSuccess(byte[] data) {
                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                                if (data != null && data.length >= 20) {
                                                                                                                    OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                                                                }

                                                                                                                BleManager.getInstance().read(
                                                                                                                        _BleDevice,
                                                                                                                        Device_SERVICE,
                                                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                        new BleReadCallback() {
                                                                                                                            @Override
                                                                                                                            public void onReadSuccess(byte[] data) {
                                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                                                if (data != null && data.length >= 16) {
                                                                                                                                    OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                                                                }

                                                                                                                                try {
                                                                                                                                    //Note
                                                                                                                                    byte[] note = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                                                                    if (note != null) {
                                                                                                                                        Note = new String(note, "UTF-8").trim();
                                                                                                                                    }

                                                                                                                                    //Description
                                                                                                                                    byte[] description = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                                                                    // The description joins slots 2, 3 and 4 into 56
                                                                                                                                    // bytes without TrimEnd. String.trim() then removes
                                                                                                                                    // leading and trailing characters up to U+0020,
                                                                                                                                    // which include the NUL characters that zero padding
                                                                                                                                    // decodes to.
                                                                                                                                    if (description != null) {
                                                                                                                                        Description = new String(description, "UTF-8").trim();
                                                                                                                                    }

                                                                                                                                    //Other
                                                                                                                                    BleManager.getInstance().read(
                                                                                                                                            _BleDevice,
                                                                                                                                            Device_SERVICE,
                                                                                                                                            "27763B22-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                                            new BleReadCallback() {
                                                                                                                                                @Override
                                                                                                                                                public void onReadSuccess(byte[] data) {
                                                                                                                                                    // The last read repeats the GetLogStatus mapping of
                                                                                                                                                    // byte 0 of 3B22, so RecordStatus is fresh when it
                                                                                                                                                    // is reported.
                                                                                                                                                    if (data[0] == 1) {
                                                                                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                                                                                    } else {
                                                                                                                                                        RecordStatus = DeviceRecordType.Stop_App;
                                                                                                                                                    }

                                                                                                                                                    // Thirteen strings in fixed positions: count,
                                                                                                                                                    // BeginTime, TimeSpan, status ordinal, delay, repeat
                                                                                                                                                    // as 1/0, unit name, stop button as 1/0, start mode,
                                                                                                                                                    // start time, description, note and an empty last
                                                                                                                                                    // entry. A receiver can tell them apart only by
                                                                                                                                                    // position. A null description or note becomes "".
                                                                                                                                                    final String[] info = new String[]{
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
                                                                                                                                                            (Description != null ? Description : ""),
                                                                                                                                                            (Note != null ? Note : ""),
                                                                                                                                                            ""};

                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(true, info);
                                                                                                                                                    }
                                                                                                                                                }

                                                                                                                                                @Override
                                                                                                                                                public void onReadFailure(final BleException exception) {
                                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                } catch (Exception ex) {
                                                                                                                                    if (_DataCallback != null) {
                                                                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                    }
                                                                                                                                }

                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onReadFailure(final BleException exception) {
                                                                                                                                if (_DataCallback != null) {
                                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                }
                                                                                                                            }
                                                                                                                        });


                                                                                                            }

                                                                                                            @Override
                                                                                                            public void onReadFailure(final BleException exception) {
                                                                                                                if (_DataCallback != null) {
                                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                                }
                                                                                                            }
                                                                                                        });


                                                                                            }

                                                                                            @Override
                                                                                            public void onReadFailure(final BleException exception) {
                                                                                                if (_DataCallback != null) {
                                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                                }
                                                                                            }
                                                                                        });

                                                                            }

                                                                            @Override
                                                                            public void onReadFailure(final BleException exception) {
                                                                                if (_DataCallback != null) {
                                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onReadFailure(final BleException exception) {
                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                }
                                                            }
                                                        });
                                            } catch (Exception ex) {
                                                if (_DataCallback != null) {
                                                    _DataCallback.onRequestDataInfo(false, null);
                                                }
                                            }

                                        }

                                        @Override
                                        public void onReadFailure(final BleException exception) {
                                            if (_DataCallback != null) {
                                                _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            if (_DataCallback != null) {
                                _DataCallback.onRequestDataInfo(false, null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onRequestDataInfo(false, null);
                        }
                    }
                });
    }

    /**
     * Result of the last GetAlarm: set to null at the start of each call and rebuilt from the
     * reply.
     */
    private List<AlarmSetting> AlarmList = null;

    /**
     * Reads characteristic 3B19 into one AlarmSetting. Byte 0 becomes l and byte 1 becomes h. Both
     * sides are enabled, with alarm type 0 and delay 0.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetAlarm");

        AlarmList = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            boolean l_Enable = true;
                            int l_alarmType = 0;
                            long l_delayTime = 0;
                            // Each limit is a signed byte widened to double with no scaling, so
                            // 0xF6 gives -10.0, 0x1E gives 30.0, and the range runs from -128 to
                            // 127. A reply under two bytes throws and goes to the catch.
                            double l = data[0];
                            boolean h_Enable = true;
                            int h_alarmType = 0;
                            long h_delayTime = 0;
                            double h = data[1];

                            if (AlarmList == null) {
                                AlarmList = new ArrayList<AlarmSetting>();
                            }

                            AlarmList.add(new AlarmSetting(l_Enable, l, h_Enable, h, l_alarmType, l_delayTime, h_alarmType, h_delayTime));

                            if (_DataCallback != null) {
                                _DataCallback.onGetAlarm(true, AlarmList);
                            }
                        } catch (Exception ex) {
                            // The list passed here is null unless the failure came after the list
                            // was built.
                            if (_DataCallback != null) {
                                _DataCallback.onGetAlarm(false, AlarmList);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        // After a failed read, AlarmList is still the null set at the start of the
                        // call.
                        if (_DataCallback != null) {
                            _DataCallback.onGetAlarm(false, AlarmList);
                        }
                    }
                });
    }

    @Override
    public void GetMark() {
    }

    /**
     * Starts a download when isOpen is true and ends it when false. Opening clears Buffer, sets
     * IsSynchronizing, subscribes to Config_Notify and starts a watchdog thread. Closing clears
     * IsSynchronizing, which also lets the watchdog leave its loop and post OnReceived, and then
     * unsubscribes.
     */
    @Override
    public void Receive(boolean isOpen) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "Receive: " + isOpen);

        if (isOpen) {
            //開啟Notify
            Buffer.clear();
            // Buffer is emptied first so that records from an earlier download neither count
            // toward progress nor enter the new result. The gate opens before subscribing, so the
            // first packets already reach AddQueue.
            IsSynchronizing = true;

            BleManager.getInstance().notify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess() {
                            if (_DataCallback != null) {
                                _DataCallback.onReceive(true, isOpen);
                            }

                        }

                        @Override
                        public void onNotifyFailure(final BleException exception) {
                            // The watchdog starts whether or not the subscription succeeds. After
                            // a failure it still posts OnReceived a few seconds later, which
                            // reports onData(null) if nothing was buffered.
                            if (_DataCallback != null) {
                                _DataCallback.onReceive(false, isOpen);
                            }
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data) {
                            // The lock taken here is the notify callback object itself; the
                            // manager-wide lock is taken inside AddQueue. Empty packets, and
                            // packets that arrive after IsSynchronizing has turned false, are
                            // dropped.
                            synchronized (this) {
                                if (data != null && data.length > 0) {
                                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                    if (IsSynchronizing) {
                                        //加入queue
                                        AddQueue(data);
                                    }
                                }
                            }
                        }
                    });

            //開啟判斷停止的執行緒
            new Thread(new Runnable() {
                // Polls once a second. Whenever Buffer has grown since the previous check, the
                // idle clock restarts; the loop ends at the first check made more than 3000 ms
                // after the last growth, roughly 3 to 4 s later. Only Buffer growth counts, so
                // count packets that add no records do not extend the wait.
                @Override
                public void run() {
                    // The clock starts at subscription, so if no record arrives within roughly 3
                    // to 4 s, the download ends with an empty Buffer.
                    long dt = new Date().getTime();
                    int lastSize = 0;
                    while (IsSynchronizing) {
                        try {
                            if (new Date().getTime() - dt <= 3000) {
                                if (Buffer.size() > lastSize) {
                                    dt = new Date().getTime();
                                }
                                // lastSize is refreshed on every pass, so growth is judged between
                                // consecutive checks about a second apart.
                                lastSize = Buffer.size();
                                Thread.sleep(1000);
                            } else {
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    //資料接收完成
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread however the loop ended, including after
                            // Receive(false), so closing a download still delivers the records
                            // buffered so far.
                            OnReceived();
                        }
                    });
                }
            }).start();
        } else {
            //關閉Notify
            IsSynchronizing = false;

            // IsSynchronizing was cleared just above, so packets still arriving before stopNotify
            // takes effect are ignored by the notify callback.
            BleManager.getInstance().stopNotify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify);

            // onReceive(true, false) is posted at once, without waiting for any result from
            // stopNotify.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, isOpen);
                    }
                }
            });
        }
    }

    /**
     * Running timestamp in seconds for the next decoded record, and the step added after each one.
     * A type 1 packet sets both; they then persist across packets, and across downloads, because
     * Receive does not reset them.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * Decodes one notification packet under the manager lock. The top three bits of byte 0 give
     * the packet type. Types 2 and 3 carry only a record count, type 1 carries start time, step
     * and up to three samples, and any other type carries up to six samples. Each three-byte
     * sample becomes a Buffer entry stamped with DataDateTime, which then advances by
     * DataTimeSpan. Any exception is logged and decoding of that packet stops.
     */
    private void AddQueue(final byte[] bytes) {
        synchronized (this) {
            try {
                boolean isEnd = false;
                // Type example: byte 0 = 0x25 pads to "00100101", whose first three digits "001"
                // give type 1; 0x40 gives "010", type 2. The serial parsed next is the low 13 bits
                // of bytes 0–1.
                int serial = 0;

                //截取byte[0],取前3碼,轉2進位
                int dataType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8).substring(0, 3), 2);

                //取前兩碼,轉2進位,取第4碼開始
                serial = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes, 0, 2)).substring(3), 2);

                //收尾Data(len:4)
                if (bytes.length == 4 && dataType == 2) {
                    // The count is bytes 2–3 in big-endian order, so 00 96 gives 150. It replaces
                    // the value from RequestDataInfo and becomes the progress denominator below.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);

                    if (DataCount == 0) {
                        isEnd = true;
                    }
                }
                if (bytes.length == 6 && dataType == 3) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    isEnd = true;
                }

                //第一次取的資料
                if (bytes.length >= 8 && dataType == 1) {
                    // The start time is bytes 2–5 as big-endian seconds and the step is bytes 6–9.
                    // For example, 00 00 0E 10 gives 3600 s and 00 00 00 3C gives 60 s between
                    // records.
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }

                //info
                if (dataType == 2 || dataType == 3) {
                    // Type 2 and 3 packets of any length stop here, so they never add to Buffer or
                    // trigger a progress report.
                    return;
                }

                // Type 1 samples start at offset 10, after the header, and each three-byte group
                // is added only when the packet holds it whole (13, 16 and 19 bytes). A 19-byte
                // type 1 packet with start 3600 and step 60 yields records stamped 3600, 3660 and
                // 3720, leaving DataDateTime at 3780.
                if (dataType == 1) {
                    if (bytes.length >= 13) {
                        // Each entry is DataDateTime padded to eight hex digits and turned into
                        // four bytes, followed by the three sample bytes. That makes seven bytes,
                        // the layout LoggingDataAnalysis parses.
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
                    // Other types have no header, so samples start at offset 2, again in whole
                    // groups of three. A full 20-byte packet gives six records (offsets 2, 5, 8,
                    // 11, 14, 17), and a 10-byte packet gives two.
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

                // Compares all records buffered so far with DataCount in float arithmetic: 150 of
                // 300 gives 50. A DataCount of 0 yields Infinity, which casts to Integer.MAX_VALUE
                // and is capped to 100, or NaN, which casts to 0, while Buffer is still empty.
                // Counts above DataCount are capped the same way.
                int progress = (int) (((float) Buffer.size() / DataCount) * 100);
                if (progress > 100) {
                    progress = 100;
                }
                OnProgress(progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Time of the last progress post; OnProgress measures its throttle from here.
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * Posts a progress value to the main thread only when it is 100, or when more than 100 ms have
     * passed since the last post; values in between are dropped. For example, calls at 40 ms and
     * 150 ms after a post deliver only the 150 ms value, and the 100 that closes a download always
     * gets through.
     */
    protected void OnProgress(final int progress) {
        Date now = new Date();
        long t = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress == 100 || t > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onProgress(progress);
                    }
                }
            });
            _ProgressRefreshTime = now;
        }
    }

    /**
     * Finishes a download; the watchdog posts it to the main thread. With nothing buffered it
     * reports onData(null). Otherwise a new thread parses Buffer in arrival order, emptying it,
     * and hands Data to onData on the main thread 100 ms later. If parsing throws, the error is
     * logged and onData is not called.
     */
    protected void OnReceived() {
        // Cleared first so that late notifications stop adding to Buffer while it is being
        // drained.
        IsSynchronizing = false;
        if (Buffer.size() == 0) {
            //資料接收完成 未抓取到任何資料
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onData(null);
                    }
                }
            });
            return;
        }

        //資料解析
        Data.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (Buffer.size() > 0) {
                        byte[] bytes = Buffer.remove();
                        // LoggingDataAnalysis builds a new record for each entry, and i grows once
                        // per Buffer entry, so indices follow Buffer order starting at 0.
                        LoggingData log = LoggingDataAnalysis(i, bytes);
                        if (log != null) {
                            Data.add(log);
                        }
                        i++;
                    }

                    //資料接收完成
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) {
                                _DataCallback.onData(Data);
                            }
                        }
                    }, 100);
                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /**
     * Parses one seven-byte Buffer entry as 56 binary digits. Digits 0–31 are the timestamp in
     * seconds, returned in milliseconds, and digits 39–49 are an 11-bit temperature in tenths of a
     * degree. Only those two fields feed the result. Humidity is always -1000.
     */
    public LoggingData LoggingDataAnalysis(int i, byte[] bytes) {
        double temperature = -1000;
        double humidity = -1000;

        String d = HexUtil.formatBinaryString(bytes);
        // Example: entry 00 00 0E 10 00 3F 40 gives 3600 s, so deviceTime = 3,600,000 ms. Digits
        // 39–49 read 00011111101 = 253, giving 25.3 degrees.
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;
        Integer.parseInt("0" + d.substring(32, 39), 2);

        //temperature
        double temp = Integer.parseInt(d.substring(39, 50), 2);
        // Raw values up to 1249 are positive tenths, and 1250–2047 wrap down by 2048: 2000 gives
        // -48, then -4.8. The result therefore lies between -79.8 and 124.9.
        if (temp < 1250) {
            temp = temp / 10;
        } else {
            temp = (temp - 2048) / 10;
        }
        if (temp >= -200 && temp <= 600) {
            temperature = temp;
        } else {
            temperature = -1000;
        }

        //humidity
        humidity = -1000;

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature);

        // Every record is tagged Normal and carries the caller's running index i.
        LoggingData data = new LoggingData(i, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
        return data;
    }

    /**
     * Returns two lowercase hex digits: the low byte of the sum of all bytes, taken as signed
     * values, modulo 65535. For example, {0x01, 0x02} sums to 3, hex "3", padded to "03", while
     * {0x7F, 0x7F} gives 254, "fe". A negative sum such as {(byte) 0x80} = -128 gives "ffffff80"
     * from Integer.toHexString, which returns "80". An empty array gives "00".
     */
    public String CRC(byte[] data) {
        int num = 0;
        for (int i = 0; i < data.length; i++) {
            num = (num + data[i]) % 65535;
        }
        String hex = Integer.toHexString(num);
        if (hex.length() % 2 > 0) {
            hex = "0" + hex;
        }
        String crc = hex.substring(hex.length() - 2);
        return crc;
    }

}
