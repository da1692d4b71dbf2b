package com.obvania.bt;

/**
 * 裝置記錄器狀態
 */
public enum DeviceRecordType {
    /**
     * 未初始化
     */
    Initialize,
    /**
     * 停止
     */
    Stop,
    /**
     * 停止USB
     */
    Stop_USB,
    /**
     * 停止儲存已滿
     */
    Stop_StorageFull,
    /**
     * 停止App
     */
    Stop_App,
    /**
     * 工作中
     */
    Recording,
    /**
     * 延遲
     */
    Delay,
    /**
     * 未知狀態
     */
    Unknown

}
