/*
 * Configures a BLE device by reading and writing characteristics of a single GATT service through
 * the shared BleManager instance, and reports each outcome through one IConfigCallback method.
 * InitSetting must run first: every other operation returns silently, with no callback at all,
 * while _BleDevice is null. Settings that span several characteristics are fetched or stored as a
 * chain in which each request is issued from the previous request's success callback. Partial
 * results are kept in fields until the final step, and any failure ends the chain with a single
 * failure report. Input rejected before any BLE request is reported through a Runnable posted to
 * the main looper.
 */
package com.obvania.bt.bt04;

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
 * Every operation is asynchronous, and its result arrives only through the matching
 * IConfigCallback method. _BleDevice and _ConfigCallback are read on each call and inside each
 * callback, so replacing them mid-chain changes where later steps go.
 */
public class ConfigManager extends ConfigManagerBase
{
    public final String TAG = "ConfigManager";

    /**
     * Every read and write in this class targets this service. The characteristic UUIDs below are
     * each used within it.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword both write to this one characteristic with the same six-byte
     * encoding, and they differ only in which callback reports the result.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper, so validation failures are delivered on the main thread after the
     * current call has returned, rather than from inside it.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    public String ID = null;

    /**
     * Both arguments are required and are stored in fields inherited from ConfigManagerBase.
     * Calling it again simply retargets every later operation at the new device and callback.
     */
    public void InitSetting(BleDevice bleDevice,IConfigCallback callback)
    {
        if(bleDevice == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if(callback == null)
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");

        _BleDevice = bleDevice;
        _ConfigCallback = callback;
    }

    /**
     * A null device counts as disconnected. Otherwise the answer comes from BleManager's own
     * connection state for that device.
     */
    public boolean IsCnnected()
    {
        if(_BleDevice == null)
            return false;
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    public void Notify()
    {

    }

    /**
     * Sends a six-digit numeric password and reports the outcome through onUnlock, whose first
     * argument is true on every path.
     */
    public void Unlock(String Password)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"Unlock");
        // Exactly six ASCII digits are accepted, so "12345" or "12a456" is rejected before any
        // write. A null Password makes Pattern.matches throw NullPointerException, because that
        // case is not caught here.
        if(!Pattern.matches("[0-9]{6}", Password))
        {
            // The rejection is reported as onUnlock(true,false), the same pair a failed write
            // produces, so the caller cannot tell a malformed password from a BLE failure.
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onUnlock(true,false);
                }
            });
            return;
        }

        // Each digit becomes its numeric value rather than its ASCII code. For example, "482019"
        // becomes the bytes {4,8,2,0,1,9}, and every byte falls in 0..9.
        byte[] data = new byte[]{
                (byte)Integer.parseInt(Password.substring(0,1)),
                (byte)Integer.parseInt(Password.substring(1,2)),
                (byte)Integer.parseInt(Password.substring(2,3)),
                (byte)Integer.parseInt(Password.substring(3,4)),
                (byte)Integer.parseInt(Password.substring(4,5)),
                (byte)Integer.parseInt(Password.substring(5,6))
        };

        // onUnlock(true,true) means only that the write was acknowledged. This code reads nothing
        // back to confirm that the device accepted the password.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true,true);
            }
            public void onWriteFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onUnlock(true,false);
            }
        });
    }

    /**
     * The same characteristic is read by GetDeviceInfo and written by SetDeviceName, using a
     * length byte followed by the name bytes.
     */
    private final String Device_Name_Version_CHARACTERISTIC = "27763B40-999C-4D6A-9FC4-C7272BE10900";
    private final String HardwareType_Version_CHARACTERISTIC = "27763B23-999C-4D6A-9FC4-C7272BE10900";
    /**
     * These three fields hold GetDeviceInfo's partial results between its two nested reads. They
     * are cleared at the start of each call.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Reads the name characteristic, then the hardware/version characteristic, and calls
     * onDeviceInfo once with the combined result. The second argument and the trailing 2 are
     * passed as they stand on every path.
     */
    public void GetDeviceInfo()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetDeviceInfo");
        DeviceName = null;
        HardwareType = null;
        Version = null;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, Device_Name_Version_CHARACTERISTIC, new BleReadCallback()
        {
            public void onReadSuccess(byte[] data)
            {
                try
                {
                    // Byte 0 is the length of the name that follows. For example,
                    // {3,'A','B','C',…} yields "ABC". A short or empty array throws here and is
                    // reported as failure by the catch below.
                    DeviceName = new String(BytesUtil.CloneRange(data,1,data[0]),"UTF-8").trim();
                    // This read is started only after the name has been decoded, so a name failure
                    // never triggers the second request.
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, HardwareType_Version_CHARACTERISTIC,
                            new BleReadCallback()
                                {
                                    public void onReadSuccess(byte[] data)
                                    {
                                        // Bytes 0 and 1 are rendered together as a hex string to
                                        // form the hardware type, and byte 2 alone, also as hex,
                                        // forms the version.
                                        HardwareType = HexUtil.formatHexString(new byte[]{data[0],data[1]});
                                        Version = HexUtil.formatHexString(new byte[]{data[2]});
                                        if(_ConfigCallback != null)
                                            _ConfigCallback.onDeviceInfo(true,DeviceName,null,HardwareType,Version, 2);
                                    }
                                    public void onReadFailure(BleException exception)
                                    {
                                        if(_ConfigCallback != null)
                                            _ConfigCallback.onDeviceInfo(false,null,null,null,null,2);
                                    }
                                }
                            );
                }
                catch (Exception ex)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onDeviceInfo(false,null,null,null,null,2);
                }
            }

            // A failed first read reports failure directly, and the hardware/version
            // characteristic is never requested.
            public void onReadFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onDeviceInfo(false,null,null,null,null,2);
            }
        });
    }

    /**
     * Uses the same characteristic and digit-per-byte encoding as Unlock, so, for example,
     * "000123" is written as {0,0,0,1,2,3}.
     */
    public void SetPassword(int Level, String PasswordStr)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetPassword");
        // As in Unlock, anything but six ASCII digits posts onSetPassword(false) and writes
        // nothing. Level does not change the bytes.
        if(!Pattern.matches("[0-9]{6}", PasswordStr))
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetPassword(false);
                }
            });
            return;
        }
        byte[] data = new byte[]{
                (byte)Integer.parseInt(PasswordStr.substring(0,1)),
                (byte)Integer.parseInt(PasswordStr.substring(1,2)),
                (byte)Integer.parseInt(PasswordStr.substring(2,3)),
                (byte)Integer.parseInt(PasswordStr.substring(3,4)),
                (byte)Integer.parseInt(PasswordStr.substring(4,5)),
                (byte)Integer.parseInt(PasswordStr.substring(5,6))
        };
        // onSetPassword(true) reflects only the write acknowledgement from BleManager.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(true);
            }
            public void onWriteFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetPassword(false);
            }
        });
    }

    /**
     * The name goes out length-prefixed, matching the layout GetDeviceInfo decodes. The whole
     * payload, including its length byte, is limited to 8 bytes.
     */
    public void SetDeviceName(String Name)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetDeviceName");
        try
        {
            // The length is counted in UTF-8 bytes, not in characters. A null Name throws here and
            // is reported through the catch block as onSetDeviceName(false).
            byte[] data = Name.getBytes("UTF-8");
            // The single prefix byte holds the UTF-8 byte count. For example, "Probe" becomes
            // {5,'P','r','o','b','e'}, which is 6 bytes in total.
            data = BytesUtil.MergeTowBytes(new byte[]{(byte)data.length},data);
            // Names of up to 7 UTF-8 bytes pass. Seven ASCII letters give 8 bytes and are written,
            // while eight give 9 and are rejected. Two three-byte characters give 7 bytes and
            // pass, while three give 10 and are rejected.
            if(data.length > 8)
            {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(false);
                    }
                });
                return;
            }

            BleManager.getInstance().write(_BleDevice, Device_SERVICE, Device_Name_Version_CHARACTERISTIC, data, new BleWriteCallback()
            {
                public void onWriteSuccess(int current, int total, byte[] justWrite)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(true);
                }

                public void onWriteFailure(BleException exception)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });
        }
        catch (Exception ex)
        {
            // Encoding or merge exceptions are reported asynchronously on the main thread, the
            // same way as the length rejection.
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onSetDeviceName(false);
                }
            });
        }
    }

    private final String DateTime_CHARACTERISTIC = "27763B20-999C-4D6A-9FC4-C7272BE10900";
    /**
     * The bytes written are taken from the phone's current clock, shifted by the system time-zone
     * offset. None of the four parameters feeds into the payload.
     */
    public void SetDateTime(int Timezone, boolean Dst, int TimeFormat, long Time)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetDateTime");
        // GetSystemTimeZone is scaled by 60*1000, so it is taken as minutes. That offset is
        // subtracted here, and GetDateTime adds it back after reading.
        long now = new Date().getTime() - ((long)DateUtil.GetSystemTimeZone() * 60 * 1000);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(now));
        // Six one-byte fields are written in the order year, month, day, hour, minute, second. The
        // year keeps all digits after its first, parsed as an integer, and for years in the 2000s
        // that equals the last two digits. Calendar.MONTH counts from 0, hence the +1, so the
        // ninth month is sent as 9.
        byte[] data = new byte[]{
                (byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1))),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MONTH)+1),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.DAY_OF_MONTH)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE)),
                (byte)TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND))
        };
        // Only the write acknowledgement is reported. Nothing is read back here.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, DateTime_CHARACTERISTIC, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(true);
            }
            public void onWriteFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetDateTime(false);
            }
        });
    }

    /**
     * Reverses SetDateTime: it rebuilds a local date-time from the six bytes, then adds the
     * time-zone offset back to produce the epoch milliseconds passed as the last argument of
     * onGetDateTime.
     */
    public void GetDateTime()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetDateTime");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, DateTime_CHARACTERISTIC, new BleReadCallback()
        {
            public void onReadSuccess(byte[] data)
            {
                try
                {
                    // Each byte is concatenated as a signed decimal with no zero padding, so
                    // {5,3,7,9,4,0} becomes "205/3/7 9:4:0". How that string is parsed is left to
                    // DateUtil.fromString.
                    String now = "20" + data[0] + "/" + data[1] + "/" + data[2]
                            + " " + data[3] + ":" + data[4] + ":" + data[5];
                    Date date = DateUtil.fromString(now);
                    // This addition undoes the subtraction in SetDateTime, giving the instant the
                    // device clock represents. The time-zone and format arguments of the callback
                    // are always reported as 0/false/0.
                    long unix = date.getTime() + ((long)DateUtil.GetSystemTimeZone() * 60 * 1000);
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(true,0,false,0, unix);
                }
                catch (Exception ex)
                {
                    // An array shorter than six bytes, or a failed parse, lands here and is
                    // reported with a zero time.
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetDateTime(false,0,false,0,0);
                }
            }

            public void onReadFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetDateTime(false,0,false,0,0);
            }
        });
    }

    private final String BroadcastSetting_BroadcastInterval_CHARACTERISTIC = "27763B12-999C-4D6A-9FC4-C7272BE10900";
    private final String BroadcastSetting_TransmitPower_CHARACTERISTIC = "27763B14-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Writes the interval first and the transmit-power code second. The power write is started
     * only from the interval's success callback, so a failed interval write leaves the power
     * untouched.
     */
    public void SetBroadcastSetting(long BroadcastInterval, int TransmitPower)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetBroadcastSetting");
        // The long is narrowed to int before conversion. The two-byte layout comes from
        // TypeConvertUtil, and GetBroadcastSetting decodes it with the matching GetDeivceUint16.
        byte[] data = TypeConvertUtil.GetDevice2Bytes((int)BroadcastInterval);
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, BroadcastSetting_BroadcastInterval_CHARACTERISTIC, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                byte[] data = null;
                // Maps the caller's power values to device codes: 4→0, 0→1, -4→2, -8→3, -12→4,
                // -16→5, -30→7. Any other value, such as -20, is sent as code 1, the same as 0.
                // Code 6 is never produced.
                if(TransmitPower == 4)
                    data = new byte[]{0};
                else if(TransmitPower == 0)
                    data = new byte[]{1};
                else if(TransmitPower == -4)
                    data = new byte[]{2};
                else if(TransmitPower == -8)
                    data = new byte[]{3};
                else if(TransmitPower == -12)
                    data = new byte[]{4};
                else if(TransmitPower == -16)
                    data = new byte[]{5};
                else if(TransmitPower == -30)
                    data = new byte[]{7};
                else
                    data = new byte[]{1};

                // The single onSetBroadcastSetting call for a successful chain comes from here,
                // once both writes have been acknowledged.
                BleManager.getInstance().write(_BleDevice, Device_SERVICE, BroadcastSetting_TransmitPower_CHARACTERISTIC, data, new BleWriteCallback()
                {
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(true);
                    }

                    public void onWriteFailure(BleException exception)
                    {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
            }

            public void onWriteFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetBroadcastSetting(false);
            }
        });
    }

    /**
     * These hold GetBroadcastSetting's values between its two reads. BroadcastInterval is set by
     * the first read and reported only after the second one completes.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    /**
     * Reads the interval and then the power code, converts the code back to a power value, and
     * reports both together. Any failure or exception at either stage reports (false,0,0).
     */
    public void GetBroadcastSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetBroadcastSetting");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, BroadcastSetting_BroadcastInterval_CHARACTERISTIC,
            new BleReadCallback()
            {
                public void onReadSuccess(byte[] data)
                {
                    try
                    {
                        BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);
                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, BroadcastSetting_TransmitPower_CHARACTERISTIC,
                                new BleReadCallback()
                                {
                                    public void onReadSuccess(byte[] data)
                                    {
                                        try
                                        {
                                            // This is the inverse of SetBroadcastSetting's table.
                                            // Codes 6 and above 7 decode to 0, so reading back
                                            // after writing an unlisted power such as -20 yields
                                            // 0.
                                            if (data[0] == 0)
                                                TransmitPower = 4;
                                            else if (data[0] == 1)
                                                TransmitPower = 0;
                                            else if (data[0] == 2)
                                                TransmitPower = -4;
                                            else if (data[0] == 3)
                                                TransmitPower = -8;
                                            else if (data[0] == 4)
                                                TransmitPower = -12;
                                            else if (data[0] == 5)
                                                TransmitPower = -16;
                                            else if (data[0] == 7)
                                                TransmitPower = -30;
                                            else
                                                TransmitPower = 0;

                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower);
                                        }
                                        catch (Exception ex)
                                        {
                                            if(_ConfigCallback != null)
                                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                                        }
                                    }

                                    public void onReadFailure(BleException exception)
                                    {
                                        if(_ConfigCallback != null)
                                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                                    }
                                }
                        );
                    }
                    catch (Exception ex)
                    {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                    }
                }

                public void onReadFailure(BleException exception)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetBroadcastSetting(false, 0, 0);
                }
            }
        );
    }

    private final String LogSetting_CHARACTERISTIC = "27763B16-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Only LogInterval and Delay reach the device. The result is reported through onSetLogSetting
     * from the write callbacks.
     */
    public void SetLogSetting(long LogInterval, long Delay, boolean RepeatedStart, boolean Overwrite,
                              int TimeZones, boolean DisableStopLogButton,
                              int StartLoggingType, long StartUnix)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetLogSetting");
        byte[] data = null;

        // LogInterval and Delay, two bytes each, give a 4-byte payload. The other arguments are
        // not encoded.
        byte[] b1 = TypeConvertUtil.GetDevice2Bytes((int)LogInterval);
        byte[] b2 = TypeConvertUtil.GetDevice2Bytes((int)Delay);
        data = BytesUtil.MergeTowBytes(b1,b2);

        // The four-byte payload goes to the same characteristic that GetLogSetting reads.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, LogSetting_CHARACTERISTIC, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(true);
            }
            public void onWriteFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetLogSetting(false);
            }
        });
    }

    /**
     * Only the log interval is decoded from the read. Every other field of onGetLogSetting is
     * reported as zero or false.
     */
    public void GetLogSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetLogSetting");
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, LogSetting_CHARACTERISTIC, new BleReadCallback()
        {
            public void onReadSuccess(byte[] data)
            {
                byte[] b1 = BytesUtil.CloneRange(data,0,2);
                // The first two bytes are read most significant first. If formatHexString joins
                // them as "012c", then {0x01,0x2C} parses as 0x012C, which is 300.
                long _LogInterval = Integer.parseInt(HexUtil.formatHexString(b1), 16);

                if(_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(true,
                            _LogInterval,0,
                            false,false,
                            0,false,0,0);
            }

            public void onReadFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(false,
                            0,0,
                            false,false,
                            0,false,0,0);
            }
        });
    }

    /**
     * Holds the five chunk buffers (20, 20, 20, 20 and 16 bytes) shared by SetPDFSetting and
     * GetPDFSetting. Each call replaces the list, so one chain should finish before the other
     * method is started.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    private final String PDFSetting_OtherInfo_CHARACTERISTIC_0 = "27763B27-999C-4D6A-9FC4-C7272BE10900";
    private final String PDFSetting_OtherInfo_CHARACTERISTIC_1 = "27763B28-999C-4D6A-9FC4-C7272BE10900";
    private final String PDFSetting_OtherInfo_CHARACTERISTIC_2 = "27763B29-999C-4D6A-9FC4-C7272BE10900";
    private final String PDFSetting_OtherInfo_CHARACTERISTIC_3 = "27763B2A-999C-4D6A-9FC4-C7272BE10900";
    private final String PDFSetting_OtherInfo_CHARACTERISTIC_4 = "27763B2B-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Splits Description into up to 56 UTF-8 bytes across chunks 2–4 and writes all five chunks in
     * order to five characteristics. Chunks 0 and 1 are always sent as zero-filled buffers.
     * Language and Unit are not encoded.
     */
    public void SetPDFSetting(String Language, boolean Unit, String Description)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetPDFSetting");
        // A fresh zero-filled list is built on each call, so no bytes from a previous call carry
        // over into unused chunks.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[16]);

        try {
            if (Description == null)
                return;

            byte[] descriptionBytes = Description.getBytes("UTF-8");
            // The 56-byte limit equals the capacity of chunks 2, 3 and 4 (20+20+16). A longer
            // description is rejected synchronously, with no main-thread post.
            if (descriptionBytes == null || descriptionBytes.length > 56) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetPDFSetting(false);
                return;
            }

            // Slices the bytes as [0,20) into chunk 2, [20,40) into chunk 3 and [40,56) into chunk
            // 4, and PadRight extends each to its chunk size. For example, 45 bytes fill chunk 2,
            // fill chunk 3, and put 5 bytes padded to 16 in chunk 4. An empty description leaves
            // all three chunks zeroed.
            if (descriptionBytes.length > 0)
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(descriptionBytes, 0, descriptionBytes.length >= 20 ? 20 : descriptionBytes.length), 20));
            if (descriptionBytes.length > 20)
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(descriptionBytes, 20, descriptionBytes.length >= 40 ? 20 : descriptionBytes.length - 20), 20));
            if (descriptionBytes.length > 40)
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(descriptionBytes, 40, descriptionBytes.length >= 56 ? 16 : descriptionBytes.length - 40), 16));

            // The writes proceed strictly from 0 to 4, each started from the previous one's
            // success, and onSetPDFSetting(true) is raised only after chunk 4 is acknowledged. The
            // chunks are read from OtherBytes when each write begins, not captured in advance.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_0, OtherBytes.get(0), new BleWriteCallback() {
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    BleManager.getInstance().write(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_1, OtherBytes.get(1), new BleWriteCallback() {
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleManager.getInstance().write(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_2, OtherBytes.get(2), new BleWriteCallback() {
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    BleManager.getInstance().write(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_3, OtherBytes.get(3), new BleWriteCallback() {
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            BleManager.getInstance().write(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_4, OtherBytes.get(4), new BleWriteCallback() {
                                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                }

                                                public void onWriteFailure(BleException exception) {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(false);
                                                }
                                            });
                                        }

                                        public void onWriteFailure(BleException exception) {
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onSetPDFSetting(false);
                                        }
                                    });
                                }

                                public void onWriteFailure(BleException exception) {
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(false);
                                }
                            });
                        }

                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onSetPDFSetting(false);
                        }
                    });
                }

                // A failure at any step ends the chain there with onSetPDFSetting(false), and the
                // remaining chunks are not written.
                public void onWriteFailure(BleException exception) {
                    if (_ConfigCallback != null)
                        _ConfigCallback.onSetPDFSetting(false);
                }
            });
        }
        catch (Exception ex)
        {
            if (_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(false);
        }
    }

    /**
     * Holds the decoded description between the last read and the callback. It is reset to null at
     * the start of every GetPDFSetting call.
     */
    private String Description = null;
    /**
     * Reads the five chunk characteristics in order and rebuilds the description from chunks 2–4.
     * Language and Unit are always reported as null and false.
     */
    public void GetPDFSetting()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetPDFSetting");
        // Each read copies its bytes into OtherBytes only when enough are returned. A shorter or
        // null reply leaves that chunk as zeros and the chain continues.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[20]);OtherBytes.add(new byte[16]);
        Description = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_0, new BleReadCallback()
        {
            public void onReadSuccess(byte[] data)
            {
                Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));
                // Only the first 20 bytes are kept, so a longer reply is truncated to the chunk
                // size used by SetPDFSetting.
                if (data != null && data.length >= 20)
                    OtherBytes.set(0, BytesUtil.CloneRange(data,0,20));

                BleManager.getInstance().read(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_1, new BleReadCallback()
                {
                    public void onReadSuccess(byte[] data)
                    {
                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));
                        if (data != null && data.length >= 20)
                            OtherBytes.set(1, BytesUtil.CloneRange(data,0,20));

                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_2, new BleReadCallback()
                        {
                            public void onReadSuccess(byte[] data)
                            {
                                Log.i(TAG,"GetPDFSetting => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data):""));
                                if(data != null && data.length >= 20)
                                    OtherBytes.set(2, BytesUtil.CloneRange(data,0,20));

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_3, new BleReadCallback()
                                {
                                    public void onReadSuccess(byte[] data)
                                    {
                                        Log.i(TAG,"GetPDFSetting => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data):""));
                                        if(data != null && data.length >= 20)
                                            OtherBytes.set(3, BytesUtil.CloneRange(data,0,20));

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, PDFSetting_OtherInfo_CHARACTERISTIC_4, new BleReadCallback()
                                        {
                                            public void onReadSuccess(byte[] data)
                                            {
                                                Log.i(TAG,"GetPDFSetting => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data):""));
                                                // The last chunk is 16 bytes, matching the size
                                                // SetPDFSetting writes to this characteristic.
                                                if(data != null && data.length >= 16)
                                                    OtherBytes.set(4, BytesUtil.CloneRange(data,0,16));

                                                try
                                                {
                                                    byte[] dataBytes = BytesUtil.MergeTowBytes(OtherBytes.get(0),OtherBytes.get(1));
                                                    dataBytes = BytesUtil.TrimEnd(dataBytes);

                                                    // The description is taken from chunks 2, 3 and 4
                                                    // joined in order, up to 56 bytes.
                                                    dataBytes = BytesUtil.Merge(OtherBytes.get(2),OtherBytes.get(3),OtherBytes.get(4));
                                                    if(dataBytes != null)
                                                        Description = new String(dataBytes,"UTF-8").trim();
                                                    // String.trim removes leading and trailing
                                                    // characters up to U+0020, which include the zero
                                                    // bytes left by PadRight or by unset chunks. A
                                                    // description stored as 5 bytes therefore comes back
                                                    // as those 5 characters.
                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(true,null,false,Description);
                                                }
                                                catch (Exception ex)
                                                {
                                                    if(_ConfigCallback != null)
                                                        _ConfigCallback.onGetPDFSetting(false,null,false,null);
                                                }
                                            }

                                            public void onReadFailure(BleException exception)
                                            {
                                                if(_ConfigCallback != null)
                                                    _ConfigCallback.onGetPDFSetting(false,null,false,null);
                                            }
                                        }
                                        );
                                    }

                                    public void onReadFailure(BleException exception)
                                    {
                                        if(_ConfigCallback != null)
                                            _ConfigCallback.onGetPDFSetting(false,null,false,null);
                                    }
                                }
                                );
                            }

                            public void onReadFailure(BleException exception)
                            {
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onGetPDFSetting(false,null,false,null);
                            }
                        }
                        );
                    }

                    public void onReadFailure(BleException exception)
                    {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(false,null,false,null);
                    }
                }
                );
            }

            public void onReadFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(false,null,false,null);
            }
        }
        );
    }

    /**
     * A single characteristic holds a two-byte low/high threshold pair.
     */
    private final String Alarm_CHARACTERISTIC = "27763B19-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Holds GetAlarm's result list. It is cleared to null at the start of each call, and the same
     * list object is passed to onGetAlarm.
     */
    private List<AlarmSetting> AlarmList = null;
    /**
     * Only AlarmList.get(0) is sent. Any later entries are ignored.
     */
    public void SetAlarm(List<AlarmSetting> AlarmList)
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetAlarm");
        // The call is rejected unless the list is non-empty, both limits of the first entry are
        // enabled, L is at least -40 and H is at most 125. For example, L=-50 or H=130 fails. A
        // rejection calls onSetAlarm(false) synchronously.
        if(AlarmList == null || AlarmList.size() == 0 ||
                !AlarmList.get(0).L_Enable || !AlarmList.get(0).H_Enable ||
                AlarmList.get(0).L < -40 || AlarmList.get(0).H > 125)
        {
            if (_ConfigCallback != null)
                _ConfigCallback.onSetAlarm(false);
            return;
        }

        // L and H are cast to signed bytes in that order. For example, L=-20 becomes 0xEC and H=60
        // becomes 0x3C, and GetAlarm reads them back as -20 and 60.
        byte[] data = new byte[]{(byte)AlarmList.get(0).L, (byte)AlarmList.get(0).H};
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Alarm_CHARACTERISTIC, data, new BleWriteCallback()
        {
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(true);
            }
            public void onWriteFailure(BleException exception) {
                if(_ConfigCallback != null)
                    _ConfigCallback.onSetAlarm(false);
            }
        });
    }

    /**
     * Reads the threshold pair and reports it as a one-element list with both limits enabled. The
     * four trailing constructor arguments are always 0.
     */
    public void GetAlarm()
    {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetAlarm");
        // Because the list is cleared here, a read failure reports onGetAlarm(false, null). After
        // a successful read the list holds exactly one entry.
        AlarmList = null;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, Alarm_CHARACTERISTIC, new BleReadCallback()
        {
            public void onReadSuccess(byte[] data)
            {
                try {
                    if(AlarmList == null)
                        AlarmList = new ArrayList<>();
                    // Bytes 0 and 1 are widened as signed values, so thresholds below zero
                    // round-trip intact. A reply shorter than two bytes throws and is handled by
                    // the catch below.
                    AlarmList.add(new AlarmSetting(
                            true,
                            data[0],
                            true,
                            data[1],
                            0, 0,
                            0, 0
                    ));
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(true, AlarmList);
                }
                catch (Exception ex)
                {
                    if(_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(false, AlarmList);
                }
            }

            public void onReadFailure(BleException exception)
            {
                if(_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, AlarmList);
            }
        });
    }
}
