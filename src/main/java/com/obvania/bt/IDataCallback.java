package com.obvania.bt;

import java.util.List;

/**
 * Every command in DataManagerBase reports here. onReceive puts the success flag before the
 * enable state. onProgress and onData arrive during a transfer rather than once per command.
 */
public interface IDataCallback {

    //region Notify

    void onNotify(boolean result);

    //endregion

    //region Unlock

    void onUnlock(boolean IsUnlock, boolean result);

    //endregion

    //region GetLogStatus 獲取記錄器狀態

    void onGetLogStatus(boolean result, DeviceRecordType StatusType);

    //endregion

    //region SetConfig 初始記錄器狀態

    void onSetConfig(boolean result);

    //endregion

    //region GetAlarm 獲取警報狀態

    void onGetAlarm(boolean result, List<AlarmSetting> List);

    //endregion

    //region GetMark 獲取Mark狀態

    void onGetMark(boolean result, List<Integer> List);

    //endregion

    //region RequestDataInfo 請求資料筆數資訊

    void onRequestDataInfo(boolean result, String[] Info);

    //endregion

    //region Receive 開始關閉接收資料

    void onReceive(boolean result, boolean Enable);

    //endregion

    //region onProgress 進度

    void onProgress(int rx);

    //endregion

    //region onData 資料

    void onData(List<LoggingData> LoggingDataList);

    //endregion

    //region SetPassword 設定密碼

    void onPassword(boolean result);

    //endregion

    //region SetFligthMode 設定飛行模式

    void onFligthMode(boolean result);

    //endregion

    //region SetStart 設定開始工作

    void onStart(boolean result);

    //endregion

    //region SetStop 設定停止工作

    void onStop(boolean result);

    //endregion

    //region SetMark 設定Mark

    void onMark(boolean result);

    //endregion
}
