/*
 * Reads and writes the settings of a Bluetooth LE device through BleManager, using characteristics
 * of one GATT service, and reports each outcome to the IConfigCallback given to InitSetting.
 * InitSetting must run first: every other operation returns without any callback while no device
 * is set. Each setter encodes its arguments into a small byte payload and each getter decodes the
 * bytes it reads. Settings that span several characteristics chain their reads or writes, so each
 * step starts from the previous step's success callback and any failure ends the chain with a
 * false result. Partial results pass between chained callbacks in instance fields, so overlapping
 * calls of the same operation share that state.
 */
package com.obvania.bt.bt04b;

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
 * The device and callback used throughout are the inherited _BleDevice and _ConfigCallback fields,
 * which InitSetting sets. Every operation checks that _BleDevice is non-null before doing anything
 * else.
 */
public class ConfigManager  extends ConfigManagerBase {

    /***************************************************************************************
     * 全局变量/常量声明
     **************************************************************************************/
    public final String TAG = "ConfigManager";
    /**
     * Every read and write in this class addresses this service UUID; only the characteristic UUID
     * changes from operation to operation.
     */
    public final String Device_SERVICE    = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword both write their six-byte payload to this one characteristic.
     */
    public final String Config_Password   = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    public String ID = null;

    /***************************************************************************************
     * 外部调用
     **************************************************************************************/
    @Override
    public void InitSetting(BleDevice device, IConfigCallback configCallback) {
        // Both arguments are required, so a null device or callback fails here instead of
        // surfacing later as a silent no-op inside an operation.
        if(device == null){throw new IllegalArgumentException("BleDevice can not be Null!");}
        if(configCallback == null){throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");}
        // Calling InitSetting again replaces the device and callback that later operations and
        // pending BLE callbacks use, because those callbacks read the fields when they fire rather
        // than capturing them.
        this._BleDevice = device;
        this._ConfigCallback = configCallback;
    }
    public boolean IsCnnected(){
        // With no device set this reports false without asking BleManager; otherwise the answer
        // comes entirely from BleManager's connection state.
        if(this._BleDevice == null){return false;}
        return BleManager.getInstance().isConnected(this._BleDevice);
    }
    @Override
    public void Notify() {

    }
    @Override
    public void Unlock(final String password) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "Unlock");
        // Only exactly six ASCII digits pass, so "12345", "1234567" and "12a456" are all rejected
        // before any Bluetooth traffic.
        if(!Pattern.matches("[0-9]{6}", password)){
            // The rejection is posted to the main-looper Handler, so the callback runs on the main
            // thread after Unlock has returned, not inside this call.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null) {_ConfigCallback.onUnlock(true, false);}
                }
            });
            return;
        }

        // Each digit becomes a byte holding its numeric value rather than its ASCII code, so
        // "120934" is sent as 01 02 00 09 03 04.
        byte[] bytes = new byte[6];
        bytes[0] =(byte)Integer.parseInt(password.substring(0,1));
        bytes[1] =(byte)Integer.parseInt(password.substring(1,2));
        bytes[2] =(byte)Integer.parseInt(password.substring(2,3));
        bytes[3] =(byte)Integer.parseInt(password.substring(3,4));
        bytes[4] =(byte)Integer.parseInt(password.substring(4,5));
        bytes[5] =(byte)Integer.parseInt(password.substring(5,6));
        // The result reported is only whether the write succeeded; no response from the device is
        // read back here.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) {_ConfigCallback.onUnlock(true, true);}
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onUnlock(true, false);}
                    }
                });

    }

    private String DeviceName = null;
    private String HardwareType = null;
    private String Version = null;
    @Override
    public void GetDeviceInfo() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetDeviceInfo");
        // These fields carry the name from the first read into the callback of the second read, so
        // they are cleared at the start of each call.
        DeviceName = null;
        HardwareType = null;
        Version = null;
        // The name characteristic read here is the one SetDeviceName writes, holding a length byte
        // followed by that many UTF-8 bytes.
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        // The first byte gives the name length, so data {3,'A','B','C'} yields
                        // "ABC" after trimming; a length byte pointing past the end of the data
                        // throws, and the catch below reports failure without issuing the second
                        // read.
                        try {
                            //Device Name
                            DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]),"UTF-8").trim();
                            // This second read is only issued after the name has been decoded, so
                            // a failure here reports failure even though the name was read.
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(final byte[] data) {
                                            // Bytes 0 and 1 are rendered together as hex text for
                                            // the hardware type and byte 2 alone for the version,
                                            // so a response must carry at least three bytes.
                                            HardwareType = HexUtil.formatHexString(new byte[]{data[0],data[1]});
                                            Version = HexUtil.formatHexString(new byte[]{data[2]});
                                            if(_ConfigCallback != null) {_ConfigCallback.onDeviceInfo(true,DeviceName,null,HardwareType,Version,2);}
                                        }
                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if(_ConfigCallback != null) {_ConfigCallback.onDeviceInfo(false,null,null,null,null,2);}
                                        }
                                    });
                        }catch (Exception ex){
                            // Any exception from decoding the name reports failure with every
                            // value null.
                            if(_ConfigCallback != null) {_ConfigCallback.onDeviceInfo(false,null,null,null,null,2);}
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onDeviceInfo(false,null,null,null,null,2);}
                    }
                });
    }

    @Override
    public void SetPassword(int level, String password) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetPassword");
        // Same one-digit-per-byte encoding as Unlock, written to the same characteristic. As in
        // Unlock, anything but six decimal digits is reported as a failure without writing.
        if(!Pattern.matches("[0-9]{6}", password)){
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null) {_ConfigCallback.onSetPassword(false);}
                }
            });
            return;
        }
        byte[] bytes = new byte[6];
        bytes[0] =(byte)Integer.parseInt(password.substring(0,1));
        bytes[1] =(byte)Integer.parseInt(password.substring(1,2));
        bytes[2] =(byte)Integer.parseInt(password.substring(2,3));
        bytes[3] =(byte)Integer.parseInt(password.substring(3,4));
        bytes[4] =(byte)Integer.parseInt(password.substring(4,5));
        bytes[5] =(byte)Integer.parseInt(password.substring(5,6));
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetPassword(true);}
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetPassword(false);}
                    }
                });
    }
    @Override
    public void SetDeviceName(String name) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetDeviceName");
        try{
            // A null name throws here, and the catch below turns that into a posted failure
            // callback.
            byte []nameBytes = name.getBytes("UTF-8");
            // The payload is a single length byte followed by the UTF-8 bytes of the name, which
            // is the layout GetDeviceInfo decodes.
            byte []bytes = BytesUtil.MergeTowBytes(new byte[]{(byte) nameBytes.length},nameBytes);
            // With the length byte counted, at most 8 bytes are allowed, so the name can use up to
            // 7 UTF-8 bytes: "Probe" (5 bytes, 6 in total) is written, while "Sensor01" (8 bytes,
            // 9 in total) is rejected without any write.
            if(bytes.length > 8){_MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null) {_ConfigCallback.onSetDeviceName(false);}
                }
            });
                return;}
            // This is the same characteristic that GetDeviceInfo reads the name from.
            BleManager.getInstance().write(
                    this._BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",
                    bytes,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            if(_ConfigCallback != null) {_ConfigCallback.onSetDeviceName(true);}
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            if(_ConfigCallback != null) {_ConfigCallback.onSetDeviceName(false);}
                        }
                    });
        }catch (Exception ex){
            // Encoding failures are posted to the main looper, matching the over-length rejection
            // above.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(_ConfigCallback != null) {_ConfigCallback.onSetDeviceName(false);}
                }
            });
        }
    }
    @Override
    public void SetDateTime(int timezone, boolean dst, int format, long timestamp) {
        if(this._BleDevice == null){return;}
        // The payload is built from the phone's current clock, shifted back by
        // DateUtil.GetSystemTimeZone() times 60 * 1000 milliseconds, a factor that treats that
        // value as minutes; for example, a value of 480 subtracts 28,800,000 ms, which is eight
        // hours.
        Log.i(TAG, "SetDateTime");

        //处理时区问题
        long utc  =  new Date().getTime() - (DateUtil.GetSystemTimeZone() * 60) * 1000;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(utc));
        byte[] bytes = new byte[6];
        // The year keeps only the digits after the first, so 2024 becomes "024", parsed as 24;
        // GetDateTime puts "20" back in front when reading.
        bytes[0] =(byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(cal.get(Calendar.YEAR)).substring(1)));
        // Calendar months count from 0, so March (2) is sent as 3.
        bytes[1] =(byte)TypeConvertUtil.GetUint8((cal.get(Calendar.MONTH )+1)); //当前月份默认从0开始
        bytes[2] =(byte)TypeConvertUtil.GetUint8(cal.get(Calendar.DATE));
        bytes[3] =(byte)TypeConvertUtil.GetUint8(cal.get(Calendar.HOUR_OF_DAY));
        bytes[4] =(byte)TypeConvertUtil.GetUint8(cal.get(Calendar.MINUTE));
        bytes[5] =(byte)TypeConvertUtil.GetUint8(cal.get(Calendar.SECOND));
        // Six bytes in the order year, month, day, hour, minute, second go to the characteristic
        // that GetDateTime reads back.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetDateTime(true);}
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetDateTime(false);}
                    }
                });
    }
    @Override
    public void GetDateTime() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetDateTime");
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        try {
                            // The six bytes are joined as decimal text behind "20", so
                            // 24,3,5,14,7,9 becomes "2024/3/5 14:7:9" before DateUtil.fromString
                            // parses it.
                            Date dt = DateUtil.fromString("20"+
                                    data[0]+"/"+data[1]+"/"+data[2]+" "+
                                    data[3]   +":"+  data[4] +":"+  data[5]);

                            // Adding the same minute offset that SetDateTime subtracted turns the
                            // stored device time back into a phone timestamp; timezone, DST and
                            // format are always reported as 0 or false.
                            long timeStamp  =   dt.getTime()+ (DateUtil.GetSystemTimeZone() * 60)*1000;

                            if(_ConfigCallback != null) {
                                _ConfigCallback.onGetDateTime(true,0,false,0,timeStamp);
                            }
                        }catch (Exception ex){
                            // A parse failure, such as a response shorter than six bytes, reports
                            // failure with a zero timestamp.
                            if(_ConfigCallback != null) {_ConfigCallback.onGetDateTime(false,0,false,0,0L);}
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onGetDateTime(false,0,false,0,0L);}
                    }
                });
    }
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetBroadcastSetting");
        // The interval is cast to int and packed into two bytes by TypeConvertUtil, the
        // counterpart of the GetDeivceUint16 decoding in GetBroadcastSetting.
        byte[] bytes = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval);
        // The power level is written only after the interval write succeeds, so a failure in the
        // second write leaves the new interval already on the device.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        /*
                        我们规格的发射功率如下：
                        等级0：+4dbm
                        等级1: 0dbm
                        等级2：-4dbm
                        等级3: -8dbm
                        等级4：-12dbm
                        等级5：-16dbm
                        等级7：-30dbm
                        */
                        byte[] bytes = null;
                        // Each supported dBm value maps to the level listed above; level 6 is
                        // never produced, so -8 is sent as 0x03 and -30 as 0x07.
                        if(transmitPower ==4){
                            bytes= new byte[]{0x00};
                        }else if(transmitPower ==0){
                            bytes= new byte[]{0x01};
                        }else if(transmitPower ==-4){
                            bytes= new byte[]{0x02};
                        }else if(transmitPower ==-8){
                            bytes= new byte[]{0x03};
                        }else if(transmitPower ==-12){
                            bytes= new byte[]{0x04};
                        }else if(transmitPower ==-16){
                            bytes= new byte[]{0x05};
                        }else if(transmitPower ==-30){
                            bytes= new byte[]{0x07};
                        }else{
                            // Any other power value, for example -10 or +8, is sent as level 1,
                            // the 0 dBm setting.
                            bytes= new byte[]{0x01};
                        }
                        // Only this second write's outcome decides a true result; both failure
                        // paths report false.
                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                bytes,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        if(_ConfigCallback != null) {_ConfigCallback.onSetBroadcastSetting(true);}
                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        if(_ConfigCallback != null) {_ConfigCallback.onSetBroadcastSetting(false);}
                                    }
                                });
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // If the interval write fails, the power level is never written.
                        if(_ConfigCallback != null) {_ConfigCallback.onSetBroadcastSetting(false);}
                    }
                });
    }

    /**
     * These hold the interval between the two chained reads and the power decoded in the inner
     * callback.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    @Override
    public void GetBroadcastSetting() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetBroadcastSetting");
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        // The interval is decoded from the two bytes first, and the power
                        // characteristic is read only after that succeeds.
                        try{
                            //BroadcastInterval
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);
                            //Power
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(final byte[] data) {
                                            // The level byte is mapped back with the inverse of
                                            // the SetBroadcastSetting table, so 0x03 gives -8 dBm.
                                            try {
                                                /*
                                                我们规格的发射功率如下：
                                                等级0：+4dbm
                                                等级1: 0dbm
                                                等级2：-4dbm
                                                等级3: -8dbm
                                                等级4：-12dbm
                                                等级5：-16dbm
                                                等级7：-30dbm
                                                 */
                                                if(data[0]==0x0) {
                                                    TransmitPower = +4;
                                                }else if(data[0]==0x01){
                                                    TransmitPower = 0;
                                                }else if(data[0]==0x02){
                                                    TransmitPower = -4;
                                                }else if(data[0]==0x03){
                                                    TransmitPower = -8;
                                                }else if(data[0]==0x04){
                                                    TransmitPower = -12;
                                                }else if(data[0]==0x05){
                                                    TransmitPower = -16;
                                                }else if(data[0]==0x07){
                                                    TransmitPower = -30;
                                                }else{
                                                    // An unknown level, including 6, is reported as 0
                                                    // dBm, so a round trip through the table can return
                                                    // a different power than the one the device actually
                                                    // holds.
                                                    TransmitPower = 0;
                                                }
                                                // The interval reported is the one stored by the
                                                // outer read's callback for this same call chain.
                                                if(_ConfigCallback != null) {_ConfigCallback.onGetBroadcastSetting(true,BroadcastInterval,TransmitPower);}
                                            }catch (Exception ex){
                                                if(_ConfigCallback != null) {_ConfigCallback.onGetBroadcastSetting(false,0,0);}
                                            }
                                        }
                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if(_ConfigCallback != null) {_ConfigCallback.onGetBroadcastSetting(false,0,0);}
                                        }
                                    });
                        }catch (Exception ex){
                            // An exception while decoding the interval reports failure with zeros
                            // and skips the power read.
                            if(_ConfigCallback != null) {_ConfigCallback.onGetBroadcastSetting(false,0,0);}
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onGetBroadcastSetting(false,0,0);}
                    }
                });
    }
    @Override
    public void SetLogSetting(long logInterval, long startDelay,
                              boolean repeatStart, boolean fullCoverage, int unit,
                              boolean disableStopButton, int startMode, long startTime) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetLogSetting");
        byte [] bytes = null;

        // The interval and the start delay, two bytes each, give a four-byte payload. The other
        // log parameters are not sent.
        byte[] b0 = TypeConvertUtil.GetDevice2Bytes((int) logInterval);
        byte[] b1 = TypeConvertUtil.GetDevice2Bytes((int) startDelay);
        bytes = BytesUtil.MergeTowBytes(b0,b1);
        // The characteristic written here is the same one GetLogSetting reads.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetLogSetting(true);}
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetLogSetting(false);}
                    }
                });
    }
    @Override
    public void GetLogSetting() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetLogSetting");
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        // Only the first two bytes, the interval, are used; the start-delay bytes
                        // that follow are not decoded.
                        byte[] bytes = BytesUtil.CloneRange(data,0,2);
                        // The two bytes are rendered as hex text and parsed in base 16, so the
                        // first byte is the high byte: 01 2C gives 0x012C, which is 300.
                        long logInterval = Integer.parseInt(HexUtil.formatHexString(bytes),16);
                        if(_ConfigCallback != null) {
                            // The interval is the only value read from the device; every other log
                            // field is reported as zero or false.
                            _ConfigCallback.onGetLogSetting(true,logInterval,0,
                                    false,false,0,false,0,0L);}
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onGetLogSetting(false,0,0L,
                                false,false,0,false,0,0L);}
                    }
                });
    }

    /**
     * Holds the five chunks of the PDF setting: four of 20 bytes and one of 16, 96 bytes in all,
     * one per characteristic. Both SetPDFSetting and GetPDFSetting replace this list and their
     * chained callbacks read it through the field.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    /**
     * Set only by GetPDFSetting, once the last chunk has been read.
     */
    private String Description = null;
    @Override
    public void SetPDFSetting(String language, boolean showDataLis, String description) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetPDFSetting");
        // Each call starts from five zero-filled chunks; chunks 0 and 1 are never filled from the
        // arguments, so they are always written as zeros, and the language and showDataLis
        // arguments are not sent.
        OtherBytes  = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        try {
            if(description == null){return;}
            byte[]arr = description.getBytes("UTF-8");
            // The description can only fill chunks 2, 3 and 4, which hold 20 + 20 + 16 = 56 bytes,
            // so longer UTF-8 text is rejected before anything is written, and the callback runs
            // directly rather than through the Handler.
            if(arr == null || arr.length>56){
                if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                return;
            }
            // The text is split in order over chunks 2, 3 and 4, and each piece is padded to its
            // chunk size; a 45-byte description puts bytes 0 to 19 in chunk 2, bytes 20 to 39 in
            // chunk 3, and bytes 40 to 44 in chunk 4 padded to 16.
            if(arr.length>0){
                OtherBytes.set(2,BytesUtil.PadRight(BytesUtil.CloneRange(arr,0,arr.length>=20?20:arr.length),20));
            }
            if(arr.length>20){
                OtherBytes.set(3,BytesUtil.PadRight(BytesUtil.CloneRange(arr,20,arr.length>=40?20:arr.length-20),20));
            }
            if(arr.length>40){
                OtherBytes.set(4,BytesUtil.PadRight(BytesUtil.CloneRange(arr,40,arr.length>=56?16:arr.length-40),16));
            }

            // The five chunks go to five consecutive characteristics, each write issued from the
            // previous write's success callback; a failure reports false and stops the chain, but
            // the chunks already written stay on the device.
            BleManager.getInstance().write(
                    this._BleDevice,
                    Device_SERVICE,
                    "27763B27-999C-4D6A-9FC4-C7272BE10900",
                    OtherBytes.get(0),
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            BleManager.getInstance().write(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                    OtherBytes.get(1),
                                    new BleWriteCallback() {
                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                            BleManager.getInstance().write(
                                                    _BleDevice,
                                                    Device_SERVICE,
                                                    "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                    OtherBytes.get(2),
                                                    new BleWriteCallback() {
                                                        @Override
                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                            BleManager.getInstance().write(
                                                                    _BleDevice,
                                                                    Device_SERVICE,
                                                                    "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                    OtherBytes.get(3),
                                                                    new BleWriteCallback() {
                                                                        @Override
                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                            BleManager.getInstance().write(
                                                                                    _BleDevice,
                                                                                    Device_SERVICE,
                                                                                    "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                    OtherBytes.get(4),
                                                                                    new BleWriteCallback() {
                                                                                        @Override
                                                                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                                            // A true result is only reported once all five
                                                                                            // writes have succeeded.
                                                                                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(true);}
                                                                                        }
                                                                                        @Override
                                                                                        public void onWriteFailure(BleException exception) {
                                                                                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                                                                                        }
                                                                                    });
                                                                        }
                                                                        @Override
                                                                        public void onWriteFailure(BleException exception) {
                                                                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                                                                        }
                                                                    });
                                                        }
                                                        @Override
                                                        public void onWriteFailure(BleException exception) {
                                                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                                                        }
                                                    });
                                        }
                                        @Override
                                        public void onWriteFailure(BleException exception) {
                                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                                        }
                                    });
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
                        }
                    });
        }catch (Exception ex){
            if(_ConfigCallback != null) {_ConfigCallback.onSetPDFSetting(false);}
            return;
        }
    }
    @Override
    public void GetPDFSetting() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetPDFSetting");
        // Fresh zero-filled chunks mean that a response that is too short leaves its chunk as
        // zeros instead of keeping bytes from an earlier call.
        OtherBytes  = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        Description = null;
        // The five characteristics are read one after another in the same order SetPDFSetting
        // writes them, each read issued from the previous read's success callback.
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        Log.i(TAG, "GetPDFSetting => OtherBytes0:"+(data == null?"":HexUtil.formatHexString(data)));
                        // Only the first 20 bytes of a response are kept, and a response shorter
                        // than 20 bytes leaves the chunk zero-filled.
                        if(data != null && data.length >= 20){ OtherBytes.set(0,BytesUtil.CloneRange(data,0,20));}
                        BleManager.getInstance().read(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(final byte[] data) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:"+(data == null?"":HexUtil.formatHexString(data)));
                                        if(data != null && data.length >= 20){ OtherBytes.set(1,BytesUtil.CloneRange(data,0,20));}
                                        BleManager.getInstance().read(
                                                _BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(final byte[] data) {
                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:"+(data == null?"":HexUtil.formatHexString(data)));
                                                        if(data != null && data.length >= 20){ OtherBytes.set(2,BytesUtil.CloneRange(data,0,20));}
                                                        BleManager.getInstance().read(
                                                                _BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(final byte[] data) {
                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:"+(data == null?"":HexUtil.formatHexString(data)));
                                                                        if(data != null && data.length >= 20){ OtherBytes.set(3,BytesUtil.CloneRange(data,0,20));}
                                                                        BleManager.getInstance().read(
                                                                                _BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(final byte[] data) {
                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:"+(data == null?"":HexUtil.formatHexString(data)));
                                                                                        // The last chunk holds 16 bytes, matching the
                                                                                        // 56-byte limit in SetPDFSetting.
                                                                                        if(data != null && data.length >= 16){ OtherBytes.set(4,BytesUtil.CloneRange(data,0,16));}
                                                                                        try{
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0),OtherBytes.get(1)));

                                                                                            // Chunks 2, 3 and 4 are joined back into the 56
                                                                                            // bytes that carry the description.
                                                                                            byte []bb = BytesUtil.Merge(OtherBytes.get(2),OtherBytes.get(3),OtherBytes.get(4));
                                                                                            // Padding bytes of zero decode to U+0000, which
                                                                                            // String.trim removes because it is below U+0020, so
                                                                                            // a short description comes back without its
                                                                                            // padding.
                                                                                            if(bb != null){Description =new String(bb,"UTF-8").trim();}
                                                                                            // Only the description is decoded; language is
                                                                                            // always reported as null and the data-list flag as
                                                                                            // false.
                                                                                            if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(true,null,false,Description);}
                                                                                        }catch (Exception ex){
                                                                                            if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                                                                                        }
                                                                                    }
                                                                                    @Override
                                                                                    public void onReadFailure(BleException exception) {
                                                                                        if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                                                                                    }
                                                                                });
                                                                    }
                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                                                                    }
                                                                });
                                                    }
                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                                                    }
                                                });
                                    }
                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                                    }
                                });
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onGetPDFSetting(false,null,false,null);}
                    }
                });
    }

    /**
     * Filled only by GetAlarm, which reports a list with a single entry.
     */
    private List<AlarmSetting> AlarmList = null;
    @Override
    public void SetAlarm(List<AlarmSetting> alarmList) {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "SetAlarm");
        // Only the first entry is used, and it must have both limits enabled, a low limit of at
        // least -40 and a high limit of at most 125; an empty or null list or a failed check
        // reports failure directly, without posting to the Handler.
        if(alarmList == null || alarmList.size() == 0 || !alarmList.get(0).L_Enable || !alarmList.get(0).H_Enable
        || alarmList.get(0).L < -40 || alarmList.get(0).H > 125){
            if(_ConfigCallback != null) {_ConfigCallback.onSetAlarm(false);}
            return;}
        // Each limit is narrowed to one signed byte, so -40 is sent as 0xD8 and 125 as 0x7D; the
        // allowed range fits inside a signed byte's -128 to 127.
        byte[] bytes = new byte[]{
                (byte)alarmList.get(0).L,
                (byte)alarmList.get(0).H};
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                bytes,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetAlarm(true);}
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onSetAlarm(false);}
                    }
                });
    }
    @Override
    public void GetAlarm() {
        if(this._BleDevice == null){return;}
        Log.i(TAG, "GetAlarm");
        // Clearing the list means each successful read reports only the entry decoded from this
        // response.
        AlarmList = null;
        BleManager.getInstance().read(
                this._BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(final byte[] data) {
                        try {
                            boolean L_Enable = true;
                            // The bytes are read as signed values, so 0xD8 comes back as -40, the
                            // inverse of the cast in SetAlarm.
                            double L = data[0];
                            int L_alarmType = 0;
                            long L_delayTime = 0;
                            boolean H_Enable = true;
                            double H = data[1];
                            int H_alarmType = 0;
                            long H_delayTime = 0;
                            if(AlarmList == null){AlarmList = new ArrayList<>();}
                            // Both limits are reported as enabled, with alarm types and delays of
                            // zero, because the device response only carries the two limit values.
                            AlarmList.add(new AlarmSetting(L_Enable, L, H_Enable, H, L_alarmType, L_delayTime, H_alarmType, H_delayTime));
                            if(_ConfigCallback != null) {_ConfigCallback.onGetAlarm(true,AlarmList);}
                        }catch (Exception ex){
                            // A response shorter than two bytes throws before the list is created,
                            // so the failure is reported with a null list.
                            if(_ConfigCallback != null) {_ConfigCallback.onGetAlarm(false,AlarmList);}}
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if(_ConfigCallback != null) {_ConfigCallback.onGetAlarm(false,AlarmList);}
                    }
                });
    }
    /***************************************************************************************
     * 内部实现
     **************************************************************************************/
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
}
