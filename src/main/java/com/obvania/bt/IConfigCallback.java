package com.obvania.bt;

import java.util.List;

/**
 * Every command in ConfigManagerBase reports here. Setters report only success. Getters carry
 * their values after a leading result flag. onUnlock puts the unlock state before the success
 * flag. Values come back in the same units the matching setter takes, e.g. milliseconds for the
 * broadcast interval.
 */
public interface IConfigCallback {

    //region Notify 連接中

    void onNotify(boolean result);
    //endregion

    //region Unlock 解鎖

    /**
     * 解鎖狀態回調
     * @param IsUnlock 回傳是否解鎖
     * @param result 執行是否回傳成功沒
     */
    void onUnlock(boolean IsUnlock, boolean result);

    //endregion

    //region GetDeviceInfo 獲取設備資訊

    void onDeviceInfo(boolean result, String SerialNo,String FW,String HW,String BLEFW,int BatteryByte);

    //endregion

    //region SetPassword 設定密碼

    /**
     * 設定密碼回調
     * @param result 執行是否回傳成功
     */
    void onSetPassword(boolean result);

    //endregion

    //region SetDeviceName 設定裝置名稱

    void onSetDeviceName(boolean result);

    //endregion

    //region SetDateTime 設定時間

    void onSetDateTime(boolean result);

    //endregion

    //region GetDateTime 獲取時間

    void onGetDateTime(boolean result, int TimeZoneByte, boolean DaylightSave, int HourFormat, long Millisecond);

    //endregion

    //region SetBroadcastSetting 設定廣播間隔

    void onSetBroadcastSetting(boolean result);

    //endregion

    //region GetBroadcastSetting 獲取廣播間隔

    void onGetBroadcastSetting(boolean result, long MillisecondValue, int PowerByteValue);

    //endregion

    //region SetLogSetting 設定紀錄器間隔

    void onSetLogSetting(boolean result);

    //endregion

    //region GetLogSetting 獲取記錄器設定

    void onGetLogSetting(boolean result, long LogInterval, long StartDelay, boolean MarkAlarm, boolean Mark, int MarkButton, boolean Alarm, int AlarmEnable, long AlarmDelay);

    //endregion

    //region SetPDFSetting 設定PDF顯示項目

    void onSetPDFSetting(boolean result);

    //endregion

    //region GetPDFSetting 獲取PDF顯示項目

    void onGetPDFSetting(boolean result, String PDFName, boolean ShowMarkInfo, String Description);

    //endregion

    //region SetAlarm 設定警報

    void onSetAlarm(boolean result);

    //endregion

    //region GetAlarm 獲取警報

    void onGetAlarm(boolean result, List<AlarmSetting> List);

    //endregion

}
