/*
 * Configures one BLE device through the shared BleManager. Each public operation reads or writes
 * characteristics under one service UUID and reports the outcome to the IConfigCallback stored by
 * InitSetting. InitSetting must run first, because every read or write operation returns silently,
 * with no callback, while no device is set. Operations that touch several characteristics chain
 * them: the next step starts only from the previous success callback, so the device sees a fixed
 * order and the first failure ends the chain with a single false result. Partial results are held
 * in private fields between chained steps, and the PDF operations share one chunk list.
 */
package com.obvania.bt.bt05b;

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
 * Owns no connection of its own. _BleDevice and _ConfigCallback live in the base class and are
 * filled by InitSetting, and all I/O goes through the BleManager singleton.
 */
public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";

    /**
     * Service UUID passed to every read and write in this class; each characteristic UUID below is
     * paired with it.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic shared by Unlock and SetPassword. Both send the same six digit bytes to it,
     * and only the callback they fire differs.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper, so a rejected input is reported on the main thread after the
     * calling method has returned, not from inside the call.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());


    public String ID = null;

    /**
     * Both arguments are required and rejected with IllegalArgumentException when null. Nothing is
     * connected here: the device and callback are only remembered for later operations, and
     * calling again replaces both.
     */
    @Override
    public void InitSetting(BleDevice device, IConfigCallback configCallback) {
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (configCallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        _BleDevice = device;
        _ConfigCallback = configCallback;
    }

    /**
     * Reports false before InitSetting has stored a device; otherwise it returns BleManager's
     * connection state for that device.
     */
    public boolean IsCnnected() {
        if (this._BleDevice == null) {
            return false;
        }
        return BleManager.getInstance().isConnected(this._BleDevice);
    }

    @Override
    public void Notify() {

    }


    /**
     * Sends the six-digit password to the password characteristic. onUnlock's second flag is true
     * only when the write succeeds, while the first flag is passed as true in every outcome,
     * including a rejected format.
     */
    @Override
    public void Unlock(String password) {
        if (_BleDevice == null) {
            return;
        }

        Log.i(TAG, "Unlock");

        //验证数据有效性
        if (!Pattern.matches("[0-9]{6}", password)) {
            // Reached for anything but exactly six ASCII digits, e.g. "12345" or "12a456". It
            // posts onUnlock(true, false) and sends nothing.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onUnlock(true, false);
                    }
                }
            });
            return;
        }

        // Each digit is sent as its numeric value, not its ASCII code: "123456" goes out as 01 02
        // 03 04 05 06, not 31 32 33 34 35 36.
        byte[] buffer = new byte[6];
        buffer[0] = (byte) Integer.parseInt(password.substring(0, 1));
        buffer[1] = (byte) Integer.parseInt(password.substring(1, 2));
        buffer[2] = (byte) Integer.parseInt(password.substring(2, 3));
        buffer[3] = (byte) Integer.parseInt(password.substring(3, 4));
        buffer[4] = (byte) Integer.parseInt(password.substring(4, 5));
        buffer[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // The write result is the only signal reported. Nothing is read back to check what the
        // device did with the password.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                buffer,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, false);
                        }
                    }
                });
    }


    /**
     * Scratch values for GetDeviceInfo. The name from the first read is held here until the second
     * read supplies the hardware type and version, then all three go out in one callback.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;

    /**
     * Reads the name characteristic, then the hardware characteristic, and reports once. A failure
     * at either read, or a name payload that cannot be decoded, gives onDeviceInfo(false) with
     * null values.
     */
    @Override
    public void GetDeviceInfo() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetDeviceInfo");

        // Cleared first so values left by an earlier call never mix into this one.
        this.DeviceName = null;
        this.HardwareType = null;
        this.Version = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",  //Get DeviceName
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // The name payload is length-prefixed, the layout SetDeviceName
                            // writes: byte 0 gives the count, and that many bytes from offset 1
                            // are decoded. For example, 03 41 42 43 yields "ABC". trim() also
                            // drops NUL padding, since String.trim removes every char up to U+0020
                            // at both ends.
                            DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();

                            //2.读取DeviceHardwareType
                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                    new BleReadCallback() {
                                        // Runs only after the name read succeeded and decoded,
                                        // because this second read is started from inside that
                                        // success path.
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // Bytes 0 and 1 are rendered as hex text for the
                                            // hardware type, and byte 2 alone for the version, so
                                            // the reply needs at least three bytes.
                                            HardwareType = HexUtil.formatHexString(new byte[]{data[0], data[1]});
                                            Version = HexUtil.formatHexString(new byte[]{data[2]});

                                            if (_ConfigCallback != null) {
                                                // The second argument is null in every outcome, and
                                                // the trailing 2 is the same fixed value in success
                                                // and failure calls.
                                                _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            // This catch covers only the name decoding and the start of the second
                            // read. Exceptions inside the second read's callback happen later,
                            // outside this try.
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    }
                });
    }


    /**
     * Writes a new six-digit password, checked as in Unlock; level is not sent.
     */
    @Override
    public void SetPassword(int level, String password) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetPassword");

        // Anything but six ASCII digits posts onSetPassword(false) and writes nothing. Each digit
        // goes out as its numeric value, as in Unlock.
        if (!Pattern.matches("[0-9]{6}", password)) {
            // Posted through the main handler like Unlock's rejection, so onSetPassword(false)
            // arrives after SetPassword returns.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPassword(false);
                    }
                }
            });
            return;
        }
        byte[] buffer = new byte[6];
        buffer[0] = (byte) Integer.parseInt(password.substring(0, 1));
        buffer[1] = (byte) Integer.parseInt(password.substring(1, 2));
        buffer[2] = (byte) Integer.parseInt(password.substring(2, 3));
        buffer[3] = (byte) Integer.parseInt(password.substring(3, 4));
        buffer[4] = (byte) Integer.parseInt(password.substring(4, 5));
        buffer[5] = (byte) Integer.parseInt(password.substring(5, 6));

        // Same characteristic and payload as Unlock. A successful write is reported as
        // onSetPassword(true), with no read-back of what the device stored.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                buffer,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(false);
                        }
                    }
                });
    }


    /**
     * Writes the name as a one-byte length followed by its UTF-8 bytes. The whole payload may be
     * at most 8 bytes, so only names of up to 7 UTF-8 bytes are sent.
     */
    @Override
    public void SetDeviceName(String name) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetDeviceName");

        try {
            // The length is counted in bytes, not characters. Three two-byte characters (6 bytes
            // plus the prefix, 7) fit, but four of them (8 plus 1, 9) are rejected.
            byte[] bytesDeviceName = name.getBytes("UTF-8");  //utf8
            // For example, "ABC" becomes 03 41 42 43, four bytes, which GetDeviceInfo parses back
            // using byte 0 as the count.
            byte[] bytes = BytesUtil.MergeTowBytes(new byte[]{(byte) bytesDeviceName.length}, bytesDeviceName);

            // Rejections are posted to the main thread and nothing is written.
            if (bytes.length > 8) {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceName(false);
                        }
                    }
                });
                return;
            }

            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",   //DeviceName
                    bytes,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(true);
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(false);
                            }
                        }
                    });
        } catch (Exception ex) {
            // Any exception while encoding or starting the write ends here, including the
            // NullPointerException from a null name, and is posted as onSetDeviceName(false).
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetDeviceName(false);
                    }
                }
            });
        }
    }


    /**
     * Writes six bytes to the time characteristic: two-digit year, month, day, hour, minute and
     * second. They are taken from the phone's current clock shifted by the system time-zone
     * offset.
     */
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetDateTime");

        //时间戳 UTC时间
        long utc_t = new Date().getTime() - (DateUtil.GetSystemTimeZone() * 60 * 1000);
        // GetSystemTimeZone() is scaled by 60 * 1000, i.e. treated as minutes, and subtracted
        // above. With 480 the instant moves back 8 hours, and GetDateTime adds the same amount
        // back. Calendar.getInstance() then splits that shifted instant into fields in the default
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(utc_t));
        byte[] buffer = new byte[6];
        // Dropping the first character of the four-digit year keeps the last three digits: 2024
        // gives "024" and so 24. GetDateTime puts "20" back in front.
        buffer[0] = (byte) TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));
        // Calendar months run 0 to 11, hence the +1, so May is sent as 5.
        buffer[1] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH) + 1);
        buffer[2] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.DAY_OF_MONTH));
        buffer[3] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));
        buffer[4] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));
        buffer[5] = (byte) TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));

        // A single write, so onSetDateTime reports only whether these six bytes went through.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",   //DeviceTime
                buffer,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(false);
                        }
                    }
                });
    }

    /**
     * Reads the six time bytes and turns them into a timestamp. The three values between the flag
     * and the timestamp are 0, false and 0 in every outcome.
     */
    @Override
    public void GetDateTime() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetDateTime");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",  //Device Time
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // Builds text such as "2024/5/7 13:4:9" from bytes 24 5 7 13 4 9. The
                            // bytes are concatenated as signed decimals without zero padding, so
                            // DateUtil.fromString must accept that form. A reply shorter than six
                            // bytes, or a parse failure, goes to the catch.
                            Date utc = DateUtil.fromString("20" + data[0] + "/" + data[1] + "/" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5]);
                            // Adds back the offset, in minutes scaled to milliseconds, that
                            // SetDateTime subtracted before writing, reversing that shift.
                            long timestamp = utc.getTime() + (DateUtil.GetSystemTimeZone() * 60 * 1000);

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetDateTime(true, 0, false, 0, timestamp);
                            }
                        } catch (Exception ex) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }
                    }
                });
    }

    /**
     * Writes the interval first and the transmit power only after that write succeeds.
     * onSetBroadcastSetting(true) therefore means both writes went through, and a failure of
     * either reports false once.
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetBroadcastSetting");

        // The long interval is narrowed to int before GetDevice2Bytes packs it into the two-byte
        // payload that GetBroadcastSetting decodes with GetDeivceUint16.
        byte[] bytes_1 = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval);

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",   // BroadcastInterval
                bytes_1,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        byte[] bytes_2 = null;

                        // Power values map to device indexes 4→0, 0→1, -4→2, -8→3, -12→4, -16→5
                        // and -30→7. Index 6 is never sent, and any other value, e.g. -20, goes
                        // out as 1, the same as 0.
                        if (transmitPower == 4)       //0
                        {
                            bytes_2 = new byte[]{0};
                        } else if (transmitPower == 0)  //1
                        {
                            bytes_2 = new byte[]{1};
                        } else if (transmitPower == -4) //2
                        {
                            bytes_2 = new byte[]{2};
                        } else if (transmitPower == -8) //3
                        {
                            bytes_2 = new byte[]{3};
                        } else if (transmitPower == -12) //4
                        {
                            bytes_2 = new byte[]{4};
                        } else if (transmitPower == -16) //5
                        {
                            bytes_2 = new byte[]{5};
                        } else if (transmitPower == -30) //7
                        {
                            bytes_2 = new byte[]{7};
                        } else {
                            bytes_2 = new byte[]{1};
                        }

                        // Issued from the first write's success callback, which is what orders the
                        // two writes.
                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",   // TransmitPower
                                bytes_2,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(true);
                                        }
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(false);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetBroadcastSetting(false);
                        }
                    }
                });
    }

    /**
     * Hold decoded values between the two chained reads of GetBroadcastSetting. Neither is reset
     * at the start of a call; both are overwritten before the success callback.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;

    /**
     * Reads interval then power, the same characteristics SetBroadcastSetting writes, and reports
     * both in one onGetBroadcastSetting call. Any failure or exception reports false with zeros.
     */
    @Override
    public void GetBroadcastSetting() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetBroadcastSetting");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",   // BroadcastInterval
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // Decoded with GetDeivceUint16 from the same characteristic
                            // SetBroadcastSetting fills using GetDevice2Bytes.
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);

                            //2.读取TransmitPower
                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B14-999C-4D6A-9FC4-C7272BE10900",  // TransmitPower
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                // Inverse of the table in SetBroadcastSetting, with
                                                // an unknown index such as 6 giving 0. Round trip:
                                                // -8 is written as 3 and read back as -8, but -20 is
                                                // written as 1 and comes back as 0. An empty reply
                                                // throws at data[0] and is reported as false.
                                                if (data[0] == 0) {
                                                    TransmitPower = 4;            //0
                                                } else if (data[0] == 1) {
                                                    TransmitPower = 0;            //1
                                                } else if (data[0] == 2) {
                                                    TransmitPower = -4;            //2
                                                } else if (data[0] == 3) {
                                                    TransmitPower = -8;            //3
                                                } else if (data[0] == 4) {
                                                    TransmitPower = -12;           //4
                                                } else if (data[0] == 5) {
                                                    TransmitPower = -16;           //5
                                                } else if (data[0] == 7) {
                                                    TransmitPower = -30;           //7
                                                } else {
                                                    TransmitPower = 0;            //Default
                                                }

                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower);
                                                }
                                            } catch (Exception ex) {
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                                            }
                                        }
                                    });
                        } catch (Exception ex) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                        }
                    }
                });
    }

    /**
     * Sends the log interval and start delay as one four-byte payload to the log characteristic
     * and reports the single write's result.
     */
    @Override
    public void SetLogSetting(long logInterval, long startDelay, boolean repeatStart, boolean fullCoverage, int unit, boolean disableStopButton, int startMode, long startTime) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetLogSetting");

        byte[] bytes_1 = null;

        byte[] logIntervalBytes = TypeConvertUtil.GetDevice2Bytes((int) logInterval);
        byte[] startDelayBytes = TypeConvertUtil.GetDevice2Bytes((int) startDelay);
        // The order matters: the interval's two bytes come first, and GetLogSetting decodes the
        // interval from bytes 0 and 1.
        bytes_1 = BytesUtil.MergeTowBytes(logIntervalBytes, startDelayBytes);

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",   // LogSetting
                bytes_1,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(false);
                        }
                    }
                });
    }

    /**
     * Decodes only the interval from the log characteristic. Every other value passed to
     * onGetLogSetting is 0 or false, on success as well as failure.
     */
    @Override
    public void GetLogSetting() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetLogSetting");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",   // LogSetting
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        byte[] bytes = BytesUtil.CloneRange(data, 0, 2);

                        // The first two bytes are turned into hex text and parsed base 16, which
                        // reads them as a big-endian unsigned number: 01 2C gives "012c" and 300.
                        // Bytes 2 and 3 are not decoded here.
                        long logInterval = Integer.parseInt(HexUtil.formatHexString(bytes), 16);

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetLogSetting(true, logInterval, 0, false, false, 0, false, 0, 0);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, 0, 0);
                        }
                    }
                });
    }


    /**
     * Five chunk slots of 20, 20, 20, 20 and 16 bytes (96 in all), shared by SetPDFSetting and
     * GetPDFSetting. Each call replaces the list, so running both at once would let one call's
     * callbacks see the other's slots.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();

    /**
     * Packs the description into slots 2 to 4 and writes all five slots to five characteristics in
     * order, reporting once through onSetPDFSetting.
     */
    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetPDFSetting");

        // A fresh zero-filled set on every call. Slots 0 and 1 are never filled here, so they
        // always go out as zeros, as do description slots the text does not reach.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        try {
            // A null description returns here with no callback at all, after the slots have been
            // reset.
            if (description == null) {
                return;
            }

            byte[] bytesDescription = description.getBytes("UTF-8");
            // 56 bytes is the room in slots 2 to 4 (20 + 20 + 16). This rejection calls back
            // directly rather than through the main handler.
            if (bytesDescription == null || bytesDescription.length > 56) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetPDFSetting(false);
                }
                return;
            }

            // Example with a 45-byte description: slot 2 takes bytes 0–19, slot 3 bytes 20–39, and
            // slot 4 bytes 40–44 padded to 16. With 15 bytes only slot 2 is filled. Chunks are cut
            // by bytes, so a multi-byte UTF-8 character may straddle two slots; GetPDFSetting
            // joins them before decoding.
            if (bytesDescription.length > 0) {
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(bytesDescription, 0, bytesDescription.length >= 20 ? 20 : bytesDescription.length), 20));
            }
            if (bytesDescription.length > 20) {
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(bytesDescription, 20, bytesDescription.length >= 40 ? 20 : bytesDescription.length - 20), 20));
            }
            if (bytesDescription.length > 40) {
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(bytesDescription, 40, bytesDescription.length >= 56 ? 16 : bytesDescription.length - 40), 16));
            }

            // Each write is started only from the previous one's success callback. The
            // characteristics are therefore written strictly from first to fifth, and the first
            // failure stops the rest with onSetPDFSetting(false).
            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B27-999C-4D6A-9FC4-C7272BE10900",   // OtherByte1
                    OtherBytes.get(0),
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleManager.getInstance().write(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B28-999C-4D6A-9FC4-C7272BE10900",   // OtherByte2
                                    OtherBytes.get(1),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            BleManager.getInstance().write(
                                                    _BleDevice,
                                                    Device_SERVICE,
                                                    "27763B29-999C-4D6A-9FC4-C7272BE10900",   // OtherByte3
                                                    OtherBytes.get(2),
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            BleManager.getInstance().write(
                                                                    _BleDevice,
                                                                    Device_SERVICE,
                                                                    "27763B2A-999C-4D6A-9FC4-C7272BE10900",   // OtherByte4
                                                                    OtherBytes.get(3),
                                                                    new BleWriteCallback() {
                                                                        @Override
                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                            BleManager.getInstance().write(
                                                                                    _BleDevice,
                                                                                    Device_SERVICE,
                                                                                    "27763B2B-999C-4D6A-9FC4-C7272BE10900",   // OtherByte5
                                                                                    OtherBytes.get(4),
                                                                                    new BleWriteCallback() {
                                                                                        // Only the fifth write's success reports true, so
                                                                                        // true means all five slots were written.
                                                                                        @Override
                                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onWriteFailure(BleException exception) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }

                                                                        @Override
                                                                        public void onWriteFailure(BleException exception) {
                                                                            if (_ConfigCallback != null) {
                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                            }
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            if (_ConfigCallback != null) {
                                                                _ConfigCallback.onSetPDFSetting(false);
                                                            }
                                                        }
                                                    });
                                        }

                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetPDFSetting(false);
                            }
                        }
                    });

        } catch (Exception ex) {
            // Catches encoding errors and errors while starting the first write. Failures of later
            // writes arrive through their own callbacks instead.
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(false);
            }
        }

    }

    /**
     * Result of GetPDFSetting, set to null at the start of each call.
     */
    private String Description = null;

    /**
     * Reads the five chunks in the same order SetPDFSetting writes them. A zero-filled slot is
     * kept wherever a reply is missing or too short, then slots 2 to 4 are decoded as the
     * description.
     */
    @Override
    public void GetPDFSetting() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetPDFSetting");

        // Fresh zero slots, so a short reply leaves zeros rather than bytes from a previous call.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        this.Description = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",   // OtherByte1
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));

                        // Only the first 20 bytes are kept, and a null or shorter reply is skipped
                        // rather than failing the read.
                        if (data != null && data.length >= 20) {
                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                        }

                        //2.读取OtherBytes2
                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900",  // OtherByte2
                                new BleReadCallback() {
                                    // Nested like the writes: a read failure at any step ends the
                                    // chain with onGetPDFSetting(false, null, false, null).
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                        if (data != null && data.length >= 20) {
                                            OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                        }

                                        //3.读取OtherBytes3
                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900",  // OtherByte3
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                        if (data != null && data.length >= 20) {
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                        }

                                                        //4.读取OtherBytes4
                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900",  // OtherByte4
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                        if (data != null && data.length >= 20) {
                                                                            OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                        }

                                                                        //5.读取OtherBytes5
                                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900",  // OtherByte5
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(byte[] data) {
                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                        // The last slot holds 16 bytes, so 16 is the
                                                                                        // threshold here.
                                                                                        if (data != null && data.length >= 16) {
                                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                        }

                                                                                        try {
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                            // Slots 2 to 4 are joined back into 56 bytes before
                                                                                            // decoding, so a character split across chunks is
                                                                                            // rebuilt. trim() then drops the zero padding, as
                                                                                            // String.trim strips every char up to U+0020 at both
                                                                                            // ends.
                                                                                            byte[] descriptionBytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));

                                                                                            //说明
                                                                                            if (descriptionBytes != null) {
                                                                                                Description = new String(descriptionBytes, "UTF-8").trim();
                                                                                            }

                                                                                            if (_ConfigCallback != null) {
                                                                                                // The second and third values are reported as null
                                                                                                // and false in every outcome; only the description
                                                                                                // comes from the device.
                                                                                                _ConfigCallback.onGetPDFSetting(true, null, false, Description);
                                                                                            }
                                                                                        } catch (Exception ex) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onReadFailure(BleException exception) {
                                                                                        if (_ConfigCallback != null) {
                                                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                        }
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                        }
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                        }
                    }
                });
    }


    /**
     * Built by GetAlarm and set to null at its start, so a failed read normally hands null to the
     * callback.
     */
    private List<AlarmSetting> AlarmList = null;

    /**
     * Only the first list entry is used. It must have both limits enabled, with L at least -40 and
     * H at most 80; otherwise onSetAlarm(false) is called directly and nothing is written.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> alarmList) {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "SetAlarm");

        // Example: L = -20, H = 60 with both flags set passes, while L = -50, H = 90, or H_Enable
        // false each fail. An empty or null list also fails here.
        if (alarmList == null || alarmList.size() == 0 || alarmList.get(0).L_Enable == false || alarmList.get(0).H_Enable == false || alarmList.get(0).L < -40 || alarmList.get(0).H > 80) {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetAlarm(false);
            }
            return;
        }

        // Each limit is cast to one signed byte: -20 becomes 0xEC, which GetAlarm reads back as
        // -20 because Java bytes are signed.
        byte[] bytes = new byte[]{
                (byte) alarmList.get(0).L,
                (byte) alarmList.get(0).H
        };

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",   // Alarm
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(false);
                        }
                    }
                });
    }

    /**
     * Reads the two limit bytes and reports them as a one-entry list, built with both enable
     * arguments true.
     */
    @Override
    public void GetAlarm() {
        if (this._BleDevice == null) {
            return;
        }

        Log.i(TAG, "GetAlarm");

        // Cleared first, so the list reported below holds only this call's entry.
        this.AlarmList = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",   // Alarm
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {
                            // data[0] and data[1] are signed bytes, so 0xEC arrives as -20; the
                            // remaining four constructor arguments are 0. A reply under two bytes
                            // throws and is reported as false.
                            AlarmSetting alarmSetting = new AlarmSetting(true, data[0], true, data[1], 0, 0, 0, 0);

                            if (AlarmList == null) {
                                AlarmList = new ArrayList<>();
                            }
                            AlarmList.add(alarmSetting);

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetAlarm(true, AlarmList);
                            }
                        } catch (Exception ex) {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetAlarm(false, AlarmList);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetAlarm(false, AlarmList);
                        }
                    }
                });
    }
}
