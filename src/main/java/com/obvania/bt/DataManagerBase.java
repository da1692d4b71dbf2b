package com.obvania.bt;

import com.obvania.bluetooth.data.BleDevice;

/**
 * Commands return nothing; results arrive through the IDataCallback method of matching name, e.g.
 * Receive through onReceive and SetMark through onMark.
 */
public abstract class DataManagerBase {

    /**
     * Null until a subclass assigns it, typically in InitSetting.
     */
    public BleDevice _BleDevice = null;

    /**
     * Null until set; data, progress and results have no receiver until then.
     */
    public IDataCallback _DataCallback = null;

    //region 初始化
    /**
     * 初始化
     * @param bleDevice          Gatt設備
     * @param Callback           回傳執行函示
     */
    public abstract void  InitSetting(BleDevice bleDevice, IDataCallback Callback);
    //endregion

    //region Notify

    /**
     * 測試連線
     */
    public abstract void Notify();

    //endregion

    //region Unlock 解鎖

    /**
     * 解鎖
     */
    public abstract void Unlock(String password);

    //endregion

    //region GetLogStatus 獲取記錄器狀態

    /**
     * 獲取記錄器狀態
     */
    public abstract void GetLogStatus();

    //endregion

    //region SetConfig 初始記錄器狀態

    /**
     * 初始記錄器狀態
     * @param BeginTime 開始時間
     * @param EndTime 結束時間
     */
    public abstract void SetConfig(long BeginTime, long EndTime);

    //endregion

    //region GetAlarm 獲取警報狀態

    /**
     * 獲取警報狀態
     */
    public abstract void GetAlarm();

    //endregion

    //region GetMark 獲取Mark狀態

    /**
     * 獲取Mark狀態
     */
    public abstract void GetMark();

    //endregion

    //region RequestDataInfo 請求資料筆數資訊

    public abstract void RequestDataInfo();

    //endregion

    //region Receive 開始關閉接收資料

    /**
     * 開始關閉接收資料
     */
    public abstract void Receive(boolean IsReceive);

    //endregion

    //region SetPassword 設定密碼

    /**
     * 設定密碼
     */
    public abstract void SetPassword(int Type, String Password);

    //endregion

    //region SetFligthMode 設定飛行模式

    /**
     * 設定飛行模式
     */
    public abstract void SetFligthMode();

    //endregion

    //region SetStart 設定開始工作

    /**
     * 設定開始工作
     */
    public abstract void SetStart();

    //endregion

    //region SetStop 設定停止工作

    /**
     * 設定停止工作
     */
    public abstract void SetStop();

    //endregion

    //region SetMark 設定Mark

    /**
     * 設定Mark
     */
    public abstract void SetMark();

    //endregion
}
