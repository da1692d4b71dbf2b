/*
 * Drives one Bluetooth LE data logger through BleManager: every command is a read, write or
 * notification on characteristics of a single GATT service, and each result is reported to the
 * IDataCallback given to InitSetting. InitSetting comes first, since the commands that talk to the
 * device return silently while _BleDevice is null. RequestDataInfo chains seven reads, each
 * started from the previous one's success handler, and builds a 13-field summary. Receive enables
 * notifications; AddQueue decodes each packet into 7-byte timestamped records in Buffer, a
 * watchdog thread decides when the transfer has gone quiet, and OnReceived drains Buffer through
 * LoggingDataAnalysis into Data for onData.
 */
package com.obvania.bt.bt04b;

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
 * Holds state shared between commands: RecordStatus and DataCount are refreshed both by reads and
 * by incoming packets, while Buffer, DataDateTime and DataTimeSpan carry state from one
 * notification to the next during a transfer.
 */
public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";

    /**
     * All reads, writes and notifications below use characteristics under this one service UUID;
     * the others are written inline, and 3B22 serves as the recording-status flag that
     * GetLogStatus reads and SetStart and SetStop write.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Shared by Unlock and SetPassword, which write the same six-byte digit encoding here.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Target of the nine-byte time window written by SetConfig.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic whose notifications carry the logged readings; Receive(true) subscribes and
     * Receive(false) unsubscribes.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper, so results posted through it reach the callback on the UI thread
     * whatever thread produced them.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Gates buffering in the notification handler and keeps the watchdog thread looping; cleared
     * by Receive(false) and by OnReceived.
     */
    public boolean IsSynchronizing = false;
    /**
     * Expected record count, set by RequestDataInfo and overwritten by count packets in AddQueue;
     * it is the divisor of the progress percentage.
     */
    public int DataCount = 0;
    /**
     * Holds 7-byte records (a 4-byte timestamp in seconds plus 3 reading bytes) from AddQueue
     * until OnReceived drains it; the blocking queue lets the notification, watchdog and drain
     * threads share it.
     */
    public Queue<byte[]> Buffer = new LinkedBlockingQueue<byte[]>();
    /**
     * Only read in this class, as field 1 of the RequestDataInfo result.
     */
    public long BeginTime = 0;
    /**
     * Logging interval read from the device by RequestDataInfo and reported as field 2.
     */
    public long TimeSpan = 0;

    /**
     * Results of the last transfer; OnReceived clears and refills this same list and passes it to
     * onData.
     */
    public List<LoggingData> Data = new ArrayList<>();

    /**
     * Both arguments are required so later commands can rely on them; a null for either throws
     * before anything is stored.
     */
    @Override
    public void InitSetting(BleDevice bleDevice, IDataCallback callback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        this._BleDevice = bleDevice;
        this._DataCallback = callback;
    }

    @Override
    public void Notify() {
    }

    //region Password
    @Override
    public void Unlock(String password) {
        // A password that is not exactly six digits is rejected before any write, with
        // onUnlock(true, false) posted to the main thread. Otherwise each digit becomes one byte
        // holding its numeric value, so "123456" is written as 01 02 03 04 05 06. The first
        // callback argument is true on every path; the second tells whether the write succeeded.
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        if (!Pattern.matches("[0-9]{6}", password)) {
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
        byte[] bytes = new byte[6];
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // The write callbacks call the data callback directly, while the validation failure above
        // goes through the main handler.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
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
    //endregion

    //region LogStatus
    @Override
    public void GetLogStatus() {
        // Reads the status characteristic; byte 0 equal to 1 maps to Recording and any other value
        // to Stop_App. The mapped value is stored in RecordStatus before it is reported, and a
        // failed read reports Unknown without changing the stored value.
        if (_BleDevice == null) return;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900"
                , new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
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
                        if (_DataCallback != null) {
                            _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                        }
                    }
                });
    }

    //endregion

    //region RequestDataInfo
    private int Timezone = 0;
    /**
     * Last recording status seen; reported by ordinal as field 3 of RequestDataInfo.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    /**
     * This field and the ones down to StartTime get values only from their initializers in this
     * class, so RequestDataInfo reports them as 0, 0, the C unit, 0, -1 and 0.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;
    /**
     * Description and Note are decoded from the text characteristics during RequestDataInfo and
     * stay null until a request gets that far.
     */
    private String Description = null;
    private String Note = null;

    /**
     * Builds nine bytes: the begin and end times converted from milliseconds to whole seconds,
     * each as four big-endian bytes, then a trailing 1. A time that gives zero or fewer seconds
     * leaves its four bytes at zero. For example, beginTime 3,000,000 ms gives 3000 s, hex bb8,
     * padded to 00000bb8 and written as 00 00 0B B8.
     */
    @Override
    public void SetConfig(long beginTime, long endTime) {
        if (_BleDevice == null) return;
        byte[] bytes = new byte[9];
        bytes[0] = 0;
        bytes[1] = 0;
        bytes[2] = 0;
        bytes[3] = 0;
        // Integer division drops the milliseconds, so 1,999 ms becomes 1 s.
        long ts1 = beginTime / 1000;
        if (ts1 > 0) {
            byte[] tBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(ts1), 8));
            bytes[0] = tBytes[0];
            bytes[1] = tBytes[1];
            bytes[2] = tBytes[2];
            bytes[3] = tBytes[3];
        }

        bytes[4] = 0;
        bytes[5] = 0;
        bytes[6] = 0;
        bytes[7] = 0;
        // Same conversion for the end time, into bytes 4 to 7.
        ts1 = endTime / 1000;
        if (ts1 > 0) {
            byte[] tBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(ts1), 8));
            bytes[4] = tBytes[0];
            bytes[5] = tBytes[1];
            bytes[6] = tBytes[2];
            bytes[7] = tBytes[3];
        }
        bytes[8] = 1;

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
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
     * Five slots of 20, 20, 20, 20 and 16 bytes for the text characteristics; the first two form
     * Note (40 bytes) and the last three form Description (56 bytes).
     */
    private List<byte[]> OtherBytes = new ArrayList<>();

    /**
     * Runs seven reads strictly in sequence, each started from the previous read's success
     * handler: interval, record count, five text blocks, then recording status. Any failed read,
     * or an exception in the synchronous part of a handler, reports onRequestDataInfo(false, null)
     * once and ends the chain; only the last read reports success.
     */
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");
        // Fresh zero-filled slots for each request, so a text block that comes back short keeps
        // zeros rather than text from an earlier request.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900"
                , new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // The interval is big-endian in bytes 0 and 1: 00 3C gives hex 003c,
                            // which is 60. A reply shorter than two bytes throws and is reported
                            // as a failure by the catch below.
                            TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);
                            Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);
                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900"
                                    , new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                // The count is little-endian, unlike the interval:
                                                // bytes 2C 01 are swapped to 012c, which is 300.
                                                byte[] temp = new byte[]{data[1], data[0]};
                                                DataCount = Integer.parseInt(HexUtil.formatHexString(temp), 16);
                                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                                                        // A reply shorter than the slot size is ignored and
                                                        // the zero slot stays in place; a longer one is cut
                                                        // to the slot size.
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
                                                                                        // The last text block is 16 bytes rather than 20.
                                                                                        if (data != null && data.length >= 16) {
                                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                        }

                                                                                        try {
                                                                                            // Note is the 40 bytes of slots 0 and 1, passed
                                                                                            // through TrimEnd and then decoded as UTF-8; trim()
                                                                                            // then strips leading and trailing characters up to
                                                                                            // U+0020, which include the NUL characters that zero
                                                                                            // padding decodes to.
                                                                                            byte[] temp = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                            if (temp != null) {
                                                                                                Note = new String(temp, "UTF-8").trim();
                                                                                            }
                                                                                            // Description joins slots 2 to 4 without TrimEnd and
                                                                                            // relies on trim() to drop the NUL padding after
                                                                                            // decoding.
                                                                                            temp = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                            if (temp != null) {
                                                                                                Description = new String(temp, "UTF-8").trim();
                                                                                            }

                                                                                            // Status is read last so the summary carries a
                                                                                            // current RecordStatus, using the same byte 0 rule
                                                                                            // as GetLogStatus.
                                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900"
                                                                                                    , new BleReadCallback() {
                                                                                                        @Override
                                                                                                        public void onReadSuccess(byte[] data) {
                                                                                                            if (data[0] == 1) {
                                                                                                                RecordStatus = DeviceRecordType.Recording;
                                                                                                            } else {
                                                                                                                RecordStatus = DeviceRecordType.Stop_App;
                                                                                                            }
                                                                                                            // Fields in order: count, BeginTime, interval,
                                                                                                            // status ordinal, delay, repeat flag, temperature
                                                                                                            // unit, stop-button flag, start mode, start time,
                                                                                                            // Description, Note, and an empty last field.
                                                                                                            // Booleans become 1 or 0, and missing text becomes
                                                                                                            // an empty string.
                                                                                                            String[] result = new String[13];
                                                                                                            result[0] = DataCount + "";
                                                                                                            result[1] = BeginTime + "";
                                                                                                            result[2] = TimeSpan + "";
                                                                                                            result[3] = RecordStatus.ordinal() + "";
                                                                                                            result[4] = DelayTime + "";
                                                                                                            result[5] = (RepeatStart ? 1 : 0) + "";
                                                                                                            result[6] = TemperatureUnit.toString() + "";
                                                                                                            result[7] = (StopButton ? 1 : 0) + "";
                                                                                                            result[8] = StartMode + "";
                                                                                                            result[9] = StartTime + "";
                                                                                                            result[10] = Description != null ? Description : "";
                                                                                                            result[11] = Note != null ? Note : "";
                                                                                                            result[12] = "";
                                                                                                            if (_DataCallback != null) {
                                                                                                                _DataCallback.onRequestDataInfo(true, result);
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

    //endregion

    //region Alarm
    private List<AlarmSetting> AlarmList = null;

    /**
     * Resets AlarmList, then reads one pair of limits: byte 0 is the low limit and byte 1 the high
     * limit, taken as signed bytes, so 0xF6 gives -10.0. Both limits are reported as enabled, with
     * type 0 and delay 0. On a failed read the callback receives null, because the list was
     * cleared at the start.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");
        AlarmList = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900"
                , new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            boolean l_Enable = true;
                            int l_alarmType = 0;
                            long l_delayTime = 0;
                            double low = data[0];
                            boolean h_Enable = true;
                            int h_alarmType = 0;
                            long h_delayTime = 0;
                            double high = data[1];
                            if (AlarmList == null) {
                                AlarmList = new ArrayList<>();
                            }
                            AlarmList.add(new AlarmSetting(l_Enable, low, h_Enable, high, l_alarmType, l_delayTime, h_alarmType, h_delayTime));
                            if (_DataCallback != null) {
                                _DataCallback.onGetAlarm(true, AlarmList);
                            }
                        } catch (Exception ex) {
                            if (_DataCallback != null) {
                                _DataCallback.onGetAlarm(false, AlarmList);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception) {
                        if (_DataCallback != null) {
                            _DataCallback.onGetAlarm(false, AlarmList);
                        }
                    }
                });
    }
    //endregion

    //region GetMark
    @Override
    public void GetMark() {
    }
    //endregion

    //region Receive
    @Override
    public void Receive(final boolean open) {
        // With open true, this subscribes to notifications and starts a watchdog thread that ends
        // the transfer; with open false, it clears IsSynchronizing, unsubscribes and posts
        // onReceive(true, false).
        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + open);
        if (open) {
            // Cleared before the flag is raised so records from an earlier transfer are not mixed
            // into this one.
            Buffer.clear();
            IsSynchronizing = true;

            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, open);
                    }
                }

                @Override
                public void onNotifyFailure(final BleException exception) {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(false, open);
                    }
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // The lock here is the callback object itself; AddQueue then takes the
                    // manager's own lock for the decoding.
                    synchronized (this) {
                        if (data != null && data.length > 0) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Packets that arrive after the flag is cleared, by OnReceived or
                            // Receive(false), are logged but not buffered, even though
                            // notification stays enabled until Receive(false).
                            if (IsSynchronizing) {
                                AddQueue(data);
                            }
                        }
                    }
                }
            });

            // Finish the transfer once no new data has arrived for about 3 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // dt marks the last time Buffer grew. Checked once a second, the loop ends
                    // when more than 3000 ms have passed since then. With no data at all, the
                    // checks at 0, 1000, 2000 and 3000 ms do not exceed 3000, so the loop ends at
                    // about 4000 ms.
                    long dt = new Date().getTime();
                    int lastSize = 0;
                    while (IsSynchronizing) {
                        try {
                            if (new Date().getTime() - dt > 3000) {
                                break;
                            }
                            // Growth is measured against the size seen one second earlier, so any
                            // packet in that second restarts the quiet period.
                            if (Buffer.size() > lastSize) {
                                dt = new Date().getTime();
                            }
                            lastSize = Buffer.size();
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    }
                    // Reached both after the quiet period and after Receive(false) clears the
                    // flag, so closing still hands whatever was buffered to OnReceived on the main
                    // thread.
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        } else {
            // Clearing the flag first stops the notification handler from buffering and lets the
            // watchdog loop finish.
            IsSynchronizing = false;
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, open);
                    }
                }
            });
        }
    }
    //endregion

    //region SetPassword
    @Override
    public void SetPassword(int level, String password) {
        // Writes to the same Config_Password characteristic as Unlock, but reports only a success
        // flag, through onPassword.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        // As in Unlock, anything but six ASCII digits reports failure on the main thread without
        // writing. The encoding matches Unlock.
        if (!Pattern.matches("[0-9]{6}", password)) {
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
        bytes[0] = (byte) Integer.parseInt(password.substring(0, 1));
        bytes[1] = (byte) Integer.parseInt(password.substring(1, 2));
        bytes[2] = (byte) Integer.parseInt(password.substring(2, 3));
        bytes[3] = (byte) Integer.parseInt(password.substring(3, 4));
        bytes[4] = (byte) Integer.parseInt(password.substring(4, 5));
        bytes[5] = (byte) Integer.parseInt(password.substring(5, 6));
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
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
    //endregion

    //region SetFligthMode
    @Override
    public void SetFligthMode() {
    }
    //endregion

    //region SetStart
    @Override
    public void SetStart() {
        // Writes 1 to the status characteristic, the value that GetLogStatus maps to Recording.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");
        byte[] bytes = new byte[]{0x01};
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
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
    //endregion

    //region SetStop
    @Override
    public void SetStop() {
        // Writes 0 to the status characteristic, which GetLogStatus maps to Stop_App.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");
        byte[] bytes = new byte[]{0x00};
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bytes, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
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
    //endregion

    @Override
    public void SetMark() {

    }

    /**
     * Timestamp in seconds for the next reading, and the step added after each reading. A type 001
     * header packet sets them, and they carry over to later packets. Nothing in this class resets
     * them between transfers.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * Decodes one notification packet under the manager's lock, appends a 7-byte record per
     * reading to Buffer and reports progress. Any exception, such as a packet too short for the
     * fields read from it, is logged and the rest of that packet is dropped; later packets are
     * still handled.
     */
    private void AddQueue(byte[] bytes) {
        synchronized (this) {
            try {
                // Bits 7..5 of byte 0 give the packet type, the remaining 13 bits the serial number.
                // Type 001 carries the start time (bytes 2-5) and interval (bytes 6-9) followed by readings,
                // types 010 and 011 carry the data count, other packets carry 3-byte readings from byte 2.
                boolean isEnd = false;
                int serial = 0;
                // Integer.toBinaryString works on the sign-extended byte: 0x20 gives 100000,
                // padded to 00100000, whose first three digits 001 make type 1. A first byte of
                // 0x80 or more gives a 32-digit string whose first three digits are 111, so type
                // 7, which, like types 4 to 6, is handled as a reading packet.
                int dataType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8).substring(0, 3), 2);
                // The serial is the low 13 bits of bytes 0 and 1 read as one big-endian number.
                serial = Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes,0,2)).substring(3), 2);
                // A 4-byte type 2 packet carries the expected count in bytes 2 and 3, big-endian,
                // so 01 2C gives 300.
                if (bytes.length == 4 && dataType == 0b010) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    if (DataCount == 0) {
                        isEnd = true;
                    }
                }

                // A 6-byte type 3 packet also replaces the count with bytes 2 and 3.
                if (bytes.length == 6 && dataType == 0b011) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                    isEnd = true;
                }

                // A type 1 header sets the first reading's timestamp from bytes 2 to 5 and the
                // step from bytes 6 to 9, both big-endian seconds.
                if (bytes.length >= 8 && dataType == 0b001) {
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)),16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)),16);
                }

                // Type 2 and 3 packets stop here without adding records or reporting progress,
                // including lengths that the checks above did not match.
                if (dataType == 0b010 || dataType == 0b011) {
                    return;
                }

                // After its header, a type 1 packet holds up to three readings at bytes 10, 13 and
                // 16, each added only if the packet is long enough to contain it. With
                // DataDateTime 1000 and step 60, they are stamped 1000, 1060 and 1120, and
                // DataDateTime is left at 1180 for the next packet.
                if(dataType==0b001){
                    if (bytes.length >= 13) {
                        // Each record is the current timestamp written as eight hex digits, giving
                        // four bytes, followed by the three reading bytes.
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
                }
                else {
                    // Every other type holds up to six readings in 3-byte groups from byte 2, so a
                    // full 20-byte packet adds six records; trailing bytes short of a full group
                    // are ignored.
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
                // Percentage of buffered records against the expected count: 150 of 600 gives 25.
                // Values above 100 are capped. With DataCount 0, the float division gives
                // infinity, which casts to Integer.MAX_VALUE and is capped to 100, while 0 of 0
                // gives NaN, which casts to 0.
                final int progress = (int) (((float) Buffer.size() / DataCount) * 100.0);
                OnProgress(progress > 100 ? 100 : progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Time of the last progress post; updated only when a post is made.
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * Throttles progress reports to the main thread: a value is posted only if more than 100 ms
     * have passed since the last post, except that 100 is always posted. Skipped values are
     * dropped, not queued.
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
     * Called on the main thread by the watchdog. Clearing the flag stops further buffering. An
     * empty buffer yields onData(null); otherwise a background thread converts every record and
     * then posts the list.
     */
    protected void OnReceived() {
        IsSynchronizing = false;
        if (Buffer.size() == 0) {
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
        // The same Data list is cleared and refilled, so a list handed to onData earlier changes
        // with the next transfer.
        Data.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    // Records are taken in arrival order, and the running index i gives each
                    // reading's position, starting at 0.
                    while (Buffer.size() > 0) {
                        final byte[] bytes = Buffer.remove();
                        LoggingData data = LoggingDataAnalysis(i, bytes);
                        if (data != null) {
                            Data.add(data);
                        }
                        i++;
                    }
                    // The list is handed over after a 100 ms delay. If a record throws while being
                    // decoded, the loop stops, the error is logged and onData is not called for
                    // this transfer.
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
     * Reads fields from the record's binary string, most significant bit first: digits 0-31 are
     * seconds, 32-38 humidity, 39-49 temperature in tenths, and the digits after 49 are not read.
     * A reading outside its accepted range is replaced by -1000.
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] bytes) {
        double temperature = -1000;
        double humidity = -1000;
        String d = HexUtil.formatBinaryString(bytes);
        // Seconds are multiplied by 1000 so the timestamp is in milliseconds.
        long deviceTime = Long.parseLong(d.substring(0, 32), 2) * 1000;
        // Humidity is a 7-bit value from 0 to 127; 0110010 gives 50.
        int hum = Integer.parseInt("0" + d.substring(32, 39), 2);
        // The 11-bit temperature field counts as negative from 1250 up, relative to 2048: 253
        // gives 25.3, while 1998 gives (1998 - 2048) / 10 = -5.0. A field range of 0 to 2047
        // therefore yields -79.8 to 124.9.
        double temp = Integer.parseInt(d.substring(39, 50), 2);
        if (temp < 1250) {
            temp = temp / 10;
        } else {
            temp = (temp - 2048) / 10;
        }
        if (temp < -200 || temp > 600) {
            temperature = -1000;
        } else {
            temperature = temp;
        }

        // Raw humidity from 101 to 127 becomes -1000; the 7-bit field cannot be negative.
        if (hum < 0 || hum > 100) {
            humidity = -1000;
        } else {
            humidity = hum;
        }

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(deviceTime) + " " + temperature + " " + humidity);
        // Every record yields a Normal reading, with the caller's index and the time in
        // milliseconds.
        LoggingData result = new LoggingData(index, temperature, humidity, LoggingData.DataType.Normal, deviceTime);
        return result;
    }
    //endregion


    //region Util
    public String CRC(byte[] bytes) {
        // Adds the bytes as signed values and keeps the running sum modulo 65535; Java's % keeps
        // the sign, so the sum can be negative. Returns the last two hex digits of the sum. {0x01,
        // 0x02} gives 3, hex 3, padded to 03. {0xFF} gives -1, hex ffffffff, so ff.
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            num = (num + bytes[i]) % 65535;
        }
        String crc = Integer.toHexString(num);
        // Padding to an even length ensures at least two digits for the substring below.
        if (crc.length() % 2 > 0) {
            crc = "0" + crc;
        }
        crc = crc.substring(crc.length() - 2);
        return crc;
    }
    //endregion
}
