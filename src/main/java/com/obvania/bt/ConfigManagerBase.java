package com.obvania.bt;

import com.obvania.bluetooth.data.BleDevice;

import java.util.List;

/**
 * Commands return nothing. Each one's outcome arrives through the IConfigCallback method of
 * matching name, e.g. GetDateTime through onGetDateTime and SetAlarm through onSetAlarm.
 */
public abstract class ConfigManagerBase {

    /**
     * Null until a subclass assigns it, typically in InitSetting; commands run before that have no
     * device to talk to.
     */
    public BleDevice _BleDevice = null;

    /**
     * Null until set; results have no receiver while it stays null.
     */
    public IConfigCallback _ConfigCallback = null;

    //region 初始化
    /**
     * 初始化
     *
     * @param bleDevice      Gatt設備
     * @param ConfigCallback 回傳執行函示
     */
    public abstract void InitSetting(BleDevice bleDevice, IConfigCallback ConfigCallback);
    //endregion

    public abstract void Notify();

    //region Unlock 解鎖

    /**
     * 解鎖
     */
    public abstract void Unlock(String password);

    //endregion

    //region GetDeviceInfo 獲取設備資訊

    /**
     * 獲取設備資訊
     */
    public abstract void GetDeviceInfo();

    //endregion

    //region SetPassword 設定密碼

    /**
     * 設定密碼
     */
    public abstract void SetPassword(int Type, String Password);

    //endregion

    //region SetDeviceName 設定裝置名稱

    /**
     * 設定裝置名稱
     */
    public abstract void SetDeviceName(String Name);

    //endregion

    //region SetDateTime 設定時間

    /**
     * 設定時間
     *
     * @param DaylightSave 日光節約
     */
    public abstract void SetDateTime(int TimeZoneByte, boolean DaylightSave, int HourFormat, long Millisecond);

    //endregion

    //region GetDateTime 獲取時間

    /**
     * 獲取時間
     */
    public abstract void GetDateTime();

    //endregion

    //region SetBroadcastSetting 設定廣播間隔

    /**
     * 設定廣播間隔
     */
    public abstract void SetBroadcastSetting(long Speed, int Power);

    //endregion

    //region GetBroadcastSetting 獲取廣播間隔

    /**
     * 獲取廣播間隔
     */
    public abstract void GetBroadcastSetting();

    //endregion

    //region SetLogSetting 設定紀錄器間隔

    /**
     * 設定紀錄器間隔
     */
    public abstract void SetLogSetting(long LogInterval, long StartDelay, boolean MarkAlarm, boolean Mark, int MarkButton, boolean Alarm, int AlarmValue, long AlarmDelay);

    //endregion

    //region GetLogSetting 獲取記錄器設定

    /**
     * 獲取記錄器設定
     */
    public abstract void GetLogSetting();

    //endregion

    //region SetPDFSetting 設定PDF顯示項目

    /**
     * 設定PDF顯示項目
     */
    public abstract void SetPDFSetting(String PDFName, boolean E, String Description);

    //endregion

    //region GetPDFSetting 獲取PDF顯示項目

    /**
     * 獲取PDF顯示項目
     */
    public abstract void GetPDFSetting();

    //endregion

    //region SetAlarm 設定警報

    /**
     * 設定警報
     */
    public abstract void SetAlarm(List<AlarmSetting> List);

    //endregion

    public abstract void GetAlarm();


}
